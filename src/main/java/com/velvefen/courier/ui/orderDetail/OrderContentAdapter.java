/*
 * Lists an order's goods as plain TextViews, one line per Order.OrderContent, joining name, count
 * and price.
 */
package com.velvefen.courier.ui.orderDetail;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velvefen.courier.model.Order;

import java.util.List;

/** The goods of an order: name, count and price, a line each. */
public class OrderContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<Order.OrderContent> contents;

    public OrderContentAdapter(List<Order.OrderContent> contents) {
        this.contents = contents;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Uses the parent's context, so the adapter needs no stored Context.
        return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // E.g. name Tea, count 2, price 8.00 gives "Tea ×2  ¥8.00"; the values appear exactly as
        // the getters return them.
        Order.OrderContent content = contents.get(position);
        ((TextView) holder.itemView).setText(content.getName() + " ×" + content.getNum() + "  ¥" + content.getPrice());
    }

    @Override
    public int getItemCount() {
        // contents must not be null.
        return contents.size();
    }
}
