/*
 * Robolectric tests checking that the terms, privacy and FAQ links open the web screen at the
 * right page, whether reached from the login screen, a WebActivity, or a WebFragment inside the
 * main activity. The loaded URL is read from the shadow WebView, because no page is really
 * fetched. Page progress and errors are simulated by calling the WebView's client directly, using
 * a proxy-built request and a fixed host-lookup error. A WebActivity with an empty url extra is
 * checked to close itself.
 */
package com.ixvoro.dating.apps.crush.ui.web;

import static com.ixvoro.dating.apps.crush.ui.setting.SettingsJobTest.settings;
import static com.ixvoro.dating.apps.crush.ui.setting.SettingsJobTest.tap;
import static com.ixvoro.dating.apps.crush.ui.setting.SettingsJobTest.viewOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import com.ixvoro.dating.apps.crush.JobTest;
import com.ixvoro.dating.apps.crush.R;
import com.ixvoro.dating.apps.crush.Screen;
import com.ixvoro.dating.apps.crush.activities.LoginActivity;
import com.ixvoro.dating.apps.crush.activities.MainActivity;
import com.ixvoro.dating.apps.crush.activities.WebActivity;
import java.lang.reflect.Proxy;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WebJobTest extends JobTest {
    private static String loaded(View screen) {
        return shadowOf((WebView) screen.findViewById(R.id.web)).getLastLoadedUrl();
    }

    private static WebActivity spanOpens(LoginActivity login, String label) {
        // Clicks every ClickableSpan whose covered text equals label exactly, then waits for the
        // WebActivity that the click starts.
        TextView terms = login.findViewById(R.id.tv_login_terms);
        Spanned text = (Spanned) terms.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(label)) span.onClick(terms);
        }
        return next(login, WebActivity.class);
    }

    /** A request for the page itself, or for one of its images. */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        // The proxy answers isForMainFrame with the flag, every other boolean method with false,
        // and getUrl with the parsed Uri; any other method gets null.
        return (WebResourceRequest) Proxy.newProxyInstance(WebJobTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("isForMainFrame") ? (Object) mainFrame
                        : method.getReturnType() == boolean.class ? (Object) false : method.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    /**
     * A fixed host-lookup error, passed to onReceivedError for both main-frame and image requests.
     */
    private static final WebResourceError NO_HOST = new WebResourceError() {
        @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        @Override public CharSequence getDescription() { return "no host"; }
    };

    @Test
    public void termsPrivacyAndFaqOpenTheWebScreenWithTheirPages() throws Exception {
        LoginActivity login = startApp();
        WebActivity web = spanOpens(login, "Terms");
        View screen = web.getWindow().getDecorView();
        Screen.waitFor("the page to load", () -> "https:/www.appsite.example/terms.html".equals(loaded(screen)));
        View loading = screen.findViewById(R.id.emptyview);
        // Before onPageFinished runs, the loading view shows its progress image.
        assertEquals(View.VISIBLE, loading.findViewById(R.id.iv_progress).getVisibility());
        WebView page = screen.findViewById(R.id.web);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // The page finish is called by hand, since the shadow WebView never reports one.
        client.onPageFinished(page, loaded(screen));
        assertEquals(View.GONE, loading.getVisibility());
        assertTrue(Screen.texts(web).contains(page.getTitle()));
        // An error for a request that is not the main frame must leave the loading view hidden.
        client.onReceivedError(page, request("https:/www.appsite.example/logo.png", false), NO_HOST);
        assertEquals("a missing image leaves the page shown", View.GONE, loading.getVisibility());

        // A main-frame error must bring up the network error text.
        client.onReceivedError(page, request(loaded(screen), true), NO_HOST);
        assertTrue(Screen.texts(web).contains(web.getString(R.string.network_error)));
        // Tapping the error view retries, so the progress image returns and the message hides.
        tap(loading);
        assertEquals(View.VISIBLE, loading.findViewById(R.id.iv_progress).getVisibility());
        assertEquals(View.GONE, loading.findViewById(R.id.emptymessage).getVisibility());

        assertEquals("https:/www.appsite.example/privacy.html", loaded(spanOpens(login, "Privacy Policy").getWindow().getDecorView()));

        // A WebActivity started with an empty url is expected to finish by itself.
        WebActivity empty = Robolectric.buildActivity(WebActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", "")).setup().get();
        Screen.waitFor("the empty page to close", empty::isFinishing);

        MainActivity main = settings("ben@example.com");
        tap(main.findViewById(R.id.btn_terms));
        Screen.waitFor("terms", () -> viewOf(main, WebFragment.class) != null
                && "https:/www.vendor.example/terms.html".equals(loaded(viewOf(main, WebFragment.class))));
        WebView terms = viewOf(main, WebFragment.class).findViewById(R.id.web);
        main.onBackPressed();
        Screen.waitFor("the terms to close", () -> viewOf(main, WebFragment.class) == null);
        // The error is delivered after the fragment has closed; any exception here fails the test.
        shadowOf(terms).getWebViewClient().onReceivedError(terms, request(loaded(terms), true), NO_HOST);
        tap(main.findViewById(R.id.btn_privacy_policy));
        Screen.waitFor("privacy", () -> viewOf(main, WebFragment.class) != null
                && "https:/www.vendor.example/privacy.html".equals(loaded(viewOf(main, WebFragment.class))));
        // The first back closes the privacy page and the second leaves settings, so the FAQ button
        // becomes shown.
        main.onBackPressed();
        main.onBackPressed();
        Screen.waitFor("profile", () -> main.findViewById(R.id.btn_faq).isShown());
        tap(main.findViewById(R.id.btn_faq));
        // From the main screen, FAQ opens a separate WebActivity rather than a WebFragment.
        assertEquals("https:/www.sample-host.example/faq.html", loaded(next(main, WebActivity.class).getWindow().getDecorView()));
    }
}
