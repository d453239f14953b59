/* Stand-in for the AMoAd SDK's AdResult, for building and testing only. */
package com.amoad;

public enum AdResult { Success, Failure, Empty }
