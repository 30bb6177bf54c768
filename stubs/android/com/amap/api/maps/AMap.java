// Stands in for AMap's SDK (its renderer, location and search services can't run here).
package com.amap.api.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/** The map of a MapView: it keeps markers, lines and the camera; my-location fixes come from LocationManager. */
public class AMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final MapView view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(39.909, 116.397), 10, 0, 0);
    private CameraUpdate pending;
    private InfoWindowAdapter infoWindowAdapter;
    private MyLocationStyle myLocationStyle = new MyLocationStyle();
    private OnMyLocationChangeListener myLocationListener;
    private Location myLocation;
    private boolean myLocationEnabled;
    private final LocationListener tracker = this::onFix;

    AMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, view, markers);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, view, polylines);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    public List<Marker> getMapScreenMarkers() {
        // Returns every marker added, whatever the camera shows, while AMap's SDK returns only the
        // markers in the visible screen area.
        return new ArrayList<>(markers);
    }

    /** The lines on the map (the stand-in's own accessor, for drawing and tests). */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        view.invalidate();
    }

    /** A move made before the view has its size takes effect once it has one. */
    public CameraPosition getCameraPosition() {
        if (pending != null && view.getWidth() > 0) {
            camera = pending.apply(view.getWidth(), view.getHeight());
            pending = null;
        }
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        pending = update;
        getCameraPosition();
        view.invalidate();
    }

    public void animateCamera(CameraUpdate update) {
        // Moves the camera at once through moveCamera, while AMap's SDK animates the change over
        // time.
        moveCamera(update);
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    /** The newest fix when the style shows it (drawn as a dot), else null. */
    Location getShownLocation() {
        return myLocationEnabled && myLocationStyle.isMyLocationShowing() ? myLocation : null;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationListener = listener;
    }

    /** Starts (the last known fix at once, then GPS and network updates) or stops locating. */
    public void setMyLocationEnabled(boolean enabled) {
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        manager.removeUpdates(tracker);
        myLocationEnabled = enabled;
        if (!enabled) {
            return;
        }
        try {
            Location last = null;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!manager.getAllProviders().contains(provider)) {
                    continue;
                }
                Location known = manager.getLastKnownLocation(provider);
                if (known != null && (last == null || known.getTime() > last.getTime())) {
                    last = known;
                }
                manager.requestLocationUpdates(provider, 2000, 0, tracker, Looper.getMainLooper());
            }
            if (last != null) {
                Location first = last;
                new Handler(Looper.getMainLooper()).post(() -> onFix(first));
            }
        } catch (SecurityException e) {
            // no location permission: no fixes
        }
    }

    private void onFix(Location location) {
        if (!myLocationEnabled) {
            return;
        }
        myLocation = location;
        view.invalidate();
        if (myLocationListener != null) {
            myLocationListener.onMyLocationChange(location);
        }
    }
}
