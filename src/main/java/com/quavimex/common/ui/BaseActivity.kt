/*
 * Sets up every subclass the same way in onCreate: it applies AutoDensityUtil defaults, installs a
 * content view, and sizes an optional statusBar view to the system status bar height. It then
 * calls the abstract init last, so subclasses can rely on the views being in place.
 */
package com.quavimex.common.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import com.quavimex.common.R
import com.quavimex.common.util.AndroidVersionUtil
import com.quavimex.common.util.AutoDensityUtil
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.qmuiteam.qmui.widget.QMUIWindowInsetLayout
import me.yokeyword.fragmentation.SupportActivity

abstract class BaseActivity : SupportActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AutoDensityUtil.setDefault(this)
        // A layoutId of 0 means no layout resource, so a window inset layout is built in code and
        // given the container id.
        if (layoutId != 0) {
            setContentView(layoutId)
        } else {
            val contentView = generateContentView()
            contentView.id = R.id.container
            setContentView(contentView)
        }

        if (AndroidVersionUtil.HAS_SDKVERSION_19) {
            val statusBar = findViewById<View>(R.id.statusBar)
            if (statusBar != null) {
                statusBar.setBackgroundResource(R.color.white)
                val params = statusBar.layoutParams
                params.height = QMUIStatusBarHelper.getStatusbarHeight(this)
            }
        }

        init(savedInstanceState)
    }

    protected fun generateContentView(): View {
        return QMUIWindowInsetLayout(this)
    }

    @SuppressLint("NewApi")
    fun activityIsDestroyed(): Boolean {
        // isDestroyed exists only from API 17 on, so older devices rely on isFinishing alone.
        return isFinishing || AndroidVersionUtil.HAS_SDKVERSION_17 && isDestroyed
    }

    open val layoutId: Int
        get() = 0
    abstract fun init(savedInstanceState: Bundle?)
}
