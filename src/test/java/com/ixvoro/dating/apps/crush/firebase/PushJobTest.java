/*
 * Checks push handling against a StubServer subclass that records each device token it answers
 * /user/device_token with. recordReplies swaps out the server that JobTest started, and forget
 * empties the record before each test. The tests sign in through the UI, then drive
 * FirebaseMessagingService directly. They call onNewToken for token changes and start the service
 * with intent extras to stand for incoming messages, then read results from the shadow
 * NotificationManager.
 */
package com.ixvoro.dating.apps.crush.firebase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import com.alibaba.fastjson.JSON;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ixvoro.dating.apps.crush.JobTest;
import com.ixvoro.dating.apps.crush.Screen;
import com.ixvoro.dating.apps.crush.activities.MainActivity;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import stubserver.StubServer;

public class PushJobTest extends JobTest {
    /** The device tokens the server answered /user/device_token with. */
    private static final List<String> stored = new CopyOnWriteArrayList<>();

    /**
     * JUnit runs JobTest's startServer first, so this stops that server, starts the recording one
     * on a new free port, and repoints url and the app's server property at it.
     */
    @BeforeClass
    public static void recordReplies() throws Exception {
        server.stop();
        server = new StubServer(0) {
            @Override
            protected Response serveHttp(IHTTPSession s) {
                Response r = super.serveHttp(s);
                if (!s.getUri().equals("/user/device_token")) return r;
                // The response body is a stream that can be read only once. It is copied into a
                // buffer and parsed, then put back with setData so the app still receives the same
                // bytes.
                try (InputStream in = r.getData()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    for (int b; (b = in.read()) >= 0; ) body.write(b);
                    // A reply without device_token is recorded as the string "null".
                    stored.add(String.valueOf(JSON.parseObject(body.toString("UTF-8")).get("device_token")));
                    r.setData(new ByteArrayInputStream(body.toByteArray()));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return r;
            }
        };
        server.start();
        url = "http://127.0.0.1:" + server.getPort();
        System.setProperty("crush.server.url", url);
    }

    @Before
    public void forget() {
        // The record is static and shared by both tests, so each test starts with it empty.
        stored.clear();
    }

    private static void push(Intent data) {
        // startCommand hands the intent to the service as a delivered message, with flags 0 and
        // start id 1.
        Robolectric.buildService(FirebaseMessagingService.class, data).create().startCommand(0, 1);
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void tokenIsRegisteredAndAPushOpensTheApp() {
        signIn("pia@example.com", "Pia", "female", "03/02/1994");
        // This is the token the app is expected to send to the server on its own after sign-in.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        Screen.waitFor("the start token", () -> stored.contains(token));
        // A separately built service instance receives the change. The test expects the server to
        // have answered exactly the start token and then token-2, in that order.
        Robolectric.buildService(FirebaseMessagingService.class).create().get().onNewToken("token-2");
        Screen.waitFor("the new token", () -> stored.equals(Arrays.asList(token, "token-2")));

        // A message of type 7 must post notification 0 on the NOTIFICATION_MESSAGE channel with
        // the message as its text. Its content intent must open MainActivity.
        push(new Intent().putExtra("message", "Pia, you have a match").putExtra("type", "7"));
        Notification n = notifications().getNotification(0);
        assertEquals(MainActivity.NOTIFICATION_MESSAGE, n.getChannelId());
        assertEquals("Pia, you have a match", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void noTokenWithoutLoginOrValueAndNoNotificationWithoutMessage() {
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        // While signed out, this token must never reach the server; the check is the final
        // assertion.
        service.onNewToken("signed-out");
        // A push without a message must post no notification.
        push(new Intent().putExtra("type", "1"));
        assertEquals(0, notifications().size());

        signIn("ola@example.com", "Ola", "female", "03/02/1994");
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        Screen.waitFor("the start token", () -> stored.contains(token));
        // An empty token must not be sent. Screen.run gives any upload a second to arrive before
        // the record is checked to hold only the start token.
        service.onNewToken("");
        Screen.run(1000);
        assertEquals(Arrays.asList(token), stored);
    }
}
