/* Stand-in for the InMobi SDK's AdMetaInfo, for building and testing only. */
package com.inmobi.ads;

public class AdMetaInfo {
    private final String creativeId;

    AdMetaInfo(String creativeId) { this.creativeId = creativeId; }

    public String getCreativeID() { return creativeId; }
}
