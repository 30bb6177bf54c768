/*
 * Restores the saved login into GlobalVariables when the process starts, and keeps the running
 * Application in a static field that getInstance returns.
 */
package com.velvefen.courier.application;

import android.app.Application;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.velvefen.courier.R;
import com.velvefen.courier.global.GlobalVariables;
import com.velvefen.courier.model.Courier;
import com.velvefen.courier.storage.SharedPreferenceUtil;

public class VelvefenApplication extends Application {

    /**
     * Set in onCreate, so getInstance returns null until the Application has been created.
     */
    private static VelvefenApplication instance;

    public static VelvefenApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The stored login is brought back into memory, so a started app is still logged in.
        GlobalVariables.INSTANCE.setOEM(getString(R.string.oem));
        GlobalVariables.INSTANCE.setToken(SharedPreferenceUtil.getString("token"));
        String user = SharedPreferenceUtil.getString("user");
        // TextUtils.isEmpty covers both a missing and an empty stored value and leaves user null;
        // only non-empty text is parsed into a Courier by fastjson.
        GlobalVariables.INSTANCE.setUser(TextUtils.isEmpty(user) ? null : JSON.parseObject(user, Courier.class));
        GlobalVariables.INSTANCE.setUserTel(SharedPreferenceUtil.getString("user_tel"));
    }
}
