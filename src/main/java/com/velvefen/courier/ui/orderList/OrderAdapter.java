/*
 * Binds one order row: labels, photos, and a main button whose text and action depend on transfer
 * state and status. Tapping the row opens OrderType4DetailActivity for business_type "4",
 * otherwise OrderDetailActivity, with order_id. Each bind hides every button, then shows those the
 * row's case calls for. Every button and photo calls the IOrderClick set through setIOrderClick,
 * which must be set before any tap.
 */
package com.velvefen.courier.ui.orderList;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Objects;
import com.velvefen.courier.R;
import com.velvefen.courier.base.BaseViewHolder;
import com.velvefen.courier.databinding.OrderItemBinding;
import com.velvefen.courier.image.ImageBrowser;
import com.velvefen.courier.image.ImageLoader;
import com.velvefen.courier.model.Order;
import com.velvefen.courier.ui.orderDetail.OrderDetailActivity;
import com.velvefen.courier.ui.orderDetail.OrderType4DetailActivity;
import com.velvefen.courier.utils.CommonUtils;

import java.util.List;

/**
 * A row per order with what the courier needs to act on it, and the buttons its status allows.
 * Type 3 lists finished orders, which only offer contact.
 */
public class OrderAdapter extends RecyclerView.Adapter<BaseViewHolder<OrderItemBinding>> {

    private final Context context;
    /**
     * The list type; 3 shows finished orders with contact only.
     */
    private final int type;
    private final List<Order> orders;
    private IOrderClick listener;

    public OrderAdapter(Context context, int type, List<Order> orders) {
        this.context = context;
        this.type = type;
        this.orders = orders;
    }

    public void setIOrderClick(IOrderClick listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public BaseViewHolder<OrderItemBinding> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BaseViewHolder<>(OrderItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder<OrderItemBinding> holder, int position) {
        OrderItemBinding b = holder.binding;
        Order order = orders.get(position);
        // A photo order ("1") shows placeholder fee and customer text and hides navigation to the
        // customer.
        boolean photoOrder = Objects.equal(order.getNeed_calc_status(), "1");

        b.getRoot().setOnClickListener(v -> context.startActivity(new Intent(context, "4".equals(order.getBusiness_type()) ? OrderType4DetailActivity.class : OrderDetailActivity.class).putExtra("order_id", order.getOrder_id())));
        b.tvMark.setText("#" + order.getOrder_mark());
        b.tvTime.setText(timeText(order));
        b.tvFee.setText(photoOrder ? "待送达后计费" : "¥" + order.getPay_fee());
        b.tvGet.setText("取：" + order.getGet_name() + " " + order.getGet_address() + order.getGet_detail_address());
        b.tvCustomer.setText("送：" + (photoOrder ? "收货信息待配送员补齐" : order.getCustomer_address() + order.getCustomer_detail_address()));

        // Cleared because holders are recycled; otherwise photos from earlier rows would pile up.
        b.llPhotos.removeAllViews();
        // getPhotos() must not be null; an empty list adds no thumbnails.
        for (String url : order.getPhotos()) {
            ImageView photo = new ImageView(context);
            photo.setLayoutParams(new LinearLayout.LayoutParams(CommonUtils.dp2px(48), CommonUtils.dp2px(48)));
            ImageLoader.loadImageFromHttp(context, url, R.drawable.ic_loading, photo);
            // The listener hears of the tap before the browser opens.
            photo.setOnClickListener(v -> {
                listener.onImageBrowser();
                ImageBrowser.show(context, url);
            });
            b.llPhotos.addView(photo);
        }

        // Everything is hidden first, so a recycled holder never keeps the previous row's buttons.
        for (View v : new View[]{b.btnContact, b.btnNavGet, b.btnNavCustomer, b.btnPayOffline, b.btnDeny, b.btnMain}) {
            v.setVisibility(View.GONE);
        }
        // Re-enabled because the grab and other-courier transfer cases may have disabled it.
        b.btnMain.setEnabled(true);
        // Listeners are set on every bind and capture this row's order, even on buttons that stay
        // hidden.
        b.btnContact.setOnClickListener(v -> listener.onContact(order));
        b.btnNavGet.setOnClickListener(v -> listener.onNavigationStart(order));
        b.btnNavCustomer.setOnClickListener(v -> listener.onNavigationEnd(order));
        b.btnPayOffline.setOnClickListener(v -> listener.onPayOffline(order));
        b.btnDeny.setOnClickListener(v -> listener.onDenyOrder(order));

        if (type == 3) {
            b.btnContact.setVisibility(View.VISIBLE);
            return;
        }
        b.btnMain.setVisibility(View.VISIBLE);
        Order.Transfer transfer = order.getTransfer();
        // A running transfer overrides the status switch completely.
        if (Objects.equal(transfer.getIs_transfer(), "1")) {
            boolean running = OrderActionPresenter.seconds(transfer.getCount_down()) > 0;
            // For one's own order: while seconds remain, the button finishes the transfer; after
            // that, it reports the failed transfer. For another courier's order, accepting is
            // possible only while seconds remain.
            if (Objects.equal(transfer.getIs_own_order(), "1")) {
                setMain(b, running ? "结束转单(" + transfer.getCount_down() + "s)" : "转单失败，继续配送",
                        running ? () -> listener.onFinishTransferOrder(order) : () -> listener.onTransferFail(order));
            } else {
                setMain(b, running ? "接受转单(" + transfer.getCount_down() + "s)" : "转单求助已结束", () -> listener.onAcceptTransferOrder(order));
                b.btnMain.setEnabled(running);
            }
            return;
        }
        switch (order.getStatus()) {
            case "2":
                // Grabbing is blocked while the countdown runs. E.g. "3" shows the grab label with
                // "(3s)" disabled; at 0 the plain label is enabled.
                boolean waiting = OrderActionPresenter.seconds(order.getCount_down()) > 0;
                setMain(b, waiting ? "抢单(" + order.getCount_down() + "s)" : "抢单", () -> listener.onGrabOrder(order));
                b.btnMain.setEnabled(!waiting);
                break;
            case "3":
                // The accept countdown is shown, but the button stays enabled, and deny is offered
                // beside it.
                setMain(b, OrderActionPresenter.seconds(order.getAccept_count_down()) > 0 ? "接单(" + order.getAccept_count_down() + "s)" : "接单",
                        () -> listener.onAcceptOrder(order));
                b.btnDeny.setVisibility(View.VISIBLE);
                break;
            case "4":
                // arrive_times > 0 means the courier has arrived, so the pickup step follows;
                // business_type "2" gets the bought label.
                if (order.getArrive_times() > 0) {
                    setMain(b, Objects.equal(order.getBusiness_type(), "2") ? "已购买" : "取货完成", () -> listener.onLeaveSendOrder(order));
                } else {
                    setMain(b, "到店", () -> listener.onArriveOrder(order));
                }
                b.btnContact.setVisibility(View.VISIBLE);
                // buy_type "1" hides navigation to the pickup point.
                b.btnNavGet.setVisibility(Objects.equal(order.getBuy_type(), "1") ? View.GONE : View.VISIBLE);
                break;
            case "5":
                setMain(b, "确认送达", () -> listener.onOverOrder(order));
                b.btnContact.setVisibility(View.VISIBLE);
                b.btnNavCustomer.setVisibility(photoOrder ? View.GONE : View.VISIBLE);
                // Offline payment is offered only when pay_type is 2 and pay_status is "1".
                if (order.getPay_type() == 2 && Objects.equal(order.getPay_status(), "1")) {
                    b.btnPayOffline.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Replaces the click listener on each call, so only the last action set for a row is active.
     */
    private static void setMain(OrderItemBinding b, String text, Runnable onClick) {
        b.btnMain.setText(text);
        b.btnMain.setOnClickListener(v -> onClick.run());
    }

    /**
     * The first matching case wins: a scheduled time (pre_times > 0) beats finished status "6" or
     * "7", which beats the remaining time. E.g. remain_time -90 gives the overdue label with
     * secondToTime(90); 0 gives the immediate-delivery label.
     */
    private static String timeText(Order order) {
        if (order.getPre_times() > 0) {
            return "预约单 " + order.getPre_times_text() + "前送达";
        }
        if (Objects.equal(order.getStatus(), "6") || Objects.equal(order.getStatus(), "7")) {
            return order.getOrder_time() + (Objects.equal(order.getStatus(), "7") ? " 已退款" : " 已完成");
        }
        if (order.getRemain_time() < 0) {
            return "已超时" + CommonUtils.secondToTime(-order.getRemain_time());
        }
        return order.getRemain_time() > 0 ? CommonUtils.secondToTime(order.getRemain_time()) + "内送达" : "立即送达";
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    /**
     * One callback per row control; all of them are called without a null check.
     */
    public interface IOrderClick {
        void onGrabOrder(Order order);

        void onDenyOrder(Order order);

        void onAcceptOrder(Order order);

        void onPayOffline(Order order);

        void onFinishTransferOrder(Order order);

        void onTransferFail(Order order);

        void onArriveOrder(Order order);

        void onOverOrder(Order order);

        void onLeaveSendOrder(Order order);

        void onNavigationEnd(Order order);

        void onNavigationStart(Order order);

        void onAcceptTransferOrder(Order order);

        void onImageBrowser();

        void onContact(Order order);
    }
}
