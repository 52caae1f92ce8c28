// Stand-in for XSnow's ApiManager: running requests by tag, so that they can be cancelled.
package com.vise.xsnow.http.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import io.reactivex.disposables.Disposable;

public class ApiManager {
    private static final ApiManager INSTANCE = new ApiManager();
    private final Map<Object, Disposable> running = new HashMap<>();

    public static ApiManager get() {
        return INSTANCE;
    }

    public synchronized void add(Object tag, Disposable disposable) {
        running.put(tag, disposable);
    }

    public void cancel(Object tag) {
        Disposable disposable;
        synchronized (this) {
            disposable = running.remove(tag);
        }
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    public void cancelAll() {
        ArrayList<Object> tags;
        synchronized (this) {
            tags = new ArrayList<>(running.keySet());
        }
        for (Object tag : tags) {
            cancel(tag);
        }
    }
}
