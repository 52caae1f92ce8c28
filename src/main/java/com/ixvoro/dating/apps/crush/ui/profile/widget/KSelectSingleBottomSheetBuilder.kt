/*
 * Shows a bottom sheet that lists entries by their values and lets the user mark one and confirm
 * it. The adapter takes the mData list when the content view is built, so setData and
 * setSelectItem must be called before then. onCreteContentView shows a check mark on mSelectEntry
 * and moves it on each row tap. The finish button dismisses the sheet and passes the marked entry
 * to the listener.
 */
package com.ixvoro.dating.apps.crush.ui.profile.widget

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View

import com.ixvoro.dating.apps.crush.R
import com.quavimex.common.ui.adapter.CommonAdapter
import com.quavimex.common.ui.adapter.base.ViewHolder
import com.quavimex.common.ui.adapter.listener.SimpleOnItemClickListener
import com.quavimex.common.ui.dialog.BaseKBottomSheetBuilder
import com.quavimex.common.ui.dialog.KBottomSheet
import com.quavimex.common.ui.recycler.KMaxHeightRecyletView
import com.qmuiteam.qmui.util.QMUIDisplayHelper

import kotlin.collections.Map.Entry

class KSelectSingleBottomSheetBuilder(context: Context) : BaseKBottomSheetBuilder<KSelectSingleBottomSheetBuilder>(context) {
    private lateinit var mRecyletView: KMaxHeightRecyletView
    private var mListener: onSelectSingleistener? = null
    private var mData: List<Entry<String, Any>> = ArrayList()

    private var mSelectEntry: Entry<String, Any>? = null

    override fun onCreteContentView(dialog: KBottomSheet, view: View) {
        mRootView.setPadding(0, 0, 0, 0)
        val contentView = LayoutInflater.from(mContext).inflate(R.layout.pickerview_select_recycler, null)
        contentView.findViewById<View>(R.id.tv_finish)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mDialog.dismiss()
                // Nothing is reported if no entry was preset or tapped, or if no listener was set.
                if (mSelectEntry != null && mListener != null) {
                    mListener!!.select(mSelectEntry!!)
                }
            }
        })

        mRecyletView = contentView.findViewById<View>(R.id.recycler) as KMaxHeightRecyletView
        // Limits the list to 300 dp, so a long list scrolls inside the sheet.
        mRecyletView.setMaxHeight(QMUIDisplayHelper.dp2px(mContext, 300))
        mRecyletView.setLayoutManager(LinearLayoutManager(mContext))

        val adapter = object : CommonAdapter<Entry<String, Any>>(mContext, R.layout.recycler_item_perfect_bs_select, mData) {
            override fun convert(holder: ViewHolder, data: Entry<String, Any>, position: Int) {
                // Only the first row of a list of two or more hides the line. With one entry,
                // position 0 is also the last, so the line shows.
                holder.setVisible(R.id.cell_line, position != 0 || position == mDatas.size - 1)
                holder.setText(R.id.tv_cell_title, data.value.toString())
                // The mark follows entry equality, so an entry from setSelectItem shows as
                // selected only if it equals one in mData.
                holder.setVisible(R.id.iv_select, mSelectEntry == data)
            }
        }

        adapter.setOnItemClickListener(object : SimpleOnItemClickListener() {
            override fun onItemClick(itemView: View, holder: ViewHolder, position: Int) {
                val entry = adapter.getItem(position)
                // Tapping the marked row again does nothing. Any other tap rebinds every row, so
                // the old mark clears and the new one appears.
                if (mSelectEntry != entry) {
                    mSelectEntry = entry
                    adapter.notifyDataSetChanged()
                }
            }
        })

        mRecyletView.adapter = adapter
        mContentLayout.addView(contentView)
        // Back presses and outside taps cannot close the sheet, so the finish button is the way
        // out.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
    }


    fun setSelectItem(entry: Entry<String, Any>?): KSelectSingleBottomSheetBuilder {
        this.mSelectEntry = entry
        return this
    }

    fun setData(data: List<Entry<String, Any>>): KSelectSingleBottomSheetBuilder {
        mData = data
        return this
    }

    fun setSelectSingleistener(listener: onSelectSingleistener): KSelectSingleBottomSheetBuilder {
        this.mListener = listener
        return this
    }

}
