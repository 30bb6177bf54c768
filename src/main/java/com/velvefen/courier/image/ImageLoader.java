package com.velvefen.courier.image;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class ImageLoader {
    /** Loads the image at url into the view, showing the placeholder until it arrives. */
    public static void loadImageFromHttp(Context context, String url, int placeholder, ImageView imageView) {
        Glide.with(context).load(url).placeholder(placeholder).error(placeholder).into(imageView);
    }
}
