/*
 * Opens a fullscreen dialog whose only view is an image loaded from a URL, and returns the dialog
 * so callers can also dismiss it.
 */
package com.velvefen.courier.image;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;

import com.velvefen.courier.R;

/** Shows one photo over the whole screen; a tap closes it. */
public class ImageBrowser {
    public static Dialog show(Context context, String url) {
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(v -> dialog.dismiss());
        // The loading drawable is also the error image in ImageLoader, so a failed load keeps
        // showing it.
        ImageLoader.loadImageFromHttp(context, url, R.drawable.ic_loading, imageView);
        dialog.setContentView(imageView);
        dialog.show();
        return dialog;
    }
}
