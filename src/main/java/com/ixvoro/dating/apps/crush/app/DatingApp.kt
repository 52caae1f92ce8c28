package com.ixvoro.dating.apps.crush.app

import com.facebook.drawee.backends.pipeline.Fresco
import com.flurry.android.FlurryAgent
import com.ixvoro.dating.apps.crush.api.DefaultInterceptor
import com.ixvoro.dating.apps.crush.api.ServerInstance
import com.ixvoro.dating.apps.crush.realm.model.DatingModule
import com.quavimex.common.ui.BaseApp
import com.vise.xsnow.http.ViseHttp
import io.realm.Realm
import io.realm.RealmConfiguration

/**
 * Sets up HTTP (base URL from the crush.server.url property when set), the chat store, images and
 * analytics before any screen starts.
 */
open class DatingApp : BaseApp() {

    override fun onCreate() {
        super.onCreate()
        ViseHttp.init(this)
        ViseHttp.CONFIG()
            .baseUrl(System.getProperty("crush.server.url") ?: ServerInstance.instance.apiUrl)
            .interceptor(DefaultInterceptor())
            .setCookie(true)
        Realm.init(this)
        Realm.setDefaultConfiguration(RealmConfiguration.Builder().modules(DatingModule()).build())
        Fresco.initialize(this)
        FlurryAgent.Builder().build(this, "YOUR_FLURRY_API_KEY")
    }
}
