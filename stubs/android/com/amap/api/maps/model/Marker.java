// Stands in for AMap's SDK (its renderer, location and search services can't run here).
package com.amap.api.maps.model;

import android.view.View;

import java.util.List;

public class Marker {
    private final MarkerOptions options;
    private final View mapView;
    private final List<Marker> onMap;
    private boolean infoWindowShown;

    /** Made by AMap.addMarker: the marker sits in onMap, drawn by mapView. */
    public Marker(MarkerOptions options, View mapView, List<Marker> onMap) {
        this.options = options;
        this.mapView = mapView;
        this.onMap = onMap;
    }

    public MarkerOptions getOptions() {
        return options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public void setPosition(LatLng position) {
        options.position(position);
        mapView.invalidate();
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        mapView.invalidate();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        onMap.remove(this);
        mapView.invalidate();
    }
}
