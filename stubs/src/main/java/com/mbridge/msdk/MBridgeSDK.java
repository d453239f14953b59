/* Stand-in for the Mintegral SDK's MBridgeSDK, for building and testing only. */
package com.mbridge.msdk;

/** The SDK object's type; its presence tells that the SDK is there. */
public interface MBridgeSDK { }
