/*
 * Starts Recorder and AlarmReceiver under Robolectric. The activity's mediaRecorder field is read
 * by reflection to check its audio source, format, output path and state, and the first player in
 * Host.players is checked for the instrumental and for playing. The lyric line is followed as the
 * looper clock advances, and pausing the activity must release both recorder and player. The alarm
 * test sends a broadcast to AlarmReceiver and inspects the notification posted under id 101011.
 */
package com.dralavia.christmassongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Recorder and AlarmReceiver, started as the host starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.SCREEN)
public class RecorderNotificationTest {
    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    /**
     * Runs tasks due within ms, sleeps 300 ms of real time and idles again, then returns the
     * current lyric line. The clock adds up across calls, so 3500 and then 2000 reach 5500 ms.
     */
    private static String lyricAt(Recorder recorder, int ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) recorder.findViewById(R.id.lyricsCurrentTextView)).getText().toString();
    }

    @Test
    public void recorderRecordsWhileInstrumentalPlaysWithLyricsAndStopsAtEnd() throws Exception {
        Recorder recorder = Robolectric.buildActivity(Recorder.class).setup().get();
        // The recorder is taken from Recorder's own field by reflection, so its shadow reflects
        // what the activity configured.
        ShadowMediaRecorder rec = shadowOf((MediaRecorder) ReflectionHelpers.getField(recorder, "mediaRecorder"));
        assertEquals(MediaRecorder.AudioSource.MIC, rec.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, rec.getOutputFormat());
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/audiorecordtest.3gp",
                rec.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
        MediaPlayer player = Host.players.get(0);
        assertEquals(R.raw.go_tell_mountain_instrumental, ((ShadowMediaPlayer) shadowOf(player)).getSourceResId());
        assertTrue(player.isPlaying());
        // The checks fall at 3500, 5500 and 9500 ms: a line, then an empty gap, then the third
        // line. 5000 ms more reaches the end, where the recorder is released.
        assertEquals("First verse, line one", lyricAt(recorder, 3500));
        assertEquals("", lyricAt(recorder, 2000));
        assertEquals("La la la, la la la", lyricAt(recorder, 4000));
        lyricAt(recorder, 5000);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
    }

    @Test
    public void pausingRecorderReleasesRecorderAndPlayer() throws Exception {
        ActivityController<Recorder> controller = Robolectric.buildActivity(Recorder.class).setup();
        ShadowMediaRecorder rec = shadowOf((MediaRecorder) ReflectionHelpers.getField(controller.get(), "mediaRecorder"));
        // Pausing alone, without stop, releases the recorder and moves the player to END.
        controller.pause();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
        assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) shadowOf(Host.players.get(0))).getState());
    }

    @Test
    public void alarmBroadcastPostsBonusNotificationOpeningMenu() {
        Context app = RuntimeEnvironment.getApplication();
        // The explicit intent reaches AlarmReceiver, and idling delivers the broadcast before the
        // notification is read.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(101011);
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notification_bonus_message), n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
        // The notification cancels itself when tapped, and its content intent is an activity
        // PendingIntent opening MainMenu.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainMenu.class.getName(), open.getComponent().getClassName());
        assertTrue(shadowOf(n.contentIntent).isActivity());
    }
}
