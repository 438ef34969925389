/** Stand-in for the Google Mobile Ads SDK's AdRequest: holds network extras and the child-directed tag. */
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    private final Map<Class<?>, Bundle> extras;
    private final boolean childDirected;

    private AdRequest(Map<Class<?>, Bundle> extras, boolean childDirected) {
        this.extras = extras;
        this.childDirected = childDirected;
    }

    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return extras.get(adapterClass);
    }

    public boolean isTagForChildDirectedTreatment() {
        return childDirected;
    }

    public static class Builder {
        private final Map<Class<?>, Bundle> extras = new HashMap<>();
        private boolean childDirected;

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            extras.put(adapterClass, networkExtras);
            return this;
        }

        public Builder tagForChildDirectedTreatment(boolean tag) {
            childDirected = tag;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(extras, childDirected);
        }
    }
}
