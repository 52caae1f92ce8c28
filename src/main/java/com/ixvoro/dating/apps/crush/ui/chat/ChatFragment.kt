/*
 * Shows one chat between the logged-in user and another user, picked by the id in the fragment
 * arguments. onCreate reads those arguments, loads any saved chat session from Realm, resets the
 * unread count and starts watching the window for the soft keyboard. init then builds the top bar,
 * binds a Realm-backed ChatAdapter to the list and starts two requests: one for the other user's
 * profile and one for the match question status. Sending writes a MessageBean to Realm before
 * passing it to MainActivity, and the adapter's change listener scrolls the list when rows are
 * inserted. The profile bean, the session model and the isNewSendMessage flag are state shared by
 * sending, the menu and the header.
 */
package com.ixvoro.dating.apps.crush.ui.chat

import android.app.Activity
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.ixvoro.dating.apps.crush.R
import com.ixvoro.dating.apps.crush.activities.MainActivity
import com.ixvoro.dating.apps.crush.api.KCallback
import com.ixvoro.dating.apps.crush.app.AppHelper
import com.ixvoro.dating.apps.crush.base.KFragment
import com.ixvoro.dating.apps.crush.events.RefreshChatListEvent
import com.ixvoro.dating.apps.crush.manager.ChatRealmManager
import com.ixvoro.dating.apps.crush.realm.model.ChatSessionModel
import com.ixvoro.dating.apps.crush.realm.model.MessageBean
import com.ixvoro.dating.apps.crush.realm.onRealmDataChangeListener
import com.ixvoro.dating.apps.crush.ui.chat.adapter.ChatAdapter
import com.ixvoro.dating.apps.crush.ui.chat.model.AnswerUserBean
import com.ixvoro.dating.apps.crush.ui.chat.widget.TryCatchLinearLayoutManager
import com.ixvoro.dating.apps.crush.ui.profile.UserProfileFragment
import com.ixvoro.dating.apps.crush.ui.profile.model.UserProfileBean
import com.ixvoro.dating.apps.crush.ui.profile.widget.KSimpleRecyclerBottomSheetBuilder
import com.ixvoro.dating.apps.crush.ui.profile.widget.ReportDialog
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.quavimex.common.event.BusManager
import com.quavimex.common.ext.getDate
import com.quavimex.common.ext.getTimestamp
import com.quavimex.common.ext.setImageUriAndDefImage
import com.quavimex.common.ui.dialog.KBottomSheet
import com.quavimex.common.ui.adapter.MultiItemTypeAdapter
import com.quavimex.common.ui.adapter.base.ViewHolder
import com.quavimex.common.ui.adapter.listener.SimpleOnItemClickListener
import com.quavimex.common.util.AndroidUtils
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.util.QMUIViewHelper
import com.vise.xsnow.http.mode.ApiResult
import com.velmenex.velmenexQ.api.RestClient

import io.realm.OrderedCollectionChangeSet
import io.realm.RealmResults

import kotlinx.android.synthetic.main.chat_fragment.*

class ChatFragment : KFragment() {
    // Set only when mAdapter is first built, and cleared after the first send. It is passed to
    // MainActivity.sendMessage so that only the first message of a chat with no outgoing messages
    // is flagged as new.
    private var isNewSendMessage = false
    // Stays null until a session row for this user pair exists in Realm. sendMessage creates one
    // through saveChatSession when it is still null.
    private var mChatSessionModel: ChatSessionModel? = null
    // Filled only by a successful refreshUserProfile. Until then the menu's View Profile item and
    // the title tap do nothing.
    private var mUserProfileBean: UserProfileBean? = null
    // These start empty and are overwritten from the arguments in onCreate. An empty mUserId makes
    // onCreate finish the fragment.
    private var mUserId = ""
    private var mUserName = ""
    private var mUserBirthday = ""
    private var mUserPhoto = ""
    private var mMatchDate = ""

    override fun getLayoutId() = R.layout.chat_fragment
    override fun openEditMode() = true

    private val mDecorView: View by lazy {
        _mActivity.window.decorView
    }
    // Keyboard detection. When the hidden part of the root view is larger than 100dp, the keyboard
    // counts as open. With a 1920px root, a 1100px visible frame and a density of 3, the gap is
    // 820px against a threshold of 300px, so it counts as open.
    private val mOnGlobalLayoutListener by lazy {
        object : ViewTreeObserver.OnGlobalLayoutListener {
            /**
             * Remembers the last state, so work is done only when the keyboard opens or closes,
             * not on every layout pass.
             */
            private var wasOpened = false
            private val visibleFrame = Rect()
            private val visibleThreshold = QMUIDisplayHelper.dp2px(_mActivity, 100)

            override fun onGlobalLayout() {
                mDecorView.getWindowVisibleDisplayFrame(visibleFrame)
                val isOpen =
                    mDecorView.rootView.height - visibleFrame.height() > visibleThreshold
                if (isOpen == wasOpened) {
                    return
                }
                wasOpened = isOpen
                // Only opening jumps to the newest message, without animation. Closing the
                // keyboard leaves the scroll position as it is.
                if (isOpen) {
                    smoothScrollToLastPosition(false)
                }
            }
        }
    }
    // Built on first use. Item positions 0, 1 and 2 match the three labels in the order they are
    // listed.
    private val mBottomSheet: KBottomSheet by lazy {
        KSimpleRecyclerBottomSheetBuilder(mActivity)
                .setItems(arrayListOf("View Profile", "Report", "Unmatch"))
                .setOnItemClickListener(object : SimpleOnItemClickListener() {
                    override fun onItemClick(
                        view: View,
                        holder: ViewHolder,
                        position: Int
                    ) {
                        // The sheet is dismissed before acting, so it is not left open behind a
                        // profile page, the report dialog or a closing fragment.
                        mBottomSheet.dismiss()
                        when (position) {
                            0 -> if (mUserProfileBean != null) {
                                mActivity.start(UserProfileFragment.newInstance(mUserProfileBean!!))
                            }
                            1 -> {
                                showReport()
                            }

                            2 -> {
                                disLikeUser()
                            }
                        }
                    }
                })
                .build()
    }
    // Built lazily on its first access in init. Building it also sets isNewSendMessage: true when
    // there are no messages yet or when every message has isComMeg set.
    private val mAdapter by lazy {
        val messageBeans =
            ChatHelper.getMessageBean(getRealmInstance(), mUserId, userDataManager.userData.usr_id)
        isNewSendMessage = messageBeans.isNullOrEmpty() || notSendMessageForUser(messageBeans)
        ChatAdapter(_mActivity, messageBeans).apply {
            openLoadAnimation(MultiItemTypeAdapter.SLIDEIN_BOTTOM)
            setOnRealmDataChangeListener(object : onRealmDataChangeListener {
                override fun onChange(
                    any: Any,
                    changeSet: OrderedCollectionChangeSet
                ) {
                    // Only insertions scroll the list, with animation. Deletions and in-place
                    // changes leave the scroll position alone.
                    if (changeSet.insertionRanges.isNotEmpty()) {
                        smoothScrollToLastPosition(true)
                    }
                }
            })
        }
    }

    // Returns false at the first message whose isComMeg is false. An empty result returns true,
    // the same answer as isNullOrEmpty in the adapter setup.
    private fun notSendMessageForUser(messageBeans: RealmResults<MessageBean>): Boolean {
        messageBeans.forEach {
            if (!it.isComMeg) {
                return false
            }
        }
        return true
    }


    // Every missing argument falls back to an empty string. Only an empty user id stops the
    // screen.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            mUserId = getString(KEY_USERPROFILE_ID, "")
            mUserName = getString(KEY_USERPROFILE_USERNAME, "")
            mUserBirthday = getString(KEY_USERPROFILE_BRITHDAY, "")
            mUserPhoto = getString(KEY_USERPROFILE_ICON, "")
            mMatchDate = getString(KEY_USERPROFILE_MATCHDATE, "")
        }

        if (mUserId.isEmpty()) {
            finish()
        } else {
            // Looks up the saved session by the pair of the other user's id and the logged-in id.
            // It stays null if that pair has no row.
            val realm = getRealmInstance()
            mChatSessionModel = realm.where(ChatSessionModel::class.java)
                .equalTo("usr_id", mUserId)
                .equalTo("has_usrid", userDataManager.userData.usr_id)
                .findFirst()
            // The unread count is reset on entry here and again in onDestroyView, so messages that
            // arrive while the chat is open are cleared too.
            ChatRealmManager.getInstance()
                .restUnReadMessage(userDataManager.userData.usr_id, mUserId)
            addOnGlobalLayoutListener()
        }
    }

    // Lets other code check which user this open chat belongs to.
    fun getCurChatUserId(): String {
        return mUserId
    }

    // The order matters here. The adapter must be attached before refreshUserProfile and
    // checkChatStatus run, because the status callback adds a header to mAdapter.
    override fun init(savedInstanceState: Bundle?) {
        BusManager.getBus().register(this)
        setupTopbar()
        statusBar.setBackgroundResource(R.color.transparent)
        recycler.itemAnimator = DefaultItemAnimator()
        val layoutManager = TryCatchLinearLayoutManager(
            mActivity,
            LinearLayoutManager.VERTICAL,
            false
        )
        recycler.layoutManager = layoutManager
        // setHasFixedSize only says that adapter changes do not resize the RecyclerView itself.
        recycler.setHasFixedSize(true)
        recycler.adapter = mAdapter

        // checkFastClick filters out repeated taps, so one quick double tap does not send the same
        // text twice.
        btn_send.setOnClickListener {
            if (AndroidUtils.checkFastClick()) {
                sendMessage()
            }
        }
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Hiding starts as soon as the user begins to drag the list, not when scrolling
                // settles.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    //滚动时，隐藏键盘
                    hideSoftInput()
                }
            }
        })

        refreshUserProfile()
        //滚动到最底部
        recycler.post {
            if (!isAdded) return@post
            smoothScrollToLastPosition(false)
        }

        checkChatStatus()
    }

    // Replaces the plain title with a row holding a round 40dp avatar, a 7dp gap and a bold 17sp
    // name-and-age label.
    private fun setupTopbar() {
        val backButton = topbar.addLeftBackImageButton()
        backButton.setOnClickListener {
            if (AndroidUtils.checkFastClick()) {
                finish()
            }
        }

        val moreButton = topbar.addRightImageButton(R.drawable.topbar_more, QMUIViewHelper.generateViewId())
        moreButton.setOnClickListener {
            if (AndroidUtils.checkFastClick()) {
                mBottomSheet.show()
            }
        }

        val titleLayout = LinearLayout(_mActivity)
        titleLayout.orientation = LinearLayout.HORIZONTAL
        titleLayout.gravity = Gravity.CENTER
        val draweeView = SimpleDraweeView(_mActivity)
        val hierarchy = draweeView.hierarchy
        hierarchy.roundingParams = RoundingParams.asCircle()
        val size = QMUIDisplayHelper.dp2px(_mActivity, 40)
        val layoutParams = LinearLayout.LayoutParams(size, size)
        layoutParams.rightMargin = QMUIDisplayHelper.dp2px(_mActivity, 7)
        draweeView.layoutParams = layoutParams
        val nameTextView = TextView(_mActivity)
        nameTextView.setTypeface(Typeface.DEFAULT_BOLD)
        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, QMUIDisplayHelper.sp2px(_mActivity, 17).toFloat())
        nameTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.textcolor_cell_title_333333))
        // The name and age text comes from the birthday argument, not from the loaded profile.
        nameTextView.text = AppHelper.buildNameAndAgeTitle(mUserName, mUserBirthday, 0)

        draweeView.setImageUriAndDefImage(mUserPhoto, R.color.color_eeeeee)

        // Tapping the title does nothing until refreshUserProfile has stored a profile bean.
        titleLayout.setOnClickListener {
            if (AndroidUtils.checkFastClick()) {
                if (mUserProfileBean != null) {
                    mActivity.start(UserProfileFragment.newInstance(mUserProfileBean!!))
                }
            }
        }
        titleLayout.addView(draweeView)
        titleLayout.addView(nameTextView)
        topbar.setCenterView(titleLayout)
    }

    // A loading dialog is shown and then dismissed in onComplete. On success the bean is stored,
    // and the local chat session is refreshed from the fresh profile. A failure is ignored without
    // a message.
    private fun refreshUserProfile() {
        showLoadingDialog()
        addAutoCancelStacks(
            RestClient.getInstance().getUserProfile(mUserId, object :
                KCallback<UserProfileBean>() {
                override fun onComplete() {
                    super.onComplete()
                    dismissLoadingDialog()
                }

                override fun onSuccess(data: ApiResult<UserProfileBean>?) {
                    // A null payload in a successful result leaves the previous bean unchanged.
                    data!!.data?.apply {
                        mUserProfileBean = this
                        ChatRealmManager.getInstance().refreshChatSession(
                            userDataManager.userData.usr_id, mUserProfileBean!!
                        )
                    }
                }

                override fun onFail(code: Int, message: String?) {
                }
            }))
    }

    // If neither a saved session nor a profile exists yet, this retries the profile request and
    // drops this send. A later tap can then go ahead.
    private fun sendMessage() {
        if (!isAdded) return
        // When this check passes and mChatSessionModel is null, mUserProfileBean must be set. That
        // is the precondition saveChatSession depends on.
        if (mUserProfileBean == null && mChatSessionModel == null) {
            refreshUserProfile()
            return
        }

        val content = et_chat_content.text.toString()
        // Empty text does nothing and keeps the input as it is.
        if (content.isNotEmpty()) {
            val loginUid = userDataManager.userData.usr_id
            val key = AppHelper.generateMeesageId(loginUid)
            // The timestamp is stored in whole seconds, so 12345678 ms becomes 12345.
            val timestamp = System.currentTimeMillis() / 1000
            val message = MessageBean(
                "message", mUserId, content,
                0, timestamp.toString(), key, loginUid
            )
            // The session row is created before the message is stored, so the chat list has a
            // session for the new message's last-message refresh.
            if (mChatSessionModel == null) {
                saveChatSession(loginUid)
            }
            getRealmInstance().executeTransaction {
                getRealmInstance().insertOrUpdate(message)
            }
            ChatHelper.refreshLastMessage(loginUid, mUserId)
            //实时发送
            (mActivity as MainActivity).sendMessage(
                message, isNewSendMessage
            )
            // Only the first successful send after an empty or incoming-only history carries the
            // true flag.
            if (isNewSendMessage) {
                isNewSendMessage = false
            }

            et_chat_content.setText("")
        }
    }

    // Copies the profile's fields into a new session row for this user pair. The photo is the
    // first public photo, or an empty string when there is none, and settings are stored as a JSON
    // string. The row is then read back so later sends skip this method.
    private fun saveChatSession(loginUid: Int) {
        val model = ChatSessionModel()
        model.has_usrid = loginUid
        model.usr_id = mUserProfileBean!!.usr_id
        model.last_login = mUserProfileBean!!.last_login
        model.i_liked = mUserProfileBean!!.i_liked
        model.has_viewed = "1"
        var photo = ""
        if (!(mUserProfileBean!!.public_photos.isNullOrEmpty())) {
            photo = mUserProfileBean!!.public_photos[0].photo
        }

        model.photo = photo
        model.state = mUserProfileBean!!.state
        model.match_gender = mUserProfileBean!!.match_gender
        model.city = mUserProfileBean!!.city
        model.latitude = mUserProfileBean!!.latitude
        model.membership = mUserProfileBean!!.membership
        model.birthday = mUserProfileBean!!.birthday
        model.gender = mUserProfileBean!!.gender
        model.country = mUserProfileBean!!.country
        model.longitude = mUserProfileBean!!.longitude
        model.photo_verified_status = mUserProfileBean!!.photo_verified_status
        model.liked_me = mUserProfileBean!!.liked_me
        model.settings = JSON.toJSONString(mUserProfileBean!!.settings)
        model.username = mUserProfileBean!!.username
        getRealmInstance().executeTransaction {
            getRealmInstance().insertOrUpdate(model)
        }
        mChatSessionModel = ChatHelper.getChatSessionModel(getRealmInstance(), mUserId, loginUid)
    }

    // The target is the last adapter position, so 5 items scroll to position 4. With no items
    // nothing is done. The safe-call on recycler covers calls made after the view is gone.
    private fun smoothScrollToLastPosition(anim: Boolean) {
        if (mAdapter.itemCount > 0) {
            if (anim) {
                recycler?.smoothScrollToPosition(mAdapter.itemCount - 1)
            } else {
                recycler?.scrollToPosition(mAdapter.itemCount - 1)
            }
        }
    }

    // The keyboard listener is removed with the method for the running API level.
    // removeGlobalOnLayoutListener is the pre-Jelly Bean name for the same call.
    override fun onDestroyView() {
        BusManager.getBus().unregister(this)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mDecorView.viewTreeObserver.removeGlobalOnLayoutListener(mOnGlobalLayoutListener)
        } else {
            mDecorView.viewTreeObserver.removeOnGlobalLayoutListener(mOnGlobalLayoutListener)
        }

        ChatRealmManager.getInstance()
            .restUnReadMessage(userDataManager.userData.usr_id, mUserId)
        // The chat list refresh event is posted after super.onDestroyView, once this view's
        // teardown has run.
        super.onDestroyView()
        BusManager.getBus().post(RefreshChatListEvent())
    }

    private fun showReport() {
        val reportDialog = ReportDialog(mActivity)
        // These two labels are the only reasons offered in the report dialog for this user.
        val reportContents = arrayListOf("Fake Profile Information/Photos", "Advertiser/Spam")
        reportDialog.setProfileUserId(mUserId, mUserName, reportContents)
        reportDialog.show()
    }

    // On success the match is deleted from Realm, the chat list is told to refresh and the chat
    // closes. On failure the server message is shown and the chat stays open.
    private fun disLikeUser() {
        showLoadingDialog()
        addAutoCancelStacks(
            RestClient.getInstance().dislikeUser(mUserId, object : KCallback<JSONObject>() {
                override fun onComplete() {
                    super.onComplete()
                    dismissLoadingDialog()
                }

                override fun onSuccess(data: ApiResult<JSONObject>?) {
                    ChatHelper.deleteMatchedUser(
                        getRealmInstance(),
                        mUserId,
                        userDataManager.userData.usr_id
                    )
                    BusManager.getBus().post(RefreshChatListEvent())
                    finish()
                }

                override fun onFail(code: Int, message: String?) {
                    toastMessage(message)
                }
            })
        )
    }


    // Rebuilds the match header from the server's status reply and may open CheckQuestionFragment
    // with request code 4. onFragmentResult handles that result.
    private fun checkChatStatus() {
        showLoadingDialog()
        addAutoCancelStacks(
            RestClient.getInstance().checkQuestionStatus(mUserId, object :
                KCallback<JSONObject>() {
                override fun onComplete() {
                    super.onComplete()
                    dismissLoadingDialog()
                }

                override fun onSuccess(data: ApiResult<JSONObject>?) {
                    val json = data!!.data
                    val status = json.getIntValue("status")
                    // A missing answer becomes an empty string, so the answer checks below treat
                    // "none" and "empty" alike.
                    val answer = json.getString("answer") ?: ""
                    val question = json.getString("question")
                    val own =
                        JSON.parseObject(json.getString("own_user"), AnswerUserBean::class.java)
                    val answerBean =
                        JSON.parseObject(json.getString("answer_user"), AnswerUserBean::class.java)

                    val header = LayoutInflater.from(mActivity).inflate(R.layout.chat_headerlayout, null)
                    header.findViewById<TextView>(R.id.tv_match_tip)
                        .setText(createMatchedTip(question, own, answer, answerBean))
                    // Removing old headers first keeps only one header if this runs more than
                    // once.
                    mAdapter.removeAllHeaderView()
                    mAdapter.addHeaderView(header)

                    // Status 2 deletes the local match and closes the chat. Status 0 with a
                    // question may open the question screen. Any other status only shows the
                    // header.
                    when (status) {
                        2 -> {
                            ChatHelper.deleteMatchedUser(
                                getRealmInstance(),
                                mUserId,
                                userDataManager.userData.usr_id
                            )
                            finish()
                        }
                        0 -> {
                            if (question.isNullOrEmpty()) {
                                return
                            }

                            // When own.isMine() is true, the screen type depends on whether an
                            // answer exists: SWIPE with an answer, WILL without. When only
                            // answerBean.isMine() is true, SUBMIT is used. When neither is true,
                            // nothing opens.
                            if (own.isMine()) {
                                if (answer.isNotEmpty()) {
                                    //加载自己的问题 和 对方的答案
                                    mActivity.startForResult(
                                        CheckQuestionFragment.newInstance(
                                            CheckQuestionFragment.QUESTION_TYPE_SWIPE,
                                            mUserPhoto,
                                            mUserName,
                                            mUserId,
                                            question,
                                            answer
                                        ), 4
                                    )
                                } else {
                                    //加载自己的问题 和 没有答案
                                    mActivity.startForResult(
                                        CheckQuestionFragment.newInstance(
                                            CheckQuestionFragment.QUESTION_TYPE_WILL,
                                            mUserPhoto,
                                            mUserName,
                                            mUserId,
                                            question,
                                            answer
                                        ), 4
                                    )
                                }
                            } else if (answerBean.isMine()) {
                                mActivity.startForResult(
                                    CheckQuestionFragment.newInstance(
                                        CheckQuestionFragment.QUESTION_TYPE_SUBMIT,
                                        mUserPhoto,
                                        mUserName,
                                        mUserId,
                                        question,
                                        answer
                                    ), 4
                                )
                            }
                        }
                    }
                }

                override fun onFail(code: Int, message: String?) {
                    toastMessage(message)
                }
            })
        )
    }

    // Builds the header text: who matched and the match day, then the quoted question and answer
    // when each is present, and it always ends with the closing line.
    private fun createMatchedTip(question: String?, own: AnswerUserBean, answer: String, answerBean: AnswerUserBean): CharSequence {
        val buffer = StringBuffer()
        buffer.append("You matched with ${mUserName}\n")
        // The match date is parsed from the "yyyy-MM-dd HH:mm:ss" format and shown again as a
        // short month-and-day.
        buffer.append("at ${mMatchDate.getDate("yyyy-MM-dd HH:mm:ss")
            .getTimestamp("MMM d")}\n\n")
        if (!question.isNullOrEmpty()) {
            buffer.append("\'$question\'\n")
            buffer.append("-${own.getUsername()} asked\n\n")
        }
        if (!answer.isNullOrEmpty()) {
            buffer.append("\'$answer\'\n")
            buffer.append("-${answerBean.getUsername()} answered\n\n")
        }

        buffer.append("It all starts here")
        return buffer.toString()
    }

    // Only an OK result for request code 4, the one used in checkChatStatus, is handled. An
    // "unLock" key in the result keeps the chat open. Any other OK result closes it, and results
    // that are not OK are ignored.
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 4) {
            if (data != null && data.containsKey("unLock")) {
                return
            } else {
                finish()
            }
        }
    }

    // Called from onCreate. The matching removal happens in onDestroyView.
    private fun addOnGlobalLayoutListener() {
        mDecorView.viewTreeObserver.addOnGlobalLayoutListener(mOnGlobalLayoutListener)
    }

    companion object {
        const val KEY_USERPROFILE_ID = "USERPROFILE_ID"
        const val KEY_USERPROFILE_USERNAME = "USERPROFILE_USERNAME"
        const val KEY_USERPROFILE_BRITHDAY = "USERPROFILE_BRITHDAY"
        const val KEY_USERPROFILE_ICON = "USERPROFILE_ICON"
        const val KEY_USERPROFILE_MATCHDATE = "USERPROFILE_MATCHDATE"

        /**
         * Packs the five values under the keys above. onCreate reads them back, and an empty
         * userId makes the new fragment close itself at once.
         */
        fun newInstance(
            userId: String,
            userName: String,
            brithday: String,
            icon: String,
            matchDate: String
        ): ChatFragment {
            val fragment = ChatFragment()
            val bundle = Bundle()
            bundle.putString(KEY_USERPROFILE_ID, userId)
            bundle.putString(KEY_USERPROFILE_USERNAME, userName)
            bundle.putString(KEY_USERPROFILE_BRITHDAY, brithday)
            bundle.putString(KEY_USERPROFILE_ICON, icon)
            bundle.putString(KEY_USERPROFILE_MATCHDATE, matchDate)
            fragment.arguments = bundle
            return fragment
        }
    }
}
