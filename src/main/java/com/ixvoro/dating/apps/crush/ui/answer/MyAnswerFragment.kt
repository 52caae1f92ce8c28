/*
 * Lets the user pick up to a row's worth of prompts and type an answer for each, then saves them
 * to the server. The adapter works on its own copy of the stored prompt_topic list, which is
 * filled with blank rows when none are stored. Each row's answer box writes its text straight into
 * that copy, and SelectPromptFragment returns the chosen prompt text through onFragmentResult.
 * saveTopics checks the copy against the stored list, and only uploads after validation passes and
 * something has changed.
 */
package com.ixvoro.dating.apps.crush.ui.answer

import android.app.Activity
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.ixvoro.dating.apps.crush.R
import com.ixvoro.dating.apps.crush.api.KCallback
import com.ixvoro.dating.apps.crush.base.KFragment
import com.quavimex.common.ui.adapter.CommonAdapter
import com.quavimex.common.ui.adapter.base.ViewHolder
import com.quavimex.common.util.AndroidUtils
import com.vise.xsnow.http.mode.ApiResult
import com.velmenex.velmenexQ.api.RestClient
import kotlinx.android.synthetic.main.my_answer_fragment.*

class MyAnswerFragment : KFragment() {
    private val mAdapter by lazy {
        // With no stored topics the screen starts with three empty rows. Otherwise the JSON round
        // trip builds new TopicBean objects, so edits leave the stored list unchanged until a save
        // succeeds.
        val list =if (userDataManager.userData.prompt_topic.isNullOrEmpty()){
               MutableList(3) { TopicBean() }
            }else{
            JSON.parseArray(JSON.toJSONString(userDataManager.userData.prompt_topic), TopicBean::class.java)
             }
        object : CommonAdapter<TopicBean>(mActivity, R.layout.recycler_item_my_answer, list) {
            /**
             * The position is sent to SelectPromptFragment and comes back in the result bundle, so
             * the chosen prompt lands on this row.
             */
            override fun convert(holder: ViewHolder, data: TopicBean, position: Int) {
                val btnAddQuestion = holder.getView<View>(R.id.btn_add_question)
                btnAddQuestion.setOnClickListener {
                    if (AndroidUtils.checkFastClick()) {
                        //跳转选择问题界面
                        mActivity.startForResult(SelectPromptFragment.newInstance(position), 1)
                    }
                }
                holder.setText(R.id.tv_select_topic, data.topic)
                val etAnswer = holder.getView<EditText>(R.id.et_answer)
                // Recycled rows reuse their EditText, so the tag keeps exactly one watcher per
                // view instead of stacking a new one on every bind.
                if (etAnswer.tag == null) {
                    //初始化监听
                    val watcher = SimpleTextWatcher(position)
                    etAnswer.addTextChangedListener(watcher)
                    etAnswer.tag = watcher
                } else {
                    //传递最新的position过去
                    val textWatcher = etAnswer.tag as SimpleTextWatcher
                    // This must happen before setText below: setText fires onTextChanged, and a
                    // stale position would write this row's reply into the previous row's item.
                    textWatcher.position = position
                }
                etAnswer.setText(data.reply)
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.my_answer_fragment

    override fun init(savedInstanceState: Bundle?) {
        setupTopbar(
            null, null, R.string.my_answer,
            R.string.topbar_done
        ) {
            //完成
            saveTopics()
        }
        recycler.layoutManager = LinearLayoutManager(mActivity)
        recycler.adapter = mAdapter
    }

    /**
     * 保存话题答案
     */
    private fun saveTopics() {
        // Validation walks rows in order and stops at the first problem. For example, with topics
        // [A, empty with reply "hi", A], row 0 finds the duplicate at row 2 first and shows the
        // repeat message.
        var topicEmpty = true
        val oldTopics = userDataManager.userData.prompt_topic //旧的
        var hasChange = false
        mAdapter.datas.forEachIndexed { index, topic ->
            if (oldTopics.isNullOrEmpty()) {
                hasChange = true
            } else {
                val oldTopic = oldTopics[index]
                if (oldTopic.id != topic.id ||
                    oldTopic.topic != topic.topic ||
                    oldTopic.reply != topic.reply
                )
                    hasChange = true
            }
            if (!topic.topic.isNullOrEmpty())
                topicEmpty = false
            if (topic.topic.isNullOrEmpty()) {
                // A reply without a chosen prompt is rejected, and the message uses a 1-based row
                // number (index 1 shows 2).
                if (!topic.reply.isNullOrEmpty()) {
                    toastMessage(
                        getString(
                            R.string.select_topic_tip,
                            index + 1
                        )
                    )
                    return
                }
            } else {
                // Only later rows are compared, so each pair of rows is checked once.
                for (i in index + 1 until mAdapter.itemCount) {
                    val item = mAdapter.getItem(i)
                    if (!item.topic.isNullOrEmpty() && topic.topic == item.topic) {
                        toastMessage(R.string.check_topic_repeated_tip)
                        return
                    }
                }
            }
        }
        if (topicEmpty) {
            toastMessage(R.string.select_topic_least_one_tip)
            return
        }
        // No edits means closing without a network call.
        if (!hasChange) {
            finish()
            return
        }
        showLoadingDialog()
        addAutoCancelStacks(RestClient.getInstance().addTopics(mAdapter.datas, object : KCallback<JSONObject>() {
            override fun onComplete() {
                super.onComplete()
                dismissLoadingDialog()
            }

            override fun onSuccess(data: ApiResult<JSONObject>?) {
                // The server's returned list replaces the stored topics, so ids and values come
                // from the response rather than the local copy.
                val ret = JSON.parseArray(data!!.data.getString("ret"), TopicBean::class.java)
                userDataManager.userData.prompt_topic = ret
                userDataManager.update()
                finish()
            }

            override fun onFail(code: Int, message: String?) {
                toastMessage(message)
            }
        }))
    }

    // The position is a var because recycled views move the same watcher to different rows.
    inner class SimpleTextWatcher(var position: Int) : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Every keystroke updates the item's reply, with a null sequence stored as an empty
            // string.
            mAdapter.getItem(position).reply = s?.toString() ?: ""
        }
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        //选择好提问
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            val selectPosition = data.getInt(SelectPromptFragment.SELECT_POSITION)
            val topicText = data.getString("VALUE")
            mAdapter.getItem(selectPosition).topic = topicText
            mAdapter.notifyItemChanged(selectPosition)
            // Posting waits until the rebind from notifyItemChanged is laid out. The view may be
            // gone by then, and a row that is off screen has no holder, so either case skips the
            // focus step.
            recycler.post {
                if (recycler == null) return@post
                val vh = recycler.findViewHolderForAdapterPosition(selectPosition)
                if (vh !is ViewHolder) return@post
                val etAnswer = vh.getView<EditText>(R.id.et_answer)
                etAnswer.requestFocus()
                // The cursor is placed after any existing answer text.
                etAnswer.setSelection(etAnswer.text?.length ?: 0)
            }
        }
    }

    companion object {
        fun newInstance() = MyAnswerFragment()
    }

    override fun openEditMode(): Boolean {
        return true
    }
}
