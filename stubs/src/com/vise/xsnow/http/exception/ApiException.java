// Stand-in for XSnow's ApiException: a failed request with a code (the HTTP status, or 1002 network, 1000 other).
package com.vise.xsnow.http.exception;

public class ApiException extends Exception {
    private final int code;

    public ApiException(Throwable cause, int code) {
        super(cause.getMessage(), cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
