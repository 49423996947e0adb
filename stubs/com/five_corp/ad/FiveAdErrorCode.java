// Stand-in for the FIVE SDK: an error, with its code in value.
package com.five_corp.ad;

public enum FiveAdErrorCode {
    NO_AD(5);

    public final int value;

    FiveAdErrorCode(int code) {
        value = code;
    }
}
