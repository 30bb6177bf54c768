/*
 * Sends an abnormal report for the order in the intent, then closes. submit rejects a missing
 * reason locally. Otherwise it posts the order id, the checked radio button's label and the note
 * through the Api and keeps the subscription in composite. A progress dialog covers the request;
 * on success two EventBus events are posted before the activity finishes, and failures get
 * ApiSubscriber's default toast.
 */
package com.velvefen.courier.ui.abnormal;

import android.widget.RadioButton;

import com.velvefen.courier.base.BaseActivity;
import com.velvefen.courier.databinding.MakeAbnormalActivityBinding;
import com.velvefen.courier.global.EventAction;
import com.velvefen.courier.model.EmptyData;
import com.velvefen.courier.model.MessageEvent;
import com.velvefen.courier.model.Order;
import com.velvefen.courier.network.RetrofitWrap;
import com.velvefen.courier.network.observers.ApiSubscriber;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;

/** Reports an abnormal for the "order" extra: a reason and an optional note. */
public class MakeAbnormalActivity extends BaseActivity<MakeAbnormalActivityBinding> {

    @Override
    protected MakeAbnormalActivityBinding getViewBinding() {
        return MakeAbnormalActivityBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initView() {
        binding.rlHead.tvTitle.setText("报备异常");
        binding.rlHead.btnBack.setOnClickListener(v -> finish());
        binding.btnSubmit.setOnClickListener(v -> submit());
    }

    @Override
    protected void initVariables() {
    }

    @Override
    protected void fetchData() {
    }

    private void submit() {
        // With no button checked the group reports -1, for which findViewById returns null, so
        // this also catches an empty selection.
        RadioButton reason = findViewById(binding.rgReason.getCheckedRadioButtonId());
        if (reason == null) {
            toast("请选择异常原因");
            return;
        }
        Order order = (Order) getIntent().getSerializableExtra("order");
        // The server receives the button's visible text as the reason, so rewording a label in the
        // layout changes the submitted value.
        composite.add(RetrofitWrap.getInstance().getApi()
                .makeAbnormal(order.getOrder_id(), reason.getText().toString(), binding.etNote.getText().toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ApiSubscriber<List<EmptyData>>() {
                    @Override
                    protected void onStart() {
                        super.onStart();
                        // onStart runs at subscription, before the request leaves, so the dialog
                        // is up while the request is in flight.
                        showProgressDialog();
                    }

                    @Override
                    protected void onSuccess(List<EmptyData> empty) {
                        toast("已报备");
                        EventBus.getDefault().post(new MessageEvent(EventAction.GET_ORDER_DETAIL));
                        EventBus.getDefault().post(new MessageEvent(EventAction.REFRESH_ORDERS));
                        finish();
                    }

                    @Override
                    protected void onFinish() {
                        // Runs from both onComplete and onError, so the dialog goes away on either
                        // path; on success that is after finish() has been called.
                        dismissProgressDialog();
                    }
                }));
    }
}
