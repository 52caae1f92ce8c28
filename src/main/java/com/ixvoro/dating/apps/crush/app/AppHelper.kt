package com.ixvoro.dating.apps.crush.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.ixvoro.dating.apps.crush.manager.user.ParseUserDataUtil
import com.ixvoro.dating.apps.crush.manager.user.model.PhotoBean
import com.ixvoro.dating.apps.crush.ui.answer.TopicBean
import com.ixvoro.dating.apps.crush.ui.profile.model.UserProfileBean
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogBuilder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

fun showDialog(builder: QMUIDialogBuilder<*>): QMUIDialog = builder.showDialog()

object AppHelper {

    /**
     * Chat message id, unique on this device: the user id plus a random UUID.
     */
    fun generateMeesageId(uid: Int): String = "${uid}_${UUID.randomUUID()}"

    /**
     * "Name, age" with the age from a yyyy-MM-dd birthday; just the name when the birthday does not parse.
     */
    fun buildNameAndAgeTitle(name: String?, birthday: String?, gender: Int): CharSequence {
        val age = try {
            ParseUserDataUtil.checkAge(SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birthday))
        } catch (e: Exception) {
            null
        }
        return if (age == null) name ?: "" else "${name ?: ""}, $age"
    }

    fun bulidLocationInfo(profile: UserProfileBean): CharSequence =
        listOf(profile.city, profile.state, profile.country).filter { !it.isNullOrBlank() }.joinToString(", ")

    fun checkFirstName(name: String?): Boolean = !name.isNullOrBlank()

    fun checkAboutme(text: String): Boolean = text.isNotBlank()

    fun checkRseason(reason: String): Boolean = reason.isNotBlank()

    /**
     * The label stored under key in the asset JSON map, or "" when the key is absent.
     */
    fun getSelectDatasItem(context: Context, key: Int, assetFile: String): CharSequence =
        ReadDataUtil.getInstance().getDataList(context, assetFile).find { it.key == key.toString() }?.value?.toString() ?: ""

    /**
     * Photos and topics alternate (photo, topic, photo, ...); what is left of the longer list follows.
     */
    fun crossMerge(photos: List<PhotoBean>?, topics: List<TopicBean>?): MutableList<Any> {
        val p = photos ?: emptyList()
        val t = topics ?: emptyList()
        val list = ArrayList<Any>()
        for (i in 0 until maxOf(p.size, t.size)) {
            if (i < p.size) list.add(p[i])
            if (i < t.size) list.add(t[i])
        }
        return list
    }

    /**
     * Opens this app's store page, in the store app when there is one, otherwise on the web.
     */
    fun gotoMarket(context: Context) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            context.startActivity(intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=${context.packageName}")))
        }
    }
}
