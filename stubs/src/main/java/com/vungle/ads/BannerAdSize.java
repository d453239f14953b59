/* Stand-in for the Vungle SDK's BannerAdSize, for building and testing only. */
package com.vungle.ads;

public enum BannerAdSize {
    BANNER(320, 50), VUNGLE_MREC(300, 250);

    final int width;
    final int height;

    BannerAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
