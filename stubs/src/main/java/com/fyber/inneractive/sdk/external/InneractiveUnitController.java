/* Stand-in for the Fyber Marketplace SDK's InneractiveUnitController, for building and testing only. */
package com.fyber.inneractive.sdk.external;

public interface InneractiveUnitController {
    class AdDisplayError extends Exception {
        public AdDisplayError(String message) { super(message); }
    }
}
