/*
 * Login and session tests run LoginActivity and MainActivity under Robolectric and check results
 * both in the app's UserDataManager and on the server at url, through the raw post helper. Sign-in
 * goes through the fb or phone button; for the phone, phoneSignIn passes the AccountKitActivity it
 * opens back its own result, and the test sets or clears the crush.accountkit.phone property to
 * make that a success or a cancel. Tests that sign in, close the main screen and call newProcess
 * before startApp check what a relaunched app finds: the saved session, a server-side logout or a
 * local one.
 */
package com.ixvoro.dating.apps.crush.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.ixvoro.dating.apps.crush.Api;
import com.ixvoro.dating.apps.crush.JobTest;
import com.ixvoro.dating.apps.crush.R;
import com.ixvoro.dating.apps.crush.Screen;
import com.ixvoro.dating.apps.crush.activities.LoginActivity;
import com.ixvoro.dating.apps.crush.activities.MainActivity;
import com.ixvoro.dating.apps.crush.manager.ChatRealmManager;
import com.ixvoro.dating.apps.crush.manager.user.UserDataManager;
import com.ixvoro.dating.apps.crush.manager.user.model.UserBean;
import com.ixvoro.dating.apps.crush.websocket.WsManager;
import com.quavimex.common.ForegroundCallbacks;
import java.lang.reflect.Field;
import java.util.List;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class LoginJobTest extends JobTest {
    /**
     * One client serves both the raw form posts and the raw chat socket.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();

    @Test
    public void newUserSeesTheLoginButtons() {
        LoginActivity login = startApp();
        assertTrue(Screen.texts(login).contains("By logging in, you agree to our Terms and Privacy Policy."));
        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_login_phone).getVisibility());
    }

    @Test
    public void facebookLoginOpensTheMainTabs() throws Exception {
        MainActivity main = signIn("ann@example.com", "Ann", "female", "06/15/1990");
        Screen.waitFor("the tabs", () -> main.findViewById(R.id.vp_content) != null);
        // The main pager holds three pages.
        assertEquals(3, ((ViewPager) main.findViewById(R.id.vp_content)).getAdapter().getCount());
        UserBean user = UserDataManager.getInstance().getUserData();
        assertEquals("Ann", user.getUsername());
        assertEquals("1990-06-15", user.getBirthday());
        // The server's refresh for the saved session returns the same name, so the sign-up reached
        // the server too.
        assertEquals("Ann", post("/user/refresh", user.getSession_id()).getString("username"));
    }

    @Test
    public void facebookWithoutBirthdayStaysOnLogin() {
        // A null birthday makes login stop with the permissions toast, start no screen and leave
        // the user signed out.
        facebookIdentity("kim@example.com", "Kim", "male", null);
        LoginActivity login = startApp();
        login.findViewById(R.id.btn_login_fb).performClick();
        String text = login.getString(R.string.facebook_permissions_description);
        Screen.waitFor("the toast", () -> text.equals(ShadowToast.getTextOfLatestToast()));
        // The extra half second makes sure no screen is started late.
        Screen.run(500);
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertFalse(UserDataManager.getInstance().isLogin());
    }

    @Test
    public void phoneLoginOpensMainAndCancelToasts() {
        LoginActivity login = startApp();
        // With the property cleared the kit answers with a cancel, which the login shows as "Login
        // Cancelled".
        System.clearProperty("crush.accountkit.phone");
        phoneSignIn(login);
        Screen.waitFor("the toast", () -> "Login Cancelled".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).peekNextStartedActivity());

        // Lets the fast-click guard lapse before the phone button is tapped again.
        Screen.run(600);
        System.setProperty("crush.accountkit.phone", "+15550001111");
        phoneSignIn(login);
        next(login, MainActivity.class);
        UserBean user = UserDataManager.getInstance().getUserData();
        assertEquals("+15550001111", user.getPhone());
        assertTrue(user.isLogin());
    }

    @Test
    public void restartGoesStraightToMainAndSyncs() throws Exception {
        Api bob = Api.facebookUser(url, "bob@example.com", "Bob", 1, "1988-01-01");
        signInAndClose();
        String sid = UserDataManager.getInstance().getUserData().getSession_id();
        post("/user/update", sid, "username", "Annie");
        // Likes in both directions match the two, with Bob's like posted using the signed-in
        // user's id.
        post("/like_user", sid, "prof_id", String.valueOf(bob.id));
        bob.post("/like_user", "prof_id", String.valueOf(UserDataManager.getInstance().getUserData().getUsr_id()));
        // A raw socket with the saved session sends one message as the signed-in user while the
        // app is closed.
        WebSocket ws = HTTP.newWebSocket(new Request.Builder().url(url + "/ws/" + sid).build(), new WebSocketListener() {});
        ws.send("{\"command\":\"message\",\"message_id\":\"m1\",\"prof_id\":\"" + bob.id + "\",\"message\":\"Hi\"}");
        // Polled until Bob's chatted list is non-empty, i.e. the server has recorded the chat,
        // before the socket is closed normally.
        Screen.waitFor("the chat", () -> !bob.post("/chatted_list").getJSONArray("list").isEmpty());
        ws.close(1000, null);

        newProcess();
        next(startApp(), MainActivity.class);
        // On relaunch the app must go straight to MainActivity, refresh the profile to the name
        // changed on the server, load the one chat and reconnect the socket.
        Screen.waitFor("the profile refresh", () -> "Annie".equals(UserDataManager.getInstance().getUserData().getUsername()));
        Screen.waitFor("the chat list", () -> ChatRealmManager.getInstance().getChatList().size() == 1);
        Screen.waitFor("the chat socket", () -> WsManager.getInstance().isWsConnected());

        // recreate simulates a rotation; afterwards every listener ForegroundCallbacks still holds
        // is read by reflection and must be a live Activity.
        Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().recreate();
        Field listeners = ForegroundCallbacks.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        for (Object screen : (List<?>) listeners.get(ForegroundCallbacks.get())) {
            assertFalse("a screen gone after a rotation still hears the app come back", ((Activity) screen).isDestroyed());
        }
    }

    @Test
    public void expiredSessionReturnsToLogin() throws Exception {
        signInAndClose();
        // The session is ended on the server while the app is closed, so the relaunch first opens
        // MainActivity and then must send the user back.
        post("/user/logout", UserDataManager.getInstance().getUserData().getSession_id());
        newProcess();
        MainActivity main = next(startApp(), MainActivity.class);
        Screen.waitFor("the login screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // The flags must be exactly NEW_TASK and CLEAR_TASK, no more.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        assertFalse(UserDataManager.getInstance().isLogin());
    }

    @Test
    public void logoutReturnsToLoginButtons() throws Exception {
        // Location is granted and the profile completed before sign-in, so the settings button can
        // be reached.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Api.facebookUser(url, "al@example.com", "Al", 1, "1990-06-15").post("/user/update", "match_gender", "2", "work", "Pilot", "education", "College");
        MainActivity main = signIn("al@example.com", "Al", "male", "06/15/1990");
        String sid = UserDataManager.getInstance().getUserData().getSession_id();
        Screen.waitFor("the settings button", () -> main.findViewById(R.id.btn_setting) != null);
        Screen.run(600);
        main.findViewById(R.id.btn_setting).performClick();
        Screen.waitFor("the settings", () -> main.findViewById(R.id.btn_logout) != null);
        Screen.run(600);
        main.findViewById(R.id.btn_logout).performClick();
        next(main, LoginActivity.class);
        assertFalse(UserDataManager.getInstance().isLogin());
        // The old session is refused by the server after a local logout, reported by the asserted
        // error code.
        assertEquals(99, post("/user/refresh", sid).getIntValue("error_code"));

        newProcess();
        LoginActivity login = startApp();
        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_login_fb).getVisibility());
        // After the relaunch the login buttons are shown and nothing is started.
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    /** Taps the phone button and lets the Account Kit stand-in answer the request it was opened for. */
    private static void phoneSignIn(LoginActivity login) {
        login.findViewById(R.id.btn_login_phone).performClick();
        Screen.waitFor("Account Kit", () -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        // The same request also sits in the plain started list; popping it keeps later
        // peekNextStartedActivity checks from seeing the kit as if it were the next screen.
        shadowOf(login).getNextStartedActivity();
        Activity kit = Robolectric.buildActivity(AccountKitActivity.class, request.intent).setup().get();
        // The kit activity is set up with the request's intent, and the code and data it set as
        // its result go back to login as the answer to that request.
        shadowOf(login).receiveResult(request.intent, shadowOf(kit).getResultCode(), shadowOf(kit).getResultIntent());
    }

    /** Signs Ann in with Facebook, then closes the main screen as a stopped process would. */
    private static void signInAndClose() {
        facebookIdentity("ann@example.com", "Ann", "female", "06/15/1990");
        LoginActivity login = startApp();
        login.findViewById(R.id.btn_login_fb).performClick();
        Screen.waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        // Built from the intent login started, then kept until the socket connects so the session
        // is fully set up before the screen is destroyed.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        Screen.waitFor("the chat socket", () -> WsManager.getInstance().isWsConnected());
        main.pause().stop().destroy();
    }

    /** Posts a form to the server with the given session cookie, as the app's own client would. */
    private static JSONObject post(String path, String session, String... keysAndValues) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        // Arguments come in key and value pairs; an odd count throws on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) form.add(keysAndValues[i], keysAndValues[i + 1]);
        Request request = new Request.Builder().url(url + path).header("Cookie", "session_id=" + session).post(form.build()).build();
        // try-with-resources closes the response after its body is read and parsed as one JSON
        // object.
        try (Response response = HTTP.newCall(request).execute()) {
            return JSON.parseObject(response.body().string());
        }
    }
}
