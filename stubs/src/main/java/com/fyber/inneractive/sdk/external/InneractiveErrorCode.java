/* Stand-in for the Fyber Marketplace SDK's InneractiveErrorCode, for building and testing only. */
package com.fyber.inneractive.sdk.external;

public enum InneractiveErrorCode { NO_FILL }
