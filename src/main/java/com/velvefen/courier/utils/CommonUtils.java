package com.velvefen.courier.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.velvefen.courier.application.VelvefenApplication;

public class CommonUtils {

    /** Opens the dialer with the number filled in. */
    public static void call(Context context, String tel) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static int dp2px(float dp) {
        return (int) (dp * VelvefenApplication.getInstance().getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void toast(String msg) {
        ToastUtils.INSTANCE.toast(msg);
    }
}
