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

    /** A distance in metres as text: under 1000 in m, else in km with two decimals. */
    public static String calcDistance(float metres) {
        return metres < 1000 ? Math.round(metres) + "m" : String.format(java.util.Locale.US, "%.2fkm", metres / 1000);
    }

    /** Drops the trailing zeros of a decimal, and the dot with them: "2.50km" gives "2.5km", "8.00" gives "8". */
    public static String subZeroAndDot(String s) {
        return s.replaceAll("(\\.\\d*?)0+(\\D*)$", "$1$2").replaceAll("\\.(\\D*)$", "$1");
    }

    /** 3725 gives "1小时2分5秒", 65 gives "1分5秒". */
    public static String secondToTime(long second) {
        long h = second / 3600, m = second % 3600 / 60, s = second % 60;
        return (h > 0 ? h + "小时" : "") + (h > 0 || m > 0 ? m + "分" : "") + s + "秒";
    }

    public static void toast(String msg) {
        ToastUtils.INSTANCE.toast(msg);
    }
}
