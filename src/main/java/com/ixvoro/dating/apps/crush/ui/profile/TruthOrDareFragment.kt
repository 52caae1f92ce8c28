/*
 * Lets the user pick or type one question, shown in an edit box with a 100-character countdown,
 * and save it to their profile. On refresh, a list of suggested questions is loaded from the
 * server. Tapping a suggestion copies its text into the box and marks that row, and editing the
 * text afterwards clears the mark. The top-bar done action sends the text only when it differs
 * from the stored question, then updates local user data and closes the screen. mSelected is the
 * state shared by row rendering, the click handler and the text watcher.
 */
package com.ixvoro.dating.apps.crush.ui.profile

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.ixvoro.dating.apps.crush.R
import com.ixvoro.dating.apps.crush.api.KCallback
import com.ixvoro.dating.apps.crush.base.KRecyclerFragment
import com.ixvoro.dating.apps.crush.ui.profile.model.QuestionModel
import com.ixvoro.dating.apps.crush.ui.view.EmptyView
import com.quavimex.common.ui.adapter.CommonAdapter
import com.quavimex.common.ui.adapter.base.ViewHolder
import com.quavimex.common.ui.adapter.listener.SimpleOnItemClickListener
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.vise.xsnow.http.mode.ApiResult
import com.velmenex.velmenexQ.api.RestClient

class TruthOrDareFragment: KRecyclerFragment() {

    companion object {
        fun newInstance(): TruthOrDareFragment {
            return TruthOrDareFragment()
        }
    }

    val emptyView: EmptyView by lazy {
        EmptyView(_mActivity)
    }

    /**
     * Backing list given to the adapter; it is cleared and refilled in place so the adapter sees
     * the new rows.
     */
    val datas = arrayListOf<QuestionModel>()

    val mAdapter: CommonAdapter<QuestionModel> by lazy {
        val adapter = object : CommonAdapter<QuestionModel>(mActivity, R.layout.recycler_item_truth_or_dare, datas) {
            override fun convert(holder: ViewHolder, data: QuestionModel, position: Int) {
                holder.setText(R.id.tv_cell_title, data.content)
                val selectedIcon = holder.getView<ImageView>(R.id.iv_select)
                // A row shows as selected only when it equals mSelected, so no row is marked once
                // mSelected is null.
                selectedIcon.isSelected = mSelected == data
                holder.itemView.apply {
                    // Only the first row gets a 20dp top padding; the other rows are set back to 0
                    // because holders are recycled and a reused first-row view would keep its
                    // padding.
                    setPadding(
                            paddingLeft,
                            if(position == 0) QMUIDisplayHelper.dp2px(mActivity, 20) else 0,
                            paddingRight,
                            paddingBottom)
                }
            }
        }
        adapter.setOnItemClickListener(object : SimpleOnItemClickListener(){
            override fun onItemClick(view: View, holder: ViewHolder, position: Int) {
                val item = adapter.getItem(position)
                // Tapping the row that is already selected does nothing, so the typed text and
                // cursor are left alone.
                if(mSelected != item) {
                    mSelected = item
                    adapter.notifyDataSetChanged()

                    // setText fires the text watcher, which compares the text with mSelected;
                    // mSelected is assigned first so the new text matches and the selection
                    // survives.
                    requireView().findViewById<EditText>(R.id.et_question).apply {
                        setText(item.content)
                        requestFocus()
                        setSelection(item.content.length)
                    }
                }
            }
        })
        adapter
    }

    override fun getLayoutId(): Int  = R.layout.truth_or_dare_fragment

    override fun onRefresh() {
        getQuestionsList()
    }

    override fun init(savedInstanceState: Bundle?) {
        setupTopbar(titleRes = R.string.my_question, rightTextRes = R.string.topbar_done) { addQuestion() }

        recyclerHelper.setEmptyViewAdapter(mAdapter, emptyView)

        requireView().findViewById<EditText>(R.id.et_question).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Remaining characters out of 100, e.g. 30 typed characters show 70.
                requireView().findViewById<TextView>(R.id.tv_number).text = (100 - requireView().findViewById<EditText>(R.id.et_question).text.length).toString()

                // Any edit that makes the text differ from the selected question drops the
                // selection and redraws the list.
                mSelected?.let {
                    if(it.content != s?.toString()) {
                        mAdapter.notifyDataSetChanged()
                        mSelected = null
                    }
                }
            }
        })

        // Prefills the stored question; mSelected is still null here, so the watcher only updates
        // the counter.
        requireView().findViewById<EditText>(R.id.et_question).setText(userDataManager.userData.my_question)

        onRefresh()
    }

    private var mSelected: QuestionModel? = null

    override fun onLoadMore() { }

    private fun getQuestionsList() {
        addAutoCancelStacks(RestClient.getInstance().getQuestionList(object : KCallback<JSONObject>(){
            override fun onComplete() {
                super.onComplete()
                // Stops the pull-to-refresh spinner after both success and failure.
                mRefreshLayout?.isRefreshing = false
            }

            override fun onFail(code: Int, message: String?) {
                // The empty view shows a network error whose retry shows loading and fetches
                // again.
                netError(emptyView) {
                    emptyView.showLoadding()
                    onRefresh()
                }
            }

            override fun onSuccess(data: ApiResult<JSONObject>?) {
                // Expects a "list" field holding a JSON array of questions; its contents replace
                // any earlier rows.
                val list = JSON.parseArray(data!!.data.getString("list"), QuestionModel::class.java)
                datas.clear()
                datas.addAll(list)
                mAdapter.notifyDataSetChanged()
                emptyView.visibility = View.GONE
            }

        }))
    }

    private fun addQuestion() {
        val question = requireView().findViewById<EditText>(R.id.et_question).text.toString()
        // If the text is unchanged, no request is sent and the screen just closes.
        if(userDataManager.userData.my_question != question) {
            showLoadingDialog()
            addAutoCancelStacks(RestClient.getInstance().addQuestion(question, object : KCallback<JSONObject>(){
                override fun onComplete() {
                    super.onComplete()
                    dismissLoadingDialog()
                }

                override fun onFail(code: Int, message: String?) {
                     toastMessage(message)
                }

                override fun onSuccess(data: ApiResult<JSONObject>?) {
                    // The stored question changes only after the server accepts it, and update()
                    // then persists it.
                    userDataManager.userData.apply {
                        my_question = question
                    }.let {
                        userDataManager.update()
                    }
                    finish()
                }

            }))
        }else{
            finish()
        }
    }
}
