/*
 * Lets a courier fill in the missing delivery details of an order: customer name, phone, actual
 * price, goods type and weight, and a delivery spot taken from the device location on an AMap map.
 * Text watchers and the goods picker copy input into string fields. Each location fix is reverse
 * geocoded into address and tag. Price edits, goods picks and geocode results all call
 * calcOrderFee, which shows the server's pay fee and distance. Confirming runs confirm, then
 * possibly a photo proof dialog, then sendOrder; server codes there can open the receipt code
 * dialog (answered through onConfirm) or the offline payment dialog (which leads to overOrder).
 */
package com.velvefen.courier.ui.addOrderInfo;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.google.common.base.Objects;
import com.velvefen.courier.R;
import com.velvefen.courier.base.BaseActivity;
import com.velvefen.courier.databinding.AddOrderInfoActivityBinding;
import com.velvefen.courier.global.GlobalVariables;
import com.velvefen.courier.listener.AfterTextChangedListener;
import com.velvefen.courier.model.EmptyData;
import com.velvefen.courier.model.GoodsInfo;
import com.velvefen.courier.model.Order;
import com.velvefen.courier.network.RetrofitWrap;
import com.velvefen.courier.network.exception.NetErrorException;
import com.velvefen.courier.network.observers.ApiSubscriber;
import com.velvefen.courier.ui.dialog.PayOfflineDialog;
import com.velvefen.courier.ui.dialog.PicCertificateDialog;
import com.velvefen.courier.ui.dialog.ReceiptCodeDialog;
import com.velvefen.courier.ui.dialog.SimpleDialog;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class AddOrderInfoActivity extends BaseActivity<AddOrderInfoActivityBinding> implements View.OnClickListener, ReceiptCodeDialog.IReceiptCodeClick {

    private int from;
    /**
     * Read from the "order" intent extra in initVariables; supplies the order id, any preset
     * goods, customer data, business type and status.
     */
    private Order order;
    /**
     * Copied from order in initVariables and sent with every fee, reason and delivery request
     * here.
     */
    private String order_id = "";
    /**
     * Mirrors the real price input through its text watcher; an empty value clears the fee display
     * instead of asking the server.
     */
    private String order_price = "";
    /**
     * Set only in a successful reverse geocode callback, longitude first, e.g. "116.4,39.9"; stays
     * empty until then, so early fee requests send an empty location.
     */
    private String tag = ""; // 位置经纬度
    /**
     * Formatted address from the last successful reverse geocode; sent with the delivery request.
     */
    private String address = "";
    private String name = "";
    private String tel = "";
    /**
     * Either preset from the order or set by the goods picker; weight holds the bare number, e.g.
     * "2" and not "2kg".
     */
    private String item_id = "";
    private String weight = "";

    /**
     * Last device position, written by getWeiZhi and read later by the geocode callback and the
     * delayed pin placement, so both use whatever position is current when they run.
     */
    private LatLng latLng;
    /**
     * Replaced on each pin placement, because aMap.clear removes the previous pin first.
     */
    Marker screenMarker = null;
    /**
     * Null until getGoodsList succeeds; createGoodsPickerDialog reads it, and so does the picker's
     * select callback.
     */
    private GoodsInfo goodsInfo;
    /**
     * Null until the goods list has loaded; onClick uses null to decide between showing the picker
     * and fetching the list again.
     */
    private OptionsPickerView pickerViewGoods;

    /**
     * Built on the thread that creates the activity and shared by the debounced fee request and
     * the delayed pin placement; onDestroy drops both.
     */
    private Handler handler = new Handler();
    /**
     * Kept as one instance so the price watcher can cancel the pending call before posting a new
     * one.
     */
    private Runnable runnable = () -> calcOrderFee();

    /**
     * Obtained once in initMap and used for camera moves, pins and location setup.
     */
    private AMap aMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // binding is used right after super returns, so the base class must have set it up by
        // then.
        super.onCreate(savedInstanceState);
        // MapView needs each activity lifecycle call forwarded; the other lifecycle methods below
        // do the same.
        binding.mapView.onCreate(savedInstanceState);
    }

    @Override
    protected AddOrderInfoActivityBinding getViewBinding() {
        return AddOrderInfoActivityBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initView() {
        binding.btnBack.setOnClickListener(this);
        binding.btnInfo.setOnClickListener(this);
        binding.tvGetAddress.setOnClickListener(this);
        binding.btnConfirm.setOnClickListener(this);

        // Runs in initView so aMap exists before fetchData registers location callbacks on it.
        initMap();
    }

    @Override
    protected void initVariables() {
        from = getIntent().getIntExtra("from", 0);
        // The watchers keep name, tel and order_price in step with the inputs, so the request
        // methods read fields and never the views.
        binding.etCustomerName.addTextChangedListener(new AfterTextChangedListener() {
            @Override
            public void onAfterTextChanged(Editable s) {
                name = s.toString();
            }
        });

        binding.etCustomerTel.addTextChangedListener(new AfterTextChangedListener() {
            @Override
            public void onAfterTextChanged(Editable s) {
                tel = s.toString();
            }
        });

        // Price edits debounce the fee request instead of calling the server on every keystroke.
        binding.etOrderRealPrice.addTextChangedListener(new AfterTextChangedListener() {
            @Override
            public void onAfterTextChanged(Editable s) {
                order_price = s.toString();
                if (TextUtils.isEmpty(s.toString())) {
                    resetFeeAndDis();
                } else {
                    // Each keystroke cancels the pending request and schedules a new one 1000 ms
                    // later; typing "128" quickly gives a single request with "128" one second
                    // after the last key.
                    if (runnable != null) {
                        handler.removeCallbacks(runnable);
                    }
                    handler.postDelayed(runnable, 1000);
                }
            }
        });

        // The intent must carry a serialized Order under "order"; the next line dereferences it.
        order = (Order) getIntent().getSerializableExtra("order");
        order_id = order.getOrder_id();

        // If the order already names its goods, they are shown as fixed text with a grey
        // background and no click listener, so the picker cannot be opened; otherwise tapping the
        // text opens it.
        if (!TextUtils.isEmpty(order.getItem_name())) {
            binding.tvGoodsInfo.setText(order.getItem_name() + " " + order.getWeight() + "kg");
            item_id = order.getItem_id();
            weight = order.getWeight();
            binding.llGoodsInfo.setBackgroundColor(getResources().getColor(R.color.grey_light_divider_light));
        } else {
            binding.tvGoodsInfo.setOnClickListener(this);
        }

        // setText fires the watchers above, so name and tel start out holding the order's values.
        binding.etCustomerName.setText(order.getCustomer_name());
        binding.etCustomerTel.setText(order.getCustomer_tel());
        binding.etOrderRealPrice.setText(order_price);
    }

    @Override
    protected void fetchData() {
        // Asks for location permission; once it is granted, location is enabled with the dot
        // hidden, and every location change goes to getWeiZhi.
        AndPermission.with(this)
                .runtime()
                .permission(Permission.Group.LOCATION)
                .onGranted(permissions -> {
                    MyLocationStyle myLocationStyle = new MyLocationStyle();//初始化定位蓝点样式类
                    myLocationStyle.showMyLocation(false);// 不显示定位蓝点
                    myLocationStyle.myLocationType(0);
                    aMap.setMyLocationStyle(myLocationStyle);// 将自定义的 myLocationStyle 对象添加到地图上
                    aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位
                    // Fires on each location update, so each fix geocodes again, moves the camera,
                    // places a new pin and recalculates the fee.
                    aMap.setOnMyLocationChangeListener(location -> {
                        getWeiZhi(new LatLonPoint(location.getLatitude(), location.getLongitude()));
                    });
                }).start();

        // Runs without waiting for the permission result, so goods loading and location run in
        // parallel.
        getGoodsInfo();
    }

    private void initMap() {
        // The guard means repeated calls only fetch and set up the map once.
        if (aMap == null) {
            aMap = binding.mapView.getMap();
            UiSettings uiSettings = aMap.getUiSettings();
            uiSettings.setZoomControlsEnabled(false);
        }
    }

    /**
     * 获取货物类型
     */
    private void getGoodsInfo() {
        // On success the list is stored and the picker is built; on failure pickerViewGoods stays
        // null and a later tap on the goods text retries.
        Disposable disposable = RetrofitWrap
                .getInstance()
                .getApi()
                .getGoodsList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ApiSubscriber<GoodsInfo>() {
                    @Override
                    protected void onStart() {
                        super.onStart();
                        showProgressDialog();
                    }

                    @Override
                    protected void onSuccess(GoodsInfo goods) {
                        goodsInfo = goods;
                        createGoodsPickerDialog();
                    }

                    @Override
                    protected void onFinish() {
                        dismissProgressDialog();
                    }
                });
        composite.add(disposable);
    }

    /**
     * 创建货物类型及重量PickerView
     */
    private void createGoodsPickerDialog() {
        // Builds "1kg" up to "Nkg" for N = max_weight; with max_weight 3 the list is ["1kg",
        // "2kg", "3kg"], and with 0 or less it is empty.
        ArrayList<String> weights = new ArrayList<>();
        for (int i = 0; i < goodsInfo.getMax_weight(); i++) {
            weights.add((i + 1) + "kg");
        }

        ArrayList<ArrayList<String>> options2Items = new ArrayList<>();
        for (int i = 0; i < goodsInfo.getItems().size(); i++) {
            // Every goods item shares the same weight list instance, so the weight choices do not
            // depend on the item picked.
            options2Items.add(weights);
        }

        // Runs when the picker returns data; it stores the choice, updates the text, closes the
        // picker and recalculates the fee.
        pickerViewGoods = new OptionsPickerBuilder(AddOrderInfoActivity.this, (options1, options2, options3, v) -> {
            //返回的分别是三个级别的选中位置
            item_id = goodsInfo.getItems().get(options1).getId();
            // options1 indexes the goods item and options2 indexes the weight. "2kg" becomes "2",
            // which is the weight sent to the server.
            weight = options2Items.get(options1).get(options2).replace("kg", "");

            // Shows the item name and the weight label, e.g. "Fruit 2kg".
            binding.tvGoodsInfo.setText(goodsInfo.getItems().get(options1).getItem() + " " + options2Items.get(options1).get(options2));
            pickerViewGoods.dismiss();
            calcOrderFee();
        }).setLayoutRes(R.layout.goods_picker_view, v -> {
            TextView tvCancel = v.findViewById(R.id.tv_cancel);
            TextView tvConfirm = v.findViewById(R.id.tv_confirm);
            tvCancel.setOnClickListener(button -> pickerViewGoods.dismiss());
            tvConfirm.setOnClickListener(button -> pickerViewGoods.returnData());
        }).build();
        // The first column lists the goods items and the second the weight list for the chosen
        // item.
        pickerViewGoods.setPicker(goodsInfo.getItems(), options2Items);
    }

    /**
     * 根据给定的经纬度 定位位置
     *
     * @param latLonPoint 经纬度
     */
    private void getWeiZhi(LatLonPoint latLonPoint) {
        // Stored before both calls below, because getAddress and the delayed pin both read latLng.
        latLng = new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
        getAddress();
        addMarkerInScreenCenter();
    }

    /**
     * 在屏幕中心添加一个Marker
     */
    private void addMarkerInScreenCenter() {
        // Centers the camera on the fix at zoom 16 with no tilt and no rotation.
        aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 16, 0, 0)));
        // After one second all overlays are cleared and a single center-anchored pin is added at
        // latLng as it is at that moment.
        handler.postDelayed(() -> {
            aMap.clear();
            screenMarker = aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_blue)));
            screenMarker.setPosition(latLng);
        }, 1000);
    }

    /**
     * 逆地理编码
     */
    private void getAddress() {
        if (latLng != null) {
            // A new search object is made per call, asking for the AMap result within 500 m of
            // latLng.
            GeocodeSearch geocoderSearch = new GeocodeSearch(this);
            RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(latLng.latitude, latLng.longitude), 500, GeocodeSearch.AMAP);
            geocoderSearch.getFromLocationAsyn(query);
            geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {

                @Override
                public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                    // Only a 1000 result code updates the address, tag and fee, and only while
                    // the screen is still there. Any other code leaves the previous address.
                    if (rCode == 1000 && binding != null) {
                        // Also runs the fee request, because tag has only now got a value for this
                        // position.
                        binding.tvAddress.setText(result.getRegeocodeAddress().getFormatAddress());
                        address = result.getRegeocodeAddress().getFormatAddress();
                        tag = latLng.longitude + "," + latLng.latitude;
                        calcOrderFee();
                    }
                }

                // Left empty; only reverse queries are issued here.
                @Override
                public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

                }
            });
        }
    }

    /**
     * 报单费用核算
     */
    private void calcOrderFee() {
        // Sends the current field values; any of them can still be an empty string, e.g. tag
        // before the first geocode or item_id before a goods pick.
        Disposable disposable = RetrofitWrap
                .getInstance()
                .getApi()
                .calcImgOrder(order_id, tag, order_price, item_id, weight)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ApiSubscriber<JSONObject>() {
                    @Override
                    protected void onStart() {
                        super.onStart();
                        showProgressDialog();
                    }

                    @Override
                    protected void onFail(NetErrorException e) {
                        // Code 202 means the server rejects the location; the dialog offers to
                        // locate again or to continue, and the fee and distance are still read
                        // from the error body.
                        if (e.getErrorCode() == 202) {
                            new SimpleDialog.Builder()
                                    .setMessage("定位异常，请重新定位！")
                                    .setPositiveButton("确认", dialog -> {
                                        dialog.dismiss();
                                        MyLocationStyle myLocationStyle = new MyLocationStyle();//初始化定位蓝点样式类
                                        myLocationStyle.showMyLocation(false);// 不显示定位蓝点
                                        myLocationStyle.myLocationType(0);
                                        aMap.setMyLocationStyle(myLocationStyle);// 将自定义的 myLocationStyle 对象添加到地图上
                                        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位
                                        aMap.setOnMyLocationChangeListener(location -> {
                                            getWeiZhi(new LatLonPoint(location.getLatitude(), location.getLongitude()));
                                        });
                                    })
                                    .setNegativeButton("继续送达", dialog -> updateAbnormalReason(dialog))
                                    .show(AddOrderInfoActivity.this);

                            // The error response is expected to be JSON with pay_fee and distance,
                            // the same keys read on success.
                            JSONObject jsonObject = JSON.parseObject(e.getResponse());
                            binding.tvPayFee.setText(String.format("¥%s", jsonObject.getString("pay_fee")));
                            binding.tvDistance.setText(String.format("距离：%skm", jsonObject.getString("distance")));
                        } else {
                            // Any other failure shows the message and blanks the fee and distance
                            // so no stale values remain.
                            toast(e.getMessage());
                            resetFeeAndDis();
                        }
                    }

                    @Override
                    protected void onSuccess(JSONObject jsonObject) {
                        // e.g. pay_fee "12.5" and distance "3.2" display as "¥12.5" and
                        // "距离：3.2km".
                        binding.tvPayFee.setText(String.format("¥%s", jsonObject.getString("pay_fee")));
                        binding.tvDistance.setText(String.format("距离：%skm", jsonObject.getString("distance")));
                    }

                    @Override
                    protected void onFinish() {
                        dismissProgressDialog();
                    }
                });
        composite.add(disposable);
    }

    /**
     * 修改定位失败原因
     */
    private void updateAbnormalReason(DialogFragment dialog) {
        // Sends a fixed reason for this order; on success it closes the location dialog and calls
        // confirm, and on failure the dialog stays open.
        Disposable disposable = RetrofitWrap
                .getInstance()
                .getApi()
                .updateAbnormalReson(order_id, "补全信息定位有误")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ApiSubscriber<List<EmptyData>>() {
                    @Override
                    protected void onStart() {
                        super.onStart();
                        showProgressDialog();
                    }

                    @Override
                    protected void onSuccess(List<EmptyData> empty) {
                        dialog.dismiss();
                        confirm();
                    }

                    @Override
                    protected void onFinish() {
                        dismissProgressDialog();
                    }
                });
        composite.add(disposable);
    }

    private void resetFeeAndDis() {
        // Leaves the distance label without a value, the same state the screen shows before any
        // fee is known.
        binding.tvPayFee.setText("");
        binding.tvDistance.setText("距离：");
    }

    /**
     * Kept so the dialog can be built and shown from confirm; its callback is sendOrder.
     */
    private PicCertificateDialog picCertificateDialog;

    /**
     * 确定送达
     */
    private void confirm() {
        // A nonzero picture_proof flag on the user first asks for photo proof, and the dialog
        // calls sendOrder when done; with 0 the order is sent at once.
        if (GlobalVariables.INSTANCE.getUser().getPicture_proof() != 0) {
            Bundle bundle = new Bundle();
            bundle.putString("order_id", order_id);
            bundle.putString("business_type", order.getBusiness_type());
            // Objects.equal is null-safe; status "5" passes 0 and any other status, null included,
            // passes 1.
            bundle.putInt("from", Objects.equal(order.getStatus(), "5") ? 0 : 1);
            picCertificateDialog = PicCertificateDialog.newInstance(bundle);
            picCertificateDialog.setIPicCertificate(this::sendOrder);
            picCertificateDialog.show(getSupportFragmentManager(), "PicCertificateDialog");
            return;
        }

        sendOrder();
    }

    /**
     * Completes the order with all collected fields and an empty receipt code.
     */
    private void sendOrder() {
        Disposable disposable = RetrofitWrap.getInstance()
                .getApi()
                .overImgOrder(order_id, address, tag, name, tel, order_price, item_id, weight, "")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ApiSubscriber<List<EmptyData>>() {
                    @Override
                    protected void onStart() {
                        super.onStart();
                        showProgressDialog();
                    }

                    @Override
                    protected void onFail(NetErrorException e) {
                        // The message is toasted for every failure, then code 202 asks for the
                        // recipient's receipt code and code 201 offers offline payment.
                        toast(e.getMessage());
                        if (e.getErrorCode() == 202) {
                            showReceiptCodeDialog();
                        }

                        if (e.getErrorCode() == 201) {
                            showPayOfflineDialog();
                        }
                    }

                    @Override
                    protected void onSuccess(List<EmptyData> empty) {
                        toast("送达成功");
                        // RESULT_OK tells the caller the order was delivered before this screen
                        // closes.
                        setResult(Activity.RESULT_OK);
                        finish();
                    }

                    @Override
                    protected void onFinish() {
                        dismissProgressDialog();
                    }
                });
        composite.add(disposable);
    }

    @Override
    public void onConfirm(Order order, String receiptCode) {
        Disposable disposable = RetrofitWrap.getInstance()
                .getApi()
                .overImgOrder(order_id, address, tag, name, tel, order_price, item_id, weight, receiptCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ApiSubscriber<List<EmptyData>>() {
                    @Override
                    protected void onStart() {
                        super.onStart();
                        showProgressDialog();
                    }

                    @Override
                    protected void onFail(NetErrorException e) {
                        // Base handling runs first; code 201 then still offers offline payment.
                        super.onFail(e);
                        if (e.getErrorCode() == 201) {
                            showPayOfflineDialog();
                        }
                    }

                    @Override
                    protected void onSuccess(List<EmptyData> empty) {
                        toast("送达成功");
                        setResult(Activity.RESULT_OK);
                        finish();
                    }

                    @Override
                    protected void onFinish() {
                        dismissProgressDialog();
                    }
                });
        composite.add(disposable);
    }

    /**
     * 收件人收件码
     */
    private ReceiptCodeDialog receiptCodeDialog;

    /**
     * A new dialog is made each time with the order, and this activity as its click listener so
     * onConfirm and onSendVoice come back here.
     */
    private void showReceiptCodeDialog() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("order", order);
        receiptCodeDialog = ReceiptCodeDialog.newInstance(bundle);
        receiptCodeDialog.setIReceiptClick(this);
        receiptCodeDialog.show(getSupportFragmentManager(), "ReceiptCodeDialog");
    }

    /**
     * After offline payment the dialog calls overOrder(false) to finish the order.
     */
    private void showPayOfflineDialog() {
        Bundle bundle = new Bundle();
        bundle.putString("order_id", order.getOrder_id());
        PayOfflineDialog dialog = PayOfflineDialog.Companion.newInstance(bundle);
        dialog.setIPayOffline(() -> overOrder(false));
        dialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Finishes the order with the globally stored longitude and latitude, not the tag picked on
     * this screen; directconfirm sends 1 or 0.
     */
    private void overOrder(boolean directconfirm) {
        Disposable disposable = RetrofitWrap.getInstance()
                .getApi()
                .overOrder(order.getOrder_id(), GlobalVariables.INSTANCE.getLongitude() + "," + GlobalVariables.INSTANCE.getLatitude(), directconfirm ? 1 : 0, "")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ApiSubscriber<List<EmptyData>>() {
                    @Override
                    protected void onStart() {
                        super.onStart();
                        showProgressDialog();
                    }

                    @Override
                    protected void onFail(NetErrorException e) {
                        // 202 asks for the receipt code; 214 shows the server's message and on
                        // "continue" retries with directconfirm true; 206 only informs; any other
                        // code is toasted.
                        if (e.getErrorCode() == 202) {
                            showReceiptCodeDialog();
                        } else if (e.getErrorCode() == 214) {
                            new SimpleDialog.Builder()
                                    .setTitle("提示")
                                    .setMessage(e.getMessage())
                                    .setPositiveButton("继续", dialog -> {
                                        overOrder(true);
                                        dialog.dismiss();
                                    })
                                    .setNegativeButton("取消", dialog -> dialog.dismiss())
                                    .show(AddOrderInfoActivity.this);
                        } else if (e.getErrorCode() == 206) {
                            new SimpleDialog.Builder()
                                    .setTitle("提示")
                                    .setMessage(e.getMessage())
                                    .setPositiveButton("知道了", dialog -> dialog.dismiss())
                                    .show(AddOrderInfoActivity.this);
                        } else {
                            toast(e.getMessage());
                        }
                    }

                    @Override
                    protected void onSuccess(List<EmptyData> empty) {
                        toast("送达成功");
                        setResult(Activity.RESULT_OK);
                        finish();
                    }

                    @Override
                    protected void onFinish() {
                        dismissProgressDialog();
                    }
                });
        composite.add(disposable);
    }

    @Override
    public void onSendVoice(Order order) {
        // Asks the server to send the receipt code by voice for the order given by the dialog.
        Disposable disposable = RetrofitWrap.getInstance()
                .getApi()
                .sendReceiveCodeVoice(order.getOrder_id())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ApiSubscriber<List<EmptyData>>() {

                    @Override
                    protected void onStart() {
                        super.onStart();
                        showProgressDialog();
                    }

                    @Override
                    protected void onSuccess(List<EmptyData> empty) {
                        toast("发送成功");
                    }

                    @Override
                    protected void onFinish() {
                        dismissProgressDialog();
                    }
                });
        composite.add(disposable);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;

            // Only registered when the order had no preset goods, see initVariables.
            case R.id.tv_goods_info:
                // The keyboard is hidden so it does not cover the picker; with no picker yet the
                // list is fetched again, and the picker is built but not shown until the next tap.
                if (pickerViewGoods != null) {
                    pickerViewGoods.show();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(binding.tvGoodsInfo.getWindowToken(), 0);
                } else {
                    getGoodsInfo();
                }
                break;

            case R.id.btn_info:
                new SimpleDialog.Builder()
                        .setTitle("提示")
                        .setMessage("拍照发单的订单因缺少送达坐标，无法获取订单距离。请补全订单信息后，方可按计价方案核算应得配送费。")
                        .setPositiveButton("知道了", dialog -> dialog.dismiss())
                        .show(AddOrderInfoActivity.this);
                break;

            case R.id.tv_get_address:
                // Same location setup as fetchData, run again on demand so the user can refresh
                // the delivery spot.
                AndPermission.with(this)
                        .runtime()
                        .permission(Permission.Group.LOCATION)
                        .onGranted(permissions -> {
                            MyLocationStyle myLocationStyle = new MyLocationStyle();//初始化定位蓝点样式类
                            myLocationStyle.showMyLocation(false);// 不显示定位蓝点
                            myLocationStyle.myLocationType(0);
                            aMap.setMyLocationStyle(myLocationStyle);// 将自定义的 myLocationStyle 对象添加到地图上
                            aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位
                            aMap.setOnMyLocationChangeListener(location -> {
                                getWeiZhi(new LatLonPoint(location.getLatitude(), location.getLongitude()));
                            });
                        }).start();
                break;

            case R.id.btn_confirm:
                // Runs the same delivery path that the location error dialog reaches after
                // reporting the reason.
                confirm();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Setting binding to null makes the geocode callback skip its UI updates if a result
        // arrives after destruction.
        binding.mapView.onDestroy();
        binding = null;
        // This drops any pending debounced fee request and pin placement so they do not run after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MapView needs resume and pause forwarded to start and stop its rendering in step with
        // the activity.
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
        // Lets the MapView save its state into the same bundle that onCreate later passes back to
        // it.
        binding.mapView.onSaveInstanceState(outState);
    }

}
