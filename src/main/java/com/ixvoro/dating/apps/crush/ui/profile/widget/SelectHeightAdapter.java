/*
 * Wheel adapter that maps a wheel position to a number counted up from minValue, optionally shown
 * through a format string.
 */
package com.ixvoro.dating.apps.crush.ui.profile.widget;

import android.text.TextUtils;

import com.quavimex.common.ui.pickerview.adapter.NumericWheelAdapter;

public class SelectHeightAdapter extends NumericWheelAdapter {
    private String mFormat;

    public SelectHeightAdapter(int minValue, int maxValue) {
        super(minValue, maxValue);
    }

    /**
     * Out-of-range indexes give 0 instead of throwing; for example, minValue 140 and index 30 give
     * 170, shown as "170 cm" under the format "%d cm" or as a boxed int when no format is set.
     */
    @Override
    public Object getItem(int index) {
        int value = 0;
        if (index >= 0 && index < getItemsCount()) {
            value = index + minValue;
        }
        if (TextUtils.isEmpty(mFormat)) {
            return value;
        }
        return String.format(mFormat, value);
    }

    public void setFormat(String format) {
        mFormat = format;
    }
}
