/* Stand-in for the Google Mobile Ads SDK's MediaContent, for building and testing only. */
package com.google.android.gms.ads;

/** The stand-in's native ads carry an image, no video. */
public class MediaContent {
    public boolean hasVideoContent() { return false; }
}
