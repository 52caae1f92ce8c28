package com.ixvoro.dating.apps.crush.location.amap;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.vise.log.ViseLog;

import io.reactivex.Observable;

/**
 * AMap location fixes as an Rx stream. The client runs while subscribed and is stopped on
 * dispose; failed fixes are logged and skipped, so the other location source can still win.
 */
public class AmapObservable {

    public static Observable<AMapLocation> createAmapObservable(final Context context) {
        return Observable.create(emitter -> {
            final AMapLocationClient client = new AMapLocationClient(context.getApplicationContext());
            client.setLocationOption(new AMapLocationClientOption()
                    .setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy));
            client.setLocationListener(location -> {
                if (location != null && location.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                    emitter.onNext(location);
                } else if (location != null) {
                    ViseLog.e("AmapObservable %d %s", location.getErrorCode(), location.getErrorInfo());
                }
            });
            emitter.setCancellable(client::onDestroy);
            client.startLocation();
        });
    }
}
