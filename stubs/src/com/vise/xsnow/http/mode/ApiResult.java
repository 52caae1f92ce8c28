// Stand-in for XSnow's ApiResult, with the fields this server answers with (error_code, message, data) and a cache flag.
package com.vise.xsnow.http.mode;

public class ApiResult<T> {
    private int error_code;
    private String message;
    private T data;
    private boolean cache;

    public int getError_code() {
        return error_code;
    }

    public void setError_code(int error_code) {
        this.error_code = error_code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public boolean isCache() {
        return cache;
    }

    public void setCache(boolean cache) {
        this.cache = cache;
    }
}
