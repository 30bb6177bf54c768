package com.velvefen.courier.ui.orderDetail;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;

import com.ebanx.swipebtn.SwipeButton;
import com.google.android.material.button.MaterialButton;
import com.velvefen.courier.storage.SharedPreferenceUtil;
import com.velvefen.courier.ui.orderSetting.OrderSettingActivity;

/**
 * The look of an order's main action, as a button to tap or a slide control. The stages whose
 * label the screens don't set themselves (arrive, leave, bought, in place, deliver) get it here.
 */
public class OrderButtonStyleHelper {

    public enum StyleType {
        DISABLE("#BDBDBD", null),
        GRAB_ACCEPT("#FF8800", null),
        ARRIVE("#0A8FFF", "到店"),
        LEAVE("#0A8FFF", "取货完成"),
        BOUGHT("#0A8FFF", "已购买"),
        IN_PLACE("#0A8FFF", "已到位"),
        OVER("#4CAF50", "确认送达"),
        TRANSFER("#9C27B0", null);

        final int color;
        final String text;

        StyleType(String color, String text) {
            this.color = Color.parseColor(color);
            this.text = text;
        }
    }

    /** The order stage of OrderSettingActivity: 0 grab/accept, 1 pick up, 2 deliver. */
    public enum SlideStatus {
        SlideButton0, SlideButton1, SlideButton2
    }

    public static void setOrderMaterialButtonStyle(Context context, MaterialButton button, StyleType type) {
        button.setEnabled(type != StyleType.DISABLE);
        button.setBackgroundTintList(ColorStateList.valueOf(type.color));
        button.setTextColor(Color.WHITE);
        if (type.text != null) {
            button.setText(type.text);
        }
    }

    public static void setOrderSwipeButtonStyle(Context context, SwipeButton button, StyleType type) {
        button.setEnabled(type != StyleType.DISABLE);
        button.setBackgroundColor(type.color);
        button.setTextColor(Color.WHITE);
        if (type.text != null) {
            button.setText("滑动" + type.text);
        }
    }

    /** Shows the slide control or the button, as chosen for the stage in the order settings. */
    public static void setSlideButton(MaterialButton button, SwipeButton swipeButton, SlideStatus status) {
        boolean slide = SharedPreferenceUtil.getBoolean(OrderSettingActivity.slideKey(status.ordinal()), false);
        swipeButton.setVisibility(slide ? View.VISIBLE : View.GONE);
        button.setVisibility(slide ? View.GONE : View.VISIBLE);
    }
}
