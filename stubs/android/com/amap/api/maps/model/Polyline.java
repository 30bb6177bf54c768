// Stands in for AMap's SDK (its renderer, location and search services can't run here).
package com.amap.api.maps.model;

import android.view.View;

import java.util.List;

public class Polyline {
    private final PolylineOptions options;
    private final View mapView;
    private final List<Polyline> onMap;

    /** Made by AMap.addPolyline: the line sits in onMap, drawn by mapView. */
    public Polyline(PolylineOptions options, View mapView, List<Polyline> onMap) {
        this.options = options;
        this.mapView = mapView;
        this.onMap = onMap;
    }

    public PolylineOptions getOptions() {
        return options;
    }

    public List<LatLng> getPoints() {
        return options.getPoints();
    }

    public void remove() {
        onMap.remove(this);
        mapView.invalidate();
    }
}
