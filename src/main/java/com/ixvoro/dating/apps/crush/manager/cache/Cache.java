/*
 * File-backed cache: subclasses supply the directory and per-item lookups, and clear deletes that
 * whole directory.
 */
package com.ixvoro.dating.apps.crush.manager.cache;

import com.quavimex.common.util.FileUtil;

import java.io.File;

/**
 * Define cache implementation
 */
public abstract class Cache {

    public abstract File getDirectory();

    public abstract boolean exist(String cacheItemName);

    public abstract boolean deleteCacheItem(String cacheItemName);

    public abstract String getAbsolutePath(String cacheItemName);

    public void clear() {
        FileUtil.deleteDir(getDirectory());
    }
}
