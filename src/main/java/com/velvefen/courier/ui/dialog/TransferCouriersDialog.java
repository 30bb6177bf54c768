/*
 * Transfers an order in two steps. fetchData loads the candidate couriers for the order id in the
 * arguments and adds a tappable row per courier, and a tap calls transfer with that courier's id.
 * A successful transfer shows a toast, posts REFRESH_ORDERS, closes the dialog and then calls
 * onTransfer on the ITransferCourier set beforehand. A failure at either step only shows
 * ApiSubscriber's default toast and leaves the dialog as it was.
 */
package com.velvefen.courier.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velvefen.courier.base.BaseDialogFragment;
import com.velvefen.courier.databinding.TransferCouriersDialogBinding;
import com.velvefen.courier.global.EventAction;
import com.velvefen.courier.model.EmptyData;
import com.velvefen.courier.model.MessageEvent;
import com.velvefen.courier.network.RetrofitWrap;
import com.velvefen.courier.network.observers.ApiSubscriber;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;

/** Lists the couriers that the "order_id" order may go to, and transfers it to the one tapped. */
public class TransferCouriersDialog extends BaseDialogFragment<TransferCouriersDialogBinding> {

    private ITransferCourier listener;

    public static TransferCouriersDialog newInstance(Bundle args) {
        TransferCouriersDialog dialog = new TransferCouriersDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public void setITransferCourier(ITransferCourier listener) {
        this.listener = listener;
    }

    @Override
    protected TransferCouriersDialogBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
        return TransferCouriersDialogBinding.inflate(inflater, container, false);
    }

    @Override
    protected void initVariables() {
    }

    @Override
    protected void fetchData() {
        // Read once and captured by every row's click, so all rows transfer the same order.
        String orderId = requireArguments().getString("order_id");
        composite.add(RetrofitWrap.getInstance().getApi().getTransferCouriers(orderId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ApiSubscriber<JSONArray>() {
                    @Override
                    protected void onSuccess(JSONArray couriers) {
                        for (int i = 0; i < couriers.size(); i++) {
                            JSONObject courier = couriers.getJSONObject(i);
                            TextView row = new TextView(mActivity);
                            row.setPadding(0, 24, 0, 24);
                            // Each row shows name and tel separated by two spaces, with padding in
                            // pixels.
                            row.setText(courier.getString("name") + "  " + courier.getString("tel"));
                            // courier is a fresh variable each iteration, so each lambda keeps its
                            // own JSON object and reads courier_id from it at tap time.
                            row.setOnClickListener(v -> transfer(orderId, courier.getString("courier_id")));
                            binding.llCouriers.addView(row);
                        }
                    }
                }));
    }

    /**
     * Nothing blocks repeat taps or other rows while a request is pending, so each tap starts its
     * own request, all added to composite.
     */
    private void transfer(String orderId, String courierId) {
        composite.add(RetrofitWrap.getInstance().getApi().transferCourier(orderId, courierId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ApiSubscriber<List<EmptyData>>() {
                    @Override
                    protected void onSuccess(List<EmptyData> empty) {
                        toast("已发起转单");
                        EventBus.getDefault().post(new MessageEvent(EventAction.REFRESH_ORDERS));
                        // dismiss comes before onTransfer, so the listener runs with the dialog
                        // already closing.
                        dismiss();
                        listener.onTransfer();
                    }
                }));
    }

    public interface ITransferCourier {
        void onTransfer();
    }
}
