// Stand-in for XSnow's HttpGlobalConfig: base URL, interceptors and cookie jar of the shared OkHttpClient.
package com.vise.xsnow.http.config;

import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.core.ApiCookie;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public class HttpGlobalConfig {
    private String baseUrl;
    private final List<Interceptor> interceptors = new ArrayList<>();
    private boolean cookie;
    private OkHttpClient client;

    public synchronized HttpGlobalConfig baseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public synchronized HttpGlobalConfig interceptor(Interceptor interceptor) {
        interceptors.add(interceptor);
        client = null;
        return this;
    }

    /** With true, cookies the server sets are kept (also across restarts) and sent back. */
    public synchronized HttpGlobalConfig setCookie(boolean cookie) {
        this.cookie = cookie;
        client = null;
        return this;
    }

    public synchronized String url(String suffixUrl) {
        if (baseUrl == null) {
            throw new IllegalStateException("Set ViseHttp.CONFIG().baseUrl(url) first.");
        }
        if (baseUrl.endsWith("/") && suffixUrl.startsWith("/")) {
            return baseUrl + suffixUrl.substring(1);
        }
        return baseUrl + suffixUrl;
    }

    public synchronized OkHttpClient client() {
        if (client == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.interceptors().addAll(interceptors);
            if (cookie) {
                builder.cookieJar(new ApiCookie(ViseHttp.getContext()));
            }
            client = builder.build();
        }
        return client;
    }
}
