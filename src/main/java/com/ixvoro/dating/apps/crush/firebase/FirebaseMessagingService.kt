/*
 * Firebase messaging service that sends refreshed device tokens to the backend and turns incoming
 * data pushes into a status-bar notification. Tokens are uploaded only while a user is logged in.
 * Pushes are read from the data map, where a "message" entry is required and becomes the
 * notification text. Tapping the notification opens MainActivity.
 */
package com.ixvoro.dating.apps.crush.firebase

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.support.v4.app.NotificationCompat

import com.ixvoro.dating.apps.crush.R
import com.ixvoro.dating.apps.crush.activities.MainActivity
import com.ixvoro.dating.apps.crush.api.KCallback
import com.ixvoro.dating.apps.crush.manager.user.UserDataManager
import com.google.firebase.messaging.RemoteMessage
import com.quavimex.common.ForegroundCallbacks
import com.vise.log.ViseLog
import com.vise.xsnow.http.mode.ApiResult
import com.velmenex.velmenexQ.api.RestClient

class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {
    companion object {
        const val PushMessageType_System = "4"
        const val PushMessageType_IM = "1"
        const val PushMessageType_LikeU = "2"
        const val PushMessageType_Recommend = "6"
        const val PushMessageType_Matched = "7"
    }

    override fun onNewToken(token: String?) {
        super.onNewToken(token)
        // Null or empty tokens are dropped before they are logged or uploaded.
        if (token.isNullOrEmpty()) return

        ViseLog.d("FCMToken=>%s", token)
        // When no user is logged in, the new token is not uploaded here, and the result callbacks
        // ignore both outcomes.
        if (UserDataManager.getInstance().isLogin()) {
            // The non-null assertion holds because of the empty check above.
            RestClient.getInstance().deviceToken(token!!, object : KCallback<String>() {
                override fun onSuccess(data: ApiResult<String>?) {
                }
                override fun onFail(code: Int, message: String?) {
                }
            })
        }


    }

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        ViseLog.d("onMessageReceived ==> %s", remoteMessage)
        if (remoteMessage != null) {
            val data = remoteMessage.data
            // Pushes without a message entry are ignored completely, including their type.
            if (data.containsKey("message")) {
                showNotification(data["message"])
                // The notification is posted whatever the app state, and the type is looked at
                // only while the app is in the foreground.
                if (ForegroundCallbacks.get().isForeground) {
                    // Known push types; no foreground handling is done for any of them
                    when (data["type"]) {
                        PushMessageType_IM -> {
                        }
                        PushMessageType_LikeU -> {
                        }
                        PushMessageType_System -> {
                        }
                        PushMessageType_Recommend -> {
                        }
                        PushMessageType_Matched -> {
                        }
                    }
                }
            }
        }
    }

    @SuppressLint("WrongConstant")
    private fun showNotification(message: String?) {
        var intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT makes every push reuse one PendingIntent and
        // update its extras. SINGLE_TOP lets a MainActivity already on top receive the intent
        // instead of a new instance being created.
        val pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT)

        val notificationBuilder = NotificationCompat.Builder(this, MainActivity.NOTIFICATION_MESSAGE)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(resources.getString(R.string.app_name))
                .setContentText(message)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Because the id is fixed at 0, each new push replaces the previous notification instead
        // of stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
    }
}
