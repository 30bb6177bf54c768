/*
 * Checks a courier's history list, reached from the main screen: paging, refresh, the per-row
 * contact action and the empty state. Item counts include one footer row. So 16 is fifteen orders,
 * 21 adds a second page of five, and the third page is empty, so the footer then reports no more.
 */
package com.velvefen.courier.ui.historyOrder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velvefen.courier.R;
import com.velvefen.courier.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryOrderActivityTest extends ServerTestBase {

    @Test
    public void pagesOfFifteenUntilEmptyRefreshAndContact() {
        HistoryOrderActivity activity = openFromMain("13800000003", "", R.id.tv_history, HistoryOrderActivity.class);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        await(() -> list.getAdapter().getItemCount() == 16);
        scrollDown(list);
        await(() -> list.getAdapter().getItemCount() == 21);
        scrollDown(list);
        await(() -> "没有更多了".equals(footer(list)));
        // Refresh drops the later pages and reloads page one, which brings the count back to 16.
        activity.onRefresh();
        await(() -> list.getAdapter().getItemCount() == 16);

        list.scrollToPosition(0);
        await(() -> list.findViewHolderForAdapterPosition(0) != null);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // History rows hide the main action button.
        assertEquals(View.GONE, row.findViewById(R.id.btn_main).getVisibility());
        row.findViewById(R.id.btn_contact).performClick();
        // The first item of the contact dialog dials, and the started intent carries the number as
        // a tel: URI.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals("tel:057187000001", dial.getDataString());
    }

    @Test
    public void noHistoryShowsEmptyStateAndTapReloads() {
        HistoryOrderActivity activity = openFromMain("13800000002", "", R.id.tv_history, HistoryOrderActivity.class);
        View empty = activity.findViewById(R.id.ll_no_order);
        await(() -> empty.getVisibility() == View.VISIBLE);
        // Counts the history requests the server has logged before the tap, so the wait ends only
        // once a new request arrives.
        int loads = countLines("LOG POST /api/getHistoryOrders.*");
        empty.performClick();
        await(() -> countLines("LOG POST /api/getHistoryOrders.*") > loads);
    }
}
