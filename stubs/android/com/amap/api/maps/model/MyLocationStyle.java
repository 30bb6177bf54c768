// Stands in for AMap's SDK (its renderer, location and search services can't run here).
package com.amap.api.maps.model;

public class MyLocationStyle {
    private boolean show = true;

    /** The kind of following: the stand-in only reports the fixes, the camera stays put. */
    public MyLocationStyle myLocationType(int type) {
        return this;
    }

    public MyLocationStyle showMyLocation(boolean show) {
        this.show = show;
        return this;
    }

    public boolean isMyLocationShowing() {
        return show;
    }
}
