/*
 * Drives one courier account through the help-order screen against the test server, reopening
 * OrderType4DetailActivity for a seeded order id at each step and checking what that order's stage
 * makes it show. Orders 111 to 114 cover grabbing with a live distance label, accepting during a
 * countdown, arriving and delivering, and offline payment. The shared activity field always holds
 * the newest screen, so each wait for finishing watches the screen just tapped. The test ends by
 * checking that a row of business type 4 opens this screen.
 */
package com.velvefen.courier.ui.orderDetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.velvefen.courier.ServerTestBase;
import com.velvefen.courier.databinding.OrderType4DetailActivityBinding;
import com.velvefen.courier.global.GlobalVariables;
import com.velvefen.courier.model.Order;
import com.velvefen.courier.ui.dialog.PayOfflineDialog;
import com.velvefen.courier.ui.orderList.OrderAdapter;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderType4DetailActivityTest extends ServerTestBase {

    private OrderType4DetailActivity activity;

    private OrderType4DetailActivityBinding open(String orderId) {
        // Reassigned on every open, so activity::isFinishing, whose receiver is bound when the
        // reference is evaluated, targets this newest instance.
        activity = Robolectric.buildActivity(OrderType4DetailActivity.class, new Intent().putExtra("order_id", orderId)).setup().get();
        OrderType4DetailActivityBinding b = OrderType4DetailActivityBinding.bind(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        // The scroll view turns visible only once the order detail is shown, so callers get a
        // filled screen.
        await(() -> b.scrollView.getVisibility() == View.VISIBLE);
        return b;
    }

    @Test
    public void helpOrderThroughItsStatuses() {
        logIn("13800000001", "rider_a");
        GlobalVariables.INSTANCE.setLongitude(120.15); // beside the help point
        GlobalVariables.INSTANCE.setLatitude(30.28);
        simulateLocation(30.2806, 120.1598);
        OrderType4DetailActivityBinding grab = open("111");
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        AMap map = grab.mapView.getMap();
        assertEquals(2, map.getMapScreenMarkers().size());
        // Of the two markers, the one with its info window shown is taken as the courier's.
        Marker courier = map.getMapScreenMarkers().stream().filter(Marker::isInfoWindowShown).findFirst().get();
        assertEquals("距帮帮点864m", text(map.getInfoWindowAdapter().getInfoWindow(courier)));
        // The courier moves while the drawn map is shown.
        grab.mapView.draw(new Canvas(Bitmap.createBitmap(720, 720, Bitmap.Config.ARGB_8888)));
        simulateLocation(30.2806, 120.1553);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        // Moving 0.0045 degrees of longitude west halves the label from 864 m to 432 m, so the
        // distance is recomputed from each new fix.
        assertEquals("距帮帮点432m", text(map.getInfoWindowAdapter().getInfoWindow(courier)));
        grab.btnMain.performClick();
        await(activity::isFinishing);

        OrderType4DetailActivityBinding accept = open("112");
        assertEquals(View.VISIBLE, accept.tvRefuse.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS); // a countdown tick
        accept.btnMain.performClick();
        await(activity::isFinishing);

        OrderType4DetailActivityBinding leave = open("113");
        assertEquals("已到位", text(leave.btnMain));
        leave.btnMain.performClick();
        await(activity::isFinishing);
        // Order 113 is reopened after each step because a successful main button finishes the
        // screen; the label then reflects the stage the order moved to.
        OrderType4DetailActivityBinding b = open("113");
        assertEquals("确认送达", text(b.btnMain));
        b.btnMain.performClick();
        await(activity::isFinishing);
        b = open("113");
        assertEquals(View.VISIBLE, b.llContact.getVisibility());
        assertEquals(View.GONE, b.llBottomBar.getVisibility());

        open("114").btnPayOffline.performClick();
        assertTrue(dialog(activity.getSupportFragmentManager(), PayOfflineDialog.class) != null);

        // a help order's row opens this screen
        Order order = new Order();
        order.setBusiness_type("4");
        OrderAdapter adapter = new OrderAdapter(activity, 0, Collections.singletonList(order));
        // The scroll view only serves as the parent for inflating the row; the started intent is
        // read from the last opened activity.
        var row = adapter.onCreateViewHolder(b.scrollView, 0);
        adapter.onBindViewHolder(row, 0);
        row.itemView.performClick();
        assertEquals(OrderType4DetailActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
