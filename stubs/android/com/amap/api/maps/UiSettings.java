// Stands in for AMap's SDK (its renderer, location and search services can't run here).
package com.amap.api.maps;

/** The stand-in map view draws no controls. */
public class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }
}
