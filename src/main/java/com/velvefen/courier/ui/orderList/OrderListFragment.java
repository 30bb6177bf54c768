/*
 * Shows a pageable, pull-to-refresh list of orders and hands each order action from the list
 * items, dialogs and menus to an OrderListPresenter. The presenter drives the screen back through
 * the OrderListView callbacks: list setup, load-more state, empty and resting views, and dialogs.
 * Data loads when the fragment becomes visible, on pull or tap refresh, on scrolling near the end,
 * and on a REFRESH_ORDERS event, but that event only acts while the fragment is visible. Arguments
 * must be present before initVariables runs. EventBus registration in onCreate is paired with
 * unregistration in onDestroy.
 */
package com.velvefen.courier.ui.orderList;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.common.base.Objects;
import com.velvefen.courier.R;
import com.velvefen.courier.base.BaseFragment;
import com.velvefen.courier.databinding.OrderListFragmentBinding;
import com.velvefen.courier.global.EventAction;
import com.velvefen.courier.listener.EndlessRecyclerOnScrollListener;
import com.velvefen.courier.model.MessageEvent;
import com.velvefen.courier.model.Order;
import com.velvefen.courier.ui.dialog.PayOfflineDialog;
import com.velvefen.courier.ui.dialog.PicCertificateDialog;
import com.velvefen.courier.ui.dialog.ReceiptCodeDialog;
import com.velvefen.courier.ui.dialog.SimpleDialog;
import com.velvefen.courier.ui.routeSearch.RouteSearchActivity;
import com.velvefen.courier.utils.CommonUtils;
import com.velvefen.courier.utils.LoadMoreWrapper;
import com.velvefen.courier.utils.LogUtil;
import com.kongzue.dialog.v3.BottomMenu;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OrderListFragment extends BaseFragment<OrderListFragmentBinding>
        implements OrderListView, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, OrderAdapter.IOrderClick, ReceiptCodeDialog.IReceiptCodeClick {
    /**
     * Set by the presenter through setLoadingState, so a load-more is not started while another
     * request is in flight.
     */
    private boolean isLoading = false;
    /**
     * Set by the presenter through setNoMore once the last page is reached, which stops further
     * load-more calls.
     */
    private boolean isNoMore = false;
    /**
     * When false, the next time the fragment becomes visible it skips one refresh and resets to
     * true; onImageBrowser clears it so returning from the image browser keeps the list in place.
     */
    private boolean isVisibleRefresh = true;//初始化是否可见刷新
    private int type, business_type;
    private String merchant_id;
    private OrderAdapter orderAdapter;
    private LoadMoreWrapper adapter;
    private OrderListPresenter presenter;

    private ReceiptCodeDialog receiptCodeDialog;
    private PicCertificateDialog picCertificateDialog;

    /**
     * These three overrides delegate to BaseFragment so its dialog and toast serve the
     * OrderListView interface.
     */
    @Override
    public void showProgressDialog() {
        super.showProgressDialog();
    }

    @Override
    public void dismissProgressDialog() {
        super.dismissProgressDialog();
    }

    @Override
    public void toast(String msg) {
        super.toast(msg);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so events are received for the whole
        // lifetime of the fragment instance, even while its view is hidden.
        EventBus.getDefault().register(this);
    }

    @Override
    protected OrderListFragmentBinding getViewBinding(LayoutInflater inflater, ViewGroup container) {
        return OrderListFragmentBinding.inflate(inflater, container, false);
    }

    @Override
    protected void initVariables() {
        presenter = new OrderListPresenter(this);
        // getArguments() is dereferenced directly, so the fragment must be created with an
        // arguments Bundle; a missing "type" key reads as 0.
        type = getArguments().getInt("type");
        business_type = getArguments().getInt("business_type", 0);
        merchant_id = getArguments().getString("merchant_id", "");
        // Type, business type and merchant id are passed before presenter.initView so the
        // presenter has them when it sets up the view.
        presenter.setTypeAndBusiness(type, business_type, merchant_id);
        presenter.setActivity(mActivity);
        presenter.initView();
    }

    @Override
    protected void fetchData() {
    }

    @Override
    public void onVisibleToUserChanged(boolean isVisibleToUser, boolean invokeInResumeOrPauseOrSetUserVisibleHint) {
        super.onVisibleToUserChanged(isVisibleToUser, invokeInResumeOrPauseOrSetUserVisibleHint);
        LogUtil.d("onVisibleToUserChanged", "isVisibleRefresh " + isVisibleRefresh);
        if (isVisibleToUser) {
            LogUtil.d("isVisibleToUser", "isVisibleRefresh " + isVisibleRefresh);
            // For example, after onImageBrowser sets the flag to false, the first visible callback
            // only sets it back to true, and the following one refreshes again.
            if (isVisibleRefresh) {//初始化刷新
                onRefresh();
            } else {
                isVisibleRefresh = true;
            }
        }
    }

    @Override
    public void initView(List<Order> orders) {
        //转单按钮
        binding.tvTransfer.setOnClickListener(this);
        binding.llNoOrder.getRoot().setOnClickListener(this);

        // Measuring with 0, 0 gives the refresh layout a size before it is laid out.
        binding.refreshLayout.measure(0, 0);//内容逐渐显示下拉刷新动画
        binding.refreshLayout.setOnRefreshListener(this);//刷新监听

        // The list from the presenter goes to OrderAdapter, which LoadMoreWrapper wraps;
        // notifications below go to the wrapper, so positions are wrapper positions.
        orderAdapter = new OrderAdapter(mActivity, type, orders);
        orderAdapter.setIOrderClick(this);
        adapter = new LoadMoreWrapper(orderAdapter);

        binding.recyclerView.setItemAnimator(null);//局部刷新时不显示刷新动画
        binding.recyclerView.setAdapter(adapter);
        binding.recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener() {
            @Override
            public void onLoadMore() {
                // Both flags must be clear, so fast repeated scrolling near the end cannot start a
                // second page request before the presenter resets isLoading.
                if (!isNoMore && !isLoading) {//是否有更多订单状态
                    adapter.setLoadState(1);//加载中
                    // Passing false asks the presenter for the next page; onRefresh passes true.
                    presenter.getOrders(false);//拉取更多订单
                }
            }
        });
    }

    @Override
    public void setAdapterState(int state) {
        adapter.setLoadState(state);
    }

    @Override
    public void setRefreshing(boolean isRefresh) {
        binding.refreshLayout.setRefreshing(isRefresh);
    }

    @Override
    public void onRefresh() {
        presenter.getOrders(true);
    }

    @Override
    public void adapterNotifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void adapterNotifyItemChanged(List<Integer> changeList) {
        // Each position is notified on its own; with the item animator turned off in initView, the
        // changed rows do not flash.
        for (int position : changeList) {
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    public void setNoOrderState(int state) {
        // The argument is a View visibility constant such as View.VISIBLE or View.GONE, passed
        // straight through.
        binding.llNoOrder.getRoot().setVisibility(state);
    }

    @Override
    public void setResting(int visibility) {
        binding.llResting.setVisibility(visibility);
    }

    @Override
    public void setLoadingState(boolean loadingState) {
        this.isLoading = loadingState;
    }

    @Override
    public void setNoMore(boolean noMore) {
        this.isNoMore = noMore;
    }

    @Override
    public void onGrabOrder(Order order) {
        presenter.grabOrder(order);
    }

    @Override
    public void onAcceptOrder(Order order) {
        presenter.acceptOrder(order);
    }

    @Override
    public void onDenyOrder(Order order) {
        presenter.denyOrder(order);
    }

    @Override
    public void onArriveOrder(Order order) {
        // When the flag is "1", the presenter call runs only after the user confirms the prompt;
        // otherwise it runs at once. The same test guards onLeaveSendOrder and onOverOrder.
        if (order.getNeed_pay_abnormal_order().equals("1")) {
            new SimpleDialog.Builder()
                    .setMessage("当前为异常订单，是否继续配送")
                    .setNegativeButton("取消", DialogFragment::dismiss)
                    .setPositiveButton("确认", fragment -> {
                        presenter.arriveOrder(order);
                        fragment.dismiss();
                    })
                    .show(this);
        } else {
            presenter.arriveOrder(order);
        }
    }

    @Override
    public void onLeaveSendOrder(Order order) {
        if (order.getNeed_pay_abnormal_order().equals("1")) {
            new SimpleDialog.Builder()
                    .setMessage("当前为异常订单，是否继续配送")
                    .setNegativeButton("取消", DialogFragment::dismiss)
                    .setPositiveButton("确认", fragment -> {
                        presenter.leaveSendOrder(order);
                        fragment.dismiss();
                    })
                    .show(this);
        } else {
            presenter.leaveSendOrder(order);
        }
    }

    @Override
    public void onOverOrder(Order order) {
        if (order.getNeed_pay_abnormal_order().equals("1")) {
            new SimpleDialog.Builder()
                    .setMessage("当前为异常订单，是否继续配送")
                    .setNegativeButton("取消", DialogFragment::dismiss)
                    .setPositiveButton("确认", fragment -> {
                        presenter.overOrder(order);
                        fragment.dismiss();
                    })
                    .show(this);
        } else {
            presenter.overOrder(order);
        }
    }

    @Override
    public void showPicCertificateDialog(Order order) {
        Bundle bundle = new Bundle();
        bundle.putString("order_id", order.getOrder_id());
        bundle.putString("business_type", order.getBusiness_type());
        // The same status test picks both the dialog's "from" argument and the callback's action:
        // status "5" gives from 0 and sendOrder(order, false); any other status gives from 1 and
        // leaveSendOrder(order, false).
        bundle.putInt("from", Objects.equal(order.getStatus(), "5") ? 0 : 1);
        // The instance is kept in a field, and the callback below captures the order.
        picCertificateDialog = PicCertificateDialog.newInstance(bundle);
        picCertificateDialog.setIPicCertificate(() -> {
            if (Objects.equal(order.getStatus(), "5")) {
                presenter.sendOrder(order, false);
            } else {
                presenter.leaveSendOrder(order, false);
            }
        });
        picCertificateDialog.show(getChildFragmentManager(), "PicCertificateDialog");
    }

    @Override
    public void showReceiptCodeDialog(Order order) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("order", order);
        // Kept in a field so that setReceiptCodeDialogErrorMessage and dismissReceiptCodeDialog
        // can reach the open dialog when the presenter reports a result.
        receiptCodeDialog = ReceiptCodeDialog.newInstance(bundle);
        receiptCodeDialog.setIReceiptClick(this);
        receiptCodeDialog.show(getChildFragmentManager(), "ReceiptCodeDialog");
    }

    @Override
    public void onConfirm(Order order, String receiptCode) {
        // The code typed by the user goes to the presenter, which answers through
        // setReceiptCodeDialogErrorMessage or dismissReceiptCodeDialog.
        presenter.receiptCodeConfirm(order, receiptCode, false);
    }

    @Override
    public void setReceiptCodeDialogErrorMessage(String message) {
        receiptCodeDialog.setErrorMessage(message);
    }

    @Override
    public void dismissReceiptCodeDialog() {
        // Dismisses only a dialog that exists and is visible, so it can be called when no receipt
        // code dialog was shown.
        if (receiptCodeDialog != null && receiptCodeDialog.isVisible()) {
            receiptCodeDialog.dismiss();
        }
    }

    @Override
    public void onSendVoice(Order order) {
        presenter.sendReceiptCodeVoice(order);
    }

    @Override
    public void onContact(Order order) {
        List<String> menuList = new ArrayList<>();
        List<String> numberList = new ArrayList<>();

        // Both lists grow in the same branches, so a menu index also indexes its number. For
        // example, with only a customer number, index 0 dials the customer.
        if (!TextUtils.isEmpty(order.getGet_tel())) {
            menuList.add("联系商家：" + order.getGet_tel());
            numberList.add(order.getGet_tel());
        }
        if (!TextUtils.isEmpty(order.getCustomer_tel())) {
            menuList.add("联系顾客：" + order.getCustomer_tel());
            numberList.add(order.getCustomer_tel());
        }

        BottomMenu.show(mActivity, menuList, (text, index) ->
                CommonUtils.call(mActivity, numberList.get(index)));
    }

    @Override
    public void onNavigationStart(Order order) {
        Intent intent = new Intent(mActivity, RouteSearchActivity.class);
        // The only difference from onNavigationEnd is this extra: 0 here, 1 there.
        intent.putExtra("getOrCustomer", 0);
        intent.putExtra("order", order);
        startActivity(intent);
    }

    @Override
    public void onNavigationEnd(Order order) {
        Intent intent = new Intent(mActivity, RouteSearchActivity.class);
        intent.putExtra("getOrCustomer", 1);
        intent.putExtra("order", order);
        startActivity(intent);
    }

    @Override
    public void onAcceptTransferOrder(Order order) {
        // Accepting a transfer always needs confirmation, unlike onTransferFail, which ends the
        // transfer without a prompt.
        new SimpleDialog.Builder()
                .setTitle("接受转单")
                .setMessage("是否确认接受该转单求助订单？")
                .setPositiveButton("确认", fragment -> {
                    presenter.acceptTransferOrder(order);
                    fragment.dismiss();
                })
                .setNegativeButton("取消", DialogFragment::dismiss)
                .show(this);
    }

    @Override
    public void onFinishTransferOrder(Order order) {
        new SimpleDialog.Builder()
                .setTitle("结束转单")
                .setMessage("是否结束转单，结束将转单失败，需要继续配送")
                .setPositiveButton("确认结束", fragment -> {
                    presenter.finishTransferOrder(order);
                    fragment.dismiss();
                })
                .setNegativeButton("取消", DialogFragment::dismiss)
                .show(this);
    }

    @Override
    public void onTransferFail(Order order) {
        presenter.finishTransferOrder(order);
    }

    @Override
    public void onImageBrowser() {
        LogUtil.d("onImageBrowser", "isVisibleRefresh " + isVisibleRefresh);
        // The flag is cleared so that the visibility change caused by returning from the image
        // browser does not reload the list.
        isVisibleRefresh = false;
    }

    @Override
    public void onPayOffline(@NonNull Order order) {
        Bundle bundle = new Bundle();
        bundle.putString("order_id", order.getOrder_id());
        PayOfflineDialog dialog = PayOfflineDialog.Companion.newInstance(bundle);
        dialog.setIPayOffline(() -> {
            // Confirming goes through onOverOrder rather than the presenter, so the abnormal-order
            // confirmation still applies before the order is finished.
            onOverOrder(order);
            dialog.dismiss();
        });
        dialog.show(getChildFragmentManager(), null);
    }

    @Override
    public void showTransferBar(boolean isTransfer) {
        // The top padding changes with the bar: 56dp leaves room for the transfer bar over the
        // list, and 12dp is used when the bar is hidden.
        if (isTransfer) {
            binding.tvTransfer.setVisibility(View.VISIBLE);
            binding.recyclerView.setPadding(0, CommonUtils.dp2px(56), 0, 0);
        } else {
            binding.tvTransfer.setVisibility(View.GONE);
            binding.recyclerView.setPadding(0, CommonUtils.dp2px(12), 0, 0);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_transfer:
                // Tapping the transfer bar scrolls the list back to its first item.
                binding.recyclerView.smoothScrollToPosition(0);
                break;
            case R.id.ll_no_order:
                // Tapping the empty-list view retries the load.
                onRefresh();
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshOrders(MessageEvent messageEvent) {
        // Hidden fragments ignore the event and refresh on their next visibility change instead;
        // setting the flag to true also cancels a pending skip from onImageBrowser.
        if (EventAction.REFRESH_ORDERS.equals(messageEvent.action) && isVisibleToUser()) {
            presenter.getOrders(true);
            isVisibleRefresh = true;//初始化刷新
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pull-to-refresh is turned off while paused and turned back on in onResume.
        binding.refreshLayout.setEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        binding.refreshLayout.setEnabled(true);
    }

    @Override
    public void onDestroy() {
        // The presenter is released before the EventBus registration is dropped, and
        // super.onDestroy runs last.
        presenter.destroy();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
