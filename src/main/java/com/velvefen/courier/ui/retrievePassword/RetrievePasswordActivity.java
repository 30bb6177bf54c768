package com.velvefen.courier.ui.retrievePassword;

import com.velvefen.courier.base.BaseActivity;
import com.velvefen.courier.databinding.RetrievePasswordActivityBinding;

public class RetrievePasswordActivity extends BaseActivity<RetrievePasswordActivityBinding> {

    @Override
    protected RetrievePasswordActivityBinding getViewBinding() {
        return RetrievePasswordActivityBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initView() {
        binding.rlHead.tvTitle.setText("找回密码");
        binding.rlHead.btnBack.setOnClickListener(v -> finish());
    }

    @Override
    protected void initVariables() {
    }

    @Override
    protected void fetchData() {
    }
}
