/*
 * Saves and restores the fragment's current position and its string-to-string cache map, which
 * goes into the Bundle as a fastjson string.
 */
package com.ixvoro.dating.apps.crush.ui.perfect;

import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Map;

public class PerfectFragmentAutoSaveState {
    static void onSaveInstanceState(PerfectFragment target, Bundle state) {
        state.putInt("currentPosition", target.getCurrentPosition());
        state.putString("cacheMap", JSON.toJSONString(target.getCacheMap()));
    }

    static void onRestoreInstanceState(PerfectFragment target, Bundle state) {
        target.setCurrentPosition(state.getInt("currentPosition"));
        // The TypeReference keeps the Map<String, String> generic type, so parsing gives string
        // values rather than an untyped JSON object.
        target.setCacheMap(JSON.<Map<String, String>>parseObject(state.getString("cacheMap"), new TypeReference<Map<String, String>>() {}.getType()));
    }
}
