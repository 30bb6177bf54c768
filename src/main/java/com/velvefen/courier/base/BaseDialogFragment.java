/*
 * Base for dialog fragments built from a view binding. It keeps the host activity, a loading
 * dialog made from the host's context, and a CompositeDisposable that is disposed together with
 * the view.
 */
package com.velvefen.courier.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewbinding.ViewBinding;

import com.velvefen.courier.utils.ToastUtils;

import io.reactivex.disposables.CompositeDisposable;

/**
 * A dialog built from its binding; initVariables runs once the dialog's view exists, then
 * fetchData.
 */
public abstract class BaseDialogFragment<VB extends ViewBinding> extends DialogFragment {

    protected VB binding;
    protected FragmentActivity mActivity;
    protected CompositeDisposable composite = new CompositeDisposable();
    private LoadingDialog loading;

    protected abstract VB getViewBinding(LayoutInflater inflater, ViewGroup container);

    protected abstract void initVariables();

    protected abstract void fetchData();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host context is cast to FragmentActivity, so this fragment must be attached to one;
        // any other context throws ClassCastException here.
        mActivity = (FragmentActivity) context;
        // The loading dialog is created on attach, so showProgressDialog and dismissProgressDialog
        // need onAttach to have run first.
        loading = new LoadingDialog(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = getViewBinding(inflater, container);
        return binding.getRoot();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated comes after onCreateView, so binding is already set when initVariables
        // and fetchData read it.
        initVariables();
        fetchData();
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
        // Pending requests end together with the view, so their callbacks do not touch a binding
        // that is gone.
        composite.dispose();
        super.onDestroyView();
    }
}
