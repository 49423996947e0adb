// Stand-in for the FIVE SDK: the kind of a loaded creative.
package com.five_corp.ad;

public enum CreativeType {
    MOVIE,
    IMAGE
}
