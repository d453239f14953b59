/* Stand-in for the Mintegral SDK's SDK object (com.mbridge.msdk.system.a_2), for building and testing only. */
package com.mbridge.msdk.system;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.mbridge.msdk.MBridgeSDK;
import com.mbridge.msdk.out.SDKInitStatusListener;
import java.util.HashMap;
import java.util.Map;

public class a_2 implements MBridgeSDK {
    private Boolean coppa;
    private Integer consent;

    public Map<String, String> getMBConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<>();
        map.put("appId", appId);
        map.put("appKey", appKey);
        return map;
    }

    /**
     * Always reports success on the next main-loop turn and ignores the app id and key, while the
     * real one can fail.
     */
    public void init(Map<String, String> configuration, Context context, SDKInitStatusListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onInitSuccess);
    }

    public void setCoppaStatus(Context context, boolean isCoppa) {
        coppa = isCoppa;
        System.out.println("[stub] MBridgeSDK.setCoppaStatus " + isCoppa);
    }

    public void setConsentStatus(Context context, int status) {
        consent = status;
        System.out.println("[stub] MBridgeSDK.setConsentStatus " + status);
    }
}
