/*
 * Callback pair: onSuccess gets a Location, and onError gets the failure.
 */
package com.ixvoro.dating.apps.crush.location;

import android.location.Location;

public interface OnGetLocationListener {
    void onSuccess(Location location);

    void onError(Throwable throwable);
}
