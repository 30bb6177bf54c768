/*
 * Reads the order and which end to reach from the intent, then asks for location permission. On
 * the first location fix it requests one ride route from there to the target. The route listener
 * draws the first returned path on the map and shows its distance as text. The MapView is passed
 * each lifecycle call the activity receives (create, resume, pause, save state, destroy), which
 * AMap's MapView needs in order to show and release the map.
 */
package com.velvefen.courier.ui.routeSearch;

import android.os.Bundle;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RidePath;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.velvefen.courier.base.BaseActivity;
import com.velvefen.courier.databinding.RouteSearchActivityBinding;
import com.velvefen.courier.map.routeOverlay.OrderDetailOverlay;
import com.velvefen.courier.model.Order;
import com.velvefen.courier.utils.CommonUtils;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;

/**
 * The ride route from the courier's position to the order's pick-up point ("getOrCustomer" 0) or
 * customer point (1). The route is planned once, from the first location fix.
 */
public class RouteSearchActivity extends BaseActivity<RouteSearchActivityBinding> {

    private Order order;
    private LatLonPoint target;
    private AMap aMap;
    private RouteSearch routeSearch;
    /**
     * Set by the first location fix, so later fixes plan no new route, even as the courier moves.
     */
    private boolean planned;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding.mapView.onCreate(savedInstanceState);
    }

    @Override
    protected RouteSearchActivityBinding getViewBinding() {
        return RouteSearchActivityBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initView() {
        binding.rlHead.btnBack.setOnClickListener(v -> finish());
        binding.tvDistance.setText("正在定位…");
    }

    @Override
    protected void initVariables() {
        order = (Order) getIntent().getSerializableExtra("order");
        // Any value other than 1 means the pick-up point, including a missing extra, which
        // defaults to 0.
        boolean toCustomer = getIntent().getIntExtra("getOrCustomer", 0) == 1;
        binding.rlHead.tvTitle.setText(toCustomer ? "去送货点" : "去取货点");
        // Tags are "longitude,latitude".
        String[] tag = (toCustomer ? order.getCustomer_tag() : order.getGet_tag()).split(",");
        // LatLonPoint takes latitude first, so the tag's parts are swapped: "116.41,39.91" gives
        // latitude 39.91 and longitude 116.41. A tag without a comma makes tag[1] throw.
        target = new LatLonPoint(Double.parseDouble(tag[1]), Double.parseDouble(tag[0]));

        aMap = binding.mapView.getMap();
        aMap.getUiSettings().setZoomControlsEnabled(false);
        routeSearch = new RouteSearch(this);
        // Only ride routes are requested here, so the other three callbacks are left empty.
        routeSearch.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
            @Override
            public void onBusRouteSearched(BusRouteResult result, int code) {
            }

            @Override
            public void onDriveRouteSearched(DriveRouteResult result, int code) {
            }

            @Override
            public void onWalkRouteSearched(WalkRouteResult result, int code) {
            }

            @Override
            public void onRideRouteSearched(RideRouteResult result, int code) {
                // Any code but 1000, a null result or an empty path list shows a toast with the
                // code and leaves the map as it was.
                if (code != 1000 || result == null || result.getPaths().isEmpty()) {
                    toast("路线规划失败：" + code);
                    return;
                }
                RidePath path = result.getPaths().get(0);
                // Clears what the map already shows before the overlay is added and zoomed to fit
                // the route.
                aMap.clear();
                OrderDetailOverlay overlay = new OrderDetailOverlay(RouteSearchActivity.this, aMap, path,
                        result.getStartPos(), result.getTargetPos(), order.getBusiness_type());
                overlay.addToMap();
                overlay.zoomToSpan();
                // A 2500 m path gives "2.50km", then "2.5km"; 850.4 m gives "850m", which stays
                // unchanged.
                binding.tvDistance.setText(CommonUtils.subZeroAndDot(CommonUtils.calcDistance(path.getDistance())));
            }
        });
    }

    @Override
    protected void fetchData() {
        // Nothing below runs unless location permission is granted. If it is denied, the distance
        // line keeps its locating text and no route is planned.
        AndPermission.with(this)
                .runtime()
                .permission(Permission.Group.LOCATION)
                .onGranted(permissions -> {
                    MyLocationStyle myLocationStyle = new MyLocationStyle();
                    myLocationStyle.myLocationType(0);
                    aMap.setMyLocationStyle(myLocationStyle);
                    aMap.setMyLocationEnabled(true);
                    aMap.setOnMyLocationChangeListener(location -> {
                        if (!planned) {
                            planned = true;
                            // Location gives latitude, then longitude, the order LatLonPoint
                            // takes, so no swap is needed here as it was for the tag.
                            LatLonPoint from = new LatLonPoint(location.getLatitude(), location.getLongitude());
                            routeSearch.calculateRideRouteAsyn(new RouteSearch.RideRouteQuery(new RouteSearch.FromAndTo(from, target)));
                        }
                    });
                }).start();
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

    @Override
    protected void onDestroy() {
        // The map view is destroyed before the activity's own teardown runs.
        binding.mapView.onDestroy();
        super.onDestroy();
    }
}
