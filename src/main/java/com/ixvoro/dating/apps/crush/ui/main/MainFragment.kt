/*
 * Hosts the profile, browse and matches pages in a swipeable pager tied to an icon tab strip, and
 * remembers the selected page across state restore. On setup it gives the user id to analytics and
 * checks the stored user data: if required fields are missing it opens the completion screen,
 * otherwise it asks for a photo. The photo prompt comes back on later visibility while the user
 * has no public or private photos and no upload is running. Picked photos go to the activity's
 * avatar update, and fragment results are passed to the selected page.
 */
package com.ixvoro.dating.apps.crush.ui.main

import android.os.Bundle
import android.support.v4.view.ViewPager
import com.ixvoro.dating.apps.crush.R
import com.ixvoro.dating.apps.crush.activities.MainActivity
import com.ixvoro.dating.apps.crush.app.showDialog
import com.ixvoro.dating.apps.crush.app.showPermissionDeniedDialog
import com.ixvoro.dating.apps.crush.base.KFragment
import com.ixvoro.dating.apps.crush.events.RefreshMineEvent
import com.ixvoro.dating.apps.crush.ui.browse.BrowseFragment
import com.ixvoro.dating.apps.crush.ui.matches.MatchesFragment
import com.ixvoro.dating.apps.crush.ui.perfect.PerfectFragment
import com.ixvoro.dating.apps.crush.ui.profile.ProfileFragment
import com.ixvoro.dating.apps.crush.widget.MainTabStrip
import com.flurry.android.FlurryAgent
import com.quavimex.common.event.BusManager
import com.quavimex.common.imagepicker.entity.LocalMedia
import com.quavimex.common.permission.Permission
import com.quavimex.common.photo.PhotoManager
import com.quavimex.common.photo.PhotoResultListener
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.velmenex.velmenexQ.base.FragmentViewPagerAdapter
import io.github.prototypez.savestate.core.annotation.AutoRestore
import kotlinx.android.synthetic.main.main_fragment.*
import me.yokeyword.fragmentation.SupportFragment

class MainFragment : KFragment(), PhotoResultListener {
    /**
     * Order must match the tab order added in init, because a pager position is used directly as
     * an index here when results are passed on.
     */
    private lateinit var fragmentList: List<SupportFragment>

    /**
     * Set to false at the end of init, so the first onSupportVisible after setup skips the photo
     * check that init already made. Later visibilities do repeat it.
     */
    private var init = false

    //Flag to indicate if we are uploading an avatar.
    private var uploadAvatar = false

    override fun getLayoutId(): Int = R.layout.main_fragment

    /**
     * Defaults to 1, so a fresh screen opens on the browse page. It is restored after recreation
     * and then reapplied by setCurrentItem in init.
     */
    @AutoRestore
    var pagePosition: Int = 1

    companion object {
        fun newInstance(): MainFragment = MainFragment()

    }


    override fun init(savedInstanceState: Bundle?) {
        statusBar.setBackgroundResource(R.color.white)
        fragmentList = arrayListOf<KFragment>(
            ProfileFragment.newInstance(),
            BrowseFragment.newInstance(),
            MatchesFragment.newInstance()
        )
        vp_content.adapter = FragmentViewPagerAdapter(childFragmentManager, fragmentList)
        // With three pages, a limit of 3 keeps every page alive, so switching tabs never recreates
        // a page.
        vp_content.offscreenPageLimit = 3
        tabStrip
            .addTab(MainTabStrip.Tab(R.drawable.main_tab_ic_profile))
            .addTab(MainTabStrip.Tab(R.drawable.main_tab_ic_recs))
            .addTab(MainTabStrip.Tab(R.drawable.main_tab_ic_matches))

        tabStrip.setupWithViewPager(vp_content)
        tabStrip.setOnTabClickListener { tabPosition -> vp_content.setCurrentItem(tabPosition, true) }


        vp_content.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                pagePosition = position
            }

        })
        // Must run after the listener is attached. Jumping to the restored page fires
        // onPageSelected, which writes the same value back.
        vp_content.setCurrentItem(pagePosition)
        val bean = userDataManager.userData
        //记录用户id
        FlurryAgent.setReportLocation(true)
        FlurryAgent.setUserId(bean.usr_id.toString())
        //要求用户先完善信息
        if (bean.username.isNullOrEmpty() || bean.gender == 0 || bean.match_gender == 0) {
            mActivity.start(PerfectFragment.newInstance())
        } else {
            if (bean.birthday.isNullOrEmpty()) {
                mActivity.start(PerfectFragment.newInstance())
            } else {
                if (bean.work.isNullOrEmpty()) {
                    mActivity.start(PerfectFragment.newInstance())
                } else if (bean.education.isNullOrEmpty()) {
                    mActivity.start(PerfectFragment.newInstance())
                } else if (bean.gender == 2) {
                    //如果自我介绍的问题没有回答就让用户回答
                    if (bean.my_question.isNullOrEmpty()) {
                        mActivity.start(PerfectFragment.newInstance())
                    } else {
                        shouldUploadAvatar()
                    }
                } else {
                    shouldUploadAvatar()
                }

            }
        }
        init = false

    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        if (init) {
            shouldUploadAvatar()
        }
        init = true
    }

    private fun shouldUploadAvatar() {
        val user = userDataManager.userData
        // Prompts only when no upload is running and both photo lists are null or empty. A user
        // with even one private photo is never asked.
        if (!uploadAvatar
            && user.public_photos.isNullOrEmpty()
            && user.private_photos.isNullOrEmpty()
        ) {
            // The dialog is built once and kept in mUploadDialog. Later calls just show it again.
            // Both actions report back to this fragment through PhotoResultListener.
            if (mUploadDialog == null) {
                mUploadDialog = showDialog(QMUIDialog.MessageDialogBuilder(mActivity)
                    .setTitle(R.string.upload_a_public_photo)
                    .setMessage(R.string.upload_a_public_photo_description)
                    .addAction(R.string.take_photo) { _, _ ->
                        PhotoManager.getInstance()
                            .takePhoto(mActivity, crop = false, listener = this)
                    }
                    .addAction(R.string.camera_roll) { _, _ ->
                        PhotoManager.getInstance()
                            .cameraRoll(mActivity, crop = false, listener = this)
                    })
            } else {
                mUploadDialog?.show()
            }

        }
    }
    //When update this user's avatar.
    override fun onUpdatePhoto(pics: MutableList<LocalMedia>?) {
        //Set flag
        uploadAvatar = true
        (mActivity as MainActivity).updateAvatar(pics!!.get(0).uploadPath, {
            BusManager.getBus().post(RefreshMineEvent())
        }) {
            // Clearing the flag in this trailing callback lets a later visibility check show the
            // prompt again.
            uploadAvatar = false
        }
    }

    override fun onRequestPermissionFail(permission: Permission?) {
        mActivity.showPermissionDeniedDialog(permission)
    }

    fun selectTab(index: Int) {
        // Uses a safe call because the synthetic view is null when the fragment's view does not
        // exist.
        vp_content?.setCurrentItem(index)
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        //使用这个方法移交到当前fragment上的fragment里面
        fragmentList[pagePosition].onFragmentResult(requestCode, resultCode, data)
    }

    private var mUploadDialog: QMUIDialog? = null


}
