/*
 * Empty screen that only switches the status bar to dark mode.
 */
package com.ixvoro.dating.apps.crush.activities

import android.os.Bundle
import com.ixvoro.dating.apps.crush.base.KActivity

class TestActivity : KActivity() {
    override fun init(savedInstanceState: Bundle?) {
        setStatusBarDarkMode()
    }

}
