package com.velvefen.courier.ui.main;

import android.content.Intent;
import android.text.TextUtils;

import com.velvefen.courier.base.BaseActivity;
import com.velvefen.courier.databinding.MainActivityBinding;
import com.velvefen.courier.global.GlobalVariables;
import com.velvefen.courier.model.CourierTopic;
import com.velvefen.courier.network.RetrofitWrap;
import com.velvefen.courier.network.observers.ApiSubscriber;
import com.velvefen.courier.push.PushHelper;
import com.velvefen.courier.ui.login.LoginActivity;
import com.velvefen.courier.ui.setting.SettingActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The launcher. With no stored login it opens the login screen and closes; otherwise it is the
 * main screen.
 */
public class MainActivity extends BaseActivity<MainActivityBinding> {

    @Override
    protected MainActivityBinding getViewBinding() {
        return MainActivityBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initView() {
        binding.tvSetting.setOnClickListener(v -> startActivity(new Intent(this, SettingActivity.class)));
    }

    @Override
    protected void initVariables() {
    }

    @Override
    protected void fetchData() {
        if (TextUtils.isEmpty(GlobalVariables.INSTANCE.getToken())) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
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
}
