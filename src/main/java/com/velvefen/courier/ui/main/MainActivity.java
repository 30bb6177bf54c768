/*
 * Decides between login and the main screen, then sets the main screen up. fetchData checks the
 * stored token first. With a token, it asks for location permission, builds three
 * OrderListFragment pages whose position is passed as "type", links them to the tab bar, and
 * requests the courier topic for PushHelper. Location runs only after the permission is granted:
 * startLocation seeds GlobalVariables from each provider's last fix, then registers one shared
 * listener. keepLocation writes every later fix into the same globals, which
 * OrderActionPresenter.position reads for order actions. onDestroy unregisters that listener.
 */
package com.velvefen.courier.ui.main;

import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.velvefen.courier.base.BaseActivity;
import com.velvefen.courier.databinding.MainActivityBinding;
import com.velvefen.courier.global.GlobalVariables;
import com.velvefen.courier.model.CourierTopic;
import com.velvefen.courier.network.RetrofitWrap;
import com.velvefen.courier.network.observers.ApiSubscriber;
import com.velvefen.courier.push.PushHelper;
import com.velvefen.courier.ui.historyOrder.HistoryOrderActivity;
import com.velvefen.courier.ui.insurance.InsuranceReportRecordActivity;
import com.velvefen.courier.ui.level.LevelRecordActivity;
import com.velvefen.courier.ui.login.LoginActivity;
import com.velvefen.courier.ui.orderList.OrderListFragment;
import com.velvefen.courier.ui.setting.SettingActivity;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The launcher. With no stored login it opens the login screen and closes; otherwise it is the
 * main screen, which keeps the courier's position (GlobalVariables) from the device's location.
 */
public class MainActivity extends BaseActivity<MainActivityBinding> {

    /** The order list pages: type 0 new, 1 to pick up, 2 delivering. */
    private static final String[] ORDER_TABS = {"新任务", "待取货", "配送中"};

    /**
     * Stays null until permission is granted and startLocation runs, which is why onDestroy checks
     * it.
     */
    private LocationManager locationManager;
    /**
     * A single listener instance serves both providers, so one removeUpdates call in onDestroy
     * unregisters both.
     */
    private final LocationListener locationListener = this::keepLocation;

    @Override
    protected MainActivityBinding getViewBinding() {
        return MainActivityBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initView() {
        // Each tap opens its screen with no extras; nothing on this screen depends on the result.
        binding.tvSetting.setOnClickListener(v -> startActivity(new Intent(this, SettingActivity.class)));
        binding.tvHistory.setOnClickListener(v -> startActivity(new Intent(this, HistoryOrderActivity.class)));
        binding.tvLevelRecord.setOnClickListener(v -> startActivity(new Intent(this, LevelRecordActivity.class)));
        binding.tvInsuranceRecord.setOnClickListener(v -> startActivity(new Intent(this, InsuranceReportRecordActivity.class)));
    }

    @Override
    protected void initVariables() {
    }

    @Override
    protected void fetchData() {
        // The token check comes before everything else, so a logged-out start never prompts for
        // permission, builds pages or calls the topic API. The return after finish() stops the
        // rest of this method.
        if (TextUtils.isEmpty(GlobalVariables.INSTANCE.getToken())) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        // On denial no callback is set, so the position stays whatever GlobalVariables already
        // held.
        AndPermission.with(this)
                .runtime()
                .permission(Permission.Group.LOCATION)
                .onGranted(permissions -> startLocation())
                .start();
        // A limit equal to the page count keeps all three fragments alive, so switching tabs does
        // not recreate their lists.
        binding.viewPager.setOffscreenPageLimit(ORDER_TABS.length);
        binding.viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                // The page position is the list type, e.g. page 1 builds an OrderListFragment with
                // type 1.
                Bundle args = new Bundle();
                args.putInt("type", position);
                OrderListFragment fragment = new OrderListFragment();
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return ORDER_TABS.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return ORDER_TABS[position];
            }
        });
        // Tab titles come from getPageTitle, i.e. ORDER_TABS in page order.
        binding.tabLayout.setupWithViewPager(binding.viewPager);
        // The push services are bound to the courier's topic from the server.
        composite.add(RetrofitWrap.getInstance().getApi().getCourierTopic()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ApiSubscriber<CourierTopic>() {
                    @Override
                    protected void onSuccess(CourierTopic topic) {
                        PushHelper.INSTANCE.bind(topic);
                    }
                }));
    }

    /** The last known position at once (GPS over network), then updates from both providers. */
    private void startLocation() {
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // NETWORK is handled before GPS. When both have a last fix, GPS's keepLocation runs second
        // and overwrites, which is how GPS wins.
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            // Skips providers the device lacks, since requesting updates from an unknown provider
            // throws IllegalArgumentException.
            if (locationManager.getAllProviders().contains(provider)) {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null) {
                    keepLocation(last);
                }
                // The minimum interval is 5000 ms and the minimum distance is 0 m, so fixes keep
                // arriving about every 5 s even when the courier stands still.
                locationManager.requestLocationUpdates(provider, 5000, 0, locationListener);
            }
        }
    }

    /**
     * There is no accuracy check: whichever provider reported last sets the position.
     */
    private void keepLocation(Location location) {
        GlobalVariables.INSTANCE.setLongitude(location.getLongitude());
        GlobalVariables.INSTANCE.setLatitude(location.getLatitude());
    }

    @Override
    protected void onDestroy() {
        // Null when permission was never granted or the activity finished on the login path.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }
}
