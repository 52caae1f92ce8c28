/*
 * Shows a URL in a WebFragment; startWeb passes the address as the ARG_URL extra, which init reads
 * back when creating the fragment.
 */
package com.ixvoro.dating.apps.crush.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.ixvoro.dating.apps.crush.R
import com.ixvoro.dating.apps.crush.base.KActivity
import com.ixvoro.dating.apps.crush.ui.web.WebFragment

class WebActivity : KActivity() {
    companion object {
        const val ARG_URL = "url"
        fun startWeb(context: Context, url: String) {
            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra(ARG_URL, url)
            context.startActivity(intent)
        }
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarDarkMode()
        // Skipped when the fragment was restored, so the extra is read only on a fresh start.
        if (findFragment(WebFragment::class.java) == null) {
            val url = intent.getStringExtra(ARG_URL)
            loadRootFragment(R.id.container, WebFragment.newInstance(url))
        }
    }

}
