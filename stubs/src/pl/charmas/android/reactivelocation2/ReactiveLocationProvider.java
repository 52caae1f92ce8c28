// Stand-in for ReactiveLocation's ReactiveLocationProvider: Rx streams over Android's LocationManager (GPS and network providers).
package pl.charmas.android.reactivelocation2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

/**
 * Reads fixes from Android's LocationManager, whereas the real provider uses Google Play services'
 * fused location, and the configuration argument is ignored.
 */
public class ReactiveLocationProvider {
    private final LocationManager locationManager;

    public ReactiveLocationProvider(Context context, ReactiveLocationProviderConfiguration configuration) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known fix of the GPS and network providers; empty when there is none. */
    @SuppressLint("MissingPermission")
    public Observable<Location> getLastKnownLocation() {
        return Observable.defer(() -> {
            Location best = null;
            for (String provider : providers(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
            }
            return best == null ? Observable.<Location>empty() : Observable.just(best);
        });
    }

    /** Stops asking for fixes after the request's number of updates or its expiration, without completing. */
    @SuppressLint("MissingPermission")
    public Observable<Location> getUpdatedLocation(final LocationRequest request) {
        return Observable.create(emitter -> {
            final Handler main = new Handler(Looper.getMainLooper());
            final int[] left = {request.getNumUpdates()};
            final LocationListener[] listener = new LocationListener[1];
            final Runnable stop = () -> locationManager.removeUpdates(listener[0]);
            listener[0] = location -> {
                if (left[0] <= 0) return;
                if (--left[0] == 0) stop.run();
                emitter.onNext(location);
            };
            emitter.setCancellable(() -> {
                main.removeCallbacks(stop);
                stop.run();
            });
            for (String provider : providers(request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY))
                locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, listener[0], Looper.getMainLooper());
            if (request.getExpirationDuration() < Long.MAX_VALUE / 2) main.postDelayed(stop, request.getExpirationDuration());
        });
    }

    private List<String> providers(boolean withGps) {
        List<String> all = locationManager.getAllProviders(), providers = new ArrayList<>();
        if (withGps && all.contains(LocationManager.GPS_PROVIDER)) providers.add(LocationManager.GPS_PROVIDER);
        if (all.contains(LocationManager.NETWORK_PROVIDER)) providers.add(LocationManager.NETWORK_PROVIDER);
        return providers;
    }
}
