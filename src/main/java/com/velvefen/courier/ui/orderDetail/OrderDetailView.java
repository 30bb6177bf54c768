/*
 * Adds the detail screen's hooks to OrderActionView: show the loaded order, one callback per
 * countdown, close the transfer dialog, and finish.
 */
package com.velvefen.courier.ui.orderDetail;

import com.velvefen.courier.model.Order;
import com.velvefen.courier.ui.orderList.OrderActionView;

public interface OrderDetailView extends OrderActionView {
    void loadOrderInfo(Order order);

    void grabCountDown(Order order);

    void acceptCountDown(Order order);

    void transferCountDown(Order order);

    void dismissTransferDialog();

    void finish();
}
