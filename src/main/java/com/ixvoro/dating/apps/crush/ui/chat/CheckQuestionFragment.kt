/*
 * Shows a page that locks a chat behind a question, in one of three modes chosen by the type given
 * to newInstance: approve the other user's answer by sliding, wait for their answer, or type an
 * answer yourself. newInstance stores the type and the other user's avatar, name, id, question and
 * answer as arguments. onCreate copies them into fields, and init builds the matching view from
 * those fields. Sliding and unmatching go through setStatus, and sending an answer goes through
 * answerUserQuestion. Within this class the page closes only through backAndResult, which hands a
 * result bundle back and pops the fragment.
 */
package com.ixvoro.dating.apps.crush.ui.chat

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.ViewStub
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.alibaba.fastjson.JSONObject
import com.ixvoro.dating.apps.crush.R
import com.ixvoro.dating.apps.crush.api.KCallback
import com.ixvoro.dating.apps.crush.base.KFragment
import com.ixvoro.dating.apps.crush.events.RefreshChatListEvent
import com.facebook.drawee.view.SimpleDraweeView
import com.quavimex.common.event.BusManager
import com.quavimex.common.ext.setImageUriAndDefImage
import com.quavimex.common.util.AndroidUtils
import com.ncorti.slidetoact.SlideToActView
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton
import com.vise.xsnow.http.mode.ApiResult
import com.velmenex.velmenexQ.api.RestClient
import me.yokeyword.fragmentation.anim.DefaultNoAnimator
import me.yokeyword.fragmentation.anim.FragmentAnimator

class CheckQuestionFragment : KFragment() {

    companion object {
        private const val CHAT_AVATAR = "avatar"
        private const val CHAT_USERNAME = "username"
        private const val CHAT_UID = "userId"
        private const val CHAT_QUESTION = "question"
        private const val CHAT_ANSWER = "answer"
        private const val QUESTION_TYPE = "Type"

        /**
         * These are the mode values init switches on. Any other value inflates neither stub, but
         * the title padding and the avatar are still set.
         */
        const val QUESTION_TYPE_SWIPE = 0
        const val QUESTION_TYPE_WILL = 1
        const val QUESTION_TYPE_SUBMIT = 2

        /**
         * Each value is stored under a private key that onCreate reads back, so the keys here and
         * in onCreate must stay the same.
         */
        fun newInstance(type: Int, avatar: String, username: String, uid: String, question: String, answer: String): CheckQuestionFragment {
            val fragment = CheckQuestionFragment()
            val bundle = Bundle()
            bundle.putInt(QUESTION_TYPE, type)
            bundle.putString(CHAT_AVATAR, avatar)
            bundle.putString(CHAT_USERNAME, username)
            bundle.putString(CHAT_UID, uid)
            bundle.putString(CHAT_QUESTION, question)
            bundle.putString(CHAT_ANSWER, answer)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * If arguments is null, onCreate overwrites nothing, so the page falls back to swipe mode (0)
     * with empty strings.
     */
    private var mType: Int = 0
    private var mAvatar: String = ""
    private var mUserName: String = ""
    private var mUid: String = ""
    private var mQuestion: String = ""
    private var mAnswer: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mType = it.getInt(QUESTION_TYPE)
            mAvatar = it.getString(CHAT_AVATAR)
            mUserName = it.getString(CHAT_USERNAME)
            mUid = it.getString(CHAT_UID)
            mQuestion = it.getString(CHAT_QUESTION)
            mAnswer = it.getString(CHAT_ANSWER)
        }
    }

    override fun onCreateFragmentAnimator(): FragmentAnimator {
        return DefaultNoAnimator()
    }

    override fun getLayoutId(): Int {
        return R.layout.check_question_fragment
    }


    /**
     * Returning true consumes the back press, so the page can only be left through its own
     * buttons, slider or message taps.
     */
    override fun onBackPressedSupport(): Boolean {
        return true
    }

    override fun init(savedInstanceState: Bundle?) {
        val titleView = requireView().findViewById<TextView>(R.id.tv_title)
        val titleRow = titleView.parent as LinearLayout
        // Only the top padding changes: the title row is pushed down by the status bar height, and
        // its other paddings are kept.
        titleRow.setPadding(titleRow.paddingLeft, QMUIStatusBarHelper.getStatusbarHeight(mActivity), titleRow.paddingRight, titleRow.paddingBottom)
        when (mType) {
            QUESTION_TYPE_SWIPE -> {
                // In swipe mode the page shows the other user's answer in quotes. Completing the
                // slide sends status 1 (unlock), and tapping the message sends status 2 (unmatch).
                requireView().findViewById<ViewStub>(R.id.stub_swipe).inflate()
                requireView().findViewById<TextView>(R.id.tv_message).setText(R.string.dont_happy_unmatch)
                requireView().findViewById<TextView>(R.id.tv_title).text = getString(R.string.unlock_chatting_if_you_like, mUserName)
                requireView().findViewById<TextView>(R.id.tv_message).setOnClickListener {
                    // The status is sent only when checkFastClick returns true.
                    if (AndroidUtils.checkFastClick()) {
                        setStatus(2)
                    }
                }
                requireView().findViewById<SlideToActView>(R.id.swipe).setOnSlideCompleteListener(object : SlideToActView.OnSlideCompleteListener {
                    override fun onSlideComplete(view: SlideToActView) {
                        setStatus(1)
                    }
                })
                requireView().findViewById<TextView>(R.id.tv_content).text = "\"$mAnswer\""
            }
            QUESTION_TYPE_WILL -> {
                // Will mode reuses the swipe stub but shows the question and an extra hint line.
                // Tapping the message leaves without unlocking, while sliding still sends status
                // 1.
                requireView().findViewById<ViewStub>(R.id.stub_swipe).inflate()
                requireView().findViewById<TextView>(R.id.tv_will_answer).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tv_will_answer).text = getString(R.string.swipe_to_unlock_the_chat_before, mUserName)
                requireView().findViewById<TextView>(R.id.tv_message).setText(R.string.Wait_his_answer)
                requireView().findViewById<TextView>(R.id.tv_title).text = getString(R.string.will_answer_question, mUserName)
                requireView().findViewById<TextView>(R.id.tv_message).setOnClickListener {
                    if (AndroidUtils.checkFastClick()) {
                        backAndResult(false)
                    }
                }
                requireView().findViewById<SlideToActView>(R.id.swipe).setOnSlideCompleteListener(object : SlideToActView.OnSlideCompleteListener {
                    override fun onSlideComplete(view: SlideToActView) {
                        setStatus(1)
                    }
                })
                requireView().findViewById<TextView>(R.id.tv_content).text = "\"$mQuestion\""
            }
            QUESTION_TYPE_SUBMIT -> {
                // Submit mode inflates a different stub with a text field, a counter, a cancel
                // button and a submit button.
                requireView().findViewById<ViewStub>(R.id.stub_submit).inflate()
                requireView().findViewById<EditText>(R.id.edittext).hint = getString(R.string.reply_quickly_get_more_message_back, mUserName)
                requireView().findViewById<TextView>(R.id.tv_title).text = getString(R.string.answer_question_to_unlock_chatting, mUserName)
                requireView().findViewById<EditText>(R.id.edittext).addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                    }

                    override fun afterTextChanged(s: Editable?) {
                        // The counter shows 150 minus the typed length. For example, 12 characters
                        // show 138, and a null Editable counts as 0.
                        requireView().findViewById<TextView>(R.id.tv_count).text = (150 - (s?.length ?: 0)).toString()
                    }

                })
                requireView().findViewById<Button>(R.id.btn_cancel).setOnClickListener {
                    if (AndroidUtils.checkFastClick()) {
                        backAndResult(false)
                    }
                }
                requireView().findViewById<QMUIRoundButton>(R.id.btn_submit).setOnClickListener {
                    if (AndroidUtils.checkFastClick()) {
                        answerUserQuestion()
                    }
                }
                requireView().findViewById<TextView>(R.id.tv_content).text = "\"$mQuestion\""
                // The watcher is added before this prefill, so setting mAnswer also updates the
                // counter straight away. For example, a 20-character answer shows 130.
                requireView().findViewById<EditText>(R.id.edittext).setText(mAnswer)
            }
        }
        // The avatar is loaded in every mode, with default_avatar as the fallback image.
        requireView().findViewById<SimpleDraweeView>(R.id.sdv_avatar)
                .setImageUriAndDefImage(Uri.parse(mAvatar),
                        R.drawable.default_avatar,
                        94,
                        true)
    }

    /**
     * Sends the status as a string: 1 unlocks the chat and 2 rejects the match. On failure the
     * page stays open with a message, and onComplete still hides the loading dialog.
     */
    fun setStatus(status: Int) {
        // The loading dialog stays up until onComplete dismisses it, whether the call succeeds or
        // fails.
        showLoadingDialog()
        RestClient.getInstance().approveQuestionAnswer(mUid, status.toString(), object : KCallback<JSONObject>() {
            override fun onSuccess(data: ApiResult<JSONObject>?) {
                if (status == 2) {
                    // On unmatch, the matched user is removed locally by their id and the current
                    // user's id. The refresh event is then posted before the page pops, so the
                    // chat list reloads.
                    ChatHelper.deleteMatchedUser(getRealmInstance(), mUid, getUserDataManager().userData.usr_id)
                    BusManager.getBus().post(RefreshChatListEvent())
                }
                // Only status 1 reports an unlock. Status 2 returns a bundle without the flag.
                backAndResult(status == 1)
            }

            override fun onFail(code: Int, message: String?) {
                // The slider goes back to its start, so the user can slide again.
                toastMessage(message)
                // The view and the slider are looked up with ?., so the reset is skipped if the
                // view is gone or has no slider.
                view?.findViewById<SlideToActView>(R.id.swipe)?.resetSlider()
            }

            override fun onComplete() {
                super.onComplete()
                dismissLoadingDialog()
            }
        })
    }

    fun answerUserQuestion() {
        val content = requireView().findViewById<EditText>(R.id.edittext).text.toString()
        // Empty text sends nothing and shows no message, and no loading dialog appears. Text made
        // only of spaces is not empty, so it is sent.
        if (!TextUtils.isEmpty(content)) {
            showLoadingDialog()
            RestClient.getInstance().answerUserQuestion(mUid, mQuestion, content, object : KCallback<JSONObject>() {
                override fun onSuccess(data: ApiResult<JSONObject>?) {
                    // The caller is never told the chat unlocked.
                    backAndResult(false)
                }

                override fun onFail(code: Int, message: String?) {
                    // The page stays open with the typed answer, so it can be sent again.
                    toastMessage(message)
                }

                override fun onComplete() {
                    super.onComplete()
                    dismissLoadingDialog()
                }
            })
        }
    }

    /**
     * The result code is always RESULT_OK, and the "unLock" key is only put in the bundle when it
     * is true. A reader that finds no key should treat it as false, as after a cancel or a sent
     * answer.
     */
    private fun backAndResult(unLock: Boolean = false) {
        val bundle = Bundle()
        if (unLock) {
            bundle.putBoolean("unLock", true)
        }
        // The result is set before pop so that it is already in place when this fragment leaves
        // the stack.
        setFragmentResult(Activity.RESULT_OK, bundle)
        pop()
    }

    override fun openEditMode(): Boolean {
        return true
    }
}
