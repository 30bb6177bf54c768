/*
 * Checks that RouteSearchActivity draws a route from the courier's fix to the order's pick-up
 * point or to its customer, chosen by the getOrCustomer extra. It needs no server: an order with
 * business type 1 and two tags is passed in the intent, location permission is granted and fixes
 * are simulated. The first screen waits for a fix, and the second is opened after a fix exists and
 * plans its route at once.
 */
package com.velvefen.courier.ui.routeSearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.velvefen.courier.R;
import com.velvefen.courier.ServerTestBase;
import com.velvefen.courier.model.Order;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RouteSearchActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Opened as the order screens do. */
    private RouteSearchActivity open(int getOrCustomer) {
        ServerTestBase.grantLocation();
        Order order = new Order();
        order.setBusiness_type("1");
        // Tags read as longitude then latitude, so "116.40,39.90" becomes the endpoint at latitude
        // 39.90, longitude 116.40 that is checked below.
        order.setGet_tag("116.40,39.90");
        order.setCustomer_tag("116.45,39.95");
        Intent intent = new Intent(app, RouteSearchActivity.class).putExtra("getOrCustomer", getOrCustomer).putExtra("order", order);
        RouteSearchActivity activity = Robolectric.buildActivity(RouteSearchActivity.class, intent).setup().get();
        // Idling delivers the first fix that AMap posts from the last known location when locating
        // starts, so a screen opened after a fix already has its route on return.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static AMap map(RouteSearchActivity activity) {
        return ((MapView) activity.findViewById(R.id.map_view)).getMap();
    }

    private static String distance(RouteSearchActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_distance)).getText().toString();
    }

    private static void assertRoute(RouteSearchActivity activity, double toLat, double toLng, String km) {
        List<LatLng> route = map(activity).getPolylines().get(0).getPoints();
        assertEquals(39.91, route.get(0).latitude, 1e-9);
        assertEquals(116.41, route.get(0).longitude, 1e-9);
        assertEquals(toLat, route.get(route.size() - 1).latitude, 1e-9);
        assertEquals(toLng, route.get(route.size() - 1).longitude, 1e-9);
        assertEquals(2, map(activity).getMapScreenMarkers().size());
        // The label matches the straight-line distance to one decimal: from 39.91,116.41 to
        // 39.90,116.40 is about 1.40 km, and to 39.95,116.45 it is about 5.61 km.
        assertEquals(km, distance(activity));
    }

    @Test
    public void routeFromTheCourierToThePickUpOrTheCustomer() {
        RouteSearchActivity toPickUp = open(0);
        // No fix yet: it waits and plans nothing.
        assertEquals("正在定位…", distance(toPickUp));
        assertTrue(map(toPickUp).getPolylines().isEmpty());

        ServerTestBase.simulateLocation(39.91, 116.41);
        shadowOf(Looper.getMainLooper()).idle();
        assertRoute(toPickUp, 39.90, 116.40, "1.4km");

        // The device now knows where it is: the customer route is planned at once.
        assertRoute(open(1), 39.95, 116.45, "5.6km");
    }
}
