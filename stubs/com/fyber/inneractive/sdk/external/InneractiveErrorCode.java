// Stand-in for the Fyber (DT Exchange) SDK: why a request failed.
package com.fyber.inneractive.sdk.external;

public enum InneractiveErrorCode {
    NO_FILL
}
