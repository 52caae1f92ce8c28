// Stand-in for XSnow's CacheResult: a response body and whether it came from the cache.
package com.vise.xsnow.http.mode;

public class CacheResult<T> {
    private final boolean isCache;
    private final T cacheData;

    public CacheResult(boolean isCache, T cacheData) {
        this.isCache = isCache;
        this.cacheData = cacheData;
    }

    public boolean isCache() {
        return isCache;
    }

    public T getCacheData() {
        return cacheData;
    }

    @Override
    public String toString() {
        return "CacheResult{isCache=" + isCache + ", cacheData=" + cacheData + "}";
    }
}
