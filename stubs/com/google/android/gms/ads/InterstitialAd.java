/** Stand-in for the Google Mobile Ads SDK's InterstitialAd: loads from any request and counts shows. */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdRequest lastRequest;
    private boolean loaded;
    private int showCount;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        lastRequest = request;
        // Loaded at once for any non-null request, whereas the SDK loads asynchronously.
        loaded = request != null;
    }

    public AdRequest getLastRequest() {
        return lastRequest;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            showCount++;
        }
    }

    public int getShowCount() {
        return showCount;
    }
}
