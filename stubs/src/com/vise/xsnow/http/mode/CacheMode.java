// Stand-in for XSnow's CacheMode: FIRST_CACHE answers from the cache when it holds the key, else from the network.
package com.vise.xsnow.http.mode;

public enum CacheMode {
    FIRST_CACHE
}
