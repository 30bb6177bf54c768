/*
 * Tests the settings screen and what it sets up around the login: rows that start other screens,
 * the support dial, the team row's choice of page, order settings that survive a restart, push
 * alias and tag binding in both push services, and logout. Screens are opened through the
 * inherited openFromMain, and started intents are read back from the Robolectric shadow of the
 * activity. The test class itself can subscribe to EventBus to record which actions a push message
 * posts.
 */
package com.velvefen.courier.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.velvefen.courier.R;
import com.velvefen.courier.ServerTestBase;
import com.velvefen.courier.global.EventAction;
import com.velvefen.courier.global.GlobalVariables;
import com.velvefen.courier.model.MessageEvent;
import com.velvefen.courier.storage.SharedPreferenceUtil;
import com.velvefen.courier.ui.aboutUs.AboutUsActivity;
import com.velvefen.courier.ui.accountAndSecurity.AccountAndSecurityActivity;
import com.velvefen.courier.ui.cooperation.CooperationTeamActivity;
import com.velvefen.courier.ui.cooperation.NoTeamSpreadActivity;
import com.velvefen.courier.ui.login.LoginActivity;
import com.velvefen.courier.ui.main.MainActivity;
import com.velvefen.courier.ui.msgRingSetting.MsgRingSettingActivity;
import com.velvefen.courier.ui.orderSetting.OrderSettingActivity;

import cn.jpush.android.api.JPushInterface;
import com.alibaba.sdk.android.push.CloudPushService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest extends ServerTestBase {

    /**
     * Holds the actions received while the test is registered on EventBus, in the order they
     * arrived.
     */
    private final List<String> events = new ArrayList<>();

    @Subscribe
    public void onEvent(MessageEvent event) {
        events.add(event.action);
    }

    /**
     * Returns the intent the tap started, or null if the tap started none.
     */
    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }


    @Test
    public void rowsOpenTheirScreensAndSupportIsDialled() {
        SettingActivity settings = openFromMain("13800000001", "rider_a", R.id.tv_setting, SettingActivity.class);
        assertEquals(AccountAndSecurityActivity.class.getName(), click(settings, R.id.ll_account_and_security).getComponent().getClassName());
        assertEquals(OrderSettingActivity.class.getName(), click(settings, R.id.ll_order_setting).getComponent().getClassName());
        assertEquals(MsgRingSettingActivity.class.getName(), click(settings, R.id.ll_msg_ring_setting).getComponent().getClassName());
        assertEquals(AboutUsActivity.class.getName(), click(settings, R.id.ll_about_us).getComponent().getClassName());
        assertEquals(CooperationTeamActivity.class.getName(), click(settings, R.id.ll_team).getComponent().getClassName());
        Intent dial = click(settings, R.id.ll_contact_kf);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:057188880001", dial.getDataString());
    }

    @Test
    public void teamRowOpensNoTeamPageOnlyForSpreadWithoutTeam() {
        SettingActivity settings = openFromMain("13800000002", "", R.id.tv_setting, SettingActivity.class);
        assertEquals(NoTeamSpreadActivity.class.getName(), click(settings, R.id.ll_team).getComponent().getClassName());
        // The team target is read from the shared user at click time, so setting the spread id to
        // "0" on the screen that is already open switches it to the team page.
        GlobalVariables.INSTANCE.getUser().getSpread().setSpread_id("0");
        assertEquals(CooperationTeamActivity.class.getName(), click(settings, R.id.ll_team).getComponent().getClassName());
    }

    @Test
    public void orderSettingsKeepTheirChoicesAcrossRestarts() {
        ActivityController<OrderSettingActivity> first = Robolectric.buildActivity(OrderSettingActivity.class).setup();
        first.get().findViewById(R.id.sw_slide1).performClick();
        // The first instance is fully torn down before the second is built, so the second can only
        // get the choice from what was saved.
        first.pause().stop().destroy();
        OrderSettingActivity again = Robolectric.buildActivity(OrderSettingActivity.class).setup().get();
        // Only slide1, the switch tapped in the first instance, reads as checked after the
        // restart.
        assertFalse(((android.widget.Checkable) again.findViewById(R.id.sw_slide0)).isChecked());
        assertTrue(((android.widget.Checkable) again.findViewById(R.id.sw_slide1)).isChecked());
        assertFalse(((android.widget.Checkable) again.findViewById(R.id.sw_slide2)).isChecked());
    }

    @Test
    public void pushTopicIsBoundAfterLoginAndMessagesRefresh() {
        logIn("13800000001", "rider_a");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Binding happens after MainActivity starts, so the test waits for the alias before
        // reading either service.
        await(() -> JPushInterface.getAlias() != null);
        assertEquals(Arrays.asList("courier_1001"), new ArrayList<>(CloudPushService.getInstance().getAliases()));
        // The two services get different tag lists; these list comparisons hold because both
        // services hand back LinkedHashSets that keep insertion order.
        assertEquals(Arrays.asList("team_11", "city_hz"), new ArrayList<>(CloudPushService.getInstance().getTags()));
        assertEquals("courier_1001", JPushInterface.getAlias());
        assertEquals(Arrays.asList("team_11", "2"), new ArrayList<>(JPushInterface.getTags()));

        EventBus.getDefault().register(this);
        // JPushInterface.onMessage calls the app's listener on this thread, and a default
        // @Subscribe method is delivered on the posting thread, so both events are recorded before
        // unregister. Their order in the list is the order they were posted.
        JPushInterface.onMessage("new order");
        EventBus.getDefault().unregister(this);
        assertEquals(Arrays.asList(EventAction.REFRESH_ORDERS, EventAction.GET_ORDER_DETAIL), events);
    }

    @Test
    public void logoutAsksThenClearsEveryLogin() {
        logIn("13800000001", "rider_a");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waiting for the alias ensures there is a binding for logout to clear.
        await(() -> JPushInterface.getAlias() != null);
        SettingActivity settings = openFromMain("13800000001", "rider_a", R.id.tv_setting, SettingActivity.class);

        settings.findViewById(R.id.btn_logout).performClick();
        // Idling lets the dialog's show transaction run so that findFragmentByTag can find it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("SimpleDialog");
        dialog.requireDialog().findViewById(R.id.btn_negative).performClick();
        // Cancelling leaves the saved token and the push alias as they were.
        assertFalse(SharedPreferenceUtil.getString("token").isEmpty());
        assertEquals("courier_1001", JPushInterface.getAlias());
        // Idling lets the cancelled dialog leave before the second tap shows a new one under the
        // same tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        settings.findViewById(R.id.btn_logout).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("SimpleDialog");
        View confirm = dialog.requireDialog().findViewById(R.id.btn_positive);
        confirm.performClick();
        // Confirming clears the saved token to an empty string, sets the in-memory token to null,
        // and clears every alias and tag in both push services.
        assertTrue(SharedPreferenceUtil.getString("token").isEmpty());
        assertNull(GlobalVariables.INSTANCE.getToken());
        assertNull(JPushInterface.getAlias());
        assertTrue(JPushInterface.getTags().isEmpty());
        assertTrue(CloudPushService.getInstance().getAliases().isEmpty());
        assertTrue(CloudPushService.getInstance().getTags().isEmpty());
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // assertEquals makes these two flags the only ones set, so the login screen starts a fresh
        // task with nothing left on the back stack.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
    }
}
