// Stand-in for AMap's AMapLocationClient: fixes from Android's LocationManager, delivered on the main thread.
package com.amap.api.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class AMapLocationClient {
    private final LocationManager locationManager;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private final LocationListener relay = location -> deliver(new AMapLocation(location));

    public AMapLocationClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    @SuppressLint("MissingPermission")
    public void startLocation() {
        stopLocation();
        AMapLocationClientOption.AMapLocationMode mode = option.getLocationMode();
        try {
            // Unlike AMap, which also locates through its own network service and reports GCJ-02
            // coordinates inside China, only Android's gps and network providers are relayed here,
            // unconverted; with neither present the listener hears nothing.
            for (String provider : locationManager.getAllProviders()) {
                boolean gps = LocationManager.GPS_PROVIDER.equals(provider), network = LocationManager.NETWORK_PROVIDER.equals(provider);
                if (gps && mode != AMapLocationClientOption.AMapLocationMode.Battery_Saving
                        || network && mode != AMapLocationClientOption.AMapLocationMode.Device_Sensors)
                    locationManager.requestLocationUpdates(provider, option.getInterval(), 0f, relay, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            deliver(new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, e.getMessage()));
        }
    }

    private void deliver(AMapLocation location) {
        if (listener != null) listener.onLocationChanged(location);
    }

    public void stopLocation() {
        locationManager.removeUpdates(relay);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }
}
