/*
 * Shows an order's abnormal reports as plain TextViews built in code, one red line per
 * Order.AbnormalInfo, in list order.
 */
package com.velvefen.courier.ui.orderDetail;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velvefen.courier.R;
import com.velvefen.courier.model.Order;

import java.util.List;

/** The abnormal reports of an order: time, reason and how far it was handled. */
public class AbnormalInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final List<Order.AbnormalInfo> infos;

    public AbnormalInfoAdapter(Context context, List<Order.AbnormalInfo> infos) {
        this.context = context;
        // The list is kept by reference, so later changes need a notify call before they show.
        this.infos = infos;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView text = new TextView(context);
        // This padding is 12 raw pixels, not dp, so the spacing shrinks on dense screens.
        text.setPadding(0, 12, 0, 12);
        text.setTextColor(context.getResources().getColor(R.color.red_text));
        return new RecyclerView.ViewHolder(text) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The line joins time, reason and status_text as returned, with no formatting of the time.
        Order.AbnormalInfo info = infos.get(position);
        ((TextView) holder.itemView).setText("异常 " + info.getTime() + "：" + info.getReason() + "（" + info.getStatus_text() + "）");
    }

    @Override
    public int getItemCount() {
        // infos must not be null; its size is read on each call.
        return infos.size();
    }
}
