/*
 * Shows a bottom sheet with two non-cyclic wheels for a height in feet (4 to 7) and inches (0 to
 * 11). onCreteContentView inflates the layout, connects each wheel to its adapter and adds the
 * view to mContentLayout. Tapping finish dismisses the sheet and passes both values to the
 * listener set with setOnHeightSelectListener.
 */
package com.ixvoro.dating.apps.crush.ui.profile.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View

import com.ixvoro.dating.apps.crush.R
import com.quavimex.common.ui.dialog.BaseKBottomSheetBuilder
import com.quavimex.common.ui.dialog.KBottomSheet
import com.quavimex.common.ui.pickerview.lib.WheelView

class KSelectHeightBottomSheetBuilder(context: Context) : BaseKBottomSheetBuilder<KSelectHeightBottomSheetBuilder>(context) {
    private lateinit var mStartWheelView: WheelView
    private lateinit var mEndWheelView: WheelView
    private var mListener: OnHeightSelectListener? = null

    override fun onCreteContentView(dialog: KBottomSheet, view: View) {
        mRootView.setPadding(0, 0, 0, 0)
        val contentView = LayoutInflater.from(mContext).inflate(R.layout.pickerview_select_height, null)
        // The handler reads the wheels and mListener only when tapped. So it can use the wheels
        // assigned below, and a listener set after the sheet is built is still called.
        contentView.findViewById<View>(R.id.tv_finish)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mDialog.dismiss()
                // Position 0 of the feet wheel holds the adapter's lower bound of 4, so position 2
                // reports 6 feet. The inches wheel starts at 0, so its position is passed
                // unchanged.
                mListener?.onSelect(mStartWheelView.selectedItemPosition + 4, mEndWheelView.selectedItemPosition)
            }
        })

        mStartWheelView = contentView.findViewById<View>(R.id.start) as WheelView
        mEndWheelView = contentView.findViewById<View>(R.id.end) as WheelView
        mStartWheelView.setCyclic(false)
        mEndWheelView.setCyclic(false)

        val startAdapter = SelectHeightAdapter(4, 7)
        startAdapter.setFormat("%s'")
        mStartWheelView.setAdapter(startAdapter)

        val endAdapter = SelectHeightAdapter(0, 11)
        endAdapter.setFormat("%s''")
        mEndWheelView.setAdapter(endAdapter)

        mStartWheelView.setTextSize(25f)
        mEndWheelView.setTextSize(25f)
        mContentLayout.addView(contentView)
    }

    fun setOnHeightSelectListener(onHeightSelectListener: OnHeightSelectListener): KSelectHeightBottomSheetBuilder {
        mListener = onHeightSelectListener
        return this
    }

    interface OnHeightSelectListener {

        /**
         * start 为所选英尺数，end 为所选英寸数
         */
        fun onSelect(start: Int, end: Int)

    }

}
