/*
 * Shows three switches, one per order stage. Each switch is loaded from its own boolean preference
 * and written back as soon as it is toggled.
 */
package com.velvefen.courier.ui.orderSetting;

import androidx.appcompat.widget.SwitchCompat;

import com.velvefen.courier.base.BaseActivity;
import com.velvefen.courier.databinding.OrderSettingActivityBinding;
import com.velvefen.courier.storage.SharedPreferenceUtil;

/**
 * Chooses, for each order stage (0 grab/accept, 1 pick up, 2 deliver), a slide control or a
 * button to tap. The choice is kept in preferences under slideKey(stage).
 */
public class OrderSettingActivity extends BaseActivity<OrderSettingActivityBinding> {

    /**
     * Stage 2 gives "slide_button_2".
     */
    public static String slideKey(int stage) {
        return "slide_button_" + stage;
    }

    @Override
    protected OrderSettingActivityBinding getViewBinding() {
        return OrderSettingActivityBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initView() {
        binding.rlHead.tvTitle.setText("订单设置");
        binding.rlHead.btnBack.setOnClickListener(v -> finish());
    }

    @Override
    protected void initVariables() {
        // The array index is the stage, so the switch order here must match the stage numbering.
        // An unset key reads as false, so its switch starts unchecked.
        SwitchCompat[] switches = {binding.swSlide0, binding.swSlide1, binding.swSlide2};
        for (int stage = 0; stage < switches.length; stage++) {
            String key = slideKey(stage);
            switches[stage].setChecked(SharedPreferenceUtil.getBoolean(key, false));
            // Each listener captures its own key, so toggling one switch writes only that stage's
            // preference.
            switches[stage].setOnCheckedChangeListener((v, checked) -> SharedPreferenceUtil.putBoolean(key, checked));
        }
    }

    @Override
    protected void fetchData() {
    }
}
