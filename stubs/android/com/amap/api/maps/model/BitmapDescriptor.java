// Stands in for AMap's SDK (its renderer, location and search services can't run here).
package com.amap.api.maps.model;

/** A marker icon: here the drawable resource the map view draws. */
public class BitmapDescriptor {
    private final int resId;

    BitmapDescriptor(int resId) {
        this.resId = resId;
    }

    public int getResId() {
        return resId;
    }
}
