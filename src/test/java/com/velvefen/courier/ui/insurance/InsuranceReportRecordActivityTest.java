/*
 * Checks the insurance report list: the row fields, saving a report's scene photos, paging, and
 * the failure toast shown when the photos cannot be fetched. The photos go to an album folder
 * under external storage, named after the app. Ten reports plus a footer give the first count of
 * 11. The wait also needs two rows laid out so that the first two can be bound.
 */
package com.velvefen.courier.ui.insurance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import androidx.recyclerview.widget.RecyclerView;

import com.velvefen.courier.R;
import com.velvefen.courier.ServerTestBase;
import com.velvefen.courier.databinding.InsuranceReportRecordItemBinding;
import com.velvefen.courier.ui.level.LevelRecordActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InsuranceReportRecordActivityTest extends ServerTestBase {

    @Test
    public void listsReportsAndSavesScenePhotosToTheAlbum() throws Exception {
        InsuranceReportRecordActivity activity = openFromMain("13800000002", "",
                R.id.tv_insurance_record, InsuranceReportRecordActivity.class);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        await(() -> list.getAdapter().getItemCount() == 11 && list.getChildCount() >= 2);
        InsuranceReportRecordItemBinding row = InsuranceReportRecordItemBinding.bind(list.getChildAt(0));
        // The apply time is shown raw as digits, while the create time shows the same moment
        // formatted.
        assertEquals("20261101093000", row.tvApplyTime.getText().toString());
        assertEquals("2026-11-01 09:30:00", row.tvCreateTime.getText().toString());
        assertEquals("浙江省杭州市西湖区文三路478号华星时代广场", row.tvDetailAddress.getText().toString());
        assertEquals("浙江省杭州市上城区解放路88号",
                InsuranceReportRecordItemBinding.bind(list.getChildAt(1)).tvDetailAddress.getText().toString());

        row.tvSavePics.performClick();
        // The media scanner is given the folder path with a trailing slash, and that is the string
        // the wait matches.
        File album = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name));
        String albumPath = album.getPath() + "/";
        await(() -> ShadowMediaScannerConnection.getSavedPaths().contains(albumPath));
        String[] saved = album.list();
        // The order that list() returns is not fixed, so the names are sorted first. Each name is
        // the apply time followed by a photo index and .jpeg.
        Arrays.sort(saved);
        assertArrayEquals(new String[]{"202611010930001.jpeg", "202611010930002.jpeg"}, saved);
        // A non-empty first file shows that bytes were written, not only a name.
        assertTrue(new File(album, saved[0]).length() > 0);
        // Robolectric's media scanner never calls back, so the toast saying where the photos went
        // (已存入文件管理-<app name>图片文件夹！) is not shown here.

        // The 11th report comes on page 2, and the footer no longer says it is loading.
        scrollDown(list);
        await(() -> list.getAdapter().getItemCount() == 12);
        assertEquals("上拉加载更多", footer(list));

        // With the server gone, no photo is saved, and the courier is told so.
        stopServer();
        // Row 0 may have scrolled away during paging, so it is brought back and its holder awaited
        // before save is tapped again.
        list.scrollToPosition(0);
        await(() -> list.findViewHolderForAdapterPosition(0) != null);
        InsuranceReportRecordItemBinding.bind(list.findViewHolderForAdapterPosition(0).itemView).tvSavePics.performClick();
        await(() -> "图片保存失败".equals(ShadowToast.getTextOfLatestToast()));
    }
}
