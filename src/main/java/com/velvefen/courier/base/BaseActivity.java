package com.velvefen.courier.base;

import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewbinding.ViewBinding;

import com.velvefen.courier.utils.ToastUtils;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Inflates the screen's binding, then runs initView, initVariables and fetchData in that order.
 * Requests added to composite are disposed with the screen.
 */
public abstract class BaseActivity<VB extends ViewBinding> extends AppCompatActivity {

    protected VB binding;
    protected CompositeDisposable composite = new CompositeDisposable();
    private ProgressDialog progressDialog;

    protected abstract VB getViewBinding();

    protected abstract void initView();

    protected abstract void initVariables();

    protected abstract void fetchData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = getViewBinding();
        setContentView(binding.getRoot());
        initView();
        initVariables();
        fetchData();
    }

    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("加载中...");
            progressDialog.setCancelable(false);
        }
        if (!isFinishing() && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void toast(String msg) {
        ToastUtils.INSTANCE.toast(msg);
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        composite.dispose();
        super.onDestroy();
    }
}
