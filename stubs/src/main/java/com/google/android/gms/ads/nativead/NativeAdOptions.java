/* Stand-in for the Google Mobile Ads SDK's NativeAdOptions, for building and testing only. */
package com.google.android.gms.ads.nativead;

public final class NativeAdOptions {
    private NativeAdOptions() { }

    public static final class Builder {
        public Builder setAdChoicesPlacement(int placement) { return this; }

        public NativeAdOptions build() { return new NativeAdOptions(); }
    }
}
