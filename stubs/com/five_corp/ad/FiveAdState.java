// Stand-in for the FIVE SDK: the load state of an ad.
package com.five_corp.ad;

public enum FiveAdState {
    NOT_LOADED,
    LOADING,
    LOADED
}
