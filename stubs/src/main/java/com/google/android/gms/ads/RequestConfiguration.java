/* Stand-in for the Google Mobile Ads SDK's RequestConfiguration, for building and testing only. */
package com.google.android.gms.ads;

/**
 * Keeps only the child-directed tag and content rating, with no getters; the SDK's configuration
 * also carries the under-age-of-consent tag and test device ids.
 */
public class RequestConfiguration {
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED = -1;
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE = 0;
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;
    public static final String MAX_AD_CONTENT_RATING_G = "G";

    final int tagForChildDirectedTreatment;
    final String maxAdContentRating;

    RequestConfiguration(int tag, String rating) {
        this.tagForChildDirectedTreatment = tag;
        this.maxAdContentRating = rating;
    }

    public Builder toBuilder() {
        return new Builder().setTagForChildDirectedTreatment(tagForChildDirectedTreatment).setMaxAdContentRating(maxAdContentRating);
    }

    @Override
    public String toString() {
        return "tagForChildDirectedTreatment=" + tagForChildDirectedTreatment + " maxAdContentRating=" + maxAdContentRating;
    }

    public static class Builder {
        private int tag = TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED;
        private String rating = "";

        public Builder setTagForChildDirectedTreatment(int tag) {
            this.tag = tag;
            return this;
        }

        public Builder setMaxAdContentRating(String rating) {
            this.rating = rating;
            return this;
        }

        public RequestConfiguration build() { return new RequestConfiguration(tag, rating); }
    }
}
