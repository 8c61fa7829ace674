package ca.galdanex.cs.lbs.nearbyfriend;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Keeps GPS updates running. AliceThread and BobThread read the last known location themselves,
 * so the updates need no handling here.
 */
class DummyLocationListener implements LocationListener {
    public void onLocationChanged(Location location) {}

    public void onStatusChanged(String provider, int status, Bundle extras) {}

    public void onProviderEnabled(String provider) {}

    public void onProviderDisabled(String provider) {}
}
