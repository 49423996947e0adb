// Stand-in for the FIVE SDK: an error, with its code in b.
package com.five_corp.ad;

public enum FiveAdErrorCode {
    NO_AD(5);

    public final int b;

    FiveAdErrorCode(int code) {
        b = code;
    }
}
