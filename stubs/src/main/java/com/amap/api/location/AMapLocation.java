// A stand-in for AMap's location SDK, for local runs and tests: a platform location fix together
// with its outcome.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    private final AMapException exception;

    public AMapLocation(Location location) {
        super(location);
        this.exception = new AMapException(0);
    }

    public AMapException getAMapException() {
        return exception;
    }
}
