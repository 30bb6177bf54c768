/*
 * Shows the courier's past orders as a paged list with pull-to-refresh and a load-more footer. A
 * refresh comes from a pull, a tap on the empty view or the first fetch; it requests page 1 and
 * replaces the list. Scrolling to the end requests the next page. mPage, isLoading and isNoMore
 * are shared between the scroll listener and the request callbacks, and they decide which page is
 * asked for and whether a load may start. Of the adapter's order-action callbacks, only onContact
 * does anything here: it offers a menu to phone the merchant or the customer.
 */
package com.velvefen.courier.ui.historyOrder;

import android.text.TextUtils;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvefen.courier.base.BaseActivity;
import com.velvefen.courier.databinding.HistoryOrderActivityBinding;
import com.velvefen.courier.listener.EndlessRecyclerOnScrollListener;
import com.velvefen.courier.model.Order;
import com.velvefen.courier.network.RetrofitWrap;
import com.velvefen.courier.network.exception.NetErrorException;
import com.velvefen.courier.network.observers.ApiSubscriber;
import com.velvefen.courier.ui.orderList.OrderAdapter;
import com.velvefen.courier.utils.CommonUtils;
import com.velvefen.courier.utils.LoadMoreWrapper;
import com.kongzue.dialog.v3.BottomMenu;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class HistoryOrderActivity extends BaseActivity<HistoryOrderActivityBinding> implements SwipeRefreshLayout.OnRefreshListener, OrderAdapter.IOrderClick {

    /**
     * Wraps orderAdapter to add a footer whose state is set by number: 1 before a load-more
     * request, 2 after a page is added, 3 when a later page comes back empty, and 4 on failure.
     */
    private LoadMoreWrapper adapter;
    private OrderAdapter orderAdapter;
    /**
     * Set in onStart and cleared in onFinish of each request, so a second load-more cannot start
     * while one is in flight.
     */
    private boolean isLoading = false;
    /**
     * Set when a non-first page returns no orders, and cleared again by any non-empty page, so a
     * refresh that returns data lets scrolling load more again.
     */
    private boolean isNoMore = false;
    /**
     * The 1-based page to request next. It advances only after a non-empty page, so a failed or
     * empty request leaves the same page to be asked for again.
     */
    private int mPage = 1;
    /**
     * The same list instance is handed to orderAdapter, so it is changed in place and never
     * reassigned.
     */
    private List<Order> orders = new ArrayList<>();

    @Override
    protected HistoryOrderActivityBinding getViewBinding() {
        return HistoryOrderActivityBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initView() {
        orderAdapter = new OrderAdapter(this, 3, orders);
        adapter = new LoadMoreWrapper(orderAdapter);
        orderAdapter.setIOrderClick(this);
        binding.recyclerView.setAdapter(adapter);

        binding.rlHead.btnBack.setOnClickListener(v -> finish());
        binding.rlHead.tvTitle.setText("历史订单");

        binding.refreshLayout.setOnRefreshListener(this);

        // Load-more is skipped while a request is running or after the end was reached; refresh
        // has no such guard.
        binding.recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener() {
            @Override
            public void onLoadMore() {
                if (!isNoMore && !isLoading) {
                    adapter.setLoadState(1);
                    getOrders(false);
                }
            }
        });

        // The empty-state view doubles as a retry button that reloads from page 1.
        binding.llNoOrder.getRoot().setOnClickListener(v -> {
            onRefresh();
        });
    }

    @Override
    protected void initVariables() {
    }

    @Override
    protected void fetchData() {
        onRefresh();
    }

    /**
     * Requests 15 orders per page. Example: a refresh returns 15 orders, so mPage becomes 2 and
     * the next scroll asks for page 2; if that page is empty, the footer gets state 3, isNoMore
     * becomes true and mPage stays 2.
     */
    private void getOrders(final boolean isRefresh) {

        if (isRefresh) {
            mPage = 1;
        }

        // The order list is pulled out of the response off the main thread, and the switch to the
        // main thread comes before the callbacks touch the views and the list.
        Disposable disposable = RetrofitWrap.getInstance().getApi().getHistoryOrders(mPage, 15)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .map(orderResult -> orderResult.getOrders())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ApiSubscriber<List<Order>>() {
                    @Override
                    protected void onStart() {
                        super.onStart();
                        // The spinner is turned on here for refreshes that did not come from a
                        // pull, such as fetchData or the empty-view tap.
                        if (isRefresh) {
                            binding.refreshLayout.setRefreshing(true);
                        }
                        isLoading = true;
                    }

                    @Override
                    protected void onFail(NetErrorException e) {
                        toast(e.getMessage());
                        // mPage and isNoMore are left as they were, so the next scroll retries the
                        // page that failed.
                        adapter.setLoadState(4);
                    }

                    @Override
                    protected void onSuccess(List<Order> orderResult) {

                        // Clearing only on success keeps the old list on screen if a refresh
                        // fails.
                        if (isRefresh) {
                            orders.clear();
                            adapter.notifyDataSetChanged();
                        }

                        // An empty first page shows the no-order view, while an empty later page
                        // only marks the end of the list.
                        if (isRefresh && orderResult.size() == 0) {
                            binding.llNoOrder.getRoot().setVisibility(View.VISIBLE);
                        } else {
                            binding.llNoOrder.getRoot().setVisibility(View.GONE);
                            if (orderResult.size() == 0) {
                                adapter.setLoadState(3);
                                isNoMore = true;
                            } else {
                                orders.addAll(orderResult);
                                adapter.setLoadState(2);
                                mPage++;
                                isNoMore = false;
                            }
                        }
                    }

                    @Override
                    protected void onFinish() {
                        // Clears the spinner and the loading flag so the next scroll or pull can
                        // start a request.
                        binding.refreshLayout.setRefreshing(false);
                        isLoading = false;
                    }
                });
        composite.add(disposable);
    }

    @Override
    public void onRefresh() {
        getOrders(true);
    }

    /**
     * The order-action callbacks are left empty, so the buttons the adapter offers have no effect
     * in the history list.
     */
    @Override
    public void onGrabOrder(Order order) {

    }

    @Override
    public void onDenyOrder(Order order) {

    }

    @Override
    public void onAcceptOrder(Order order) {

    }

    @Override
    public void onPayOffline(Order order) {

    }

    @Override
    public void onFinishTransferOrder(Order order) {

    }

    @Override
    public void onTransferFail(Order order) {

    }

    @Override
    public void onArriveOrder(Order order) {

    }

    @Override
    public void onOverOrder(Order order) {

    }

    @Override
    public void onLeaveSendOrder(Order order) {

    }

    @Override
    public void onNavigationEnd(Order order) {

    }

    @Override
    public void onNavigationStart(Order order) {

    }

    @Override
    public void onAcceptTransferOrder(Order order) {

    }

    @Override
    public void onImageBrowser() {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Refresh is turned off while paused and back on in onResume, so a pull cannot start while
        // the activity is in the background.
        binding.refreshLayout.setEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        binding.refreshLayout.setEnabled(true);
    }

    @Override
    public void onContact(Order order) {
        // menuList and telList are filled together, so the tapped menu index picks the matching
        // number. Empty numbers are left out. If both are empty, the menu has no entries.
        List<String> menuList = new ArrayList<>();
        List<String> telList = new ArrayList<>();
        if (!TextUtils.isEmpty(order.getGet_tel())) {
            menuList.add("联系商家：" + order.getGet_tel());
            telList.add(order.getGet_tel());
        }
        if (!TextUtils.isEmpty(order.getCustomer_tel())) {
            menuList.add("联系顾客：" + order.getCustomer_tel());
            telList.add(order.getCustomer_tel());
        }
        // The menu index is used directly on telList; this works because both lists are filled in
        // the same order.
        BottomMenu.show(this, menuList, (text, index) -> CommonUtils.call(HistoryOrderActivity.this, telList.get(index)));
    }
}
