/*
 * Shows a paged list of past level records and fetches each page over the network with RxJava.
 * fetchData loads the first page behind a progress dialog, and the scroll listener asks for later
 * pages. getLevelRecord appends each page to levelRecords, which RecordAdapter reads directly;
 * LoadMoreWrapper wraps that adapter and shows a footer load state. The fields mPage, isLoading
 * and isNoMore are shared by the scroll listener and the response callbacks. They keep only one
 * page request going at a time and stop paging after an empty page.
 */
package com.velvefen.courier.ui.level;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velvefen.courier.R;
import com.velvefen.courier.base.BaseActivity;
import com.velvefen.courier.base.BaseViewHolder;
import com.velvefen.courier.databinding.LevelRecordActivityBinding;
import com.velvefen.courier.databinding.LevelRecordItemBinding;
import com.velvefen.courier.listener.EndlessRecyclerOnScrollListener;
import com.velvefen.courier.model.LevelRecord;
import com.velvefen.courier.model.LevelRecordResult;
import com.velvefen.courier.network.RetrofitWrap;
import com.velvefen.courier.network.exception.NetErrorException;
import com.velvefen.courier.network.observers.ApiSubscriber;
import com.velvefen.courier.utils.LoadMoreWrapper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class LevelRecordActivity extends BaseActivity<LevelRecordActivityBinding> {

    /**
     * Backing list that RecordAdapter reads by position; each successful non-empty page is
     * appended to it.
     */
    private List<LevelRecord> levelRecords = new ArrayList<>();

    /**
     * Next page to request. It starts at 1 and advances only after a non-empty page, so an empty
     * or failed response leaves it pointing at the same page.
     */
    private int mPage = 1;
    private LoadMoreWrapper adapter;
    private boolean isLoading = false;
    private boolean isNoMore = false;
    /**
     * Indexed by level_num - 1, so a record's level number must fall in 1..5; for example, level 3
     * maps to index 2, the level3 drawable.
     */
    private int[] levelIcons = {
            R.drawable.level1,
            R.drawable.level2,
            R.drawable.level3,
            R.drawable.level4,
            R.drawable.level5
    };

    @Override
    protected LevelRecordActivityBinding getViewBinding() {
        return LevelRecordActivityBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initView() {
        binding.rlHead.btnBack.setOnClickListener(view -> finish());
        binding.rlHead.tvTitle.setText("往期记录");
    }

    @Override
    protected void initVariables() {
        RecordAdapter recordAdapter = new RecordAdapter();
        adapter = new LoadMoreWrapper(recordAdapter);
        binding.recyclerView.setAdapter(adapter);
        binding.recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener() {
            @Override
            public void onLoadMore() {
                // Scroll triggers are ignored while a request is pending or after an empty page
                // has ended paging. The flag is set on the main thread before any response
                // callback can run and clear it.
                if (!isNoMore && !isLoading) {
                    adapter.setLoadState(1);
                    getLevelRecord();
                    isLoading = true;
                }
            }
        });
    }

    @Override
    protected void fetchData() {
        // Starting again at page 1 lets an empty first response be recognised as having no records
        // at all.
        mPage = 1;
        showProgressDialog();
        getLevelRecord();
    }

    private void getLevelRecord() {
        Disposable disposable = RetrofitWrap.getInstance()
                .getApi()
                .getCycleStatData(mPage)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ApiSubscriber<LevelRecordResult>() {
                    @Override
                    protected void onSuccess(LevelRecordResult levelRecordResult) {
                        // An empty first page means there are no records, so the no-record message
                        // is shown and no footer state is set.
                        if (mPage == 1 && levelRecordResult.getList().size() == 0) {
                            //提示没有记录
                            binding.tvNoRecord.setVisibility(View.VISIBLE);
                            return;
                        }
                        // An empty later page ends paging: footer state 3 is set, and isNoMore
                        // blocks any further onLoadMore requests.
                        if (levelRecordResult.getList().size() == 0) {
                            adapter.setLoadState(3);
                            isNoMore = true;
                            return;
                        }
                        // For example, page 1 returning 10 records gives a list of 10 and mPage 2,
                        // so the next scroll to the end requests page 2.
                        levelRecords.addAll(levelRecordResult.getList());
                        adapter.notifyDataSetChanged();
                        adapter.setLoadState(2);
                        mPage++;
                        isNoMore = false;
                    }

                    @Override
                    protected void onFinish() {
                        // Clears the in-flight flag so that the next scroll to the end can start
                        // another request.
                        isLoading = false;
                        dismissProgressDialog();
                    }

                    @Override
                    protected void onFail(NetErrorException e) {
                        toast(e.getMessage());
                        // mPage is not advanced here, so the next load retries the same page.
                        adapter.setLoadState(4);
                    }
                });
        composite.add(disposable);
    }

    private class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            LevelRecordItemBinding binding = LevelRecordItemBinding.inflate(inflater, parent, false);
            return new ViewHolder(binding);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Rows are recycled, so the divider's visibility is set in both branches; only the
            // first row hides it.
            if (position == 0) {
                holder.binding.viewLine.setVisibility(View.GONE);
            } else {
                holder.binding.viewLine.setVisibility(View.VISIBLE);
            }
            LevelRecord levelRecord = levelRecords.get(position);
            holder.binding.ivLevelNum.setImageResource(levelIcons[levelRecord.getLevel_num() - 1]);
            // The period is shown as the start time and end time joined by a hyphen.
            holder.binding.tvTime.setText(levelRecord.getStart_time() + "-" + levelRecord.getEnd_time());
            holder.binding.tvLevelName.setText(levelRecord.getLevel_name());
            holder.binding.tvOrderCount.setText(levelRecord.getOrder_count());
            holder.binding.tvOntimeScale.setText(levelRecord.getOntime_scale() + "%");
            holder.binding.tvCommentScore.setText(levelRecord.getComment_score());
        }

        @Override
        public int getItemCount() {
            return levelRecords.size();
        }

        class ViewHolder extends BaseViewHolder<LevelRecordItemBinding> {
            ViewHolder(LevelRecordItemBinding binding) {
                super(binding);
            }
        }
    }
}
