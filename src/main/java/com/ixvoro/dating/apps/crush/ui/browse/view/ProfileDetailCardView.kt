/*
 * Builds a profile card from one user record: a vertical, paged photo list with an indicator, text
 * rows for name, work, education, location and about-me, a report button, and like/dislike overlay
 * marks. Construction inflates the layout into this view and looks up the children, so it must
 * finish before setUserProfile fills them. After the portrait area is laid out, a one-shot layout
 * listener sizes the content area. While swiping, setLikeDisLikeAlpha fades the overlay marks, and
 * userprofileMode hides them.
 */
package com.ixvoro.dating.apps.crush.ui.browse.view

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.widget.OrientationHelper
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.TextView
import com.ixvoro.dating.apps.crush.R
import com.ixvoro.dating.apps.crush.app.AppHelper
import com.ixvoro.dating.apps.crush.ui.profile.adapter.ProfileHeaderAdapter
import com.ixvoro.dating.apps.crush.ui.profile.model.UserProfileBean
import com.ixvoro.dating.apps.crush.ui.profile.widget.ReportDialog
import com.quavimex.common.ui.recycler.viewpager.ViewPagerLayoutManager
import com.quavimex.common.ui.viewpager.ViewPagerIndicator
import com.quavimex.common.util.AndroidUtils
import com.quavimex.common.util.AndroidVersionUtil
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.layout.QMUILinearLayout
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import kotlin.math.abs

class ProfileDetailCardView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : QMUILinearLayout(context, attrs, defStyleAttr) {

    private lateinit var layoutInflater: LayoutInflater

    private lateinit var mViewPager: RecyclerView
    private lateinit var mViewPagerLayoutManager: ViewPagerLayoutManager
    private var mAdapter: ProfileHeaderAdapter? = null
    internal lateinit var mPortraitLayout: ProfilePortraitLayout
    internal lateinit var mContent: LinearLayout
    private lateinit var mUserName: TextView
    private lateinit var mWork: TextView
    private lateinit var mEdu: TextView
    private lateinit var mLocation: TextView
    private lateinit var mAboutMe: TextView
    private lateinit var mReport: QMUIAlphaImageButton

    private lateinit var mLikeFlag: View
    private lateinit var mDisLikeFlag: View

    /**
     * Stays null until setUserProfile runs, so a report tap before then does nothing.
     */
    internal var userBean: UserProfileBean? = null

    init {
        init(context)
    }

    private fun init(context: Context) {
        layoutInflater = LayoutInflater.from(context)
        // The layout is attached to this view, so the findViewById calls below can find its
        // children.
        layoutInflater.inflate(R.layout.view_profile_detail_card, this, true)
        mViewPager = findViewById(R.id.viewpager)
        mViewPagerLayoutManager =
                ViewPagerLayoutManager(context, OrientationHelper.VERTICAL)
        mViewPager.layoutManager = mViewPagerLayoutManager
        mContent = findViewById(R.id.profile_detail_container)
        mPortraitLayout = findViewById(R.id.portraitlayout)
        mUserName = findViewById(R.id.tv_username)
        mWork = findViewById(R.id.tv_work)
        mEdu = findViewById(R.id.tv_edu)
        mLocation = findViewById(R.id.tv_location)
        mReport = findViewById(R.id.btn_report)
        // The report dialog opens only when AndroidUtils.checkFastClick passes and a user has been
        // set.
        mReport.setOnClickListener { v ->
            if (AndroidUtils.checkFastClick()) {
                userBean?.let { showReport(it) }
            }
        }
        mAboutMe = findViewById(R.id.tv_aboutme)

        mLikeFlag = findViewById(R.id.iv_like)
        mDisLikeFlag = findViewById(R.id.iv_dislike)
    }


    /**
     * Each call builds a new adapter from the user's photos and prompt topics and hides the
     * indicator unless there are at least two items.
     */
    fun setUserProfile(profile: UserProfileBean) {
        userBean = profile
        mAdapter = ProfileHeaderAdapter(context, profile.public_photos, profile.prompt_topic)
        mViewPager.adapter = mAdapter
        findViewById<ViewPagerIndicator>(R.id.indicator).setupWithViewPagerLayoutManager(mViewPagerLayoutManager)
        findViewById<ViewPagerIndicator>(R.id.indicator).visibility =
                if (mAdapter!!.itemCount > 1) View.VISIBLE else View.GONE

        userBean?.let {
            mUserName.text =
                    AppHelper.buildNameAndAgeTitle(it.username, it.birthday, it.gender)
            if (!it.work.isNullOrEmpty()) {
                mWork.text = it.work
                mWork.visibility = View.VISIBLE
            } else {
                mWork.visibility = View.GONE
            }
            if (!it.education.isNullOrEmpty()) {
                mEdu.text = it.education
                mEdu.visibility = View.VISIBLE
            } else {
                mEdu.visibility = View.GONE
            }
            mLocation.text = AppHelper.bulidLocationInfo(it)

            if (!it.about_me.isNullOrEmpty()) {
                mAboutMe.text = it.about_me
                mAboutMe.visibility = View.VISIBLE
            } else {
                mAboutMe.visibility = View.GONE
            }


            // Each call adds a listener, which removes itself the first time the portrait has a
            // non-zero size, so the minimum height is set once per call. For example, a portrait
            // 1080 wide and 1500 high gives 420 plus 20dp, which is 480 px at 3x density.
            mPortraitLayout.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                @SuppressLint("NewApi")
                override fun onGlobalLayout() {
                    if (mPortraitLayout.measuredWidth > 0 && mPortraitLayout.measuredHeight > 0) {
                        if (AndroidVersionUtil.HAS_SDKVERSION_16) {
                            mPortraitLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        } else {
                            mPortraitLayout.viewTreeObserver.removeGlobalOnLayoutListener(this)
                        }
                        // content fills the space below the square portrait, plus a 20dp margin
                        var minH =
                                (mPortraitLayout.height - mPortraitLayout.width) + QMUIDisplayHelper.dp2px(
                                        mPortraitLayout.context,
                                        20
                                )
                        mContent.minimumHeight = minH
                    }
                }
            })
        }
    }


    /**
     * The dialog is given the user's id and name plus two fixed report reasons to choose from.
     */
    private fun showReport(user: UserProfileBean) {
        val reportDialog = ReportDialog(context)
        val reportContents = arrayListOf("Fake Profile Information/Photos", "Advertiser/Spam")
        reportDialog.setProfileUserId(user.usr_id, user.username, reportContents)
        reportDialog.show()
    }

    /**
     * A positive progress sets only the like mark's alpha, and a negative one sets only the
     * dislike mark's alpha, as an absolute value; for example, -0.4 gives the dislike mark 0.4 and
     * leaves the like mark as it was. Only exactly 0 clears both marks.
     */
    fun setLikeDisLikeAlpha(progress: Float) {
        if (progress > 0) {
            mLikeFlag.alpha = progress
        } else if (progress < 0f) {
            mDisLikeFlag.alpha = abs(progress)
        } else {
            mLikeFlag.alpha = 0f
            mDisLikeFlag.alpha = 0f
        }
    }

    /**
     * Hides both marks; later alpha changes still apply to them but cannot be seen.
     */
    fun userprofileMode(){
        mLikeFlag.visibility = View.GONE
        mDisLikeFlag.visibility = View.GONE

    }

}
