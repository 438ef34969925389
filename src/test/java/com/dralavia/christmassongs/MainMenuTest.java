/*
 * Robolectric tests of MainMenu. They cover sizes on the 1280 x 720 test screen, the looping
 * background song with a volume taken from a saved slider position, the open count, and pro status
 * being reloaded on restart. They also cover preselling marking, the navigation buttons, the rate
 * fallback, the upgrade offer and the consent settings dialog. Shared state goes through the
 * Sounds and SETTINGS preferences, the Constants flags and Host.players, all reset by Host.setUp.
 */
package com.dralavia.christmassongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.dralavia.christmassongs.billing.BuyCoinsDialog;
import com.dralavia.christmassongs.util.Constants;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.SCREEN)
public class MainMenuTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, 0);
    }

    /**
     * Idling after setup lets posted startup work finish before the test looks at the screen.
     */
    private ActivityController<MainMenu> start() {
        ActivityController<MainMenu> c = Robolectric.buildActivity(MainMenu.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /**
     * Maps a slider position p from 0 to 100 onto a volume with a log curve. For p = 50 it gives 1
     * - ln 50 / ln 100 ≈ 1 - 3.912 / 4.605 ≈ 0.150. At p = 0 it gives 0, and at p = 100 ln 0 is
     * infinite.
     */
    private static float volume(int p) {
        return (float) (1 - Math.log(100 - p) / Math.log(100));
    }

    /**
     * The menu's background song is the first MediaPlayer created since setUp.
     */
    private static ShadowMediaPlayer song() {
        return shadowOf(Host.players.get(0));
    }

    @Test
    public void opensSizedWithLoopingSongAndReloadsProOnStart() {
        prefs("Sounds").edit().putInt("com.dralavia.cristmassongs.sound.position", 50).commit();
        ActivityController<MainMenu> c = start();
        MainMenu menu = c.get();
        View title = menu.findViewById(R.id.titleImageView);
        // On the test screen the title is 712 x 108 px and each button 270 x 108 px.
        assertEquals(108, title.getLayoutParams().height);
        assertEquals(712, title.getLayoutParams().width);
        String[] texts = {"Listen", "More games", "Rate", "Upgrade"};
        int[] ids = {R.id.button_listen, R.id.button_more, R.id.button_rate, R.id.button_upgrade};
        for (int i = 0; i < ids.length; i++) {
            Button b = menu.findViewById(ids[i]);
            assertEquals(texts[i], b.getText().toString());
            assertEquals(View.VISIBLE, b.getVisibility());
            assertEquals(108, b.getLayoutParams().height);
            assertEquals(270, b.getLayoutParams().width);
        }
        MediaPlayer player = Host.players.get(0);
        String name = app.getResources().getResourceEntryName(song().getSourceResId());
        // The looping song must be one of these three tracks.
        assertTrue(name, Arrays.asList("jingle_bells_original", "deck_the_halls_original", "we_wish_you").contains(name));
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertEquals(volume(50), song().getLeftVolume(), 1e-4);
        // The open count is 1 after the first start and becomes 2 after the restart.
        assertEquals(1, prefs("Sounds").getInt("com.dralavia.christmassongs.opencount", 0));

        // Pausing the screen stops the song. The pro flag committed while paused is picked up on
        // restart: the upgrade button goes, the banner hides and the song plays again.
        c.pause();
        assertFalse(player.isPlaying());
        prefs("SETTINGS").edit().putBoolean("com.dralavia.christmassongs.doesadsremoved.UPGRADE_TO_PRO", true).commit();
        c.stop().restart().resume();
        assertTrue(player.isPlaying());
        assertEquals(2, prefs("Sounds").getInt("com.dralavia.christmassongs.opencount", 0));
        assertTrue(Constants.IS_PRO_VERSION);
        assertEquals(View.GONE, menu.findViewById(R.id.button_upgrade).getVisibility());
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void marksOnlyUsersWithNoPlayAsPreselling() {
        // With no play count saved, the first start marks the user as preselling both in SETTINGS
        // and in Constants.
        start();
        assertTrue(prefs("SETTINGS").getBoolean("com.dralavia.christmassongs.ispreselling", false));
        assertTrue(Constants.IS_SELLING_NEW);

        prefs("SETTINGS").edit().clear().commit();
        prefs("Sounds").edit().putInt("com.dralavia.christmassongs.playedcount", 3).commit();
        // The static flag survives the first start, so it is cleared by hand before the second
        // start proves that three plays prevent the mark.
        Constants.IS_SELLING_NEW = false;
        start();
        assertFalse(prefs("SETTINGS").contains("com.dralavia.christmassongs.ispreselling"));
        assertFalse(Constants.IS_SELLING_NEW);
    }

    @Test
    public void resumeMovesVolumeEdgesInside() {
        // The edge positions 0 and 100 are used as 1 and 99. volume(0) would be silent and
        // volume(100) infinite. volume(1) ≈ 0.0022, and volume(99) = 1 because ln 1 = 0.
        prefs("Sounds").edit().putInt("com.dralavia.cristmassongs.sound.position", 0).commit();
        ActivityController<MainMenu> c = start();
        assertEquals(volume(1), song().getLeftVolume(), 1e-4);
        c.pause();
        prefs("Sounds").edit().putInt("com.dralavia.cristmassongs.sound.position", 100).commit();
        c.resume();
        assertEquals(volume(99), song().getLeftVolume(), 1e-4);
    }

    @Test
    public void listenOpensSongList() {
        MainMenu menu = start().get();
        menu.findViewById(R.id.button_listen).performClick();
        assertEquals(ListenMenu.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void moreOpensMoreGames() {
        MainMenu menu = start().get();
        menu.findViewById(R.id.button_more).performClick();
        // The More games button opens the more-games grid in the housing_ad package.
        assertEquals(com.dralavia.christmassongs.housing_ad.MoreGames.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rateOpensStoreOrSaysCannotConnect() {
        MainMenu menu = start().get();
        menu.findViewById(R.id.button_rate).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.dralavia.christmassongs", intent.getDataString());

        // checkActivities(true) makes startActivity throw when nothing resolves the intent. The
        // second click then shows the "Cannot connect" toast instead of opening the store.
        shadowOf(app).checkActivities(true);
        menu.findViewById(R.id.button_rate).performClick();
        assertEquals("Cannot connect", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upgradeShowsOfferAndLogs() {
        MainMenu menu = start().get();
        menu.findViewById(R.id.button_upgrade).performClick();
        // Idling commits the fragment transaction, so the offer can be found under its tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.getFragmentManager().findFragmentByTag("watchVideoDialog") instanceof BuyCoinsDialog);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(l -> l.msg.startsWith("Upgr_menu_prs")));
    }

    @Test
    public void settingsResetsConsentAndHidesOutsideEea() {
        ConsentInformation consent = ConsentInformation.getInstance(app);
        consent.setConsentStatus(ConsentStatus.PERSONALIZED);
        ActivityController<MainMenu> c = start();
        View settings = c.get().findViewById(R.id.settings);
        settings.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals(app.getString(R.string.dialog_title), shadow.getTitle().toString());
        assertEquals(app.getString(R.string.dialog_message), shadow.getMessage().toString());
        assertEquals(app.getString(R.string.canceleng), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        Button reset = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.reset), reset.getText().toString());
        // The reset button sets the stored consent back to UNKNOWN.
        reset.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConsentStatus.UNKNOWN, consent.getConsentStatus());

        // The settings button shows by default. After the not-EEA geography is set, a pause and
        // resume hides it, so its visibility is checked again on each resume.
        assertEquals(View.VISIBLE, settings.getVisibility());
        consent.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA);
        c.pause().resume();
        assertEquals(View.GONE, settings.getVisibility());
    }
}
