/*
 * Runs one step of a multi-step profile form inside a PerfectFragment parent, choosing what to
 * show from the parent's currentPerfectName. Text steps (username, work, education, about_me) use
 * the edit field, and choice steps (gender, match_gender, birthday) use the tappable text view
 * plus a bottom-sheet picker. Every answer goes into the parent's shared cacheMap, so changeView
 * can prefill a step when the user revisits it. Text answers are saved in shouldGotoNextPage
 * before the parent's next() is called, while picker answers are saved straight away in their
 * selection callbacks. init must run first because all other code reads mParentFragment.
 */
package com.ixvoro.dating.apps.crush.ui.perfect

import android.animation.ValueAnimator
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import com.ixvoro.dating.apps.crush.R
import com.ixvoro.dating.apps.crush.app.AppHelper
import com.ixvoro.dating.apps.crush.app.ReadDataUtil
import com.ixvoro.dating.apps.crush.base.KFragment
import com.ixvoro.dating.apps.crush.ui.profile.widget.KSelectBirthdayBottomSheetBuilder
import com.ixvoro.dating.apps.crush.ui.profile.widget.KSelectSingleBottomSheetBuilder
import com.ixvoro.dating.apps.crush.ui.profile.widget.onSelectSingleistener
import com.quavimex.common.ext.getDate
import com.quavimex.common.ext.getTimestamp
import com.quavimex.common.ui.dialog.KBottomSheet
import com.quavimex.common.ui.pickerview.listener.OnTimeSelectListener
import com.quavimex.common.util.AndroidUtils
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import kotlinx.android.synthetic.main.perfect_edit_fragment.*
import java.util.Calendar
import java.util.Date

class PerfectEditFragment : KFragment(), OnTimeSelectListener {


    companion object {
        fun newInstance(): PerfectEditFragment {
            return PerfectEditFragment()
        }
    }

    /**
     * Assigned in init by casting parentFragment, so this fragment only works as a child of
     * PerfectFragment; otherwise the cast throws ClassCastException.
     */
    private lateinit var mParentFragment: PerfectFragment


    override fun getLayoutId(): Int {
        return R.layout.perfect_edit_fragment
    }

    override fun openEditMode(): Boolean {
        return true
    }

    override fun init(savedInstanceState: Bundle?) {
        // Done before changeView and the listeners, since they all read the current step name and
        // the cache from the parent.
        mParentFragment = parentFragment as PerfectFragment

        changeView()

        // Clicks are ignored when they come too fast after one another
        btn_continue.setOnClickListener {
            if (AndroidUtils.checkFastClick()) {
                shouldGotoNextPage()
            }
        }

        // The text view is only visible on choice steps, so a tap reopens the picker for the
        // current step; on any other step name the tap does nothing.
        textview.setOnClickListener {
            if (AndroidUtils.checkFastClick()) {
                when (mParentFragment.currentPerfectName) {
                    "gender" -> {
                        buildGenderDialog("gender").show()
                    }
                    "match_gender" -> {
                        buildGenderDialog("match_gender").show()
                    }
                    "birthday" -> {
                        mBirthdayDialog.show()
                    }
                }
            }
        }

        // Only the username step checks the input on each keystroke; the other text steps keep the
        // enabled state that changeView gave the button.
        edittext.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                when (mParentFragment.currentPerfectName) {
                    "username" -> {
                        btn_continue.isEnabled = AppHelper.checkFirstName(s?.toString())
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

        })
    }

    /**
     * A username is always stored, even an empty one, because the watcher already keeps the button
     * disabled for invalid names. Empty optional fields are skipped, so a value cached earlier
     * stays in the map if the user clears the field. Choice steps are not handled here because
     * their pickers already wrote to the cache. next() is called in every case.
     */
    fun shouldGotoNextPage() {
        val text = edittext.text.toString()
        when (mParentFragment.currentPerfectName) {
            "username" -> {
                mParentFragment.cacheMap.put("username", text)
            }
            "work" -> {
                if (text.isNotEmpty()) {
                    mParentFragment.cacheMap.put("work", text)
                }
            }
            "education" -> {
                if (text.isNotEmpty()) {
                    mParentFragment.cacheMap.put("education", text)
                }
            }
            "about_me" -> {
                if (text.isNotEmpty()) {
                    mParentFragment.cacheMap.put("about_me", text)
                }
            }
        }

        mParentFragment.next()
    }


    /**
     * Returns null whether the map is empty or just lacks the key, so callers can choose between
     * prefilling and resetting the field.
     */
    private fun getEditCacheText(type: String): String? {
        if (!mParentFragment.cacheMap.isEmpty()) {
            if (mParentFragment.cacheMap.containsKey(type)) {
                return mParentFragment.cacheMap[type]
            }
        }
        return null
    }

    /**
     * Does nothing once the fragment is detached, since the synthetic views are gone. It resets
     * the edit field to one centred line first because the about_me branch switches it to
     * multi-line, left-aligned text. Each branch then sets visibility, hint, prefill text, button
     * state and the soft keyboard.
     */
    fun changeView() {
        if (!isAdded) return
        edittext.setSingleLine()
        edittext.gravity = Gravity.CENTER
        when (mParentFragment.currentPerfectName) {
            "username" -> {
                edittext.hint = "Username"
                animChangeHeight(false)
                val editCacheText = getEditCacheText("username")
                if (editCacheText != null) {
                    edittext.setText(editCacheText)
                    // Puts the cursor at the end of the restored text.
                    edittext.setSelection(editCacheText.length)
                    btn_continue.isEnabled = AppHelper.checkFirstName(editCacheText)
                } else {
                    btn_continue.isEnabled = false
                    edittext.setText("")
                }

                edittext.visibility = View.VISIBLE

                textview.visibility = View.GONE

                showSoftInput(edittext)
            }
            "work" -> {
                animChangeHeight(false)
                edittext.setHint(R.string.current_work)
                edittext.visibility = View.VISIBLE
                textview.visibility = View.GONE
                // Work, education and about_me are optional, so continuing with an empty field is
                // allowed.
                btn_continue.isEnabled = true

                val editCacheText = getEditCacheText("work")
                if (editCacheText != null) {
                    edittext.setText(editCacheText)
                    edittext.setSelection(editCacheText.length)
                } else {
                    edittext.setText("")
                }

                showSoftInput(edittext)
            }
            "education" -> {
                animChangeHeight(false)
                edittext.setHint(R.string.current_school)
                edittext.visibility = View.VISIBLE
                textview.visibility = View.GONE
                btn_continue.isEnabled = true

                val editCacheText = getEditCacheText("education")
                if (editCacheText != null) {
                    edittext.setText(editCacheText)
                    edittext.setSelection(editCacheText.length)
                } else {
                    edittext.setText("")
                }

                showSoftInput(edittext)

            }
            "about_me" -> {
                // Only this step grows the field to the tall 200dp size; the other text steps
                // animate back to 55dp.
                animChangeHeight(true)
                edittext.setSingleLine(false)
                btn_continue.isEnabled = true
                edittext.visibility = View.VISIBLE

                textview.visibility = View.GONE

                edittext.gravity = Gravity.LEFT
                edittext.minHeight = QMUIDisplayHelper.dp2px(mActivity, 500)
                edittext.requestLayout()

                edittext.setHint(R.string.aboutme_hit)

                val editCacheText = getEditCacheText("about_me")
                if (editCacheText != null) {
                    edittext.setText(editCacheText)
                    edittext.setSelection(editCacheText.length)
                } else {
                    edittext.setText("")
                }

                showSoftInput(edittext)
            }
            "gender" -> {
                textview.hint = "Gender"
                edittext.visibility = View.GONE
                textview.visibility = View.VISIBLE
                val editCacheText = getEditCacheText("gender")
                if (editCacheText != null) {
                    // The cached gender is the picker entry's key as a string; it is parsed to Int
                    // to look up the display label, and a non-numeric value would throw
                    // NumberFormatException.
                    textview.text = AppHelper.getSelectDatasItem(mActivity, editCacheText.toInt(), "Gender.json")
                    btn_continue.isEnabled = true
                } else {
                    btn_continue.isEnabled = false
                    textview.text = ""
                }


                hideSoftInput()


                // The picker opens as soon as the step is shown. A new dialog is built each time
                // so its preselection matches the current cache.
                buildGenderDialog("gender").show()
            }
            "match_gender" -> {
                textview.hint = "Match Gender"
                edittext.visibility = View.GONE
                textview.visibility = View.VISIBLE
                val editCacheText = getEditCacheText("match_gender")
                if (editCacheText != null) {
                    textview.text = AppHelper.getSelectDatasItem(mActivity, editCacheText.toInt(), "MatchGender.json")
                    btn_continue.isEnabled = true
                } else {
                    btn_continue.isEnabled = false
                    textview.text = ""
                }


                hideSoftInput()


                buildGenderDialog("match_gender").show()
            }
            "birthday" -> {
                animChangeHeight(false)
                textview.hint = "Birthday"
                edittext.visibility = View.GONE
                textview.visibility = View.VISIBLE
                val editCacheText = getEditCacheText("birthday")
                if (editCacheText != null) {
                    // The cache keeps yyyy-MM-dd while the screen shows MM/dd/yyyy, so
                    // "1994-03-07" is displayed as "03/07/1994".
                    textview.text = getTimestamp(getDate(editCacheText, "yyyy-MM-dd"), "MM/dd/yyyy")
                    btn_continue.isEnabled = true
                } else {
                    btn_continue.isEnabled = false
                    textview.text = ""
                }


                hideSoftInput()

                // This reuses the lazily built dialog, so its starting date is whatever the cache
                // held when it was first shown.
                mBirthdayDialog.show()

            }
        }
    }

    /**
     * Animates the edit field's layout height over 300 ms from its measured height to 200dp (big)
     * or 55dp. It skips the animation when the field is already that height. Each frame checks for
     * a null view because the view can be destroyed while the animation is running.
     */
    private fun animChangeHeight(big: Boolean) {
       if(edittext == null){
           return
       }
        val viewHeight = if (big) {
            QMUIDisplayHelper.dpToPx(200)
        } else {
            QMUIDisplayHelper.dpToPx(55)
        }


        // The measured height is 0 before the first layout pass, so the first call always
        // animates, starting from 0.
        if (edittext.height == viewHeight) {
            return
        }

        ValueAnimator.ofInt(edittext.height, viewHeight).apply {
            addUpdateListener {
                if (edittext == null) return@addUpdateListener
                val layoutParams = edittext.layoutParams
                // animatedValue is an Any, so it is turned into an Int by way of its string form.
                layoutParams.height = it.animatedValue.toString().toInt()
                edittext.requestLayout()
            }
            duration = 300
            start()
        }
    }


    /**
     * Built on first use and reused for every later show, both from changeView and from taps on
     * the text view.
     */
    val mBirthdayDialog by lazy { buildBirthdayDialog() }

    /**
     * Called by the birthday bottom sheet. A null date would fail at the !! assertion. The date is
     * stored as yyyy-MM-dd for the cache and shown as MM/dd/yyyy, and choosing a date enables
     * continue.
     */
    override fun onTimeSelect(date: Date?) {
        val timestamp = getTimestamp(date!!, "yyyy-MM-dd")
        mParentFragment.cacheMap.put("birthday", timestamp)
        textview.text = getTimestamp(date, "MM/dd/yyyy")
        btn_continue.isEnabled = true
    }


    /**
     * Preselects the cached birthday, or else today's date moved back 30 years. The allowed range
     * runs from today's month and day 80 years ago to the same month and day 18 years ago. For a
     * current year Y, that is Y−80 through Y−18.
     */
    private fun buildBirthdayDialog(): KBottomSheet {

        val selectedDate = Calendar.getInstance()
        if (mParentFragment.cacheMap.containsKey("birthday")) {
            selectedDate.time = getDate(mParentFragment.cacheMap["birthday"]!!, "yyyy-MM-dd")
        } else {
            selectedDate.time = Date()
            selectedDate.set(Calendar.YEAR, selectedDate.get(Calendar.YEAR) - 30)
        }

        val startDate = Calendar.getInstance()
        startDate.time = Date()
        // The index-set operator calls Calendar.set(year, month, day), changing only the year.
        startDate[startDate.get(Calendar.YEAR) - 80, startDate.get(Calendar.MONTH)] = startDate.get(Calendar.DAY_OF_MONTH)

        val endDate = Calendar.getInstance()
        endDate.time = Date()
        endDate[endDate.get(Calendar.YEAR) - 18, endDate.get(Calendar.MONTH)] = endDate.get(Calendar.DAY_OF_MONTH)

        return KSelectBirthdayBottomSheetBuilder(mActivity, this@PerfectEditFragment)
                .setDate(selectedDate)
                .setRangDate(startDate, endDate)
                .build()
    }


    /**
     * Loads the options from Gender.json or MatchGender.json as key-to-label entries and
     * preselects the entry whose key matches the cached value. When nothing matches, gender falls
     * back to the first entry. For match_gender, an own gender of 1 selects the second entry and
     * any other value selects the first, so that file needs at least two entries.
     */
    fun buildGenderDialog(type: String): KBottomSheet {
        val datas: List<Map.Entry<String, Any>>
        var selectItem: Map.Entry<String, Any>? = null
        if (type == "gender") {
            datas = ReadDataUtil.getInstance().getDataList(mActivity, "Gender.json")
            if (mParentFragment.cacheMap.containsKey("gender")) {
                selectItem = datas.find { it.key == mParentFragment.cacheMap["gender"] }
            }

            if (selectItem == null) {
                selectItem = datas[0]
            }

        } else {
            datas = ReadDataUtil.getInstance().getDataList(mActivity, "MatchGender.json")
            if (mParentFragment.cacheMap.containsKey("match_gender")) {
                selectItem = datas.find { it.key == mParentFragment.cacheMap["match_gender"] }
            }
            if (selectItem == null) {
                val gender = run {
                    if (mParentFragment.cacheMap.containsKey("gender")) {
                        // A gender picked in this form takes priority over the gender stored in
                        // the user's saved data.
                        mParentFragment.cacheMap["gender"]!!.toInt()
                    } else {
                        getUserDataManager().userData.gender
                    }
                }
                selectItem = if (gender == 1) {
                    datas[1]
                } else {
                    datas[0]
                }
            }
        }

        // On selection, the entry's label is shown, continue is enabled and the entry's key is
        // cached. For the gender step, the parent is also told whether the key equals 1 through
        // setGenderIsMan.
        return KSelectSingleBottomSheetBuilder(mActivity).setData(datas).setSelectItem(selectItem).setSelectSingleistener(object : onSelectSingleistener {
            override fun select(value: Map.Entry<String, Any>) {
                textview.text = value.value.toString()
                btn_continue.isEnabled = true

                if (type == "gender") {
                    mParentFragment.cacheMap.put("gender", value.key)
                    mParentFragment.setGenderIsMan(value.key.toInt() == 1)
                } else {
                    mParentFragment.cacheMap.put("match_gender", value.key)
                }
            }

        }).build()
    }
}
