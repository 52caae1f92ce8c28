/*
 * Process-wide singleton that owns one cached default Realm and the chat-session list of the
 * logged-in user. Sessions are fetched from the matched-list API and stored through ChatHelper,
 * read back as cached RealmResults, and updated per conversation by an unread reset or a profile
 * refresh. close drops the Realm, and logout also clears the cached list so that the next
 * getChatList runs its query again.
 */
package com.ixvoro.dating.apps.crush.manager

import com.alibaba.fastjson.JSONObject
import com.ixvoro.dating.apps.crush.api.KCallback
import com.ixvoro.dating.apps.crush.manager.user.UserDataManager
import com.ixvoro.dating.apps.crush.realm.model.ChatSessionModel
import com.ixvoro.dating.apps.crush.ui.chat.ChatHelper
import com.ixvoro.dating.apps.crush.ui.profile.model.UserProfileBean
import com.vise.xsnow.http.mode.ApiResult
import com.velmenex.velmenexQ.api.RestClient

import io.realm.Realm
import io.realm.RealmResults

class ChatRealmManager {
    private val userDataManager: UserDataManager
    private var mRealm: Realm? = null
    private var mChatSessionList: RealmResults<ChatSessionModel>? = null
    companion object {
        /**
         * Created once on first use of instance or getInstance, under a lock.
         */
        private val instanceLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            ChatRealmManager()
        }

        @get:JvmName("instance")
        val instance: ChatRealmManager
            get() = instanceLazy.value
        @JvmStatic fun getInstance() = instance
    }

    init {
        this.userDataManager = UserDataManager.getInstance()

    }

    /**
     * Opens the default Realm once and reuses it until close() clears the field. The method is
     * synchronized so that concurrent first calls open only one instance.
     */
    @Synchronized
    fun getRealmInstance(): Realm {
        if (mRealm == null) {
            mRealm = Realm.getDefaultInstance()
        }
        return mRealm!!
    }

    fun close() {
        mRealm?.let {
            if (!it.isClosed) {
                it.close()
            }
        }
        mRealm = null
    }

    fun logout() {
        close()
        mChatSessionList = null
    }

    fun refreshChatList(from: Int): String {
        // Asks for up to 1000 matches starting at offset from. On success the "list" JSON string
        // is passed to ChatHelper with the current user id and the cached Realm. The return value
        // is whatever matchedList returns.
        return RestClient.getInstance().matchedList(from.toString(), 1000.toString(), true, object : KCallback<JSONObject>() {
            override fun onSuccess(data: ApiResult<JSONObject>?) {
                val dataJsonObject = data!!.data

                ChatHelper.updateChatSessionList(getRealmInstance(), userDataManager.userData.usr_id, dataJsonObject.getString("list"))
            }

            override fun onFail(code: Int, message: String?) {
            }

        })
    }

    fun getChatList(): RealmResults<ChatSessionModel> {
        if (mChatSessionList == null) {
            // Queried once per login. close() alone keeps this result object, and only logout()
            // resets it.
            mChatSessionList = ChatHelper.getAllChatSessionByCurrentLoginUser(getRealmInstance(), userDataManager.userData.usr_id)
        }
        return mChatSessionList!!
    }

    fun restUnReadMessage(hasUid: Int, userId: String) {
        getRealmInstance().executeTransaction {
            // Matches on both ids. If no session exists, the transaction commits with no change.
            val chatSessionModel = it.where(ChatSessionModel::class.java).equalTo("usr_id", userId).equalTo("has_usrid", hasUid).findFirst()
            chatSessionModel?.let {
                chatSessionModel.unread = 0
            }
        }
    }

    fun refreshChatSession(hasUid: Int, userPorfile: UserProfileBean) {
        getRealmInstance().executeTransaction {
            val chatSessionModel = it.where(ChatSessionModel::class.java).equalTo("usr_id", userPorfile.usr_id).equalTo("has_usrid", hasUid).findFirst()
            chatSessionModel?.let {
                chatSessionModel.last_login = userPorfile.last_login
                chatSessionModel.blocked_by_me = userPorfile.blocked_by_me
                chatSessionModel.latitude = userPorfile.latitude
                chatSessionModel.longitude = userPorfile.longitude
                chatSessionModel.username = userPorfile.username
                chatSessionModel.match_gender = userPorfile.match_gender
                chatSessionModel.membership = userPorfile.membership
                chatSessionModel.gender = userPorfile.gender
                // The session photo becomes the first public photo, or an empty string when the
                // profile has none. For example, a null or empty public_photos list clears a
                // previously stored photo.
                var firstImg = ""
                userPorfile.public_photos?.let {
                    if (!it.isEmpty()) {
                        firstImg = userPorfile.public_photos[0].photo
                    }
                }
                chatSessionModel.photo = firstImg
            }
        }
    }
}
