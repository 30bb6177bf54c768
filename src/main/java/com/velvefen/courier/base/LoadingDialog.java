package com.velvefen.courier.base;

import android.app.ProgressDialog;
import android.content.Context;

/** The loading dialog that the base screens show while a request runs; made on first use. */
class LoadingDialog {

    private final Context context;
    private ProgressDialog dialog;

    LoadingDialog(Context context) {
        this.context = context;
    }

    void show() {
        if (dialog == null) {
            dialog = new ProgressDialog(context);
            dialog.setMessage("加载中...");
            dialog.setCancelable(false);
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
