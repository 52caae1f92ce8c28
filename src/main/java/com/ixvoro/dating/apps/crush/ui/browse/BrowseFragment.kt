/*
 * Shows a swipeable stack of match profiles and turns each swipe into a like or dislike request.
 * When the fragment becomes visible, hideOrSearch checks location permission and a ten-minute
 * gate. newSearchHasLocationPermission then checks the hide_from_all setting and asks
 * KLocationManager for a location, whose callback runs loadMatch. setData then fills mDatas, the
 * list behind mAdapter and cardStack. A left swipe keeps the profile in lastUser so that a shake
 * can bring the card back, and a right swipe clears it. Bus events clear the stack and search
 * again. permissions is lateinit and is set in init, so no search method may run before init.
 */
package com.ixvoro.dating.apps.crush.ui.browse

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Bundle
import android.support.annotation.UiThread
import android.support.v4.view.ViewCompat
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter
import android.support.v4.widget.TextViewCompat
import android.util.Log
import android.view.View
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.ixvoro.dating.apps.crush.R
import com.ixvoro.dating.apps.crush.activities.MainActivity
import com.ixvoro.dating.apps.crush.api.KCallback
import com.ixvoro.dating.apps.crush.app.gotoAppSettins
import com.ixvoro.dating.apps.crush.app.showDialog
import com.ixvoro.dating.apps.crush.base.KFragment
import com.ixvoro.dating.apps.crush.events.HideMatchEvent
import com.ixvoro.dating.apps.crush.events.ReSearchEvent
import com.ixvoro.dating.apps.crush.events.RefreshChatListEvent
import com.ixvoro.dating.apps.crush.location.OnGetLocationListener
import com.ixvoro.dating.apps.crush.manager.KLocationManager
import com.ixvoro.dating.apps.crush.ui.browse.view.ProfileDetailCardView
import com.ixvoro.dating.apps.crush.ui.profile.model.UserProfileBean
import com.ixvoro.dating.apps.crush.ui.profile.widget.SuccessfulMatchDialog
import com.ixvoro.dating.apps.crush.ui.setting.SettingsFragment
import com.flurry.android.FlurryAgent
import com.quavimex.common.event.BusManager
import com.quavimex.common.event.Subscribe
import com.quavimex.common.ext.edit
import com.quavimex.common.ext.getAge
import com.quavimex.common.ext.getDate
import com.quavimex.common.ext.getSharedPreference
import com.quavimex.common.permission.RxPermissions
import com.quavimex.common.ui.baseadapter.CommonAdapter
import com.quavimex.common.ui.baseadapter.base.ViewHolder
import com.quavimex.common.ui.cardstack.SwipeFlingView
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.vise.xsnow.http.mode.ApiResult
import com.velmenex.velmenexQ.api.RestClient
import kotlinx.android.synthetic.main.browse_fragment.*
import kotlin.math.abs

class BrowseFragment : KFragment(), OnGetLocationListener, SensorEventListener {
    /**
     * Profile from the last left swipe. It is cleared by a right swipe, by comeback and by both
     * bus handlers, and a non-null value is what lets a shake restore a card.
     */
    private var lastUser: UserProfileBean? = null
    /**
     * Time in milliseconds of the last search. It starts at 0, so the first hideOrSearch always
     * passes the ReSearchTime gate.
     */
    private var lastRequest = 0L
    /**
     * Reset to 0 before each location request and passed to loadMatch as the start position.
     */
    private var fromIndex = 0
    private var init = false
    private lateinit var permissions: RxPermissions
    /**
     * Page size sent as the count in every loadMatch call from this fragment.
     */
    private val offset = 20
    /**
     * Holds only UserProfileBean items and the two guide strings. The adapter wraps this same
     * list, so changes show after a notify call.
     */
    private var mDatas = mutableListOf<Any>()
    /**
     * Created on first use, which is initCardView during init.
     */
    private val mAdapter by lazy<CommonAdapter<Any>> {
        object : CommonAdapter<Any>(mActivity, R.layout.browse_card_content, mDatas) {

            @SuppressLint("SetTextI18n")
            override fun convert(holder: ViewHolder, item: Any, position: Int) {
                // Views are reused between cards, so the like/dislike overlay left by an earlier
                // drag is reset to invisible before binding.
                holder.getView<ProfileDetailCardView>(R.id.profile_detail_card_view).setLikeDisLikeAlpha(0F)
                val layoutContainer = holder.getView<View>(R.id.layout_container)
                if (item is String) {
                    layoutContainer.visibility = View.VISIBLE
                    // Only "SWIPE_LEFT" gets the red left-arrow guide. Any other string gets the
                    // right-swipe guide.
                    if (item == "SWIPE_LEFT") {
                        layoutContainer.setBackgroundResource(R.color.swipe_dislike_red)
                        holder.getView<TextView>(R.id.tv_guide).let {
                            it.setText(R.string.guide_swipe_left)
                            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(it,0,0,0, R.drawable.icon_arrow_left)
                        }
                    } else {
                        layoutContainer.setBackgroundResource(R.color.colorPrimary)
                        holder.getView<TextView>(R.id.tv_guide).let {
                            it.setText(R.string.guide_swipe_right)
                            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(it,0,0,0, R.drawable.icon_arrow_right)
                        }
                    }
                } else {
                    layoutContainer.visibility = View.GONE
                    // Every non-String item is cast to UserProfileBean, so mDatas must hold only
                    // these two kinds.
                    holder.getView<ProfileDetailCardView>(R.id.profile_detail_card_view).setUserProfile(item as UserProfileBean)
                }

            }

        }
    }

    /**
     * Registers for bus events, creates the permission helper, attaches the adapter and looks up
     * the accelerometer. The sensor listener itself is attached only while the fragment is
     * visible.
     */
    override fun init(savedInstanceState: Bundle?) {
        BusManager.getBus().register(this)
        permissions = RxPermissions(mActivity)
        initCardView()
        mSensorManager = mActivity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        mAccelerometerSensor = mSensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    }

    /**
     * Listens for shakes at UI rate. The value from emptyView.locationPermissionDenied is passed
     * as force, so a true value skips the time gate when permission is already granted.
     */
    override fun onSupportVisible() {
        super.onSupportVisible()
        mSensorManager?.registerListener(this, mAccelerometerSensor, SensorManager.SENSOR_DELAY_UI)
        hideOrSearch(emptyView.locationPermissionDenied(R.string.location_authorization_denied))
    }

    /**
     * Stops shake handling while the fragment is hidden.
     */
    override fun onSupportInvisible() {
        super.onSupportInvisible()
        mSensorManager?.unregisterListener(this)
    }

    @SuppressLint("CheckResult")
    fun hideOrSearch(force: Boolean = false) {
        val has = permissions.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)
        if (force && has) {
            newSearchHasLocationPermission(true)
        } else {
            if (System.currentTimeMillis() - lastRequest > ReSearchTime) {
                // Stamped before asking, so repeated calls inside the window, such as while the
                // permission dialog is open, don't ask again.
                lastRequest = System.currentTimeMillis()
                if (has) {
                    newSearchHasLocationPermission(true)
                } else {
                    permissions.request(Manifest.permission.ACCESS_FINE_LOCATION)
                            .subscribe {
                                if (it) {
                                    FlurryAgent.logEvent("location_permission_granted")
                                    newSearchHasLocationPermission(it)
                                } else {
                                    FlurryAgent.logEvent("location_permission_denied")
                                    showStatusPermissionDenied()
                                }
                            }
                }
            }
        }
    }

    /**
     * The default re-checks permission at call time. If the user is hidden from all, it shows a
     * message whose action runs openAndSearch. Otherwise the result arrives through onSuccess or
     * onError below.
     */
    fun newSearchHasLocationPermission(hasPermission: Boolean = permissions.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
        if (hasPermission) {
            val user = userDataManager.getUserData()
            // settings may be null, and in that case the search goes ahead.
            if (user.settings != null && user.settings!!.hide_from_all == 1) {
                emptyView?.run {
                    this.setHideMessage {
                        openAndSearch()
                    }
                }
            } else {
                emptyView.showLoadding()
                fromIndex = 0
                KLocationManager.getInstance().getLocation(this)
            }
        } else {
            showStatusPermissionDenied()
        }
    }

    /**
     * The action opens the app's system settings so the user can grant location.
     */
    private fun showStatusPermissionDenied() {
        emptyView?.run {
            setEmptyMessage(R.string.location_authorization_denied, R.string.open_settings) {
                mActivity.gotoAppSettins()
            }
        }
    }

    /**
     * Builds the filter and requests one page of matches. When either stored age bound is 0, the
     * bounds become the user's age plus and minus 12, clamped to 18..80, and are saved. For
     * example, age 30 gives 18..42, age 25 gives 13, raised to 18, so 18..37, and age 72 gives
     * 60..84, capped to 80. With no birthday, both bounds are sent as 0.
     */
    fun loadMatch(from: Int, offset: Int) {
        val user = userDataManager.getUserData()
        var minage = 0
        var maxage = 0
        if (!user.birthday.isNullOrEmpty()) {
            if (user.match_max_age == 0 || user.match_min_age == 0) {
                val age = getAge(user.birthday.getDate("yyyy-MM-dd"))
                user.match_max_age = age + 12
                user.match_min_age = age - 12
                if (user.match_min_age < 18) {
                    user.match_min_age = 18
                }
                if (user.match_max_age > 80) {
                    user.match_max_age = 80
                }
                userDataManager.update()
            }
            // Stored bounds are clamped again on every call, but this second clamp is not saved
            // through update.
            if (user.match_min_age < 18) {
                user.match_min_age = 18
            }
            if (user.match_max_age > 80) {
                user.match_max_age = 80
            }
            minage = user.match_min_age
            maxage = user.match_max_age
        }
        val matchGender = user.match_gender

        // Distance in the units the server expects, 100 when nothing is stored.
        val range = "MatchFilterCondition".getSharedPreference().getInt("Match_Distance", 100)

        val caches = "cache".getSharedPreference()

        // Coordinates come from the cache preferences, not from the Location passed to onSuccess.
        val latitude = caches.getString("latitude", "")
        val longitude = caches.getString("longitude", "")

        addAutoCancelStacks(
            RestClient.getInstance()
                .matchUsers(
                    minage.toString(),
                    maxage.toString(),
                    matchGender.toString(),
                    latitude,
                    longitude,
                    range.toString(),
                    from.toString(),
                    offset.toString(),
                    object : KCallback<JSONObject>() {
                        override fun onComplete() {
                            super.onComplete()
                            init = true
                        }

                        override fun onSuccess(data: ApiResult<JSONObject>?) {
                            val it = data!!.data
                            if (it != null) {
                                // Stores the server's daily browse limit under MaxBrowseCount.
                                // fastjson's getIntValue gives 0 when the key is absent.
                                val maxProfile = it.getIntValue("max_browse_profile_per_day")
                                "MatchFilterCondition".getSharedPreference()
                                    .edit {
                                        putInt("MaxBrowseCount", maxProfile)
                                    }
                                val users = it.getString("data")
                                // The "data" field is a JSON array string, parsed into profiles
                                // and passed on to setData.
                                val browseProfileArray = JSON.parseArray(
                                    users,
                                    UserProfileBean::class.java
                                )
                                setData(browseProfileArray.toMutableList<Any>())
                                Log.d("Xxx", JSON.toJSONString(browseProfileArray.firstOrNull {
                                    !it.username.isNullOrEmpty()
                                }))
                            }
                        }

                        override fun onFail(code: Int, message: String?) {
                            // The retry action repeats only this request, with the same start and
                            // page size, and does not fetch a new location.
                            emptyView?.setEmptyMessage(
                                R.string.network_error,
                                R.string.try_again
                            ) {
                                emptyView?.showLoadding()
                                loadMatch(fromIndex, offset)
                            }
                        }

                    })
        )
        // Stamped when the request is sent, not when it answers, so the hideOrSearch gate counts
        // from here.
        lastRequest = System.currentTimeMillis()
    }

    /**
     * Does nothing once the fragment is detached. On the first batch ever, it puts SWIPE_RIGHT and
     * then SWIPE_LEFT at index 0, giving [SWIPE_LEFT, SWIPE_RIGHT, profiles...]. The stored flag
     * keeps this from repeating.
     */
    fun setData(data: MutableList<Any>) {
        if (!isAdded) return
        val preference = "cache".getSharedPreference()
        if (preference.getInt("guide_swipe", 0) == 0) {
            data.add(0, "SWIPE_RIGHT")
            data.add(0, "SWIPE_LEFT")
            preference.edit {
                putInt("guide_swipe", 1)
            }
        }
        // The whole batch is appended only if at least one item is not already in mDatas. An empty
        // batch adds nothing.
        if (!mDatas.containsAll(data)) mDatas.addAll(data)
        mAdapter.notifyDataSetChanged()
        // The "invite people" state shows only when the batch is empty and no card is left on
        // screen. Otherwise any empty view is faded out.
        if (data.isEmpty() && cardStack.childCount == 0) {
            emptyView?.run {
                setEmptyMessage(R.string.invite_people_join_us, R.string.edit_filters) {
                    mActivity.start(SettingsFragment.newInstance())
                }
            }
        } else {
            animHide()
        }
    }

    /**
     * When the last card leaves, onAdapterEmpty starts a new search, which is what loads the next
     * page.
     */
    private fun initCardView() {
        cardStack.adapter = mAdapter
        cardStack.setOnSwipeFlingListener(object : SwipeFlingView.SimpleOnSwipeListener() {

            override fun onAdapterEmpty() {
                super.onAdapterEmpty()
                newSearchHasLocationPermission()
            }

            override fun onScroll(
                selectedView: View?,
                scrollProgressPercent: Float
            ) {
                super.onScroll(selectedView, scrollProgressPercent)
                // Drag progress drives the like/dislike overlay, which convert resets to 0 on the
                // next bind.
                selectedView?.run {
                    (findViewById<ProfileDetailCardView>(R.id.profile_detail_card_view)).setLikeDisLikeAlpha(
                        scrollProgressPercent
                    )
                }
            }

            override fun onLeftCardExit(view: View?, dataObject: Any?, triggerByTouchMove: Boolean) {
                super.onLeftCardExit(view, dataObject, triggerByTouchMove)
                dataObject?.let {
                    // dataObject is read as a number, and one below it is used as the adapter
                    // index. Guide cards fail the UserProfileBean check, so swiping them sends
                    // nothing.
                    val item = mAdapter.getItem(it.toString().toInt() - 1)
                    if (item is UserProfileBean) {
                        // The first dislike ever shows the shake-to-return tip before the request
                        // goes out.
                        shouldPromptShakeToBack()
                        swipeDislike(item)
                        lastUser = item
                    }
                }
            }

            override fun onRightCardExit(view: View?, dataObject: Any?, triggerByTouchMove: Boolean) {
                super.onRightCardExit(view, dataObject, triggerByTouchMove)
                dataObject?.let {
                    // A like clears lastUser, so a shake cannot bring back a card after a like.
                    val item = mAdapter.getItem(it.toString().toInt() - 1)
                    if (item is UserProfileBean) {
                        swipeLike(item)
                        lastUser = null
                    }
                }
            }
        })
    }

    /**
     * The Location value is not used here, because loadMatch reads cached coordinates.
     */
    override fun onSuccess(location: Location?) {
        loadMatch(fromIndex, offset)
    }

    override fun onError(throwable: Throwable?) {
        // Retry forces a search, which still needs location permission to skip the time gate.
        emptyView?.setEmptyMessage(R.string.network_error, R.string.try_again) {
            hideOrSearch(true)
        }
    }

    /**
     * Sends the like. A "matched" value of "1" refreshes the chat list, shows the match dialog and
     * asks MainActivity for a rating prompt. This relies on the host activity being MainActivity.
     */
    private fun swipeLike(user: UserProfileBean) {
        addAutoCancelStacks(
            RestClient.getInstance()
                .likeUser(user.usr_id, object : KCallback<JSONObject>() {
                    override fun onSuccess(data: ApiResult<JSONObject>?) {
                        val it = data!!.data
                        if (it.containsKey("matched") && it.getString("matched") == "1") {
                            BusManager.getBus().post(RefreshChatListEvent())
                            showMatchedDialog(user)
                            (mActivity as MainActivity).showRateUsDialog(R.string.love_app_when_match)
                        }
                    }

                    override fun onFail(code: Int, message: String?) {
                        toastMessage(message)
                    }
                })
        )
    }

    /**
     * Success needs no UI change, and a failure shows the server message.
     */
    private fun swipeDislike(user: UserProfileBean) {
        addAutoCancelStacks(
            RestClient.getInstance()
                .dislikeUser(user.usr_id, object : KCallback<JSONObject>() {
                    override fun onSuccess(data: ApiResult<JSONObject>?) {
                    }

                    override fun onFail(code: Int, message: String?) {
                        toastMessage(message)
                    }
                })
        )
    }

    private fun showMatchedDialog(user: UserProfileBean) {
        SuccessfulMatchDialog(mActivity).run {
            setUserProfile(user)
            show()
        }
    }

    @Subscribe
    fun reSearchEvent(event: ReSearchEvent) {
        // Bus delivery can reach a detached fragment, so it returns early. It then empties the
        // stack and starts a fresh search.
        if (!isAdded) return
        mDatas.clear()
        mAdapter.notifyDataSetInvalidated()
        lastUser = null
        newSearchHasLocationPermission()
    }

    @Subscribe
    fun hideMatch(event: HideMatchEvent) {
        // Same steps as reSearchEvent: clear the cards, forget the undo target and search again.
        if (!isAdded) return
        mDatas.clear()
        mAdapter.notifyDataSetInvalidated()
        lastUser = null
        newSearchHasLocationPermission()
    }

    /**
     * Shows a loading state on the empty view, sends hide_from_all = 0, mirrors it locally on
     * success and then forces a search.
     */
    private fun openAndSearch() {
        emptyView?.run {
            showActionLoading {
                addAutoCancelStacks(
                    RestClient.getInstance()
                        .changeSettings(
                            mutableMapOf("hide_from_all" to "0"),
                            object : KCallback<JSONObject>() {
                                override fun onSuccess(data: ApiResult<JSONObject>?) {
                                    val userData = userDataManager.getUserData()
                                    val settings = userData.settings
                                    settings.hide_from_all = 0
                                    userDataManager.update()
                                    hideOrSearch(true)
                                }

                                override fun onFail(code: Int, message: String?) {
                                    // The message and its action come back, so the user can try again.
                                    setHideMessage { openAndSearch() }
                                }
                            })
                )
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.browse_fragment
    }

    override fun onDestroyView() {
        // Undoes the register call made in init.
        BusManager.getBus().unregister(this)
        super.onDestroyView()
    }

    /**
     * Set in init. The sensor stays null on devices without an accelerometer.
     */
    private var mSensorManager: SensorManager? = null
    private var mAccelerometerSensor: Sensor? = null

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) return
        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            //摇一摇：任一轴加速度超过 17 时撤回上一张左滑的卡片

            val x = event.values[0]
            val y = event.values[1]
            val z = event.values[2]
            // lastUser is set only by a left swipe, so shakes do nothing until a dislike happens.
            if (lastUser != null) {
                if (abs(x) > 17 || abs(y) > 17 || abs(z) > 17) {
                    comeback()
                }
            }
        }
    }

    /**
     * Clears lastUser first, so later sensor events from the same shake don't restore a second
     * card. The empty view is hidden because the stack may have been empty when the card came
     * back.
     */
    @UiThread
    private fun comeback() {
        lastUser = null
        animHide()
        cardStack.selectComeBackCard(true)
    }

    /**
     * Fades the empty view over 300 ms, then sets it GONE and resets alpha to 1 so it is fully
     * visible the next time it is shown.
     */
    private fun animHide() {
        emptyView.run {
            if (visibility == View.VISIBLE) {
                ViewCompat.animate(this)
                    .alpha(0F)
                    .setDuration(300)
                    .setListener(object : ViewPropertyAnimatorListenerAdapter() {
                        override fun onAnimationEnd(animatedView: View?) {
                            visibility = View.GONE
                            alpha = 1F
                        }
                    })
                    .start()
            }
        }
    }

    /**
     * Shows the tip once: the flag is saved before the dialog opens, so later dislikes skip it.
     */
    private fun shouldPromptShakeToBack() {
        val cache = "cache".getSharedPreference()
        val promptShack = cache.getBoolean("SHAKE_BACK", false)
        if (!promptShack) {
            cache.edit { putBoolean("SHAKE_BACK", true) }
            showDialog(QMUIDialog.MessageDialogBuilder(mActivity).setMessage(R.string.shack_to_back)
                    .addAction("Ok", null))
        }
    }


    companion object {
        /**
         * 10 × 60 × 1000 = 600000 ms between searches that hideOrSearch does not force.
         */
        const val ReSearchTime = 10 * 60 * 1000 // 10 min

        fun newInstance(): BrowseFragment {
            return BrowseFragment()
        }
    }

    /**
     * Accuracy changes do not affect shake detection.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }
}
