/*
 * Walks one phone number through sign-up and then login against the test server. The sign-up
 * screen is started with the exact intent that the login screen's link produced. The picture code
 * and the SMS code it needs are read from lines the server prints. A failed attempt reloads the
 * picture, so the test waits for a new picture code before trying again.
 */
package com.velvefen.courier.ui.signUp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.velvefen.courier.ServerTestBase;
import com.velvefen.courier.databinding.LoginActivityBinding;
import com.velvefen.courier.databinding.SignUpActivityBinding;
import com.velvefen.courier.global.GlobalVariables;
import com.velvefen.courier.ui.login.LoginActivity;
import com.velvefen.courier.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest extends ServerTestBase {

    private static View content(android.app.Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Waits until the console's latest PICTURE line differs from old and returns its captured pair
     * of space-separated tokens, whose second, all-digit token is the code to type in. The
     * one-element array lets the lambda hand the value out.
     */
    private String awaitNewPicture(String old) {
        String[] now = new String[1];
        await(() -> !(now[0] = consoleLine("PICTURE (\\S+ \\d+)")).equals(old));
        return now[0];
    }

    @Test
    public void signUpRegistersPhoneThatThenLogsIn() {
        // With OEM set to "1", the login screen is expected to show the sign-up link.
        GlobalVariables.INSTANCE.setOEM("1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LoginActivityBinding lb = LoginActivityBinding.bind(content(login));
        assertEquals(View.VISIBLE, lb.tvSignUp.getVisibility());
        lb.tvSignUp.performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), intent.getComponent().getClassName());

        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class, intent).setup().get();
        SignUpActivityBinding b = SignUpActivityBinding.bind(content(activity));
        await(() -> b.ivVerifyImage.getDrawable() != null);
        String picture = awaitNewPicture("");
        b.etTel.setText("13900000001");
        b.etImageCode.setText(picture.split(" ")[1]);
        b.tvSendCode.performClick();
        await(() -> "短信发送成功".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idle();
        // A sent SMS starts a 60-second countdown on the send button.
        assertEquals("60s", b.tvSendCode.getText().toString());
        // During the countdown a tap only says how long to wait.
        b.tvSendCode.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("还需"));

        b.etTelCode.setText(consoleLine("SMS 13900000001 (\\d+)"));
        b.etPassword.setText("abc123");
        b.etPasswordRepeat.setText("abc124");
        // The button stays off until the agreement box is checked, and it turns on even while the
        // passwords still differ, so the mismatch is only caught on tap.
        assertFalse(b.btnSignUp.isEnabled());
        b.cbAgreement.setChecked(true);
        assertTrue(b.btnSignUp.isEnabled());
        // The drawable reference is kept so that a reload can be seen as a different object.
        Object shown = b.ivVerifyImage.getDrawable();
        b.btnSignUp.performClick();
        assertEquals("两次输入密码不一致", ShadowToast.getTextOfLatestToast());
        // The mismatch reloads the picture, so its new code is needed.
        await(() -> b.ivVerifyImage.getDrawable() != shown);
        picture = awaitNewPicture(picture);
        b.etImageCode.setText(picture.split(" ")[1]);
        b.etPasswordRepeat.setText("abc123");
        b.btnSignUp.performClick();
        await(activity::isFinishing);
        assertEquals("注册成功！", ShadowToast.getTextOfLatestToast());

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LoginActivityBinding ab = LoginActivityBinding.bind(content(again));
        ab.etTel.setText("13900000001");
        ab.etPassword.setText("abc123");
        ab.btnLogin.performClick();
        // Logging in with the new phone and password starts MainActivity.
        assertEquals(MainActivity.class.getName(), awaitStarted(again).getComponent().getClassName());
    }
}
