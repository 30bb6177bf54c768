/*
 * Shows one delivery order to a courier as a map with a ride route and a draggable bottom sheet of
 * order details, whose buttons move the order through its statuses. The lifecycle hooks read
 * order_id from the intent, set up the map, route search and sheet callback, request location
 * permission and ask OrderDetailPresenter for the order. The presenter answers through the
 * OrderDetailView callbacks, chiefly loadOrderInfo, which stores the order, fills the sheet, wires
 * buttons to presenter actions and then starts calculateRideRoute. The route result draws an
 * OrderDetailOverlay, and later location fixes go to addMarker, which reads the stored order, so
 * the order must be set before tracking begins. Countdown callbacks refresh button labels and can
 * close the screen, and a GET_ORDER_DETAIL event reloads the whole view.
 */
package com.velvefen.courier.ui.orderDetail;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RidePath;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.gyf.immersionbar.ImmersionBar;
import com.velvefen.courier.R;
import com.velvefen.courier.base.BaseActivity;
import com.velvefen.courier.databinding.OrderDetailActivityBinding;
import com.velvefen.courier.global.EventAction;
import com.velvefen.courier.global.GlobalVariables;
import com.velvefen.courier.image.ImageLoader;
import com.velvefen.courier.map.routeOverlay.InfoWindow;
import com.velvefen.courier.map.routeOverlay.OrderDetailOverlay;
import com.velvefen.courier.model.MessageEvent;
import com.velvefen.courier.model.Order;
import com.velvefen.courier.ui.abnormal.MakeAbnormalActivity;
import com.velvefen.courier.ui.dialog.PayOfflineDialog;
import com.velvefen.courier.ui.dialog.PicCertificateDialog;
import com.velvefen.courier.ui.dialog.ReceiptCodeDialog;
import com.velvefen.courier.ui.dialog.SimpleDialog;
import com.velvefen.courier.ui.dialog.TransferCouriersDialog;
import com.velvefen.courier.ui.dialog.TransferOrderDialog;
import com.velvefen.courier.ui.routeSearch.RouteSearchActivity;
import com.velvefen.courier.utils.AnimUtils;
import com.velvefen.courier.utils.Arith;
import com.velvefen.courier.utils.CommonUtils;
import com.velvefen.courier.utils.ToastUtils;
import com.kongzue.dialog.v3.BottomMenu;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements OrderDetailView so the presenter can push data and dialogs back here, and
 * ReceiptCodeDialog.IReceiptCodeClick so the receipt-code dialog reports its confirm and voice
 * actions to onConfirm and onSendVoice.
 */
public class OrderDetailActivity extends BaseActivity<OrderDetailActivityBinding> implements OrderDetailView,
        ReceiptCodeDialog.IReceiptCodeClick {

    /**
     * Taken once from the map view in initMap; every camera, marker and location call in this
     * class goes through it.
     */
    private AMap aMap;

    /**
     * Behaviour of the bottom sheet; onSlide drives the header fade, onWindowFocusChanged sets its
     * peek height, and loadOrderInfo collapses it on each load.
     */
    private BottomSheetBehavior behavior;
    /**
     * Bound to the main looper in initVariables; it carries only the delayed start of location
     * tracking, and onDestroy removes its callbacks.
     */
    private Handler mHandler;

    /**
     * Adapter for marker info windows; addMarker sets its text before calling showInfoWindow, so
     * the window shows the distance line computed for the current fix.
     */
    private InfoWindow infoWindow;
    /**
     * Created in initMap and given its listener in initVariables; calculateRideRoute issues ride
     * queries on it.
     */
    private RouteSearch mRouteSearch;
    /**
     * Last successful ride search result, from which the overlay takes its path and its start and
     * target positions.
     */
    private RideRouteResult mRideRouteResult;

    /**
     * Null until the first successful route result; the location button fits the camera to it when
     * present and otherwise centres on the last fix.
     */
    private OrderDetailOverlay overlay;
    private TransferOrderDialog transferOrderDialog;
    private PicCertificateDialog picCertificateDialog;
    private ReceiptCodeDialog receiptCodeDialog;

    /**
     * Null until loadOrderInfo; addMarker, the route listener and the click lambdas all read this
     * field, so after a reload they act on the newest order.
     */
    private Order order;

    /**
     * Read from the "order_id" intent extra and handed to the presenter and to the
     * courier-transfer dialog.
     */
    private String order_id;
    /**
     * Twenty-one two-digit hex strings prepended to FFFFFF as the status bar colour; onSlide
     * indexes them with (int)(slideOffset * 20), so offsets 0 to 1 give indices 0 to 20, e.g. 0.5
     * gives index 10, "80", and the colour #80FFFFFF.
     */
    private String[] alphas = {"00", "0D", "1A", "26", "33", "40", "4D", "59", "66", "73", "80", "8C", "99", "A6", "B3", "BF", "CC", "D9", "E6", "F2", "FF"};

    /**
     * Full physical display height in pixels, including system bars, captured on first focus.
     */
    private int windowHeight;
    /**
     * Set on first window focus so the bottom sheet is measured and sized once; later focus
     * changes, such as dialogs closing, do not resize it.
     */
    private boolean show = false;

    private OrderDetailPresenter presenter;
    /**
     * Courier marker; null means the next location fix creates it, and the route listener resets
     * it to null after clearing the map.
     */
    private Marker marker;
    /**
     * Latest location fix, refreshed on every call to addMarker and used by the location button
     * when no route overlay exists.
     */
    private LatLng mLatLng;

    /**
     * These overrides only delegate to the base activity.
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
    public void toast(String s) {
        super.toast(s);
    }

    /**
     * Every exit in this class goes through this plain delegate: both back buttons, the
     * courier-transfer callback, expired accept and transfer countdowns, and a successful result
     * for request code 1.
     */
    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Inflates the layout binding; every view in this class is reached through the resulting
     * binding field.
     */
    @Override
    protected OrderDetailActivityBinding getViewBinding() {
        return OrderDetailActivityBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lets getOrderInfo receive MessageEvents; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        // MapView must receive the activity's lifecycle calls; onResume, onPause,
        // onSaveInstanceState and onDestroy forward the rest.
        binding.mapView.onCreate(savedInstanceState);
    }

    @Override
    protected void initView() {

        // Transparent status bar with dark icons and a white navigation bar; titleBar pads
        // top_view so it sits below the status bar.
        ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .transparentStatusBar()
                .navigationBarDarkIcon(true)
                .navigationBarColor(R.color.white)
                .titleBar(R.id.top_view)
                .init();

        binding.tvTitle.setText("订单详情");

        binding.btnBack.setOnClickListener(v -> {
            finish();
        });

        // btnBackTop is faded out by onSlide as the sheet expands, while the header holding the
        // title fades in; both buttons just close the screen.
        binding.btnBackTop.setOnClickListener(v -> {
            finish();
        });

        // With a drawn route the camera fits the whole route; without one it centres on the last
        // fix at zoom 16 with no tilt or bearing, and does nothing before the first fix arrives.
        binding.myLocation.setOnClickListener(v -> {
                    if (overlay != null) {
                        overlay.zoomToSpan();
                    } else {
                        if (mLatLng != null) {
                            aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(mLatLng, 16, 0, 0)));
                        }
                    }
                }
        );
    }

    @Override
    protected void initVariables() {

        // Main looper, so the delayed tracking start in calculateRideRoute runs on the UI thread
        // where the map is touched.
        mHandler = new Handler(Looper.getMainLooper());

        // May be null if the extra is missing; it is passed on unchanged.
        order_id = getIntent().getStringExtra("order_id");

        // The presenter gets this view, the order id and the activity before any request is made
        // in fetchData.
        presenter = new OrderDetailPresenter(this);
        presenter.setOrderId(order_id);
        presenter.setActivity(this);

        // Must run before the route listener is set below, because it creates mRouteSearch.
        initMap();

        // The sheet view must carry a BottomSheetBehavior inside a CoordinatorLayout, or from()
        // throws.
        behavior = BottomSheetBehavior.from(binding.bottomSheet);

        // 设置BottomSheetCallback
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            // State changes need no handling; all visual work follows the continuous offset in
            // onSlide.
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {

            }

            // Crossfades map chrome into sheet header: at offset 0 the header is transparent, the
            // top back button opaque, the status bar uses "00" and mapTop alpha 0; at offset 1 the
            // header is opaque, the back button hidden, the status bar uses "FF" and mapTop alpha
            // 255.
            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                binding.rlHead.setAlpha(slideOffset);

                binding.btnBackTop.setAlpha(1 - slideOffset);

                // The status bar is rebuilt on every slide frame so its colour tracks the offset
                // through the alphas table.
                ImmersionBar.with(OrderDetailActivity.this)
                        .statusBarColor("#" + alphas[(int) (slideOffset * 20)] + "FFFFFF")
                        .statusBarDarkFont(true)
                        .titleBar(binding.topView)
                        .init();

                // Passes 255 * offset, truncated, as the alpha for the fixed grey, e.g. offset 0.5
                // gives 127.
                binding.mapTop.setBackgroundColor(AnimUtils.changeAlpha(0xfff5f5f5, (int) (255 * slideOffset)));
            }
        });

        // Only ride queries are issued in this class, so only onRideRouteSearched does any work.
        mRouteSearch.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
            @Override
            public void onBusRouteSearched(BusRouteResult busRouteResult, int code) {

            }

            @Override
            public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int code) {

            }

            @Override
            public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int code) {

            }

            @Override
            public void onRideRouteSearched(RideRouteResult result, int code) {

                // The map is cleared on every result, success or failure. A failed search
                // therefore also removes the previously drawn route and markers. The courier
                // marker goes too, so the next fix draws it again.
                aMap.clear();
                marker = null;
                // 1000 is the search SDK's success code; any other code is shown in a toast after
                // a tab.
                if (code == 1000) {
                    // A null result, a null path list and an empty path list all end in the same
                    // no-route toast.
                    if (result != null && result.getPaths() != null) {
                        if (result.getPaths().size() > 0) {
                            mRideRouteResult = result;
                            // Only the first returned path is drawn; alternatives are ignored.
                            final RidePath ridePath = mRideRouteResult.getPaths()
                                    .get(0);
                            // Reads order, which is already set because the search is only started
                            // from loadOrderInfo after it stores the order.
                            overlay = new OrderDetailOverlay(
                                    OrderDetailActivity.this, aMap, ridePath,
                                    mRideRouteResult.getStartPos(),
                                    mRideRouteResult.getTargetPos(), order.getBusiness_type());
                            overlay.removeFromMap();

                            // The route is added and the camera fitted to it; the map was already
                            // cleared above, so this overlay is the only route shown.
                            overlay.addToMap();
                            overlay.zoomToSpan();
                        } else {
                            ToastUtils.INSTANCE.toast("未找到合理路线");
                        }

                    } else {
                        ToastUtils.INSTANCE.toast("未找到合理路线");
                    }
                } else {
                    ToastUtils.INSTANCE.toast("路线规划失败\t" + code);
                }
            }
        });
    }

    @Override
    protected void fetchData() {

        AndPermission.with(this).runtime()
                .permission(Permission.Group.LOCATION)
                .start();

        presenter.getOrderInfo();
    }

    /**
     * Receives every location fix once tracking starts. The marker and its distance text are built
     * only while marker is null, that is on the first fix and on the first fix after a route
     * result clears the map; other fixes only refresh mLatLng.
     */
    private void addMarker(@NonNull Location location) {

        mLatLng = new LatLng(location.getLatitude(), location.getLongitude());

        if (marker == null) {
            // Created at the fix position with the navi_blue icon; its info window uses the
            // adapter set in initMap.
            marker = aMap.addMarker(new MarkerOptions().position(mLatLng).icon(BitmapDescriptorFactory
                    .fromResource(R.drawable.navi_blue)));

            // 配送中距离店铺或客户
            if (Integer.parseInt(order.getStatus()) <= 4) {

                // Statuses up to 4 measure to the pickup point; with an empty pickup tag the
                // marker is added but no info window opens. A non-numeric status makes parseInt
                // throw.
                if (!TextUtils.isEmpty(order.getGet_tag())) {

                    // Tags hold "lng,lat", so "120.1,30.2" becomes LatLng(30.2, 120.1); a tag
                    // without a comma throws.
                    LatLng latLng = new LatLng(Double.parseDouble(order.getGet_tag().split(",")[1]), Double.parseDouble(order.getGet_tag().split(",")[0]));

                    // Types 2 and 16 with buy_type "1" get a fixed text with no distance;
                    // otherwise type 2 measures to the purchase point, type 16 to the errand
                    // point, and all other types to the pickup point.
                    if (Objects.equal(order.getBusiness_type(), "2") || Objects.equal(order.getBusiness_type(), "16")) {
                        if (Objects.equal(order.getBuy_type(), "1")) {
                            infoWindow.setText("配送员就近购买");
                        } else {

                            if (Objects.equal(order.getBusiness_type(), "2")) {

                                // calculateLineDistance gives the straight-line distance in
                                // metres, which is formatted through calcDistance and
                                // subZeroAndDot before the label is prefixed.
                                infoWindow.setText("距购买点" + CommonUtils.subZeroAndDot(CommonUtils.calcDistance(AMapUtils.calculateLineDistance(mLatLng, latLng))));
                            }

                            if (Objects.equal(order.getBusiness_type(), "16")) {

                                infoWindow.setText("距跑腿点" + CommonUtils.subZeroAndDot(CommonUtils.calcDistance(AMapUtils.calculateLineDistance(mLatLng, latLng))));
                            }
                        }
                    } else {
                        infoWindow.setText("距取货点" + CommonUtils.subZeroAndDot(CommonUtils.calcDistance(AMapUtils.calculateLineDistance(mLatLng, latLng))));
                    }
                    // The text must be set first, since the adapter reads it when the window is
                    // shown.
                    marker.showInfoWindow();
                }

                // 配送中距离客户
            } else if (Integer.parseInt(order.getStatus()) < 6 && !TextUtils.isEmpty(order.getCustomer_tag())) {

                LatLng latLng = new LatLng(Double.parseDouble(order.getCustomer_tag().split(",")[1]), Double.parseDouble(order.getCustomer_tag().split(",")[0]));

                // Errand orders (type 16) label the target as the arrival point, all others as the
                // delivery point.
                if (Objects.equal(order.getBusiness_type(), "16")) {
                    infoWindow.setText("距送达点" + CommonUtils.subZeroAndDot(CommonUtils.calcDistance(AMapUtils.calculateLineDistance(mLatLng, latLng))));
                } else {
                    infoWindow.setText("距送货点" + CommonUtils.subZeroAndDot(CommonUtils.calcDistance(AMapUtils.calculateLineDistance(mLatLng, latLng))));
                }
                marker.showInfoWindow();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs on the first gained focus, when views have been laid out and their positions and
        // heights are real.
        if (hasFocus && !show) {

            show = true;

            DisplayMetrics dm = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
            // getRealMetrics includes the status and navigation bars, which is why the navigation
            // bar height is subtracted below.
            windowManager.getDefaultDisplay().getRealMetrics(dm);
            windowHeight = dm.heightPixels;

            // Window y coordinate of the header's top edge.
            int[] topPosition = new int[2]; //一个int数组用于存储位置信息
            binding.rlHead.getLocationInWindow(topPosition); //获取在当前视图树中的位置
            int top = topPosition[1];

            // Sheet height runs from above the navigation bar up to 36dp above the header's bottom
            // edge, e.g. 2400 − 120 − (80 + 150) + 108 (36dp at 3x) = 2158 px.
            int height = windowHeight - ImmersionBar.getNavigationBarHeight(this) - (top + binding.rlHead.getHeight()) + CommonUtils.dp2px(36);

            ViewGroup.LayoutParams params = binding.bottomSheet.getLayoutParams();
            params.height = height;
            binding.bottomSheet.setLayoutParams(params);
            binding.bottomSheet.requestLayout();

            LinearLayout.LayoutParams lineParams = (LinearLayout.LayoutParams) binding.bottomLine.getLayoutParams();
            // Fixed 77dp gap under the divider line, set in code together with the sheet size.
            lineParams.bottomMargin = CommonUtils.dp2px(77);
            binding.bottomLine.setLayoutParams(lineParams);
            binding.bottomLine.requestLayout();

            // Collapsed height is 178dp plus the measured order-info block, e.g. 534 + 200 = 734
            // px at 3x; clOrderInfo must already be laid out, which first focus ensures.
            behavior.setPeekHeight(CommonUtils.dp2px(178) + binding.clOrderInfo.getHeight());
        }
    }

    /**
     * 初始化AMap对象
     */
    private void initMap() {
        // A new adapter object is created on each call, but it is only attached when the map is
        // first fetched.
        infoWindow = new InfoWindow(this);
        // The guard keeps the map and its settings from being fetched twice if this runs again.
        if (aMap == null) {
            aMap = binding.mapView.getMap();
            aMap.getUiSettings().setZoomControlsEnabled(false);
            aMap.setInfoWindowAdapter(infoWindow);
        }

        // The search needs a context; its listener is attached by initVariables right after this
        // returns.
        mRouteSearch = new RouteSearch(this);
    }

    @Override
    public void loadOrderInfo(Order order) {

        // Stored first, because the click lambdas, addMarker and the route listener read this
        // field rather than the parameter.
        this.order = order;

        // Content and bottom bar are shown and the contact row hidden on every load; statuses 6
        // and 7 swap the bar for the contact row further down.
        binding.scrollView.setVisibility(View.VISIBLE);
        binding.llBottomBar.setVisibility(View.VISIBLE);
        binding.llContact.setVisibility(View.GONE);

        // Taken orders (not statuses 2 or 3) show the mark and navigation buttons and hide fee and
        // distance; statuses 2 and 3 do the opposite.
        if (!order.getStatus().equals("2") && !order.getStatus().equals("3")) {

            binding.llMark.setVisibility(View.VISIBLE);
            binding.llPayFee.setVisibility(View.GONE);

            binding.tvMark.setText(this.order.getOrder_mark());

            // Types 2 and 16 with buy_type "1", which addMarker labels as bought near the courier,
            // have no fixed pickup point, so pickup navigation is hidden.
            if ((Objects.equal(order.getBusiness_type(), "2") || Objects.equal(order.getBusiness_type(), "16")) && Objects.equal(order.getBuy_type(), "1")) {
                binding.btnGetNavigation.setVisibility(View.GONE);
            } else {
                binding.btnGetNavigation.setVisibility(View.VISIBLE);
            }

            // Customer navigation may still be hidden later when need_calc_status is "1".
            binding.btnCustomerNavigation.setVisibility(View.VISIBLE);

            binding.tvDistance.setVisibility(View.GONE);
            binding.tvKm.setVisibility(View.GONE);

        } else {

            binding.llMark.setVisibility(View.GONE);
            binding.llPayFee.setVisibility(View.VISIBLE);

            // need_calc_status "1" means the fee is only known after delivery, so the amount is
            // hidden and a placeholder shown.
            if (this.order.getNeed_calc_status().equals("1")) {
                binding.tvMoney.setVisibility(View.GONE);
                binding.tvPayFee.setText("待送达后计费");
            } else {
                binding.tvPayFee.setText(this.order.getPay_fee());
            }

            binding.btnGetNavigation.setVisibility(View.GONE);
            binding.btnCustomerNavigation.setVisibility(View.GONE);

            binding.tvDistance.setVisibility(View.VISIBLE);
            binding.tvKm.setVisibility(View.VISIBLE);

            // Empty or "-1" distance is shown as unknown; any other string is shown as is.
            if (TextUtils.isEmpty(this.order.getDistance()) || this.order.getDistance().equals("-1")) {
                binding.tvDistance.setText("未知");
            } else {
                binding.tvDistance.setText(this.order.getDistance());
            }
        }

        // Fills the time row per status; statuses without a case, such as 7, leave it untouched.
        switch (order.getStatus()) {

            case "2":
            case "3":

                binding.llPreRemainTime.setVisibility(View.VISIBLE);

                // pre_times above 0 marks a scheduled order, shown with an icon and its time text;
                // otherwise remaining seconds are shown as "within", and zero or less as
                // immediate.
                if (this.order.getPre_times() > 0) {

                    binding.ivPreOrder.setVisibility(View.VISIBLE);
                    binding.tvPreRemainTime.setText(this.order.getPre_times_text() + "前");

                } else {

                    binding.ivPreOrder.setVisibility(View.GONE);

                    if (this.order.getRemain_time() > 0) {
                        binding.tvPreRemainTime.setText(CommonUtils.secondToTime(this.order.getRemain_time()) + "内");
                    } else {
                        binding.tvPreRemainTime.setText("立即");
                    }
                }

                // The customer name stays hidden until the order is taken.
                binding.tvCustomerName.setVisibility(View.GONE);

                // Icon colours mark the active leg: both coloured while open, pickup orange in
                // status 4, pickup grey in statuses 5 and 6.
                binding.tvGetIcon.setBackgroundResource(R.drawable.bg_corner_10dp_orange);
                binding.tvCustomerIcon.setBackgroundResource(R.drawable.bg_corner_10dp_green);

                break;
            case "4":

                binding.llRemainTime.setVisibility(View.VISIBLE);

                // A scheduled order swaps the remaining-time row for the scheduled-time row.
                if (this.order.getPre_times() > 0) {

                    binding.ivPreOrder.setVisibility(View.VISIBLE);

                    binding.llRemainTime.setVisibility(View.GONE);
                    binding.llPreTime.setVisibility(View.VISIBLE);
                    binding.tvPreTime.setText(this.order.getPre_times_text() + "前");

                } else {

                    binding.ivPreOrder.setVisibility(View.GONE);

                    binding.llRemainTime.setVisibility(View.VISIBLE);
                    binding.llPreTime.setVisibility(View.GONE);

                    // Positive remain_time counts down to pickup in orange, negative shows the
                    // overdue time in red, zero hides the label and shows immediate delivery.
                    if (this.order.getRemain_time() > 0) {

                        binding.tvRemainTimeType.setText("取单剩余");
                        binding.tvRemainTime.setTextColor(getResources().getColor(R.color.orange_text));
                        binding.tvRemainTime.setText(CommonUtils.secondToTime(this.order.getRemain_time()));

                    } else if (this.order.getRemain_time() < 0) {

                        binding.tvRemainTimeType.setText("取单超时");
                        binding.tvRemainTime.setTextColor(getResources().getColor(R.color.red_text));
                        // Negative seconds are flipped before formatting, e.g. −90 is shown as
                        // secondToTime(90) in red.
                        binding.tvRemainTime.setText(CommonUtils.secondToTime(this.order.getRemain_time() * (-1)));

                    } else {

                        binding.tvRemainTimeType.setVisibility(View.GONE);
                        binding.tvRemainTime.setTextColor(getResources().getColor(R.color.orange_text));
                        binding.tvRemainTime.setText("立即送达");
                    }

                    // The promised time appears in brackets only when service_time is set.
                    if (TextUtils.isEmpty(order.getService_time())) {
                        binding.tvSendTime.setVisibility(View.GONE);
                    } else {
                        binding.tvSendTime.setVisibility(View.VISIBLE);
                        binding.tvSendTime.setText("(" + order.getService_time() + "前送达)");
                    }
                }

                binding.tvGetIcon.setBackgroundResource(R.drawable.bg_corner_10dp_orange);
                binding.tvCustomerIcon.setBackgroundResource(R.drawable.bg_corner_10dp_darkgrey);
                break;
            case "5":
            {
                // Same layout rules as status 4; only the labels change from pickup countdown to
                // delivery countdown.
                binding.llRemainTime.setVisibility(View.VISIBLE);

                if (this.order.getPre_times() > 0) {

                    binding.ivPreOrder.setVisibility(View.VISIBLE);

                    binding.llRemainTime.setVisibility(View.GONE);
                    binding.llPreTime.setVisibility(View.VISIBLE);
                    binding.tvPreTime.setText(this.order.getPre_times_text() + "前");

                } else {

                    binding.ivPreOrder.setVisibility(View.GONE);

                    binding.llRemainTime.setVisibility(View.VISIBLE);
                    binding.llPreTime.setVisibility(View.GONE);

                    if (this.order.getRemain_time() > 0) {

                        binding.tvRemainTimeType.setText("剩余");
                        binding.tvRemainTime.setTextColor(getResources().getColor(R.color.orange_text));
                        binding.tvRemainTime.setText(CommonUtils.secondToTime(this.order.getRemain_time()));

                    } else if (this.order.getRemain_time() < 0) {

                        binding.tvRemainTimeType.setText("超时");
                        binding.tvRemainTime.setTextColor(getResources().getColor(R.color.red_text));
                        binding.tvRemainTime.setText(CommonUtils.secondToTime(this.order.getRemain_time() * (-1)));

                    } else {

                        binding.tvRemainTimeType.setVisibility(View.GONE);
                        binding.tvRemainTime.setTextColor(getResources().getColor(R.color.orange_text));
                        binding.tvRemainTime.setText("立即送达");
                    }

                    if (TextUtils.isEmpty(order.getService_time())) {
                        binding.tvSendTime.setVisibility(View.GONE);
                    } else {
                        binding.tvSendTime.setVisibility(View.VISIBLE);
                        binding.tvSendTime.setText("(" + order.getService_time() + "前送达)");
                    }
                }

                binding.tvGetIcon.setBackgroundResource(R.drawable.bg_corner_10dp_darkgrey);
                binding.tvCustomerIcon.setBackgroundResource(R.drawable.bg_corner_10dp_green);
            }
            break;
            // A finished order shows the time taken, plus an overtime note only when over_time is
            // above 0.
            case "6":

                binding.llOverTime.setVisibility(View.VISIBLE);
                binding.tvConsume.setText(CommonUtils.secondToTime(this.order.getConsume()));

                if (this.order.getOver_time() > 0) {
                    binding.tvOverTime.setVisibility(View.VISIBLE);
                    binding.tvOverTime.setText(String.format("(超时 %s)", CommonUtils.secondToTime(this.order.getOver_time())));
                } else {
                    binding.tvOverTime.setVisibility(View.GONE);
                }

                binding.tvGetIcon.setBackgroundResource(R.drawable.bg_corner_10dp_darkgrey);
                binding.tvCustomerIcon.setBackgroundResource(R.drawable.bg_corner_10dp_green);
                break;
        }

        // Address and detail address are joined without a separator.
        binding.tvGetAddress.setText(this.order.getGet_address() + this.order.getGet_detail_address());

        // An empty pickup name is replaced by a fixed placeholder.
        binding.tvGetName.setText(TextUtils.isEmpty(this.order.getGet_name()) ? "未命名" : this.order.getGet_name());

        // With the fee pending the customer details are not yet known, so a placeholder is shown
        // and customer navigation is hidden, overriding the earlier visibility.
        if (this.order.getNeed_calc_status().equals("1")) {
            binding.tvCustomerAddress.setText("收货信息待配送员补齐");
            binding.tvCustomerName.setText("");
            binding.btnCustomerNavigation.setVisibility(View.GONE);
        } else {
            binding.tvCustomerAddress.setText(this.order.getCustomer_address() + this.order.getCustomer_detail_address());
            binding.tvCustomerName.setText(this.order.getCustomer_name() + this.order.getCustomer_tel());
        }

        // ext_type "2" adds a badge whose text depends on business type; types 1 and unknown types
        // share one label.
        if (Objects.equal(this.order.getExt_type(), "2")) {

            binding.llSpecial.setVisibility(View.VISIBLE);

            switch (this.order.getBusiness_type()) {
                case "1":
                    binding.tvSpecial.setText("专送");
                    break;
                case "2":
                    binding.tvSpecial.setText("专买");
                    break;
                case "4":
                    binding.tvSpecial.setText("专帮");
                    break;
                default:
                    binding.tvSpecial.setText("专送");
                    break;
            }

        } else {

            binding.llSpecial.setVisibility(View.GONE);
        }

        // Goods info is shown when present, but the next block hides it again for type 16, so that
        // check must stay after this one.
        if (!TextUtils.isEmpty(this.order.getGoods_num_content())) {

            binding.llGoodsInfo.setVisibility(View.VISIBLE);
            binding.tvGoodsInfo.setText(this.order.getGoods_num_content());
        }

        if (Objects.equal(this.order.getBusiness_type(), "16")) {

            binding.llGoodsInfo.setVisibility(View.GONE);

        }

        // The content list is only filled when non-empty; an empty list leaves it as laid out.
        if (!this.order.getOrder_content_arr().isEmpty()) {

            OrderContentAdapter mAdapter = new OrderContentAdapter(this.order.getOrder_content_arr());
            binding.rvOrderContent.setVisibility(View.VISIBLE);
            binding.rvOrderContent.setAdapter(mAdapter);
        }

        // Requirements are joined with "、", e.g. ["A", "B"] becomes "A、B".
        if (this.order.getSpecial_transport().isEmpty()) {

            binding.llSpecialTransport.setVisibility(View.GONE);
        } else {

            binding.llSpecialTransport.setVisibility(View.VISIBLE);
            String special = Joiner.on("、").join(this.order.getSpecial_transport());
            binding.tvSpecialTransport.setText("特殊配送要求：" + special);
        }

        if (!TextUtils.isEmpty(this.order.getOrder_note())) {

            binding.llOrderNote.setVisibility(View.VISIBLE);
            binding.tvOrderNote.setText(this.order.getOrder_note());
        }

        if (!TextUtils.isEmpty(this.order.getAppend_order_note())) {

            binding.llAppendOrderNote.setVisibility(View.VISIBLE);
            binding.tvAppendOrderNote.setText(this.order.getAppend_order_note());

        }

        // Plain string comparison: only exactly "0" hides the row, so "0.00" would still show it.
        if (this.order.getNeed_pay_price().equals("0")) {

            binding.llNeedPay.setVisibility(View.GONE);
        } else {

            binding.llNeedPay.setVisibility(View.VISIBLE);
            binding.tvNeedPay.setText("¥" + this.order.getNeed_pay_price());
        }

        if (this.order.getNeed_calc_status().equals("1")) {
            binding.tvOrderPayFeeDry.setText("待送达后计费");
            binding.tvOrderPayFee.setText("待送达后计费");
        } else {
            // Base fee is pay_fee minus courier_tip minus courier_premium via Arith.sub, e.g. 15 −
            // 2 − 1 = 12, formatted through subZeroAndDot.
            binding.tvOrderPayFeeDry.setText("¥" + CommonUtils.subZeroAndDot(Arith.sub(Arith.sub(this.order.getPay_fee(), this.order.getCourier_tip()), this.order.getCourier_premium())));
            binding.tvOrderPayFee.setText("¥" + this.order.getPay_fee());
        }

        // The tip is always shown, even when it is zero.
        binding.tvOrderTip.setText("¥" + this.order.getCourier_tip());

        // The premium row hides only for the exact string "0".
        if (this.order.getCourier_premium().equals("0")) {

            binding.llCourierPremium.setVisibility(View.GONE);
        } else {

            binding.llCourierPremium.setVisibility(View.VISIBLE);
            binding.tvCourierPremium.setText("¥" + this.order.getCourier_premium());
        }

        if (!TextUtils.isEmpty(order.getOrder_from())) {

            binding.llOrderFrom.setVisibility(View.VISIBLE);
            binding.tvOrderFrom.setText(order.getOrder_from());
        }

        if (!TextUtils.isEmpty(order.getOrder_mark())) {

            binding.llOrderMark.setVisibility(View.VISIBLE);
            // The mark is shown with a leading "#".
            binding.tvOrderMark.setText("#" + order.getOrder_mark());
        }

        if (!TextUtils.isEmpty(order.getTrade_no())) {

            binding.llTradeNo.setVisibility(View.VISIBLE);
            binding.tvTradeNo.setText(this.order.getTrade_no());
        }

        if (!TextUtils.isEmpty(this.order.getOrder_time())) {

            binding.llCreateTime.setVisibility(View.VISIBLE);
            binding.tvCreateTime.setText(this.order.getOrder_time());
        }

        // Each of the four photo sets gets its own horizontal list, shown only when it has
        // entries.
        if (!order.getPhotos().isEmpty()) {

            binding.llPhoto.setVisibility(View.VISIBLE);

            ImageAdapter adapter = new ImageAdapter(this, order.getPhotos());
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            binding.rvPhotos.setLayoutManager(layoutManager);
            binding.rvPhotos.setAdapter(adapter);
        }

        if (!order.getAppend_order_photo().isEmpty()) {

            binding.llAppendPhoto.setVisibility(View.VISIBLE);

            ImageAdapter adapter = new ImageAdapter(this, order.getAppend_order_photo());
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            binding.rvAppendPhotos.setLayoutManager(layoutManager);
            binding.rvAppendPhotos.setAdapter(adapter);
        }

        if (!order.getLeave_picture_proof().isEmpty()) {

            binding.llLeavePictureUrls.setVisibility(View.VISIBLE);

            ImageAdapter adapter = new ImageAdapter(this, order.getLeave_picture_proof());
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            binding.rvLeavePictureUrls.setLayoutManager(layoutManager);
            binding.rvLeavePictureUrls.setAdapter(adapter);
        }

        if (!order.getPicture_proof().isEmpty()) {

            binding.llPictureProof.setVisibility(View.VISIBLE);

            ImageAdapter adapter = new ImageAdapter(this, order.getPicture_proof());
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            binding.rvPictureProof.setLayoutManager(layoutManager);
            binding.rvPictureProof.setAdapter(adapter);
        }

        // The progress log exists only once the order is taken, i.e. not in statuses 2 and 3.
        if (!order.getStatus().equals("2") && !order.getStatus().equals("3")) {

            binding.llOrderLog.setVisibility(View.VISIBLE);

            // The third step is labelled purchase for type 2, errand for type 16 and pickup
            // otherwise.
            if (Objects.equal(order.getBusiness_type(), "1")) {

                binding.tvTimeDesc3.setText("取单");

            } else if (Objects.equal(order.getBusiness_type(), "2")) {

                binding.tvTimeDesc3.setText("购买");

            } else if (Objects.equal(order.getBusiness_type(), "16")) {

                binding.tvTimeDesc3.setText("跑腿");

            } else {
                binding.tvTimeDesc3.setText("取单");
            }


            // Errand orders end in completion, all others in delivery.
            if (Objects.equal(order.getBusiness_type(), "16")) {

                binding.tvTimeDesc4.setText("完成");

            } else {
                binding.tvTimeDesc4.setText("送达");
            }

            if (TextUtils.isEmpty(order.getService_time())) {
                binding.tvServiceTime.setVisibility(View.GONE);
            } else {
                binding.tvServiceTime.setVisibility(View.VISIBLE);
                binding.tvServiceTime.setText(order.getService_time() + "前");
            }

            // Entries fill fixed slots by progress_status; statuses 1 and 2 share slot one with
            // different labels, so the later entry wins. substring(11, 16) of "yyyy-MM-dd
            // HH:mm:ss" is "HH:mm", and a shorter string throws.
            for (Order.OrderLog log : order.getOrder_log()) {

                if (log.getProgress_status().equals("1")) {
                    binding.tvTimeDesc1.setText("抢单");
                    binding.tvTime1.setText(log.getTime().substring(11, 16));
                }

                if (log.getProgress_status().equals("2")) {
                    binding.tvTimeDesc1.setText("接单");
                    binding.tvTime1.setText(log.getTime().substring(11, 16));
                }

                if (log.getProgress_status().equals("3")) {
                    binding.tvTime2.setText(log.getTime().substring(11, 16));
                }

                if (log.getProgress_status().equals("4")) {
                    binding.tvTime3.setText(log.getTime().substring(11, 16));
                }

                if (log.getProgress_status().equals("5")) {
                    binding.tvTime4.setText(log.getTime().substring(11, 16));
                }
            }

        } else {

            binding.llOrderLog.setVisibility(View.GONE);
        }

        // Only orders whose developer id equals this literal show the source image and the
        // external order number.
        if (Objects.equal(order.getDeveloper_id(), "1000000")) {

            binding.ivOrderFromImg.setVisibility(View.VISIBLE);

            binding.llOrderNo.setVisibility(View.VISIBLE);
            binding.tvOrderNo.setText(order.getOrder_no());
            ImageLoader.loadImageFromHttp(this, order.getOrder_from_img(), R.drawable.ic_loading, binding.ivOrderFromImg);
        } else {
            binding.ivOrderFromImg.setVisibility(View.GONE);
            binding.llOrderNo.setVisibility(View.GONE);
        }

        // Type 2 shows the shopping list and predicted price, with a market-price note when the
        // price is empty; type 16 shows scene name and content; other types hide all three rows.
        if (Objects.equal(order.getBusiness_type(), "2")) {

            binding.llOrderContent.setVisibility(View.VISIBLE);
            binding.llPredictPrice.setVisibility(View.VISIBLE);
            binding.llPredictPriceTips.setVisibility(View.VISIBLE);

            binding.tvOrderContent.setText("购买：" + order.getOrder_content());
            binding.tvPredictPrice.setText(TextUtils.isEmpty(order.getPredict_price()) ? "参考市场价购买" : "¥" + order.getPredict_price());

            binding.tvGetIcon.setText("购");
        } else if (Objects.equal(order.getBusiness_type(), "16")) {

            binding.llOrderContent.setVisibility(View.VISIBLE);
            binding.tvOrderContent.setText(order.getScene_name() + "：" + order.getOrder_content());

            binding.llPredictPrice.setVisibility(View.GONE);
            binding.llPredictPriceTips.setVisibility(View.GONE);

            binding.tvGetIcon.setText("帮");
        } else {
            binding.llOrderContent.setVisibility(View.GONE);
            binding.llPredictPrice.setVisibility(View.GONE);
            binding.llPredictPriceTips.setVisibility(View.GONE);

            binding.tvGetIcon.setText("取");
        }

        switch (order.getStatus()) {
            // While count_down is above 0 both buttons are disabled and show the seconds with no
            // action bound; grabCountDown binds the grab action once the countdown is empty or
            // zero. A non-numeric count_down makes parseLong throw.
            case "2"://抢单
            {
                //抢单倒计时
                if (!TextUtils.isEmpty(order.getCount_down()) && Long.parseLong(order.getCount_down()) > 0) {

                    binding.swipeBtn.setText("抢单(" + this.order.getCount_down() + "s)");
                    binding.btnMain.setText("抢单(" + this.order.getCount_down() + "s)");

                    OrderButtonStyleHelper.setOrderMaterialButtonStyle(this, binding.btnMain, OrderButtonStyleHelper.StyleType.DISABLE);
                    OrderButtonStyleHelper.setOrderSwipeButtonStyle(this, binding.swipeBtn, OrderButtonStyleHelper.StyleType.DISABLE);

                } else {

                    binding.swipeBtn.setText("抢单");
                    binding.btnMain.setText("抢单");

                    OrderButtonStyleHelper.setOrderMaterialButtonStyle(this, binding.btnMain, OrderButtonStyleHelper.StyleType.GRAB_ACCEPT);
                    OrderButtonStyleHelper.setOrderSwipeButtonStyle(this, binding.swipeBtn, OrderButtonStyleHelper.StyleType.GRAB_ACCEPT);

                    binding.swipeBtn.setOnActiveListener(() -> {
                        presenter.grabOrder(this.order);
                    });

                    binding.btnMain.setOnClickListener(v -> {
                        presenter.grabOrder(this.order);
                    });
                }

                OrderButtonStyleHelper.setSlideButton(binding.btnMain, binding.swipeBtn, OrderButtonStyleHelper.SlideStatus.SlideButton0);
            }
            break;
            // Unlike grabbing, accepting stays enabled during its countdown, and a refuse link is
            // shown.
            case "3"://接单倒计时
            {
                if (!TextUtils.isEmpty(order.getAccept_count_down()) && Long.parseLong(order.getAccept_count_down()) > 0) {

                    binding.swipeBtn.setText("接单(" + order.getAccept_count_down() + "s)");
                    binding.btnMain.setText("接单(" + order.getAccept_count_down() + "s)");

                } else {

                    binding.swipeBtn.setText("接单");
                    binding.btnMain.setText("接单");
                }

                OrderButtonStyleHelper.setOrderMaterialButtonStyle(this, binding.btnMain, OrderButtonStyleHelper.StyleType.GRAB_ACCEPT);
                OrderButtonStyleHelper.setOrderSwipeButtonStyle(this, binding.swipeBtn, OrderButtonStyleHelper.StyleType.GRAB_ACCEPT);
                binding.tvRefuse.setVisibility(View.VISIBLE);

                binding.swipeBtn.setOnActiveListener(() -> {
                    presenter.acceptOrder(this.order);
                });

                binding.btnMain.setOnClickListener(v -> {
                    presenter.acceptOrder(this.order);
                });

                binding.tvRefuse.setOnClickListener(v -> {
                    presenter.denyOrder(this.order);
                });

                OrderButtonStyleHelper.setSlideButton(binding.btnMain, binding.swipeBtn, OrderButtonStyleHelper.SlideStatus.SlideButton0);
            }
            break;
            // arrive_times above 0 means the courier has already arrived, so the main action
            // becomes leaving for delivery, styled as bought for type 2; otherwise it reports
            // arrival.
            case "4"://待取货
            {
                if (order.getArrive_times() > 0) {

                    if (Objects.equal(order.getBusiness_type(), "2")) {

                        OrderButtonStyleHelper.setOrderMaterialButtonStyle(this, binding.btnMain, OrderButtonStyleHelper.StyleType.BOUGHT);
                        OrderButtonStyleHelper.setOrderSwipeButtonStyle(this, binding.swipeBtn, OrderButtonStyleHelper.StyleType.BOUGHT);

                    } else {

                        OrderButtonStyleHelper.setOrderMaterialButtonStyle(this, binding.btnMain, OrderButtonStyleHelper.StyleType.LEAVE);
                        OrderButtonStyleHelper.setOrderSwipeButtonStyle(this, binding.swipeBtn, OrderButtonStyleHelper.StyleType.LEAVE);
                    }

                    binding.swipeBtn.setOnActiveListener(() -> {
                        presenter.leaveSendOrder(this.order);
                    });

                    binding.btnMain.setOnClickListener(v -> {
                        presenter.leaveSendOrder(this.order);
                    });


                } else {

                    OrderButtonStyleHelper.setOrderMaterialButtonStyle(this, binding.btnMain, OrderButtonStyleHelper.StyleType.ARRIVE);
                    OrderButtonStyleHelper.setOrderSwipeButtonStyle(this, binding.swipeBtn, OrderButtonStyleHelper.StyleType.ARRIVE);

                    binding.swipeBtn.setOnActiveListener(() -> {
                        presenter.arriveOrder(this.order);
                    });

                    binding.btnMain.setOnClickListener(v -> {
                        presenter.arriveOrder(this.order);
                    });
                }

                // Taken orders get contact and abnormal-report actions; the abnormal screen
                // receives the whole order.
                binding.llButtons.setVisibility(View.VISIBLE);
                binding.tvContact.setOnClickListener(v -> contact(this.order));
                binding.tvAbnormal.setOnClickListener(v -> startActivity(new Intent(this, MakeAbnormalActivity.class).putExtra("order", this.order)));

                OrderButtonStyleHelper.setSlideButton(binding.btnMain, binding.swipeBtn, OrderButtonStyleHelper.SlideStatus.SlideButton1);

                // The transfer button is hidden only when the user's transfer settings for courier
                // and group are both "-1".
                if (Objects.equal(GlobalVariables.INSTANCE.getUser().getTransfer().getTransfer_courier(), "-1")
                        && Objects.equal(GlobalVariables.INSTANCE.getUser().getTransfer().getTransfer_group(), "-1")) {

                    binding.btnAction.setVisibility(View.GONE);

                } else {


                    binding.btnAction.setVisibility(View.VISIBLE);

                    binding.btnAction.setText("转单");

                    binding.btnAction.setOnClickListener(v -> transferOrder());
                }
            }

            break;
            // Awaiting delivery, both buttons complete the order through the presenter.
            case "5"://待送达
            {
                OrderButtonStyleHelper.setOrderMaterialButtonStyle(this, binding.btnMain, OrderButtonStyleHelper.StyleType.OVER);
                OrderButtonStyleHelper.setOrderSwipeButtonStyle(this, binding.swipeBtn, OrderButtonStyleHelper.StyleType.OVER);

                binding.swipeBtn.setOnActiveListener(() -> {
                    presenter.overOrder(this.order);
                });

                binding.btnMain.setOnClickListener(v -> {
                    presenter.overOrder(this.order);
                });

                binding.llButtons.setVisibility(View.VISIBLE);
                binding.tvContact.setOnClickListener(v -> contact(this.order));
                binding.tvAbnormal.setOnClickListener(v -> startActivity(new Intent(this, MakeAbnormalActivity.class).putExtra("order", this.order)));
                OrderButtonStyleHelper.setSlideButton(binding.btnMain, binding.swipeBtn, OrderButtonStyleHelper.SlideStatus.SlideButton2);
            }

            break;
            // Finished orders drop the bottom bar and offer only the contact row.
            case "6"://订单完成
            case "7":
            {
                binding.llBottomBar.setVisibility(View.GONE);

                binding.llContact.setVisibility(View.VISIBLE);
                binding.llContact.setOnClickListener(v -> contact(this.order));

            }

            break;
            default:
                break;
        }

        // Errand orders never offer an abnormal report, whatever their status.
        if (Objects.equal(order.getBusiness_type(), "16")) {
            binding.tvAbnormal.setVisibility(View.GONE);
        }

        // While a transfer is open the normal buttons are hidden; the owner sees either the
        // countdown panel or the failed panel, others see an accept button.
        if (Objects.equal(order.getTransfer().getIs_transfer(), "1")) {

            binding.llNormalButton.setVisibility(View.GONE);

            if (Objects.equal(order.getTransfer().getIs_own_order(), "1")) {

                // The finish-transfer button is not wired here; transferCountDown wires it on its
                // ticks. An empty or non-numeric count_down makes parseLong throw.
                if (Long.parseLong(order.getTransfer().getCount_down()) > 0) {
                    binding.llTransfer.setVisibility(View.VISIBLE);
                } else {

                    binding.llTransferFail.setVisibility(View.VISIBLE);
                    binding.btnTransferFail.setOnClickListener(v -> transferFail(this.order));
                }

            } else {

                binding.btnAcceptTransferOrder.setVisibility(View.VISIBLE);

                // The accept button is live only while seconds remain; afterwards it is disabled
                // with an ended message.
                if (!TextUtils.isEmpty(order.getTransfer().getCount_down()) && Long.parseLong(order.getTransfer().getCount_down()) > 0) {

                    OrderButtonStyleHelper.setOrderMaterialButtonStyle(this, binding.btnAcceptTransferOrder, OrderButtonStyleHelper.StyleType.TRANSFER);
                    binding.btnAcceptTransferOrder.setText("接受转单（" + order.getTransfer().getCount_down() + "s）");
                    binding.btnAcceptTransferOrder.setOnClickListener(v -> acceptTransferOrder(this.order));

                } else {

                    OrderButtonStyleHelper.setOrderMaterialButtonStyle(this, binding.btnAcceptTransferOrder, OrderButtonStyleHelper.StyleType.DISABLE);
                    binding.btnAcceptTransferOrder.setText("转单求助已结束");
                }
            }
        }

        if (!this.order.getAbnormal_info().isEmpty()) {

            AbnormalInfoAdapter adapter = new AbnormalInfoAdapter(this, this.order.getAbnormal_info());
            binding.rvAbnormal.setAdapter(adapter);
        }

        // Both navigation buttons open the route screen with the whole order; "getOrCustomer" is 0
        // for the pickup button and 1 for the customer button.
        binding.btnGetNavigation.setOnClickListener(v -> {

            Intent intent = new Intent(this, RouteSearchActivity.class);
            intent.putExtra("getOrCustomer", 0);
            intent.putExtra("order", this.order);
            startActivity(intent);
        });

        binding.btnCustomerNavigation.setOnClickListener(v -> {

            Intent intent = new Intent(this, RouteSearchActivity.class);
            intent.putExtra("getOrCustomer", 1);
            intent.putExtra("order", this.order);
            startActivity(intent);
        });

        // The offline payment button appears only for pay_type 2 with pay_status "1".
        if (order.getPay_type() == 2 && order.getPay_status().equals("1")) {

            binding.btnPayOffline.setVisibility(View.VISIBLE);
            binding.btnPayOffline.setOnClickListener(v -> payOffline());
        } else {

            binding.btnPayOffline.setVisibility(View.GONE);
        }

        // Every load collapses the sheet and scrolls its content back to the top.
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        binding.scrollView.scrollTo(0, 0);

        // Route planning runs last, after this.order is stored, since its listeners read the
        // field.
        calculateRideRoute();
    }

    @Override
    public void transferCountDown(Order order) {

        // Called with an updated order on transfer countdown ticks; nothing happens unless a
        // transfer is open.
        if (Objects.equal(order.getTransfer().getIs_transfer(), "1")) {

            if (Objects.equal(order.getTransfer().getIs_own_order(), "1")) {

                if (Long.parseLong(order.getTransfer().getCount_down()) > 0) {

                    binding.llTransfer.setVisibility(View.VISIBLE);
                    binding.llTransferFail.setVisibility(View.GONE);

                    binding.tvTransferCountDown.setText("（" + order.getTransfer().getCount_down() + "s）");
                    // The finish-transfer button is bound here, re-bound on each tick to the
                    // latest order.
                    binding.btnFinishTransfer.setOnClickListener(v -> finishTransferOrder(order));

                } else {

                    binding.llTransfer.setVisibility(View.GONE);
                    binding.llTransferFail.setVisibility(View.VISIBLE);
                    binding.btnTransferFail.setOnClickListener(v -> transferFail(order));
                }

            } else {

                if (!TextUtils.isEmpty(order.getTransfer().getCount_down()) && Long.parseLong(order.getTransfer().getCount_down()) > 0) {

                    OrderButtonStyleHelper.setOrderMaterialButtonStyle(this, binding.btnAcceptTransferOrder, OrderButtonStyleHelper.StyleType.TRANSFER);
                    binding.btnAcceptTransferOrder.setText("接受转单（" + order.getTransfer().getCount_down() + "s）");
                    binding.btnAcceptTransferOrder.setOnClickListener(v -> acceptTransferOrder(order));

                } else {

                    OrderButtonStyleHelper.setOrderMaterialButtonStyle(this, binding.btnAcceptTransferOrder, OrderButtonStyleHelper.StyleType.DISABLE);
                    binding.btnAcceptTransferOrder.setText("转单求助已结束");
                    // For someone else's transfer an expired countdown closes the screen.
                    finish();
                }
            }
        }
    }

    @Override
    public void grabCountDown(Order order) {

        // Acts only while the given order is still in status 2; once the countdown is empty or
        // zero both buttons switch to the enabled style and get the grab action.
        if (Objects.equal(order.getStatus(), "2")) {

            //抢单倒计时
            if (!TextUtils.isEmpty(order.getCount_down()) && Long.parseLong(order.getCount_down()) > 0) {

                binding.swipeBtn.setText("抢单(" + order.getCount_down() + "s)");
                binding.btnMain.setText("抢单(" + order.getCount_down() + "s)");

                OrderButtonStyleHelper.setOrderMaterialButtonStyle(this, binding.btnMain, OrderButtonStyleHelper.StyleType.DISABLE);
                OrderButtonStyleHelper.setOrderSwipeButtonStyle(this, binding.swipeBtn, OrderButtonStyleHelper.StyleType.DISABLE);

            } else {

                binding.swipeBtn.setText("抢单");
                binding.btnMain.setText("抢单");

                OrderButtonStyleHelper.setOrderMaterialButtonStyle(this, binding.btnMain, OrderButtonStyleHelper.StyleType.GRAB_ACCEPT);
                OrderButtonStyleHelper.setOrderSwipeButtonStyle(this, binding.swipeBtn, OrderButtonStyleHelper.StyleType.GRAB_ACCEPT);

                binding.swipeBtn.setOnActiveListener(() -> {
                    presenter.grabOrder(order);
                });

                binding.btnMain.setOnClickListener(v -> {
                    presenter.grabOrder(order);
                });
            }
        }
    }

    @Override
    public void acceptCountDown(Order order) {

        // When the accept countdown ends the labels reset and the screen closes.
        if (Objects.equal(order.getStatus(), "3")) {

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
     * 骑行路径规划
     */
    private void calculateRideRoute() {

        // Without a customer tag, or a pickup tag (an order bought nearby has none), no route can
        // be planned. The map then only tracks the courier and re-centres at zoom 16 on every fix.
        if (TextUtils.isEmpty(order.getCustomer_tag()) || TextUtils.isEmpty(order.getGet_tag())) {

            // Tracking without a route: the SDK's own location dot is hidden and the custom marker
            // from addMarker is drawn instead, with the camera following each fix.
            MyLocationStyle myLocationStyle = new MyLocationStyle();
            myLocationStyle.myLocationType(0);
            myLocationStyle.showMyLocation(false);
            aMap.setMyLocationStyle(myLocationStyle);
            aMap.setMyLocationEnabled(true);
            aMap.setOnMyLocationChangeListener(location -> {

                addMarker(location);

                aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(location.getLatitude(), location.getLongitude()), 16, 0, 0)));
            });

            return;
        }

        // Tags are stored as "lng,lat", so index 1 is latitude and index 0 is longitude. A tag
        // without a comma or with non-numeric parts throws here.
        LatLonPoint mStartPoint = new LatLonPoint(Double.parseDouble(order.getGet_tag().split(",")[1]), Double.parseDouble(order.getGet_tag().split(",")[0]));

        // The customer tag is parsed like the pickup tag, as "lng,lat".
        LatLonPoint mEndPoint = new LatLonPoint(Double.parseDouble(order.getCustomer_tag().split(",")[1]), Double.parseDouble(order.getCustomer_tag().split(",")[0]));

        RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(mStartPoint, mEndPoint);
        RouteSearch.RideRouteQuery mRideQuery = new RouteSearch.RideRouteQuery(fromAndTo);

        // The search is asynchronous; its result lands in the listener set in initVariables.
        mRouteSearch.calculateRideRouteAsyn(mRideQuery);

        // Tracking starts 1000 ms later on the main handler; each call to loadOrderInfo posts
        // another such task, and onDestroy removes pending ones.
        mHandler.postDelayed(() -> {

            MyLocationStyle myLocationStyle = new MyLocationStyle();
            myLocationStyle.myLocationType(0);
            myLocationStyle.showMyLocation(false);
            aMap.setMyLocationStyle(myLocationStyle);
            aMap.setMyLocationEnabled(true);
            // Here fixes only update the marker; the camera is left on the route fitted by the
            // result.
            aMap.setOnMyLocationChangeListener(this::addMarker);

        }, 1000);
    }

    private void transferOrder() {

        // The first dialog offers transfer to a chosen courier or transfer to all.
        transferOrderDialog = TransferOrderDialog.newInstance(null);

        transferOrderDialog.setITransferClick(new TransferOrderDialog.ITransferClick() {
            @Override
            public void transferCourier() {

                Bundle bundle = new Bundle();
                bundle.putString("order_id", order_id);

                TransferCouriersDialog transferCouriersDialog = TransferCouriersDialog.newInstance(bundle);

                // A completed courier transfer closes this screen; the choice dialog is dismissed
                // once the courier dialog is shown.
                transferCouriersDialog.setITransferCourier(() -> finish());
                transferCouriersDialog.show(getSupportFragmentManager(), "TransferCouriersDialog");

                dismissTransferDialog();
            }

            @Override
            public void transferAll() {

                // The all-couriers path is handled by the presenter; the dialog can be closed
                // through dismissTransferDialog.
                presenter.transferAll();
            }
        });

        transferOrderDialog.show(getSupportFragmentManager(), "TransferOrderDialog");
    }

    @Override
    public void dismissTransferDialog() {

        // Dismissing only a visible dialog avoids touching one that was never shown or has already
        // closed.
        if (transferOrderDialog != null && transferOrderDialog.isVisible()) {
            transferOrderDialog.dismiss();
        }
    }

    @Override
    public void showPicCertificateDialog(Order order) {

        Bundle bundle = new Bundle();
        bundle.putString("order_id", order.getOrder_id());
        bundle.putString("business_type", order.getBusiness_type());
        // "from" is 0 for status 5 and 1 otherwise, matching the action chosen on confirm.
        bundle.putInt("from", Objects.equal(order.getStatus(), "5") ? 0 : 1);

        picCertificateDialog = PicCertificateDialog.newInstance(bundle);

        // The captured order decides the action: status 5 sends the order, any other status leaves
        // for delivery, both with the flag false.
        picCertificateDialog.setIPicCertificate(() -> {

            if (Objects.equal(order.getStatus(), "5")) {

                presenter.sendOrder(order, false);

            } else {

                presenter.leaveSendOrder(order, false);
            }
        });

        picCertificateDialog.show(getSupportFragmentManager(), "PicCertificateDialog");
    }

    @Override
    public void showReceiptCodeDialog(Order order) {

        Bundle bundle = new Bundle();
        bundle.putSerializable("order", order);

        receiptCodeDialog = ReceiptCodeDialog.newInstance(bundle);
        // This activity receives the dialog's confirm and voice callbacks.
        receiptCodeDialog.setIReceiptClick(this);
        receiptCodeDialog.show(getSupportFragmentManager(), "ReceiptCodeDialog");
    }

    @Override
    public void onConfirm(Order order, String code) {

        presenter.receiptCodeConfirm(order, code, false);
    }

    @Override
    public void setReceiptCodeDialogErrorMessage(String message) {

        // Assumes showReceiptCodeDialog ran first; before that the field is null.
        receiptCodeDialog.setErrorMessage(message);
    }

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
     * 接受转单
     */
    private void acceptTransferOrder(Order order) {

        // Asks for confirmation; confirm calls the presenter then dismisses, cancel only
        // dismisses.
        new SimpleDialog.Builder()
                .setTitle("接受转单")
                .setMessage("是否确认接受该转单求助订单？")
                .setPositiveButton("确认", simpleDialog -> {

                    presenter.acceptTransferOrder(order);

                    simpleDialog.dismiss();

                }).setNegativeButton("取消", simpleDialog -> {
                    simpleDialog.dismiss();
                }).show(this);
    }

    /**
     * 结束转单
     */
    private void finishTransferOrder(Order order) {

        // Confirmation before ending a transfer, which per the message leaves the courier to keep
        // delivering.
        new SimpleDialog.Builder()
                .setTitle("结束转单")
                .setMessage("是否结束转单，结束将转单失败，需要继续配送")
                .setPositiveButton("确认结束", simpleDialog -> {

                    presenter.finishTransferOrder(order);

                    simpleDialog.dismiss();

                }).setNegativeButton("取消", simpleDialog -> {
                    simpleDialog.dismiss();
                }).show(this);
    }

    /**
     * 转单失败
     */
    private void transferFail(Order order) {

        // The failed-transfer button ends the transfer with the same presenter call but without a
        // confirmation dialog.
        presenter.finishTransferOrder(order);
    }

    private void contact(Order order) {

        // Labels and numbers are filled in parallel so a menu index maps to the matching phone;
        // empty numbers are skipped, e.g. with only a customer number, index 0 calls the customer.
        List<String> contact = new ArrayList<>();
        List<String> phones = new ArrayList<>();

        if (!TextUtils.isEmpty(order.getGet_tel())) {
            contact.add("联系商家：" + order.getGet_tel());
            phones.add(order.getGet_tel());
        }

        if (!TextUtils.isEmpty(order.getCustomer_tel())) {
            contact.add("联系顾客：" + order.getCustomer_tel());
            phones.add(order.getCustomer_tel());
        }

        BottomMenu.show(this, contact, (text, index) -> CommonUtils.call(this, phones.get(index)));
    }

    public void payOffline() {
        Bundle bundle = new Bundle();
        // Takes the id from the presenter's order rather than this activity's field.
        bundle.putString("order_id", presenter.getOrder().getOrder_id());
        PayOfflineDialog dialog = PayOfflineDialog.Companion.newInstance(bundle);
        dialog.show(getSupportFragmentManager(), null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 1 closes this screen; other results are
        // ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                finish();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getOrderInfo(MessageEvent event) {

        // Events other than GET_ORDER_DETAIL are ignored; a match repeats the fetch from
        // fetchData.
        if (event.action.equals(EventAction.GET_ORDER_DETAIL)) {
            presenter.getOrderInfo();
        }
    }

    @Override
    protected void onDestroy() {
        // The presenter is released first, then pending map work, the map and the event
        // subscription, before the base teardown.
        presenter.destroy();
        // The delayed start of location tracking must not touch the destroyed map.
        mHandler.removeCallbacksAndMessages(null);

        // The map view is destroyed before EventBus unregistration and the base teardown.
        binding.mapView.onDestroy();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Map rendering resumes with the activity.
        binding.mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Map rendering pauses with the activity.
        binding.mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map view stores its own state in the same bundle.
        binding.mapView.onSaveInstanceState(outState);
    }
}
