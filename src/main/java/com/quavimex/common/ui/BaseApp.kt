package com.quavimex.common.ui

import android.app.Application
import com.quavimex.common.ForegroundCallbacks

open class BaseApp : Application() {

    override fun onCreate() {
        // Set before anything else, since singletons read preferences through getInstance().
        instance = this
        super.onCreate()
        registerActivityLifecycleCallbacks(ForegroundCallbacks.get())
    }

    companion object {
        private lateinit var instance: BaseApp

        @JvmStatic
        fun getInstance(): BaseApp = instance
    }
}
