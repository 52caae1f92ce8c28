/*
 * Shows and edits the user's match preferences and account settings, and opens the account actions
 * reached from this screen. Distance, age range and match gender are held as pending values while
 * the user edits them. They are applied only when the top-bar done button is tapped, which saves
 * user data, stores the distance in shared preferences and posts a ReSearchEvent if anything
 * changed. Each switch instead sends its one setting to the server at once through updateSetting.
 * Results from the gender picker and the delete screen come back through onFragmentResult under
 * request codes 3 and 5.
 */
package com.ixvoro.dating.apps.crush.ui.setting

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle

import com.alibaba.fastjson.JSONObject
import com.ixvoro.dating.apps.crush.R
import com.ixvoro.dating.apps.crush.activities.LoginActivity
import com.ixvoro.dating.apps.crush.api.KCallback
import com.ixvoro.dating.apps.crush.app.AppHelper
import com.ixvoro.dating.apps.crush.app.showDialog
import com.ixvoro.dating.apps.crush.base.KFragment
import com.ixvoro.dating.apps.crush.events.HideMatchEvent
import com.ixvoro.dating.apps.crush.events.ReSearchEvent
import com.ixvoro.dating.apps.crush.ui.profile.ProfileSelectDataFragment
import com.ixvoro.dating.apps.crush.ui.web.WebFragment
import com.quavimex.common.event.BusManager
import com.quavimex.common.ext.edit
import com.quavimex.common.ext.getAge
import com.quavimex.common.ext.getDate
import com.quavimex.common.ext.getSharedPreference
import com.quavimex.common.ext.toInt
import com.quavimex.common.ui.seekbar.OnRangeChangedListener
import com.quavimex.common.ui.seekbar.RangeSeekBar
import com.quavimex.common.util.AndroidUtils
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.vise.xsnow.http.mode.ApiResult
import com.alnenia.swingers.app.threefun.business.setting.account.DeleteFragment
import com.velmenex.velmenexQ.api.RestClient
import kotlinx.android.synthetic.main.perferences_fragment.*
import me.yokeyword.fragmentation.ISupportFragment

class SettingsFragment : KFragment() {

    /**
     * A value of -1 means the user has not touched that control. Done skips any field still at -1,
     * so the stored value is kept.
     */
    private var newMatchGender = -1
    private var newDistance = -1
    private var newMatchMinAge = -1
    private var newMatchMaxAge = -1

    override fun getLayoutId() = R.layout.perferences_fragment

    override fun init(savedInstanceState: Bundle?) {
        // On done, each pending value is applied only if it was set and differs from the stored
        // one. User data is saved either way, and the screen then closes.
        setupTopbar(title = R.string.perferences,
            rightText = R.string.topbar_done,
            rightClick = {
                var bUpdate = false
                val userData = userDataManager.userData!!

                if (newMatchGender != -1 && newMatchGender != userData.match_gender) {
                    userData.match_gender = newMatchGender
                    bUpdate = true
                }

                val filterSp = "MatchFilterCondition".getSharedPreference()
                if (newDistance != -1 && newDistance != filterSp.getInt("Match_Distance", 0)) {
                    // Distance lives only in the MatchFilterCondition preferences, not in user
                    // data. A missing entry reads as 0 in the comparison, so any chosen distance
                    // counts as a change.
                    filterSp.edit {
                        putInt("Match_Distance", newDistance)
                    }
                    bUpdate = true
                }

                if (newMatchMinAge != -1 && newMatchMinAge != userData.match_min_age) {
                    userData.match_min_age = newMatchMinAge
                    bUpdate = true
                }

                if (newMatchMaxAge != -1 && newMatchMaxAge != userData.match_max_age) {
                    userData.match_max_age = newMatchMaxAge
                    bUpdate = true
                }

                userDataManager.update()

                if (bUpdate) {
                    // Posted only when a filter actually changed, so that closing the screen
                    // without edits does not start a new search.
                    BusManager.getBus().post(ReSearchEvent())
                }

                finish()
            })

        // The distance slider spans 5 to 500 km and the age slider 18 to 80. These are the same
        // bounds the age clamps below enforce.
        sb_distance.setRangeRules(5, 500, 0f, 1)
        sb_age_range.setRangeRules(18, 80, 0f, 1)


        val filterSp = "MatchFilterCondition".getSharedPreference()
        // A missing entry defaults to 100 km. A stored value below the slider minimum, such as 3,
        // is also replaced by 100.
        var nDistance = filterSp.getInt("Match_Distance", 100)
        if (nDistance < 5) {
            nDistance = 100
        }
        sb_distance.setValue(nDistance.toFloat())
        tv_distance.text = "$nDistance" + "km"

        val userData = userDataManager.userData!!
        // Ages and switches are filled from user data only when a birthday is known. Otherwise the
        // sliders and switches keep their layout defaults.
        if (!userData.birthday.isNullOrEmpty()) {
            // no age range stored yet: default to 12 years around the user's own age
            if (userData.match_max_age == 0 || userData.match_min_age == 0) {
                // The default is twelve years either side of the user's own age, clamped to 18–80,
                // and it is saved at once. For example, age 25 gives 13–37, shown as 18–37, and
                // age 75 gives 63–87, shown as 63–80.
                val myAge = userData.birthday.getDate("yyyy-MM-dd").getAge()
                userData.match_max_age = myAge + 12
                userData.match_min_age = myAge - 12
                if (userData.match_min_age < 18) {
                    userData.match_min_age = 18
                }
                if (userData.match_max_age > 80) {
                    userData.match_max_age = 80
                }
                userDataManager.update()
            }

            // Clamps ranges that were already stored, so 16–90 shows as 18–80. This changes only
            // the in-memory user data, which the done button's update call later saves.
            if (userData.match_min_age < 18) {
                userData.match_min_age = 18
            }

            if (userData.match_max_age > 80) {
                userData.match_max_age = 80
            }

            tv_age_range.text = "${userData.match_min_age}  -  ${userData.match_max_age}"
            sb_age_range.setValue(userData.match_min_age.toFloat(), userData.match_max_age.toFloat())

            val settings = userData.settings
            // The hide switch is inverted: it is checked (visible) when hide_from_all is 0. The
            // other switches are checked when their value is 1.
            switch_hide.isChecked = (settings!!.hide_from_all == 0)
            switch_matches.isChecked = (settings.match_notification == 1)
            switch_messages.isChecked = (settings.message_notification == 1)
            switch_likes.isChecked = (settings.liked_me_notification == 1)
            switch_email.isChecked = (settings.email_notification == 1)
        }

        tv_match_gender.text = AppHelper.getSelectDatasItem(mActivity, userData.match_gender, "MatchGender.json")

        layout_showme.setOnClickListener {
            if (AndroidUtils.checkFastClick()) {
                // The picker opens on the pending choice if one was made, else on the stored
                // gender. Its answer returns under request code 3.
                mActivity.startForResult(
                    ProfileSelectDataFragment.newInstance(
                        "MatchGender.json",
                        if (newMatchGender != -1) newMatchGender.toString() else userDataManager.userData!!.match_gender.toString()
                    ), 3
                )
            }
        }

        sb_distance.setOnRangeChangedListener(object : OnRangeChangedListener {
            override fun onRangeChanged(view: RangeSeekBar?, min: Float, max: Float, isFromUser: Boolean) {
                // Only min is read, because the distance bar is driven by the single-value
                // setValue call above.
                newDistance = min.toInt()
                tv_distance.text = "$newDistance" + "km"
            }

            override fun onStartTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {
            }

            override fun onStopTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {
            }
        })

        sb_age_range.setOnRangeChangedListener(object : OnRangeChangedListener {
            override fun onRangeChanged(view: RangeSeekBar?, min: Float, max: Float, isFromUser: Boolean) {
                // Both thumbs are kept as pending ages, and the label updates live. Nothing is
                // stored until done.
                newMatchMinAge = min.toInt()
                newMatchMaxAge = max.toInt()
                tv_age_range.text = "$newMatchMinAge  -  $newMatchMaxAge"
            }

            override fun onStartTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {
            }

            override fun onStopTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {
            }
        })

        switch_hide.setOnCheckedChangeListener { _, isChecked ->
            val mUserData = userDataManager.userData!!
            if (mUserData.settings != null) {
                // Checked (visible) maps to 0 and unchecked (hidden) to 1, matching how the switch
                // was initialised.
                val result = (!isChecked).toInt()
                // Nothing is sent when the stored value already matches, such as when
                // onFragmentResult sets the switch from the stored settings. Otherwise the event,
                // the local save and the server request follow.
                if (mUserData.settings!!.hide_from_all != result) {
                    // The event carries true when the user is now hidden.
                    BusManager.getBus().post(HideMatchEvent(!isChecked))
                    mUserData.settings!!.hide_from_all = result
                    userDataManager.update()

                    updateSetting("hide_from_all", "${mUserData.settings!!.hide_from_all}")
                }
            }
        }

        switch_matches.setOnCheckedChangeListener { _, isChecked ->
            val mUserData = userDataManager.userData!!
            if (mUserData.settings != null) {
                // Notification switches set the in-memory value and send it to the server, without
                // the equality check or the local save the hide switch uses.
                mUserData.settings!!.match_notification = isChecked.toInt()
                updateSetting("match_notification", "${mUserData.settings!!.match_notification}")
            }
        }

        switch_messages.setOnCheckedChangeListener { _, isChecked ->
            val mUserData = userDataManager.userData!!
            if (mUserData.settings != null) {
                mUserData.settings!!.message_notification = (isChecked).toInt()
                updateSetting("message_notification", "${mUserData.settings!!.message_notification}")
            }
        }

        switch_likes.setOnCheckedChangeListener { _, isChecked ->
            val mUserData = userDataManager.userData!!
            if (mUserData.settings != null) {
                mUserData.settings!!.liked_me_notification = isChecked.toInt()
                updateSetting("liked_me_notification", "${mUserData.settings!!.liked_me_notification}")
            }
        }

        switch_email.setOnCheckedChangeListener { _, isChecked ->
            val mUserData = userDataManager.userData!!
            if (mUserData.settings != null) {
                mUserData.settings!!.email_notification = isChecked.toInt()
                updateSetting("email_notification", "${mUserData.settings!!.email_notification}")
            }
        }

        btn_feedback.setOnClickListener {
            if (AndroidUtils.checkFastClick()) {
                feedback()
            }
        }

        btn_share.setOnClickListener {
            if (AndroidUtils.checkFastClick()) {
                shareContent()
            }
        }

        btn_terms.setOnClickListener {
            if (AndroidUtils.checkFastClick()) {
                mActivity.start(WebFragment.newInstance("https:/www.vendor.example/terms.html"))
            }
        }

        btn_privacy_policy.setOnClickListener {
            if (AndroidUtils.checkFastClick()) {
                mActivity.start(WebFragment.newInstance("https:/www.vendor.example/privacy.html"))
            }
        }

        btn_logout.setOnClickListener {
            if (AndroidUtils.checkFastClick()) {
                logout()
            }
        }

        btn_deactivate_account.setOnClickListener {
            if (AndroidUtils.checkFastClick()) {
                // Deactivate and delete open the same screen with false or true. Both use request
                // code 5, so onFragmentResult re-syncs the hide switch when it returns OK.
                mActivity.startForResult(DeleteFragment.newInstance(false), 5)
            }
        }

        btn_delete_account.setOnClickListener {
            if (AndroidUtils.checkFastClick()) {
                mActivity.startForResult(DeleteFragment.newInstance(true), 5)
            }
        }

    }

    /**
     * send e-mail
     */
    fun feedback() {
        try {

            val userData = userDataManager.userData!!
            // ACTION_SENDTO with a mailto URI offers only email apps. If none can handle it,
            // startActivity throws and the catch shows the no-mail-account dialog.
            val emailIntent = Intent(Intent.ACTION_SENDTO)
            emailIntent.data = Uri.parse("mailto:support@vendor.example")
            // The subject identifies the sender as username/gender/email. Gender 1 becomes "male"
            // and any other value "female".
            emailIntent.putExtra(
                Intent.EXTRA_SUBJECT, "Feedback from ${userData.username}/" +
                        (if (userData.gender == 1) "male" else "female") + "/${userData.email}"
            )
            // The body asks for screenshots and appends app version, OS version, board, model and
            // user id to help support trace the report.
            emailIntent.putExtra(
                Intent.EXTRA_TEXT, "We highly appreciate it if you could upload some " +
                        "screenshots about the problems or questions." +
                        "\n\n\n" +
                        "os: Android" + "\n" +
                        "app version: " + AndroidUtils.getVersionName(mActivity) + "\n" +
                        "system version: " + AndroidUtils.getSystemVersion() + "\n" +
                        "android board:" + Build.BOARD + "\n" +
                        "android model:" + Build.MODEL + "\n" +
                        "user id:" + userData.usr_id + "\n"
            )

            startActivity(emailIntent)
        } catch (e: Exception) {
            e.printStackTrace()
            showSendEMailDialog()
        }
    }

    private fun showSendEMailDialog() {
        val builder = QMUIDialog.MessageDialogBuilder(_mActivity)
            .setTitle(R.string.no_mail_accounts)
            .setMessage(R.string.enable_send_email)
            .addAction("Ok", null)
        showDialog(builder)
    }

    private fun updateSetting(key: String, value: String) {
        // Sends one key/value pair as a map. The loading dialog shown here is dismissed in
        // onComplete, after the onSuccess or onFail handler.
        showLoadingDialog()
        addAutoCancelStacks(
            RestClient.getInstance().changeSettings(
                mutableMapOf(key to value),
                object : KCallback<JSONObject>() {
                    override fun onFail(code: Int, msg: String?) {
                        // A failure only shows the server message; the in-memory value set by the
                        // caller is left as it is.
                        toastMessage(msg)
                    }

                    // Nothing to do on success, because the caller already set the in-memory value
                    // before sending.
                    override fun onSuccess(data: ApiResult<JSONObject>?) {
                    }

                    override fun onComplete() {
                        super.onComplete()
                        dismissLoadingDialog()
                    }
                })
        )
    }

    fun logout() {
        // The local session is cleared and the login screen opened in both onSuccess and onFail,
        // so the user is logged out locally even when the server call fails.
        showLoadingDialog()
        addAutoCancelStacks(
            RestClient.getInstance().logout(object : KCallback<JSONObject>() {
                override fun onSuccess(data: ApiResult<JSONObject>?) {
                    userDataManager.logout()
                    LoginActivity.logoutAccount(mActivity)
                }

                override fun onFail(code: Int, msg: String?) {
                    toastMessage(msg)
                    userDataManager.logout()
                    LoginActivity.logoutAccount(mActivity)
                }

                override fun onComplete() {
                    super.onComplete()
                    dismissLoadingDialog()
                }
            })
        )
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        // Only OK results are handled. A cancelled picker or delete screen leaves the pending
        // values and switches unchanged.
        if (resultCode == ISupportFragment.RESULT_OK) {
            when (requestCode) {
                3 -> {
                    if(data != null){
                        // The picker returns KEY as the option number and VALUE as its display
                        // text. The number becomes the pending gender, which is applied on done,
                        // and the text updates the label at once.
                        val key = data.getString("KEY")
                        val value = data.getString("VALUE")
                        newMatchGender = key.toInt()
                        tv_match_gender?.text = value
                    }
                }

                5 -> {
                    // Reloads the hide switch from stored settings after the delete screen; the
                    // hide listener's equality check then keeps this from sending a request.
                    val settings = userDataManager.userData!!.settings
                    switch_hide.isChecked = (settings!!.hide_from_all == 0)
                }
            }
        }
    }

    fun shareContent() {
        // Shares a plain-text invitation through a system chooser titled with the share_app
        // string.
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Try out this totally fun App. https://www.vendor.example")
        shareIntent.type = "text/plain"
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_app)))
    }

    companion object {
        fun newInstance() = SettingsFragment()
    }
}
