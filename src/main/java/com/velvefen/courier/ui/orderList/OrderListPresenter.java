/*
 * Fetches one order list page by page from the API and keeps the loaded orders in a list that the
 * view's adapter shares. setTypeAndBusiness must come before getOrders, or the query sends type 0,
 * business type 0 and a null merchant id. Each getOrders call subscribes off the main thread,
 * delivers results on it, and adds its subscription to the inherited composite. Non-empty pages
 * are appended to orders and advance mPage. onTick rechecks every loaded order with countDown and
 * refreshes only the rows it reports as changed.
 */
package com.velvefen.courier.ui.orderList;

import android.view.View;

import com.google.common.base.Objects;
import com.velvefen.courier.model.Order;
import com.velvefen.courier.model.OrderResult;
import com.velvefen.courier.network.exception.NetErrorException;
import com.velvefen.courier.network.observers.ApiSubscriber;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/** Loads the pages of one order list (type 0 new, 1 to pick up, 2 delivering) and acts on them. */
public class OrderListPresenter extends OrderActionPresenter {

    private static final int PAGE_SIZE = 10;

    private final OrderListView view;
    /**
     * The view gets this same instance in initView, so rows change only when onSuccess edits it
     * and notifies the adapter.
     */
    private final List<Order> orders = new ArrayList<>();
    private int type, business_type;
    private String merchant_id;
    /**
     * The next page to request. It advances only after a non-empty page, so after two full pages
     * it is 3. An empty or failed load asks for the same page next time.
     */
    private int mPage = 1;

    public OrderListPresenter(OrderListView view) {
        super(view);
        this.view = view;
    }

    public void setTypeAndBusiness(int type, int business_type, String merchant_id) {
        this.type = type;
        this.business_type = business_type;
        this.merchant_id = merchant_id;
    }

    public void initView() {
        view.initView(orders);
    }

    /** A refresh starts again at page 1; otherwise the next page is added. */
    public void getOrders(boolean isRefresh) {
        if (isRefresh) {
            mPage = 1;
        }
        composite.add(api().getOrders(type, mPage, PAGE_SIZE, business_type, merchant_id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ApiSubscriber<OrderResult>() {
                    @Override
                    protected void onStart() {
                        super.onStart();
                        view.setLoadingState(true);
                        if (isRefresh) {
                            view.setRefreshing(true);
                        }
                    }

                    @Override
                    protected void onSuccess(OrderResult result) {
                        if (isRefresh) {
                            orders.clear();
                        }
                        // Guava's Objects.equal accepts null, so a missing is_rest counts as not
                        // resting and hides the banner.
                        view.setResting(Objects.equal(result.getIs_rest(), "1") ? View.VISIBLE : View.GONE);
                        // The empty state shows only for a refresh that returned nothing; an empty
                        // load-more page keeps the earlier rows and hides it.
                        view.setNoOrderState(isRefresh && result.getOrders().isEmpty() ? View.VISIBLE : View.GONE);
                        if (result.getOrders().isEmpty()) {
                            view.setNoMore(true);
                            view.setAdapterState(3);
                        } else {
                            orders.addAll(result.getOrders());
                            mPage++;
                            view.setNoMore(false);
                            view.setAdapterState(2);
                        }
                        // Scans all loaded orders, not only the new page, so the bar stays while
                        // any order in the list has is_transfer "1".
                        boolean isTransfer = false;
                        for (Order order : orders) {
                            isTransfer |= Objects.equal(order.getTransfer().getIs_transfer(), "1");
                        }
                        view.showTransferBar(isTransfer);
                        view.adapterNotifyDataSetChanged();
                        startCountDown();
                    }

                    @Override
                    protected void onFail(NetErrorException e) {
                        super.onFail(e);
                        view.setAdapterState(4);
                    }

                    @Override
                    protected void onFinish() {
                        // Also turns off the refresh indicator after a load-more, where onStart
                        // never turned it on.
                        view.setLoadingState(false);
                        view.setRefreshing(false);
                    }
                }));
    }

    /** The list's page is visible while it acts, so REFRESH_ORDERS, posted after the action, reloads it. */
    @Override
    protected void afterAction() {
    }

    @Override
    protected void onPayOffline(Order order) {
        view.onPayOffline(order);
    }

    @Override
    protected void onTick() {
        // Positions of orders whose countDown reports a change; if there are none, the adapter is
        // not notified.
        List<Integer> changed = new ArrayList<>();
        for (int i = 0; i < orders.size(); i++) {
            if (countDown(orders.get(i))) {
                changed.add(i);
            }
        }
        if (!changed.isEmpty()) {
            view.adapterNotifyItemChanged(changed);
        }
    }
}
