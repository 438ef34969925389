/*
 * Robolectric tests of ad consent. They check that the consent form is asked once, that the choice
 * is stored and logged, and that a settings reset asks again. They check how GDPRManager builds an
 * AdRequest from consent status and location, and that the free build loads banners and an
 * interstitial while the pro build loads nothing. Each test starts from the state Host.setUp
 * restores and shares one ConsentInformation instance.
 */
package com.dralavia.christmassongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.SCREEN)
public class ConsentAdsTest {
    /**
     * The application is the context for consent data and the SETTINGS preferences that switch the
     * pro build.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ConsentInformation consent;

    @Before
    public void setUp() throws Exception {
        // Host.setUp clears the player list, points networking at the more-games server, resets
        // the Constants purchase flags, clears purchases and re-fetches remote config, so no test
        // sees another's state.
        Host.setUp();
        consent = ConsentInformation.getInstance(app);
    }

    /**
     * setup() takes the activity through create, start and resume. Idling the main looper
     * afterwards runs the work those steps posted, such as showing the consent form, before the
     * caller asserts.
     */
    private static <T extends Activity> T start(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The request the screen's banner last received. It is null when no ad was loaded, which the
     * pro-build check relies on.
     */
    private static AdRequest banner(Activity activity) {
        return ((AdView) activity.findViewById(R.id.adView)).getLastRequest();
    }

    /**
     * A null "npa" extra means personalized ads. "1" means non-personalized.
     */
    private static String npa(AdRequest request) {
        return request.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa");
    }

    /**
     * Matches by prefix because each analytics log line starts with the event name followed by its
     * bundle.
     */
    private boolean logged(String event) {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith(event));
    }

    /**
     * Confirms the latest alert is the consent form before clicking. Idling afterwards lets the
     * click's effects, the stored status and the logged event, land before the caller checks them.
     */
    private static void choose(int button) {
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ad preferences", shadowOf(form).getTitle().toString());
        assertEquals("Personalized ads", form.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Non-personalized ads", form.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        form.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void formAsksOnceStoresAndLogsUntilReset() {
        consent.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA);
        MainMenu menu = start(MainMenu.class);
        // Even with the not-EEA debug geography, consent still reports EEA or unknown once
        // MainMenu has started, so the form appears.
        assertTrue(consent.isRequestLocationInEeaOrUnknown());
        choose(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(ConsentStatus.NON_PERSONALIZED, consent.getConsentStatus());
        assertTrue(logged("gdpr_refused_event"));

        // Once a choice is stored, opening the song list and the player must add no dialog, so the
        // count stays the same.
        int shown = ShadowDialog.getShownDialogs().size();
        start(ListenMenu.class);
        start(Player.class);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // The positive button of the settings dialog resets consent to UNKNOWN, so the next screen
        // started shows the form again.
        menu.findViewById(R.id.settings).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        start(ListenMenu.class);
        choose(AlertDialog.BUTTON_POSITIVE);
        assertEquals(ConsentStatus.PERSONALIZED, consent.getConsentStatus());
        assertTrue(logged("gdpr_accepted_event"));
    }

    @Test
    public void adRequestFollowsStatusAndLocation() {
        // The activity is never set up. It only serves as the context for GDPRManager.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        consent.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        consent.setConsentStatus(ConsentStatus.PERSONALIZED);
        AdRequest request = GDPRManager.getAdRequest(activity);
        assertNull(npa(request));

        consent.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        request = GDPRManager.getAdRequest(activity);
        assertEquals("1", npa(request));
        assertTrue(request.isTagForChildDirectedTreatment());

        // Inside the EEA, an UNKNOWN status is treated like a refusal and gets "1".
        consent.setConsentStatus(ConsentStatus.UNKNOWN);
        assertEquals("1", npa(GDPRManager.getAdRequest(activity)));

        // Outside the EEA no npa extra is added, whatever the stored status is.
        consent.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA);
        assertNull(npa(GDPRManager.getAdRequest(activity)));
    }

    @Test
    public void freeBuildLoadsBannersAndInterstitialProBuildNone() {
        // Clearing the global configuration makes the checks below prove that starting the screens
        // sets it.
        MobileAds.setRequestConfiguration(null);
        consent.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        for (Activity screen : new Activity[]{start(MainMenu.class), start(ListenMenu.class), start(Player.class)}) {
            assertEquals("1", npa(banner(screen)));
            assertTrue(banner(screen).isTagForChildDirectedTreatment());
            if (screen instanceof ListenMenu) {
                InterstitialAd interstitial = ReflectionHelpers.getField(screen, "interstitial");
                assertTrue(interstitial.isLoaded());
                // The interstitial reuses the banner's very AdRequest object, not an equal copy.
                assertSame(banner(screen), interstitial.getLastRequest());
            }
        }
        // Child-directed treatment 1 and max content rating "G" are set globally by the screens.
        assertEquals(1, MobileAds.getRequestConfiguration().getTagForChildDirectedTreatment());
        assertEquals("G", MobileAds.getRequestConfiguration().getMaxAdContentRating());

        // commit() writes synchronously, so the screens started next read the pro flag as they are
        // created.
        app.getSharedPreferences("SETTINGS", 0).edit()
                .putBoolean("com.dralavia.christmassongs.doesadsremoved.UPGRADE_TO_PRO", true).commit();
        for (Activity screen : new Activity[]{start(MainMenu.class), start(ListenMenu.class), start(Player.class)}) {
            assertNull(screen.getClass().getSimpleName(), banner(screen));
            assertEquals(View.INVISIBLE, screen.findViewById(R.id.adView).getVisibility());
        }
    }
}
