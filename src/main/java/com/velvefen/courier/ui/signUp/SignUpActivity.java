/*
 * Registration screen that collects a phone number, an image captcha code, an SMS code and a
 * repeated password, then submits them to the register API. An InputWatcher on each text field
 * copies its text into a matching String field and re-evaluates, together with the agreement
 * checkbox, whether the sign-up button is enabled. fetchData loads a captcha image, whose vid is
 * sent with both the SMS request and the registration, and the agreement list behind three
 * clickable links in the checkbox label. Every request is added to composite, and a 60-second
 * countdown throttles the send-code control.
 */
package com.velvefen.courier.ui.signUp;

import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Objects;
import com.velvefen.courier.R;
import com.velvefen.courier.base.BaseActivity;
import com.velvefen.courier.databinding.SignUpActivityBinding;
import com.velvefen.courier.global.GlobalVariables;
import com.velvefen.courier.image.Base64BitmapUtil;
import com.velvefen.courier.model.Agreement;
import com.velvefen.courier.model.EmptyData;
import com.velvefen.courier.network.RetrofitWrap;
import com.velvefen.courier.network.exception.NetErrorException;
import com.velvefen.courier.network.observers.ApiSubscriber;
import com.velvefen.courier.storage.SharedPreferenceUtil;
import com.velvefen.courier.ui.agreement.AgreementActivity;
import com.velvefen.courier.utils.CountDownTimer;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class SignUpActivity extends BaseActivity<SignUpActivityBinding> implements View.OnClickListener {
    /**
     * Agreements behind the checkbox links. The cached JSON replaces this list when the request
     * starts, and a successful response refills it in place. The link handlers read it at click
     * time, so they see whatever list is current.
     */
    private List<Agreement> agreements = new ArrayList<>();

    /**
     * Captcha id returned with the current image. It pairs the typed image_code with that image in
     * sendMessage and register, so it changes whenever the image is reloaded.
     */
    private String vid = "";
    /**
     * Mirrors of the text fields, kept current by InputWatcher. They start empty, so
     * checkButtonState treats untouched fields as missing.
     */
    private String tel = "";
    private String image_code = "";
    private String tel_code = "";
    private String password = "";
    private String passwordRepeat = "";

    private CountDownTimer countDownTimer;

    @Override
    protected SignUpActivityBinding getViewBinding() {
        return SignUpActivityBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initView() {
        binding.rlHead.tvTitle.setText("注册");
        binding.rlHead.btnBack.setOnClickListener(this);
        binding.btnSignUp.setOnClickListener(this);
        binding.ivVerifyImage.setOnClickListener(this);

        // A getOEM value of "0" shows the login_logo drawable; any other value, including null,
        // shows the launcher icon.
        if (Objects.equal(GlobalVariables.INSTANCE.getOEM(), "0")) {
            binding.ivIcon.setImageResource(R.drawable.login_logo);
        } else {
            binding.ivIcon.setImageResource(R.mipmap.ic_launcher);
        }
    }

    @Override
    protected void initVariables() {
        binding.etTel.addTextChangedListener(new InputWatcher(binding.etTel));
        binding.etImageCode.addTextChangedListener(new InputWatcher(binding.etImageCode));
        binding.etTelCode.addTextChangedListener(new InputWatcher(binding.etTelCode));
        binding.etPassword.addTextChangedListener(new InputWatcher(binding.etPassword));
        binding.etPasswordRepeat.addTextChangedListener(new InputWatcher(binding.etPasswordRepeat));
        // Checking or unchecking the agreement box re-runs the same enablement check as the text
        // fields.
        binding.cbAgreement.setOnCheckedChangeListener((buttonView, isChecked) -> checkButtonState());
        binding.tvSendCode.setOnClickListener(v -> sendCode());

        // Counts down 60 seconds in 1-second ticks once an SMS has been sent. While it runs, the
        // control shows the remaining seconds and only toasts instead of sending.
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds the remaining time up to whole seconds, e.g. 59,400 ms gives 60 and 1,200
                // ms gives 2. Only an exact 0 gives 0, and that tick is skipped so the label never
                // reads "0s".
                int sec = (int) Math.ceil((float) millisUntilFinished / 1000.0f);
                if (sec == 0) return;
                binding.tvSendCode.setText(sec + "s");
                // Replaces the send listener on each tick, so taps during the countdown only
                // report the remaining time; onFinish restores sendCode.
                binding.tvSendCode.setOnClickListener(v -> {
                    toast("还需" + sec + "秒才能发送短信验证码");
                });
            }

            @Override
            public void onFinish() {
                binding.tvSendCode.setText("获取验证码");
                binding.tvSendCode.setOnClickListener(v -> sendCode());
            }
        };
    }

    @Override
    protected void fetchData() {
        getVerifyImage();

        getAgreements();
    }

    private void getVerifyImage() {
        Disposable disposable = RetrofitWrap.getInstance().getApi().getImageVerify()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ApiSubscriber<JSONObject>() {
                    @Override
                    protected void onSuccess(JSONObject jsonObject) {
                        // Stores the captcha id for this image, so later requests refer to the
                        // image the user actually sees.
                        SignUpActivity.this.vid = jsonObject.getString("vid");

                        // Drop the data URI prefix before decoding
                        binding.ivVerifyImage.setImageBitmap(Base64BitmapUtil.base64ToBitmap(jsonObject.getString("image").substring(22)));
                    }
                });
        composite.add(disposable);
    }

    /**
     * Requires tel and image_code to be non-empty; the SMS code and the passwords are not needed
     * yet.
     */
    private void sendCode() {
        if (TextUtils.isEmpty(tel)) {
            toast("请填写手机号");
            return;
        }
        if (TextUtils.isEmpty(image_code)) {
            toast("请填写图片检验码");
            return;
        }

        Disposable disposable = RetrofitWrap.getInstance().getApi().sendMessage(tel, vid, image_code, "1", "1", "6")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ApiSubscriber<JSONObject>() {
                    @Override
                    protected void onStart() {
                        super.onStart();
                        showProgressDialog();
                    }

                    @Override
                    protected void onFail(NetErrorException exception) {
                        super.onFail(exception);
                        getVerifyImage();
                    }

                    @Override
                    protected void onSuccess(JSONObject jsonObject) {
                        toast("短信发送成功");
                        // The countdown starts only after the server accepts the request, so a
                        // failure leaves the control usable.
                        countDownTimer.start();
                    }

                    @Override
                    protected void onFinish() {
                        dismissProgressDialog();
                    }
                });
        composite.add(disposable);
    }

    private void getAgreements() {
        Disposable disposable = RetrofitWrap.getInstance().getApi().getAgreements(1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ApiSubscriber<List<Agreement>>() {
                    @Override
                    protected void onStart() {
                        super.onStart();
                        // Before the network call, a non-empty cached JSON list from
                        // SharedPreferences is parsed and applied, so the links already work while
                        // the request runs.
                        if (!TextUtils.isEmpty(SharedPreferenceUtil.getString("agreements"))) {
                            agreements = JSON.parseArray(SharedPreferenceUtil.getString("agreements"), Agreement.class);
                            parseAgreements();
                        }
                    }

                    @Override
                    protected void onSuccess(List<Agreement> result) {
                        // Caches the fresh list for the next start, then replaces the list
                        // contents in place and rebuilds the label.
                        SharedPreferenceUtil.putString("agreements", JSON.toJSONString(result));

                        agreements.clear();
                        agreements.addAll(result);

                        parseAgreements();
                    }
                });
        composite.add(disposable);
    }

    /**
     * Builds the checkbox label with three clickable ranges: characters 7–10 are 用户协议, 12–15 are
     * 隐私政策 and 17–20 are 免责协议. The end offsets 11, 16 and 21 are exclusive, and positions 11 and
     * 16 are the separators. Each link opens AgreementActivity with the agreement whose type
     * matches that span. If several agreements match, the last one wins; if none match, the
     * activity starts without the extra.
     */
    private void parseAgreements() {
        SpannableString spannableString = new SpannableString("我已阅读并同意用户协议、隐私政策、免责协议");

        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(SignUpActivity.this, AgreementActivity.class);
                for (Agreement agreement : agreements) {
                    if (agreement.getAgreement_type().equals("4")) {
                        intent.putExtra("agreement", agreement);
                    }
                }
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Blue text with no underline and no shadow, replacing the default link styling.
                ds.setColor(Color.parseColor("#0A8FFF"));
                ds.setUnderlineText(false);
                ds.clearShadowLayer();
            }
        }, 7, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(SignUpActivity.this, AgreementActivity.class);
                for (Agreement agreement : agreements) {
                    if (agreement.getAgreement_type().equals("5")) {
                        intent.putExtra("agreement", agreement);
                    }
                }
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#0A8FFF"));
                ds.setUnderlineText(false);
                ds.clearShadowLayer();
            }
        }, 12, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(SignUpActivity.this, AgreementActivity.class);
                for (Agreement agreement : agreements) {
                    if (agreement.getAgreement_type().equals("1")) {
                        intent.putExtra("agreement", agreement);
                    }
                }
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#0A8FFF"));
                ds.setUnderlineText(false);
                ds.clearShadowLayer();
            }
        }, 17, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // LinkMovementMethod lets the spans receive taps inside the checkbox text; the transparent
        // highlight hides the press background.
        binding.cbAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        binding.cbAgreement.setHighlightColor(getResources().getColor(android.R.color.transparent));
        binding.cbAgreement.setText(spannableString);
    }

    /**
     * Enables sign-up only when all five fields are non-empty and the agreement box is checked;
     * whether the two passwords match is checked later, in signUp.
     */
    private void checkButtonState() {
        if (TextUtils.isEmpty(tel) || TextUtils.isEmpty(image_code) || TextUtils.isEmpty(tel_code) ||
                TextUtils.isEmpty(password) || TextUtils.isEmpty(passwordRepeat) || !binding.cbAgreement.isChecked()) {
            binding.btnSignUp.setEnabled(false);
        } else {
            binding.btnSignUp.setEnabled(true);
        }
    }

    private void signUp() {
        // Mismatched passwords stop before any request is made, and the captcha is reloaded just
        // as it is after a server failure.
        if (!password.equals(passwordRepeat)) {
            toast("两次输入密码不一致");
            getVerifyImage();
            return;
        }

        Disposable disposable = RetrofitWrap.getInstance().getApi().register(tel, password, tel_code, vid, image_code, "1")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ApiSubscriber<List<EmptyData>>() {
                    @Override
                    protected void onStart() {
                        super.onStart();
                        showProgressDialog();
                    }

                    @Override
                    protected void onFail(NetErrorException exception) {
                        super.onFail(exception);
                        getVerifyImage();
                    }

                    @Override
                    protected void onSuccess(List<EmptyData> result) {
                        toast("注册成功！");
                        // On success the screen closes and returns to the activity that launched
                        // it.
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
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_sign_up:
                signUp();
                break;
            case R.id.iv_verify_image:
                getVerifyImage();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so that no tick or finish callback updates this screen's views after
        // it is destroyed.
        countDownTimer.cancel();
        super.onDestroy();
    }

    /**
     * Watches one field; the view passed in at construction decides which String field
     * afterTextChanged writes.
     */
    private class InputWatcher implements TextWatcher {
        private View view;

        private InputWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            switch (view.getId()) {
                case R.id.et_tel:
                    tel = s.toString();
                    break;
                case R.id.et_image_code:
                    image_code = s.toString();
                    break;
                case R.id.et_tel_code:
                    tel_code = s.toString();
                    break;
                case R.id.et_password:
                    password = s.toString();
                    break;
                case R.id.et_password_repeat:
                    passwordRepeat = s.toString();
                    break;
            }

            // Runs after every edit, so the button state follows the fields continuously.
            checkButtonState();
        }
    }
}
