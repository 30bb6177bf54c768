/*
 * Checks AMap's straight-line distance and its asynchronous ride route search against fixed
 * expected values. The route test registers a listener, starts a query and runs the main looper to
 * receive the answer. It then checks the code, end points, path length, duration and polyline.
 */
package com.velvefen.courier.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RidePath;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The map's rules: great-circle distances and ride routes computed from the points. */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {

    @Test
    public void lineDistanceIsTheGreatCircle() {
        // One degree of longitude on the equator is about 111195 m, within 1 m.
        assertEquals(111195, AMapUtils.calculateLineDistance(new LatLng(0, 0), new LatLng(0, 1)), 1);
        // Beijing to Shanghai
        assertEquals(1067312, AMapUtils.calculateLineDistance(new LatLng(39.9042, 116.4074), new LatLng(31.2304, 121.4737)), 2);
    }

    @Test
    public void rideRouteGoesFromStartToTargetAtRidingSpeed() {
        // One-element arrays let the anonymous listener store its result where the test can read
        // it.
        RideRouteResult[] answer = new RideRouteResult[1];
        int[] code = new int[1];
        RouteSearch search = new RouteSearch(RuntimeEnvironment.getApplication());
        search.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
            public void onBusRouteSearched(BusRouteResult r, int c) {
            }

            public void onDriveRouteSearched(DriveRouteResult r, int c) {
            }

            public void onWalkRouteSearched(WalkRouteResult r, int c) {
            }

            public void onRideRouteSearched(RideRouteResult r, int c) {
                answer[0] = r;
                code[0] = c;
            }
        });
        LatLonPoint from = new LatLonPoint(39.91, 116.41), to = new LatLonPoint(39.95, 116.45);
        search.calculateRideRouteAsyn(new RouteSearch.RideRouteQuery(new RouteSearch.FromAndTo(from, to)));
        // No answer arrives during the call itself; it is delivered only when the main looper
        // runs, which the idle() below does.
        assertNull(answer[0]);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1000, code[0]);
        assertEquals(from, answer[0].getStartPos());
        assertEquals(to, answer[0].getTargetPos());
        RidePath path = answer[0].getPaths().get(0);
        // 5605 m within 1 m. The duration below is compared exactly, and 5605 / 1335 gives the
        // stated speed.
        assertEquals(5605, path.getDistance(), 1);
        // 4.2 m/s, about 15 km/h
        assertEquals(1335, path.getDuration());
        // The first step's line must begin at the query's start point and end at its target.
        List<LatLonPoint> line = path.getSteps().get(0).getPolyline();
        assertEquals(from, line.get(0));
        assertEquals(to, line.get(line.size() - 1));
    }
}
