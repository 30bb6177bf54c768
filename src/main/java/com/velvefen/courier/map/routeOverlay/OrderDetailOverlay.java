/*
 * Turns a ride route from the map search into a polyline and two markers on an AMap. The
 * constructor flattens the route into one list of points, start first and end last. addToMap draws
 * from that list, zoomToSpan fits the camera to the same list, and removeFromMap takes off what
 * addToMap put on.
 */
package com.velvefen.courier.map.routeOverlay;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.RidePath;
import com.amap.api.services.route.RideStep;
import com.velvefen.courier.R;
import com.velvefen.courier.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a ride path with its start and end markers. The start marker shows what the order starts
 * from: a buy point ("2"), an errand point ("16") or a pick-up point.
 */
public class OrderDetailOverlay {

    private final Context context;
    private final AMap aMap;
    /**
     * Holds the start, each step's polyline points in order, then the end. It always has at least
     * two points, so points.get(0) and the last index exist.
     */
    private final List<LatLng> points = new ArrayList<>();
    private final String business_type;
    private final List<Marker> markers = new ArrayList<>();
    private Polyline polyline;

    public OrderDetailOverlay(Context context, AMap aMap, RidePath path, LatLonPoint start, LatLonPoint end, String business_type) {
        this.context = context;
        this.aMap = aMap;
        this.business_type = business_type;
        // The given start and end are added around the route's own points, so the drawn line
        // reaches them even when the route's first or last step stops short.
        points.add(toLatLng(start));
        for (RideStep step : path.getSteps()) {
            for (LatLonPoint p : step.getPolyline()) {
                points.add(toLatLng(p));
            }
        }
        points.add(toLatLng(end));
    }

    public void addToMap() {
        polyline = aMap.addPolyline(new PolylineOptions().addAll(points).width(CommonUtils.dp2px(4))
                .color(ContextCompat.getColor(context, R.color.colorPrimary)));
        // Markers sit on the first and last points, which are the start and end passed to the
        // constructor.
        markers.add(aMap.addMarker(new MarkerOptions().position(points.get(0)).icon(BitmapDescriptorFactory.fromResource(startIcon()))));
        markers.add(aMap.addMarker(new MarkerOptions().position(points.get(points.size() - 1))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_end))));
    }

    /**
     * The null check and clear let this run more than once, or before addToMap, without removing
     * anything twice.
     */
    public void removeFromMap() {
        if (polyline != null) {
            polyline.remove();
            polyline = null;
        }
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
    }

    /** Moves the camera so that the whole path shows. */
    public void zoomToSpan() {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (LatLng p : points) {
            builder.include(p);
        }
        // The same dp-based padding on all four sides keeps the start and end markers off the
        // screen edge.
        int padding = CommonUtils.dp2px(50);
        aMap.moveCamera(CameraUpdateFactory.newLatLngBoundsRect(builder.build(), padding, padding, padding, padding));
    }

    private int startIcon() {
        // Example: business_type "2" gives the buy icon, "16" the help-point icon, and any other
        // value, including null, the blue pin. The literal-first equals never throws on null.
        if ("2".equals(business_type)) {
            return R.drawable.map_buy;
        }
        return "16".equals(business_type) ? R.drawable.universal_help_point : R.drawable.map_pin_blue;
    }

    /**
     * Only the type changes here; latitude and longitude are copied as they are.
     */
    private static LatLng toLatLng(LatLonPoint p) {
        return new LatLng(p.getLatitude(), p.getLongitude());
    }
}
