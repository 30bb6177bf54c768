/*
 * Opens the order detail screen for seeded orders as one logged-in courier. It checks what each
 * order shows and what its actions do: the map route and courier distance, transfer to everyone or
 * to one courier, abnormal reports, completing a photo order, and grabbing. Each open() builds a
 * new screen and stores it in the activity field, so dialog() and the finishing waits refer to the
 * latest screen. An order counts as loaded once the scroll view becomes visible.
 */
package com.velvefen.courier.ui.orderDetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velvefen.courier.R;
import com.velvefen.courier.ServerTestBase;
import com.velvefen.courier.databinding.OrderDetailActivityBinding;
import com.velvefen.courier.global.EventAction;
import com.velvefen.courier.global.GlobalVariables;
import com.velvefen.courier.model.MessageEvent;
import com.velvefen.courier.network.RetrofitWrap;
import com.velvefen.courier.ui.abnormal.MakeAbnormalActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderDetailActivityTest extends ServerTestBase {

    private OrderDetailActivity activity;

    @Before
    public void logInRiderA() {
        logIn("13800000001", "rider_a");
        // Sets a fixed global position for the courier, which holds until a test simulates its
        // own.
        GlobalVariables.INSTANCE.setLongitude(120.15);
        GlobalVariables.INSTANCE.setLatitude(30.28);
    }

    private OrderDetailActivityBinding open(String orderId) {
        activity = Robolectric.buildActivity(OrderDetailActivity.class, new Intent().putExtra("order_id", orderId)).setup().get();
        OrderDetailActivityBinding b = OrderDetailActivityBinding.bind(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        await(() -> b.scrollView.getVisibility() == View.VISIBLE);
        return b;
    }

    private DialogFragment dialog(Class<?> type) {
        // Looks the dialog up by type in the current screen's fragment manager.
        return dialog(activity.getSupportFragmentManager(), type);
    }

    @Test
    public void eachStatusShowsItsSectionsAndButtons() {
        // 102 is bought near the customer: it has no pickup point, so no route is planned.
        OrderDetailActivityBinding b = open("102");
        assertEquals(0, b.mapView.getMap().getPolylines().size());
        // Order 102's grab button has a bracketed suffix and stays disabled.
        assertTrue(text(b.btnMain).startsWith("抢单("));
        assertFalse(b.btnMain.isEnabled());
        assertEquals(View.VISIBLE, b.llPreRemainTime.getVisibility());

        b = open("103");
        assertEquals(View.VISIBLE, b.tvRefuse.getVisibility());
        // Order 103 offers refusal alongside accepting.
        assertTrue(text(b.btnMain).startsWith("接单"));

        b = open("104");
        assertEquals("到店", text(b.btnMain));
        assertEquals(View.VISIBLE, b.llButtons.getVisibility());
        assertEquals("转单", text(b.btnAction));
        assertEquals(View.VISIBLE, b.llOrderLog.getVisibility());

        b = open("108");
        assertEquals("确认送达", text(b.btnMain));
        assertEquals(View.VISIBLE, b.btnPayOffline.getVisibility());
        // Order 108 is being delivered, and paying offline opens the offline pay dialog.
        b.btnPayOffline.performClick();
        assertTrue(dialog(com.velvefen.courier.ui.dialog.PayOfflineDialog.class) != null);

        b = open("117");
        // Order 117 has no action bar but keeps the contact and overtime sections.
        assertEquals(View.GONE, b.llBottomBar.getVisibility());
        assertEquals(View.VISIBLE, b.llContact.getVisibility());
        assertEquals(View.VISIBLE, b.llOverTime.getVisibility());
    }

    @Test
    public void mapShowsRouteAndCourierDistance() {
        simulateLocation(30.2806, 120.1598);
        OrderDetailActivityBinding b = open("106");
        // Two seconds of idle let the route be planned and the courier marker be drawn.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(1, b.mapView.getMap().getPolylines().size());
        // The courier marker is the one with its info window open, and that window's text gives
        // the distance to the delivery point.
        com.amap.api.maps.model.Marker courier = b.mapView.getMap().getMapScreenMarkers().stream()
                .filter(com.amap.api.maps.model.Marker::isInfoWindowShown).findFirst().get();
        // 0.009 degrees of longitude at 30.28 degrees north is about 864 m.
        assertEquals("距送货点864m", text(b.mapView.getMap().getInfoWindowAdapter().getInfoWindow(courier)));

        // A push reloads the order: the new route clears the map, and the courier is drawn again.
        activity.getOrderInfo(new MessageEvent(EventAction.GET_ORDER_DETAIL));
        // The reload first clears the map, so no marker has an open window. After another two
        // seconds the courier marker and its window are back.
        await(() -> b.mapView.getMap().getMapScreenMarkers().stream().noneMatch(com.amap.api.maps.model.Marker::isInfoWindowShown));
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertTrue(b.mapView.getMap().getMapScreenMarkers().stream().anyMatch(com.amap.api.maps.model.Marker::isInfoWindowShown));
    }

    @Test
    public void transferToAllCountsDownAndFinishingAsksFirst() {
        OrderDetailActivityBinding b = open("104");
        b.btnAction.performClick();
        // Transferring to everyone closes the detail screen.
        dialog(com.velvefen.courier.ui.dialog.TransferOrderDialog.class).requireDialog().findViewById(R.id.btn_transfer_all).performClick();
        await(activity::isFinishing);
        // Reopened, order 104 shows the transfer section instead of the normal buttons.
        OrderDetailActivityBinding transfer = open("104");
        assertEquals(View.VISIBLE, transfer.llTransfer.getVisibility());
        assertEquals(View.GONE, transfer.llNormalButton.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // After one second the countdown reads a two-digit number of seconds starting with 5,
        // inside full-width brackets.
        assertTrue(text(transfer.tvTransferCountDown).matches("（5\\ds）"));

        transfer.btnFinishTransfer.performClick();
        // Ending the transfer asks for confirmation first, and the positive button confirms and
        // closes the screen.
        dialog(com.velvefen.courier.ui.dialog.SimpleDialog.class).requireDialog().findViewById(R.id.btn_positive).performClick();
        await(activity::isFinishing);
        // The courier delivers the order again.
        assertEquals("到店", text(open("104").btnMain));
    }

    @Test
    public void transferToOneCourierClosesDetail() {
        OrderDetailActivityBinding b = open("104");
        b.btnAction.performClick();
        dialog(com.velvefen.courier.ui.dialog.TransferOrderDialog.class).requireDialog().findViewById(R.id.btn_transfer_courier).performClick();
        DialogFragment couriers = dialog(com.velvefen.courier.ui.dialog.TransferCouriersDialog.class);
        ViewGroup list = couriers.requireDialog().findViewById(R.id.ll_couriers);
        await(() -> list.getChildCount() > 0);
        // The first listed courier has a different phone from the logged-in courier.
        assertTrue(text(list.getChildAt(0)).contains("13800000003"));
        // Picking a courier transfers the order and closes the screen.
        list.getChildAt(0).performClick();
        await(activity::isFinishing);
    }

    @Test
    public void abnormalReportShowsInDetail() {
        OrderDetailActivityBinding b = open("104");
        b.tvAbnormal.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        MakeAbnormalActivity report = Robolectric.buildActivity(MakeAbnormalActivity.class, intent).setup().get();
        // The second reason in the group is chosen, and its text later appears in the detail
        // screen's abnormal list.
        RadioButton reason = (RadioButton) ((ViewGroup) report.findViewById(R.id.rg_reason)).getChildAt(1);
        reason.performClick();
        report.findViewById(R.id.btn_submit).performClick();
        await(report::isFinishing);
        RecyclerView abnormal = b.rvAbnormal;
        await(() -> abnormal.getAdapter() != null && abnormal.getAdapter().getItemCount() == 1);
        // The list is measured and laid out by hand at 1000 by 1000 so that its first row exists
        // as a child to read.
        abnormal.measure(0, 0);
        abnormal.layout(0, 0, 1000, 1000);
        assertTrue(text(abnormal.getChildAt(0)).contains("联系不上顾客"));
    }

    @Test
    public void deliveringPhotoOrderCompletesItFirst() {
        OrderDetailActivityBinding b = open("109");
        b.btnMain.performClick();
        // On a delivering photo order, the main button opens the completion screen for a result,
        // with request code 1 and the order attached.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(com.velvefen.courier.ui.addOrderInfo.AddOrderInfoActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
        assertEquals("109", ((com.velvefen.courier.model.Order) started.intent.getSerializableExtra("order")).getOrder_id());
        // An OK result from that screen finishes the detail screen at once.
        shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grabFromDetailClosesItAndMovesOrderToPickUp() {
        OrderDetailActivityBinding b = open("101");
        // Order 101 shows the plain grab label, with no bracketed suffix.
        assertEquals("抢单", text(b.btnMain));
        b.btnMain.performClick();
        // Grabbing closes the detail screen.
        await(activity::isFinishing);
        // The pick-up tab (type 1) lists it now.
        assertTrue(RetrofitWrap.getInstance().getApi().getOrders(1, 1, 10, 0, "").blockingFirst().getOrders()
                .stream().anyMatch(order -> "101".equals(order.getOrder_id())));
    }
}
