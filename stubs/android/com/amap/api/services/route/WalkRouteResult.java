// Stands in for AMap's SDK (its renderer, location and search services can't run here).
package com.amap.api.services.route;

/** Named by OnRouteSearchListener; the app plans ride routes only, so never produced. */
public class WalkRouteResult {
}
