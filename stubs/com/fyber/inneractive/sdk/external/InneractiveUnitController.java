// Stand-in for the Fyber (DT Exchange) SDK: what shows a spot's ad, and its display error.
package com.fyber.inneractive.sdk.external;

public interface InneractiveUnitController {
    class AdDisplayError extends Exception {
        public AdDisplayError(String message) {
            super(message);
        }
    }
}
