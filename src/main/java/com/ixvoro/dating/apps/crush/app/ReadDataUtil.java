/*
 * Reads JSON files bundled in assets and returns them as a string list, a JSONObject, or a list of
 * the object's top-level entries. One process-wide instance from getInstance keeps the application
 * context of the latest call and caches entry lists per asset path. Failures are logged and turned
 * into an empty list or null, depending on the method.
 */
package com.ixvoro.dating.apps.crush.app;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReadDataUtil {
    private Context mContext;
    private static ReadDataUtil mInstance;
    /**
     * Keyed by asset path. The same list instance is returned on every hit, so a caller that
     * modifies it changes what later callers see.
     */
    private Map<String, List<Map.Entry<String, Object>>> dataListCache = new HashMap<>();

    public static ReadDataUtil getInstance() {
        if (mInstance == null) {
            synchronized (ReadDataUtil.class) {
                if (mInstance == null) {
                    mInstance = new ReadDataUtil();
                }
            }
        }
        return mInstance;
    }

    /**
     * Returns null on an IOException instead of throwing, so callers must cope with null text.
     */
    private String readFileFromAssets(Context context, String fileName) {
        try {
            InputStream is = context.getAssets().open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return new String(buffer, "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<String> getStringList(Context context, String file_path) {
        try {
            mContext = context.getApplicationContext();
            return JSON.parseArray(readFileFromAssets(mContext, file_path),String.class);
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public JSONObject getData(Context context, String file_path) {
        try {
            mContext = context.getApplicationContext();
            return loadData(readFileFromAssets(mContext, file_path));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<Map.Entry<String, Object>> getDataList(Context context, String file_path) {
        try {
            // Only loads that finish without throwing are stored, so a failing file is read again
            // on each call.
            if (dataListCache.containsKey(file_path)) {
                return dataListCache.get(file_path);
            }
            mContext = context.getApplicationContext();
            List<Map.Entry<String, Object>> list = loadDataList(readFileFromAssets(mContext, file_path));
            dataListCache.put(file_path, list);
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public JSONObject loadData(String text) {
        return JSON.parseObject(text);
    }

    /**
     * Example: {"a":1,"b":{"c":2}} gives two entries, a→1 and b→ a nested JSONObject. Nested
     * values are not flattened.
     */
    public List<Map.Entry<String, Object>> loadDataList(String text) {
        JSONObject jo = JSON.parseObject(text);
        Set<Map.Entry<String, Object>> entrySet = jo.entrySet();
        return new ArrayList<>(entrySet);
    }
}
