/* Stand-in for the Google Mobile Ads SDK's AdMobAdapter, for building and testing only. */
package com.google.ads.mediation.admob;

/** Only its class names the network extras of a request. */
public final class AdMobAdapter { }
