/*
 * Settings screen that sends each tapped row to another screen, dials the team contact, or logs
 * out after confirmation. initView registers the activity as the one click listener for the back
 * button, every row and the logout button, and onClick dispatches on the view id. Logout clears
 * stored preferences, the in-memory user state and the push state before restarting at the login
 * screen.
 */
package com.velvefen.courier.ui.setting;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.velvefen.courier.R;
import com.velvefen.courier.base.BaseActivity;
import com.velvefen.courier.databinding.SettingActivityBinding;
import com.velvefen.courier.global.GlobalVariables;
import com.velvefen.courier.push.PushHelper;
import com.velvefen.courier.storage.SharedPreferenceUtil;
import com.velvefen.courier.ui.aboutUs.AboutUsActivity;
import com.velvefen.courier.ui.accountAndSecurity.AccountAndSecurityActivity;
import com.velvefen.courier.ui.cooperation.CooperationTeamActivity;
import com.velvefen.courier.ui.cooperation.NoTeamSpreadActivity;
import com.velvefen.courier.ui.dialog.SimpleDialog;
import com.velvefen.courier.ui.login.LoginActivity;
import com.velvefen.courier.ui.msgRingSetting.MsgRingSettingActivity;
import com.velvefen.courier.ui.orderSetting.OrderSettingActivity;
import com.velvefen.courier.utils.CommonUtils;

public class SettingActivity extends BaseActivity<SettingActivityBinding> implements View.OnClickListener {
    @Override
    protected SettingActivityBinding getViewBinding() {
        return SettingActivityBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initVariables() {

    }

    @Override
    protected void initView() {
        binding.rlHead.tvTitle.setText("设置");
        binding.rlHead.btnBack.setOnClickListener(this);
        binding.llAccountAndSecurity.setOnClickListener(this);
        binding.llOrderSetting.setOnClickListener(this);
        binding.llAboutUs.setOnClickListener(this);
        binding.btnLogout.setOnClickListener(this);
        binding.llMsgRingSetting.setOnClickListener(this);
        binding.llTeam.setOnClickListener(this);
        binding.llContactKf.setOnClickListener(this);
    }

    @Override
    protected void fetchData() {

    }

    /**
     * Shows a confirmation dialog; only the positive button logs out, and the negative one just
     * dismisses the dialog.
     */
    private void logout() {
        new SimpleDialog.Builder()
                .setTitle("确认退出登录？")
                .setPositiveButton("确认", dialogFragment -> {
                    // Local preferences, the shared global user and the push state are all cleared
                    // before the login screen is launched.
                    SharedPreferenceUtil.logout();
                    GlobalVariables.INSTANCE.logout();
                    PushHelper.INSTANCE.logout();

                    Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
                    // NEW_TASK with CLEAR_TASK removes every activity in the current task,
                    // including this one, so pressing back cannot return to the logged-in screens.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                })
                .setNegativeButton("取消", DialogFragment::dismiss)
                .show(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.ll_account_and_security:
                startActivity(new Intent(this, AccountAndSecurityActivity.class));
                break;
            case R.id.ll_order_setting:
                startActivity(new Intent(this, OrderSettingActivity.class));
                break;
            case R.id.ll_about_us:
                startActivity(new Intent(this, AboutUsActivity.class));
                break;
            case R.id.btn_logout:
                logout();
                break;
            case R.id.ll_msg_ring_setting:
                startActivity(new Intent(this, MsgRingSettingActivity.class));
                break;
            case R.id.ll_team:
                // Chooses the team screen. A team id of "0" with a spread id other than "0" opens
                // NoTeamSpreadActivity. Any other combination, e.g. team "12", or both ids "0",
                // opens CooperationTeamActivity. The user, team and spread objects are
                // dereferenced without checks, so they must be non-null here.
                if (GlobalVariables.INSTANCE.getUser().getTeam().getTeam_id().equals("0") &&
                        !GlobalVariables.INSTANCE.getUser().getSpread().getSpread_id().equals("0")) {
                    startActivity(new Intent(this, NoTeamSpreadActivity.class));
                } else {
                    startActivity(new Intent(this, CooperationTeamActivity.class));
                }
                break;
            case R.id.ll_contact_kf:
                // Dials the phone number stored on the current user's team; like the team branch,
                // this needs a non-null user and team.
                CommonUtils.call(this, GlobalVariables.INSTANCE.getUser().getTeam().getContact_tel());
                break;
        }
    }
}
