/* Stand-in for the Fyber Marketplace SDK's InneractiveAdRequest, for building and testing only. */
package com.fyber.inneractive.sdk.external;

public class InneractiveAdRequest {
    final String spotId;

    public InneractiveAdRequest(String spotId) { this.spotId = spotId; }
}
