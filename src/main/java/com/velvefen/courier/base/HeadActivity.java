/*
 * Screen base whose layout is the shared head only. It sets the title from getHeadTitle and has
 * nothing to load.
 */
package com.velvefen.courier.base;

import com.velvefen.courier.databinding.HeadActivityBinding;

/** A screen that is only a head: its title and back. */
public abstract class HeadActivity extends BaseActivity<HeadActivityBinding> {

    protected abstract String getHeadTitle();

    @Override
    protected HeadActivityBinding getViewBinding() {
        return HeadActivityBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initView() {
        binding.rlHead.tvTitle.setText(getHeadTitle());
        // Back finishes only this activity and returns to whatever started it.
        binding.rlHead.btnBack.setOnClickListener(v -> finish());
    }

    @Override
    protected void initVariables() {
    }

    @Override
    protected void fetchData() {
    }
}
