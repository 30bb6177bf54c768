package com.velvefen.courier.map.routeOverlay;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.velvefen.courier.R;
import com.velvefen.courier.utils.CommonUtils;

/** The info window of a marker: one line of text set by the screen. */
public class InfoWindow implements AMap.InfoWindowAdapter {

    private final TextView textView;

    public InfoWindow(Context context) {
        textView = new TextView(context);
        // The map lays the window out when it draws, and a later setText needs its layout params.
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        textView.setTextColor(ContextCompat.getColor(context, R.color.black_text));
        textView.setPadding(CommonUtils.dp2px(10), CommonUtils.dp2px(6), CommonUtils.dp2px(10), CommonUtils.dp2px(6));
    }

    public void setText(String text) {
        textView.setText(text);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return textView;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}
