/*
 * Gets one device fix per request by racing AMap fixes against Google fused-location updates, then
 * caches the coordinates, reverse-geocodes them and uploads them for the logged-in user. A single
 * shared instance builds the location streams and assigns cachesp in its constructor, and only if
 * a location permission is granted at that moment. getLocation registers a listener and starts the
 * race. The first fix with accuracy under 1000 is stored in mCurrentLocation and delivered to the
 * listeners, which are then cleared, so each listener is called once. getGPSAdressInfo then
 * geocodes that fix and calls updateUserGPS a second time, now with the address.
 */
package com.ixvoro.dating.apps.crush.manager

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import com.alibaba.fastjson.JSONObject
import com.amap.api.location.AMapLocation
import com.ixvoro.dating.apps.crush.api.KCallback
import com.ixvoro.dating.apps.crush.location.OnGetLocationListener
import com.ixvoro.dating.apps.crush.location.amap.AmapObservable
import com.ixvoro.dating.apps.crush.location.geocode.FallbackReverseGeocodeObservable
import com.ixvoro.dating.apps.crush.location.model.LocationGeocodeBean
import com.ixvoro.dating.apps.crush.manager.user.UserDataManager
import com.flurry.android.FlurryAgent
import com.google.android.gms.location.LocationRequest
import com.quavimex.common.ext.edit
import com.quavimex.common.ext.getSharedPreference
import com.quavimex.common.ui.BaseApp
import com.vise.log.ViseLog
import com.vise.xsnow.http.mode.ApiResult
import com.velmenex.velmenexQ.api.RestClient
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import java.util.concurrent.TimeUnit
import pl.charmas.android.reactivelocation2.ReactiveLocationProvider
import pl.charmas.android.reactivelocation2.ReactiveLocationProviderConfiguration

class KLocationManager {
    private val TAG: String = "KLocationManager"

    private var mLastLocation: Observable<Location>? = null
    private var interval: Observable<Location>? = null
    private var amapObservable: Observable<AMapLocation>? = null
    private var locationProvider: ReactiveLocationProvider? = null
    /**
     * Set only when the server accepts an upload in updateUserGPS.
     */
    private var lastRequestTime: Long = 0L
    /**
     * Listeners waiting for the next result; created on first use and emptied after each callback
     * round.
     */
    private var listeners: MutableList<OnGetLocationListener>? = null
    private var getGpsDisposable: Disposable? = null
    private var getAddressDisposable: Disposable? = null
    /**
     * The last fix accepted by getLocation; it is served at once to new listeners and used in
     * place of an error by callListenerError.
     */
    internal var mCurrentLocation: Location? = null

    internal lateinit var cachesp: SharedPreferences

    internal val mHandler : Handler = Handler(Looper.getMainLooper())

    init {
        if (checkLocationPermission(BaseApp.getInstance())) {

            cachesp = "cache".getSharedPreference()

            locationProvider = ReactiveLocationProvider(BaseApp.getInstance(), ReactiveLocationProviderConfiguration.builder()
                    .setRetryOnConnectionSuspended(true)
                    .build())

            // The map only logs; the location passes through unchanged.
            mLastLocation = locationProvider!!.lastKnownLocation.map {
                ViseLog.d("KLocationManager lastKnownLocation %s", it)
                it
            }

            // The request stops after five updates or five seconds, whichever comes first.
            val intervalRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setMaxWaitTime(5000)
                    .setExpirationDuration(TimeUnit.SECONDS.toMillis(5))
                    .setNumUpdates(5)
                    .setInterval(100) // 0.1 seconds
            interval = locationProvider!!.getUpdatedLocation(intervalRequest).map {
                ViseLog.d("KLocationManager locationUpdatesObservable %s", it)
                it
            }

            // AMap fixes are delivered on the main thread.
            amapObservable = AmapObservable.createAmapObservable(BaseApp.getInstance())
                    .map {
                        ViseLog.d("KLocationManager amapObservable %s", it)
                        it
                    }.observeOn(AndroidSchedulers.mainThread())
        }
    }

    // Most accurate fix from the last 10 minutes, otherwise the newest older one.
    @SuppressLint("MissingPermission")
    private fun getLastKnownLocation(): Location? {
        val mLocationManager = BaseApp.getInstance()
                .getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var bestLocation: Location? = null
        var bestAccuracy = Float.MAX_VALUE
        var bestTime = 0L
        // Ten minutes ago, in milliseconds: 1000 * 60 * 10 = 600000.
        val minTime = System.currentTimeMillis() - (1000 * 60 * 10).toLong()
        for (provider: String in mLocationManager.allProviders) {
            val location = mLocationManager.getLastKnownLocation(provider)
            if (location != null) {
                val accuracy = location.accuracy
                val time = location.time
                // Once a recent fix is chosen, bestAccuracy is below Float.MAX_VALUE, so older
                // fixes can no longer replace it. A recent fix still replaces an older one picked
                // earlier. Example: a 5-minute-old fix at 20 m beats a 2-minute-old fix at 50 m.
                if (time > minTime && accuracy < bestAccuracy) {
                    bestLocation = location
                    bestAccuracy = accuracy
                    bestTime = time
                } else if (time < minTime && bestAccuracy == Float.MAX_VALUE && time > bestTime) {
                    bestLocation = location
                    bestTime = time
                }
            }
        }
        return bestLocation
    }

    /**
     * Does nothing on null and skips subscriptions that are already disposed.
     */
    private fun dispose(disposable: Disposable?) {
        disposable?.apply {
            if (!disposable.isDisposed) {
                disposable.dispose()
            }
        }
    }

    fun getLocation(listener: OnGetLocationListener) {
        if (listeners == null) {
            listeners = ArrayList()
        }
        // A listener that is already waiting is not added twice and does not restart the request.
        if (listeners!!.contains(listener)) {
            return
        } else {
            listeners!!.add(listener)
        }
        // A cached fix answers every waiting listener right away and clears the list, but a fresh
        // request still starts below.
        mCurrentLocation?.apply {
            callListenerSuccess(this)
        }
        // The previous request is dropped, but its listeners stay in the shared list, so this
        // request's result reaches them too.
        dispose(getGpsDisposable)
        // Takes the first fix from either source whose accuracy is below 1000. If none arrives
        // within 10 seconds, the timeout error goes to the error branch.
        getGpsDisposable = Observable.merge(amapObservable, interval)
            .filter { it.accuracy < 1000 }
            .timeout(10, TimeUnit.SECONDS)
            .firstElement().toObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ location ->
                updateUserGPS(location, null)
                // At this point the coordinates go to the server without an address; the geocoded
                // address follows from getGPSAdressInfo.
                FlurryAgent.logEvent("get_location_success", mapOf("location" to location.toString()))
                FlurryAgent.setLocation(location.latitude.toFloat(), location.longitude.toFloat())
                mCurrentLocation = location
                // Coordinates are cached as strings under the "latitude" and "longitude" keys.
                cachesp.edit {
                    putString("latitude", location.latitude.toString())
                    putString("longitude", location.longitude.toString())
                }
                // Listener callbacks must run on the main thread; posting covers the case where
                // this runs on another thread.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    mHandler.post {
                        callListenerSuccess(location)
                    }
                } else {
                    callListenerSuccess(location)
                }
                // Geocoding starts only after the listeners have been notified, so they never wait
                // for the address.
                getGPSAdressInfo(location)
                ViseLog.d(location)
            }, { throwable ->
                FlurryAgent.logEvent("get_location_fail", mapOf("message" to throwable.toString()))
                // The same main-thread rule applies to the error callbacks.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    mHandler.post {
                        callListenerError(throwable)
                    }
                } else {
                    callListenerError(throwable)
                }
                ViseLog.d(throwable.toString())
            })
    }

    /**
     * Null input is ignored. A newer call cancels the previous lookup, and the result is paired
     * with mCurrentLocation, which getLocation sets before calling this.
     */
    internal fun getGPSAdressInfo(location: Location?) {
        location?.apply {
            dispose(getAddressDisposable)
            getAddressDisposable = getAddressFromLocation(location.latitude, location.longitude).subscribe({
                updateUserGPS(mCurrentLocation, it)
                ViseLog.d("getUserAddress_S==>%s, %s", mCurrentLocation, it)
            }, {
                FlurryAgent.logEvent("get_addressinfo_fail", mapOf("message" to it.toString()))
                updateUserGPS(mCurrentLocation, null)
                ViseLog.e("getUserAddress_F==> %s", it)
            })
        }
    }

    internal fun updateUserGPS(location: Location?, bean: LocationGeocodeBean?) {
        val userData = UserDataManager.getInstance().userData
        // Nothing is stored or sent for a logged-out user or a null location.
        if (userData.isLogin && location != null) {
            val params = HashMap<String, String>()

            userData.latitude = location.latitude.toString()
            userData.longitude = location.longitude.toString()
            params["latitude"] = location.latitude.toString()
            params["longitude"] = location.longitude.toString()
            // Only non-empty geocode fields overwrite userData. The params therefore keep a
            // previously known city, state or country when the new value is empty.
            if (bean != null && bean.hasResult()) {
                if (!TextUtils.isEmpty(bean.locality)) {
                    userData.city = bean.locality
                }
                if (!TextUtils.isEmpty(bean.adminArea)) {
                    userData.state = bean.adminArea
                }
                if (!TextUtils.isEmpty(bean.countryCode)) {
                    userData.country = bean.countryCode
                }
                params["city"] = userData.city
                params["state"] = userData.state
                params["country"] = userData.country
                // The state is cached under the "province" key. commit writes synchronously on the
                // calling thread.
                val editor = cachesp.edit()
                editor.putString("city", userData.city)
                editor.putString("country", userData.country)
                editor.putString("province", userData.state)
                editor.commit()
            }
            // Both outcomes are only logged; a failed upload is not retried here.
            RestClient.instance.updateLocation(params, object : KCallback<JSONObject>() {
                override fun onSuccess(data: ApiResult<JSONObject>?) {
                    lastRequestTime = System.currentTimeMillis()
                    FlurryAgent.logEvent("update_location_success", mapOf("location" to location.toString(), "address" to (bean?.toString()?:"")))
                }

                override fun onFail(code: Int, message: String?) {
                    FlurryAgent.logEvent("update_location_fail", mapOf("message" to message))
                }

            })
        }
    }

    /**
     * Either fine or coarse permission is enough.
     */
    private fun checkLocationPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    companion object {
        var lastRequest = 0L
        @get:JvmName("instance")
        val instance: KLocationManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            KLocationManager()
        }
        @JvmStatic fun getInstance() = instance
    }


    fun mapLocationToAddress(lat: Double, lng: Double): Observable<List<Address>> {
        return FallbackReverseGeocodeObservable.createObservable(
                BaseApp.getInstance(),
                lat,
                lng,
                true
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getAddressFromLocation(lat: Double, lng: Double): Observable<LocationGeocodeBean> {
        return FallbackReverseGeocodeObservable.createObservable(BaseApp.getInstance(),
                lat,
                lng,
                false).map {
            // An empty geocoder result maps to a bean built with no arguments.
            if (it.isNotEmpty()) {
                val address = it[0]
                val localeCountry = Locale.getDefault().country
                // A missing or empty country code is filled from the default locale's country.
                if (address.countryCode == null || address.countryCode.isEmpty()) {
                    address.countryCode = localeCountry
                }
                var adminAreaStr = address.adminArea
                // Removes the six-character " Sheng" suffix, so "Guangdong Sheng" becomes
                // "Guangdong".
                if (adminAreaStr?.endsWith(" Sheng") == true) {
                    adminAreaStr = adminAreaStr.substring(0, adminAreaStr.length - 6)
                }
                // Falls back to locality when subAdminArea is null. A trailing four-character "
                // Shi" is removed, so "Shenzhen Shi" becomes "Shenzhen".
                var subAdminAreaStr = address.subAdminArea ?: address.locality
                if (subAdminAreaStr?.endsWith(" Shi") == true) {
                    subAdminAreaStr = subAdminAreaStr.substring(0, subAdminAreaStr.length - 4)
                }
                LocationGeocodeBean(address.countryCode, adminAreaStr, subAdminAreaStr)
            } else {
                LocationGeocodeBean()
            }
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Every waiting listener gets the location once, and then the list is cleared.
     */
    internal fun callListenerSuccess(location: Location) {
        listeners?.apply {
            for (listener in this) {
                listener.onSuccess(location)
            }
            clear()
        }
    }

    internal fun callListenerError(e: Throwable) {
        listeners?.apply {
            for (listener in this) {
                // apply returns the non-null location, so onError runs only when there is no
                // cached fix. With a cached fix, each listener receives onSuccess instead of the
                // error.
                mCurrentLocation?.apply {
                    listener.onSuccess(this)
                } ?: listener.onError(e)
            }
            clear()
        }
    }
}
