package com.velvefen.courier.ui.orderList;

import com.velvefen.courier.model.Order;

/** What a screen that acts on orders shows for OrderActionPresenter. */
public interface OrderActionView {
    void showProgressDialog();

    void dismissProgressDialog();

    void toast(String msg);

    void showPicCertificateDialog(Order order);

    void showReceiptCodeDialog(Order order);

    void setReceiptCodeDialogErrorMessage(String message);

    void dismissReceiptCodeDialog();
}
