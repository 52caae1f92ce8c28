/*
 * Runs a step-by-step profile completion flow. init decides which profile fields still need input
 * and lists them as step keys, backed by at most two pager pages: one shared edit page and one
 * question page. next and prev move an index through the step list, and each move updates the top
 * bar and progress bar through changeTitle and selects a page through switchPage. Answers are
 * gathered in cacheMap, which this class only prefills. updateUserProfile uploads cacheMap when
 * next passes the last step or the done button is tapped, and on success copies the values into
 * the locally stored user data.
 */
package com.ixvoro.dating.apps.crush.ui.perfect

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import android.widget.Button
import com.alibaba.fastjson.JSONObject
import com.ixvoro.dating.apps.crush.R
import com.ixvoro.dating.apps.crush.api.KCallback
import com.ixvoro.dating.apps.crush.base.KFragment
import com.ixvoro.dating.apps.crush.events.ReSearchEvent
import com.ixvoro.dating.apps.crush.events.RefreshMineEvent
import com.quavimex.common.event.BusManager
import com.quavimex.common.util.AndroidUtils
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.util.QMUIViewHelper
import com.vise.xsnow.http.mode.ApiResult
import com.velmenex.velmenexQ.api.RestClient
import com.velmenex.velmenexQ.base.FragmentViewPagerAdapter
import io.github.prototypez.savestate.core.annotation.AutoRestore
import kotlinx.android.synthetic.main.perfect_fragment.*
import me.yokeyword.fragmentation.anim.DefaultNoAnimator
import me.yokeyword.fragmentation.anim.FragmentAnimator

class PerfectFragment : KFragment() {

    /**
     * Pager pages. Index 0 is the edit page when any non-question step exists, and the question
     * page is always added after it.
     */
    private val fragmnets = mutableListOf<Fragment>()

    /**
     * Index into perfects, not into the pager: several steps share the edit page, so the step
     * position and the pager item differ.
     */
    @AutoRestore
    var currentPosition: Int = 0

    companion object {

        const val PERFECT_USERNAME = "username"
        const val PERFECT_GENDER = "gender"
        const val PERFECT_MATCHGENDER = "match_gender"
        const val PERFECT_BIRTHDAY = "birthday"
        const val PERFECT_WORK = "work"
        const val PERFECT_EDUCATION = "education"
        const val PERFECT_QUESTION = "question"
        const val PERFECT_ABOUTME = "about_me"

        fun newInstance() = PerfectFragment()
    }

    private lateinit var leftBtn: QMUIAlphaImageButton
    private lateinit var rightBtn: Button

    /**
     * Ordered step keys to fill. Its size sets the progress bar max, and next treats its last
     * index as the end of the flow.
     */
    private val perfects = arrayListOf<String>()

    /**
     * Values to upload, keyed by the PERFECT_ constants. These keys are the parameter names sent
     * by updateUserProfile and matched in onSuccess.
     */
    @AutoRestore
    var cacheMap: MutableMap<String, String> = mutableMapOf()

    override fun init(savedInstanceState: Bundle?) {
        leftBtn = topbar.addLeftBackImageButton().apply {
            setOnClickListener {
                if (AndroidUtils.checkFastClick()) {
                    prev()
                }
            }
        }

        rightBtn = topbar.addRightTextButton(R.string.topbar_done, QMUIViewHelper.generateViewId()).apply {
            setOnClickListener {
                if (AndroidUtils.checkFastClick()) {
                    updateUserProfile(cacheMap)
                }
            }
        }

        viewpager.setNoScroll(true)

        // Throws if no user data is stored, so this screen needs a loaded user.
        val userInfo = userDataManager.getUserData()!!

        // A match_gender of 0 takes the full path: every field except the question becomes a step
        // and known values are prefilled, so the upload carries the whole profile. Otherwise only
        // empty or zero fields become steps and cacheMap starts empty. For example, with username,
        // gender and match_gender set and only birthday missing, perfects becomes [birthday].
        if (userInfo.match_gender == 0) {
            cacheMap[PERFECT_USERNAME] = userInfo.username
            cacheMap[PERFECT_GENDER] = "${userInfo.gender}"
            cacheMap[PERFECT_MATCHGENDER] = "${userInfo.match_gender}"
            if (!userInfo.birthday.isNullOrEmpty())
                cacheMap[PERFECT_BIRTHDAY] = userInfo.birthday
            if (!userInfo.work.isNullOrEmpty())
                cacheMap[PERFECT_WORK] = userInfo.work
            if (!userInfo.education.isNullOrEmpty())
                cacheMap[PERFECT_EDUCATION] = userInfo.education
            if (!userInfo.about_me.isNullOrEmpty())
                cacheMap[PERFECT_ABOUTME] = userInfo.about_me

            //all data need
            perfects.add(PERFECT_USERNAME)
            perfects.add(PERFECT_GENDER)
            perfects.add(PERFECT_MATCHGENDER)
            perfects.add(PERFECT_BIRTHDAY)
            perfects.add(PERFECT_WORK)
            perfects.add(PERFECT_EDUCATION)
            perfects.add(PERFECT_ABOUTME)
        } else {
            if (userInfo.username.isNullOrEmpty()) perfects.add(PERFECT_USERNAME)
            if (userInfo.gender == 0) perfects.add(PERFECT_GENDER)
            if (userInfo.match_gender == 0) perfects.add(PERFECT_MATCHGENDER)
            if (userInfo.birthday.isNullOrEmpty()) perfects.add(PERFECT_BIRTHDAY)
            if (userInfo.work.isNullOrEmpty()) perfects.add(PERFECT_WORK)
            if (userInfo.education.isNullOrEmpty()) perfects.add(PERFECT_EDUCATION)
            if (userInfo.about_me.isNullOrEmpty()) perfects.add(PERFECT_ABOUTME)
        }

        // One edit page serves every non-question step.
        if (perfects.isNotEmpty()) {
            fragmnets.add(PerfectEditFragment.newInstance())
        }

        // The question step applies only when the stored gender is 2 and no question is saved. It
        // is added last, so it is always the final step.
        if (userInfo.gender == 2) {
            if (userInfo.my_question.isNullOrEmpty()) {
                perfects.add(PERFECT_QUESTION)
                fragmnets.add(PerfectQuestionFragment.newInstance())
            }
        }

        // With nothing to fill in, the screen closes before the adapter is set.
        if (fragmnets.size <= 0) {
            // no update, back last page
            finish()
            return
        }

        changeTitle()
        progress.max = perfects.size
        // Keeping every page alive preserves the edit page's state while the question page is
        // shown.
        viewpager.offscreenPageLimit = fragmnets.size
        viewpager.adapter = FragmentViewPagerAdapter(childFragmentManager, fragmnets)

    }

    /**
     * Steps past the last index are clamped back and upload cacheMap instead of moving. For
     * example, with three steps, position 2 becomes 3, exceeds maxIndex 2, resets to 2 and calls
     * updateUserProfile. Returns whether the pager page changed.
     */
    fun next(): Boolean {
        currentPosition++
        val maxIndex = perfects.size - 1
        if (currentPosition > maxIndex) {
            currentPosition = maxIndex
            updateUserProfile(cacheMap)
        }
        changeTitle()
        return switchPage()
    }

    /**
     * Never goes below 0. Returns whether the pager page changed.
     */
    fun prev(): Boolean {
        currentPosition--
        if (currentPosition < 0) {
            currentPosition = 0
        }
        changeTitle()
        return switchPage()
    }


    private fun switchPage(): Boolean {
        // The question step maps to pager item 1; every other step maps to item 0.
        val pageIndex = if (currentPerfectName == PERFECT_QUESTION) 1 else 0
        var isSwitched = false
        if (viewpager.currentItem != pageIndex) {
            isSwitched = true
            viewpager.setCurrentItem(pageIndex, true)
            hideSoftInput()
        }

        // Runs even when the page did not change, because moving between two edit steps keeps item
        // 0 and only the edit page's content must follow the new step.
        if (fragmnets[viewpager.currentItem] is PerfectEditFragment) {
            (fragmnets[viewpager.currentItem] as PerfectEditFragment).changeView()
        }
        return isSwitched
    }

    /**
     * Progress is 1-based: position 0 shows 1 of perfects.size. The back button is hidden on the
     * first step, and the done button shows only on the question step.
     */
    private fun changeTitle() {
        progress.progress = currentPosition + 1
        rightBtn.visibility = View.INVISIBLE
        leftBtn.visibility = if (currentPosition == 0) View.INVISIBLE else View.VISIBLE
        when (currentPerfectName) {
            PERFECT_USERNAME -> topbar.setTitle("Username")
            PERFECT_GENDER -> topbar.setTitle("I'm a")
            PERFECT_MATCHGENDER -> topbar.setTitle("I'm interested in")
            PERFECT_BIRTHDAY -> topbar.setTitle("My birthday")
            PERFECT_WORK -> topbar.setTitle("Work")
            PERFECT_EDUCATION -> topbar.setTitle("School")
            PERFECT_QUESTION -> {
                topbar.setTitle("Truth Or Dare!")
                rightBtn.visibility = View.VISIBLE
            }
            PERFECT_ABOUTME -> topbar.setTitle("About me?")
        }
    }

    /**
     * Step key at currentPosition. next and prev keep the index within 0 to perfects.size - 1.
     */
    val currentPerfectName: String
        get() = perfects[currentPosition]


    /**
     * Adds or drops the question step and its page when a gender is picked. Choosing man removes
     * the step, any cached answer, and the page at index 1 when two pages exist. Otherwise the
     * step is appended once, and the question page is added if the pager lacks a second page.
     */
    fun setGenderIsMan(isMan: Boolean) {
        if (isMan) {
            if (perfects.contains(PERFECT_QUESTION)) {
                perfects.remove(PERFECT_QUESTION)
                if (cacheMap.containsKey(PERFECT_QUESTION))
                    cacheMap.remove(PERFECT_QUESTION)
            }
            // Index 1 is taken as the question page, since init and the branch below add it only
            // after the edit page.
            if (fragmnets.size == 2) {
                fragmnets.removeAt(1)
            }

            viewpager.adapter!!.notifyDataSetChanged()

        } else {
            if (!perfects.contains(PERFECT_QUESTION))
                perfects.add(PERFECT_QUESTION)
        }

        if (progress.max != perfects.size) {
            progress.max = perfects.size
            progress.progress = progress.progress
        }
        if (!isMan && fragmnets.size != 2) {
            fragmnets.add(PerfectQuestionFragment.newInstance())
            viewpager.adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * An empty map skips the request and just pops. Otherwise a loading dialog shows, the request
     * is registered through addAutoCancelStacks, and onComplete hides the dialog and pops.
     */
    fun updateUserProfile(paramMap: MutableMap<String, String>) {
        if (paramMap.isEmpty()) {
            back()
            return
        }
        showLoadingDialog()
        addAutoCancelStacks(
                RestClient.getInstance()
                        .userUpdate(paramMap, object : KCallback<JSONObject>() {
                            override fun onComplete() {
                                super.onComplete()
                                dismissLoadingDialog()
                                back()
                            }

                            // Copies only the keys present in paramMap into the stored user data,
                            // parsing the gender values as ints. It then saves the data and posts
                            // events so other screens refresh the profile and search results.
                            override fun onSuccess(data: ApiResult<JSONObject>?) {
                                val userData = userDataManager.getUserData()
                                for ((key, value) in paramMap) {
                                    when (key) {
                                        PERFECT_USERNAME -> userData.username = value
                                        PERFECT_GENDER -> userData.gender = value.toInt()
                                        PERFECT_MATCHGENDER -> userData.match_gender = value.toInt()
                                        PERFECT_BIRTHDAY -> userData.birthday = value
                                        PERFECT_WORK -> userData.work = value
                                        PERFECT_EDUCATION -> userData.education = value
                                        PERFECT_QUESTION -> userData.my_question = value
                                        PERFECT_ABOUTME -> userData.about_me = value
                                    }
                                }

                                userDataManager.update()
                                BusManager.getBus().post(RefreshMineEvent())
                                BusManager.getBus().post(ReSearchEvent())
                            }

                            // Only shows the server's message; stored user data stays unchanged.
                            override fun onFail(code: Int, message: String?) {
                                toastMessage(message)
                            }

                        }))
    }

    /**
     * Always consumes back. On a later step it goes to the previous one; on the first step it does
     * nothing, so the system back never leaves this flow.
     */
    override fun onBackPressedSupport(): Boolean {
        if (currentPosition > 0)
            prev()
        return true
    }

    override fun getLayoutId(): Int = R.layout.perfect_fragment

    override fun onCreateFragmentAnimator(): FragmentAnimator {
        return DefaultNoAnimator()
    }

    private fun back() {
        this.pop()
    }

}
