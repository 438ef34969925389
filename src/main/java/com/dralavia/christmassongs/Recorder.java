/*
 * Records the microphone to a 3GP file while an instrumental track plays, and shows the lyric line
 * that matches the track position. onCreate starts the recorder and creates the player. Once the
 * player reports it is prepared, a timer polls its position every 100 ms and posts the lyric text
 * to the UI. Playback completion cancels the timer and stops recording, and onPause releases both
 * the recorder and the player.
 */
package com.dralavia.christmassongs;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.dralavia.christmassongs.model.SongMetaData;
import com.dralavia.christmassongs.util.SongReader;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class Recorder extends AppCompatActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private MediaRecorder mediaRecorder;

    private MediaPlayer mediaPlayer;
    private Timer timer;
    private SongMetaData data;

    TextView lyricsTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player1);
        // Lyrics come from song entry 1, and the timer task reads them through data, so they must
        // be loaded before playback starts.
        data = SongReader.readSong(this, 1);


        // MediaRecorder's state machine needs the source set before the output format, and the
        // format before the file and encoder, with prepare() before start().
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        String fileName = Environment.getExternalStorageDirectory().getAbsolutePath();
        fileName +=  "/audiorecordtest.3gp";
        Log.i("FileName ", fileName);
        mediaRecorder.setOutputFile(fileName);
        mediaRecorder.setAudioEncoder(MediaRecorder.OutputFormat.THREE_GPP);

        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException e) {
            Log.i("Media Recorder ", "prepare() failed" + e.getMessage());
            // Releasing and nulling the recorder on failure lets stopRecording and onPause skip it
            // through their null checks.
            mediaRecorder.release();
            mediaRecorder = null;
        }

        mediaPlayer = MediaPlayer.create(this, R.raw.go_tell_mountain_instrumental);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        lyricsTextView = findViewById(R.id.lyricsCurrentTextView);
    }

    /**
     * Does nothing when the recorder failed to start or was already released, since stop() is only
     * valid on a started recorder.
     */
    private void stopRecording() {
        if(mediaRecorder == null) {
            return;
        }
        mediaRecorder.stop();
        mediaRecorder.release();
        mediaRecorder = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_player, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPrepared(MediaPlayer mp) {
        timer = new Timer();

        PlayerTimerTask timerTask = new PlayerTimerTask();

        mediaPlayer.start();
        // The task first runs at once and then every 100 ms, so the shown line follows the track
        // position in tenth-of-a-second steps.
        timer.scheduleAtFixedRate(timerTask, 0, 100);

    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mediaRecorder != null) {
            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;
        }

        if(mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(timer != null) {
            timer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The recording is stopped only on this branch, so it ends here only when a timer was
        // running.
        if(timer != null) {
            timer.cancel();
            timer = null;

            stopRecording();
        }
    }

    /**
     * Runs on the Timer's own thread, so every view change is handed to the UI thread through
     * post().
     */
    private class PlayerTimerTask extends TimerTask {
        @Override
        public void run() {
            if(mediaPlayer != null && mediaPlayer.isPlaying()) {
                int currentPosition = mediaPlayer.getCurrentPosition();
                // The position is in milliseconds. A null result means no lyric line covers that
                // moment, and the text view is then cleared below.
                final String currentText = data.getLyrics().getTextForTime(currentPosition);
                if(currentText != null) {
                    lyricsTextView.post(new Runnable() {
                        @Override
                        public void run() {
                            lyricsTextView.setText(currentText);
                        }
                    });
                } else {
                    lyricsTextView.post(new Runnable() {
                        @Override
                        public void run() {
                            lyricsTextView.setText("");
                        }
                    });
                }
            }
        }
    }
}
