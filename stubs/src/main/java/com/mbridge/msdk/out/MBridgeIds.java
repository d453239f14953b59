/* Stand-in for the Mintegral SDK's MBridgeIds, for building and testing only. */
package com.mbridge.msdk.out;

public class MBridgeIds {
    private final String placementId;
    private final String unitId;

    MBridgeIds(String placementId, String unitId) {
        this.placementId = placementId;
        this.unitId = unitId;
    }

    @Override
    public String toString() { return "placementId=" + placementId + " unitId=" + unitId; }
}
