/*
 * Reverse-geocodes one latitude/longitude pair into a list of Address objects for an RxJava
 * Observable. subscribe first asks the platform Geocoder and filters its answer through
 * findBestAddress. If nothing survives and either canRequest allows it or changeLocation is set,
 * it falls back to the online geocoding web service through alternativeReverseGeocodeQuery and
 * records the time in KLocationManager. That shared timestamp and the logged-in user's stored
 * coordinates throttle later online queries across all instances. An exception on the first path
 * leads to one online attempt before the error reaches the subscriber.
 */
package com.ixvoro.dating.apps.crush.location.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixvoro.dating.apps.crush.R;
import com.ixvoro.dating.apps.crush.manager.KLocationManager;
import com.ixvoro.dating.apps.crush.manager.user.UserDataManager;
import com.ixvoro.dating.apps.crush.manager.user.model.UserBean;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom implement for Geocoder. If Geocoder is not present, or
 * reverse query is unsuccessful, the location will be decoded
 * by Google Maps API online.
 */
@SuppressWarnings({"SameParameterValue", "ResultOfMethodCallIgnored", "unused"})
public class FallbackReverseGeocodeObservable implements ObservableOnSubscribe<List<Address>> {

    // canRequest allows an online query once more than this many milliseconds have passed since
    // the last one recorded in KLocationManager.
    private static final int MAX_REQUEST_TIME = 600000; // 10 minutes
    private final Context ctx;
    private final Locale locale;
    private final double latitude;
    private final double longitude;
    private final int maxResults;
    // When true, findBestAddress keeps every Geocoder result, and subscribe queries online
    // whenever the Geocoder gives nothing, without checking canRequest's throttle.
    private final boolean changeLocation;

    // Wraps a new instance in Observable.create, so the geocoding work runs again on each
    // subscription, on the thread the caller subscribes on.
    public static Observable<List<Address>> createObservable(Context ctx, Locale locale, double latitude,
            double longitude, int maxResults, boolean changeLocation) {

        return Observable.create(new FallbackReverseGeocodeObservable(ctx, locale, latitude, longitude, maxResults,
                changeLocation));
    }

    // Convenience form that uses English and asks the Geocoder for at most 10 results.
    public static Observable<List<Address>> createObservable(Context ctx, double latitude,
            double longitude, boolean changeLocation) {

        return Observable.create(
                new FallbackReverseGeocodeObservable(ctx, Locale.ENGLISH, latitude, longitude, 10, changeLocation));
    }

    FallbackReverseGeocodeObservable(
            Context ctx, Locale locale,
            double latitude, double longitude,
            int maxResults, boolean changeLocation) {

        this.ctx = ctx;
        this.locale = locale;
        this.latitude = latitude;
        this.longitude = longitude;
        this.maxResults = maxResults;
        this.changeLocation = changeLocation;
    }

    //是否可以发送请求(检查登录是否成功)
    private Boolean canRequest() {
        // Returns true only for a logged-in user, and only if the point is more than 1000 m from
        // the stored user coordinates, more than MAX_REQUEST_TIME has passed since the last online
        // query, or the stored country or state is empty. Example: a point 1500 m away gives true;
        // a point 200 m away, with the last query 3 minutes ago and country and state both filled,
        // gives false.
        UserDataManager userDataManager = UserDataManager.getInstance();
        if (userDataManager.isLogin()) {
            UserBean userBean = userDataManager.getUserData();
            boolean isNeedQuery = false;
            try {
                float[] result = new float[1];
                //这两个经纬度之间的距离
                Location.distanceBetween(latitude, longitude, Double.valueOf(userBean.getLatitude()),
                        Double.valueOf(userBean.getLongitude()),
                        result);
                float meter = result[0];
                long now = System.currentTimeMillis();
                if (meter > 1000 || now - KLocationManager.Companion.getLastRequest() > MAX_REQUEST_TIME
                        || TextUtils.isEmpty(userBean.getCountry()) || TextUtils.isEmpty(userBean.getState())) {
                    isNeedQuery = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return isNeedQuery;
        }
        return false;
    }

    // Builds a new list. With changeLocation every address is copied; otherwise only addresses
    // with a country code, admin area and sub-admin area are kept, so partial Geocoder answers
    // count as empty and can trigger the online query. A null input throws, and subscribe's catch
    // turns that into an online attempt.
    private List<Address> findBestAddress(final List<Address> list) {
        List<Address> addresses = new ArrayList<>();
        if (changeLocation) {
            addresses.addAll(list);
        } else {
            //过滤
            for (Address address : list) {
                //判断地址是否全面
                if (TextUtils.isEmpty(address.getCountryCode()) ||
                        TextUtils.isEmpty(address.getAdminArea()) || TextUtils.isEmpty(address.getSubAdminArea())) {
                } else {
                    addresses.add(address);
                }
            }
        }
        return addresses;
    }

    @Override
    public void subscribe(ObservableEmitter<List<Address>> emitter) {
        List<Address> result = new ArrayList<>();
        try {
            // Without a platform Geocoder, result stays an empty list and the online condition
            // below decides alone.
            if (Geocoder.isPresent()) {
                Geocoder geocoder = new Geocoder(ctx, locale);
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, maxResults);
                result = findBestAddress(addresses); //通过经纬度能找出最好的地址
            }
            // An empty result with neither throttle permission nor changeLocation is emitted as an
            // empty list, not as an error.
            if ((result == null || result.isEmpty()) && (canRequest() || changeLocation)) { // query online
                result = alternativeReverseGeocodeQuery(); //通过经纬度可以找到附近的地址格式
                // The time is stored only after this online query succeeds, and canRequest
                // measures its window from it.
                KLocationManager.Companion.setLastRequest(System.currentTimeMillis()); // query completed
            }

            emitter.onNext(result);
            emitter.onComplete();
        } catch (Exception e) {
            e.printStackTrace();
            if (!emitter.isDisposed()) {
                try {
                    result = alternativeReverseGeocodeQuery();
                    emitter.onNext(result);
                    emitter.onComplete();
                } catch (Exception ex) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(ex);
                    }
                }
            }
        }
    }

    // Calls the online geocoding JSON endpoint, builds one Address per entry in "results" and
    // returns them as an unmodifiable list; a response without "results" yields an empty list.
    // Network errors surface as IOException, and malformed JSON or missing fields as
    // JSONException, both handled by subscribe.
    private List<Address> alternativeReverseGeocodeQuery() throws IOException, JSONException {
        // Coordinates are cast to float, which keeps about seven significant digits. The language
        // is fixed to English whatever locale was passed in, and the key comes from a string
        // resource.
        String request = "https://maps.googleapis" +
                ".com/maps/api/geocode/json?latlng="
                + (float) latitude + "," + (float) longitude + "&sensor=true&language=en&key="
                + ctx.getString(R.string.google_maps_key);

        URL url = new URL(request);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        List<Address> addresses = new ArrayList<>();
        String result;
        try {
            StringBuilder jsonResults = new StringBuilder();
            // The body is read as UTF-8 and its lines are joined without separators, which the
            // JSON parser tolerates.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                jsonResults.append(line);
            }
            result = jsonResults.toString();
            JSONObject jsonObj = new JSONObject(result);
            if (jsonObj.has("results")) {
                JSONArray results = jsonObj.getJSONArray("results");
                for (int i = 0, items = results.length(); i < items; i++) {
                    Address addr = new Address(Locale.getDefault());
                    StringBuilder sb = new StringBuilder();
                    JSONObject r = results.getJSONObject(i);
                    // types is read as text, so the contains checks below are substring matches
                    // over the whole types value.
                    String typeString = r.getString("types");
                    // Create address part
                    boolean isColloquialArea = false;
                    Bundle b = new Bundle();
                    // A locality/political result that is also a colloquial_area is the last one read.
                    if (typeString.contains("locality") && typeString.contains("political")) {
                        isColloquialArea = typeString.contains("colloquial_area");
                    }
                    addr.setExtras(b);
                    JSONArray items2 = r.getJSONArray("address_components");
                    for (int j = 0; j < items2.length(); j++) {
                        String longname = items2.getJSONObject(j).getString("long_name");
                        String shortname = items2.getJSONObject(j).getString("short_name");
                        // Only the first type of each component decides which Address field that
                        // component fills.
                        String type = items2.getJSONObject(j).getJSONArray("types").getString(0);
                        if (!TextUtils.isEmpty(longname)) {
                            // Street number and route are merged so that the route always comes
                            // first. Number 12 and then route Main St build "12" and then "Main St
                            // 12"; route first gives the same result.
                            if (type.equalsIgnoreCase("street_number")) {
                                //门牌号
                                if (!TextUtils.isEmpty(sb.toString())) {
                                    sb.append(" ").append(longname);
                                } else {
                                    sb.append(longname);
                                }
                            } else if (type.equalsIgnoreCase("route")) {
                                //街道号：16街
                                if (!TextUtils.isEmpty(sb.toString())) {
                                    sb.insert(0, " ");
                                    sb.insert(0, longname);
                                } else {
                                    sb.append(longname);
                                }
                            } else if (type.equalsIgnoreCase("sublocality")) { //地区
                                addr.setSubLocality(longname);
                            } else if (type.equalsIgnoreCase("locality")) {
                                // Locality and its colloquial_area alternative both take the short
                                // name; a later matching component overwrites an earlier one.
                                addr.setLocality(shortname);
                            } else if (type.equalsIgnoreCase("colloquial_area")) {
                                //有点类似Locality
                                addr.setLocality(shortname);
                            } else if (type.equalsIgnoreCase("administrative_area_level_2")) {
                                //缩写
                                addr.setSubAdminArea(shortname);
                            } else if (type.equalsIgnoreCase("administrative_area_level_1")) {
                                addr.setAdminArea(shortname);
                            } else if (type.equalsIgnoreCase("country")) {
                                addr.setCountryName(longname);
                                // Country keeps both forms: the long name as country name and the
                                // short name as code.
                                addr.setCountryCode(shortname);
                            } else if (type.equalsIgnoreCase("postal_code")) {
                                addr.setPostalCode(longname);
                            }
                        }
                    }
                    // Address lines come from formatted_address split on commas and trimmed: "1
                    // Main St, Springfield, USA" gives three lines. The street text built in sb is
                    // used only when formatted_address is empty.
                    String formatted_address = r.getString("formatted_address");
                    if (!TextUtils.isEmpty(formatted_address)) {
                        String[] ad = formatted_address.split(",");
                        for (int k = 0; k < ad.length; k++) {
                            addr.setAddressLine(k, ad[k].trim());
                        }
                    } else {
                        if (!TextUtils.isEmpty(sb.toString())) {
                            addr.setAddressLine(0, sb.toString());
                        }
                    }
                    // Each result adds its own address. A colloquial locality ends the list.
                    addresses.add(addr);
                    if (isColloquialArea) {
                        break;
                    }
                }
            }
        } finally {
            // Disconnect runs even when reading or parsing throws.
            connection.disconnect();
        }

        return Collections.unmodifiableList(addresses);
    }
}
