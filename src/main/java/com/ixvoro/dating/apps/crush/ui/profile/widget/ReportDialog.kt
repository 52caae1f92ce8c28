/*
 * Shows a QMUI dialog with a scrollable list of report reasons for one profile user. Tapping a
 * reason closes the dialog and sends an abuse report through RestClient, with a toast on success.
 * The layout is inflated and its views are bound in init. Callers must then call setProfileUserId
 * to fill the name line, the reasons and the user id that the tap handler reads. Taps on the
 * anchor views, the root background or the cancel button close the dialog.
 */
package com.ixvoro.dating.apps.crush.ui.profile.widget

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alibaba.fastjson.JSONObject
import com.ixvoro.dating.apps.crush.R
import com.ixvoro.dating.apps.crush.api.KCallback
import com.quavimex.common.ui.adapter.CommonAdapter
import com.quavimex.common.ui.adapter.base.ViewHolder
import com.quavimex.common.ui.recycler.KMaxHeightRecyletView
import com.quavimex.common.util.AndroidUtils
import com.quavimex.common.util.ToastUtil
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.vise.xsnow.http.mode.ApiResult
import com.velmenex.velmenexQ.api.RestClient

class ReportDialog(context: Context) : QMUIDialog(context) {
    private lateinit var nameTextView: TextView
    private lateinit var recycler: KMaxHeightRecyletView
    private lateinit var cancel: TextView
    /**
     * The adapter holds this list, so it is cleared and refilled in place rather than replaced.
     */
    private val datas = arrayListOf<String>()
    /**
     * This is read when a reason is tapped, not when the row is bound, so it always reflects the
     * latest setProfileUserId call.
     */
    private var userId: String = ""

    init {
        val rootView = LayoutInflater.from(this.context).inflate(R.layout.report_dialog, null)
        initOutSide(rootView)
        addContentView(rootView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setCanceledOnTouchOutside(true)

        // This must run after addContentView, because findViewById searches the dialog's content
        // and the lateinit views would otherwise fail to bind.
        initView()
    }

    private fun initOutSide(rootView: View) {
        val outSideListener = View.OnClickListener {
            cancelOutSide()
        }
        with(rootView) {
            findViewById<View>(R.id.anchor_top).setOnClickListener(outSideListener)
            findViewById<View>(R.id.anchor_bottom).setOnClickListener(outSideListener)
            setOnClickListener(outSideListener)
        }
    }

    fun setProfileUserId(userId: String, name: String, list: List<String>) {
        this.userId = userId
        nameTextView.text = "We won't tell $name"
        datas.clear()
        datas.addAll(list)
        // The adapter is set in initView, so after init this always redraws the rows from the
        // refilled list.
        recycler.adapter?.apply { notifyDataSetChanged() }
    }

    private fun initView() {
        nameTextView = findViewById(R.id.name)
        recycler = findViewById(R.id.recycler)
        // This caps the list at 300dp, converted to pixels; longer lists scroll inside that
        // height.
        recycler.setMaxHeight(QMUIDisplayHelper.dp2px(context, 300))
        cancel = findViewById(R.id.btn_cancel)
        with(cancel) {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The dialog closes only when AndroidUtils.checkFastClick() returns true.
                    if (AndroidUtils.checkFastClick()) {
                        dismiss()
                    }
                }

            })
        }
        with(recycler) {
            layoutManager = LinearLayoutManager(this@ReportDialog.context)
            adapter = object : CommonAdapter<String>(this@ReportDialog.context, R.layout.recycler_item_report, datas) {
                override fun convert(holder: ViewHolder, t: String, position: Int) {
                    holder.setText(R.id.tv_cell_title, t)
                    // This hides the divider under the last row. With 4 reasons, only position 3
                    // has no divider.
                    holder.setVisible(R.id.divider, position != datas.size - 1)
                    val view = holder.getView<View>(R.id.tv_cell_title)
                    view.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            if (AndroidUtils.checkFastClick()) {
                                dismiss()
                                // The reason code is the 1-based position, so the third item
                                // (position 2) sends "3" with its text. The dialog is dismissed
                                // before the request, so the toast uses the row view's context.
                                RestClient.getInstance().reportAbuse(userId, datas[position], (position + 1).toString(), object : KCallback<JSONObject>() {
                                    override fun onSuccess(result: ApiResult<JSONObject>?) {
                                        ToastUtil.showToast(view.context, view.context.getString(R.string.reported_success_will_process_it_within_24hours))
                                    }

                                    override fun onFail(code: Int, message: String?) {
                                    }
                                })
                            }
                        }
                    })
                }
            }
        }
    }
}
