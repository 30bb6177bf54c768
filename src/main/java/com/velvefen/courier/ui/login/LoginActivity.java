/*
 * Drives the courier login screen: it keeps copies of the input fields, enables the login button
 * once they are complete and sends the login request. LoginTextWatcher copies each edit into a
 * field and re-runs checkButtonState. A tel lookup on focus loss sets team_count, which decides
 * whether a login name is required. A login failure can reveal an image-code row, and
 * getVerifyImage then supplies the vid and image that login sends with the typed code. fetchData
 * first loads agreements, which feed a first-run agreement dialog; success stores the session and
 * opens MainActivity.
 */
package com.velvefen.courier.ui.login;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Objects;
import com.velvefen.courier.R;
import com.velvefen.courier.base.BaseActivity;
import com.velvefen.courier.databinding.LoginActivityBinding;
import com.velvefen.courier.global.GlobalVariables;
import com.velvefen.courier.image.Base64BitmapUtil;
import com.velvefen.courier.model.Agreement;
import com.velvefen.courier.model.LoginBean;
import com.velvefen.courier.network.RetrofitWrap;
import com.velvefen.courier.network.exception.NetErrorException;
import com.velvefen.courier.network.observers.ApiSubscriber;
import com.velvefen.courier.storage.SharedPreferenceUtil;
import com.velvefen.courier.ui.agreement.AgreementActivity;
import com.velvefen.courier.ui.checkMultiTeam.CheckMultiTeamActivity;
import com.velvefen.courier.ui.dialog.AgreementDialog;
import com.velvefen.courier.ui.main.MainActivity;
import com.velvefen.courier.ui.retrievePassword.RetrievePasswordActivity;
import com.velvefen.courier.ui.signUp.SignUpActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends BaseActivity<LoginActivityBinding> implements View.OnClickListener {

    private String tel = "";
    private String password = "";
    private String login_name = "";
    /**
     * Number of teams found for the entered tel, kept as a string. Empty means no lookup result
     * yet, or a failed lookup; checkButtonState then does not require a login name.
     */
    private String team_count = "";
    /**
     * Id returned with the last verification image; login sends it together with image_code.
     */
    private String vid = "";
    private String image_code = "";
    private List<Agreement> agreements = new ArrayList<>();

    @Override
    protected LoginActivityBinding getViewBinding() {
        return LoginActivityBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initView() {
        binding.tvTitle.setText("登录");
        binding.tvSignUp.setOnClickListener(this);
        binding.btnLogin.setOnClickListener(this);
        binding.btnRetrievePassword.setOnClickListener(this);
        binding.btnFindLoginName.setOnClickListener(this);
        // When the OEM value is "0", the login logo is used and sign-up is hidden. Any other value
        // keeps sign-up visible and shows the launcher icon.
        if (Objects.equal(GlobalVariables.INSTANCE.getOEM(), "0")) {
            binding.ivIcon.setImageResource(R.drawable.login_logo);
            binding.tvSignUp.setVisibility(View.GONE);
        } else {
            binding.ivIcon.setImageResource(R.mipmap.ic_launcher);
        }
    }

    @Override
    protected void initVariables() {
        binding.etTel.addTextChangedListener(new LoginTextWatcher(binding.etTel));
        binding.etPassword.addTextChangedListener(new LoginTextWatcher(binding.etPassword));
        binding.etLoginName.addTextChangedListener(new LoginTextWatcher(binding.etLoginName));
        binding.etImageCode.addTextChangedListener(new LoginTextWatcher(binding.etImageCode));
        // The team lookup runs when the tel field loses focus, and only when the OEM value is "0",
        // so the login-name row can only appear in that mode.
        binding.etTel.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                if (Objects.equal(GlobalVariables.INSTANCE.getOEM(), "0")) {
                    checkCourierTeam();
                }
            }
        });
    }

    @Override
    protected void fetchData() {
        getAgreements();
    }

    private void getAgreements() {
        Disposable disposable = RetrofitWrap.getInstance()
                .getApi()
                .getAgreements(1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ApiSubscriber<List<Agreement>>() {
                    @Override
                    protected void onSuccess(List<Agreement> agreements) {
                        // The list is cached as JSON under "agreements" before the in-memory copy
                        // is replaced and the dialog is considered.
                        SharedPreferenceUtil.putString("agreements", JSON.toJSONString(agreements));
                        LoginActivity.this.agreements.clear();
                        LoginActivity.this.agreements.addAll(agreements);
                        showAgreementDialog();
                    }

                    // Nothing happens on failure, so no agreement dialog is shown for this screen.
                    @Override
                    protected void onFail(NetErrorException e) {

                    }
                });
        composite.add(disposable);
    }

    private void showAgreementDialog() {
        // The dialog appears only while this preference is false, which is also the default when
        // it has never been stored.
        if (!SharedPreferenceUtil.getBoolean("show_login_page_agreement", false)) {
            AgreementDialog agreementDialog = AgreementDialog.newInstance(null);
            agreementDialog.setIAgreementDialog(new AgreementDialog.IAgreementDialog() {
                @Override
                public void onRefuse() {
                    // Refusing the agreement closes the login screen.
                    finish();
                }

                @Override
                public void onClickUserAgreement() {
                    Intent intent = new Intent(LoginActivity.this, AgreementActivity.class);
                    // The loop does not stop at the first match, so the last agreement of type "4"
                    // is used. If none matches, AgreementActivity starts without the extra.
                    for (Agreement agreement : agreements) {
                        if (agreement.getAgreement_type().equals("4")) {
                            intent.putExtra("agreement", agreement);
                        }
                    }
                    startActivity(intent);
                }

                @Override
                public void onClickPrivacyPolicy() {
                    Intent intent = new Intent(LoginActivity.this, AgreementActivity.class);
                    for (Agreement agreement : agreements) {
                        if (agreement.getAgreement_type().equals("5")) {
                            intent.putExtra("agreement", agreement);
                        }
                    }
                    startActivity(intent);
                }
            });
            agreementDialog.show(getSupportFragmentManager(), "AgreementDialog");
        }
    }

    private void getVerifyImage() {
        Disposable disposable = RetrofitWrap.getInstance()
                .getApi()
                .getImageVerify()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ApiSubscriber<JSONObject>() {
                    @Override
                    protected void onSuccess(JSONObject jsonObject) {
                        // Stored so that the next login request pairs the typed image code with
                        // this image.
                        vid = jsonObject.getString("vid");
                        binding.ivVerifyImage.setImageBitmap(Base64BitmapUtil.base64ToBitmap(jsonObject.getString("image").substring(22)));
                        checkButtonState();
                    }
                });
        composite.add(disposable);
    }

    private void checkButtonState() {
        // The button needs tel and password. It also needs a login name when more than one team
        // was found. For example, team_count "3" with an empty login name keeps the button
        // disabled, while "1" or "" does not require one.
        boolean isEnable = !TextUtils.isEmpty(tel) &&
                !TextUtils.isEmpty(password) &&
                (TextUtils.isEmpty(team_count) || Integer.parseInt(team_count) <= 1 || !TextUtils.isEmpty(login_name));
        // The image code is required only while its row is visible.
        if (binding.rlImageCode.getVisibility() == View.VISIBLE) {
            isEnable = isEnable && !TextUtils.isEmpty(binding.etImageCode.getText().toString());
        }
        binding.btnLogin.setEnabled(isEnable);
    }

    private void checkCourierTeam() {
        Disposable disposable = RetrofitWrap.getInstance()
                .getApi()
                .checkMultiTeam(binding.etTel.getText().toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ApiSubscriber<JSONArray>() {
                    @Override
                    protected void onSuccess(JSONArray jsonArray) {
                        // The team count comes from the size of the returned array. For example, 2
                        // teams give "2", which shows the login-name row and the find-login-name
                        // button.
                        team_count = String.valueOf(jsonArray.size());
                        if (!TextUtils.isEmpty(team_count) && Integer.parseInt(team_count) > 1) {
                            binding.rlLoginName.setVisibility(View.VISIBLE);
                            binding.btnFindLoginName.setVisibility(View.VISIBLE);
                        } else {
                            binding.rlLoginName.setVisibility(View.GONE);
                            binding.btnFindLoginName.setVisibility(View.GONE);
                        }
                        // Clearing the field fires LoginTextWatcher, which resets login_name and
                        // re-runs checkButtonState against the new team_count.
                        binding.etLoginName.setText("");
                    }

                    @Override
                    protected void onFail(NetErrorException e) {
                        binding.rlLoginName.setVisibility(View.GONE);
                        binding.btnFindLoginName.setVisibility(View.GONE);
                        binding.etLoginName.setText("");
                        // Clearing team_count means later button checks stop requiring a login
                        // name.
                        team_count = "";
                    }
                });
        composite.add(disposable);
    }

    private void login() {
        Disposable disposable = RetrofitWrap.getInstance()
                .getApi()
                .login(tel, password, login_name, vid, image_code, "1")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ApiSubscriber<LoginBean>() {
                    @Override
                    protected void onSuccess(LoginBean loginBean) {
                        // The token, the courier and the courier's tel are each stored in
                        // GlobalVariables and in SharedPreferences under "token", "user" and
                        // "user_tel". Finishing this activity removes the login screen from the
                        // back stack.
                        GlobalVariables.INSTANCE.setToken(loginBean.getToken());
                        SharedPreferenceUtil.putString("token", loginBean.getToken());
                        GlobalVariables.INSTANCE.setUser(loginBean.getCourier());
                        SharedPreferenceUtil.putString("user", JSON.toJSONString(loginBean.getCourier()));
                        GlobalVariables.INSTANCE.setUserTel(loginBean.getCourier().getTel());
                        SharedPreferenceUtil.putString("user_tel", loginBean.getCourier().getTel());
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        finish();
                    }

                    @Override
                    protected void onStart() {
                        super.onStart();
                        // Hides the keyboard through the tel field's window token before the
                        // progress dialog appears.
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(binding.etTel.getWindowToken(), 0);
                        showProgressDialog();
                    }

                    @Override
                    protected void onFinish() {
                        dismissProgressDialog();
                    }

                    @Override
                    protected void onFail(NetErrorException e) {
                        super.onFail(e);
                        // Error code 207 reveals the image-code row. From then on every failed
                        // login fetches a fresh image, and the button also requires the image
                        // code.
                        if (e.getErrorCode() == 207) {
                            binding.rlImageCode.setVisibility(View.VISIBLE);
                        }
                        if (binding.rlImageCode.getVisibility() == View.VISIBLE) {
                            getVerifyImage();
                        }
                    }
                });
        composite.add(disposable);
    }

    @Override
    public void onClick(View view) {
        // Clicks are dispatched by view id; tv_sign_up is reachable only when sign-up is visible.
        switch (view.getId()) {
            case R.id.tv_sign_up:
                startActivity(new Intent(this, SignUpActivity.class));
                break;
            case R.id.btn_retrieve_password:
                startActivity(new Intent(this, RetrievePasswordActivity.class));
                break;
            case R.id.btn_find_login_name:
                Intent intent = new Intent(this, CheckMultiTeamActivity.class);
                // Passes the tel as currently typed, even if the team lookup has not run for it.
                intent.putExtra("tel", binding.etTel.getText().toString());
                startActivity(intent);
                break;
            case R.id.btn_login:
                login();
                break;
        }
    }

    /**
     * One watcher is attached to each input field; the stored view's id selects which field
     * receives the text.
     */
    private class LoginTextWatcher implements TextWatcher {

        private View view;

        private LoginTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.et_tel:
                    tel = editable.toString();
                    break;
                case R.id.et_password:
                    password = editable.toString();
                    break;
                case R.id.et_login_name:
                    login_name = editable.toString();
                    break;
                case R.id.et_image_code:
                    image_code = editable.toString();
                    break;
            }
            // Every edit re-evaluates the login button, so its state always follows the latest
            // input.
            checkButtonState();
        }
    }
}
