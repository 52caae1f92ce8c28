// Stand-in for XSnow's ApiCache: response bodies kept by cache key in SharedPreferences.
package com.vise.xsnow.http.core;

import android.content.Context;
import android.content.SharedPreferences;

public class ApiCache {
    private final SharedPreferences prefs;

    public ApiCache(Context context) {
        prefs = context.getSharedPreferences("ViseHttp_Cache", Context.MODE_PRIVATE);
    }

    public String get(String key) {
        return prefs.getString(key, null);
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
