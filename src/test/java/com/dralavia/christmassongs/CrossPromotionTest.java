/*
 * Robolectric tests of the two more-games grids, the full-screen HousingAd pick and the
 * cross-promotion dialog on MainMenu, all fed by the more-games server that Host.setUp installs as
 * proxy. Installing packages in the shadow package manager marks games as installed. The tests
 * then wait for the background fetch by polling the main looper through await, and read store
 * links from the activities started by clicks. One test swaps in a dead port or a local server
 * that returns a bad list, and restores both in finally blocks.
 */
package com.dralavia.christmassongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralavia.christmassongs.housing.HousingAd;
import com.dralavia.christmassongs.housing_ad.HousingConstants;
import com.dralavia.christmassongs.housing_ad.MoreGames;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The more-games screens and the cross-promotion dialog, through the more-games stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.SCREEN)
public class CrossPromotionTest {
    /**
     * Every game's store link is this prefix plus its short name. install registers
     * com.example.<name>, the same id that ends that link.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.example.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    private void install(String... names) {
        for (String name : names) {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.example." + name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    /** Idles the main looper until the background fetch has answered (at most 10 s). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is 10 s from now. Each pass sleeps 20 ms and then idles the main looper, so
        // results the background thread posts to the main thread get handled. The test fails
        // through the assertion once the deadline passes.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call reports a different
     * start, and null means no start was queued.
     */
    private String opened() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    /**
     * Checks each grid cell's name and icon, then taps cell {@code tap}. The server has no icon
     * for {@code noIcon} (404): its cell is listed without one.
     */
    private void checkGrid(GridView grid, int tap, String noIcon, String... names) throws InterruptedException {
        // The adapter is set only after the list has arrived, so its presence marks the end of the
        // fetch.
        await(() -> grid.getAdapter() != null);
        assertEquals(3, grid.getNumColumns());
        assertEquals(names.length, grid.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            // Passing a null convertView builds a fresh cell, so each cell's own name, icon and
            // click listener are checked.
            View cell = grid.getAdapter().getView(i, null, grid);
            assertEquals(names[i], ((TextView) cell.findViewById(R.id.appTitleTxt)).getText().toString());
            Bitmap icon = ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.appIconImageView)).getDrawable()).getBitmap();
            // The game name is the failure message. Each listed icon must be 96 px wide. The
            // noIcon game's drawable holds a null bitmap, so both sides are null for it. For
            // example, with noIcon "Snow Runner" and names[1] = "Snow Runner", both sides are
            // null.
            assertEquals(names[i], names[i].equals(noIcon) ? null : (Integer) 96, icon == null ? null : icon.getWidth());
            if (i == tap) {
                cell.performClick();
            }
        }
    }

    @Test
    public void moreGamesListsUninstalledGamesOfTheLanguageByProbability() throws Exception {
        // Gift Hunter is installed, so it is left out. The rest appear as Reindeer Race then Snow
        // Runner.
        install("gifthunter");
        MoreGames screen = Robolectric.buildActivity(MoreGames.class).setup().get();
        // A second screen whose loading dialog is cancelled must finish itself. getLatestDialog
        // returns that screen's dialog because it was shown last.
        MoreGames cancelled = Robolectric.buildActivity(MoreGames.class).setup().get();
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.isFinishing());
        // Tapping index 1 opens Snow Runner's store page even though it has no icon.
        checkGrid(screen.findViewById(R.id.imageGridView), 1, "Snow Runner", "Reindeer Race", "Snow Runner");
        assertEquals(STORE + "snowrunner", opened());
    }

    @Test
    public void housingMoreGamesListsEveryGame() throws Exception {
        Activity screen = Robolectric.buildActivity(com.dralavia.christmassongs.housing.MoreGames.class).setup().get();
        // This grid applies no installed-game filter here and lists all three games.
        checkGrid(screen.findViewById(R.id.imageGridView), 1, "Tannenbaum Puzzle", "Elf Workshop", "Tannenbaum Puzzle", "Sleigh Ride");
        assertEquals(STORE + "tannenbaumpuzzle", opened());
    }

    /**
     * MoreGames and HousingAd each toast the server error and finish. The housing MoreGames screen
     * toasts the same error and starts MainMenu instead of finishing, so the toast is reset first
     * and the next await waits for its own toast.
     */
    private void expectServerErrorOnEachScreen() throws InterruptedException {
        String error = app.getString(R.string.server_some_error);
        for (Class<? extends Activity> type : Arrays.asList(MoreGames.class, HousingAd.class)) {
            Activity screen = Robolectric.buildActivity(type).setup().get();
            await(screen::isFinishing);
            assertEquals(error, ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
        Robolectric.buildActivity(com.dralavia.christmassongs.housing.MoreGames.class).setup();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertEquals(MainMenu.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverDownOrGameWithoutProbabilityShowsErrorOnEachScreen() throws Exception {
        String port = System.getProperty("https.proxyPort");
        // A port from a just-closed ServerSocket has nothing listening, so proxied fetches fail to
        // connect. The saved port is restored in finally so later tests reach the server again.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(socket.getLocalPort()));
        }
        try {
            expectServerErrorOnEachScreen();
        } finally {
            System.setProperty("https.proxyPort", port);
        }
        // A list server whose one game has an empty probability.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("{\"game_images\": [{\"lang\": \"no_locale\", \"picture_url\": \"x\", \"large_picture_url\": \"x\","
                    + " \"web_url\": \"" + STORE + "nothing\", \"game_name\": \"Nothing\", \"probability\": \"\"}]}")
                    .getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent as Content-Length, and close() ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Both screens read their list URL from a static field. HousingAd's field is assigned
        // directly and HousingConstants' through reflection. Both are saved here and put back in
        // finally.
        String url = HousingAd.URL_LINK, adsUrl = ReflectionHelpers.getStaticField(HousingConstants.class, "URL_LINK");
        HousingAd.URL_LINK = "http://127.0.0.1:" + server.getAddress().getPort() + "/more_games_DB.php";
        ReflectionHelpers.setStaticField(HousingConstants.class, "URL_LINK", HousingAd.URL_LINK);
        try {
            expectServerErrorOnEachScreen();
        } finally {
            HousingAd.URL_LINK = url;
            ReflectionHelpers.setStaticField(HousingConstants.class, "URL_LINK", adsUrl);
            // stop(0) closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void housingAdOfflineToastElseShowsPickWithLinksAndClose() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes HousingAd show the no-connection toast. The saved network
        // info is then restored for the online part.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(HousingAd.class).setup();
        assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(online);
        // With Elf Workshop and Tannenbaum Puzzle installed, Sleigh Ride is the only pick left.
        install("elfworkshop", "tannenbaumpuzzle");
        HousingAd ad = Robolectric.buildActivity(HousingAd.class).setup().get();
        TextView name = ad.findViewById(R.id.housingAppName);
        // The name view stays empty until the fetched game is bound, so its length marks the end
        // of loading.
        await(() -> name.length() > 0);
        assertEquals("Sleigh Ride", name.getText().toString());
        assertEquals(Color.WHITE, name.getCurrentTextColor());
        ImageView image = ad.findViewById(R.id.housingImage);
        assertEquals(480, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // The install button and the image both open the same store link. opened() consumes each
        // start, so each click is checked separately.
        for (int id : new int[]{R.id.housingInstallBtn, R.id.housingImage}) {
            ad.findViewById(id).performClick();
            assertEquals(STORE + "sleighride", opened());
        }
        ad.findViewById(R.id.housingCloseBtn).performClick();
        assertTrue(ad.isFinishing());
    }

    @Test
    public void housingDialogOnSecondLaunchThenEveryFourthNeverPicksInstalled() throws Exception {
        // Snow Runner and Gift Hunter are installed, which leaves Reindeer Race as the game the
        // dialog can offer on launch 2.
        install("snowrunner", "gifthunter");
        List<Integer> shown = new ArrayList<>();
        for (int launch = 1; launch <= 10; launch++) {
            if (launch == 10) {
                install("reindeerrace");
            }
            // Clearing the shown dialogs makes the search below see only this launch's dialogs,
            // such as the cross-promotion one beside the consent form.
            ShadowDialog.reset();
            ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class).setup();
            MainMenu menu = controller.get();
            Dialog dialog = ShadowDialog.getShownDialogs().stream()
                    .filter(d -> d.findViewById(R.id.mainLayout) != null).findFirst().orElse(null);
            if (dialog != null) {
                shown.add(launch);
                View view = dialog.getWindow().getDecorView();
                // The progress layout is hidden once the fetch has answered.
                await(() -> view.findViewById(R.id.progressBarLayout).getVisibility() == View.GONE);
                // Only on launch 10, when every game is installed, is the dialog already marked
                // closed before any tap.
                assertEquals(launch == 10, ReflectionHelpers.getField(menu, "isHousingDialogClosed"));
                ImageView image = view.findViewById(R.id.mainImage);
                // On launch 2 tapping the picture opens Reindeer Race. On launch 6 the close
                // button dismisses without opening anything. On launch 10 no image is loaded.
                if (launch == 2) {
                    assertEquals(480, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
                    view.findViewById(R.id.mainLayout).performClick();
                    assertEquals(STORE + "reindeerrace", opened());
                } else if (launch == 6) {
                    view.findViewById(R.id.closeButton).performClick();
                    assertNull(opened());
                } else {
                    assertNull(image.getDrawable());
                }
                // Idling runs the pending dismissal, so the dialog is no longer showing and the
                // closed flag is set.
                shadowOf(Looper.getMainLooper()).idle();
                assertFalse(dialog.isShowing());
                assertTrue(ReflectionHelpers.getField(menu, "isHousingDialogClosed"));
            }
            // The whole lifecycle is run through, so each pass is a fresh launch of MainMenu.
            controller.pause().stop().destroy();
        }
        // The dialog appears on launch 2 and then every fourth launch: 2, 6, 10.
        assertEquals(Arrays.asList(2, 6, 10), shown);
    }
}
