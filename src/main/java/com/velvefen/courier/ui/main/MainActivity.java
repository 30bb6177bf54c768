package com.velvefen.courier.ui.main;

import android.content.Intent;
import android.text.TextUtils;

import com.velvefen.courier.base.BaseActivity;
import com.velvefen.courier.databinding.MainActivityBinding;
import com.velvefen.courier.global.GlobalVariables;
import com.velvefen.courier.ui.insurance.InsuranceReportRecordActivity;
import com.velvefen.courier.ui.level.LevelRecordActivity;
import com.velvefen.courier.ui.login.LoginActivity;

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
        binding.tvLevelRecord.setOnClickListener(v -> startActivity(new Intent(this, LevelRecordActivity.class)));
        binding.tvInsuranceRecord.setOnClickListener(v -> startActivity(new Intent(this, InsuranceReportRecordActivity.class)));
    }

    @Override
    protected void initVariables() {
    }

    @Override
    protected void fetchData() {
        if (TextUtils.isEmpty(GlobalVariables.INSTANCE.getToken())) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }
}
