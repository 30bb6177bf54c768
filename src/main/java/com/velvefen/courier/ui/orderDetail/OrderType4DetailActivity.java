/*
 * Displays one order's details on a map screen with a draggable bottom sheet. It reads the order
 * id from the launching Intent and hands it to an OrderDetailPresenter, which fetches the order
 * and carries out order actions. When loadOrderInfo receives an Order, it stores it, fills the
 * sheet and picks the action buttons by the order's status string. It then starts location updates
 * that redraw the courier's marker and the point parsed from customer_tag. Countdown and
 * receipt-code callbacks update the same buttons and dialogs, and the map view's lifecycle is
 * forwarded from the activity's own lifecycle methods.
 */
package com.velvefen.courier.ui.orderDetail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.common.base.Objects;
import com.gyf.immersionbar.ImmersionBar;
import com.velvefen.courier.R;
import com.velvefen.courier.base.BaseActivity;
import com.velvefen.courier.databinding.OrderType4DetailActivityBinding;
import com.velvefen.courier.map.routeOverlay.InfoWindow;
import com.velvefen.courier.model.Order;
import com.velvefen.courier.ui.dialog.PayOfflineDialog;
import com.velvefen.courier.ui.dialog.PicCertificateDialog;
import com.velvefen.courier.ui.dialog.ReceiptCodeDialog;
import com.velvefen.courier.ui.routeSearch.RouteSearchActivity;
import com.velvefen.courier.utils.AnimUtils;
import com.velvefen.courier.utils.Arith;
import com.velvefen.courier.utils.CommonUtils;
import com.kongzue.dialog.v3.BottomMenu;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts both as the presenter's view and as the listener for the receipt-code dialog's confirm and
 * voice buttons.
 */
public class OrderType4DetailActivity extends BaseActivity<OrderType4DetailActivityBinding> implements OrderDetailView, ReceiptCodeDialog.IReceiptCodeClick {


    /**
     * Created in initVariables with the order id; grab, accept, deny, deliver and receipt-code
     * requests all go through it, and onDestroy calls destroy on it.
     */
    private OrderDetailPresenter presenter;

    /**
     * Obtained once from the MapView in initMap; the null check keeps a second call from replacing
     * it.
     */
    private AMap aMap;
    /**
     * Recreated on every location fix because the listener clears the map first; the distance info
     * window is shown on this marker.
     */
    private Marker myMarker;
    private Marker helpMarker;
    private InfoWindow infoWindow;
    private LatLng myLatLng;
    /**
     * Set from customer_tag inside the location listener and null until then; before that,
     * zoomToSpan catches the exception from getLatLngBounds and leaves the camera where it is.
     */
    private LatLng helpPoint;
    private String order_id;
    private BottomSheetBehavior behavior;
    /**
     * Last order passed to loadOrderInfo; the location listener reads its customer_tag, so it has
     * to be set before showMarkers runs.
     */
    private Order order;

    /**
     * Twenty-one two-digit hex strings indexed by (int)(slideOffset * 20), so offsets 0 to 1 map
     * to indexes 0 to 20; for an offset of 0.5 the index is 10. The chosen entry fills the alpha
     * position of an #AARRGGBB status bar color ahead of FFFFFF.
     */
    private String[] alphas = new String[]{"00", "0D", "1A", "26", "33", "40", "4D", "59", "66", "73", "80", "8C", "99", "A6", "B3", "BF", "CC", "D9", "E6", "F2", "FF"};

    /**
     * Kept so dismissReceiptCodeDialog and setReceiptCodeDialogErrorMessage can reach the dialog
     * that showReceiptCodeDialog created.
     */
    private ReceiptCodeDialog receiptCodeDialog;
    private PicCertificateDialog picCertificateDialog;

    @Override
    public void showProgressDialog() {
        super.showProgressDialog();
    }

    @Override
    public void dismissProgressDialog() {
        super.dismissProgressDialog();
    }

    @Override
    public void toast(String message) {
        super.toast(message);
    }

    /**
     * Left empty, so transfer callbacks change nothing on this screen.
     */
    @Override
    public void dismissTransferDialog() {

    }

    @Override
    public void transferCountDown(Order order) {

    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected OrderType4DetailActivityBinding getViewBinding() {
        return OrderType4DetailActivityBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AMap's MapView needs onCreate with the saved state before its map is used; onResume,
        // onPause, onSaveInstanceState and onDestroy below forward to it in the same way.
        binding.mapView.onCreate(savedInstanceState);
    }


    @Override
    protected void initView() {
        ImmersionBar.with(this)
                .statusBarDarkFont(true) //修改状态栏黑色
                .transparentStatusBar()
                .navigationBarDarkIcon(true)
                .navigationBarColor(R.color.white)
                .titleBar(R.id.top_view)
                .init();
        binding.tvTitle.setText("订单详情");
        binding.btnBack.setOnClickListener(v -> finish());
        binding.btnBackTop.setOnClickListener(v -> finish());
        // Re-fits the camera around both points; before the first location fix this has no visible
        // effect because zoomToSpan catches the failure.
        binding.myLocation.setOnClickListener(v -> zoomToSpan());

    }

    @Override
    protected void initVariables() {
        // A missing extra gives null, which is passed on to the presenter unchanged.
        order_id = getIntent().getStringExtra("order_id");
        presenter = new OrderDetailPresenter(this);
        presenter.setOrderId(order_id);
        presenter.setActivity(this);
        // initMap only needs the MapView, not the order, so it can run before any data arrives.
        initMap();
        behavior = BottomSheetBehavior.from(binding.bottomSheet);
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {

            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // Cross-fades the sheet's header in and the floating back button out as the sheet
                // moves from collapsed (offset 0) to expanded (offset 1); at 0.3 the header is 30%
                // opaque and the button 70%.
                binding.rlHead.setAlpha(slideOffset);
                binding.btnBackTop.setAlpha(1 - slideOffset);
                // Rebuilds the status bar with a new color on each slide event, using the alphas
                // entry picked by the current offset.
                ImmersionBar.with(OrderType4DetailActivity.this)
                        .statusBarColor("#" + alphas[(int) (slideOffset * 20)] + "FFFFFF")
                        .statusBarDarkFont(true)
                        .titleBar(binding.topView)
                        .init();
                // Fades the map's top strip in step with the sheet: the alpha is 255 times the
                // offset truncated, so 0.5 gives 127 on the f5f5f5 color.
                binding.mapTop.setBackgroundColor(AnimUtils.changeAlpha(0xfff5f5f5, (int) (255 * slideOffset)));
            }
        });
    }

    @Override
    protected void fetchData() {
        // Requests the location permission group; getOrderInfo is called straight away without
        // waiting for the user's answer.
        AndPermission.with(this)
                .runtime()
                .permission(Permission.Group.LOCATION)
                .start();
        presenter.getOrderInfo();
    }


    /**
     * Makes the sheet sizing in onWindowFocusChanged run only on the first focus gain, when the
     * views have been laid out and report real heights.
     */
    private boolean show = false;
    /**
     * Full display height from getRealMetrics, which includes the system bars.
     */
    private int windowHeight;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !show) {
            show = true;
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getRealMetrics(dm);
            windowHeight = dm.heightPixels;

            int[] location = new int[2];
            binding.rlHead.getLocationInWindow(location);
            // The sheet height spans from 36dp above the bottom of rlHead down to the top of the
            // navigation bar. For example, a 2400 window, a 100 navigation bar and rlHead at top
            // 80 with height 120 give 2400 - 100 - 200 + dp2px(36).
            int bottomSheetHeight = windowHeight - ImmersionBar.getNavigationBarHeight(this) - (location[1] + binding.rlHead.getHeight()) + CommonUtils.dp2px(36);

            ViewGroup.LayoutParams params = binding.bottomSheet.getLayoutParams();
            params.height = bottomSheetHeight;
            binding.bottomSheet.setLayoutParams(params);
            binding.bottomSheet.requestLayout();

            LinearLayout.LayoutParams lineParams = (LinearLayout.LayoutParams) binding.bottomLine.getLayoutParams();
            // Puts a fixed 77dp gap under bottomLine inside its LinearLayout, applied together
            // with the sheet sizing.
            lineParams.bottomMargin = CommonUtils.dp2px(77);
            binding.bottomLine.setLayoutParams(lineParams);
            binding.bottomLine.requestLayout();
            // The collapsed sheet shows 178dp plus the measured address block, so the address
            // height must already be known, which this focus-time call provides.
            behavior.setPeekHeight(CommonUtils.dp2px(178) + binding.llAddressInfo.getHeight());
        }
    }

    private void initMap() {
        // A new InfoWindow is made on every call, but it is installed as the adapter only when the
        // map is first obtained.
        infoWindow = new InfoWindow(OrderType4DetailActivity.this);
        if (aMap == null) {
            aMap = binding.mapView.getMap();
            aMap.getUiSettings().setZoomControlsEnabled(false);
            aMap.setInfoWindowAdapter(infoWindow);
        }
    }

    private void showMarkers() {
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationType(0);
        // Hides the built-in location indicator while setMyLocationEnabled below still delivers
        // fixes; the listener draws its own marker instead.
        myLocationStyle.showMyLocation(false);
        aMap.setMyLocationStyle(myLocationStyle);// 设置定位蓝点的Style
        aMap.setMyLocationEnabled(true);// 设置为true表示启动显示定位蓝点，false表示隐藏定位蓝点并不进行定位，默认是false。
        aMap.setOnMyLocationChangeListener(location -> {
            // Clearing removes every marker and the info window from the previous fix, so both
            // markers are re-added on each update and the old Marker references go stale.
            aMap.clear();
            myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            myMarker = aMap.addMarker(new MarkerOptions().position(myLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.navi_blue)));

            if (!TextUtils.isEmpty(order.getCustomer_tag())) {
                // customer_tag holds longitude first and latitude second, separated by a comma:
                // "120.5,30.2" becomes LatLng(30.2, 120.5). A tag without a comma, or with a
                // non-numeric part, throws here.
                helpPoint = new LatLng(Double.parseDouble(order.getCustomer_tag().split(",")[1]), Double.parseDouble(order.getCustomer_tag().split(",")[0]));
                helpMarker = aMap.addMarker(new MarkerOptions().position(helpPoint).icon(BitmapDescriptorFactory.fromResource(R.drawable.universal_help_point)));
                // The label is the straight-line distance between the two points, which AMapUtils
                // gives in meters, run through calcDistance and subZeroAndDot; it is attached to
                // the courier's marker, not the help point.
                infoWindow.setText("距帮帮点" + CommonUtils.subZeroAndDot(CommonUtils.calcDistance(AMapUtils.calculateLineDistance(myLatLng, helpPoint))));
                myMarker.showInfoWindow();
            }
            // Runs on every fix, even when the tag is empty; in that case helpPoint is null or
            // still holds the point from an earlier fix.
            zoomToSpan();
        });
    }
    /**
     * Any exception, such as from a null point before the first fix, is printed and the camera
     * stays where it is.
     */
    private void zoomToSpan() {
        try {
            LatLngBounds latLngBounds = getLatLngBounds();
            // Padding is 200 px on the left, right and top and 350dp at the bottom, which keeps
            // both points in the upper part of the map.
            aMap.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(latLngBounds, 200, 200, 200, CommonUtils.dp2px(350)));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the smallest bounds that hold the courier and help points; both must be set.
     */
    private LatLngBounds getLatLngBounds() {
        LatLngBounds.Builder b = LatLngBounds.builder();
        b.include(new LatLng(myLatLng.latitude, myLatLng.longitude));
        b.include(new LatLng(helpPoint.latitude, helpPoint.longitude));
        return b.build();
    }

    @Override
    public void loadOrderInfo(Order order) {
        this.order = order;
        binding.scrollView.setVisibility(View.VISIBLE);
        binding.llBottomBar.setVisibility(View.VISIBLE);
        binding.llContact.setVisibility(View.GONE);
        // Statuses "2" and "3" show the paid fee instead of the mark row; the same split hides the
        // order log further down.
        if (this.order.getStatus().equals("2") || this.order.getStatus().equals("3")) {
            binding.llMark.setVisibility(View.GONE);
            binding.llPayFee.setVisibility(View.VISIBLE);
            binding.tvPayFee.setText(this.order.getPay_fee());
        } else {
            binding.llMark.setVisibility(View.VISIBLE);
            binding.llPayFee.setVisibility(View.GONE);
            binding.tvMark.setText(this.order.getOrder_mark());
        }
        // A positive pre_times marks a scheduled order and shows its text; zero or less shows the
        // immediate label.
        if (this.order.getPre_times() > 0) {
            binding.ivPreOrder.setVisibility(View.VISIBLE);
            binding.tvTime.setText(this.order.getPre_times_text());
        } else {
            binding.ivPreOrder.setVisibility(View.GONE);
            binding.tvTime.setText("立即");
        }

        // Both pairs of fields are joined with no separator.
        binding.tvAddress.setText(this.order.getCustomer_address() + this.order.getCustomer_detail_address());
        binding.tvNameTel.setText(this.order.getCustomer_name() + this.order.getCustomer_tel());

        // Objects.equal tolerates a null ext_type, and any value other than "2" hides the badge.
        // Unknown business types get the same label as "1".
        if (Objects.equal(this.order.getExt_type(), "2")) {
            binding.llSpecial.setVisibility(View.VISIBLE);
            switch (this.order.getBusiness_type()) {
                case "1": // 专送
                    binding.tvSpecial.setText("专送");
                    break;
                case "2": // 专买
                    binding.tvSpecial.setText("专买");
                    break;
                case "4": // 专帮代
                    binding.tvSpecial.setText("专帮");
                    break;
                default:
                    binding.tvSpecial.setText("专送");
                    break;
            }
        } else {
            binding.llSpecial.setVisibility(View.GONE);
        }

        binding.tvOrderContent.setText("帮帮内容：" + this.order.getOrder_content());

        binding.tvPrepaidServiceFee.setText("¥" + this.order.getOrigin_fee());
        // Shows pay_fee minus courier_tip as computed by Arith.sub, next to the full pay_fee on
        // the following row.
        binding.tvOrderPayFeeDry.setText("¥" + CommonUtils.subZeroAndDot(Arith.sub(this.order.getPay_fee(), this.order.getCourier_tip())));
        binding.tvOrderPayFee.setText("¥" + this.order.getPay_fee());

        // These optional rows are only ever switched to visible here; a row whose field is empty
        // keeps the visibility that the layout or an earlier load gave it.
        if (!TextUtils.isEmpty(this.order.getOrder_from())) {
            binding.llOrderFrom.setVisibility(View.VISIBLE);
            binding.tvOrderFrom.setText(this.order.getOrder_from());
        }

        if (!TextUtils.isEmpty(this.order.getOrder_mark())) {
            binding.llOrderMark.setVisibility(View.VISIBLE);
            binding.tvOrderMark.setText("#" + this.order.getOrder_mark());
        }

        if (!TextUtils.isEmpty(this.order.getTrade_no())) {
            binding.llTradeNo.setVisibility(View.VISIBLE);
            binding.tvTradeNo.setText(this.order.getTrade_no());
        }
        if (!TextUtils.isEmpty(this.order.getOrder_time())) {
            binding.llCreateTime.setVisibility(View.VISIBLE);
            binding.tvCreateTime.setText(this.order.getOrder_time());
        }

        // Each non-empty picture list gets a horizontal RecyclerView with a fresh ImageAdapter,
        // and both lists are handled the same way.
        if (!this.order.getLeave_picture_proof().isEmpty()) {
            binding.llLeavePictureUrls.setVisibility(View.VISIBLE);
            ImageAdapter adapter = new ImageAdapter(this, this.order.getLeave_picture_proof());
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            binding.rvLeavePictureUrls.setLayoutManager(layoutManager);
            binding.rvLeavePictureUrls.setAdapter(adapter);
        }

        if (!this.order.getPicture_proof().isEmpty()) {
            binding.llPictureProof.setVisibility(View.VISIBLE);
            ImageAdapter adapter = new ImageAdapter(this, this.order.getPicture_proof());
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            binding.rvPictureProof.setLayoutManager(layoutManager);
            binding.rvPictureProof.setAdapter(adapter);
        }

        if (this.order.getStatus().equals("2") || this.order.getStatus().equals("3")) {
            binding.llOrderLog.setVisibility(View.GONE);
        } else {
            binding.llOrderLog.setVisibility(View.VISIBLE);
            // Walks the log in order, and a later entry overwrites an earlier one with the same
            // target: when both status 1 and 2 appear, the later one sets the first row's label
            // and time.
            for (Order.OrderLog orderLog : this.order.getOrder_log()) {
                if (orderLog.getProgress_status().equals("1")) {
                    binding.tvTimeDesc1.setText("抢单");
                    // substring(11, 16) keeps the five characters at indexes 11 to 15; a time
                    // string shorter than 16 characters throws.
                    binding.tvTime1.setText(orderLog.getTime().substring(11, 16));
                }
                if (orderLog.getProgress_status().equals("2")) {
                    binding.tvTimeDesc1.setText("接单");
                    binding.tvTime1.setText(orderLog.getTime().substring(11, 16));
                }
                if (orderLog.getProgress_status().equals("4")) {
                    binding.tvTime2.setText(orderLog.getTime().substring(11, 16));
                }
                if (orderLog.getProgress_status().equals("5")) {
                    binding.tvTime3.setText(orderLog.getTime().substring(11, 16));
                }
            }
        }
        // Statuses not listed here leave the bottom bar visible, with the buttons as the layout or
        // an earlier load left them.
        switch (this.order.getStatus()) {
            case "7": // 订单退款
                // Refunded and cancelled orders replace the action bar with a contact row that
                // opens the phone menu.
                binding.llBottomBar.setVisibility(View.GONE);
                binding.llContact.setVisibility(View.VISIBLE);
                binding.llContact.setOnClickListener(v -> contact(order));
                break;
            case "6": // 订单取消
                binding.llBottomBar.setVisibility(View.GONE);
                binding.llContact.setVisibility(View.VISIBLE);
                binding.llContact.setOnClickListener(v -> contact(order));
                break;
            case "5": // 订单配送中
                // While delivering, both the swipe button and the plain button finish the order
                // through overOrder, and the contact link appears.
                OrderButtonStyleHelper.setOrderMaterialButtonStyle(OrderType4DetailActivity.this, binding.btnMain, OrderButtonStyleHelper.StyleType.OVER);
                OrderButtonStyleHelper.setOrderSwipeButtonStyle(this, binding.swipeBtn, OrderButtonStyleHelper.StyleType.OVER);
                binding.swipeBtn.setOnActiveListener(() -> presenter.overOrder(this.order));

                binding.btnMain.setOnClickListener(v -> presenter.overOrder(this.order));
                binding.tvContact.setVisibility(View.VISIBLE);
                binding.tvContact.setOnClickListener(v -> contact(order));
                OrderButtonStyleHelper.setSlideButton(binding.btnMain, binding.swipeBtn, OrderButtonStyleHelper.SlideStatus.SlideButton2);
                break;
            // Status "4" uses the same layout as "5", with leaveSendOrder as the action and the
            // SlideButton1 setting.
            case "4": // 上报送达
                OrderButtonStyleHelper.setOrderMaterialButtonStyle(OrderType4DetailActivity.this, binding.btnMain, OrderButtonStyleHelper.StyleType.IN_PLACE);
                OrderButtonStyleHelper.setOrderSwipeButtonStyle(this, binding.swipeBtn, OrderButtonStyleHelper.StyleType.IN_PLACE);
                binding.swipeBtn.setOnActiveListener(() -> presenter.leaveSendOrder(this.order));
                binding.btnMain.setOnClickListener(v -> presenter.leaveSendOrder(this.order));
                binding.tvContact.setVisibility(View.VISIBLE);
                binding.tvContact.setOnClickListener(v -> contact(order));
                OrderButtonStyleHelper.setSlideButton(binding.btnMain, binding.swipeBtn, OrderButtonStyleHelper.SlideStatus.SlideButton1);
                break;
            case "3":  // 待获取
                // With an accept_count_down of "15", both buttons read 接单(15s); empty or zero
                // shows the bare label. A non-numeric value throws NumberFormatException.
                if (!TextUtils.isEmpty(order.getAccept_count_down()) && Long.parseLong(order.getAccept_count_down()) > 0) {
                    binding.swipeBtn.setText("接单(" + order.getAccept_count_down() + "s)");
                    binding.btnMain.setText("接单(" + order.getAccept_count_down() + "s)");
                } else {
                    binding.swipeBtn.setText("接单");
                    binding.btnMain.setText("接单");
                }

                OrderButtonStyleHelper.setOrderMaterialButtonStyle(OrderType4DetailActivity.this, binding.btnMain, OrderButtonStyleHelper.StyleType.GRAB_ACCEPT);
                OrderButtonStyleHelper.setOrderSwipeButtonStyle(this, binding.swipeBtn, OrderButtonStyleHelper.StyleType.GRAB_ACCEPT);
                // The refuse link is shown only in this state, and it goes to denyOrder.
                binding.tvRefuse.setVisibility(View.VISIBLE);
                binding.swipeBtn.setOnActiveListener(() -> presenter.acceptOrder(this.order));
                binding.btnMain.setOnClickListener(v -> presenter.acceptOrder(this.order));
                binding.tvRefuse.setOnClickListener(v -> presenter.denyOrder(order));
                OrderButtonStyleHelper.setSlideButton(binding.btnMain, binding.swipeBtn, OrderButtonStyleHelper.SlideStatus.SlideButton0);
                break;
            case "2": // 等待抢单
                // While the grab countdown is positive, both buttons are styled as disabled and
                // get no new handlers; grabCountDown binds grabOrder once it is called with no
                // time left.
                if (!TextUtils.isEmpty(order.getCount_down()) && Long.parseLong(order.getCount_down()) > 0) {
                    binding.swipeBtn.setText("抢单(" + order.getCount_down() + "s)");
                    binding.btnMain.setText("抢单(" + order.getCount_down() + "s)");
                    OrderButtonStyleHelper.setOrderMaterialButtonStyle(OrderType4DetailActivity.this, binding.btnMain, OrderButtonStyleHelper.StyleType.DISABLE);
                    OrderButtonStyleHelper.setOrderSwipeButtonStyle(this, binding.swipeBtn, OrderButtonStyleHelper.StyleType.DISABLE);
                } else {
                    binding.swipeBtn.setText("抢单");
                    binding.btnMain.setText("抢单");
                    OrderButtonStyleHelper.setOrderMaterialButtonStyle(OrderType4DetailActivity.this, binding.btnMain, OrderButtonStyleHelper.StyleType.GRAB_ACCEPT);
                    OrderButtonStyleHelper.setOrderSwipeButtonStyle(this, binding.swipeBtn, OrderButtonStyleHelper.StyleType.GRAB_ACCEPT);
                    binding.swipeBtn.setOnActiveListener(() -> presenter.grabOrder(order));
                    binding.btnMain.setOnClickListener(v -> presenter.grabOrder(order));
                }
                OrderButtonStyleHelper.setSlideButton(binding.btnMain, binding.swipeBtn, OrderButtonStyleHelper.SlideStatus.SlideButton0);
                break;
        }

        // Opens RouteSearchActivity with the current order and getOrCustomer set to 1, the
        // customer leg by the code's own comment.
        binding.btnNavi.setOnClickListener(v -> {
            Intent routeSearch = new Intent(this, RouteSearchActivity.class);
            routeSearch.putExtra("getOrCustomer", 1); // 1 送至顾客
            routeSearch.putExtra("order", this.order);
            startActivity(routeSearch);
        });

        // Offline payment is offered only for pay_type 2 with pay_status "1".
        if (this.order.getPay_type() == 2 && this.order.getPay_status().equals("1")) {
            binding.btnPayOffline.setVisibility(View.VISIBLE);
            binding.btnPayOffline.setOnClickListener(v -> payOffline());
        } else {
            binding.btnPayOffline.setVisibility(View.GONE);
        }

        // Collapsing the sheet and scrolling to the top resets it on each load; showMarkers comes
        // last because its listener reads this.order.
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        binding.scrollView.scrollTo(0, 0);
        showMarkers();

    }

    /**
     * Repeats the status "2" branch of loadOrderInfo for one countdown tick: a positive count
     * keeps the buttons disabled with the seconds shown, while an empty or zero count enables them
     * and binds grabOrder to the order passed in.
     */
    @Override
    public void grabCountDown(Order order) {
        if (!TextUtils.isEmpty(order.getCount_down()) && Long.parseLong(order.getCount_down()) > 0) {
            binding.swipeBtn.setText("抢单(" + order.getCount_down() + "s)");
            binding.btnMain.setText("抢单(" + order.getCount_down() + "s)");
            OrderButtonStyleHelper.setOrderMaterialButtonStyle(OrderType4DetailActivity.this, binding.btnMain, OrderButtonStyleHelper.StyleType.DISABLE);
            OrderButtonStyleHelper.setOrderSwipeButtonStyle(this, binding.swipeBtn, OrderButtonStyleHelper.StyleType.DISABLE);
        } else {
            binding.swipeBtn.setText("抢单");
            binding.btnMain.setText("抢单");
            OrderButtonStyleHelper.setOrderMaterialButtonStyle(OrderType4DetailActivity.this, binding.btnMain, OrderButtonStyleHelper.StyleType.GRAB_ACCEPT);
            OrderButtonStyleHelper.setOrderSwipeButtonStyle(this, binding.swipeBtn, OrderButtonStyleHelper.StyleType.GRAB_ACCEPT);
            binding.swipeBtn.setOnActiveListener(() -> presenter.grabOrder(order));
            binding.btnMain.setOnClickListener(v -> presenter.grabOrder(order));
        }
    }

    /**
     * Acts only while the passed order's status is "3"; when the accept countdown is empty or
     * zero, the labels reset and the activity finishes.
     */
    @Override
    public void acceptCountDown(Order order) {
        if (Objects.equal(order.getStatus(), "3")) { // 待获取 状态中显示 接单倒计时
            if (!TextUtils.isEmpty(order.getAccept_count_down()) && Long.parseLong(order.getAccept_count_down()) > 0) {
                binding.swipeBtn.setText("接单(" + order.getAccept_count_down() + "s)");
                binding.btnMain.setText("接单(" + order.getAccept_count_down() + "s)");
            } else {
                binding.swipeBtn.setText("接单");
                binding.btnMain.setText("接单");
                finish();
            }
        }
    }

    /**
     * The order goes to the dialog as a Serializable in its arguments, and this activity becomes
     * its listener for onConfirm and onSendVoice.
     */
    @Override
    public void showReceiptCodeDialog(Order order) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("order", order);
        receiptCodeDialog = ReceiptCodeDialog.newInstance(bundle);
        receiptCodeDialog.setIReceiptClick(this);
        receiptCodeDialog.show(getSupportFragmentManager(), "ReceiptCodeDialog");
    }

    /**
     * from is 0 for a delivering order (status "5") and 1 otherwise. When the dialog reports back,
     * status "5" calls sendOrder and any other status calls leaveSendOrder, both with false, on
     * the order captured here.
     */
    @Override
    public void showPicCertificateDialog(Order order) {
        Bundle bundle = new Bundle();
        bundle.putString("order_id", order.getOrder_id());
        bundle.putString("business_type", order.getBusiness_type());
        bundle.putInt("from", Objects.equal(order.getStatus(), "5") ? 0 : 1);
        picCertificateDialog = PicCertificateDialog.newInstance(bundle);
        picCertificateDialog.setIPicCertificate(() -> {
            if (Objects.equal(order.getStatus(), "5")) { // 配送中
                presenter.sendOrder(order, false);
            } else { // 送达
                presenter.leaveSendOrder(order, false);
            }
        });
        picCertificateDialog.show(getSupportFragmentManager(), "PicCertificateDialog");
    }

    /**
     * Passes the entered code on to the presenter for the given order, with the flag false.
     */
    @Override
    public void onConfirm(Order order, String code) {
        presenter.receiptCodeConfirm(order, code, false);
    }

    /**
     * Does nothing if the dialog was never created or is not visible.
     */
    @Override
    public void dismissReceiptCodeDialog() {
        if (receiptCodeDialog != null && receiptCodeDialog.isVisible()) {
            receiptCodeDialog.dismiss();
        }
    }

    @Override
    public void onSendVoice(Order order) {
        presenter.sendReceiptCodeVoice(order);
    }

    /**
     * Relies on showReceiptCodeDialog having created the dialog first.
     */
    @Override
    public void setReceiptCodeDialogErrorMessage(String message) {
        receiptCodeDialog.setErrorMessage(message);
    }

    /**
     * labels and tels are filled in step, so a menu index picks the matching number. A missing
     * number is skipped in both lists, and with neither number the menu has no entries.
     */
    private void contact(Order order) {
        final List<String> labels = new ArrayList<>();
        List<String> tels = new ArrayList<>();
        if (!TextUtils.isEmpty(order.getGet_tel())) {
            labels.add("联系商家：" + order.getGet_tel());
            tels.add(order.getGet_tel());
        }
        if (!TextUtils.isEmpty(order.getCustomer_tel())) {
            labels.add("联系顾客：" + order.getCustomer_tel());
            tels.add(order.getCustomer_tel());
        }
        BottomMenu.show(this, labels, (text, index) ->
                CommonUtils.call(OrderType4DetailActivity.this, tels.get(index)));
    }

    public void payOffline() {
        // Reads the order id from the presenter's order rather than from this.order.
        Bundle bundle = new Bundle();
        bundle.putString("order_id", presenter.getOrder().getOrder_id());
        PayOfflineDialog payOfflineDialog = PayOfflineDialog.Companion.newInstance(bundle);
        payOfflineDialog.show(getSupportFragmentManager(), null);
    }

    @Override
    protected void onDestroy() {
        // Disposes composite first, then destroys the presenter, then the map view, all before
        // super.onDestroy.
        if (composite != null) {
            composite.dispose();
        }
        presenter.destroy();
        binding.mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        binding.mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        binding.mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        binding.mapView.onSaveInstanceState(outState);
    }


}
