// Stand-in for XSnow's ApiSubscriber: a disposable observer whose errors arrive as ApiException.
package com.vise.xsnow.http.subscriber;

import com.vise.xsnow.http.exception.ApiException;

import java.io.IOException;

import io.reactivex.observers.DisposableObserver;

public abstract class ApiSubscriber<T> extends DisposableObserver<T> {

    public ApiSubscriber() {
    }

    @Override
    public final void onError(Throwable e) {
        onError(e instanceof ApiException ? (ApiException) e : new ApiException(e, e instanceof IOException ? 1002 : 1000));
    }

    public abstract void onError(ApiException e);
}
