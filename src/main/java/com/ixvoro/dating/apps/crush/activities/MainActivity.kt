/*
 * Hosts the app's main screen and keeps a WebSocket chat session, push token and cached user data
 * in step with the activity's lifecycle. init creates notification channels, registers for
 * foreground/background callbacks and the event bus, and loads the root fragment. It then starts
 * the socket through initIMServer and polls user data and the chat list every five minutes. The
 * socket listener dispatches incoming JSON on its "command" field: it writes messages to Realm,
 * acknowledges them, updates unread counts and notifies. Outgoing messages go through sendMessage,
 * which starts a per-message watchdog that a matching "receipt" cancels; onDestroy unregisters
 * everything.
 */
package com.ixvoro.dating.apps.crush.activities

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.app.NotificationCompat

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.ixvoro.dating.apps.crush.R
import com.ixvoro.dating.apps.crush.api.ErrorCode
import com.ixvoro.dating.apps.crush.api.KCallback
import com.ixvoro.dating.apps.crush.app.AppHelper
import com.ixvoro.dating.apps.crush.app.Constant
import com.ixvoro.dating.apps.crush.base.KActivity
import com.ixvoro.dating.apps.crush.events.ReLoginEvent
import com.ixvoro.dating.apps.crush.events.RefreshChatListEvent
import com.ixvoro.dating.apps.crush.events.RefreshMineEvent
import com.ixvoro.dating.apps.crush.manager.ChatRealmManager
import com.ixvoro.dating.apps.crush.manager.user.ParseUserDataUtil
import com.ixvoro.dating.apps.crush.manager.user.model.PhotoBean
import com.ixvoro.dating.apps.crush.realm.model.MessageBean
import com.ixvoro.dating.apps.crush.ui.chat.ChatFragment
import com.ixvoro.dating.apps.crush.ui.chat.ChatHelper
import com.ixvoro.dating.apps.crush.ui.main.MainFragment
import com.ixvoro.dating.apps.crush.ui.profile.model.UserProfileBean
import com.ixvoro.dating.apps.crush.websocket.WsManager
import com.ixvoro.dating.apps.crush.websocket.WsStatusListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.quavimex.common.ForegroundCallbacks
import com.quavimex.common.event.BusManager
import com.quavimex.common.event.Subscribe
import com.quavimex.common.ext.edit
import com.quavimex.common.ext.getSharedPreference
import com.quavimex.common.util.NetUtils
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.vise.log.ViseLog
import com.vise.xsnow.http.mode.ApiResult
import com.velmenex.velmenexQ.api.RestClient

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

import okhttp3.Response

class MainActivity : KActivity(), ForegroundCallbacks.Listener {
    /**
     * Only logged-in users reconnect, and only when the socket is not connected.
     */
    override fun onBecameForeground() {
        // Returning here skips the socket and both refreshes, so a logged-out user coming to the
        // foreground makes no network calls.
        if (!userDataManager.isLogin()) return
        if (WsManager.getInstance().getCurrentStatus() != WsManager.STATUS_CONNECTED) WsManager.getInstance().startConnect()
        refreshMessageList()
        refreshUserInfo()
    }

    /**
     * Passes false, while onStop and onDestroy pass true when they stop the same shared socket.
     */
    override fun onBecameBackground() {
        WsManager.getInstance().stopConnect(false)
    }

    /**
     * Keyed by message_id. sendMessageTimeout adds entries, and only a "receipt" command removes
     * them, so an id that gets "error" or times out keeps its entry and containsKey stops a second
     * watchdog for it.
     */
    private val sendMessageFuture: MutableMap<String, Future<*>> = mutableMapOf()
    /**
     * Each watchdog holds one pool thread for up to about ten one-second ticks.
     */
    private val cachedThreadPool = Executors.newCachedThreadPool()

    /**
     * Lazy, so getSystemService runs only when a notification call first needs it, after the
     * activity has a context.
     */
    private val manager: NotificationManager by lazy { getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }
    override fun init(savedInstanceState: Bundle?) {
        // Channels exist only from Android O on; on older versions the channel id given to
        // NotificationCompat.Builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(NOTIFICATION_CHAT, "Message", NotificationManager.IMPORTANCE_HIGH))
            manager.createNotificationChannel(NotificationChannel(NOTIFICATION_MESSAGE, "Message", NotificationManager.IMPORTANCE_HIGH))
            manager.createNotificationChannel(NotificationChannel(NOTIFICATION_DEBUG, "Message", NotificationManager.IMPORTANCE_HIGH))
        }
        setStatusBarDarkMode()
        // Makes onBecameForeground and onBecameBackground fire; onStop and onDestroy remove this
        // listener again.
        ForegroundCallbacks.get().addListener(this)

        // These calls run before initIMServer, which reads usr_id from userDataManager and
        // captures it for every socket callback.
        checkUpdate()
        registerFcmToken()
        refreshUserInfo()
        refreshMessageList()
        initIMServer()

        // Registers so onSessionExpired receives ReLoginEvent; onDestroy unregisters before
        // super.onDestroy.
        BusManager.getBus().register(this)
        // When the activity is recreated, the fragment manager restores MainFragment, so loading
        // it again would stack a duplicate.
        if (findFragment(MainFragment::class.java) == null) {
            loadRootFragment(R.id.container, MainFragment.newInstance())
        }

        // The launch intent goes through the same onNewIntent path that a notification tap takes
        // on the already-running activity.
        onNewIntent(intent)

        // An initial delay of 0 makes the first tick fire at once, repeating the refreshUserInfo
        // call above; then it ticks every 5 minutes until onDestroy clears mCompositeDisposable.
        mCompositeDisposable.add(Flowable.interval(0, 5, TimeUnit.MINUTES)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    refreshUserInfo()
                    BusManager.getBus().post(RefreshChatListEvent())
                }))
    }

    /**
     * Notification channel ids; notifyMessage posts only to NOTIFICATION_CHAT.
     */
    companion object {
        const val NOTIFICATION_CHAT = "NOTIFICATION_CHAT"
        const val NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE"
        const val NOTIFICATION_DEBUG = "NOTIFICATION_DEBUG"
    }

    private fun initIMServer() {
        val uid = userDataManager.getUserData().usr_id
        ChatHelper.changeSendingMessageToFail(uid)
        // Assigning replaces any earlier listener on the WsManager singleton, and the callbacks
        // use the uid read above.
        WsManager.getInstance().wsStatusListener = object : WsStatusListener() {
            @SuppressLint("NewApi")
            override fun onOpen(response: Response?) {
                super.onOpen(response)
                // The singleton socket can outlive this activity, so each callback stops once it
                // is destroyed.
                if (activityIsDestroyed()) return
                // On every open, requests unread messages under a fresh message id, then resends
                // whatever getSendingMessageBean returns inside one Realm transaction.
                WsManager.getInstance().sendMessage(JSON.toJSONString(mutableMapOf("command" to "unread", "message_id" to AppHelper.generateMeesageId(uid))))
                ChatHelper.getRealm().executeTransaction { realm ->
                    ChatHelper.getSendingMessageBean(realm, uid)?.apply {
                        forEach {
                            WsManager.getInstance().sendMessage(it.toJsonString())
                        }
                    }
                }
            }

            override fun onMessage(text: String?) {
                super.onMessage(text)
                if (activityIsDestroyed()) return
                val json = JSON.parseObject(text)
                val command = json.getString("command")
                when (command) {
                    "resend_messages", "unread" -> {
                        ChatHelper.parserMessageList(uid, json.getString("messages"), object : ChatHelper.onParserMessageListListener {
                            override fun onParserMessageList(receiptList: MutableList<String>) {
                                // An empty receipt list sends nothing to the server.
                                if (receiptList.isNotEmpty()) {
                                    WsManager.getInstance().sendMessage(JSON.toJSONString(mutableMapOf("command" to "reply_receipt_messages", "messages" to receiptList)))
                                }
                            }

                            override fun onParserProfidList(profidList: MutableMap<String, Int>) {
                                // Each sender gets a profile fetch and a saved session whose
                                // unread count is that sender's number of messages.
                                profidList.forEach { (profid, num) ->
                                    saveNewFriendChatSession(profid, uid, num)
                                }
                            }
                        })
                    }
                    "message", "message_copy" -> {
                        // Reads usr_id fresh instead of the captured uid; "message_copy" differs
                        // only in the flag passed to parserMessageBean and in getting no receipt
                        // reply.
                        val usrId = userDataManager.getUserData().usr_id
                        val bean = ChatHelper.parserMessageBean(command == "message", usrId, json)
                        ChatHelper.getRealm().executeTransaction {
                            it.insertOrUpdate(bean)
                        }
                        if (command == "message") {
                            WsManager.getInstance().sendMessage(JSON.toJSONString(mutableMapOf("command" to "reply_receipt_message", "message_id" to bean.message_id)))
                        }
                        ChatHelper.refreshLastMessage(usrId, bean.prof_id)

                        // The message is stored and the last message refreshed either way; when
                        // the open ChatFragment shows this sender, no unread count or notification
                        // is added.
                        if ((findFragment(ChatFragment::class.java) as? ChatFragment)?.getCurChatUserId() == bean.prof_id) return
                        // When addChatSessionUnreadCount returns false, a session is built from
                        // the fetched profile with unread count 1 instead.
                        if (!ChatHelper.addChatSessionUnreadCount(usrId, bean.prof_id, 1)) {
                            saveNewFriendChatSession(bean.prof_id, usrId, 1)
                        }
                        notifyMessage(bean.message, bean.prof_id)
                    }
                    "receipt" -> {
                        // Marks the message as sent and cancels its watchdog with interrupt, so no
                        // reconnect follows for this id.
                        val messageId = json.getString("message_id")
                        ChatHelper.setMessageStatus(messageId, Constant.MessageStatus.MessageStatusSuccessSend.id)
                        if (sendMessageFuture[messageId] != null) {
                            sendMessageFuture[messageId]?.cancel(true)
                            sendMessageFuture.remove(messageId)
                        }
                    }
                    "error" -> {
                        // fastjson's getIntValue gives 0 when error_code is absent; the watchdog
                        // for this id is not cancelled here.
                        val messageId = json.getString("message_id")
                        val errorCode = json.getIntValue("error_code")
                        ChatHelper.setMessageStatus(messageId, Constant.MessageStatus.MessageStatusSendFailedNotResend.id)
                        toastMessage(ErrorCode.parseErrorCodeToString(errorCode))
                    }
                    else -> {

                    }
                }
            }
        }
        // Starts the socket only when it is not already connected, so a socket reconnected by
        // onBecameForeground is not started twice.
        if (!WsManager.getInstance().isWsConnected()) WsManager.getInstance().startConnect()
    }

    /**
     * Notification id 0 and request code 0 are fixed, so each new message replaces the previous
     * notification and FLAG_UPDATE_CURRENT reuses one PendingIntent.
     */
    fun notifyMessage(message: String, userid: String) {
        val pendingIntent = Intent(this@MainActivity, MainActivity::class.java).run {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            PendingIntent.getActivity(this@MainActivity, 0, this, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        val nb = NotificationCompat.Builder(this, NOTIFICATION_CHAT)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(resources.getString(R.string.app_name))
                .setContentText(message)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)

        manager.notify(0, nb.build())
    }

    /**
     * Fetches the user's profile and, on success, saves a chat session with num as its unread
     * count and asks the chat list to refresh; on failure no session is saved.
     */
    fun saveNewFriendChatSession(userid: String, hasuid: Int, num: Int) {
        RestClient.getInstance().getUserProfile(userid, object : KCallback<UserProfileBean>() {
            override fun onSuccess(data: ApiResult<UserProfileBean>?) {
                ChatHelper.saveUserChatSession(data!!.data, hasuid, num)
                BusManager.getBus().post(RefreshChatListEvent())
            }

            override fun onFail(code: Int, message: String?) {
            }
        })
    }


    private fun refreshMessageList() {
        // Its handle goes to addAutoCancelStacks, like the other requests in this class.
        addAutoCancelStacks(ChatRealmManager.getInstance().refreshChatList(0))
    }

    private fun refreshUserInfo() {
        // Failures are ignored; the five-minute poll or the next foreground event tries again.
        addAutoCancelStacks(RestClient.getInstance().refresh(object : KCallback<JSONObject>() {
            override fun onSuccess(data: ApiResult<JSONObject>?) {
                ParseUserDataUtil.parseUserData(data!!.data, true)
                BusManager.getBus().post(RefreshMineEvent())
            }

            override fun onFail(code: Int, message: String?) {
            }
        }))
    }

    private fun registerFcmToken() {
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(OnCompleteListener { task ->
            if (task.isSuccessful) {
                val token = task.result?.token
                // A failed task or a null or empty token sends nothing to the server; the server's
                // reply is not used.
                if (token.isNullOrEmpty()) {
                    return@OnCompleteListener
                }
                addAutoCancelStacks(RestClient.getInstance().deviceToken(token!!, object : KCallback<String>() {
                    override fun onSuccess(data: ApiResult<String>?) {

                    }

                    override fun onFail(code: Int, message: String?) {
                    }

                }))
            }
        })

    }

    override fun onStop() {
        super.onStop()
        // The listener is removed and the socket stopped here only when activityIsDestroyed
        // reports true; onDestroy removes the listener and stops the socket again regardless.
        if (activityIsDestroyed()) {
            ForegroundCallbacks.get().removeListener(this)
            WsManager.getInstance().stopConnect(true)
        }
    }

    override fun onDestroy() {
        // Unregisters from the bus, foreground callbacks and socket before super.onDestroy, so no
        // callback reaches a destroyed activity.
        BusManager.getBus().unregister(this)
        ForegroundCallbacks.get().removeListener(this)
        WsManager.getInstance().stopConnect(true)
        mCompositeDisposable.clear()
        super.onDestroy()
    }

    private fun checkUpdate() {
    }

    @Subscribe
    fun onSessionExpired(event: ReLoginEvent) {
        toastMessage(ErrorCode.parseErrorCodeToString(ErrorCode.ErrorCode_99))
        userDataManager.logout()
        LoginActivity.logoutAccount(this)
    }

    /**
     * clear disposes the polling subscription but leaves the container reusable.
     */
    private val mCompositeDisposable = CompositeDisposable()

    /**
     * A null filepath does nothing: no loading dialog and no callbacks. Otherwise onComplete
     * dismisses the dialog and runs completefunc.
     */
    fun updateAvatar(filepath: String?, successfunc: (list: List<PhotoBean>) -> Unit, completefunc: (() -> Unit)? = null) {
        filepath?.apply {
            showLoadingDialog()
            val file = File(this)
            addAutoCancelStacks(RestClient.getInstance().uploadPhoto(file, object : KCallback<JSONObject>() {

                override fun onComplete() {
                    super.onComplete()
                    dismissLoadingDialog()
                    completefunc?.invoke()
                }

                override fun onFail(code: Int, message: String?) {
                    toastMessage(message)
                }

                override fun onSuccess(result: ApiResult<JSONObject>?) {
                    val data = result!!.data
                    val photo = JSON.parseObject(data.getString("picture"), PhotoBean::class.java)
                    userDataManager.getUserData().apply {
                        if (public_photos == null) public_photos = ArrayList()
                        // Keeps at most 6 public photos locally. With 6 already present, the
                        // upload still succeeds but the list stays at 6, and successfunc still
                        // receives it.
                        if (public_photos.size < 6) {
                            public_photos.add(photo)
                        }
                        userDataManager.update()
                        successfunc.invoke(public_photos)
                        BusManager.getBus().post(RefreshMineEvent())
                    }

                }

            }))
        }
    }


    fun sendMessage(message: MessageBean, showRate: Boolean) {
        // The rate prompt, when asked for, comes before the send; showRateUsDialog decides on its
        // own whether to show it.
        if (showRate) {
            showRateUsDialog(R.string.love_app)
        }
        // Sends even when the socket is down; the watchdog started next handles that case.
        WsManager.getInstance().sendMessage(message.toJsonString())
        sendMessageTimeout(message.message_id)
    }

    private fun sendMessageTimeout(messageId: String) {
        // Only one watchdog per message id; a resend with the same id while its entry exists
        // starts none.
        if (!sendMessageFuture.containsKey(messageId)) {
            // Reconnect when the network is down or no receipt has cancelled this task within about 10 seconds
            sendMessageFuture[messageId] = cachedThreadPool.submit(Runnable {
                try {
                    var index = 0
                    while (true) {
                        if (Thread.currentThread().isInterrupted) {
                            break
                        }
                        // index rises before the check, so with a steady network ticks 1 to 9 each
                        // sleep one second and tick 10 triggers, about 9 seconds after the send.
                        index++
                        val isConnect = NetUtils.isConnected(this)
                        if (!isConnect || index >= 10) {
                            ViseLog.d("sendMessageTimeout", "$messageId : $isConnect : $index")
                            // Only a connected socket is stopped and restarted; in any other
                            // status the watchdog just ends. Connected is also the state in which
                            // onBecameForeground skips startConnect.
                            if (WsManager.getInstance().getCurrentStatus() == WsManager.STATUS_CONNECTED) {
                                WsManager.getInstance().stopConnect(false)
                                WsManager.getInstance().startConnect()
                            }
                            break
                        } else {
                            Thread.sleep(1000)
                        }
                    }
                    Thread.currentThread().interrupt();
                } catch (e: Exception) {
                    // cancel(true) from a "receipt" interrupts the sleep, and the resulting
                    // InterruptedException ends the task here.
                    e.printStackTrace()
                }
            })
        }
    }

    /**
     * Shows the prompt only while SHOWRATEUS_DIALOG is 1 (its default) and more than 600000 ms,
     * ten minutes, have passed since the last showing. For example, a second send five minutes
     * after the first gets no prompt.
     */
    fun showRateUsDialog(title: Int) {
        val cacheSp = "cache".getSharedPreference()
        if (cacheSp.getInt("SHOWRATEUS_DIALOG", 1) == 1) {
            val lastShowDate = cacheSp.getLong("LASTSHOW_RATE_DIALOG", 0)
            val nowTime = System.currentTimeMillis()
            if (nowTime - lastShowDate > 600000) {
                // The time is saved before the dialog appears, so answering "No" also starts a new
                // ten-minute wait.
                cacheSp.edit { putLong("LASTSHOW_RATE_DIALOG", nowTime) }
                QMUIDialog.MessageDialogBuilder(this).apply {
                    setTitle(title)
                    setMessage(R.string.give_us_5_stars_in_message)
                    addAction("No", null as QMUIDialogAction.ActionListener?)
                    addAction(R.string.rate_us, object : QMUIDialogAction.ActionListener {
                        override fun onClick(dialog: QMUIDialog?, index: Int) {
                            // Tapping rate sets the flag to 0, so the prompt never shows again,
                            // then opens the store page.
                            cacheSp.edit { putInt("SHOWRATEUS_DIALOG", 0) }
                            AppHelper.gotoMarket(this@MainActivity)
                        }
                    })
                }.show()
            }
        }
    }

}
