// Stand-in for the Mintegral SDK: an on/off setting (only the value the adapter passes).
package com.mbridge.msdk.out;

public enum MBMultiStateEnum {
    negative
}
