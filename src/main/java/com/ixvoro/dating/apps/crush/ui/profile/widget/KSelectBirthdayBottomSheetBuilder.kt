/*
 * Builds a bottom sheet with a wheel date picker and reports the chosen date to the
 * OnTimeSelectListener passed to the constructor. The date, range and change listener take effect
 * only if set before onCreteContentView runs, because that method reads them once while building
 * the WheelTime. In that build the range is checked, the default date is picked, and only then are
 * the wheels set to it. The finish button dismisses the sheet and parses the wheel text into a
 * Date.
 */
package com.ixvoro.dating.apps.crush.ui.profile.widget

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import com.ixvoro.dating.apps.crush.R
import com.quavimex.common.ui.dialog.BaseKBottomSheetBuilder
import com.quavimex.common.ui.dialog.KBottomSheet
import com.quavimex.common.ui.pickerview.listener.ISelectTimeCallback
import com.quavimex.common.ui.pickerview.listener.OnTimeSelectChangeListener
import com.quavimex.common.ui.pickerview.listener.OnTimeSelectListener
import com.quavimex.common.ui.pickerview.view.WheelTime
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import java.text.ParseException
import java.util.Calendar

/**
 * 生日选择弹框
 */
class KSelectBirthdayBottomSheetBuilder(context: Context, private val mTimeSelectListener: OnTimeSelectListener) : BaseKBottomSheetBuilder<KSelectBirthdayBottomSheetBuilder>(context) {
    /**
     * Six flags handed to WheelTime, with the first three on.
     */
    private var type = booleanArrayOf(true, true, true, false, false, false)
    private var textGravity = Gravity.CENTER

    private lateinit var mWheelTime: WheelTime
    /**
     * Starts as the value from setDate; initDefaultSelectedDate may replace it with a bound, and
     * setTime uses the current time while it stays null.
     */
    private var date: Calendar? = null
    private var startDate: Calendar? = null
    private var endDate: Calendar? = null
    private val mTextSize = 20
    private val mLineSpacingMultiplier = 1.6f
    private val mTextColorOut = Color.parseColor("#a8a8a8")
    private var mTimeSelectChangeListener: OnTimeSelectChangeListener? = null

    override fun onCreteContentView(dialog: KBottomSheet, view: View) {

        mRootView.setPadding(0, 0, 0, 0)
        val root = LayoutInflater.from(mContext).inflate(R.layout.pickerview_select_birthday, null)
        val tvFinish = root.findViewById<View>(R.id.tv_finish)
        tvFinish.setOnClickListener {
            mDialog.dismiss()
            returnData()
        }
        mContentLayout.addView(root)
        initWheelTime(root)
        // Touching outside and pressing back do not close the sheet, so a date is reported through
        // the finish button.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
    }

    private fun initWheelTime(timePickerView: View) {
        mWheelTime = WheelTime(timePickerView, type, textGravity, QMUIDisplayHelper.dp2px(mContext, mTextSize))

        // The callback is installed only if a listener was set before this point; each change
        // reparses the wheel text, and a ParseException is printed and skips the notification.
        if (mTimeSelectChangeListener != null) {
            mWheelTime.setSelectChangeCallback(object : ISelectTimeCallback {
                override fun onTimeSelectChanged() {
                    try {
                        val date = WheelTime.dateFormat.parse(mWheelTime.time)
                        mTimeSelectChangeListener!!.onTimeSelectChanged(date)
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }

                }
            })
        }

        // With both bounds, start must not be after end; with only a start, its year must be at
        // least 1900; with only an end, its year at most 2100. A violation throws
        // IllegalArgumentException out of onCreteContentView; otherwise the range, which may be
        // all null, is applied.
        if (startDate != null && endDate != null) {
            if (startDate!!.timeInMillis > endDate!!.timeInMillis) {
                throw IllegalArgumentException("startDate can't be later than endDate")
            } else {
                setRangDate()
            }
        } else if (startDate != null) {
            if (startDate!!.get(Calendar.YEAR) < 1900) {
                throw IllegalArgumentException("The startDate can not as early as 1900")
            } else {
                setRangDate()
            }
        } else if (endDate != null) {
            if (endDate!!.get(Calendar.YEAR) > 2100) {
                throw IllegalArgumentException("The endDate should not be later than 2100")
            } else {
                setRangDate()
            }
        } else {
            setRangDate()
        }

        // Must follow setRangDate, since picking the default date can change date, for example a
        // date earlier than startDate becomes startDate.
        setTime()

        val xOffset = QMUIDisplayHelper.dp2px(mContext, 15)
        // Only the first wheel is shifted left and the second right, by 15dp each; the other four
        // offsets are zero.
        mWheelTime.setTextXOffset(-xOffset, xOffset, 0, 0, 0, 0)
        mWheelTime.setCyclic(true)
        mWheelTime.setDividerColor(ContextCompat.getColor(mContext, R.color.line_gray_dee0e2))
        mWheelTime.setDividerType(0)
        mWheelTime.setLineSpacingMultiplier(mLineSpacingMultiplier)
        mWheelTime.setTextColorOut(mTextColorOut)
        mWheelTime.setTextColorCenter(ContextCompat.getColor(mContext, R.color.colorPrimary))
    }

    fun setDate(date: Calendar): KSelectBirthdayBottomSheetBuilder {
        this.date = date
        return this
    }

    /**
     * The bounds are only stored here; they are validated later, in initWheelTime.
     */
    fun setRangDate(startDate: Calendar, endDate: Calendar): KSelectBirthdayBottomSheetBuilder {
        this.startDate = startDate
        this.endDate = endDate
        return this
    }

    private fun setRangDate() {
        mWheelTime.setRangDate(startDate, endDate)
        initDefaultSelectedDate()
    }

    /**
     * With both bounds, date is kept only when it lies inside them, otherwise startDate is used;
     * with one bound, date is always replaced by that bound, even after setDate; with no bounds,
     * date is left unchanged.
     */
    private fun initDefaultSelectedDate() {
        if (startDate != null && endDate != null) {
            if (date == null || date!!.timeInMillis < startDate!!.timeInMillis || date!!.timeInMillis > endDate!!.timeInMillis) {
                date = startDate
            }
        } else if (startDate != null) {
            date = startDate
        } else if (endDate != null) {
            date = endDate
        }
    }

    private fun setTime() {
        val year: Int
        val month: Int
        val day: Int
        val hours: Int
        val minute: Int
        val seconds: Int

        val calendar = Calendar.getInstance()

        if (date == null) {
            calendar.timeInMillis = System.currentTimeMillis()
            year = calendar.get(Calendar.YEAR)
            // Calendar months are zero-based, and the value goes to setPicker unchanged.
            month = calendar.get(Calendar.MONTH)
            day = calendar.get(Calendar.DAY_OF_MONTH)
            hours = calendar.get(Calendar.HOUR_OF_DAY)
            minute = calendar.get(Calendar.MINUTE)
            seconds = calendar.get(Calendar.SECOND)
        } else {
            year = date!!.get(Calendar.YEAR)
            month = date!!.get(Calendar.MONTH)
            day = date!!.get(Calendar.DAY_OF_MONTH)
            hours = date!!.get(Calendar.HOUR_OF_DAY)
            minute = date!!.get(Calendar.MINUTE)
            seconds = date!!.get(Calendar.SECOND)
        }

        mWheelTime.setPicker(year, month, day, hours, minute, seconds)
    }

    fun setTimeSelectChangeListener(listener: OnTimeSelectChangeListener): KSelectBirthdayBottomSheetBuilder {
        this.mTimeSelectChangeListener = listener
        return this
    }

    /**
     * The local date shadows the field, so the stored initial date is never changed; when parsing
     * fails the error is printed and mTimeSelectListener is not called.
     */
    private fun returnData() {
        try {
            // 从屏幕中取出年月日数据
            val date = WheelTime.dateFormat.parse(mWheelTime.time)
            mTimeSelectListener.onTimeSelect(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

    }
}
