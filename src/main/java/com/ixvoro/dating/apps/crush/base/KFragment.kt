/*
 * Base fragment that ties view-scoped resources to onDestroyView: request tags registered with
 * addAutoCancelStacks are cancelled there, the soft keyboard is hidden, and the lazily opened
 * Realm is closed and dropped. Loading dialogs and activity-level tags are forwarded to the host
 * activity, which must be a KActivity for the dialog calls. When openEditMode returns true,
 * onViewCreated switches the activity window to resize for the keyboard and onDestroyView switches
 * it back to adjust-nothing. The setupTopbar overloads all funnel into the first one, which fills
 * an optional bound top bar.
 */
package com.ixvoro.dating.apps.crush.base

import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.view.View
import android.view.WindowManager
import com.ixvoro.dating.apps.crush.manager.user.UserDataManager
import com.quavimex.common.ui.BaseFragment
import com.quavimex.common.util.AndroidUtils
import com.quavimex.common.util.AndroidVersionUtil
import com.quavimex.common.util.ToastUtil
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.util.QMUIKeyboardHelper
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.qmuiteam.qmui.util.QMUIViewHelper
import com.qmuiteam.qmui.widget.QMUITopBar
import com.alnenia.swingers.dating.threefun.base.kotterknife.bindOptionalView
import com.vise.xsnow.R
import com.vise.xsnow.http.ViseHttp
import io.realm.Realm
import java.util.Stack

abstract class KFragment : BaseFragment() {
    /**
     * Opened by getRealmInstance and closed in onDestroyView, so at most one Realm lives per
     * fragment view.
     */
    private var mRealm: Realm? = null

// -------------------------------------- ###   Request Tags ###   --------------------------------------

    private val callTags = Stack<Any>()

    fun addAutoCancelStacks(tag: Any) {
        callTags.add(tag)
    }

    /**
     * The host activity keeps the tag and cancels it only when it is destroyed; a host that is not
     * a KActivity silently drops it.
     */
    fun addAutoCancelStacksByActivity(tag: Any) {
        (mActivity as? KActivity)?.addAutoCancelStacks(tag)
    }

    private fun destAllCall() {
        try {
            callTags.forEach {
                ViseHttp.cancelTag(it)
            }
            callTags.clear()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun toastMessage(message: String?) {
        ToastUtil.showToast(mActivity, message)
    }

    fun toastMessage(@StringRes resId: Int) {
        ToastUtil.showToast(mActivity, mActivity.getString(resId))
    }

    /**
     * Unlike addAutoCancelStacksByActivity, this casts the host unconditionally, so a
     * non-KActivity host throws ClassCastException; the keyboard is hidden as well.
     */
    fun showLoadingDialog(requestKey: String? = null) {
        (mActivity as KActivity).showLoadingDialog()
        hideSoftInput()
    }

    override fun onSupportInvisible() {
        super.onSupportInvisible()
        hideSoftInput()
    }

    fun dismissLoadingDialog() {
        (mActivity as KActivity).dismissLoadingDialog()
    }

    override fun onDestroyView() {
        destAllCall()
        hideSoftInput()
        // Undoes the resize mode that onViewCreated set on the activity window, which other
        // fragments of the same activity share.
        if (openEditMode()) {
            _mActivity.window?.let {
                if (it.attributes.softInputMode != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING) {
                    it.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                }
            }
        }
        super.onDestroyView()
        // Closed after super.onDestroyView; a later getRealmInstance call opens a fresh instance.
        mRealm?.let {
            if (!it.isClosed) {
                it.close()
            }
        }
        mRealm = null
    }

    /**
     * 是否开启输入模式，开启后会自动软件盘状态，输入禁用后自动隐藏软键盘
     */
    open fun openEditMode(): Boolean {
        return false
    }

// -------------------------------------- ###   LifeCycle ###   --------------------------------------

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getSupportDelegate().setBackground(view)
        // When a view with id statusBar exists, its height is set to the real status bar height by
        // editing its existing layout params.
        if (AndroidVersionUtil.HAS_SDKVERSION_19) {
            val statusBar = view.findViewById<View>(R.id.statusBar)
            if (statusBar != null) {
                // Painted white only when this layout also has a bound top bar.
                if (mTopbar != null) {
                    statusBar.setBackgroundResource(com.ixvoro.dating.apps.crush.R.color.white)
                }
                val statusHeight = QMUIStatusBarHelper.getStatusbarHeight(mActivity)
                val layoutParams = statusBar.layoutParams
                layoutParams.height = statusHeight
            }
        }
        if (openEditMode()) {
            _mActivity.window?.let {
                if (it.attributes.softInputMode != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
                    it.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                }
            }
        }
    }

// -------------------------------------- ###   TopNav ###   --------------------------------------

    fun finish() {
        // Own tags are cancelled and the focused view's keyboard hidden before the activity
        // handles back.
        destAllCall()
        QMUIKeyboardHelper.hideKeyboard(mActivity.currentFocus)
        mActivity.onBackPressed()
    }

    /**
     * Null when the layout has no topbar view, which makes every setupTopbar call a no-op.
     */
    private val mTopbar: QMUITopBar? by bindOptionalView(R.id.topbar)

    fun setupTopbar(
            @DrawableRes leftResIconId: Int? = null,
            leftFunc: (View) -> Unit = { finish() },
            title: String?,
            @StringRes rightResId: Int? = null,
            rightFunc: ((View) -> Unit)? = null
    ) {
        mTopbar?.apply {
            // Without an icon resource the standard back button is used; either way a click passes
            // the top bar to leftFunc.
            val leftView: QMUIAlphaImageButton = leftResIconId?.let { addLeftImageButton(it, QMUIViewHelper.generateViewId()) }
                    ?: addLeftBackImageButton()
            leftView.setOnClickListener {
                // The callback runs only when AndroidUtils.checkFastClick returns true.
                if (AndroidUtils.checkFastClick()) {
                    leftFunc(this)
                }
            }
            if (!title.isNullOrEmpty()) {
                setTitle(title)
            }
            // A right text button is added whenever rightResId is given, but it gets a listener
            // only if rightFunc is also non-null.
            if (null != rightResId) {
                val right = addRightTextButton(rightResId, QMUIViewHelper.generateViewId())
                rightFunc?.let { func ->
                    right.setOnClickListener {
                        if (AndroidUtils.checkFastClick()) {
                            func(this)
                        }
                    }
                }
            }
        }
    }

    fun setupTopbar(
            leftResIconId: Int? = null,
            leftFunc: ((View) -> Unit)? = null,
            titleRes: Int = 0,
            @StringRes rightTextRes: Int? = null,
            rightFunc: ((View) -> Unit)? = null
    ) {
        // A titleRes of 0 means no title and becomes null.
        setupTopbar(leftResIconId, leftFunc ?: { finish() }, if (titleRes != 0) getString(titleRes) else null, rightTextRes, rightFunc)
    }

    /**
     * Passing title by name selects the String overload, giving a back button and no right button.
     */
    fun setupTopbar(titleStr: String?) = setupTopbar(title = titleStr)

    /**
     * Here title is an Int, so this resolves to the resource overload above; a null rightText
     * gives just the title and the default back button.
     */
    fun setupTopbar(@StringRes title: Int, @StringRes rightText: Int?, rightClick: ((View) -> Unit)?) = setupTopbar(null, null, title, rightText, rightClick)

    /**
     * The getter is renamed on the JVM because its default name would clash with
     * getUserDataManager below.
     */
    @get:JvmName("userDataManager")
    val userDataManager: UserDataManager = UserDataManager.getInstance()
    fun getUserDataManager() = userDataManager

    /**
     * Synchronized so that concurrent first calls cannot open two instances for mRealm.
     */
    @Synchronized
    fun getRealmInstance(): Realm {
        if (null == mRealm) {
            mRealm = Realm.getDefaultInstance()
        }
        return mRealm!!
    }
}
