// Stand-in for the FIVE SDK: what a callback tells about its ad.
package com.five_corp.ad;

public interface FiveAdInterface {
    String getSlotId();

    CreativeType getCreativeType();
}
