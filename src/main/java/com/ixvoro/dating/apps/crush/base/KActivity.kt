/*
 * Base activity that gives subclasses a reusable loading dialog, toast helpers, a status bar
 * styling call and a shared user data singleton. HTTP requests are tied to the activity by pushing
 * their tags through addAutoCancelStacks, and onDestroy cancels every tag with ViseHttp before the
 * activity is torn down. KFragment routes its loading dialog calls and its activity-level cancel
 * tags through this class, so hosts of such fragments must extend it.
 */
package com.ixvoro.dating.apps.crush.base

import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v4.content.ContextCompat
import com.ixvoro.dating.apps.crush.R
import com.ixvoro.dating.apps.crush.manager.user.UserDataManager
import com.quavimex.common.ui.BaseActivity
import com.quavimex.common.ui.dialog.LoadingDialog
import com.quavimex.common.util.ToastUtil
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.vise.xsnow.http.ViseHttp
import java.util.Stack

abstract class KActivity : BaseActivity() {
    /**
     * Created on the first showLoadingDialog call and reused for the activity's whole life; null
     * means it was never shown.
     */
    private var loadingDialog: LoadingDialog? = null
    val userDataManager: UserDataManager = UserDataManager.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setDefaultFragmentBackground(R.color.color_eeeeee)
    }

    protected fun setStatusBarDarkMode() {
        QMUIStatusBarHelper.translucent(this)
        QMUIStatusBarHelper.setStatusBarLightMode(this)
    }

    fun toastMessage(message: String?) {
        ToastUtil.showToast(this, message)
    }

    fun toastMessage(@StringRes resId: Int) {
        ToastUtil.showToast(this, getString(resId))
    }

    fun showLoadingDialog() {
        if (null == loadingDialog) {
            loadingDialog = LoadingDialog(this)
            loadingDialog!!.setColorSchemeColors(ContextCompat.getColor(this, R.color.colorPrimary), ContextCompat.getColor(this, R.color.swipe_dislike_red))
        }
        val dialog = loadingDialog ?: return
        // Nothing is shown while the activity is finishing, and repeated calls while the dialog is
        // visible do nothing, so show and dismiss calls need not be paired.
        if (isFinishing || dialog.isShowing) {
            return
        }
        dialog.show()
    }

    fun dismissLoadingDialog() {
        val dialog = loadingDialog ?: return
        if (isFinishing || !dialog.isShowing) {
            return
        }
        dialog.dismiss()
    }

// -------------------------------------- ###   Request Tags ###   --------------------------------------

    private val callTags = Stack<Any>()

    fun addAutoCancelStacks(tag: Any) {
        callTags.add(tag)
    }

    private fun destAllCall() {
        try {
            callTags.forEach {
                ViseHttp.cancelTag(it)
            }
            // If a cancel throws, the exception is only printed and clear is skipped, so the tags
            // stay stacked.
            callTags.clear()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

// -------------------------------------- ###   LifeCycle ###   --------------------------------------

    override fun onDestroy() {
        // Requests are cancelled before super.onDestroy runs; a loading dialog still showing
        // goes with the activity.
        destAllCall()
        loadingDialog?.dismiss()
        super.onDestroy()
    }


}
