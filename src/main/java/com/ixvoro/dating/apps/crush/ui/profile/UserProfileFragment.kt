/*
 * Shows a user profile on a ProfileDetailCardView, either for a UserProfileBean passed in through
 * the fragment arguments or, when none is given, for the current user taken from userDataManager.
 * onCreate reads the optional bean, and init shows the card at once from the data already at hand,
 * then starts one request to refresh it. With a passed bean, getUserProfile fetches that user's
 * profile by usr_id and replaces the card's data. Without one, refresh reloads the current user's
 * data, parses it into userDataManager, posts RefreshMineEvent and copies the fields into
 * mUserBean again. Both requests are registered through addAutoCancelStacks.
 */
package com.ixvoro.dating.apps.crush.ui.profile

import android.os.Bundle
import com.alibaba.fastjson.JSONObject
import com.ixvoro.dating.apps.crush.R
import com.ixvoro.dating.apps.crush.api.KCallback
import com.ixvoro.dating.apps.crush.base.KFragment
import com.ixvoro.dating.apps.crush.events.RefreshMineEvent
import com.ixvoro.dating.apps.crush.manager.user.ParseUserDataUtil
import com.ixvoro.dating.apps.crush.ui.browse.view.ProfileDetailCardView
import com.ixvoro.dating.apps.crush.ui.profile.model.UserProfileBean
import com.quavimex.common.event.BusManager
import com.quavimex.common.util.AndroidUtils
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.vise.xsnow.http.mode.ApiResult
import com.velmenex.velmenexQ.api.RestClient

class UserProfileFragment : KFragment() {

    /**
     * Stays null after onCreate when no bean was passed, and init fills it before any !! use, so
     * the callbacks below depend on init having run first.
     */
    private var mUserBean: UserProfileBean? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            // The safe cast means a missing key or a value of another type leaves the bean null,
            // which init then treats as showing the current user.
            mUserBean = getSerializable(KEY_USERPROFILE) as? UserProfileBean
        }
    }

    override fun init(savedInstanceState: Bundle?) {
        requireView().findViewById<QMUIAlphaImageButton>(R.id.btn_back).setOnClickListener {
            // The fragment finishes only when checkFastClick returns true.
            if (AndroidUtils.checkFastClick()) {
                finish()
            }
        }

        requireView().findViewById<ProfileDetailCardView>(R.id.profile_card).userprofileMode()
        if (mUserBean == null) {
            // Builds the card data from the cached current-user record so the card has content
            // before the network answers, with usr_id stored in its toString form.
            mUserBean = UserProfileBean()
            val data = userDataManager.userData
            mUserBean!!.usr_id = data.usr_id.toString()
            mUserBean!!.public_photos = data.public_photos
            mUserBean!!.photo_verified_status = data.photo_verified_status
            mUserBean!!.birthday = data.birthday
            mUserBean!!.username = data.username
            mUserBean!!.work = data.work
            mUserBean!!.education = data.education
            mUserBean!!.about_me = data.about_me
            mUserBean!!.last_login = data.last_login
            mUserBean!!.gender = data.gender
            mUserBean!!.latitude = data.latitude
            mUserBean!!.longitude = data.longitude
            mUserBean!!.membership = data.membership
            mUserBean!!.settings = data.settings
            mUserBean!!.prompt_topic = data.prompt_topic

            // Starts the refresh only after the cached copy is in place, because its callback
            // writes into this same mUserBean.
            refreshUserInfo()
        } else {
            refreshUserProfile()
        }

        // Runs before either request answers, so the card first shows the cached or passed-in
        // data.
        requireView().findViewById<ProfileDetailCardView>(R.id.profile_card).setUserProfile(mUserBean!!)
    }

    private fun refreshUserProfile() {
        // Fetches by the passed bean's usr_id, and a result whose data is null leaves the card
        // unchanged.
        addAutoCancelStacks(RestClient.instance.getUserProfile(mUserBean!!.usr_id,object :
            KCallback<UserProfileBean>() {
            override fun onSuccess(data: ApiResult<UserProfileBean>?) {
                data!!.data?.apply {
                    requireView().findViewById<ProfileDetailCardView>(R.id.profile_card)
                        .setUserProfile(this)
                }
            }

            override fun onFail(code: Int, message: String?) {

            }
        }))
    }

    private fun refreshUserInfo() {
        addAutoCancelStacks(RestClient.instance.refresh(object : KCallback<JSONObject>() {
            override fun onSuccess(data: ApiResult<JSONObject>?) {
                // parseUserData must run before userDataManager.userData is read below, since that
                // read is what picks up the new values; the bus event is posted for
                // RefreshMineEvent subscribers.
                ParseUserDataUtil.parseUserData(data!!.data, true)
                BusManager.getBus().post(RefreshMineEvent())
                val data = userDataManager.userData
                // Same field copy as in init, so a field added there must be added here too or a
                // refresh would keep the stale value.
                mUserBean!!.usr_id = data.usr_id.toString()
                mUserBean!!.public_photos = data.public_photos
                mUserBean!!.photo_verified_status = data.photo_verified_status
                mUserBean!!.birthday = data.birthday
                mUserBean!!.username = data.username
                mUserBean!!.work = data.work
                mUserBean!!.education = data.education
                mUserBean!!.about_me = data.about_me
                mUserBean!!.last_login = data.last_login
                mUserBean!!.gender = data.gender
                mUserBean!!.latitude = data.latitude
                mUserBean!!.longitude = data.longitude
                mUserBean!!.membership = data.membership
                mUserBean!!.settings = data.settings
                mUserBean!!.prompt_topic = data.prompt_topic

                // Passes the same mUserBean instance the card got in init, now holding the
                // refreshed fields.
                requireView().findViewById<ProfileDetailCardView>(R.id.profile_card)
                    .setUserProfile(mUserBean!!)

            }

            override fun onFail(code: Int, message: String?) {

            }

        }))
    }

    override fun getLayoutId(): Int {
        return R.layout.user_profile_fragment;
    }

    companion object {

        const val KEY_USERPROFILE = "USERPROFILE"
        /**
         * With null data no arguments are set, so the fragment opens on the current user;
         * otherwise the bean is stored under KEY_USERPROFILE for onCreate to read.
         */
        fun newInstance(data: UserProfileBean? = null): UserProfileFragment {
            val fragment = UserProfileFragment()
            data?.apply {
                val bundle = Bundle()
                bundle.putSerializable(KEY_USERPROFILE,data)
                fragment.arguments = bundle
            }
            return fragment
        }

    }

}
