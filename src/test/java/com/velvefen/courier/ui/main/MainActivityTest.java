/*
 * Checks that the main screen stays open when location is granted and a token is set directly. It
 * also checks that the screen copies a simulated device position into the global latitude and
 * longitude. The class does not extend the server base class and calls its static helpers instead.
 */
package com.velvefen.courier.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velvefen.courier.ServerTestBase;
import com.velvefen.courier.global.GlobalVariables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void keepsTheCourierPositionFromTheDevice() {
        ServerTestBase.grantLocation();
        // A token set in memory keeps the main screen from redirecting to login.
        GlobalVariables.INSTANCE.setToken("token");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.isFinishing());

        ServerTestBase.simulateLocation(31.2304, 121.4737);
        // The position is handled on the main looper, so the looper is idled before the globals
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(31.2304, GlobalVariables.INSTANCE.getLatitude(), 1e-9);
        assertEquals(121.4737, GlobalVariables.INSTANCE.getLongitude(), 1e-9);
    }
}
