/*
 * Lists the courier's insurance claim reports page by page and lets the scene photos of each
 * report be saved to a folder on external storage. fetchData loads page 1 behind a progress
 * dialog, and scrolling to the end loads further pages while isLoading and isNoMore allow it.
 * records grows across pages and is read directly by the inner adapter. savePics starts one
 * download per photo and counts the outcomes in shared one-element arrays. Whichever callback
 * brings the count up to the total runs a media scan of the folder and then hides the dialog.
 */
package com.velvefen.courier.ui.insurance;

import android.media.MediaScannerConnection;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.velvefen.courier.R;
import com.velvefen.courier.application.VelvefenApplication;
import com.velvefen.courier.base.BaseActivity;
import com.velvefen.courier.base.BaseViewHolder;
import com.velvefen.courier.databinding.InsuranceReportRecordActivityBinding;
import com.velvefen.courier.databinding.InsuranceReportRecordItemBinding;
import com.velvefen.courier.listener.EndlessRecyclerOnScrollListener;
import com.velvefen.courier.model.InsuranceReportRecord;
import com.velvefen.courier.network.RetrofitWrap;
import com.velvefen.courier.network.observers.ApiSubscriber;
import com.velvefen.courier.network.observers.FileDownLoadObserver;
import com.velvefen.courier.network.utils.DownloadUtils;
import com.velvefen.courier.utils.CommonUtils;
import com.velvefen.courier.utils.LoadMoreWrapper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InsuranceReportRecordActivity extends BaseActivity<InsuranceReportRecordActivityBinding> {

    /**
     * Footer wrapper around the inner adapter: state 1 is set before a load-more request, 2 after
     * a page is added, and 3 when a later page comes back empty.
     */
    private LoadMoreWrapper adapter;
    /**
     * The page to request next, starting at 1. It advances only after a non-empty page, so an
     * empty or failed request leaves it unchanged.
     */
    private int mPage = 1;
    private boolean isLoading = false;
    private boolean isNoMore = false;
    private List<InsuranceReportRecord> records = new ArrayList<>();
    /**
     * Folder for saved photos, made from the external storage root and the app name. It is passed
     * to each download and is also the path scanned once every download has ended.
     */
    private final String ALBUM_PATH = Environment.getExternalStorageDirectory() + "/" + VelvefenApplication.getInstance().getString(R.string.app_name) + "/";

    @Override
    protected InsuranceReportRecordActivityBinding getViewBinding() {
        return InsuranceReportRecordActivityBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initView() {
        binding.rlHead.btnBack.setOnClickListener(v -> finish());
        binding.rlHead.tvTitle.setText("报案记录");
    }

    @Override
    protected void initVariables() {

        // The inner adapter reads the activity's records list directly, so pages appended to
        // records show up after the wrapper is notified.
        Adapter recordAdapter = new Adapter();
        adapter = new LoadMoreWrapper(recordAdapter);
        binding.recyclerView.setAdapter(adapter);
        binding.recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener() {
            @Override
            public void onLoadMore() {
                if (!isNoMore && !isLoading) {
                    adapter.setLoadState(1);
                    getRecords();
                    // The flag is set right after the request is started. Its callbacks are
                    // delivered on the main thread, so they can only run after this handler
                    // returns and cannot clear the flag first.
                    isLoading = true;
                }
            }
        });
    }

    @Override
    protected void fetchData() {
        // The first load shows the progress dialog, which onFinish hides; later pages rely on the
        // footer instead.
        mPage = 1;
        showProgressDialog();
        getRecords();
    }

    private void getRecords() {
        Disposable disposable = RetrofitWrap.getInstance().getApi().getDeclareList(mPage)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ApiSubscriber<List<InsuranceReportRecord>>() {
                    @Override
                    protected void onSuccess(List<InsuranceReportRecord> data) {
                        // Only an empty first page switches to the no-record view; an empty later
                        // page keeps the list and marks the end.
                        if (mPage == 1 && data.size() == 0) {
                            binding.recyclerView.setVisibility(View.GONE);
                            binding.llNoRecord.setVisibility(View.VISIBLE);
                        } else {
                            binding.recyclerView.setVisibility(View.VISIBLE);
                            binding.llNoRecord.setVisibility(View.GONE);
                            if (data.size() == 0) {
                                adapter.setLoadState(3);
                                isNoMore = true;
                            } else {
                                // Example: page 1 brings 10 records, so records holds 10, the
                                // wrapper is redrawn and mPage becomes 2 for the next scroll.
                                records.addAll(data);
                                adapter.setLoadState(2);
                                adapter.notifyDataSetChanged();
                                mPage++;
                            }
                        }
                    }

                    @Override
                    protected void onFinish() {
                        // This hides both the first-load dialog and allows the next scroll to
                        // load, so it must run after every request.
                        dismissProgressDialog();
                        isLoading = false;
                    }
                });
        composite.add(disposable);
    }

    /**
     * Positions map one to one onto records; the footer rows belong to LoadMoreWrapper, not to
     * this adapter.
     */
    private class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {

        class ViewHolder extends BaseViewHolder<InsuranceReportRecordItemBinding> {

            public ViewHolder(InsuranceReportRecordItemBinding binding) {
                super(binding);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(InsuranceReportRecordItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            InsuranceReportRecord item = records.get(position);
            holder.binding.tvApplyTime.setText(item.getApply_time());
            holder.binding.tvCreateTime.setText(item.getCreate_time());
            holder.binding.tvDetailAddress.setText(item.getDetail_address());
            // The click captures this row's item, so each button saves only its own report's
            // photos.
            holder.binding.tvSavePics.setOnClickListener(v -> savePics(item));
            // Compared with this adapter's own count, not the wrapper's, so the divider is hidden
            // under the last record even though the footer follows it.
            if (position == getItemCount() - 1)
                holder.binding.viewLine.setVisibility(View.GONE);
            else
                holder.binding.viewLine.setVisibility(View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            return records.size();
        }
    }

    /**
     * Files are named from the apply time plus a 1-based index, so three photos give prefix1.jpeg,
     * prefix2.jpeg and prefix3.jpeg. The counters are one-element arrays because the anonymous
     * observers can only capture effectively final locals.
     */
    private void savePics(InsuranceReportRecord item) {
        String fileNamePrefix = item.getApply_time();
        showProgressDialog();
        final int total = item.getScene_photos().size();
        final int[] failNum = {0};
        final int[] sucNum = {0};
        showProgressDialog();
        // With no photos, the dialog is hidden at once and no download, scan or toast happens.
        if (total == 0) {
            dismissProgressDialog();
            return;
        }
        for (int i = 0; i < total; i++) {
            // All downloads are started together, so they can finish in any order. Example: with 3
            // photos, 2 successes and 1 failure, whichever callback runs third sees 3 == total and
            // triggers the scan.
            DownloadUtils.downloadFile(item.getScene_photos().get(i), ALBUM_PATH, fileNamePrefix + (i + 1) + ".jpeg", new FileDownLoadObserver<File>() {
                @Override
                public void onDownLoadSuccess(File file) {
                    sucNum[0]++;
                    // Each saved photo is scanned itself, as older systems don't look inside a folder.
                    MediaScannerConnection.scanFile(InsuranceReportRecordActivity.this, new String[]{file.getPath()}, new String[]{"image/jpeg"}, null);
                    // scan the folder once every download has ended
                    if (failNum[0] + sucNum[0] == total) {
                        // The scan callback is not assumed to run on the main thread, so the toast
                        // and the dialog dismissal are posted with runOnUiThread.
                        MediaScannerConnection.scanFile(InsuranceReportRecordActivity.this,
                                new String[]{ALBUM_PATH}, new String[]{"image/jpeg"},
                                (s, uri) -> runOnUiThread(() -> {
                                    CommonUtils.toast("已存入文件管理-" + VelvefenApplication.getInstance().getString(R.string.app_name) + "图片文件夹！");
                                    dismissProgressDialog();
                                }));
                    }
                }

                @Override
                public void onDownLoadFail(Throwable e) {
                    failNum[0]++;
                    // This uses the same completion check as the success path, so the scan and the
                    // dialog dismissal happen whichever download ends last. When none was saved,
                    // the courier is told so instead.
                    if (failNum[0] + sucNum[0] == total) {
                        if (sucNum[0] == 0) {
                            CommonUtils.toast("图片保存失败");
                            dismissProgressDialog();
                            return;
                        }
                        MediaScannerConnection.scanFile(InsuranceReportRecordActivity.this,
                                new String[]{ALBUM_PATH}, new String[]{"image/jpeg"},
                                (s, uri) -> runOnUiThread(() -> {
                                    CommonUtils.toast("已存入文件管理-" + VelvefenApplication.getInstance().getString(R.string.app_name) + "图片文件夹！");
                                    dismissProgressDialog();
                                }));
                    }
                }

                // Per-file progress is ignored; the dialog stays up without showing a percentage.
                @Override
                public void onProgress(int progress, long total) {
                }
            });
        }
    }
}
