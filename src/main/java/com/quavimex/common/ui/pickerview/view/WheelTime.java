/*
 * Drives six WheelViews from a layout as year, month, day, hour, minute and second pickers limited
 * to a date range. The year wheel lists startYear..endYear. The month wheel's bounds depend on
 * whether the year is the start or end year, and the day wheel's on the month length and the range
 * ends. monthMin and dayMin hold the value of item 0 of those wheels, and the getters add them to
 * the wheel index. Selection cascades: a new year rebuilds months and days, a new month rebuilds
 * days, and every change notifies the callback. setRangDate must come before setPicker, which
 * builds the adapters from the range.
 */
package com.quavimex.common.ui.pickerview.view;

import android.view.View;

import com.quavimex.common.R;
import com.quavimex.common.ui.pickerview.adapter.NumericWheelAdapter;
import com.quavimex.common.ui.pickerview.lib.WheelView;
import com.quavimex.common.ui.pickerview.listener.ISelectTimeCallback;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Binds the six wheels (ids year, month, day, hour, min, second) of a picker layout to a date
 * between a start and an end date; wheels whose type flag is off are hidden. Months are 1-based on
 * the wheels and zero-based in setPicker.
 */
public class WheelTime {
    /**
     * Parsing with this pattern accepts the unpadded numbers getTime produces.
     */
    public static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Indices follow the id and type-flag order; entries 3 to 5 are the time wheels.
     */
    private final WheelView[] mWheels = new WheelView[6];
    private final WheelView wvYear, wvMonth, wvDay;
    private ISelectTimeCallback mSelectChangeCallback;
    private int startYear = 1900, startMonth = 1, startDay = 1;
    private int endYear = 2100, endMonth = 12, endDay = 31;
    /**
     * Value shown by item 0 of the month and day wheels; setMonths and setDays reset them.
     */
    private int monthMin = 1, dayMin = 1;

    public WheelTime(View view, boolean[] type, int gravity, int textSize) {
        // type must have at least six entries, one per id.
        int[] ids = {R.id.year, R.id.month, R.id.day, R.id.hour, R.id.min, R.id.second};
        for (int i = 0; i < 6; i++) {
            WheelView wheel = view.findViewById(ids[i]);
            wheel.setGravity(gravity);
            // textSize arrives in pixels; dividing by density cancels the dp conversion in
            // WheelView.setTextSize.
            wheel.setTextSize(textSize / view.getResources().getDisplayMetrics().density);
            wheel.setVisibility(type[i] ? View.VISIBLE : View.GONE);
            mWheels[i] = wheel;
        }
        wvYear = mWheels[0];
        wvMonth = mWheels[1];
        wvDay = mWheels[2];
        wvYear.setOnItemSelectedListener(new WheelView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                int year = index + startYear;
                int day = getDay();
                // Months are rebuilt first so getMonth returns the month clamped to the new year's
                // bounds. setAdapter and setCurrentItem do not call listeners, so the rebuild does
                // not cascade back.
                setMonths(year, getMonth());
                setDays(year, getMonth(), day);
                onChanged();
            }
        });
        wvMonth.setOnItemSelectedListener(new WheelView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // A day past the new month's end is clamped, e.g. 31 becomes 30.
                setDays(getYear(), index + monthMin, getDay());
                onChanged();
            }
        });
        WheelView.OnItemSelectedListener changed = new WheelView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                onChanged();
            }
        };
        // Day and time wheels only need the callback; nothing depends on them.
        for (int i = 2; i < 6; i++) {
            mWheels[i].setOnItemSelectedListener(changed);
        }
    }

    private void onChanged() {
        if (mSelectChangeCallback != null) {
            mSelectChangeCallback.onTimeSelectChanged();
        }
    }

    private int getYear() {
        return wvYear.getSelectedItemPosition() + startYear;
    }

    private int getMonth() {
        return wvMonth.getSelectedItemPosition() + monthMin;
    }

    private int getDay() {
        return wvDay.getSelectedItemPosition() + dayMin;
    }

    private void setMonths(int year, int month) {
        // E.g. with start month 5 and end month 2, the start year offers 5..12, the end year 1..2,
        // and other years 1..12.
        int max = year == endYear ? endMonth : 12;
        monthMin = year == startYear ? startMonth : 1;
        wvMonth.setAdapter(new NumericWheelAdapter(monthMin, max));
        // Keeps the previous month where it still fits, otherwise the nearest bound, then converts
        // it to an index.
        wvMonth.setCurrentItem(Math.max(monthMin, Math.min(max, month)) - monthMin);
    }

    private void setDays(int year, int month, int day) {
        // Calendar months are zero-based, hence month - 1; the actual maximum handles 28 to 31
        // days, including leap Februaries.
        int max = new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
        if (year == endYear && month == endMonth) {
            max = Math.min(max, endDay);
        }
        // startDay limits only the start month of the start year, just as endDay limits only the
        // end month of the end year.
        dayMin = year == startYear && month == startMonth ? startDay : 1;
        wvDay.setAdapter(new NumericWheelAdapter(dayMin, max));
        wvDay.setCurrentItem(Math.max(dayMin, Math.min(max, day)) - dayMin);
    }

    public void setSelectChangeCallback(ISelectTimeCallback callback) {
        mSelectChangeCallback = callback;
    }

    /**
     * A null bound keeps the default (1900-01-01 or 2100-12-31).
     */
    public void setRangDate(Calendar startDate, Calendar endDate) {
        if (startDate != null) {
            startYear = startDate.get(Calendar.YEAR);
            startMonth = startDate.get(Calendar.MONTH) + 1;
            startDay = startDate.get(Calendar.DAY_OF_MONTH);
        }
        if (endDate != null) {
            endYear = endDate.get(Calendar.YEAR);
            endMonth = endDate.get(Calendar.MONTH) + 1;
            endDay = endDate.get(Calendar.DAY_OF_MONTH);
        }
    }

    public void setPicker(int year, int month, int day, int h, int m, int s) {
        // The year is clamped here, and month and day inside setMonths and setDays; month arrives
        // zero-based.
        year = Math.max(startYear, Math.min(endYear, year));
        wvYear.setAdapter(new NumericWheelAdapter(startYear, endYear));
        wvYear.setCurrentItem(year - startYear);
        setMonths(year, month + 1);
        // Reads the month back so days are built for the clamped month.
        setDays(year, getMonth(), day);
        int[] values = {h, m, s};
        int[] max = {23, 59, 59};
        for (int i = 0; i < 3; i++) {
            // Time adapters start at 0, so each wheel index equals its value, which getTime relies
            // on.
            mWheels[3 + i].setAdapter(new NumericWheelAdapter(0, max[i]));
            mWheels[3 + i].setCurrentItem(values[i]);
        }
    }

    /**
     * The selected date and time as "y-M-d H:m:s", which dateFormat parses.
     */
    public String getTime() {
        // Time wheels report their index as the value because their adapters start at 0.
        return getYear() + "-" + getMonth() + "-" + getDay() + " " + mWheels[3].getSelectedItemPosition()
                + ":" + mWheels[4].getSelectedItemPosition() + ":" + mWheels[5].getSelectedItemPosition();
    }

    public void setTextXOffset(int year, int month, int day, int hour, int min, int second) {
        int[] offsets = {year, month, day, hour, min, second};
        for (int i = 0; i < 6; i++) {
            mWheels[i].setTextXOffset(offsets[i]);
        }
    }

    /**
     * Applies to all six wheels, including year, month and day.
     */
    public void setCyclic(boolean cyclic) {
        for (WheelView wheel : mWheels) {
            wheel.setCyclic(cyclic);
        }
    }

    public void setDividerColor(int color) {
        for (WheelView wheel : mWheels) {
            wheel.setDividerColor(color);
        }
    }

    public void setDividerType(int dividerType) {
        for (WheelView wheel : mWheels) {
            wheel.setDividerType(dividerType);
        }
    }

    public void setLineSpacingMultiplier(float multiplier) {
        for (WheelView wheel : mWheels) {
            wheel.setLineSpacingMultiplier(multiplier);
        }
    }

    public void setTextColorOut(int color) {
        for (WheelView wheel : mWheels) {
            wheel.setTextColorOut(color);
        }
    }

    public void setTextColorCenter(int color) {
        for (WheelView wheel : mWheels) {
            wheel.setTextColorCenter(color);
        }
    }
}
