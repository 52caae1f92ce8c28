/*
 * End-to-end chat tests run the real MainActivity under Robolectric against the server at url,
 * with a second chat socket acting as the matched person. Each test creates people and matches
 * them over the HTTP Api, signs one of them in through the login screen, then drives the UI with
 * the find, click and send helpers, which search visible view trees and let Screen time pass
 * between steps. The static app controller is shared: restart destroys the previous MainActivity
 * before building the next, and closeApp clears it after each test. newChatProcess runs before
 * each test so the chat list singleton works with the current user data.
 */
package com.ixvoro.dating.apps.crush.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixvoro.dating.apps.crush.Api;
import com.ixvoro.dating.apps.crush.JobTest;
import com.ixvoro.dating.apps.crush.R;
import com.ixvoro.dating.apps.crush.Screen;
import com.ixvoro.dating.apps.crush.activities.LoginActivity;
import com.ixvoro.dating.apps.crush.activities.MainActivity;
import com.ixvoro.dating.apps.crush.manager.ChatRealmManager;
import com.ixvoro.dating.apps.crush.manager.user.UserDataManager;
import com.ixvoro.dating.apps.crush.ui.main.MainFragment;
import com.ixvoro.dating.apps.crush.ui.profile.UserProfileFragment;
import com.ixvoro.dating.apps.crush.websocket.WsManager;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ChatJobTest extends JobTest {
    /** The other person's chat socket: keeps the frames it gets and acknowledges messages. */
    public static class Peer extends WebSocketListener {
        /**
         * Filled from OkHttp's reader thread in onMessage while say and got stream it from the
         * test thread, so a copy-on-write list lets those streams iterate while frames keep
         * arriving.
         */
        final List<JSONObject> frames = new CopyOnWriteArrayList<>();
        final Api api;
        final WebSocket ws;

        public Peer(Api api) {
            this.api = api;
            // The base url is turned into a socket url by swapping the scheme prefix (http becomes
            // ws, https becomes wss), then /ws/ plus this person's session is appended.
            ws = new OkHttpClient().newWebSocket(new Request.Builder().url(url.replace("http", "ws") + "/ws/" + api.session).build(), this);
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            JSONObject frame = JSON.parseObject(text);
            frames.add(frame);
            // Only frames whose command is "message" are acknowledged, by echoing their message_id
            // in a reply_receipt_message; every frame, acknowledged or not, is still recorded.
            if ("message".equals(frame.getString("command")))
                socket.send(new JSONObject().fluentPut("command", "reply_receipt_message").fluentPut("message_id", frame.get("message_id")).toJSONString());
        }

        public void say(Api to, String text) {
            // The sender's id plus nanoTime makes the id differ between calls, so the receipt wait
            // below matches this message and not an earlier one.
            String id = api.id + "_" + System.nanoTime();
            // Retried until send accepts the frame; prof_id carries the receiver's id as a string.
            Screen.waitFor("the peer's socket", () -> ws.send(new JSONObject().fluentPut("command", "message").fluentPut("message_id", id)
                    .fluentPut("prof_id", "" + to.id).fluentPut("message", text).fluentPut("type", 0).fluentPut("version", 2).toJSONString()));
            // A frame coming back with this message_id counts as the receipt, so say returns only
            // once the server has taken the message, e.g. before the other person signs in and
            // must find it in their history.
            Screen.waitFor("the receipt of " + text, () -> frames.stream().anyMatch(f -> id.equals(f.getString("message_id"))));
        }

        /**
         * True once an incoming "message" frame carries exactly this text, which is how tests see
         * that the app's send reached the peer.
         */
        boolean got(String text) {
            return frames.stream().anyMatch(f -> "message".equals(f.getString("command")) && text.equals(f.getString("message")));
        }
    }

    /**
     * Holds the one live MainActivity; restart and closeApp destroy it so screens from earlier
     * steps or tests do not linger.
     */
    static ActivityController<MainActivity> app;

    /** A signed-up person with the whole profile MainFragment asks for. */
    public static Api person(String name, int gender, String question) throws IOException {
        Api api = Api.facebookUser(url, name + "@example.com", name, gender, "1990-06-15");
        // match_gender is set to the other gender: 3 - 1 gives 2 and 3 - 2 gives 1. An empty
        // question leaves the profile without one; the answerer and owner tests pass a real
        // question to get the question page.
        api.post("/user/update", "username", name, "gender", "" + gender, "match_gender", "" + (3 - gender),
                "birthday", "1990-06-15", "work", name + " works", "education", "School", "question", question);
        return api;
    }

    public static void match(Api a, Api b) throws IOException {
        // A like in each direction makes the match; one like alone is not enough for these tests.
        a.post("/like_user", "prof_id", "" + b.id);
        b.post("/like_user", "prof_id", "" + a.id);
    }

    /** Signs in through the login screen; the main screen is closed after the test. */
    public static MainActivity signInAs(String name, int gender) {
        // Gender 1 becomes "male" and anything else "female"; the birthday here is month/day/year
        // and names the same day person posts as year-month-day.
        facebookIdentity(name + "@example.com", name, gender == 1 ? "male" : "female", "06/15/1990");
        LoginActivity login = startApp();
        login.findViewById(R.id.btn_login_fb).performClick();
        // peek leaves the started intent in place so getNextStartedActivity below can take it.
        Screen.waitFor("MainActivity", () -> shadowOf(login).peekNextStartedActivity() != null);
        return restart(shadowOf(login).getNextStartedActivity());
    }

    /** Opens the main screen anew, as after the app's process restarts, on the Matches tab. */
    static MainActivity restart(Intent intent) {
        if (app != null) app.pause().stop().destroy();
        app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = app.get();
        Screen.waitFor("the tabs", () -> main.findViewById(R.id.vp_content) != null);
        // The tab is chosen only after vp_content exists, since MainFragment's pager is not usable
        // before then.
        main.findFragment(MainFragment.class).selectTab(2);
        return main;
    }

    /** A new process starts the chat list's singleton anew too (JobTest renews the user data it holds). */
    @Before
    public void newChatProcess() throws Exception {
        // The field is private, so it is replaced by reflection; logout is called afterwards so it
        // acts on the freshly set user data.
        Field user = ChatRealmManager.class.getDeclaredField("userDataManager");
        user.setAccessible(true);
        user.set(ChatRealmManager.getInstance(), UserDataManager.getInstance());
        ChatRealmManager.getInstance().logout();
    }

    @After
    public void closeApp() {
        if (app != null) app.pause().stop().destroy();
        app = null;
    }

    public static View find(View view, Predicate<View> what) {
        // Depth-first and pre-order: a view that is INVISIBLE or GONE hides its whole subtree, and
        // the first match in tree order wins, or null when none is visible. The "leave the list"
        // waits rely on a hidden row no longer being found.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (what.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View hit = find(((ViewGroup) view).getChildAt(i), what);
            if (hit != null) return hit;
        }
        return null;
    }

    public static View find(View view, String text) {
        // A substring match, so a short text also hits longer labels that contain it.
        return find(view, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text));
    }

    public static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    static View dialog(String text) {
        // Only dialogs still showing count; the first whose tree holds the text gives its decor
        // view, so a closed dialog is not clicked again.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && find(d.getWindow().getDecorView(), text) != null) return d.getWindow().getDecorView();
        return null;
    }

    /** Taps the text (or the clickable view holding it), after the app's fast-click guard. */
    public static void click(View root, String text) {
        Screen.waitFor(text, () -> find(root, text) != null);
        // The 600 ms pass is the wait past that guard; the view is looked up again afterwards
        // because the tree may have changed meanwhile.
        Screen.run(600);
        View view = find(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        Screen.run(100);
    }

    public static void openChat(MainActivity main, String name, String shown) {
        click(main.getWindow().getDecorView(), name);
        // Waiting for a known text as well as the fragment ensures the message list has loaded,
        // not just the screen.
        Screen.waitFor("the chat", () -> main.findFragment(ChatFragment.class) != null && shows(main, shown));
    }

    static View chat(MainActivity main) {
        return main.findFragment(ChatFragment.class).getView();
    }

    static void send(MainActivity main, String text) {
        ((TextView) chat(main).findViewById(R.id.et_chat_content)).setText(text);
        // Same fast-click wait as click, so a send right after another tap is not swallowed.
        Screen.run(600);
        chat(main).findViewById(R.id.btn_send).performClick();
        Screen.run(100);
    }

    /** The view with the id in the list row that holds the view. */
    public static View near(View view, int id) {
        while (view.findViewById(id) == null) view = (View) view.getParent();
        // The found ancestor is the row containing both the text and the id, so this returns that
        // row's icon, e.g. its sending or failed mark.
        return view.findViewById(id);
    }

    static View row(MainActivity main, String text, int id) {
        // Waits for the text first, since a just-sent or just-received message may not be listed
        // yet.
        Screen.waitFor(text, () -> find(chat(main), text) != null);
        return near(find(chat(main), text), id);
    }

    static void menu(MainActivity main, String item) {
        View bar = chat(main).findViewById(R.id.topbar);
        Screen.run(600);
        // The top bar's first visible ImageButton in tree order is taken as back, and the menu
        // button is the other one.
        View back = find(bar, v -> v instanceof ImageButton);
        find(bar, v -> v instanceof ImageButton && v != back).performClick();
        Screen.waitFor("the menu", () -> dialog(item) != null);
        click(dialog(item), item);
    }

    /** Drags the slider's thumb from its start to the far end. */
    static void slide(View swipe) {
        // Touches at mid-height: DOWN lands at x equal to half the height, at the thumb's start,
        // and MOVE and UP at the right edge. For a 100x40 view that is DOWN at (20,20), then MOVE
        // and UP at (100,20).
        float y = swipe.getHeight() / 2f;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? y : swipe.getWidth(), y, 0));
    }

    static int questionStatus(Api of, Api with) throws IOException {
        // The tests expect 1 after the owner unlocks the chat and 2 after the owner unmatches.
        return of.post("/question/check_question_status", "prof_id", "" + with.id).getIntValue("status");
    }

    @Test
    public void chatSendsReceivesAndResends() throws Exception {
        Api me = person("Bob", 1, ""), amy = person("Amy", 2, "");
        match(me, amy);
        Peer peer = new Peer(amy);
        // Sent before this side signs in, so the chat must show it from stored history.
        peer.say(me, "kept while you were away");
        MainActivity main = signInAs("Bob", 1);
        openChat(main, "Amy", "kept while you were away");

        // An empty send must put nothing on the socket, which the count of one message frame below
        // checks.
        send(main, "");
        send(main, "hello Amy");
        Screen.waitFor("Amy to get it", () -> peer.got("hello Amy"));
        View sending = row(main, "hello Amy", R.id.iv_sending);
        // The sending mark hides only after the peer's receipt comes back through the server.
        Screen.waitFor("the sent mark", () -> sending.getVisibility() != View.VISIBLE);
        assertEquals("nothing for the empty text", 1, peer.frames.stream().filter(f -> "message".equals(f.getString("command"))).count());
        peer.say(me, "hi Bob");
        Screen.waitFor("Amy's answer", () -> shows(main, "hi Bob"));

        // stopConnect(true) drops the socket, so the message stays marked as sending until
        // startConnect resends it on reconnect.
        WsManager.getInstance().stopConnect(true);
        send(main, "while offline");
        assertEquals(View.VISIBLE, row(main, "while offline", R.id.iv_sending).getVisibility());
        WsManager.getInstance().startConnect();
        Screen.waitFor("the resend on reconnect", () -> peer.got("while offline"));

        WsManager.getInstance().stopConnect(true);
        send(main, "left sending");
        // Restarting while the message is still sending leaves it marked failed, which the red
        // mark below shows.
        MainActivity again = restart(main.getIntent());
        // Messages carry whole seconds, and of two in one second the list shows the one stored first.
        Screen.run(1000);
        peer.say(me, "are you there?");
        Screen.waitFor("the unread dot", () -> shows(again, "are you there?")
                && near(find(again.getWindow().getDecorView(), "are you there?"), R.id.view_dot).getVisibility() == View.VISIBLE);
        // The incoming message also posts a notification with id 0 whose text is the message body.
        assertEquals("are you there?", shadowOf(again.getSystemService(NotificationManager.class)).getNotification(0).extras.getString("android.text"));
        openChat(again, "Amy", "left sending");
        // Tapping the failed mark resends by hand; the mark must then disappear.
        row(again, "left sending", R.id.iv_fail).performClick();
        Screen.waitFor("the resend by hand", () -> peer.got("left sending"));
        Screen.waitFor("the red mark to go", () -> row(again, "left sending", R.id.iv_fail).getVisibility() != View.VISIBLE);
    }

    @Test
    public void answererAnswersThenChatsOnceApproved() throws Exception {
        Api me = person("Ben", 1, ""), ada = person("Ada", 2, "Cats or dogs?");
        match(me, ada);
        MainActivity main = signInAs("Ben", 1);
        click(main.getWindow().getDecorView(), "Ada");
        Screen.waitFor("the question", () -> main.findFragment(CheckQuestionFragment.class) != null && shows(main, "Cats or dogs?"));
        View page = main.findFragment(CheckQuestionFragment.class).getView();
        ((TextView) page.findViewById(R.id.edittext)).setText("Dogs");
        assertEquals("146", ((TextView) page.findViewById(R.id.tv_count)).getText().toString());
        // Within offline the submit ends in the network_error toast, and the typed answer must
        // still be there to send again.
        offline(() -> {
            click(page, "Submit");
            Screen.waitFor("the failure", () -> main.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        });
        assertEquals("the answer stays to send again", "Dogs", ((TextView) main.findFragment(CheckQuestionFragment.class).getView().findViewById(R.id.edittext)).getText().toString());
        click(page, "Submit");
        // A successful submit closes the chat, since the answerer cannot chat before approval.
        Screen.waitFor("the chat to close", () -> main.findFragment(ChatFragment.class) == null);

        // The question's owner approves with status 1; the chat then opens showing the answer
        // quoted, signed by the answerer.
        ada.post("/question/approve_question_answer", "prof_id", "" + me.id, "status", "1");
        openChat(main, "Ada", "'Dogs'\n-Ben answered");
        Screen.run(500);
        // Once approved, the question page must not come back.
        assertNull(main.findFragment(CheckQuestionFragment.class));
    }

    @Test
    public void ownerSlidesToUnlockOrUnmatches() throws Exception {
        Api me = person("Ann", 2, "Cats or dogs?"), carl = person("Carl", 1, ""), dan = person("Dan", 1, "");
        match(me, carl);
        match(me, dan);
        // Both answers are posted over the Api before sign-in, so the owner sees them on opening
        // each chat.
        carl.post("/question/answer_user_question", "prof_id", "" + me.id, "question", "Cats or dogs?", "answer", "Cats");
        dan.post("/question/answer_user_question", "prof_id", "" + me.id, "question", "Cats or dogs?", "answer", "Neither");
        MainActivity main = signInAs("Ann", 2);

        click(main.getWindow().getDecorView(), "Carl");
        Screen.waitFor("Carl's answer", () -> main.findFragment(CheckQuestionFragment.class) != null && shows(main, "\"Cats\""));
        View swipe = main.findFragment(CheckQuestionFragment.class).getView().findViewById(R.id.swipe);
        // A failed slide ends in the network_error toast; after 300 ms the same slide is tried
        // again with the network back.
        offline(() -> {
            slide(swipe);
            Screen.waitFor("the failure", () -> main.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        });
        Screen.run(300);
        slide(swipe);
        Screen.waitFor("the unlocked chat", () -> main.findFragment(CheckQuestionFragment.class) == null && shows(main, "-Carl answered"));
        // The answerer's own status check confirms the unlock reached the server.
        assertEquals(1, questionStatus(carl, me));
        main.onBackPressed();

        click(main.getWindow().getDecorView(), "Dan");
        Screen.waitFor("Dan's answer", () -> main.findFragment(CheckQuestionFragment.class) != null && shows(main, "\"Neither\""));
        // Back on the answer page is what the test expects to reveal the dont_happy_unmatch option
        // clicked next.
        main.onBackPressed();
        click(main.findFragment(CheckQuestionFragment.class).getView(), main.getString(R.string.dont_happy_unmatch));
        Screen.waitFor("the chat to close", () -> main.findFragment(ChatFragment.class) == null);
        assertEquals(2, questionStatus(dan, me));
        Screen.waitFor("Dan to leave the list", () -> !shows(main, "Dan"));
    }

    @Test
    public void menuShowsTheirProfileAndUnmatches() throws Exception {
        Api me = person("Gus", 1, ""), ivy = person("Ivy", 2, "");
        match(me, ivy);
        new Peer(ivy).say(me, "hello");
        MainActivity main = signInAs("Gus", 1);
        openChat(main, "Ivy", "hello");
        // The second lets the fast-click guard and the chat's loading settle before the menu is
        // opened.
        Screen.run(1000);
        menu(main, "View Profile");
        Screen.waitFor("their card", () -> main.findFragment(UserProfileFragment.class) != null && shows(main, "Ivy works"));
        main.onBackPressed();

        menu(main, "Unmatch");
        Screen.waitFor("the chat to close", () -> main.findFragment(ChatFragment.class) == null);
        Screen.waitFor("Ivy to leave the list", () -> !shows(main, "Ivy"));
        // Unmatching removes the chat from the other side's matched list too, leaving it empty.
        assertEquals(0, ivy.post("/matched_list", "with_chat", "1").getJSONArray("list").size());
    }

    @Test
    public void firstMessageAsksForARatingAtMostEveryTenMinutes() throws Exception {
        Api me = person("Hal", 1, "");
        String[] names = {"Kim", "Liz", "Meg", "Nan"};
        for (String name : names) match(me, person(name, 2, ""));
        MainActivity main = signInAs("Hal", 1);
        for (int i = 0; i < names.length; i++) {
            // From the third chat on, the last-shown time is zeroed, so only the interval check is
            // bypassed.
            if (i >= 2) main.getSharedPreferences("cache", 0).edit().putLong("LASTSHOW_RATE_DIALOG", 0).commit();
            openChat(main, names[i], "It all starts here");
            send(main, "hi");
            Screen.run(300);
            View rate = dialog(main.getString(R.string.love_app));
            // Trace: chat 0 shows the dialog and "No" is chosen; chat 1 is within the interval, so
            // none; chat 2 has the time zeroed, shows it, and "rate us" is chosen; chat 3 has the
            // time zeroed again but shows nothing after rate us.
            assertEquals(names[i], i == 0 || i == 2, rate != null);
            if (rate != null) click(rate, i == 0 ? "No" : main.getString(R.string.rate_us));
            main.onBackPressed();
        }
        // Choosing rate us starts a market intent for the app's own package.
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=" + main.getPackageName(), market.getDataString());
    }
}
