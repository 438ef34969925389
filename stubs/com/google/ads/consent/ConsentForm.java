/** Stand-in for the Google consent SDK's ConsentForm: a plain AlertDialog with one button per ad option. */
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;

import java.net.URL;

public class ConsentForm {
    private final Context context;
    private ConsentFormListener listener;
    private boolean personalized;
    private boolean nonPersonalized;

    private ConsentForm(Context context) {
        this.context = context;
    }

    /**
     * Reports the form as loaded at once, on the caller's thread, without fetching anything,
     * whereas the SDK loads its web form first and reports later.
     */
    public void load() {
        listener.onConsentFormLoaded();
    }

    public void show() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                .setTitle("Ad preferences")
                .setCancelable(false);
        if (personalized) {
            dialog.setPositiveButton("Personalized ads", (d, which) -> choose(ConsentStatus.PERSONALIZED));
        }
        if (nonPersonalized) {
            dialog.setNegativeButton("Non-personalized ads", (d, which) -> choose(ConsentStatus.NON_PERSONALIZED));
        }
        dialog.show();
        listener.onConsentFormOpened();
    }

    private void choose(ConsentStatus status) {
        ConsentInformation.getInstance(context).setConsentStatus(status);
        // userPrefersAdFree is always false here.
        listener.onConsentFormClosed(status, false);
    }

    public static class Builder {
        private final ConsentForm form;

        /**
         * privacyUrl is ignored, while the SDK's form shows it.
         */
        public Builder(Context context, URL privacyUrl) {
            form = new ConsentForm(context);
        }

        public Builder withListener(ConsentFormListener listener) {
            form.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            form.personalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            form.nonPersonalized = true;
            return this;
        }

        public ConsentForm build() {
            return form;
        }
    }
}
