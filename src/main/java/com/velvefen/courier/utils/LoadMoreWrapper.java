/*
 * Reports one row more than the wrapped adapter and passes every position below that adapter's
 * count to it unchanged. The extra last position is the footer, whose text comes from loadState.
 * setLoadState rebinds only the footer.
 */
package com.velvefen.courier.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velvefen.courier.base.BaseViewHolder;
import com.velvefen.courier.databinding.LoadMoreFooterBinding;

/**
 * Wraps a list's adapter and adds a footer row showing the load state. Rows keep the wrapped
 * adapter's positions, so notifying the wrapper refreshes them.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class LoadMoreWrapper extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Must differ from every view type the wrapped adapter returns, because getItemViewType and
    // onCreateViewHolder identify the footer by it.
    private static final int TYPE_FOOTER = Integer.MIN_VALUE;
    // Indexed by loadState - 1, so state 3 shows "没有更多了". A state outside 1 to 4 throws when the
    // footer binds.
    private static final String[] STATE_TEXTS = {"加载中...", "上拉加载更多", "没有更多了", "加载失败"};

    private final RecyclerView.Adapter adapter;
    private int loadState = 2;

    public LoadMoreWrapper(RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
        this.adapter = adapter;
    }

    /** 1 loading, 2 page loaded, 3 no more, 4 failed. */
    public void setLoadState(int loadState) {
        this.loadState = loadState;
        notifyItemChanged(getItemCount() - 1);
    }

    @Override
    public int getItemViewType(int position) {
        // With 10 wrapped rows, positions 0 to 9 go to the wrapped adapter and position 10 is the
        // footer.
        return position == adapter.getItemCount() ? TYPE_FOOTER : adapter.getItemViewType(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            return new BaseViewHolder<>(LoadMoreFooterBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }
        return adapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) != TYPE_FOOTER) {
            adapter.onBindViewHolder(holder, position);
            return;
        }
        // The cast holds because onCreateViewHolder builds a BaseViewHolder of the footer binding
        // for TYPE_FOOTER.
        LoadMoreFooterBinding footer = ((BaseViewHolder<LoadMoreFooterBinding>) holder).binding;
        footer.tvLoadState.setText(STATE_TEXTS[loadState - 1]);
        // An empty list shows no footer.
        footer.tvLoadState.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return adapter.getItemCount() + 1;
    }
}
