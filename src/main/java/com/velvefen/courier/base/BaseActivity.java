/*
 * Base for the app's screens that show one view binding. It gives them a shared loading dialog and
 * toasts, and it cancels their Rx requests when the screen is destroyed.
 */
package com.velvefen.courier.base;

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
    /**
     * Made along with the other fields, before onCreate runs. LoadingDialog builds its
     * ProgressDialog only on the first show, so the activity is set up by then.
     */
    private final LoadingDialog loading = new LoadingDialog(this);

    protected abstract VB getViewBinding();

    protected abstract void initView();

    protected abstract void initVariables();

    protected abstract void fetchData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding's root becomes the content view before initView, so subclasses can reach
        // binding's views in initView.
        binding = getViewBinding();
        setContentView(binding.getRoot());
        initView();
        initVariables();
        fetchData();
    }

    public void showProgressDialog() {
        // Skipped while the activity is finishing, so no dialog is opened over a screen that is
        // closing.
        if (!isFinishing()) {
            loading.show();
        }
    }

    public void dismissProgressDialog() {
        loading.dismiss();
    }

    public void toast(String msg) {
        ToastUtils.INSTANCE.toast(msg);
    }

    @Override
    protected void onDestroy() {
        // The dialog is closed before super.onDestroy so that it does not outlive its window.
        // Disposing composite then ends any pending requests and drops their callbacks.
        dismissProgressDialog();
        composite.dispose();
        super.onDestroy();
    }
}
