/*
 * Holds the order actions and countdown shared by the list and detail presenters. Each action goes
 * through act, which shows progress, toasts, runs a callback, calls afterAction and posts the
 * refresh event, in that order. Delivery adds error-code branches that open dialogs and retry. A
 * main-thread Handler reposts tick every 1000 ms until destroy. setActivity must be called before
 * any path that opens a screen or dialog (overOrder's photo branch, onPayOffline in subclasses,
 * confirm, notice). Subclasses supply afterAction, onPayOffline and onTick.
 */
package com.velvefen.courier.ui.orderList;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.common.base.Objects;
import com.velvefen.courier.global.EventAction;
import com.velvefen.courier.global.GlobalVariables;
import com.velvefen.courier.model.EmptyData;
import com.velvefen.courier.model.MessageEvent;
import com.velvefen.courier.model.Order;
import com.velvefen.courier.network.Api;
import com.velvefen.courier.network.RetrofitWrap;
import com.velvefen.courier.network.exception.NetErrorException;
import com.velvefen.courier.network.observers.ApiSubscriber;
import com.velvefen.courier.ui.addOrderInfo.AddOrderInfoActivity;
import com.velvefen.courier.ui.dialog.SimpleDialog;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;

/**
 * The order actions that the order list and the order detail share, and their once-a-second
 * countdown. A successful action posts REFRESH_ORDERS, and the screen hears of it through afterAction.
 */
public abstract class OrderActionPresenter {

    private final OrderActionView view;
    /**
     * Null until setActivity; used by overOrder, confirm and notice.
     */
    protected FragmentActivity activity;
    /**
     * Every request is added here so that destroy can cancel them all at once.
     */
    protected final CompositeDisposable composite = new CompositeDisposable();
    /** The screen acting, handed to AddOrderInfoActivity: 0 the order list, 1 the order detail. */
    protected int from = 0;
    /**
     * Bound to the main looper so that onTick runs on the UI thread and may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The runnable reposts itself after onTick returns, so it keeps running until removeCallbacks.
     * The 1 s gap counts from the end of onTick.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            onTick();
            handler.postDelayed(this, 1000);
        }
    };

    protected OrderActionPresenter(OrderActionView view) {
        this.view = view;
    }

    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    /** An action changed an order: the list reloads on REFRESH_ORDERS, a detail screen closes. */
    protected abstract void afterAction();

    /** Delivery waits for the customer's offline payment. */
    protected abstract void onPayOffline(Order order);

    /** A second has passed. */
    protected abstract void onTick();

    protected void startCountDown() {
        // Removing first keeps a single chain, so calling this twice does not double the speed.
        handler.removeCallbacks(tick);
        // The first tick comes one second later, not at once.
        handler.postDelayed(tick, 1000);
    }

    /** Counts down the order's running countdowns by a second; true when one changed. */
    protected static boolean countDown(Order order) {
        // The three countdowns are checked separately, so one call can decrement several of them.
        boolean changed = false;
        // The grab countdown runs only in status "2": e.g. "5" becomes "4". At "0" or empty it
        // stays as is.
        if (Objects.equal(order.getStatus(), "2") && seconds(order.getCount_down()) > 0) {
            order.setCount_down(String.valueOf(seconds(order.getCount_down()) - 1));
            changed = true;
        }
        // The accept countdown runs only in status "3".
        if (Objects.equal(order.getStatus(), "3") && seconds(order.getAccept_count_down()) > 0) {
            order.setAccept_count_down(String.valueOf(seconds(order.getAccept_count_down()) - 1));
            changed = true;
        }
        Order.Transfer transfer = order.getTransfer();
        // The transfer countdown runs only while is_transfer is "1". getTransfer() is
        // dereferenced, so it must not be null.
        if (Objects.equal(transfer.getIs_transfer(), "1") && seconds(transfer.getCount_down()) > 0) {
            transfer.setCount_down(String.valueOf(seconds(transfer.getCount_down()) - 1));
            changed = true;
        }
        return changed;
    }

    /** A countdown's seconds; empty is 0. */
    static long seconds(String countDown) {
        // Null counts as empty too. Non-integer text such as "1.5" makes parseLong throw
        // NumberFormatException.
        return TextUtils.isEmpty(countDown) ? 0 : Long.parseLong(countDown);
    }

    protected static Api api() {
        return RetrofitWrap.getInstance().getApi();
    }

    /** The courier's position, "longitude,latitude". */
    protected static String position() {
        // E.g. longitude 120.1 and latitude 30.2 give "120.1,30.2". Before any fix, it uses
        // whatever GlobalVariables holds.
        return GlobalVariables.INSTANCE.getLongitude() + "," + GlobalVariables.INSTANCE.getLatitude();
    }

    private static boolean needPictureProof() {
        // Any non-zero picture_proof means a proof is required; getUser() must not be null.
        return GlobalVariables.INSTANCE.getUser().getPicture_proof() != 0;
    }

    /**
     * then runs before afterAction, so a detail screen can close its dialog before it finishes.
     * With onFail null the ApiSubscriber default handles errors; otherwise only the given consumer
     * does.
     */
    protected void act(Observable<List<EmptyData>> request, String done, Runnable then, Consumer<NetErrorException> onFail) {
        composite.add(request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ApiSubscriber<List<EmptyData>>() {
                    @Override
                    protected void onStart() {
                        super.onStart();
                        view.showProgressDialog();
                    }

                    @Override
                    protected void onSuccess(List<EmptyData> empty) {
                        view.toast(done);
                        then.run();
                        afterAction();
                        // Posted after afterAction, so any subscriber reloads only after the
                        // acting screen has reacted.
                        EventBus.getDefault().post(new MessageEvent(EventAction.REFRESH_ORDERS));
                    }

                    @Override
                    protected void onFail(NetErrorException e) {
                        if (onFail == null) {
                            super.onFail(e);
                        } else {
                            try {
                                onFail.accept(e);
                            } catch (Exception ex) {
                                // Consumer.accept declares Exception, so checked failures are
                                // rethrown unchecked.
                                throw new RuntimeException(ex);
                            }
                        }
                    }

                    @Override
                    protected void onFinish() {
                        view.dismissProgressDialog();
                    }
                }));
    }

    private void act(Observable<List<EmptyData>> request, String done) {
        // No extra step on success, and default error handling.
        act(request, done, () -> {
        }, null);
    }

    public void grabOrder(Order order) {
        // Grab, accept, arrive, leave, deliver and accept-transfer send the courier's position;
        // deny and finish-transfer do not.
        act(api().grabOrder(order.getOrder_id(), position()), "抢单成功");
    }

    public void acceptOrder(Order order) {
        act(api().acceptOrder(order.getOrder_id(), position()), "接单成功");
    }

    public void denyOrder(Order order) {
        act(api().denyOrder(order.getOrder_id()), "已拒单");
    }

    public void arriveOrder(Order order) {
        act(api().arriveOrder(order.getOrder_id(), position()), "已到店");
    }

    public void leaveSendOrder(Order order) {
        leaveSendOrder(order, true);
    }

    /** With checkProof, a courier who must take a photo proof takes it first. */
    public void leaveSendOrder(Order order, boolean checkProof) {
        // Passing false skips the proof check and sends the pickup directly.
        if (checkProof && needPictureProof()) {
            view.showPicCertificateDialog(order);
            return;
        }
        act(api().leaveSendOrder(order.getOrder_id(), position()), "取货成功");
    }

    public void overOrder(Order order) {
        // A photo order lacks the customer's point: the courier completes it, then delivers there.
        if (Objects.equal(order.getNeed_calc_status(), "1")) {
            // Opened with request code 1; the result goes to the activity's onActivityResult, not
            // to this presenter. "from" tells that screen which screen asked.
            activity.startActivityForResult(new Intent(activity, AddOrderInfoActivity.class)
                    .putExtra("order", order).putExtra("from", from), 1);
            return;
        }
        if (needPictureProof()) {
            view.showPicCertificateDialog(order);
            return;
        }
        // The first attempt is made without confirming a distant delivery.
        sendOrder(order, false);
    }

    /** Delivers; directconfirm confirms a delivery far from the customer (code 214). */
    public void sendOrder(Order order, boolean directconfirm) {
        // The first try sends an empty receipt code. 202 asks for the code; 201 starts offline
        // payment; 214 asks for confirmation and retries with directconfirm=true; 206 shows a
        // notice; anything else is toasted. E.g. a delivery far from the customer fails with 214,
        // the courier taps continue, and sendOrder(order, true) is sent.
        act(api().overOrder(order.getOrder_id(), position(), directconfirm ? 1 : 0, ""), "送达成功", () -> {
        }, e -> {
            if (e.getErrorCode() == 202) {
                view.showReceiptCodeDialog(order);
            } else if (e.getErrorCode() == 201) {
                onPayOffline(order);
            } else if (e.getErrorCode() == 214) {
                confirm(e.getMessage(), () -> sendOrder(order, true));
            } else if (e.getErrorCode() == 206) {
                notice(e.getMessage());
            } else {
                view.toast(e.getMessage());
            }
        });
    }

    public void receiptCodeConfirm(Order order, String receiptCode, boolean directconfirm) {
        // Success closes the code dialog through then. 201 and 206 close it before moving on.
        // Other errors, except 214, are written into the dialog so the courier can retype; 214
        // keeps it open while asking and retries with the same code.
        act(api().overOrder(order.getOrder_id(), position(), directconfirm ? 1 : 0, receiptCode), "送达成功", view::dismissReceiptCodeDialog, e -> {
            if (e.getErrorCode() == 201) {
                view.dismissReceiptCodeDialog();
                onPayOffline(order);
            } else if (e.getErrorCode() == 214) {
                confirm(e.getMessage(), () -> receiptCodeConfirm(order, receiptCode, true));
            } else if (e.getErrorCode() == 206) {
                view.dismissReceiptCodeDialog();
                notice(e.getMessage());
            } else {
                view.setReceiptCodeDialogErrorMessage(e.getMessage());
            }
        });
    }

    public void sendReceiptCodeVoice(Order order) {
        // Not sent through act, so there is no progress dialog, afterAction or refresh event;
        // failures use the default handling.
        composite.add(api().sendReceiveCodeVoice(order.getOrder_id())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ApiSubscriber<List<EmptyData>>() {
                    @Override
                    protected void onSuccess(List<EmptyData> empty) {
                        view.toast("发送成功");
                    }
                }));
    }

    public void acceptTransferOrder(Order order) {
        act(api().acceptTransferOrder(order.getOrder_id(), position()), "已接受转单");
    }

    public void finishTransferOrder(Order order) {
        act(api().finishTransferOrder(order.getOrder_id()), "已结束转单");
    }

    /**
     * Continue dismisses the dialog and then runs onContinue; cancel only dismisses it.
     */
    private void confirm(String message, Runnable onContinue) {
        new SimpleDialog.Builder()
                .setTitle("提示")
                .setMessage(message)
                .setPositiveButton("继续", dialog -> {
                    dialog.dismiss();
                    onContinue.run();
                })
                .setNegativeButton("取消", DialogFragment::dismiss)
                .show(activity);
    }

    private void notice(String message) {
        new SimpleDialog.Builder()
                .setTitle("提示")
                .setMessage(message)
                .setPositiveButton("知道了", DialogFragment::dismiss)
                .show(activity);
    }

    /**
     * Disposing the composite makes any later add() dispose the new request at once, so this
     * presenter is not reusable after destroy.
     */
    public void destroy() {
        handler.removeCallbacks(tick);
        composite.dispose();
    }
}
