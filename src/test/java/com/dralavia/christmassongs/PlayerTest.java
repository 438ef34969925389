/*
 * Drives the Player activity under Robolectric, starting it with a song number in the song_id
 * extra and checking what it shows and stores. The tests cover lyric lines, slide backgrounds,
 * play/pause, seeking, ending, volume, muting, sharing and the pro offer, plus the song data
 * SongReader returns. Every controller made by start is kept so tearDown can pause, stop and
 * destroy it. Time passes only through advance, which moves the main looper's clock. Views are
 * checked by their text, or by the drawable resource name their background was created from.
 */
package com.dralavia.christmassongs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dralavia.christmassongs.billing.BuyCoinsDialog;
import com.dralavia.christmassongs.util.Constants;
import com.dralavia.christmassongs.util.SongReader;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.SCREEN)
public class PlayerTest {
    /**
     * Text the player shows in place of a lyric line during instrumental stretches, as the
     * expected timelines spell it.
     */
    private static final String MUSIC = "--- MUSIC IS PLAYING ---";
    private final List<ActivityController<Player>> started = new ArrayList<>();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Consent is set to personalized before any Player starts, so every test begins from the
        // same consent state.
        Host.setUp();
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
    }

    @After
    public void tearDown() {
        for (ActivityController<Player> c : started) c.pause().stop().destroy();
    }

    /**
     * Builds and sets up a Player for song n and records its controller for tearDown. It then
     * idles the looper so posted start-up work has run before the activity is returned.
     */
    private Player start(int n) {
        ActivityController<Player> c = Robolectric.buildActivity(Player.class,
                new Intent(app, Player.class).putExtra("com.dralavia.christmassongs.song_id", n)).setup();
        started.add(c);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /**
     * Reads an int from the Sounds preferences under the com.dralavia. prefix; -1 means the key
     * was never written.
     */
    private int stored(String key) {
        return app.getSharedPreferences("Sounds", 0).getInt("com.dralavia." + key, -1);
    }

    /**
     * Runs tasks due within ms on the looper clock, sleeps 300 ms of real time, then idles again
     * to pick up anything posted meanwhile; the clock moves forward across calls.
     */
    private static void advance(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the resource entry name of the drawable a view's background was created from, for
     * example pause on the play button while the song plays.
     */
    private static String art(View v) {
        return v.getResources().getResourceEntryName(shadowOf(v.getBackground()).getCreatedFromResId());
    }

    /**
     * Joins the current line, the next line and the background slide with "|", the form each
     * timeline step expects.
     */
    private static String shown(Player p) {
        return ((TextView) p.findViewById(R.id.lyricsCurrentTextView)).getText() + "|"
                + ((TextView) p.findViewById(R.id.lyricsNextTextView)).getText() + "|" + art(p.findViewById(R.id.mainLayout));
    }

    /** A finger drags the bar from its start to the given share of its track. */
    private static void drag(SeekBar bar, float share) {
        // x is the share of the track between the paddings: on a 400 px bar with 20 px padding
        // each side, share 0.25 gives 20 + 0.25 * 360 = 110. The finger goes down at the start of
        // the track, moves to x and lifts, all with one timestamp.
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f, x = bar.getPaddingLeft() + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Lines and slides follow the position, play/pause, seeking, the end and back.
    @Test
    public void songPlaysWithLyricsAndSlides() throws Exception {
        // Each step is the milliseconds to advance, then the expected display. Steps add up, so
        // song 1 is checked at 3500, 5500, 8500 and 9500 ms, and song 2 at 3500, 8000 and 12500
        // ms.
        String[][] timelines = {{
                "3500:First verse, line one|First verse, line two|slide_snow", "2000:" + MUSIC + "|First verse, line two|slide_tree",
                "3000:" + MUSIC + "|La la la, la la la|slide_tree", "1000:La la la, la la la|" + MUSIC + "|slide_star"}, {
                "3500:First verse, line one|First verse, line two|slide_tree", "4500:" + MUSIC + "|Chorus, line one|slide_candle",
                "4500:" + MUSIC + "|" + MUSIC + "|slide_candle"}};
        for (int n = 1; n <= 2; n++) {
            Player p = start(n);
            var song = Host.players.get(n - 1);
            // Starting a song stores it as the last song and raises the play count, so after songs
            // 1 and 2 both values equal n.
            assertEquals(n, stored("christmassongs.lastSongId"));
            assertEquals(n, stored("christmassongs.playedcount"));
            SeekBar bar = p.findViewById(R.id.seekbar);
            // The seek bar's range is the song length in milliseconds.
            assertEquals(Host.SONG_MS, bar.getMax());
            for (String step : timelines[n - 1]) {
                advance(Long.parseLong(step.split(":")[0]));
                assertEquals(step.split(":")[1], shown(p));
            }
            View play = p.findViewById(R.id.playButton);
            play.performClick();
            // The position is read just after pausing and must be unchanged a second later, with
            // the button showing play.
            int at = song.getCurrentPosition();
            advance(1000);
            assertEquals("play", art(play));
            assertEquals(at, song.getCurrentPosition());
            play.performClick();
            assertTrue(song.isPlaying());
            assertEquals("pause", art(play));
            // A drag to a quarter of the track seeks the song to 3500 ms.
            drag(bar, 0.25f);
            assertEquals(3500, song.getCurrentPosition());
            // Song 1 runs 11 s more and reaches its end, finishing with RESULT_OK; song 2 is left
            // by back, which gives RESULT_CANCELED; either way the activity finishes.
            if (n == 1) {
                advance(11000);
                assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
            } else {
                p.onBackPressed();
                assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
            }
            assertTrue(p.isFinishing());
        }
    }

    // Logarithmic gain, stored position (100 kept as 99), mute icon, position back on resume.
    @Test
    public void volumeBarAndMute() throws Exception {
        Player p = start(5);
        var song = Host.players.get(0);
        SeekBar volume = p.findViewById(R.id.seekBarVolume);
        View icon = p.findViewById(R.id.soundOnOff);
        // Half the track is progress 50, and the expected gain is 1 - ln 50 / ln 100 ≈ 0.1505. A
        // full drag stores 99 rather than 100 and gives gain 1, which matches 1 - ln(100 - 99) /
        // ln 100 = 1.
        drag(volume, 0.5f);
        assertEquals(1 - Math.log(50) / Math.log(100), shadowOf(song).getLeftVolume(), 1e-4);
        assertEquals(50, stored("cristmassongs.sound.position"));
        drag(volume, 1f);
        assertEquals(1f, shadowOf(song).getLeftVolume(), 1e-4);
        assertEquals(99, stored("cristmassongs.sound.position"));
        // Muting sets the gain to 0 and stores 0; unmuting stores the earlier 99 again and
        // switches the icon back.
        icon.performClick();
        assertEquals(0f, shadowOf(song).getLeftVolume(), 0);
        assertEquals(0, stored("cristmassongs.sound.position"));
        assertEquals("sound_off", art(icon));
        icon.performClick();
        assertEquals(99, stored("cristmassongs.sound.position"));
        assertEquals("sound_on", art(icon));
        // The 30 stored by this drag is what the next Player's volume bar starts at.
        drag(volume, 0.3f);
        Player next = start(6);
        assertEquals(30, ((SeekBar) next.findViewById(R.id.seekBarVolume)).getProgress());
    }

    // Share pauses and opens the chooser with the store link.
    @Test
    public void sharePausesAndOpensChooser() {
        for (int n : new int[] {7, 8}) {
            Player p = start(n);
            p.findViewById(R.id.share_button).performClick();
            // The last entry of Host.players is checked, as the player made by this loop's latest
            // start.
            assertFalse(Host.players.get(Host.players.size() - 1).isPlaying());
            Intent chooser = shadowOf(p).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser carries the send intent in EXTRA_INTENT, and that intent's text is the
            // store link.
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("https://play.google.com/store/apps/details?id=com.dralavia.christmassongs",
                    send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    // The buy button, the offer on every 5th play (or the published rate), never in pro.
    @Test
    public void proOfferByButtonAndByPlayCount() {
        Player p = start(9);
        // The loop below labels its starts as plays 2 to 12, so this start counts as play 1; no
        // offer shows without the button.
        assertNull(p.getFragmentManager().findFragmentByTag("watchVideoDialog"));
        p.findViewById(R.id.buy_pro).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(p.getFragmentManager().findFragmentByTag("watchVideoDialog") instanceof BuyCoinsDialog);
        StringBuilder offered = new StringBuilder();
        for (int play = 2; play <= 12; play++) {
            // Up to play 5 the offer falls on multiples of 5. From play 6 the published rate is 3,
            // so 6 and 9 qualify; from play 10 the pro flag is set, so 12 gets no offer. That
            // gives "5 6 9".
            if (play == 6) System.setProperty("remoteconfig.show_offer_dialog_rate", "3");
            if (play == 10) Constants.IS_PRO_VERSION = true;
            p = start(play);
            if (p.getFragmentManager().findFragmentByTag("watchVideoDialog") != null) offered.append(play).append(' ');
        }
        assertEquals("5 6 9 ", offered.toString());
        // In pro the buy button is gone and the ad view is invisible.
        assertEquals(View.GONE, p.findViewById(R.id.buy_pro).getVisibility());
        assertEquals(View.INVISIBLE, p.findViewById(R.id.adView).getVisibility());
    }

    // Lyrics' current and next line at bounds, in gaps and after the end; Slides change only at a boundary.
    @Test
    public void lyricsAndSlidesAtBounds() {
        var song = SongReader.readSong(app, 1);
        var lyrics = song.getLyrics();
        // Each case is time:current:next for song 1. Both lines count as shown at the bounds 3000
        // and 5000. At 5500 no line is current while the next one is already given. At 11000 the
        // last line is current with no next line, and from 11001 both are null. The check splits
        // only at the first colon, keeping the rest for comparison.
        String[] cases = {"3000:First verse, line one:First verse, line two", "5000:First verse, line one:First verse, line two",
                "5500:null:First verse, line two", "8500:null:La la la, la la la", "11000:La la la, la la la:null", "11001:null:null"};
        for (String c : cases) {
            int t = Integer.parseInt(c.split(":")[0]);
            assertEquals(c, c.split(":", 2)[1], lyrics.getTextForTime(t) + ":" + lyrics.getTextForNextTime(t));
        }
        var slides = song.getSlides();
        StringBuilder changes = new StringBuilder();
        for (int t : new int[] {0, 4499, 4500, 4600, 8999, 9000, 13000}) {
            // needSlideChange is true only where a new slide starts: 4500 (tree) and 9000 (star),
            // not 0, 4499, 4600, 8999 or 13000.
            if (slides.needSlideChange(t)) changes.append(t).append(slides.getCurrentSlideName()).append(' ');
        }
        assertEquals("4500slide_tree 9000slide_star ", changes.toString());
    }

    // Resources and assets: all 17 songs read as the player reads them; a missing song gives null.
    @Test
    public void songReaderReadsEverySong() {
        // For each of the 17 songs, the lyric at 1000 ms is its title, its first slide names an
        // existing drawable, and its audio id is a raw resource; song 18 reads as null.
        for (int n = 1; n <= 17; n++) {
            var song = SongReader.readSong(app, n);
            assertEquals(Player.SONG_TITLES[n - 1], song.getLyrics().getTextForTime(1000));
            assertNotEquals(0, app.getResources().getIdentifier(song.getSlides().getCurrentSlideName(), "drawable", app.getPackageName()));
            assertEquals("raw", app.getResources().getResourceTypeName(song.getSongAudioId(app)));
        }
        assertNull(SongReader.readSong(app, 18));
    }
}
