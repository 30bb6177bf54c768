/*
 * Drives a single order's detail screen on top of OrderActionPresenter. setOrderId must come
 * before getOrderInfo or transferAll, which send the id to the API. A successful load caches the
 * order, shows it and starts the one-second tick. onTick decrements the cached order and calls
 * back only for countdowns that moved. Successful actions finish the screen through afterAction,
 * and offline payment runs through PayOfflineDialog before delivery is retried.
 */
package com.velvefen.courier.ui.orderDetail;

import android.os.Bundle;

import com.google.common.base.Objects;
import com.velvefen.courier.model.Order;
import com.velvefen.courier.network.observers.ApiSubscriber;
import com.velvefen.courier.ui.dialog.PayOfflineDialog;
import com.velvefen.courier.ui.orderList.OrderActionPresenter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/** Loads one order for its detail screen, counts its countdowns and acts on it. */
public class OrderDetailPresenter extends OrderActionPresenter {

    private final OrderDetailView view;
    /**
     * Sent with every request here, so it must be set first.
     */
    private String order_id;
    /**
     * Null until the first load succeeds, so onTick and getOrder must handle that.
     */
    private Order order;

    public OrderDetailPresenter(OrderDetailView view) {
        super(view);
        this.view = view;
        // Marks the detail screen for AddOrderInfoActivity, in place of the list's 0.
        from = 1;
    }

    public void setOrderId(String order_id) {
        this.order_id = order_id;
    }

    public Order getOrder() {
        return order;
    }

    public void getOrderInfo() {
        composite.add(api().getOrderInfo(order_id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ApiSubscriber<Order>() {
                    @Override
                    protected void onStart() {
                        super.onStart();
                        view.showProgressDialog();
                    }

                    @Override
                    protected void onSuccess(Order result) {
                        // Stored before startCountDown, so the first tick already has data. A
                        // reload replaces the object, and countdowns restart from the server's
                        // values.
                        order = result;
                        view.loadOrderInfo(result);
                        // startCountDown removes any earlier tick, so repeated loads do not stack
                        // timers.
                        startCountDown();
                    }

                    @Override
                    protected void onFinish() {
                        view.dismissProgressDialog();
                    }
                }));
    }

    /** Asks every courier of the team to take the order over. */
    public void transferAll() {
        // dismissTransferDialog runs only on success, before afterAction closes the screen;
        // failures use the default handling.
        act(api().transferAll(order_id), "已发起转单", view::dismissTransferDialog, null);
    }

    /** The order has left the stage that the screen shows, so the screen closes. */
    @Override
    protected void afterAction() {
        view.finish();
    }

    @Override
    protected void onPayOffline(Order order) {
        Bundle bundle = new Bundle();
        bundle.putString("order_id", order.getOrder_id());
        PayOfflineDialog dialog = PayOfflineDialog.Companion.newInstance(bundle);
        // After the offline payment is confirmed, delivery goes through overOrder again, so the
        // photo and proof steps still apply.
        dialog.setIPayOffline(() -> {
            dialog.dismiss();
            overOrder(order);
        });
        // Needs setActivity to have been called.
        dialog.show(activity.getSupportFragmentManager(), null);
    }

    @Override
    protected void onTick() {
        if (order == null) {
            return;
        }
        // Snapshot taken before countDown changes the order. Comparing afterwards shows which ones
        // moved, e.g. count_down "10" becoming "9" triggers only grabCountDown.
        String grab = order.getCount_down(), accept = order.getAccept_count_down(), transfer = order.getTransfer().getCount_down();
        if (countDown(order)) {
            // Each screen hears only of the countdown that ran.
            if (!Objects.equal(grab, order.getCount_down())) {
                view.grabCountDown(order);
            }
            if (!Objects.equal(accept, order.getAccept_count_down())) {
                view.acceptCountDown(order);
            }
            if (!Objects.equal(transfer, order.getTransfer().getCount_down())) {
                view.transferCountDown(order);
            }
        }
    }
}
