// Stand-in for XSnow's ViseHttp: entry point of form POST requests sent through OkHttp.
package com.vise.xsnow.http;

import android.content.Context;

import com.vise.xsnow.http.config.HttpGlobalConfig;
import com.vise.xsnow.http.core.ApiCache;
import com.vise.xsnow.http.core.ApiManager;
import com.vise.xsnow.http.request.PostRequest;

public final class ViseHttp {
    private static Context context;
    private static HttpGlobalConfig config = new HttpGlobalConfig();
    private static ApiCache apiCache;

    private ViseHttp() {
    }

    /** Starts over with an empty configuration for this application. */
    public static synchronized void init(Context appContext) {
        context = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
        config = new HttpGlobalConfig();
        apiCache = null;
    }

    public static synchronized Context getContext() {
        if (context == null) {
            throw new IllegalStateException("Call ViseHttp.init(context) first.");
        }
        return context;
    }

    public static synchronized HttpGlobalConfig CONFIG() {
        return config;
    }

    public static synchronized ApiCache getApiCache() {
        if (apiCache == null) {
            apiCache = new ApiCache(getContext());
        }
        return apiCache;
    }

    public static PostRequest POST(String suffixUrl) {
        return new PostRequest(suffixUrl);
    }

    public static void cancelTag(Object tag) {
        ApiManager.get().cancel(tag);
    }

    public static void cancelAll() {
        ApiManager.get().cancelAll();
    }
}
