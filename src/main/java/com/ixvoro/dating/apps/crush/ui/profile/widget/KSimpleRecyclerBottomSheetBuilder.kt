/*
 * Builds an action sheet of plain text rows on KRecyclerBottomSheetBuilder. onBeforeCreateView
 * creates an adapter over mItems with the click listener and passes it to setAdapter, then
 * onCreateView adds dividers between the rows. Both the items and the listener are captured in
 * onBeforeCreateView, so setItems and setOnItemClickListener must be called before the view is
 * built.
 */
package com.ixvoro.dating.apps.crush.ui.profile.widget

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View

import com.ixvoro.dating.apps.crush.R
import com.quavimex.common.ui.adapter.CommonAdapter
import com.quavimex.common.ui.adapter.base.ViewHolder
import com.quavimex.common.ui.adapter.listener.OnItemClickListener
import com.quavimex.common.ui.dialog.KBottomSheet
import com.quavimex.common.ui.dialog.KRecyclerBottomSheetBuilder
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration

class KSimpleRecyclerBottomSheetBuilder(context: Context) : KRecyclerBottomSheetBuilder<KSimpleRecyclerBottomSheetBuilder>(context) {
    private var mItems: List<String> = ArrayList()
    private var mListener: OnItemClickListener? = null

    override fun onBeforeCreateView(dialog: KBottomSheet) {
        super.onBeforeCreateView(dialog)
        val adapter = object : CommonAdapter<String>(mContext, R.layout.recycler_item_bottomsheet, mItems) {
            override fun convert(holder: ViewHolder, data: String, position: Int) {
                holder.setText(R.id.btn_title, data)
                // The count is read from mAdapter when each row is bound. The row's place picks
                // its background. With 3 items, rows 0, 1 and 2 get the top, middle and bottom
                // shapes. A single item gets the single shape.
                val itemCount = mAdapter!!.itemCount
                if (position == 0) {
                    if (itemCount == 1) { // 只有一个选项
                        holder.setBackgroundRes(R.id.btn_title, R.drawable.actionsheet_single_android)
                    } else {
                        holder.setBackgroundRes(R.id.btn_title, R.drawable.actionsheet_top_android)
                    }
                } else if (position == itemCount - 1) {
                    if (itemCount > 1)
                        holder.setBackgroundRes(R.id.btn_title, R.drawable.actionsheet_bottom_android)
                } else {
                    holder.setBackgroundRes(R.id.btn_title, R.drawable.actionsheet_middle_android)
                }
            }
        }

        adapter.setOnItemClickListener(mListener)
        setAdapter(adapter)
    }

    override fun onCreateView(dialog: KBottomSheet?, view: View?) {
        super.onCreateView(dialog, view)
        // Runs after super.onCreateView and adds a size-1 divider in the separator color between
        // rows. mRecyclerView must be non-null by then, or the !! throws.
        mRecyclerView!!.addItemDecoration(HorizontalDividerItemDecoration.Builder(mContext).color(ContextCompat.getColor(mContext, R.color.qmui_config_color_separator)).size(1).build())
    }

    fun setItems(items: List<String>): KSimpleRecyclerBottomSheetBuilder {
        mItems = items
        return this
    }

    fun setOnItemClickListener(listener: OnItemClickListener): KSimpleRecyclerBottomSheetBuilder {
        this.mListener = listener
        return this
    }

}
