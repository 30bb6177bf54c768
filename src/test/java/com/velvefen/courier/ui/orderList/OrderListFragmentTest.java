/*
 * Exercises the three order-list tabs of MainActivity against the test server with rider accounts
 * whose seeded orders carry marks such as 01 to 12; an order's id is 100 plus its mark, as 104,
 * 107 and 108 show. Each test logs in, opens the main screen, switches the ViewPager to a tab and
 * finds a row by its shown mark, scrolling the RecyclerView one position at a time. Taps on row
 * buttons then drive dialogs, started intents or server calls. The tests wait until a row leaves,
 * changes its label or appears on another tab. Location and user flags live in the GlobalVariables
 * singleton and are set directly where a step needs them.
 */
package com.velvefen.courier.ui.orderList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.velvefen.courier.R;
import com.velvefen.courier.ServerTestBase;
import com.velvefen.courier.databinding.OrderItemBinding;
import com.velvefen.courier.global.GlobalVariables;
import com.velvefen.courier.ui.dialog.PayOfflineDialog;
import com.velvefen.courier.ui.main.MainActivity;
import com.velvefen.courier.ui.routeSearch.RouteSearchActivity;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrderListFragmentTest extends ServerTestBase {

    private MainActivity main;

    private MainActivity openMain(String tel, String loginName) {
        logIn(tel, loginName);
        // Beside the customers of the seed orders.
        GlobalVariables.INSTANCE.setLongitude(120.15);
        GlobalVariables.INSTANCE.setLatitude(30.28);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return main;
    }

    private Fragment page(int type) {
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(type);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // requireArguments throws for a fragment without arguments, so every fragment in the
            // main screen's manager at this moment must carry them; null comes back when no page
            // has that type.
            if (f.requireArguments().getInt("type") == type) {
                return f;
            }
        }
        return null;
    }

    private static RecyclerView list(Fragment page) {
        return page.requireView().findViewById(R.id.recycler_view);
    }

    /** The row of the order with that mark, scrolled into view, or null. */
    private static OrderItemBinding row(RecyclerView list, String mark) {
        // Positions 0 to count minus 2 are searched, leaving out the last adapter position. Each
        // one is scrolled to and the looper idled so its holder is laid out, because
        // findViewHolderForAdapterPosition gives null for positions that are not laid out.
        for (int i = 0; i < list.getAdapter().getItemCount() - 1; i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            android.widget.TextView tvMark = holder == null ? null : holder.itemView.findViewById(R.id.tv_mark);
            // Marks are shown with a leading hash, so mark 02 matches the text #02.
            if (tvMark != null && tvMark.getText().toString().equals("#" + mark)) {
                return OrderItemBinding.bind(holder.itemView);
            }
        }
        return null;
    }

    private static OrderItemBinding awaitRow(RecyclerView list, String mark) {
        await(() -> row(list, mark) != null);
        // The search runs again because await only reports success; the result can still be null
        // if the list changed in between.
        return row(list, mark);
    }

    private static void click(DialogFragment dialog, int id) {
        dialog.requireDialog().findViewById(id).performClick();
    }

    @Test
    public void newOrdersCountDownGrabAcceptAndRefuse() {
        openMain("13800000001", "rider_a");
        RecyclerView list = list(page(0));
        OrderItemBinding waiting = awaitRow(list, "02");
        // A waiting order's button stays disabled while its countdown runs.
        assertFalse(waiting.btnMain.isEnabled());
        String before = waiting.btnMain.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // Every non-digit is stripped to read the count, and every digit run is replaced with that
        // count minus one, so a label like "x 15s" must read "x 14s" after one second; a label
        // holding two numbers would not fit this check.
        assertEquals(before.replaceAll("\\d+", String.valueOf(Integer.parseInt(before.replaceAll("\\D", "")) - 1)),
                row(list, "02").btnMain.getText().toString());

        awaitRow(list, "01").btnMain.performClick();
        // A grabbed order leaves the new-orders list; 01 and 03 show up on the pick-up tab below.
        await(() -> row(list, "01") == null);
        assertEquals("抢单成功", ShadowToast.getTextOfLatestToast());
        awaitRow(list, "03").btnMain.performClick();
        await(() -> row(list, "03") == null);
        awaitRow(list, "12").btnDeny.performClick();
        // Refusing 12 keeps its row, so the wait is for its main button text to change rather than
        // for the row to vanish.
        await(() -> "抢单".contentEquals(row(list, "12").btnMain.getText()));

        RecyclerView pickUp = list(page(1));
        awaitRow(pickUp, "01");
        awaitRow(pickUp, "03");
    }

    @Test
    public void arriveLeaveWithPhotoProofAndDeliverFar() throws Exception {
        openMain("13800000001", "rider_a");
        Fragment pickUpPage = page(1);
        RecyclerView pickUp = list(pickUpPage);
        awaitRow(pickUp, "04").btnMain.performClick();
        // One tap moves 04 to its next pick-up stage, shown as a new label on the same row.
        await(() -> "取货完成".contentEquals(row(pickUp, "04").btnMain.getText()));

        awaitRow(pickUp, "05").btnMain.performClick();
        // Order 05 asks for confirmation in a SimpleDialog held by the page's child fragment
        // manager; the null check covers the moment the row is missing while the list reloads.
        click(dialog(pickUpPage.getChildFragmentManager(), com.velvefen.courier.ui.dialog.SimpleDialog.class), R.id.btn_positive);
        await(() -> row(pickUp, "05") != null && "已购买".contentEquals(row(pickUp, "05").btnMain.getText()));

        // With picture proof on, the next step of 04 opens the photo dialog, and picking leads to
        // a GET_CONTENT request that is answered with a three-byte temp file, after which 04
        // leaves the tab. The flag is set back to 0 afterwards because the user object is shared.
        GlobalVariables.INSTANCE.getUser().setPicture_proof(1);
        row(pickUp, "04").btnMain.performClick();
        DialogFragment proof = dialog(pickUpPage.getChildFragmentManager(), com.velvefen.courier.ui.dialog.PicCertificateDialog.class);
        click(proof, R.id.btn_pick);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = File.createTempFile("proof", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        await(() -> row(pickUp, "04") == null);
        GlobalVariables.INSTANCE.getUser().setPicture_proof(0);

        RecyclerView delivering = list(page(2));
        // Longitude 120.3 is 0.15 degrees east of the customers, about 14 km at latitude 30.28.
        // Delivering 06 from there shows a SimpleDialog on the activity's manager, not the page's.
        GlobalVariables.INSTANCE.setLongitude(120.3);
        GlobalVariables.INSTANCE.setLatitude(30.28);
        awaitRow(delivering, "06").btnMain.performClick();
        await(() -> dialog(main.getSupportFragmentManager(), com.velvefen.courier.ui.dialog.SimpleDialog.class) != null);
        click(dialog(main.getSupportFragmentManager(), com.velvefen.courier.ui.dialog.SimpleDialog.class), R.id.btn_positive);
        await(() -> row(delivering, "06") == null);
        // After its photo proof, 04 is found on the delivering tab.
        assertNotNull(awaitRow(delivering, "04"));
    }

    @Test
    public void receiptCodeWrongThenRight() {
        openMain("13800000001", "rider_a");
        Fragment page = page(2);
        awaitRow(list(page), "07").btnMain.performClick();
        await(() -> dialog(page.getChildFragmentManager(), com.velvefen.courier.ui.dialog.ReceiptCodeDialog.class) != null);
        DialogFragment dialog = dialog(page.getChildFragmentManager(), com.velvefen.courier.ui.dialog.ReceiptCodeDialog.class);
        View view = dialog.requireDialog().getWindow().getDecorView();
        ((android.widget.EditText) view.findViewById(R.id.et_code)).setText("0000");
        click(dialog, R.id.btn_confirm);
        await(() -> "收件码错误".contentEquals(((android.widget.TextView) view.findViewById(R.id.tv_error)).getText()));
        click(dialog, R.id.tv_voice);
        await(() -> ShadowToast.showedToast("发送成功"));
        ((android.widget.EditText) view.findViewById(R.id.et_code)).setText(consoleLine("RECEIPT 107 (\\d+)"));
        click(dialog, R.id.btn_confirm);
        await(() -> row(list(page), "07") == null);
        // A correct code both removes the row and dismisses the dialog.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void offlinePaymentThenDeliver() throws Exception {
        openMain("13800000001", "rider_a");
        Fragment page = page(2);
        awaitRow(list(page), "08").btnPayOffline.performClick();
        DialogFragment pay = dialog(page.getChildFragmentManager(), PayOfflineDialog.class);
        // Order 108 is paid directly on the server's test endpoint before the dialog is confirmed;
        // the 200 check makes sure the payment is in place first.
        HttpURLConnection paid = (HttpURLConnection) new URL(getString(R.string.server_url) + "test/payOrder").openConnection();
        paid.setDoOutput(true);
        try (OutputStream out = paid.getOutputStream()) {
            out.write("order_id=108".getBytes());
        }
        assertEquals(200, paid.getResponseCode());
        click(pay, R.id.btn_confirm);
        await(() -> row(list(page), "08") == null);
    }

    @Test
    public void contactDialsNavigationOpensRouteAndTapOpensDetail() {
        openMain("13800000001", "rider_a");
        OrderItemBinding row = awaitRow(list(page(1)), "04");
        row.btnContact.performClick();
        // The second item of the contact choice starts ACTION_DIAL with tel:13900000001, which
        // opens the dialer without placing a call.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13900000001", dial.getDataString());
        row.btnNavGet.performClick();
        Intent route = shadowOf(main).getNextStartedActivity();
        assertEquals(RouteSearchActivity.class.getName(), route.getComponent().getClassName());
        // Navigation to the pick-up point passes getOrCustomer 0, the same value
        // RouteSearchActivityTest uses for the pick-up route.
        assertEquals(0, route.getIntExtra("getOrCustomer", -1));
        row.getRoot().performClick();
        // Tapping the row itself opens the detail with the order id as a string, 104 for mark 04.
        assertEquals("104", shadowOf(main).getNextStartedActivity().getStringExtra("order_id"));
    }

    @Test
    public void photoOpensInViewer() {
        openMain("13800000001", "rider_a");
        awaitRow(list(page(2)), "06").llPhotos.getChildAt(0).performClick();
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void emptyTabShowsEmptyStateAndTapReloads() {
        // The second account, with an empty login name, has no new orders.
        openMain("13800000002", "");
        View empty = page(0).requireView().findViewById(R.id.ll_no_order);
        await(() -> empty.getVisibility() == View.VISIBLE);
        // getOrders requests are counted in the server log before the tap, so a reload shows up as
        // a higher count even though the list stays empty.
        int loads = countLines("LOG POST /api/getOrders.*");
        empty.performClick();
        await(() -> countLines("LOG POST /api/getOrders.*") > loads);
        assertTrue(empty.getVisibility() == View.VISIBLE);
        assertNull(row(list(page(0)), "01"));
    }

    private static String getString(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }
}
