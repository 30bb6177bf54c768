// Stands in for AMap's SDK (its renderer, location and search services can't run here).
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public class CameraUpdate {
    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int[] padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int... padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera on a view of the given size: bounds are centred and fitted inside the padding. */
    CameraPosition apply(int width, int height) {
        if (position != null) {
            return position;
        }
        LatLng sw = bounds.southwest, ne = bounds.northeast;
        double w = Math.max(width - padding[0] - padding[1], 1), h = Math.max(height - padding[2] - padding[3], 1);
        double degrees = Math.min(w / Math.max(ne.longitude - sw.longitude, 1e-6), h / Math.max(ne.latitude - sw.latitude, 1e-6));
        float zoom = (float) Math.min(19, Math.log(degrees * 360 / 256) / Math.log(2));
        return new CameraPosition(new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2), zoom, 0, 0);
    }
}
