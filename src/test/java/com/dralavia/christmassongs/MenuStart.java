/*
 * Starts the real main menu activity with native graphics, prints its four buttons (marking any
 * not visible), then prints the raw resource name of the first media player in Host.players and
 * whether it is playing. It then draws the window's decor view into a bitmap and writes that
 * bitmap as a PNG. Host.setUp() runs before the activity is built.
 */
package com.dralavia.christmassongs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;

/**
 * The start: the host's part only. Runs the real MainMenu on a landscape phone screen with the
 * more-games stand-in server as the JVM's proxy, prints the menu and saves a screenshot.
 * Run it with: mvn test -Dtest=MenuStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuStart {
    @Test
    public void start() throws Exception {
        Host.setUp();
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        // Idling the main looper runs work that setup posted, so the visibility and playing state
        // printed below include it.
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[]{R.id.button_listen, R.id.button_more, R.id.button_rate, R.id.button_upgrade}) {
            Button button = menu.findViewById(id);
            System.out.println("Button: " + button.getText()
                    + (button.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        }
        // The first entry of Host.players is read as the menu's song; getSourceResId gives the raw
        // resource id the player was created from, turned here into its entry name.
        MediaPlayer song = Host.players.get(0);
        System.out.println("Menu song: " + RuntimeEnvironment.getApplication().getResources()
                .getResourceEntryName(((ShadowMediaPlayer) shadowOf(song)).getSourceResId())
                + (song.isPlaying() ? " (playing)" : ""));
        View decor = menu.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode lets draw
        // produce real pixels in it.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // The path is relative to the working directory; try-with-resources closes the stream even
        // if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/menu.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/menu.png");
    }
}
