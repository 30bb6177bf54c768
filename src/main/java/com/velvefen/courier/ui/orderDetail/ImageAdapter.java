/*
 * Shows each photo URL as a 52 dp square thumbnail with a 6 dp right gap, loaded over HTTP with a
 * loading placeholder. Tapping a thumbnail opens ImageBrowser for that URL.
 */
package com.velvefen.courier.ui.orderDetail;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velvefen.courier.R;
import com.velvefen.courier.image.ImageBrowser;
import com.velvefen.courier.image.ImageLoader;
import com.velvefen.courier.utils.CommonUtils;

import java.util.List;

/** A row of an order's photos; a tap shows the photo over the whole screen. */
public class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final List<String> urls;

    public ImageAdapter(Context context, List<String> urls) {
        this.context = context;
        this.urls = urls;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ImageView image = new ImageView(context);
        // dp2px makes the size match across densities; RecyclerView.LayoutParams is used because
        // the parent is the RecyclerView.
        int size = CommonUtils.dp2px(52);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(size, size);
        params.rightMargin = CommonUtils.dp2px(6);
        image.setLayoutParams(params);
        // CENTER_CROP fills the square and crops the overflow, so wide or tall photos keep their
        // aspect ratio.
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new RecyclerView.ViewHolder(image) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        String url = urls.get(position);
        // Each bind loads the current URL into the view, so a recycled view replaces the previous
        // photo, showing ic_loading meanwhile.
        ImageLoader.loadImageFromHttp(context, url, R.drawable.ic_loading, (ImageView) holder.itemView);
        // The listener is reset on every bind and captures this position's URL, so a recycled view
        // never opens an older photo.
        holder.itemView.setOnClickListener(v -> ImageBrowser.show(context, url));
    }

    @Override
    public int getItemCount() {
        return urls.size();
    }
}
