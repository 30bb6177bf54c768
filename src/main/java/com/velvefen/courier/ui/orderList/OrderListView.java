/*
 * Callbacks the order list presenter drives: binding the list, footer and indicator states, row
 * refreshes and offline payment.
 */
package com.velvefen.courier.ui.orderList;

import com.velvefen.courier.model.Order;

import java.util.List;

public interface OrderListView extends OrderActionView {
    void initView(List<Order> orders);

    /** LoadMoreWrapper's state: 1 loading, 2 page loaded, 3 no more, 4 failed. */
    void setAdapterState(int state);

    void setRefreshing(boolean isRefresh);

    void adapterNotifyDataSetChanged();

    /**
     * Receives the adapter positions that the presenter's onTick collected.
     */
    void adapterNotifyItemChanged(List<Integer> changeList);

    void setNoOrderState(int visibility);

    void setResting(int visibility);

    void setLoadingState(boolean loadingState);

    void setNoMore(boolean noMore);

    void showTransferBar(boolean isTransfer);

    void onPayOffline(Order order);
}
