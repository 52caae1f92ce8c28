/*
 * Adapts a cached response for the Rx chain: the cached text goes through
 * ApiResultFunc.parseApiResult with the stored target type, and the result is then marked as
 * cached or fresh.
 */
package com.ixvoro.dating.apps.crush.api;

import com.vise.log.ViseLog;
import com.vise.xsnow.http.mode.ApiResult;
import com.vise.xsnow.http.mode.CacheResult;

import io.reactivex.functions.Function;

import java.lang.reflect.Type;

public class ApiResultCacheFunc<T> implements Function<CacheResult<String>, ApiResult<T>> {

    protected Type type;

    public ApiResultCacheFunc(Type type) {
        this.type = type;
    }

    @Override
    public ApiResult<T> apply(CacheResult<String> cacheResult) throws Exception {
        ViseLog.d("CacheResult==>%s", cacheResult);
        ApiResult<T> apiResult = ApiResultFunc.parseApiResult(cacheResult.getCacheData(), type);
        // KApiCallbackSubscriber reads this flag to drop a stale cache entry when code 99 arrives.
        apiResult.setCache(cacheResult.isCache());
        return apiResult;
    }
}
