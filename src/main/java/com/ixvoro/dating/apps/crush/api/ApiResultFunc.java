package com.ixvoro.dating.apps.crush.api;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.vise.xsnow.http.mode.ApiResult;

import io.reactivex.functions.Function;

import java.lang.reflect.Type;

public class ApiResultFunc<T> implements Function<String, ApiResult<T>> {

    protected Type type;

    public ApiResultFunc(Type type) {
        this.type = type;
    }

    @Override
    public ApiResult<T> apply(String retString) throws Exception {
        return parseApiResult(retString, type);
    }

    /**
     * Never returns null and never lets a parse failure escape. Problems end up in the message
     * field, and the error code stays -1 unless the body carries "error_code" or binds to the type.
     */
    public static ApiResult parseApiResult(String retString, Type type) throws JSONException {
        // Starts as a failure (-1) holding the raw text, so an empty body or an unparsable body
        // still carries the original string.
        ApiResult apiResult = new ApiResult();//默认的ErrorCode和Message
        apiResult.setError_code(ErrorCode.ErrorCode__1);
        apiResult.setData(retString);
        if (TextUtils.isEmpty(retString))
            apiResult.setMessage("json is null");
        else {
            try {
                JSONObject retjson = JSON.parseObject(retString);
                // Any "error_code" key counts as the server's verdict, even 0. Data is then left
                // as the raw string, and the message comes from ErrorCode.
                if (retjson.containsKey("error_code")) {
                    int code = retjson.getIntValue("error_code");
                    String msg = ErrorCode.parseErrorCodeToString(code);
                    apiResult.setMessage(msg);
                    apiResult.setError_code(code);
                } else {
                    apiResult.setError_code(ErrorCode.ErrorCode_0);
                    if (apiResult.getError_code() == ErrorCode.ErrorCode_0) {
                        if (apiResult.getData() != null) {
                            String json = apiResult.getData().toString();
                            // String keeps the raw text, and JSONObject or JSONArray gets the
                            // untyped tree. Any other type is bound by fastjson, and a binding
                            // failure sets error_code back to -1 with the raw string and the
                            // exception message.
                            if (type.equals(String.class)) {
                                //保持原始数据
                            } else if (type.equals(JSONObject.class)) {
                                apiResult.setData(JSON.parseObject(json));
                            } else if (type.equals(JSONArray.class)) {
                                apiResult.setData(JSON.parseArray(json));
                            } else {
                                Object tdata = JSON.parseObject(json, type);//会抛异常
                                apiResult.setData(tdata);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                apiResult.setError_code(ErrorCode.ErrorCode__1);
                apiResult.setMessage(ex.getMessage());
            }
        }
        return apiResult;
    }
}
