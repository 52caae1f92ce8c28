/*
 * Shows one web page whose address comes from the fragment arguments, with a back button in the
 * top bar and an overlay that covers the page while it loads or after it fails. newInstance stores
 * the address, onCreate reads it back, and init sets up the WebView and starts the load.
 * KWebViewClient hides the overlay when the page finishes, or turns it into a retry screen when
 * the main frame fails. onDestroyView pauses the process-wide WebView timers, which the next init
 * resumes.
 */
package com.ixvoro.dating.apps.crush.ui.web

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ixvoro.dating.apps.crush.R
import com.ixvoro.dating.apps.crush.base.KFragment
import com.ixvoro.dating.apps.crush.ui.view.EmptyView
import com.quavimex.common.util.AndroidUtils
import com.quavimex.common.util.AndroidVersionUtil
import com.qmuiteam.qmui.widget.QMUITopBar

class WebFragment : KFragment() {
    companion object {
        /**
         * 带参数构造
         */
        fun newInstance(url: String): WebFragment {
            // The key "url" must match the one onCreate reads; arguments are kept when the system
            // recreates the fragment.
            val fragment = WebFragment()
            val bundle = Bundle()
            bundle.putString("url", url)
            fragment.arguments = bundle
            return fragment
        }
    }

    private var url = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments and a missing key both give an empty string, which init treats as
        // nothing to show.
        url = arguments?.getString("url", "") ?: ""
    }

    override fun getLayoutId(): Int {
        return R.layout.web_fragment
    }

    @SuppressLint("NewApi")
    override fun init(savedInstanceState: Bundle?) {
        //顶部返回按钮
        requireView().findViewById<QMUITopBar>(R.id.topbar).apply {
            addLeftBackImageButton().apply {
                setOnClickListener {
                    if (AndroidUtils.checkFastClick()) {
                        finish()
                    }
                }
            }
        }

        // Wide viewport with overview mode zooms a page out to fit the screen width, and
        // LOAD_NO_CACHE fetches from the network on every load.
        requireView().findViewById<WebView>(R.id.web).settings.apply {
            blockNetworkImage = false
            useWideViewPort = true
            loadWithOverviewMode = true
            cacheMode = WebSettings.LOAD_NO_CACHE
            javaScriptEnabled = false

            // mixedContentMode needs API 21, hence this check and the NewApi suppression on init.
            if (AndroidVersionUtil.HAS_SDKVERSION_21) {
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            }
            requireView().findViewById<WebView>(R.id.web).requestFocus()
            allowFileAccess = false
        }
        //设置WebViewClient
        requireView().findViewById<WebView>(R.id.web).webViewClient = KWebViewClient()
        requireView().findViewById<WebView>(R.id.web).removeJavascriptInterface("searchBoxJavaBridge_");
        requireView().findViewById<WebView>(R.id.web).removeJavascriptInterface("accessibility");
        requireView().findViewById<WebView>(R.id.web).removeJavascriptInterface("accessibilityTraversal");


        //显示加载中
        requireView().findViewById<EmptyView>(R.id.emptyview).showLoadding()
        // The loading overlay is already showing, but an empty url closes the screen before any
        // load starts.
        if (url.isEmpty()) {
            finish()
            return
        }
        // A web screen closed before paused the timers of every WebView in the process.
        requireView().findViewById<WebView>(R.id.web).resumeTimers()
        requireView().findViewById<WebView>(R.id.web).loadUrl(url)


    }

    /**
     * requireView still returns the layout here because super.onDestroyView has not run yet.
     */
    override fun onDestroyView() {
        // pauseTimers applies to every WebView in the process, not only this one; the next web
        // screen resumes them in init.
        requireView().findViewById<WebView>(R.id.web).pauseTimers()
        requireView().findViewById<WebView>(R.id.web).stopLoading()
        super.onDestroyView()
    }

    /**
     * Being an inner class, it reads the fragment's isAdded and url fields.
     */
    inner class KWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // Callbacks can arrive after the fragment is detached, and requireView would then
            // throw.
            if (!isAdded) return
            requireView().findViewById<EmptyView>(R.id.emptyview)?.visibility = View.GONE
            // The bar shows the title of the loaded document.
            requireView().findViewById<QMUITopBar>(R.id.topbar)?.setTitle(view.title)
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            super.onReceivedError(view, request, error)
            // Only the page itself failing covers it, and only while the screen is still shown.
            if (!isAdded || !request.isForMainFrame) return
            requireView().findViewById<EmptyView>(R.id.emptyview)?.apply {
                visibility = View.VISIBLE
                // The retry reloads the fragment's url field, since this callback has no url
                // parameter, and puts the overlay back into its loading state first.
                networkError {
                    showLoadding()
                    requireView().findViewById<WebView>(R.id.web).loadUrl(url)
                }
            }
        }
    }
}
