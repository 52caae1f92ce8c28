package com.ixvoro.dating.apps.crush;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import com.alibaba.fastjson.JSONObject;
import com.ixvoro.dating.apps.crush.activities.LoginActivity;
import com.ixvoro.dating.apps.crush.activities.MainActivity;
import com.ixvoro.dating.apps.crush.manager.user.UserDataManager;
import fi.iki.elonen.NanoHTTPD;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubserver.StubServer;

/**
 * A job driven as a person would, from the app's start, against the backend replacement run in this JVM on a free
 * loopback port. Each test class runs in a JVM of its own (surefire), so the app's singletons start empty.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    protected static StubServer server;
    protected static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(0);
        server.start();
        url = "http://127.0.0.1:" + server.getPort();
        System.setProperty("crush.server.url", url);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Each test is a new start of the app's process: what the last one signed in is gone from memory too. */
    @Before
    public void newProcess() throws Exception {
        Field user = UserDataManager.class.getDeclaredField("mInstance");
        user.setAccessible(true);
        user.set(null, null);
    }

    /** The server is off the network while the step runs, then back on its port with all that it holds. */
    protected static void offline(Runnable step) throws Exception {
        int port = server.getPort();
        server.stop();
        try {
            step.run();
        } finally {
            Field myPort = NanoHTTPD.class.getDeclaredField("myPort");
            myPort.setAccessible(true);
            myPort.setInt(server, port);
            server.start();
        }
    }

    /** The last record that the server kept in one of its lists (reports, closings). */
    protected static JSONObject lastKept(String list) throws Exception {
        Field field = StubServer.class.getDeclaredField(list);
        field.setAccessible(true);
        List<?> all = (List<?>) field.get(server);
        return (JSONObject) all.get(all.size() - 1);
    }

    /** Sets the identity that the Facebook sign-in stand-in signs in. */
    protected static void facebookIdentity(String email, String firstName, String gender, String birthday) {
        System.setProperty("crush.fb.email", email);
        System.setProperty("crush.fb.first_name", firstName);
        System.setProperty("crush.fb.gender", gender);
        if (birthday == null) System.clearProperty("crush.fb.birthday");
        else System.setProperty("crush.fb.birthday", birthday);
    }

    /** Starts the app at its launcher and waits for the splash to end. */
    protected static LoginActivity startApp() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Screen.waitFor("the splash to end", () ->
                login.findViewById(R.id.btn_login_fb).getVisibility() == View.VISIBLE
                        || shadowOf(login).peekNextStartedActivity() != null);
        return login;
    }

    /** Opens the activity that the given one started, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Screen.waitFor(type.getSimpleName() + " to start", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Signs a new user in through the login screen's Facebook button and opens the main screen. */
    protected static MainActivity signIn(String email, String firstName, String gender, String birthday) {
        facebookIdentity(email, firstName, gender, birthday);
        LoginActivity login = startApp();
        login.findViewById(R.id.btn_login_fb).performClick();
        return next(login, MainActivity.class);
    }
}
