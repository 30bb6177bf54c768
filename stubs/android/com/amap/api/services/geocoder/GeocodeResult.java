// Stands in for AMap's SDK (its renderer, location and search services can't run here).
package com.amap.api.services.geocoder;

/** Forward geocoding's result: named by the listener, never produced (the app only reverse geocodes). */
public class GeocodeResult {
}
