/** Stand-in for the Google Mobile Ads SDK's RequestConfiguration: child-directed tag and max content rating. */
package com.google.android.gms.ads;

public class RequestConfiguration {
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;
    public static final String MAX_AD_CONTENT_RATING_G = "G";

    /**
     * Starts at 0, which the SDK treats as false, whereas the SDK's default is -1, unspecified.
     */
    private int tagForChildDirectedTreatment;
    private String maxAdContentRating;

    public int getTagForChildDirectedTreatment() {
        return tagForChildDirectedTreatment;
    }

    public String getMaxAdContentRating() {
        return maxAdContentRating;
    }

    public static class Builder {
        private final RequestConfiguration config = new RequestConfiguration();

        public Builder setTagForChildDirectedTreatment(int tag) {
            config.tagForChildDirectedTreatment = tag;
            return this;
        }

        public Builder setMaxAdContentRating(String rating) {
            config.maxAdContentRating = rating;
            return this;
        }

        public RequestConfiguration build() {
            return config;
        }
    }
}
