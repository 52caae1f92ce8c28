/*
 * Lets the user type a profile question or pick one from a server-supplied list, mirroring the
 * text into the parent PerfectFragment's cacheMap under "question". The EditText and the list stay
 * linked through mSelected: tapping a row sets it and copies its content into the field, and
 * typing anything different clears it. init must run after the view exists, since it seeds the
 * field from the user's saved question and then starts the list request.
 */
package com.ixvoro.dating.apps.crush.ui.perfect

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

class PerfectQuestionFragment : KRecyclerFragment() {

    companion object {

        fun newInstance(): PerfectQuestionFragment {
            return PerfectQuestionFragment()
        }
    }

    private val emptyView: EmptyView by lazy {
        EmptyView(_mActivity)
    }

    /**
     * Taken from parentFragment in init, so this fragment must be hosted inside a PerfectFragment
     * or the cast throws.
     */
    private lateinit var mParentFragment: PerfectFragment

    /**
     * The tapped list item, or null while the field holds free text; rows compare against it with
     * == to show their check mark.
     */
    var mSelected: QuestionModel? = null

    override fun getLayoutId(): Int {
        return R.layout.perfect_question_fragment
    }

    override fun init(savedInstanceState: Bundle?) {

        mParentFragment = parentFragment as PerfectFragment

        // Lets the empty view take the list's place while no rows are loaded.
        recyclerHelper.setEmptyViewAdapter(mAdapter, emptyView)

        requireView().findViewById<EditText>(R.id.et_question)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {

                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // Shows the characters left out of 100, e.g. 37 typed characters display "63";
                    // nothing here stops typing past 100.
                    requireView().findViewById<TextView>(R.id.tv_number).text =
                        (100 - requireView().findViewById<EditText>(R.id.et_question).text.length).toString()

                    // A tap sets mSelected before calling setText, so the text it writes matches
                    // and keeps the selection. Only text that differs from the selected item drops
                    // it and redraws the rows to clear the check mark.
                    if (mSelected != null && (mSelected as QuestionModel).content != s?.toString()) {
                        mAdapter.notifyDataSetChanged()
                        mSelected = null
                    }
                    mParentFragment.cacheMap["question"] =
                        s?.toString() ?: ""

                }
            })
        // Setting the text fires the watcher, so the counter and cacheMap are filled from the
        // saved question before any typing.
        requireView().findViewById<EditText>(R.id.et_question)
            .setText(userDataManager.userData.my_question)
        onRefresh()
    }

    override fun onLoadMore() {
    }

    override fun onRefresh() {
        getQuestionsList()
    }

    private fun getQuestionsList() {
        addAutoCancelStacks(
            RestClient.getInstance().getQuestionList(object :
                KCallback<JSONObject>() {
                // Runs after success or failure and stops the pull-to-refresh spinner either way.
                override fun onComplete() {
                    super.onComplete()
                    mRefreshLayout?.isRefreshing = false
                }

                override fun onFail(code: Int, msg: String?) {
                    // Shows the network error on the empty view; its retry action puts it back to
                    // loading and reloads.
                    netError(emptyView) {
                        emptyView.showLoadding()
                        onRefresh()
                    }
                }

                override fun onSuccess(apiResult: ApiResult<JSONObject?>?) {
                    // Reads the question array from the "list" field of the response data and
                    // replaces the whole list with it rather than appending.
                    val data: JSONObject? = apiResult!!.data
                    val newList: List<QuestionModel> =
                        JSON.parseArray(
                            data!!.getString("list"),
                            QuestionModel::class.java
                        )
                    datas.clear()
                    datas.addAll(newList)
                    mAdapter.notifyDataSetChanged()
                    emptyView.visibility = View.GONE

                }

            })
        )
    }

    /**
     * Backing list shared with mAdapter; getQuestionsList changes it in place, so the adapter must
     * be notified after each change.
     */
    private val datas = ArrayList<QuestionModel>()
    val mAdapter: CommonAdapter<QuestionModel> by lazy {
        object : CommonAdapter<QuestionModel>(
            mActivity, R.layout.recycler_item_truth_or_dare,
            datas
        ) {
            override fun convert(
                holder: ViewHolder,
                model: QuestionModel,
                position: Int
            ) {
                holder.setText(R.id.tv_cell_title, model.content)
                holder.getView<ImageView>(R.id.iv_select).isSelected = mSelected == model
                // Only the first row gets 20dp of top padding. Every other row is reset to 0,
                // because recycled views may still carry it.
                holder.itemView.setPadding(
                    holder.itemView.paddingLeft,
                    if (
                        position == 0
                    )
                        QMUIDisplayHelper.dp2px(mActivity, 20)
                    else
                        0,
                    holder.itemView.paddingRight,
                    holder.itemView.paddingBottom
                )
            }
        }.apply {


            setOnItemClickListener(object : SimpleOnItemClickListener() {
                override fun onItemClick(view: View, holder: ViewHolder, position: Int) {
                    val model = getItem(position)
                    // Tapping the already selected row does nothing. Any other row becomes the
                    // selection. The field then takes its text, gains focus and puts the cursor at
                    // the end.
                    if (model != mSelected) {
                        mSelected = model
                        notifyDataSetChanged()
                        requireView().findViewById<EditText>(R.id.et_question).setText(model.content)
                        requireView().findViewById<EditText>(R.id.et_question)
                            .requestFocus()
                        requireView().findViewById<EditText>(R.id.et_question)
                            .setSelection(model.content.length)
                    }
                }
            })
        }
    }


}
