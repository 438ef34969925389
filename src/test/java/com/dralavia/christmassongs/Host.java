package com.dralavia.christmassongs;

import android.media.MediaPlayer;

import com.android.billingclient.api.BillingClient;
import com.dralavia.christmassongs.util.Constants;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import moregames.MoreGamesServer;

/** What the device and the network give the app under Robolectric; shared by the start and the tests. */
final class Host {
    /** A landscape phone screen: 1280 x 720 px. */
    static final String SCREEN = "w640dp-h360dp-land-xhdpi";
    /** Every MediaPlayer the app made since setUp, in order. */
    static final List<MediaPlayer> players = new ArrayList<>();
    static final int SONG_MS = 14000;
    private static MoreGamesServer server;

    private Host() {
    }

    static void setUp() throws IOException {
        players.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SONG_MS, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        if (server == null) {
            server = MoreGamesServer.start();
        }
        server.useAsProxy();
        Constants.IS_PRO_VERSION = false;
        Constants.IS_SELLING_NEW = false;
        Constants.IS_TWELVE_DAYS_BOUGHT = false;
        Constants.IS_CHRISTMAS_TREE_BOUGHT = false;
        Constants.IS_SILENT_NIGHT_BOUGHT = false;
        BillingClient.clearPurchases();
        System.getProperties().stringPropertyNames().stream().filter(key -> key.startsWith("remoteconfig."))
                .forEach(System::clearProperty);
        FirebaseRemoteConfig.getInstance().fetch(0);
        FirebaseRemoteConfig.getInstance().activateFetched();
    }
}
