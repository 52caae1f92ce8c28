// Stand-in for XSnow's ApiCookie: an OkHttp cookie jar kept in SharedPreferences "Cookies_Prefs".
package com.vise.xsnow.http.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class ApiCookie implements CookieJar {
    private final SharedPreferences prefs;
    /** Keyed by domain + path + "|" + name; the stored value is the cookie's Set-Cookie form. */
    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    public ApiCookie(Context context) {
        prefs = context.getSharedPreferences("Cookies_Prefs", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String key = entry.getKey();
            int slash = key.indexOf('/');
            HttpUrl url = slash > 0 ? HttpUrl.parse("http://" + key.substring(0, slash) + "/") : null;
            Cookie cookie = url == null ? null : Cookie.parse(url, String.valueOf(entry.getValue()));
            if (cookie != null && cookie.expiresAt() > System.currentTimeMillis()) {
                cookies.put(key, cookie);
            } else {
                prefs.edit().remove(key).apply();
            }
        }
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> received) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie cookie : received) {
            String key = cookie.domain() + cookie.path() + "|" + cookie.name();
            if (cookie.expiresAt() > System.currentTimeMillis()) {
                cookies.put(key, cookie);
                editor.putString(key, cookie.toString());
            } else {
                cookies.remove(key);
                editor.remove(key);
            }
        }
        editor.apply();
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> matching = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Cookie cookie : cookies.values()) {
            if (cookie.expiresAt() > now && cookie.matches(url)) {
                matching.add(cookie);
            }
        }
        return matching;
    }
}
