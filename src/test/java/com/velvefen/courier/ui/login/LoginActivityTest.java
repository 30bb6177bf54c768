/*
 * Drives the login screen and its neighbours against the test server. It covers the redirect from
 * a main screen with no login, the agreement dialog and its links, login-name lookup for a phone
 * registered in two teams, and the picture code that appears after repeated wrong passwords.
 * Agreement consent and the login result are stored in shared preferences, and later steps in the
 * same test read them back. The steps within a test therefore depend on the order in which they
 * run.
 */
package com.velvefen.courier.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.velvefen.courier.ServerTestBase;
import com.velvefen.courier.databinding.LoginActivityBinding;
import com.velvefen.courier.global.GlobalVariables;
import com.velvefen.courier.model.Agreement;
import com.velvefen.courier.storage.SharedPreferenceUtil;
import com.velvefen.courier.ui.agreement.AgreementActivity;
import com.velvefen.courier.ui.checkMultiTeam.CheckMultiTeamActivity;
import com.velvefen.courier.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends ServerTestBase {

    private LoginActivity login() {
        // setup() takes the screen through create, start and resume, so any work it starts there
        // is already under way when it returns.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        return controller.get();
    }

    private static LoginActivityBinding views(LoginActivity activity) {
        return LoginActivityBinding.bind(((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    private static DialogFragment agreementDialog(LoginActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AgreementDialog");
    }

    @Test
    public void startWithoutLoginOpensLoginScreen() {
        // With no token, the main screen starts login and finishes itself.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void agreementDialogLinksAgreeAndRefuse() {
        LoginActivity activity = login();
        await(() -> agreementDialog(activity) != null);
        View dialog = agreementDialog(activity).requireDialog().getWindow().getDecorView();
        // Wide enough for its title, message and both button words, which show as written.
        assertTrue(dialog.getWidth() >= com.velvefen.courier.utils.CommonUtils.dp2px(280));
        // A null transformation method means the button text is not turned into capitals.
        assertEquals(null, ((TextView) dialog.findViewById(com.velvefen.courier.R.id.btn_refuse)).getTransformationMethod());

        dialog.findViewById(com.velvefen.courier.R.id.tv_privacy_policy).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(AgreementActivity.class.getName(), link.getComponent().getClassName());
        // The privacy policy link carries agreement type "5", and the screen it opens shows the
        // matching title.
        assertEquals("5", ((Agreement) link.getSerializableExtra("agreement")).getAgreement_type());
        AgreementActivity shown = Robolectric.buildActivity(AgreementActivity.class, link).setup().get();
        assertEquals("隐私政策", ((TextView) shown.findViewById(com.velvefen.courier.R.id.tv_title)).getText().toString());

        dialog.findViewById(com.velvefen.courier.R.id.btn_agree).performClick();
        // Agreeing stores the flag that keeps the dialog from appearing again.
        assertTrue(SharedPreferenceUtil.getBoolean("show_login_page_agreement", false));
        // Once agreed, a new login screen does not ask again.
        SharedPreferenceUtil.putString("agreements", "");
        // The stored agreements were emptied just before. Waiting for them to fill again shows the
        // new screen has finished its agreement check before the dialog's absence is asserted.
        LoginActivity again = login();
        await(() -> !SharedPreferenceUtil.getString("agreements").isEmpty());
        assertEquals(null, agreementDialog(again));

        // Clearing the flag brings the dialog back on the next login screen.
        SharedPreferenceUtil.putBoolean("show_login_page_agreement", false);
        LoginActivity third = login();
        await(() -> agreementDialog(third) != null);
        agreementDialog(third).requireDialog().findViewById(com.velvefen.courier.R.id.btn_refuse).performClick();
        // Refusing closes the login screen.
        assertTrue(third.isFinishing());
    }

    @Test
    public void phoneWithTwoTeamsNeedsLoginNameAndFindsBoth() {
        // OEM "0" hides sign-up on this screen.
        GlobalVariables.INSTANCE.setOEM("0");
        LoginActivity activity = login();
        LoginActivityBinding b = views(activity);
        assertEquals(View.GONE, b.tvSignUp.getVisibility());
        // Focus moves from the phone field to the password field, and only after that is the
        // login-name row awaited for the typed number.
        b.etTel.requestFocus();
        b.etTel.setText("13800000001");
        b.etPassword.requestFocus();
        await(() -> b.rlLoginName.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, b.btnFindLoginName.getVisibility());
        b.etPassword.setText("123456");
        // More than one team: the login name is required before logging in.
        assertFalse(b.btnLogin.isEnabled());
        b.etLoginName.setText("rider_b");
        assertTrue(b.btnLogin.isEnabled());

        // The find-login-name button passes the typed phone to the team list screen.
        b.btnFindLoginName.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("13800000001", intent.getStringExtra("tel"));
        CheckMultiTeamActivity teams = Robolectric.buildActivity(CheckMultiTeamActivity.class, intent).setup().get();
        android.widget.LinearLayout list = teams.findViewById(com.velvefen.courier.R.id.ll_teams);
        // Two teams are listed, and each row ends with its login name.
        await(() -> list.getChildCount() == 2);
        assertTrue(((TextView) list.getChildAt(0)).getText().toString().endsWith("rider_a"));
        assertTrue(((TextView) list.getChildAt(1)).getText().toString().endsWith("rider_b"));

        b.btnLogin.performClick();
        Intent main = awaitStarted(activity);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Logging in as rider_b selects that courier's team, whose id is "12".
        assertEquals("12", GlobalVariables.INSTANCE.getUser().getTeam().getTeam_id());
    }

    @Test
    public void wrongPasswordsBringPictureCodeAndRightOneLogsIn() {
        LoginActivity activity = login();
        LoginActivityBinding b = views(activity);
        b.etTel.setText("13800000003");
        b.etPassword.setText("wrong");
        // Toasts are reset before each try so that each wait sees that try's own toast. The third
        // failure brings up the picture code.
        for (int i = 1; i <= 3; i++) {
            ShadowToast.reset();
            b.btnLogin.performClick();
            await(() -> ShadowToast.getLatestToast() != null);
        }
        assertEquals("密码错误，请输入图片验证码", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, b.rlImageCode.getVisibility());
        await(() -> b.ivVerifyImage.getDrawable() != null);
        // The picture-code row, once shown, keeps the button off until a code is typed.
        b.etPassword.setText("123456");
        assertFalse(b.btnLogin.isEnabled());

        // The test server prints each picture code it creates, and the regex group takes the
        // digits from that line.
        b.etImageCode.setText(consoleLine("PICTURE \\S+ (\\d+)"));
        b.btnLogin.performClick();
        Intent main = awaitStarted(activity);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // A successful login stores the token and the phone in shared preferences.
        assertFalse(SharedPreferenceUtil.getString("token").isEmpty());
        assertEquals("13800000003", SharedPreferenceUtil.getString("user_tel"));
        // A started app brings the stored login back and stays on the main screen.
        GlobalVariables.INSTANCE.logout();
        // Logout clears the in-memory user, and running the application's onCreate again reloads
        // it from the stored values.
        org.robolectric.RuntimeEnvironment.getApplication().onCreate();
        assertEquals("13800000003", GlobalVariables.INSTANCE.getUserTel());
        MainActivity started = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(started.isFinishing());
    }

}
