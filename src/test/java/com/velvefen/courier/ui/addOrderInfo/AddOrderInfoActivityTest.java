/*
 * Drives the screen that completes a photo order before delivery, against the test server. Each
 * test logs in as one courier, opens order 109 from the delivering list with a simulated position,
 * and checks what the screen shows and how it ends. A nearby position yields a distance and a fee,
 * and confirming ends the screen with RESULT_OK. A distant position raises a dialog whose negative
 * button still delivers and records an abnormal reason on the order, which is then found in the
 * history list.
 */
package com.velvefen.courier.ui.addOrderInfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.velvefen.courier.R;
import com.velvefen.courier.ServerTestBase;
import com.velvefen.courier.model.Order;
import com.velvefen.courier.network.RetrofitWrap;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AddOrderInfoActivityTest extends ServerTestBase {

    /** Photo order 109 in a list: 2 delivering, 3 history. */
    private static Order order109(int type) {
        // Blocks on the API's first emission and scans the returned orders; if order 109 is not in
        // that list it returns null, and callers then fail on that null.
        for (Order o : RetrofitWrap.getInstance().getApi().getOrders(type, 1, 50, 0, "").blockingFirst().getOrders()) {
            if (o.getOrder_id().equals("109")) {
                return o;
            }
        }
        return null;
    }

    private static ActivityController<AddOrderInfoActivity> openAt(double lat, double lng) {
        logIn("13800000001", "rider_a");
        // The order goes in whole as an extra. The position is simulated only after setup, once
        // the screen is already running.
        Intent intent = new Intent().putExtra("order", order109(2)).putExtra("from", 0);
        ActivityController<AddOrderInfoActivity> screen = Robolectric.buildActivity(AddOrderInfoActivity.class, intent).setup();
        simulateLocation(lat, lng);
        return screen;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void assertDelivered(Activity a) {
        // The screen closes itself on delivery, and RESULT_OK is the result the order detail
        // screen acts on.
        await(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void locatePriceGoodsAndDeliver() {
        AddOrderInfoActivity a = openAt(30.27, 120.17).get();
        await(() -> text(a, R.id.tv_pay_fee).equals("¥5.00"));
        assertEquals("经度120.170000, 纬度30.270000", text(a, R.id.tv_address));
        assertEquals("距离：1.44km", text(a, R.id.tv_distance));

        EditText price = a.findViewById(R.id.et_order_real_price);
        // Emptying the price also cuts the distance label back to its bare prefix.
        price.setText("");
        assertEquals("距离：", text(a, R.id.tv_distance));
        price.setText("1");
        price.append("2");
        // After "12" is typed, 900 ms of idle still leave the fee blank. The next 100 ms reach one
        // second, and only after that does the fee come back, so the fee request waits about a
        // second after the last edit.
        shadowOf(Looper.getMainLooper()).idleFor(900, TimeUnit.MILLISECONDS);
        assertEquals("", text(a, R.id.tv_pay_fee));
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        await(() -> text(a, R.id.tv_pay_fee).equals("¥5.00"));

        a.findViewById(R.id.tv_goods_info).performClick();
        // The picker wheels are found by tag. Index 2 and index 6 show as 日用品 and 7kg, and
        // choosing these goods raises the fee from ¥5.00 to ¥7.00.
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((NumberPicker) picker.findViewWithTag("options1")).setValue(2);
        ((NumberPicker) picker.findViewWithTag("options2")).setValue(6);
        picker.findViewById(R.id.tv_confirm).performClick();
        assertEquals("日用品 7kg", text(a, R.id.tv_goods_info));
        await(() -> text(a, R.id.tv_pay_fee).equals("¥7.00"));

        a.findViewById(R.id.btn_confirm).performClick();
        assertDelivered(a);
    }

    @Test
    public void leavingBeforeTheAddressArrives() {
        ActivityController<AddOrderInfoActivity> screen = openAt(30.27, 120.17);
        // The fix is handled; the address search answers in a later task.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // The screen is destroyed before the address answer comes in, and the two seconds of idle
        // let that late answer run. There is no assertion, so the test passes as long as nothing
        // throws.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
    }

    @Test
    public void farFixAsksToRelocateOrContinue() {
        // A position far from the order yields 165.17 km and the relocation dialog.
        AddOrderInfoActivity a = openAt(31.23, 121.47).get();
        await(() -> a.getSupportFragmentManager().findFragmentByTag("SimpleDialog") != null);
        View view = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("SimpleDialog")).requireDialog().getWindow().getDecorView();
        assertEquals("定位异常，请重新定位！", ((TextView) view.findViewById(R.id.tv_message)).getText().toString());
        assertEquals("距离：165.17km", text(a, R.id.tv_distance));

        // The negative button continues rather than relocating, and the order is still delivered.
        view.findViewById(R.id.btn_negative).performClick();
        assertDelivered(a);
        // The delivered order is now in the history list (type 3), carrying the abnormal reason
        // recorded for the far position.
        assertEquals("补全信息定位有误", order109(3).getAbnormal_info().get(0).getReason());
    }
}
