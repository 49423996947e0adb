// Stand-in for the Mintegral SDK: the placement and unit id a callback is about.
package com.mbridge.msdk.out;

public class MBridgeIds {
    private final String placementId;
    private final String unitId;

    public MBridgeIds(String placementId, String unitId) {
        this.placementId = placementId;
        this.unitId = unitId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getUnitId() {
        return unitId;
    }

    boolean isNoFill() {
        return placementId.startsWith("nofill") || unitId.startsWith("nofill");
    }
}
