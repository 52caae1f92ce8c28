// Stand-in for XSnow's PostRequest: builds a form (or given-body) POST, runs it on Schedulers.io() and answers on the main thread.
package com.vise.xsnow.http.request;

import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.core.ApiCache;
import com.vise.xsnow.http.exception.ApiException;
import com.vise.xsnow.http.mode.CacheMode;
import com.vise.xsnow.http.mode.CacheResult;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PostRequest {
    private final String suffixUrl;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private RequestBody requestBody;
    private Object tag;
    private boolean localCache;
    private CacheMode cacheMode;
    private String cacheKey;

    public PostRequest(String suffixUrl) {
        this.suffixUrl = suffixUrl;
    }

    public PostRequest addParams(Map<String, String> params) {
        if (params != null) {
            this.params.putAll(params);
        }
        return this;
    }

    public PostRequest addHeaders(Map<String, String> headers) {
        if (headers != null) {
            this.headers.putAll(headers);
        }
        return this;
    }

    /** Sent instead of the form parameters. */
    public PostRequest setRequestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
        return this;
    }

    public PostRequest tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public PostRequest setLocalCache(boolean localCache) {
        this.localCache = localCache;
        return this;
    }

    public PostRequest cacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return this;
    }

    public PostRequest cacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
        return this;
    }

    /** The response body text. */
    public Observable<String> request(Class<String> clazz) {
        // The class argument is ignored in this stub, and the raw response text is emitted,
        // whereas XSnow converts the response into the type it is given.
        return remote().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * With the local cache on, a key and FIRST_CACHE, a body stored under the key answers without
     * a request; otherwise the network answers and its body is stored under the key.
     */
    public Observable<CacheResult<String>> cacheRequest(Class<String> clazz) {
        // Here too the class argument is ignored. XSnow would convert the cached or fetched body
        // into that type instead of keeping it as a String.
        final boolean cached = localCache && cacheMode == CacheMode.FIRST_CACHE && cacheKey != null;
        final ApiCache cache = ViseHttp.getApiCache();
        final Observable<CacheResult<String>> remote = remote().map(body -> {
            if (cached) {
                cache.put(cacheKey, body);
            }
            return new CacheResult<>(false, body);
        });
        return Observable.defer(() -> {
            String body = cached ? cache.get(cacheKey) : null;
            return body != null ? Observable.just(new CacheResult<>(true, body)) : remote;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    private Request build() {
        RequestBody body = requestBody;
        if (body == null) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                form.add(param.getKey(), param.getValue());
            }
            body = form.build();
        }
        Request.Builder builder = new Request.Builder().url(ViseHttp.CONFIG().url(suffixUrl)).post(body).tag(tag);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        return builder.build();
    }

    /** One call per subscription; disposing cancels it, and a late failure is dropped. */
    private Observable<String> remote() {
        return Observable.create(emitter -> {
            Call call = ViseHttp.CONFIG().client().newCall(build());
            emitter.setCancellable(call::cancel);
            try (Response response = call.execute()) {
                if (!response.isSuccessful()) {
                    emitter.tryOnError(new ApiException(new IOException("HTTP " + response.code() + " " + response.message()), response.code()));
                    return;
                }
                String body = response.body() == null ? "" : response.body().string();
                emitter.onNext(body);
                emitter.onComplete();
            } catch (IOException e) {
                emitter.tryOnError(e);
            }
        });
    }
}
