/*
 * Drives the browse tab as a signed-in man would. People are created through the API once per
 * class, and the phone gets a shadowed geocoder, granted location, an accelerometer and GPS fixes.
 * Swipes are real touch sequences on the card stack. Results are checked both on screen and in
 * what the stub server stores, read back through other users' sessions or lastKept. Before each
 * test the lazy KLocationManager singleton is reset so that, like the JobTest reset of
 * UserDataManager, every test starts from a fresh process state.
 */
package com.ixvoro.dating.apps.crush.ui.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.app.Dialog;
import android.widget.TextView;
import com.alibaba.fastjson.JSONObject;
import com.ixvoro.dating.apps.crush.Api;
import com.ixvoro.dating.apps.crush.JobTest;
import com.ixvoro.dating.apps.crush.R;
import com.ixvoro.dating.apps.crush.Screen;
import com.ixvoro.dating.apps.crush.activities.MainActivity;
import com.ixvoro.dating.apps.crush.manager.KLocationManager;
import com.ixvoro.dating.apps.crush.ui.chat.ChatFragment;
import com.ixvoro.dating.apps.crush.ui.profile.widget.SuccessfulMatchDialog;
import com.quavimex.common.ui.cardstack.SwipeFlingView;
import com.quavimex.common.ui.seekbar.RangeSeekBar;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import kotlin.jvm.functions.Function0;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test in the class sees Geocoder through the AddressGeocoder shadow.
 */
@Config(shadows = BrowseJobTest.AddressGeocoder.class)
public class BrowseJobTest extends JobTest {
    /**
     * The phone's fix and the place of Amy and Carl; Bea sits 0.1 degree of latitude away.
     */
    static final double LAT = 40.7128, LNG = -74.006;
    static Api amy, bea;

    /** The host's geocoder knows one full address. */
    @Implements(Geocoder.class)
    public static class AddressGeocoder {
        @Implementation
        protected static boolean isPresent() {
            // Reporting a geocoder as present lets the app go on to getFromLocation.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address a = new Address(Locale.US);
            a.setCountryCode("US");
            a.setAdminArea("New York");
            a.setSubAdminArea("Kings County");
            return Collections.singletonList(a);
        }
    }

    @BeforeClass
    public static void people() throws IOException {
        // Amy and Bea are women, Carl and Dan men; Dan is born years before the others and placed
        // far from the rest.
        amy = person("amy@example.com", "Amy", 2, "1992-03-01", LAT, LNG);
        bea = person("bea@example.com", "Bea", 2, "1996-05-01", LAT + 0.1, LNG);
        person("carl@example.com", "Carl", 1, "1992-03-01", LAT, LNG);
        person("dan@example.com", "Dan", 1, "1980-03-01", 42.3601, -71.0589);
    }

    /** A person with a complete profile, a place and a photo, signed up through the API. */
    static Api person(String email, String name, int gender, String birthday, double... at) throws IOException {
        Api a = Api.facebookUser(url, email, name, gender, birthday);
        // Each person seeks the other gender: gender 1 gets match_gender "2" and anyone else gets
        // "1".
        a.post("/user/update", "match_gender", gender == 1 ? "2" : "1", "work", name + " Works", "education", name + " College");
        // With no coordinates the person has no stored place, as for the signed-in users made
        // through signInAllowed.
        if (at.length > 0) a.post("/user/update_location", "latitude", "" + at[0], "longitude", "" + at[1]);
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "a.png", RequestBody.create(MediaType.parse("image/png"), png)).build();
        // The upload carries the person's session cookie, and its response is closed unread.
        new OkHttpClient().newCall(new Request.Builder().url(url + "/upload_photo").header("Cookie", "session_id=" + a.session)
                .post(body).build()).execute().close();
        return a;
    }

    /** A new start of the process also builds the location manager anew. */
    @Before
    public void newLocationManager() throws Exception {
        // Kotlin compiles the lazy singleton into this static delegate field, which holds the lazy
        // object.
        Field delegate = KLocationManager.class.getDeclaredField("instance$delegate");
        delegate.setAccessible(true);
        Object lazy = delegate.get(null);
        Field init = lazy.getClass().getDeclaredField("initializer"), value = lazy.getClass().getDeclaredField("_value");
        init.setAccessible(true);
        value.setAccessible(true);
        // Restoring the initializer and the unset marker makes the next instance access build a
        // new KLocationManager. Without it the manager from an earlier test, with its old state,
        // would be reused.
        init.set(lazy, (Function0<KLocationManager>) KLocationManager::new);
        value.set(lazy, kotlin.UNINITIALIZED_VALUE.INSTANCE);
    }

    /** Signs a man born in 1990 in with location allowed, gives the phone a fix and waits for the deck. */
    static MainActivity browse(String email, String name) throws IOException {
        MainActivity main = signInAllowed(email, name);
        // The fix is sent again on every poll because the app may register its location listener
        // only after sign-in, and a fix sent earlier would be missed.
        Screen.waitFor("the deck", () -> {
            fix();
            return stack(main).getChildCount() > 0;
        });
        return main;
    }

    /** The phone has an accelerometer and allows location. */
    static MainActivity signInAllowed(String email, String name) throws IOException {
        // Sign-up through the API comes first, so the UI sign-in with the same email reaches an
        // existing profile.
        person(email, name, 1, "1990-06-15");
        // Permission and accelerometer must exist before sign-in starts the main screen; the
        // accelerometer is the one the shake in the swipe test reports on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return signIn(email, name, "male", "06/15/1990");
    }

    static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    static void fix() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        fix.setAccuracy(10);
        // The fix carries the current time and an accuracy of 10.
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
    }

    static SwipeFlingView stack(MainActivity main) {
        return main.findViewById(R.id.cardStack);
    }

    static String top(MainActivity main) {
        View card = stack(main).getSelectedView();
        // While a card's guide container is shown, its guide text is read; otherwise the name
        // line, which the swipe test expects to read as name, comma, age.
        return card.findViewById(R.id.layout_container).getVisibility() == View.VISIBLE
                ? ((TextView) card.findViewById(R.id.tv_guide)).getText().toString()
                : ((TextView) card.findViewById(R.id.tv_username)).getText().toString();
    }

    static int age(String birthday) {
        // Counts whole years only, so a birthday later this year gives one year less than the
        // difference of the years.
        return Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears();
    }

    /** Drags the top card half the width to one side and lets it fly out. */
    static void swipe(MainActivity main, boolean right) {
        SwipeFlingView stack = stack(main);
        // The drag starts at the centre and ends at the right edge or at x 0; with width 480 and
        // right, the moves reach x 300, 360, 420 and 480.
        float x = stack.getWidth() / 2f, y = stack.getHeight() / 2f, to = right ? stack.getWidth() : 0;
        long t = SystemClock.uptimeMillis();
        stack.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) stack.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x + (to - x) * i / 4, y, 0));
        stack.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, to, y, 0));
        // Idling one second of looper time lets the fly-out finish and the next card become the
        // selected view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void theFixIsUploadedWithItsAddress() throws IOException {
        browse("max@example.com", "Max");
        // Signing the same email in through the API only serves to learn Max's id.
        Api max = Api.facebookUser(url, "max@example.com", "Max", 1, "1990-06-15");
        // Polls Max's profile through Amy's session until the app's address upload has arrived.
        Screen.waitFor("the address upload", () -> "US".equals(amy.post("/user/profile", "prof_id", "" + max.id).getString("country")));
        JSONObject me = amy.post("/user/profile", "prof_id", "" + max.id);
        assertEquals("New York Kings County 40.7128 -74.006", me.getString("state") + " " + me.getString("city") + " "
                + me.getString("latitude") + " " + me.getString("longitude"));
    }

    @Test
    public void swipingRightLikesLeftDislikesThenTheDeckEmpties() throws IOException {
        MainActivity main = browse("tom@example.com", "Tom");
        Api tom = Api.facebookUser(url, "tom@example.com", "Tom", 1, "1990-06-15");
        List<String> seen = new ArrayList<>();
        // The first two cards are guides; a left swipe passes the first and a right swipe the
        // second. Then a right swipe likes Amy and a left swipe dislikes Bea.
        seen.add(top(main));
        swipe(main, false);
        seen.add(top(main));
        swipe(main, true);
        seen.add(top(main));
        swipe(main, true);
        seen.add(top(main));
        swipe(main, false);
        assertEquals("[Swipe left to pass, Swipe right to like, Amy, " + age("1992-03-01") + ", Bea, " + age("1996-05-01") + "]", seen.toString());
        // The new search runs beside the dislike and may overtake it; then the card comes back once more.
        Screen.waitFor("the empty deck", () -> {
            if (stack(main).getChildCount() > 0) swipe(main, false);
            return Screen.texts(main).contains("Edit filters");
        });
        // A shake of 20 on the x axis is expected to reload the deck with Bea on top again.
        Sensor accelerometer = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{20, 9.8f, 0}).build());
        Screen.waitFor("Bea back", () -> stack(main).getChildCount() > 0 && top(main).startsWith("Bea"));
        // The server must hold the like of Amy and a block of Bea made by the dislike.
        assertEquals(1, tom.post("/user/profile", "prof_id", "" + amy.id).getIntValue("i_liked"));
        assertEquals(1, tom.post("/user/profile", "prof_id", "" + bea.id).getIntValue("blocked_by_me"));
    }

    @Test
    public void likingSomeoneWhoLikedYouShowsTheMatchAndOpensTheChat() throws IOException {
        // Ann has no stored place, and Amy and Bea like her before she browses, so each right
        // swipe on them is a mutual like.
        Api ann = person("ann@example.com", "Ann", 1, "1990-06-15");
        amy.post("/like_user", "prof_id", "" + ann.id);
        bea.post("/like_user", "prof_id", "" + ann.id);
        MainActivity main = browse("ann@example.com", "Ann");
        // These pass the two guide cards and then like Amy, which must open the match dialog.
        swipe(main, false);
        swipe(main, true);
        swipe(main, true);
        Dialog match = match("Amy liked you too");
        // The wait before each button click gets past the app's fast-click pause, which would
        // swallow the click.
        Screen.run(600);
        match.findViewById(R.id.btn_keep_swiping).performClick();
        assertFalse(match.isShowing());
        swipe(main, true);
        match = match("Bea liked you too");
        Screen.run(600);
        match.findViewById(R.id.btn_sendmessage).performClick();
        Screen.waitFor("the chat", () -> main.findFragment(ChatFragment.class) != null);
        // The chat must open with Bea's id as its profile argument.
        assertEquals("" + bea.id, main.findFragment(ChatFragment.class).getArguments().getString(ChatFragment.KEY_USERPROFILE_ID));
    }

    static Dialog match(String text) {
        // The first dialog that is a SuccessfulMatchDialog and still showing is taken, and its
        // headline is checked.
        Screen.waitFor(text, () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof SuccessfulMatchDialog && d.isShowing()));
        Dialog match = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof SuccessfulMatchDialog && d.isShowing()).findFirst().get();
        assertEquals(text, ((TextView) match.findViewById(R.id.tv_who_like_you)).getText().toString());
        return match;
    }

    @Test
    public void aFailedSearchOffersTryAgain() throws Exception {
        MainActivity main = signInAllowed("joe@example.com", "Joe");
        // Searching while the server is off must show Try again and Network error. The tap comes
        // after the server is back on its port, so the retry loads the deck.
        offline(() -> {
            Screen.waitFor("Try again", () -> {
                fix();
                return Screen.texts(main).contains("Try again");
            });
            assertEquals(true, Screen.texts(main).contains("Network error"));
        });
        tap(main.getWindow().getDecorView(), "Try again");
        Screen.waitFor("the deck", () -> stack(main).getChildCount() > 0);
    }

    @Test
    public void theCardsReportButtonReportsWithTheChosenReason() throws Exception {
        MainActivity main = browse("rob@example.com", "Rob");
        swipe(main, false);
        swipe(main, true);
        Screen.run(600);
        // Two swipes past the guides leave Amy on top, whose report button opens the dialog.
        stack(main).getSelectedView().findViewById(R.id.btn_report).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog report = ShadowDialog.getLatestDialog();
        assertEquals("We won't tell Amy", ((TextView) report.findViewById(R.id.name)).getText().toString());
        View reasons = report.findViewById(R.id.recycler);
        // Measuring the reasons list with at most 40 pixels checks that it stays inside a short
        // window.
        reasons.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.AT_MOST));
        assertTrue("a short window keeps the reasons inside it", reasons.getMeasuredHeight() <= 40);
        reasons.requestLayout();
        Screen.run(600);
        tap(report.getWindow().getDecorView(), "Advertiser/Spam");
        Screen.waitFor("the toast", () -> "Reported. We will process it within 24 hours.".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject last = lastKept("reports");
        // The server's last kept report must name Amy with the reason tapped and reason id 2.
        assertEquals(amy.id + " Advertiser/Spam 2", last.get("prof_id") + " " + last.get("reason") + " " + last.get("reason_id"));
    }

    @Test
    public void theFiltersChangeTheNextSearch() throws IOException {
        MainActivity main = browse("sam@example.com", "Sam");
        View root = main.getWindow().getDecorView();
        Screen.run(600);
        main.findViewById(R.id.btn_setting).performClick();
        Screen.waitFor("the settings", () -> Screen.texts(main).contains("Done"));
        // Tapping the current gender opens the choice, and tapping Men returns to the settings.
        tap(root, "Women");
        Screen.waitFor("the choice", () -> Screen.texts(main).contains("Men"));
        tap(root, "Men");
        Screen.waitFor("the settings again", () -> Screen.texts(main).contains("Done"));
        ((RangeSeekBar) main.findViewById(R.id.sb_distance)).setValue(500);
        ((RangeSeekBar) main.findViewById(R.id.sb_age_range)).setValue(40, 50);
        tap(root, "Done");
        // With men, distance 500 and ages 40 to 50, the deck is expected to hold Dan alone.
        Screen.waitFor("the new deck", () -> stack(main).getChildCount() > 0 && top(main).startsWith("Dan"));
        assertEquals(1, stack(main).getChildCount());
    }

    @Test
    public void withLocationDeniedTheTabOffersTheAppSettings() throws IOException {
        person("leo@example.com", "Leo", 1, "1990-06-15");
        // No permission is granted here, so the app asks for it, and the test answers with a
        // denial.
        MainActivity main = signIn("leo@example.com", "Leo", "male", "06/15/1990");
        Screen.waitFor("the permission request", () -> shadowOf(main).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Screen.waitFor("the message", () -> Screen.texts(main).contains("Please allow location access to see people near you"));
        tap(main.getWindow().getDecorView(), "Open Settings");
        // Open Settings must start the app details screen of the system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    /** Taps the shown text (its clickable row), after the app's fast-click pause. */
    static void tap(View root, String text) {
        // The 600 ms wait gets past the app's fast-click pause before the tap.
        Screen.run(600);
        View v = find(root, text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        // One second of looper time lets the click's results, such as a dialog or a new screen,
        // appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static View find(View v, String text) {
        // Only shown views count, so a hidden copy of the text is skipped. The first match in
        // depth-first order wins.
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = find(((ViewGroup) v).getChildAt(i), text);
            if (hit != null) return hit;
        }
        return null;
    }
}
