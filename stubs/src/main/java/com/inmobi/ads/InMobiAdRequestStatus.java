/* Stand-in for the InMobi SDK's InMobiAdRequestStatus, for building and testing only. */
package com.inmobi.ads;

public class InMobiAdRequestStatus {
    private final String message;

    InMobiAdRequestStatus(String message) { this.message = message; }

    public String getMessage() { return message; }
}
