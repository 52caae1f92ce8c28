/*
 * Base for request callbacks: subclasses supply the success and failure handlers, and getClassType
 * recovers T at runtime from the subclass's generic declaration.
 */
package com.ixvoro.dating.apps.crush.api;

import com.vise.xsnow.http.mode.ApiResult;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class KCallback<T> {

    public abstract void onFail(int code, String msg);

    public abstract void onSuccess(ApiResult<T> result);

    public void onComplete() {
    }

    /**
     * Needs a subclass that names T directly. For example, new KCallback<Foo>(){} yields Foo,
     * while a raw subclass makes the ParameterizedType cast throw.
     */
    public Type getClassType() {
        Type superClass = this.getClass().getGenericSuperclass();
        Type[] types = ((ParameterizedType) superClass).getActualTypeArguments();
        Type classType = types[0];
        if (types.length > 1) {
            if (classType instanceof ParameterizedType) {
                classType = ((ParameterizedType) classType).getActualTypeArguments()[0];
            } else {
                throw new IllegalStateException("没有填写泛型参数");
            }
        }
        return classType;
    }
}
