/* Stand-in for the maio SDK's MaioRequest, for building and testing only. */
package jp.maio.sdk.android.v2.request;

public final class MaioRequest {
    private final String zoneId;

    public MaioRequest(String zoneId, boolean testMode) {
        this.zoneId = zoneId;
    }

    public String getZoneId() { return zoneId; }
}
