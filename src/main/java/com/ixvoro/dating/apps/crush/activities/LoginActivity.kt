/*
 * Hosts the login screen as a single root fragment and offers a static logout that clears the
 * Facebook token, the chat store session and the saved match filters, then relaunches this screen.
 */
package com.ixvoro.dating.apps.crush.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.ixvoro.dating.apps.crush.R
import com.ixvoro.dating.apps.crush.base.KActivity
import com.ixvoro.dating.apps.crush.manager.ChatRealmManager
import com.ixvoro.dating.apps.crush.ui.login.LoginFragment
import com.facebook.AccessToken
import com.quavimex.common.ext.edit
import com.quavimex.common.ext.getSharedPreference
import com.qmuiteam.qmui.util.QMUIStatusBarHelper

class LoginActivity : KActivity() {
    companion object {
        fun logoutAccount(context: Context) {
            AccessToken.setCurrentAccessToken(null)
            ChatRealmManager.instance.logout()
            "MatchFilterCondition".getSharedPreference().edit {
                clear()
            }
            val intent = Intent(context, LoginActivity::class.java)
            // NEW_TASK lets a non-activity context start it, and CLEAR_TASK drops the existing
            // back stack so no signed-in screen stays beneath login.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
            context.startActivity(intent)
        }
    }

    override fun init(savedInstanceState: Bundle?) {
        QMUIStatusBarHelper.translucent(this)
        // After recreation the restored LoginFragment is found, so no second copy is added.
        if (findFragment(LoginFragment::class.java) == null) {
            loadRootFragment(R.id.container, LoginFragment.newInstance())
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_fadein_anim, R.anim.activity_fadeout_anim)
    }
}
