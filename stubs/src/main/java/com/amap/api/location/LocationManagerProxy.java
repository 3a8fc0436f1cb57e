// A stand-in for AMap's location SDK, for local runs and tests: it hands location requests on to
// Android's LocationManager and passes each fix on as an AMapLocation. AMap's network provider
// ("lbs") maps to the platform network provider; with GPS enabled the GPS provider is asked too.
package com.amap.api.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps, per listener, the platform listeners it registered, so a new request or removeUpdates
 * drops the old ones, and destroy clears them all and then ignores later requests. Each fix is
 * passed on with error code 0, so a listener in this stub never sees a failed fix, unlike AMap,
 * which reports a failed fix through a nonzero error code.
 */
public class LocationManagerProxy {

    private static final String TAG = "LocationManagerProxy";

    private static final String AMAP_NETWORK = "lbs";

    private LocationManager locationManager;

    private boolean gpsEnable;

    private final Map<AMapLocationListener, List<LocationListener>> requests =
            new HashMap<AMapLocationListener, List<LocationListener>>();

    private LocationManagerProxy(Activity activity) {
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationManagerProxy getInstance(Activity activity) {
        return new LocationManagerProxy(activity);
    }

    public void setGpsEnable(boolean enable) {
        gpsEnable = enable;
    }

    public void requestLocationData(String provider, long minTime, float minDistance,
            AMapLocationListener listener) {
        if (locationManager == null) {
            return;
        }
        List<String> providers = new ArrayList<String>();
        providers.add(AMAP_NETWORK.equals(provider) ? LocationManager.NETWORK_PROVIDER : provider);
        if (gpsEnable && !providers.contains(LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        removeUpdates(listener);
        List<LocationListener> forwarders = new ArrayList<LocationListener>();
        for (String platformProvider : providers) {
            LocationListener forwarder = new Forwarder(listener);
            try {
                locationManager.requestLocationUpdates(platformProvider, minTime, minDistance,
                        forwarder, Looper.getMainLooper());
                forwarders.add(forwarder);
            } catch (RuntimeException e) {
                // No such provider, or no location permission.
                Log.w(TAG, "no updates from " + platformProvider + ": " + e);
            }
        }
        requests.put(listener, forwarders);
    }

    public void removeUpdates(AMapLocationListener listener) {
        List<LocationListener> forwarders = requests.remove(listener);
        if (forwarders == null || locationManager == null) {
            return;
        }
        for (LocationListener forwarder : forwarders) {
            locationManager.removeUpdates(forwarder);
        }
    }

    public void destroy() {
        for (AMapLocationListener listener : new ArrayList<AMapLocationListener>(requests.keySet())) {
            removeUpdates(listener);
        }
        locationManager = null;
    }

    private static class Forwarder implements LocationListener {

        private final AMapLocationListener listener;

        Forwarder(AMapLocationListener listener) {
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            listener.onLocationChanged(new AMapLocation(location));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            listener.onStatusChanged(provider, status, extras);
        }

        @Override
        public void onProviderEnabled(String provider) {
            listener.onProviderEnabled(provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            listener.onProviderDisabled(provider);
        }
    }
}
