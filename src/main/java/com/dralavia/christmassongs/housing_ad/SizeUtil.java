/*
 * Stores the screen size in static fields and turns percentages of the width, height or diagonal
 * into pixel sizes. initScreenSize must run first, because screenW, screenH and the relative
 * methods throw NotInitializedException while a needed dimension still holds its -1 start value.
 * getTextSize reads the display itself and scales a size by the screen's physical diagonal.
 */
package com.dralavia.christmassongs.housing_ad;

import android.util.DisplayMetrics;
import android.view.WindowManager;

public final class SizeUtil {
    /**
     * -1 means not set yet; passing a negative size to initScreenSize leaves the size counting as
     * unset.
     */
    private static int SCREEN_WIDTH = -1;
    private static int SCREEN_HEIGHT = -1;


    private static class NotInitializedException extends RuntimeException {
        private static String MESSAGE = "Screen size was not initialized. Call SizeUtil.initScreenSize() to initialize";
        private NotInitializedException() {
            super(MESSAGE);
        }
    }

    private SizeUtil() {
    }

    public static int screenW() {
        if (SCREEN_HEIGHT < 0 || SCREEN_WIDTH < 0)
            throw new NotInitializedException();

        return SCREEN_WIDTH;
    }

    public static int screenH() {
        if (SCREEN_HEIGHT < 0 || SCREEN_WIDTH < 0)
            throw new NotInitializedException();

        return SCREEN_HEIGHT;
    }

    public static void initScreenSize(int width, int height) {
        SCREEN_WIDTH = width;
        SCREEN_HEIGHT = height;
    }


    /**
     * For a 600 by 800 screen the diagonal is 1000, so 5 percent gives 50.
     */
    public static int relativeValue(float percent) {
        if (SCREEN_HEIGHT < 0 || SCREEN_WIDTH < 0)
            throw new NotInitializedException();

        //means the diagonal = 100%
        return (int) (percent * (((float) Math.sqrt(SCREEN_WIDTH * SCREEN_WIDTH + SCREEN_HEIGHT * SCREEN_HEIGHT)) / 100.0f));
    }

    /**
     * Only the width has to be set here; 30 percent of 1080 gives 324, and any fraction is
     * truncated.
     */
    public static int relativeW(float percent) {
        if (SCREEN_WIDTH < 0)
            throw new NotInitializedException();

        //means the width = 100%
        return (int) ((percent / 100.0f) * SCREEN_WIDTH);
    }

    public static int relativeH(float percent) {
        if (SCREEN_HEIGHT < 0)
            throw new NotInitializedException();

        //means the height = 100%
        return (int) ((percent / 100.0f) * SCREEN_HEIGHT);
    }

    public static void initScreenSize(WindowManager windowManager) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        initScreenSize(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    /**
     * Example: 50 percent of 1000 gives 500.
     */
    public static int setDimentionsInPercents(float size, int percent) {
        // The cast truncates, so 33 percent of 10 gives 3.
        return (int) (size * percent / 100.0f);
    }

    public static float getTextSize(WindowManager windowManager, int textSize) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        // The diagonal in inches is divided by 5.5: a 5.5-inch screen keeps the size, an 11-inch
        // one doubles it, and a 3 by 4 inch screen scales 14 to about 12.7.
        float density = (float) Math.sqrt(
                        Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2) +
                                Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2)
                ) / 5.5f;

        return textSize * density;
    }
}
