// Stands in for AMap's SDK (its renderer, location and search services can't run here).
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;

import java.util.List;

/** Draws the map plainly: a light ground, lines, marker icons (or dots) and shown info windows. */
public class MapView extends View {

    private final AMap map = new AMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AMap getMap() {
        return map;
    }

    /**
     * Does nothing in this stub, whereas the real AMap view needs onCreate to be called before its
     * map can be used.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        map.setMyLocationEnabled(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFF2EFE9);
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline line : map.getPolylines()) {
            paint.setColor(line.getOptions().getColor());
            paint.setStrokeWidth(line.getOptions().getWidth());
            List<LatLng> points = line.getPoints();
            for (int i = 1; i < points.size(); i++) {
                float[] a = toScreen(points.get(i - 1)), b = toScreen(points.get(i));
                canvas.drawLine(a[0], a[1], b[0], b[1], paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        Location me = map.getShownLocation();
        if (me != null) {
            float[] p = toScreen(new LatLng(me.getLatitude(), me.getLongitude()));
            paint.setColor(0xFF2D8CF0);
            canvas.drawCircle(p[0], p[1], 12, paint);
        }
        for (Marker marker : map.getMapScreenMarkers()) {
            MarkerOptions o = marker.getOptions();
            float[] p = toScreen(marker.getPosition());
            Bitmap icon = o.getIcon() == null ? null : BitmapFactory.decodeResource(getResources(), o.getIcon().getResId());
            float top = p[1];
            if (icon != null) {
                top = p[1] - o.getAnchorV() * icon.getHeight();
                canvas.drawBitmap(icon, p[0] - o.getAnchorU() * icon.getWidth(), top, paint);
            } else {
                paint.setColor(0xFFE53935);
                canvas.drawCircle(p[0], p[1], 12, paint);
            }
            // Only the adapter's getInfoWindow view is drawn here, so a null from it or no adapter
            // shows no window; AMap falls back to getInfoContents or to its own default window.
            View window = marker.isInfoWindowShown() && map.getInfoWindowAdapter() != null ? map.getInfoWindowAdapter().getInfoWindow(marker) : null;
            if (window != null) {
                window.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
                canvas.save();
                canvas.translate(p[0] - window.getMeasuredWidth() / 2f, top - window.getMeasuredHeight());
                window.draw(canvas);
                canvas.restore();
            }
        }
    }

    /** Pixel position of a point: 256 px per 360 degrees at zoom 0, the camera target in the middle. */
    private float[] toScreen(LatLng p) {
        CameraPosition camera = map.getCameraPosition();
        // Degrees map linearly to pixels, and tilt and bearing are ignored, unlike AMap, which
        // draws on a Web Mercator projection and honours both.
        double scale = 256 * Math.pow(2, camera.zoom) / 360;
        return new float[]{(float) (getWidth() / 2f + (p.longitude - camera.target.longitude) * scale),
                (float) (getHeight() / 2f - (p.latitude - camera.target.latitude) * scale)};
    }
}
