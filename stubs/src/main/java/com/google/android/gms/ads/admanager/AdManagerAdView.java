/* Stand-in for the Google Mobile Ads SDK's AdManagerAdView, for building and testing only. */
package com.google.android.gms.ads.admanager;

/** Only looked up by name, to tell that the SDK is present. */
public final class AdManagerAdView { }
