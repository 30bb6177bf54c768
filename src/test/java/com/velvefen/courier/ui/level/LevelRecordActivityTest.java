/*
 * Checks the level record list. Each row shows one cycle's span, level name, order count, on-time
 * share, rating and badge. Pages load on scroll, and an empty first page shows a no-record view. A
 * failed page is requested again rather than skipped. Item counts include one footer row, and the
 * failure is forced by swapping the stored token for a bad one, then restoring it.
 */
package com.velvefen.courier.ui.level;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvefen.courier.R;
import com.velvefen.courier.ServerTestBase;
import com.velvefen.courier.databinding.LevelRecordItemBinding;
import com.velvefen.courier.global.GlobalVariables;
import com.velvefen.courier.model.LoginBean;
import com.velvefen.courier.network.RetrofitWrap;
import com.velvefen.courier.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LevelRecordActivityTest extends ServerTestBase {

    /** Logs in through the server as the courier with this phone and opens the main screen entry. */
    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recycler_view);
    }

    @Test
    public void pagesThroughCyclesUntilAnEmptyPage() {
        LevelRecordActivity activity = openFromMain("13800000002", "", R.id.tv_level_record, LevelRecordActivity.class);
        RecyclerView list = list(activity);
        // Ten cycles plus the footer make 11, and at least one laid-out child is needed before row
        // 0 can be bound.
        await(() -> list.getAdapter().getItemCount() == 11 && list.getChildCount() > 0);
        LevelRecordItemBinding row = LevelRecordItemBinding.bind(list.getChildAt(0));
        assertEquals("2026-10-01-2026-10-07", row.tvTime.getText().toString());
        assertEquals("黄金骑手", row.tvLevelName.getText().toString());
        assertEquals("41", row.tvOrderCount.getText().toString());
        assertEquals("95.1%", row.tvOntimeScale.getText().toString());
        assertEquals("4.7", row.tvCommentScore.getText().toString());
        // The badge is checked through the drawable resource it was created from.
        assertEquals(R.drawable.level3, shadowOf(row.ivLevelNum.getDrawable()).getCreatedFromResId());

        scrollDown(list);
        // Page two adds three cycles, taking the count from 11 to 14, and the footer goes back to
        // its load-more text.
        await(() -> list.getAdapter().getItemCount() == 14);
        assertEquals("上拉加载更多", footer(list));
        // Page 3 is empty: the list ends there.
        scrollDown(list);
        await(() -> "没有更多了".equals(footer(list)));
        // The empty page adds nothing, so the count stays at 14.
        assertEquals(14, list.getAdapter().getItemCount());
    }

    @Test
    public void emptyFirstPageShowsNoRecord() {
        LevelRecordActivity activity = openFromMain("13800000003", "", R.id.tv_level_record, LevelRecordActivity.class);
        await(() -> activity.findViewById(R.id.tv_no_record).getVisibility() == View.VISIBLE);
        // Only the footer is left in the adapter.
        assertEquals(1, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void failedPageIsAskedAgainNotSkipped() {
        LevelRecordActivity activity = openFromMain("13800000002", "", R.id.tv_level_record, LevelRecordActivity.class);
        RecyclerView list = list(activity);
        await(() -> list.getAdapter().getItemCount() == 11);
        String token = GlobalVariables.INSTANCE.getToken();
        // A bad token makes the page-two request fail. The footer shows the failure and the count
        // stays at 11, so the page number was not advanced.
        GlobalVariables.INSTANCE.setToken("expired");
        scrollDown(list);
        await(() -> "加载失败".equals(footer(list)));
        assertEquals(11, list.getAdapter().getItemCount());
        // With the token restored, the next scroll asks for page two again and receives its three
        // cycles.
        GlobalVariables.INSTANCE.setToken(token);
        scrollDown(list);
        await(() -> list.getAdapter().getItemCount() == 14);
        // Page 2 starts with the 11th cycle of the seed.
        list.scrollToPosition(10);
        await(() -> list.findViewHolderForAdapterPosition(10) != null);
        LevelRecordItemBinding row = LevelRecordItemBinding.bind(list.findViewHolderForAdapterPosition(10).itemView);
        // Rows are weekly cycles, newest first, so position 10 starts 10 × 7 = 70 days before row
        // 0.
        assertEquals("2026-07-23-2026-07-29", row.tvTime.getText().toString());
    }
}
