/*
 * Asks the consent SDK for the user's ad-consent status, shows a consent form when the request
 * comes from the EEA or an unknown location and no choice is stored, and builds AdMob requests
 * that match the stored status. initialize() starts the flow, and its update callback may call
 * displayConsentForm(). That method builds the form, loads it and shows it once loaded unless the
 * activity is finishing; closing the form logs an accepted or refused Firebase event. The static
 * methods read or clear the same ConsentInformation instance, reached through the activity's
 * application context.
 */
package com.dralavia.christmassongs;

import android.app.Activity;
import android.os.Bundle;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dralavia.christmassongs.util.Constants;

import java.net.MalformedURLException;
import java.net.URL;

public class GDPRManager {

    private static final String PRIVACY_URL = "http://apps.example/privacy-policy/";
    private static final String[] PUBLISHER_IDS = {"pub-0000000000000000"};
    /**
     * Set by displayConsentForm and read in its onConsentFormLoaded callback, so show() acts on
     * the form most recently built.
     */
    private ConsentForm mConsentForm;
    /**
     * Context for the SDK calls and the form; its isFinishing() check decides whether a loaded
     * form is shown.
     */
    private Activity mInitializeActivity;
    private FirebaseAnalytics mFirebaseAnalytics;

    public GDPRManager(Activity activity) {
        mInitializeActivity = activity;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mInitializeActivity);
    }

    /**
     * Returns false if getInstance yields null, otherwise passes through the SDK's location flag.
     */
    public static boolean isRequestLocationInEeaOrUnknown(Activity activity) {
        ConsentInformation consentInformation = ConsentInformation.getInstance(activity.getApplicationContext());
        return consentInformation != null && consentInformation.isRequestLocationInEeaOrUnknown();
    }

    /**
     * The checks run in order and a later match overwrites an earlier one. For example, EEA or
     * unknown location with PERSONALIZED gets an empty extras bundle, and NON_PERSONALIZED
     * anywhere gets npa=1 with child-directed tagging. UNKNOWN gets npa=1 inside the EEA or
     * unknown location and empty extras outside it.
     */
    public static AdRequest getAdRequest(Activity activity) {
        AdRequest adRequest = null;
        ConsentInformation consentInformation = ConsentInformation.getInstance(activity.getApplicationContext());
        boolean inEeaOrUnknown = consentInformation.isRequestLocationInEeaOrUnknown();
        if (inEeaOrUnknown && consentInformation.getConsentStatus() == ConsentStatus.PERSONALIZED) {
            System.out.println("Consent Ad PERSON : EU +");
            Bundle extras = new Bundle();
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }
        // Tests the status only, so this branch applies whatever the location.
        if (consentInformation.getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
            System.out.println("Consent Ad NON-PERSON : -");
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).tagForChildDirectedTreatment(true).build();
        }
        if (inEeaOrUnknown && consentInformation.getConsentStatus() == ConsentStatus.UNKNOWN) {
            System.out.println("Consent Ad NON-PERSON : EU UNKNOWN");
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }
        // Outside the EEA an undecided user gets a request with no npa flag.
        if (!inEeaOrUnknown && consentInformation.getConsentStatus() == ConsentStatus.UNKNOWN) {
            System.out.println("Consent Ad PERSON : NON EU UNKNOWN");
            Bundle extras = new Bundle();
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }
        // Fall back to non-personalized ads when no case above matched
        if (adRequest == null) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }
        return adRequest;
    }

    public void initialize() {
        // The update is asynchronous, so the status is not known when initialize() returns; the
        // result arrives on the listener.
        ConsentInformation.getInstance(mInitializeActivity.getApplicationContext()).requestConsentInfoUpdate(
                PUBLISHER_IDS, new ConsentInfoUpdateListener() {
                    @Override
                    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                        System.out.println("Consent info updated " + consentStatus);
                        ConsentInformation consentInformation = ConsentInformation.getInstance(mInitializeActivity.getApplicationContext());
                        // Only an undecided user in the EEA or an unknown location sees the form;
                        // a stored choice or a non-EEA location leaves it hidden.
                        if (consentInformation.isRequestLocationInEeaOrUnknown() && consentStatus == ConsentStatus.UNKNOWN) {
                            displayConsentForm();
                        }
                    }

                    @Override
                    public void onFailedToUpdateConsentInfo(String errorDescription) {
                        // On failure no form is shown.
                        System.out.println("Consent info updated failed");
                    }
                });
    }

    /**
     * Clears the stored consent, so a later initialize() can find UNKNOWN and show the form again.
     */
    public static void resetConsent(Activity activity) {
        ConsentInformation.getInstance(activity.getApplicationContext()).reset();
    }

    /**
     * The form offers both personalized and non-personalized options and loads asynchronously;
     * showing happens in onConsentFormLoaded.
     */
    public void displayConsentForm() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(PRIVACY_URL);
        } catch (MalformedURLException e) {
            // If the constant fails to parse, privacyUrl stays null and is passed to the builder
            // as is.
            e.printStackTrace();
        }
        mConsentForm = new ConsentForm.Builder(mInitializeActivity, privacyUrl).withListener(new ConsentFormListener() {
            @Override
            public void onConsentFormLoaded() {
                System.out.println("Consent form loaded");
                // Loading can finish after the user has left, so the form is skipped when the
                // activity is finishing.
                if (!mInitializeActivity.isFinishing()) {
                    mConsentForm.show();
                }
            }

            @Override
            public void onConsentFormOpened() {
                System.out.println("Consent form displayed");
            }

            @Override
            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPreferencesAffirmativeConsent) {
                System.out.println("Consent form closed");
                System.out.println("Consent form closed status " + consentStatus);
                // Any status other than NON_PERSONALIZED, including PERSONALIZED or UNKNOWN, is
                // logged as accepted.
                if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                    mFirebaseAnalytics.logEvent(Constants.GDPR_REFUSED_EVENT, null);
                }else{
                    mFirebaseAnalytics.logEvent(Constants.GDPR_ACCEPTED_EVENT, null);
                }
            }

            @Override
            public void onConsentFormError(String errorDescription) {
                System.out.println("Consent form error " + errorDescription);
            }
        }).withPersonalizedAdsOption().withNonPersonalizedAdsOption().build();
        mConsentForm.load();
    }

    /**
     * Builds the same URL as displayConsentForm, returning null when the constant fails to parse.
     */
    private URL getPrivacyUrl() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(PRIVACY_URL);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return privacyUrl;
    }
}
