/* Stand-in for the AMoAd SDK's AMoAdNativeFailureListener, for building and testing only. */
package com.amoad;

public interface AMoAdNativeFailureListener { }
