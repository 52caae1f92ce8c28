/*
 * Routes each parsed ApiResult to a KCallback. The callback's onComplete fires first, then
 * onSuccess for code 0 or onFail with a localized message for any other code. A transport error
 * becomes onFail carrying the generic network message. The request tag is cancelled on completion
 * and on a non-null error, and setCacheKey must be called before results arrive if a cached entry
 * should be removed on code 99.
 */
package com.ixvoro.dating.apps.crush.api;

import android.text.TextUtils;

import com.ixvoro.dating.apps.crush.R;
import com.ixvoro.dating.apps.crush.events.ReLoginEvent;
import com.quavimex.common.event.BusManager;
import com.quavimex.common.ui.BaseApp;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.exception.ApiException;
import com.vise.xsnow.http.mode.ApiResult;
import com.vise.xsnow.http.subscriber.ApiSubscriber;

public class KApiCallbackSubscriber<T> extends ApiSubscriber<ApiResult<T>> {

    private KCallback<T> callBack;

    private Object tag;

    private String cacheKey;

    private ApiResult<T> data;

    public KApiCallbackSubscriber(Object tag, KCallback<T> callBack) {
        if (callBack == null) {
            throw new NullPointerException("this callback is null!");
        } else {
            this.tag = tag;
            this.callBack = callBack;
        }
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    @Override
    public void onError(ApiException e) {
        callBack.onComplete();
        if (e == null) {
            callBack.onFail(ErrorCode.ErrorCode__1, "This ApiException is Null.");
        } else {
            // The exception's code is passed on, but the text is always the generic network
            // message.
            callBack.onFail(e.getCode(), BaseApp.getInstance().getString(R.string.network_error));
            ViseHttp.cancelTag(tag);
        }
    }

    @Override
    public void onNext(ApiResult<T> data) {
        this.data = data;
        callBack.onComplete();
        int errorCode = data.getError_code();
        if (errorCode == ErrorCode.ErrorCode_0) {
            callBack.onSuccess(data);
        } else {
            // An expired login removes the cached copy only when the data came from cache and a
            // key was set. It then cancels every request and posts ReLoginEvent, and still reports
            // onFail afterwards.
            if (errorCode == ErrorCode.ErrorCode_99) {
                if(data.isCache() && !TextUtils.isEmpty(cacheKey)){
                    //此处自己处理登录过期问题，如果为缓存数据要注意清除无效的数据
                    ViseHttp.getApiCache().remove(cacheKey);
                }
                ViseHttp.cancelAll();
                BusManager.getBus().post(new ReLoginEvent());
            }
            callBack.onFail(errorCode, ErrorCode.parseErrorCodeToString(errorCode));
        }
    }

    @Override
    public void onComplete() {
        ViseHttp.cancelTag(tag);
    }

    /**
     * Returns the last result given to onNext, which stays null if only an error arrived.
     */
    public ApiResult<T> getData() {
        return data;
    }
}
