/* Stand-in for the Mintegral SDK's MBridgeSDKFactory, for building and testing only. */
package com.mbridge.msdk.out;

import com.mbridge.msdk.system.a_2;

public final class MBridgeSDKFactory {
    private static final a_2 SDK = new a_2();

    private MBridgeSDKFactory() { }

    public static a_2 getMBridgeSDK() { return SDK; }
}
