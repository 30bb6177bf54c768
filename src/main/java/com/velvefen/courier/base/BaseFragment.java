/*
 * Base for ViewPager pages built from a view binding. It tracks whether the page is really seen by
 * combining the resumed state with the pager's visible hint. It calls onVisibleToUserChanged only
 * when that combined state flips. The loading dialog is closed with the view, while requests in
 * composite last until the fragment itself is destroyed.
 */
package com.velvefen.courier.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewbinding.ViewBinding;

import com.velvefen.courier.utils.ToastUtils;

import io.reactivex.disposables.CompositeDisposable;

/**
 * A page of a ViewPager. It is visible to the user while it is resumed and the pager has made it
 * the current page (setUserVisibleHint); onVisibleToUserChanged reports each change of that.
 */
public abstract class BaseFragment<VB extends ViewBinding> extends Fragment {

    protected VB binding;
    protected FragmentActivity mActivity;
    protected CompositeDisposable composite = new CompositeDisposable();
    private LoadingDialog loading;
    /**
     * The last state reported through onVisibleToUserChanged. It starts false, so the first time
     * the page becomes visible the change is always reported.
     */
    private boolean visibleToUser = false;

    protected abstract VB getViewBinding(LayoutInflater inflater, ViewGroup container);

    protected abstract void initVariables();

    protected abstract void fetchData();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mActivity = (FragmentActivity) context;
        loading = new LoadingDialog(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = getViewBinding(inflater, container);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on each view creation, so when a pager destroys and rebuilds this page's view,
        // initVariables and fetchData run again.
        initVariables();
        fetchData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A resume counts only when the pager has made this the current page; other resumed pages
        // report nothing.
        if (getUserVisibleHint()) {
            changeVisible(true, true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the current page reports being hidden on pause; the other pages were never reported
        // as shown.
        if (getUserVisibleHint()) {
            changeVisible(false, true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before resume the hint is only stored, and onResume reports it later. Example: the pager
        // calls setUserVisibleHint(true) on a page that is not yet resumed; nothing fires, then
        // onResume sees the hint and reports visible once.
        if (isResumed()) {
            changeVisible(isVisibleToUser, true);
        }
    }

    private void changeVisible(boolean visible, boolean invokeInResumeOrPauseOrSetUserVisibleHint) {
        // Repeated values are dropped, so a hint and a resume that both say visible give a single
        // report.
        if (visible != visibleToUser) {
            visibleToUser = visible;
            onVisibleToUserChanged(visible, invokeInResumeOrPauseOrSetUserVisibleHint);
        }
    }

    /**
     * A hook for subclasses that does nothing by default; every caller here passes true as the
     * second argument.
     */
    public void onVisibleToUserChanged(boolean isVisibleToUser, boolean invokeInResumeOrPauseOrSetUserVisibleHint) {
    }

    public boolean isVisibleToUser() {
        return visibleToUser;
    }

    public void showProgressDialog() {
        loading.show();
    }

    public void dismissProgressDialog() {
        loading.dismiss();
    }

    public void toast(String msg) {
        ToastUtils.INSTANCE.toast(msg);
    }

    @Override
    public void onDestroyView() {
        dismissProgressDialog();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Disposed when the fragment is destroyed, not when its view is, so requests outlive a
        // rebuilt view.
        composite.dispose();
        super.onDestroy();
    }
}
