/*
 * Builds the profile screen: a header with the avatar, the name and age line, and the FAQ and
 * settings buttons, followed by a list of setting cells that open other screens. The header and
 * cells are created in init; updateUI then fills them from the shared user data and runs again
 * whenever a RefreshMineEvent arrives on the bus. The birthday and gender edits change the local
 * user data and the header right away, then send the changed field to the server through
 * updateProfileData. The fragment registers on the bus in init and unregisters in onDestroyView,
 * so those two calls must stay paired.
 */
package com.ixvoro.dating.apps.crush.ui.profile

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.alibaba.fastjson.JSONObject
import com.ixvoro.dating.apps.crush.R
import com.ixvoro.dating.apps.crush.api.KCallback
import com.ixvoro.dating.apps.crush.app.AppHelper
import com.ixvoro.dating.apps.crush.base.KFragment
import com.ixvoro.dating.apps.crush.activities.WebActivity
import com.ixvoro.dating.apps.crush.events.ReSearchEvent
import com.ixvoro.dating.apps.crush.events.RefreshMineEvent
import com.ixvoro.dating.apps.crush.ui.answer.MyAnswerFragment
import com.ixvoro.dating.apps.crush.ui.profile.model.ProfileCellModel
import com.ixvoro.dating.apps.crush.ui.profile.widget.KSelectBirthdayBottomSheetBuilder
import com.ixvoro.dating.apps.crush.ui.setting.SettingsFragment
import com.facebook.drawee.view.SimpleDraweeView
import com.quavimex.common.event.BusManager
import com.quavimex.common.event.Subscribe
import com.quavimex.common.ext.getDate
import com.quavimex.common.ext.getTimestamp
import com.quavimex.common.ext.setImageUriAndDefImage
import com.quavimex.common.ui.adapter.CommonAdapter
import com.quavimex.common.ui.adapter.base.ViewHolder
import com.quavimex.common.ui.adapter.listener.SimpleOnItemClickListener
import com.quavimex.common.ui.dialog.KBottomSheet
import com.quavimex.common.ui.pickerview.listener.OnTimeSelectListener
import com.quavimex.common.util.AndroidUtils
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.vise.xsnow.http.mode.ApiResult
import com.velmenex.velmenexQ.api.RestClient
import com.yqritc.recyclerviewflexibledivider.FlexibleDividerDecoration
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration

import java.util.Calendar
import java.util.Date

class ProfileFragment: KFragment(), OnTimeSelectListener{
    companion object {
        fun newInstance(): ProfileFragment {
            return ProfileFragment()
        }
    }

    private var mAvatarView: SimpleDraweeView? = null
    private var mUserInfo: TextView? = null
    private lateinit var recyclerAdapter: CommonAdapter<ProfileCellModel>
    /**
     * Built lazily on the first birthday tap, so the initial date shown is read from the user data
     * only once.
     */
    private val mBirthdayDialog: KBottomSheet by lazy { buildBirthdayDialog() }

    /**
     * Called by the birthday picker. It stores the date as a yyyy-MM-dd string on the local user
     * data and updates the header text before the server call, so the screen shows the new age
     * even if the request has not finished.
     */
    override fun onTimeSelect(date: Date?) {
        val timestamp = date!!.getTimestamp("yyyy-MM-dd")
        val userData = getUserDataManager().userData
        userData.birthday = timestamp
        mUserInfo?.text = AppHelper.buildNameAndAgeTitle(userData.username, userData.birthday, userData.gender)

        updateProfileData(mutableMapOf("birthday" to userData.birthday))
    }

    override fun init(savedInstanceState: Bundle?) {
        // Registration must happen before events can reach updateUI(RefreshMineEvent).
        // initProfileData has to run before updateUI, because it assigns mAvatarView and
        // mUserInfo; until then updateUI's safe calls do nothing.
        BusManager.getBus().register(this)
        initProfileData()
        updateUI()
    }

    override fun getLayoutId(): Int {
        return R.layout.profile_fragment
    }

    private fun initProfileData() {

        // The background drawables split the cells into two groups, each going from a top piece
        // through middle pieces to a bottom piece. The first group runs from my answer to view my
        // profile, and the second from gender to school.
        val list = arrayListOf<ProfileCellModel>()
        list.add(ProfileCellModel(getString(R.string.my_answer), R.drawable.cell_top_android))
        val userData = getUserDataManager().userData
        // The question cell appears only for gender 2 and always sits at index 1, right after the
        // answer cell; onFragmentResult relies on that index when the gender changes.
        if (userData.gender == 2) {
            list.add(ProfileCellModel(getString(R.string.my_question), R.drawable.cell_middle_android))
        }
        list.add(ProfileCellModel(getString(R.string.manage_photos), R.drawable.cell_middle_android))
        list.add(ProfileCellModel(getString(R.string.view_my_profile), R.drawable.cell_bottom_android))
        list.add(ProfileCellModel(getString(R.string.profile_my_gender), R.drawable.cell_top_android))
        list.add(ProfileCellModel(getString(R.string.about_me), R.drawable.cell_middle_android))
        list.add(ProfileCellModel(getString(R.string.birthday), R.drawable.cell_middle_android))
        list.add(ProfileCellModel(getString(R.string.work), R.drawable.cell_middle_android))
        list.add(ProfileCellModel(getString(R.string.school), R.drawable.cell_bottom_android))

        val recyclerView = this.view!!.findViewById<RecyclerView>(R.id.recycler)
        recyclerView.layoutManager = LinearLayoutManager(mActivity)

        //添加头部
        val view = LayoutInflater.from(mActivity).inflate(R.layout.recycler_profile_header, null)
        mAvatarView = view.findViewById(R.id.iv_avatar)
        mUserInfo = view.findViewById(R.id.tv_user)
        //头像
        mAvatarView!!.setOnClickListener {
            //管理头像
            if (AndroidUtils.checkFastClick()) {
                mActivity.start(ManagePhotosFragment.newInstance())
            }

        }
        //常见问题
        view.findViewById<View>(R.id.btn_faq).setOnClickListener {
            //常见问题
            if (AndroidUtils.checkFastClick()) {
                WebActivity.startWeb(mActivity, "https:/www.sample-host.example/faq.html")
            }
        }
        //设置
        view.findViewById<View>(R.id.btn_setting).setOnClickListener {
            //设置
            if (AndroidUtils.checkFastClick()) {
                mActivity.start(SettingsFragment.newInstance())
            }
        }

        // Each cell only binds its title text and its group background; all behaviour comes from
        // the item click listener below.
        recyclerAdapter = object : CommonAdapter<ProfileCellModel>(mActivity, R.layout.recycler_item_profile_cell, list) {
            override fun convert(holder: ViewHolder, data: ProfileCellModel, position: Int) {
                val tvTitle = holder.getView<TextView>(R.id.tv_cell_title)
                tvTitle.text = data.title
                tvTitle.setBackgroundResource(data.background)
            }

        }
        recyclerAdapter.setOnItemClickListener(object : SimpleOnItemClickListener() {
            override fun onItemClick(view: View, holder: ViewHolder, position: Int) {
                // Cells are dispatched by comparing their title with string resources, so every
                // cell title must be distinct.
                val title = recyclerAdapter.getItem(position).title
                if (title == getString(R.string.my_answer)) {
                    mActivity.start(MyAnswerFragment.newInstance())
                } else if (title == getString(R.string.my_question)) {
                    mActivity.start(TruthOrDareFragment.newInstance())
                } else if (title == getString(R.string.manage_photos)) {
                    mActivity.start(ManagePhotosFragment.newInstance())
                } else if (title == getString(R.string.view_my_profile)) {
                    mActivity.start(UserProfileFragment.newInstance())
                } else if (title == getString(R.string.profile_my_gender)) {
                    // Request code 2 is what onFragmentResult checks to recognise the gender
                    // picker's answer. The current gender is passed as a string so the picker can
                    // preselect it.
                    mActivity.startForResult(ProfileSelectDataFragment.newInstance(ProfileSelectDataFragment.SELECT_GENDER,
                            getUserDataManager().userData.gender.toString()), 2)
                } else if (title == getString(R.string.about_me)) {
                    mActivity.start(EditFragment.newInstance(R.string.about_me))
                } else if (title == getString(R.string.birthday)) {
                    mBirthdayDialog.show()
                } else if (title == getString(R.string.work)) {
                    mActivity.start(EditFragment.newInstance(R.string.work))
                } else if (title == getString(R.string.school)) {
                    mActivity.start(EditFragment.newInstance(R.string.school))
                }
            }

        })

        // The header is added after the listeners are set and before the adapter is bound to the
        // list.
        recyclerAdapter.addHeaderView(view)

        recyclerAdapter.bindToRecyclerView(this.view!!.findViewById(R.id.recycler))
        this.view!!.findViewById<RecyclerView>(R.id.recycler).addItemDecoration(createItemDecoration())
    }

    private fun createItemDecoration(): RecyclerView.ItemDecoration {
        // The gender title marks where the second group starts; renaming that string moves the
        // section gap.
        val spaceTitle = getString(R.string.profile_my_gender)
        return HorizontalDividerItemDecoration.Builder(mActivity)
                .colorProvider(object : FlexibleDividerDecoration.ColorProvider {
                    override fun dividerColor(i: Int, view: RecyclerView): Int {
                        // getItem can return null here, so the safe call lets the index checks
                        // decide the divider.
                        val item = recyclerAdapter.getItem(i)
                        return if ((item?.title == spaceTitle || i == 0 || i == recyclerAdapter.itemCount - 1)) {
                            ContextCompat.getColor(mActivity, R.color.transparent);
                        } else {
                            ContextCompat.getColor(mActivity, R.color.line_gray_dee0e2);
                        }
                    }
                })
                .sizeProvider(object : FlexibleDividerDecoration.SizeProvider {
                    override fun dividerSize(i: Int, view: RecyclerView): Int {
                        val item = recyclerAdapter.getItem(i)
                        return if ((item?.title == spaceTitle || i == 0 || i == recyclerAdapter.itemCount - 1)) {
                            QMUIDisplayHelper.dp2px(mActivity, 20)
                        } else 1
                    }
                })
                .margin(QMUIDisplayHelper.dp2px(mActivity, 20))
                .showLastDivider()
                .build()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Matches the register call in init so the bus stops delivering events to a view that no
        // longer exists.
        BusManager.getBus().unregister(this)
    }

    private fun updateUI() {
        // Bus events can arrive while the fragment is detached, so the refresh is skipped in that
        // case.
        if (!this.isAdded) {
            return
        }
        val userData = getUserDataManager().userData
        // The first public photo is used as the avatar. With no photos, an empty URI is passed
        // together with the default avatar drawable.
        val icon = if (userData.public_photos.isNullOrEmpty()) "" else userData.public_photos[0].icon
        mAvatarView?.setImageUriAndDefImage(icon, R.drawable.default_avatar, 142)
        mUserInfo?.text = AppHelper.buildNameAndAgeTitle(userData.username, userData.birthday, userData.gender)
    }

    /**
     * Runs when another screen posts RefreshMineEvent, for example after profile data changes
     * elsewhere.
     */
    @Subscribe
    public fun updateUI(event: RefreshMineEvent) {
        updateUI()
    }

    private fun buildBirthdayDialog(): KBottomSheet {
        val nowDate = Calendar.getInstance()
        // With no stored birthday, the picker opens 30 years before today; otherwise it opens at
        // the stored yyyy-MM-dd date.
        if (getUserDataManager().userData.birthday.isNullOrEmpty()) {
            nowDate.time = Date()
            nowDate.set(Calendar.YEAR, nowDate.get(Calendar.YEAR) - 30)
        } else {
            nowDate.time = getUserDataManager().userData.birthday.getDate("yyyy-MM-dd")
        }

        val startDate = Calendar.getInstance()
        startDate.time = Date()
        // The selectable range keeps today's month and day and shifts only the year. If today is
        // day D of month M in year Y, the earliest choice is D/M of Y-80 and the latest is D/M of
        // Y-18.
        startDate.set(startDate.get(Calendar.YEAR) - 80, startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH))//Calendar.MONTH 月份是从0 开始

        val endDate = Calendar.getInstance()
        endDate.time = Date()
        endDate.set(endDate.get(Calendar.YEAR) - 18, endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH))//Calendar.MONTH 月份是从0 开始

        return KSelectBirthdayBottomSheetBuilder(mActivity, this)
                .setDate(nowDate)
                .setRangDate(startDate, endDate)
                .build()
    }

    /**
     * Sends only the changed fields. On success it reloads the user data and posts ReSearchEvent.
     * onFail does nothing, so the local change made before the call stays in place.
     */
    private fun updateProfileData(paramMap: MutableMap<String, String>) {
        RestClient.getInstance().userUpdate(paramMap, object : KCallback<JSONObject>() {
            override fun onSuccess(data: ApiResult<JSONObject>?) {
                getUserDataManager().update()
                BusManager.getBus().post(ReSearchEvent())
            }

            override fun onFail(code: Int, message: String?) {
            }
        })
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        // Only the gender picker's request code 2 is handled, and only with a result and data. The
        // picker must put the chosen gender under "KEY" as an integer string, because toInt parses
        // it.
        if (requestCode == 2 && resultCode == RESULT_OK && data != null) {
            val key = data.getString("KEY")
            val userData = getUserDataManager().userData
            // The local user data and the header change before the server is told, just as with
            // the birthday.
            userData.gender = key.toInt()

            mUserInfo?.text = AppHelper.buildNameAndAgeTitle(userData.username, userData.birthday, userData.gender)

            val paramMap = mutableMapOf<String, String>()
            paramMap["gender"] = userData.gender.toString()
            updateProfileData(paramMap)

            // Index 1 is where initProfileData puts the question cell. For example, going from
            // gender 2 to 1 removes it from index 1, and going back to 2 inserts it there again,
            // so the list never holds the cell twice.
            val hasQuestionCell = recyclerAdapter.getItem(1).title == getString(R.string.my_question)
            if (userData.gender == 2) {
                if (!hasQuestionCell) {
                    recyclerAdapter.addData(1, ProfileCellModel(getString(R.string.my_question), R.drawable.cell_middle_android))
                }
            } else {
                if (hasQuestionCell) {
                    recyclerAdapter.remove(1)
                }
            }
            // A full refresh also recomputes the dividers, whose gap at the gender cell depends on
            // positions that may have just shifted.
            recyclerAdapter.notifyDataSetChanged()
        }
    }
}
