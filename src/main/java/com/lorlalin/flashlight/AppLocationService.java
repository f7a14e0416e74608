package com.lorlalin.flashlight;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Reads the device's position from one provider at a time and keeps the latest fix it reports.
 */
public class AppLocationService implements LocationListener {

    private static final long MIN_TIME_FOR_UPDATE = 1000 * 60 * 2;
    private static final long MIN_DISTANCE_FOR_UPDATE = 10;

    protected LocationManager locationManager;
    Location location;

    public AppLocationService(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Null when the provider is off; otherwise its last known location, which may be null too.
     */
    public Location getLocation(String provider) {
        if (locationManager.isProviderEnabled(provider)) {
            locationManager.requestLocationUpdates(provider, MIN_TIME_FOR_UPDATE,
                    MIN_DISTANCE_FOR_UPDATE, this);
            location = locationManager.getLastKnownLocation(provider);
            return location;
        }
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
