/*
 * Robolectric tests of ListenMenu, the song list. Its strip of 17 covers starts Player for a
 * result with the song's id. Three paid covers follow the preselling setting and the Constants
 * purchase flags. A rate or share dialog appears when the play count is a nonzero multiple of
 * five. A returning Player result logs the finished song, then either starts the next song (pro)
 * or shows an interstitial (free). State passes through the Sounds and SETTINGS preferences and
 * the Constants flags that Host.setUp resets.
 */
package com.dralavia.christmassongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralavia.christmassongs.util.Constants;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The song list: covers, taps, bought covers, rate/share prompt, return from the player. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.SCREEN)
public class ListenMenuTest {
    /**
     * The app's common prefix for preference keys and intent extras.
     */
    private static final String K = "com.dralavia.christmassongs.";
    /**
     * Sounds holds play counts, the last song and rate/share flags. SETTINGS holds the preselling
     * flag.
     */
    private SharedPreferences sounds, settings;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        sounds = RuntimeEnvironment.getApplication().getSharedPreferences("Sounds", 0);
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("SETTINGS", 0);
    }

    /**
     * Joins all analytics log lines, one per line, so a test can look for an event with its bundle
     * as a substring.
     */
    private static String events() {
        StringBuilder all = new StringBuilder();
        ShadowLog.getLogsForTag("FirebaseAnalytics").forEach(item -> all.append(item.msg).append('\n'));
        return all.toString();
    }

    /**
     * Returns the drawable resource the cover was created from, which the tests compare with
     * R.drawable ids.
     */
    static int cover(Activity activity, int id) {
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private ListenMenu listWithPlays(int plays) {
        // The count is committed before the screen is built because the prompt is decided while
        // the screen is set up.
        sounds.edit().putInt(K + "playedcount", plays).commit();
        return Robolectric.buildActivity(ListenMenu.class).setup().get();
    }

    @Test
    public void menuListenOpensStripAndCoverStartsItsSong() {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.button_listen).performClick();
        // The intent MainMenu started is handed to the new ListenMenu, as the system would.
        ListenMenu list = Robolectric.buildActivity(ListenMenu.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        LinearLayout strip = list.findViewById(R.id.imagesLayout);
        assertEquals(17, strip.getChildCount());
        for (int i = 0; i < 17; i++) {
            ImageButton cover = (ImageButton) strip.getChildAt(i);
            // On the 720 px tall test screen each cover is 360 px high, and its width is
            // (int)(1.77f * 360) = 637.
            assertEquals(360, cover.getLayoutParams().height);
            assertEquals((int) (1.77f * 360), cover.getLayoutParams().width);
            cover.performClick();
            IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
            assertEquals(Player.class.getName(), started.intent.getComponent().getClassName());
            // Song ids start at 1, so cover i starts song i + 1, always with request code 123, the
            // code finishSong feeds back.
            assertEquals(i + 1, started.intent.getIntExtra(K + "song_id", 0));
            assertEquals(123, started.requestCode);
            // Each tap logs a Listening event whose bundle carries the title from
            // Player.SONG_TITLES at the same index.
            assertTrue(events().contains("Listening Bundle[{Listened_song=" + Player.SONG_TITLES[i] + "}]"));
        }
    }

    @Test
    public void boughtCoversFollowFlags() {
        ListenMenu list = Robolectric.buildActivity(ListenMenu.class).setup().get();
        // With SETTINGS empty and no purchase flag set, songs 9 to 11 still show their real
        // covers.
        assertEquals(R.drawable.twelve_days_cover, cover(list, R.id.songImage9));
        assertEquals(R.drawable.christmas_tree_cover, cover(list, R.id.songImage10));
        assertEquals(R.drawable.silent_night_cover, cover(list, R.id.songImage11));

        // Only create() runs before the preselling flag is written, so the locked covers prove the
        // flag is read on start or resume.
        ActivityController<ListenMenu> controller = Robolectric.buildActivity(ListenMenu.class).create();
        settings.edit().clear().putBoolean(K + "ispreselling", true).commit();
        list = controller.start().resume().get();
        for (int id : new int[]{R.id.songImage9, R.id.songImage10, R.id.songImage11}) {
            assertEquals(R.drawable.locked_cover, cover(list, id));
        }
        controller.pause();
        settings.edit().clear().commit();
        // After preselling was seen once, clearing SETTINGS and resuming leaves only song 10
        // locked.
        controller.resume();
        assertEquals(R.drawable.twelve_days_cover, cover(list, R.id.songImage9));
        assertEquals(R.drawable.locked_cover, cover(list, R.id.songImage10));
        assertEquals(R.drawable.silent_night_cover, cover(list, R.id.songImage11));
        // Setting the bought flag and calling updateSongs is enough to unlock song 10, without a
        // new resume.
        Constants.IS_CHRISTMAS_TREE_BOUGHT = true;
        list.updateSongs();
        assertEquals(R.drawable.christmas_tree_cover, cover(list, R.id.songImage10));
    }

    @Test
    public void fifthPlayAsksToRateThenToShare() {
        ListenMenu list = listWithPlays(5);
        TextView text = list.dialog.findViewById(R.id.rate_text);
        assertEquals(list.getString(R.string.rate_text), text.getText().toString());
        // The dialog text must use a typeface of its own, not the default one.
        assertFalse(text.getTypeface() == null || text.getTypeface().equals(android.graphics.Typeface.DEFAULT));
        list.dialog.findViewById(R.id.btnrate).performClick();
        assertEquals("market://details?id=com.dralavia.christmassongs", shadowOf(list).getNextStartedActivity().getDataString());
        assertTrue(sounds.getBoolean(K + "alreadyrated", false));
        // Rating raises the count from 5 to 6, so the same count does not bring the prompt back.
        assertEquals(6, sounds.getInt(K + "playedcount", 0));
        assertFalse(list.dialog.isShowing());

        // At 10 plays, after rating, the dialog offers sharing. Its button opens a chooser
        // wrapping an ACTION_SEND intent and sets sharedPressed.
        list = listWithPlays(10);
        assertEquals(list.getString(R.string.share_text), ((TextView) list.dialog.findViewById(R.id.rate_text)).getText().toString());
        list.dialog.findViewById(R.id.btnrate).performClick();
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertTrue(sounds.getBoolean(K + "sharedPressed", false));

        // Prefs are cleared so the cancel case starts unrated. Cancel closes the dialog without
        // setting alreadyrated.
        sounds.edit().clear().commit();
        list = listWithPlays(5);
        list.dialog.findViewById(R.id.btncancelratedialog).performClick();
        assertFalse(list.dialog.isShowing());
        assertFalse(sounds.getBoolean(K + "alreadyrated", false));
    }

    @Test
    public void promptOnlyOnNonzeroMultipleOfFive() {
        // Zero plays is a multiple of five but gives no prompt, and neither does 4. dialog stays
        // null when none is made.
        assertNull(listWithPlays(0).dialog);
        assertNull(listWithPlays(4).dialog);
        assertTrue(listWithPlays(5).dialog.isShowing());
    }

    /**
     * The pro flag must be set before the screen is built. lastSongId is written after setup so it
     * is the song that just finished. onActivityResult is called directly with code 123 and no
     * data.
     */
    private ListenMenu finishSong(int song, int resultCode, boolean pro) {
        Constants.IS_PRO_VERSION = pro;
        ListenMenu list = Robolectric.buildActivity(ListenMenu.class).setup().get();
        sounds.edit().putInt(K + "lastSongId", song).commit();
        list.onActivityResult(123, resultCode, null);
        return list;
    }

    @Test
    public void finishedSongIsLoggedAndProPlaysNext() {
        ListenMenu list = finishSong(5, Activity.RESULT_OK, true);
        // Song 5 is logged by its title, and the pro build then starts song 6. A cancelled result
        // starts nothing.
        assertTrue(events().contains("Finished_song Bundle[{Finished_song=O Holy Night}]"));
        assertEquals(6, shadowOf(list).getNextStartedActivity().getIntExtra(K + "song_id", 0));
        assertNull(shadowOf(finishSong(5, Activity.RESULT_CANCELED, true)).getNextStartedActivity());

        // The free build starts no next song. It shows the interstitial once, and the ad is loaded
        // again afterwards.
        list = finishSong(5, Activity.RESULT_OK, false);
        assertNull(shadowOf(list).getNextStartedActivity());
        InterstitialAd ad = ReflectionHelpers.getField(list, "interstitial");
        assertEquals(1, ad.getShowCount());
        assertTrue(ad.isLoaded());
    }

    @Test
    public void proPlaylistWrapsFromLastToFirst() {
        // After the last song, 17, the pro playlist starts again at song 1 with the same request
        // code.
        IntentForResult next = shadowOf(finishSong(17, Activity.RESULT_OK, true)).getNextStartedActivityForResult();
        assertEquals(1, next.intent.getIntExtra(K + "song_id", 0));
        assertEquals(123, next.requestCode);
    }
}
