/*
 * Robolectric tests that drive the app's settings screen and then read back what the server
 * stored, so each check covers both the UI and the saved state. Every test begins with settings(),
 * which fills in the profile on the server, signs in through the app and opens the settings tab.
 * Taps go through tap(), and polling goes through Screen.waitFor. Views are found by walking
 * nested fragment managers (viewOf), visible view trees (withText) and shown dialogs (inDialog).
 * Server state is read through settingsOnServer and lastClosing.
 */
package com.ixvoro.dating.apps.crush.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import com.alibaba.fastjson.JSONObject;
import com.ixvoro.dating.apps.crush.Api;
import com.ixvoro.dating.apps.crush.JobTest;
import com.ixvoro.dating.apps.crush.R;
import com.ixvoro.dating.apps.crush.Screen;
import com.ixvoro.dating.apps.crush.activities.LoginActivity;
import com.ixvoro.dating.apps.crush.activities.MainActivity;
import com.ixvoro.dating.apps.crush.ui.browse.BrowseFragment;
import com.alnenia.swingers.app.threefun.business.setting.account.DeleteFragment;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SettingsJobTest extends JobTest {
    /** A man whose profile is complete on the server, signed in through the app and on the Settings screen. */
    public static MainActivity settings(String email) throws Exception {
        // The server profile is completed before the app signs in; the name, gender and birthday
        // later passed to signIn repeat these values.
        Api.facebookUser(url, email, "Ben", 1, "1990-01-01").post("/user/update", "username", "Ben", "gender", "1",
                "match_gender", "2", "birthday", "1990-01-01", "work", "Pilot", "education", "College");
        // The fine location grant is made before signIn, so it is already in place for any check
        // the app makes while signing in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = signIn(email, "Ben", "male", "01/01/1990");
        // The settings button is tapped only after it exists, and switch_hide appearing is taken
        // as the sign that the settings screen is shown.
        Screen.waitFor("the tabs", () -> main.findViewById(R.id.btn_setting) != null);
        tap(main.findViewById(R.id.btn_setting));
        Screen.waitFor("settings", () -> main.findViewById(R.id.switch_hide) != null);
        return main;
    }

    /** A tap after the app's fast-click guard has passed. */
    public static void tap(View view) {
        Screen.run(550);
        view.performClick();
    }

    /** The view of the shown fragment of that type, searched through nested fragment managers. */
    public static View viewOf(List<Fragment> fragments, Class<?> type) {
        // Depth-first search in fragment-list order. A fragment of the wrong type, or one that
        // matches but is hidden, still has its child fragments searched. A fragment that is not
        // added is skipped along with its children. Gives null when nothing matches.
        for (Fragment f : fragments) {
            if (type.isInstance(f) && f.isAdded() && !f.isHidden()) return f.getView();
            View found = f.isAdded() ? viewOf(f.getChildFragmentManager().getFragments(), type) : null;
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Starts the search from the activity's top-level support fragments.
     */
    public static View viewOf(MainActivity main, Class<?> type) {
        return viewOf(main.getSupportFragmentManager().getFragments(), type);
    }

    public static View withText(View view, String text) {
        // A view that is not VISIBLE cuts off its whole subtree, so text inside a GONE or
        // INVISIBLE parent is never found.
        if (view.getVisibility() != View.VISIBLE) return null;
        // The whole text must match exactly; the first match in child order wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static View inDialog(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks backwards from the most recently shown dialog, so the newest dialog holding the
        // text wins. Dialogs in the list that are no longer showing are skipped.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View found = dialogs.get(i).isShowing() ? withText(dialogs.get(i).getWindow().getDecorView(), text) : null;
            if (found != null) return found;
        }
        return null;
    }

    public static void tapInDialog(String text) {
        // inDialog is called again after the wait, so the tap goes to the view as it is found at
        // that moment.
        Screen.waitFor("a dialog with " + text, () -> inDialog(text) != null);
        tap(inDialog(text));
    }

    public static JSONObject settingsOnServer(String email) throws Exception {
        // Reads the settings object from a /user/refresh made through the server API under the
        // same email, so the values are what the server holds, not what the switches show.
        return Api.facebookUser(url, email, "Ben", 1, "1990-01-01").post("/user/refresh").getJSONObject("settings");
    }

    @Test
    public void switchesAreSavedAndHidingLeavesUnhideInBrowse() throws Exception {
        MainActivity main = settings("sam@example.com");
        // keys and ids are parallel arrays. Each notification switch is expected to start on, so
        // one tap each must leave its key at 0.
        String[] keys = {"match_notification", "message_notification", "liked_me_notification", "email_notification"};
        int[] ids = {R.id.switch_matches, R.id.switch_messages, R.id.switch_likes, R.id.switch_email};
        for (int id : ids) tap(main.findViewById(id));
        tap(main.findViewById(R.id.switch_hide));
        // hide_from_all is the last switch tapped, so the test waits for it before reading the
        // other four once.
        Screen.waitFor("the settings saved", () -> settingsOnServer("sam@example.com").getIntValue("hide_from_all") == 1);
        JSONObject saved = settingsOnServer("sam@example.com");
        for (String key : keys) assertEquals(key, 0, saved.getIntValue(key));

        main.onBackPressed();
        // The browse empty view is captured once and reused by the later waits and taps.
        View browse = viewOf(main, BrowseFragment.class).findViewById(R.id.emptyView);
        Screen.waitFor("the unhide action", () -> withText(browse, "Unhide") != null);
        tap(browse.findViewById(R.id.action));
        // Lets 400 ms of main-looper time pass after the Unhide tap before the server is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Screen.waitFor("visible again", () -> settingsOnServer("sam@example.com").getIntValue("hide_from_all") == 0);
        // The Unhide text going away marks that the browse screen has left its hidden state.
        Screen.waitFor("the search", () -> withText(browse, "Unhide") == null);

        tap(main.findViewById(R.id.btn_setting));
        Screen.waitFor("settings again", () -> main.findViewById(R.id.switch_hide) != null);
        // After unhiding from browse, the test expects the hide switch on the settings screen to
        // still read checked and email to stay off.
        assertTrue(((CompoundButton) main.findViewById(R.id.switch_hide)).isChecked());
        assertFalse(((CompoundButton) main.findViewById(R.id.switch_email)).isChecked());
    }

    @Test
    public void feedbackMailsSupportOrSaysNoMailAppAndShareOffersTheAppText() throws Exception {
        MainActivity main = settings("ben@example.com");
        // With checkActivities(true), Robolectric throws when a started intent resolves to no
        // activity. The first feedback tap therefore finds no mail app and must show a dialog with
        // Ok.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(main.findViewById(R.id.btn_feedback));
        tapInDialog("Ok");

        // Registers a mail app for the exact mailto intent, so the second feedback tap resolves
        // and its intent can be inspected.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "mail.app.Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@vendor.example")), mail);
        tap(main.findViewById(R.id.btn_feedback));
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("mailto:support@vendor.example", sent.getDataString());
        assertEquals("Feedback from Ben/male/ben@example.com", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The body must contain the app version and OS lines and end with the user id line. The id
        // comes from the server API for the same email.
        assertTrue(body, body.contains("app version: 1.0\n") && body.contains("os: Android") && body.endsWith("user id:" + Api.facebookUser(url, "ben@example.com", "Ben", 1, "1990-01-01").id + "\n"));

        // Resolution checks are turned off again, so the share chooser is recorded without any
        // activity matching it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        tap(main.findViewById(R.id.btn_share));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("Try out this totally fun App. https://www.vendor.example", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deactivateOffersHidingThenDisablesAndSignsOut() throws Exception {
        MainActivity main = settings("dan@example.com");
        // This session is taken before deactivation so that, once the account is disabled, it can
        // be shown to be rejected with error 99.
        Api phone = Api.facebookUser(url, "dan@example.com", "Ben", 1, "1990-01-01");
        tap(main.findViewById(R.id.btn_deactivate_account));
        RecyclerView reasons = waitForReasons(main);
        // Picks the third reason. The deactivate button then offers hiding the profile instead,
        // and taking that offer returns to settings with hide_from_all set to 1 on the server.
        tap(reasons.getChildAt(2));
        tap(main.findViewById(R.id.btn_deactivate));
        tapInDialog(main.getString(R.string.hide_profile));
        Screen.waitFor("settings with the switch off", () -> main.findViewById(R.id.btn_deactivate) == null
                && !((CompoundButton) main.findViewById(R.id.switch_hide)).isChecked());
        assertEquals(1, settingsOnServer("dan@example.com").getIntValue("hide_from_all"));

        tap(main.findViewById(R.id.btn_deactivate_account));
        waitForReasons(main);
        EditText typed = main.findViewById(R.id.et_other);
        typed.requestFocus();
        // With the free-text reason focused but empty, the deactivate button is disabled until
        // text is typed.
        assertFalse(main.findViewById(R.id.btn_deactivate).isEnabled());
        typed.setText("Moving away");
        tap(main.findViewById(R.id.btn_deactivate));
        Screen.waitFor("the confirm dialog", () -> inDialog("Continue") != null);
        // With a typed reason, the confirm dialog has no hide-profile offer.
        assertNull(inDialog(main.getString(R.string.hide_profile)));
        tapInDialog("Continue");
        next(main, LoginActivity.class);
        // A typed reason is recorded with reason_id 0.
        assertEquals("/user/disable Moving away 0", lastClosing());
        assertEquals(99, phone.post("/user/refresh").getIntValue("error_code"));
        // A new sign-in by email for the disabled account is expected to give id 0.
        assertEquals(0, Api.facebookUser(url, "dan@example.com", "Ben", 1, "1990-01-01").id);
    }

    @Test
    public void deleteOffersPausingThenDeletesAndSignsOut() throws Exception {
        MainActivity main = settings("del@example.com");
        int id = Api.facebookUser(url, "del@example.com", "Ben", 1, "1990-01-01").id;
        tap(main.findViewById(R.id.btn_delete_account));
        // The first reason is expected to offer pausing the account and to record reason_id 1.
        tap(waitForReasons(main).getChildAt(0));
        tap(main.findViewById(R.id.btn_deactivate));
        assertNotNull(inDialog(main.getString(R.string.pause_account)));
        tapInDialog("Continue");
        next(main, LoginActivity.class);
        assertEquals("/user/delete I met someone on Crush 1", lastClosing());
        // After deletion, signing in again with the same email gives an account with a different
        // id.
        assertNotEquals(id, Api.facebookUser(url, "del@example.com", "Ben", 1, "1990-01-01").id);
    }

    /** The action, reason and reason id of the server's last disable or delete record. */
    private static String lastClosing() throws Exception {
        JSONObject last = lastKept("closings");
        // The three fields are joined with single spaces; a missing key would print as null.
        return last.get("action") + " " + last.get("reason") + " " + last.get("reason_id");
    }

    public static RecyclerView waitForReasons(MainActivity main) {
        // On every poll the recycler is measured and laid out at a fixed 480 by 1600, so
        // RecyclerView binds its rows. The wait ends only when 11 rows are bound, and the tests
        // pick reasons by child index from those rows.
        Screen.waitFor("the reasons", () -> {
            View screen = viewOf(main, DeleteFragment.class);
            RecyclerView list = screen == null ? null : screen.findViewById(R.id.recycler);
            if (list == null) return false;
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 1600);
            return list.getChildCount() == 11;
        });
        return viewOf(main, DeleteFragment.class).findViewById(R.id.recycler);
    }
}
