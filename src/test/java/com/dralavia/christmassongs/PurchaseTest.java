/*
 * Checks the pro upgrade and song purchase flows in MainMenu, Player and ListenMenu through
 * BillingClient's static purchase and history registry. Results are read from the SETTINGS
 * preferences, from view visibility and from FirebaseAnalytics log lines. BuyCoinsDialog's private
 * static IS_SALE_DIALOG is reset to false before and after each test. The pro offer is found by
 * the fragment tag watchVideoDialog, while song offers are shown directly as BuySongDialog with a
 * songID argument.
 */
package com.dralavia.christmassongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.dralavia.christmassongs.billing.BuyCoinsDialog;
import com.dralavia.christmassongs.billing.BuySongDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/** The pro offer, buying pro and songs through the billing stand-in, and restoring from history. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.SCREEN)
public class PurchaseTest {
    /**
     * K prefixes the preference flags and one item id; K_, ending in an underscore, prefixes the
     * other item ids.
     */
    private static final String K = "com.dralavia.christmassongs.", K_ = "com.dralavia.christmassongs_";
    private static final String PRO = K_ + "buypro1_99", SALE = K_ + "buypro_sale_099";
    private static final String PRO_FLAG = K + "doesadsremoved.UPGRADE_TO_PRO";
    /**
     * ITEMS and FLAGS are parallel: the item at index i sets the flag at index i, and both pro
     * items set the same pro flag.
     */
    private static final String[] ITEMS = {PRO, SALE, K_ + "twelve_days", K_ + "christmas_tree", K + "silent_night"};
    private static final String[] FLAGS = {PRO_FLAG, PRO_FLAG, K + "pref.twelve_days", K + "pref.christmas_tree", K + "pref.silent_night"};
    private SharedPreferences settings;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        ReflectionHelpers.setStaticField(BuyCoinsDialog.class, "IS_SALE_DIALOG", false);
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("SETTINGS", 0);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(BuyCoinsDialog.class, "IS_SALE_DIALOG", false);
    }

    /**
     * Clicks the button, idles so the dialog fragment is committed, and returns its Dialog. The
     * menu's upgrade button and the player's buy_pro button both show it under the tag
     * watchVideoDialog.
     */
    private static Dialog open(Activity activity, View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag("watchVideoDialog")).getDialog();
    }

    /**
     * Shows the song offer for songID under the tag "song" plus the id, and idles so the dialog
     * exists before getDialog is read.
     */
    private static Dialog showSongOffer(ListenMenu list, int songID) {
        BuySongDialog offer = new BuySongDialog();
        Bundle args = new Bundle();
        args.putInt("songID", songID);
        offer.setArguments(args);
        offer.show(list.getFragmentManager(), "song" + songID);
        shadowOf(Looper.getMainLooper()).idle();
        return offer.getDialog();
    }

    /**
     * True when any FirebaseAnalytics log line starts with BUY_Pro_EVENT, that is, when the
     * purchase event was logged.
     */
    private static boolean proEventLogged() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(item -> item.msg.startsWith("BUY_Pro_EVENT"));
    }

    @Test
    public void offerShowsSaleLayoutOnceSaleIsPublished() {
        // With activate_sale published as 1, the first opening still shows the regular 1.99 layout
        // with the sale buttons gone.
        System.setProperty("remoteconfig.activate_sale", "1");
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        View upgrade = menu.findViewById(R.id.button_upgrade);
        Dialog offer = open(menu, upgrade);
        assertEquals(View.VISIBLE, offer.findViewById(R.id.button1_99).getVisibility());
        assertEquals(View.GONE, offer.findViewById(R.id.buttons_099sale).getVisibility());
        offer.findViewById(R.id.closeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(offer.isShowing());

        // On the second opening the sale buttons show, the 1.99 button is disabled and the
        // background is the sale one.
        offer = open(menu, upgrade);
        assertEquals(View.VISIBLE, offer.findViewById(R.id.buttons_099sale).getVisibility());
        assertFalse(offer.findViewById(R.id.button1_99).isEnabled());
        assertEquals(R.drawable.sale_dialog_bg, shadowOf(offer.findViewById(R.id.mainLayout).getBackground()).getCreatedFromResId());
        // Registering SALE before the click lets this purchase complete; pro then hides the
        // upgrade button and makes the ad view invisible.
        BillingClient.putPurchase(SALE);
        offer.findViewById(R.id.buttons_099sale).performClick();
        assertEquals(View.GONE, upgrade.getVisibility());
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void buyingProFromPlayerUpgradesIt() {
        Intent song = new Intent(RuntimeEnvironment.getApplication(), Player.class).putExtra(K + "song_id", 1);
        ActivityController<Player> controller = Robolectric.buildActivity(Player.class, song).setup();
        Player player = controller.get();
        Dialog offer = open(player, player.findViewById(R.id.buy_pro));
        // Registering PRO before the click lets the purchase complete, which stores the flag, logs
        // the event and hides the player's buy button and ads.
        BillingClient.putPurchase(PRO);
        offer.findViewById(R.id.button1_99).performClick();
        assertTrue(settings.getBoolean(PRO_FLAG, false));
        assertTrue(proEventLogged());
        assertEquals(View.GONE, player.findViewById(R.id.buy_pro).getVisibility());
        assertEquals(View.INVISIBLE, player.findViewById(R.id.adView).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void unpaidFlowChangesNothing() {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        View upgrade = menu.findViewById(R.id.button_upgrade);
        // No purchase is registered, so the same click stores no flag, logs no event and leaves
        // the upgrade button and ads visible.
        open(menu, upgrade).findViewById(R.id.button1_99).performClick();
        assertFalse(settings.contains(PRO_FLAG));
        assertFalse(proEventLogged());
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void boughtSongIsStoredAndShownInOpenList() {
        // The activity is only created at this point; the preferences are then cleared and set to
        // ispreselling alone, so start and resume read exactly that state.
        ActivityController<ListenMenu> controller = Robolectric.buildActivity(ListenMenu.class).create();
        settings.edit().clear().putBoolean(K + "ispreselling", true).commit();
        ListenMenu list = controller.start().resume().get();
        int[] covers = {R.id.songImage9, R.id.songImage10, R.id.songImage11};
        int[] art = {R.drawable.twelve_days_cover, R.drawable.christmas_tree_cover, R.drawable.silent_night_cover};
        // Songs 8, 9 and 10 map to covers 9, 10 and 11: each is locked before and shows its own
        // art after a purchase through the 1.49 button.
        for (int i = 0; i < 3; i++) {
            assertEquals(R.drawable.locked_cover, ListenMenuTest.cover(list, covers[i]));
            Dialog offer = showSongOffer(list, 8 + i);
            BillingClient.putPurchase(ITEMS[i + 2]);
            offer.findViewById(R.id.button1_49).performClick();
            assertTrue(settings.getBoolean(FLAGS[i + 2], false));
            assertEquals(art[i], ListenMenuTest.cover(list, covers[i]));
        }
    }

    @Test
    public void eachItemRestoresItsOwnFlagFromHistory() {
        // A history holding pro restores the pro flag while the menu starts, which hides the
        // upgrade button.
        BillingClient.putPurchaseHistory(PRO);
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.getBoolean(PRO_FLAG, false));
        assertEquals(View.GONE, menu.findViewById(R.id.button_upgrade).getVisibility());
        ListenMenu list = Robolectric.buildActivity(ListenMenu.class).setup().get();
        // For each item, the preferences and purchases are cleared and only that item is put in
        // history. Showing and dismissing the offer for song 8 must then leave exactly that item's
        // flag, so no item restores another's.
        for (int i = 0; i < ITEMS.length; i++) {
            settings.edit().clear().commit();
            BillingClient.clearPurchases();
            BillingClient.putPurchaseHistory(ITEMS[i]);
            showSongOffer(list, 8).dismiss();
            assertEquals(Collections.singletonMap(FLAGS[i], true), settings.getAll());
        }
    }
}
