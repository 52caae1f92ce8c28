/*
 * UI tests of the Profile tab, together with the helpers that the other job tests use. The helpers
 * cover signing in with a complete profile, reading the server's stored record, age arithmetic,
 * waiting for a fragment on top, tapping past the click guard, finding visible text, bottom
 * sheets, wheel drags and scrolling the profile list to a cell. Each test prepares a user through
 * Api, signs in on the app, drives the edit screens, and compares what the app shows with what
 * stored fetches from the server. The helpers wait through Screen.waitFor instead of assuming a
 * screen is ready.
 */
package com.ixvoro.dating.apps.crush.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixvoro.dating.apps.crush.Api;
import com.ixvoro.dating.apps.crush.JobTest;
import com.ixvoro.dating.apps.crush.R;
import com.ixvoro.dating.apps.crush.Screen;
import com.ixvoro.dating.apps.crush.activities.MainActivity;
import com.ixvoro.dating.apps.crush.api.ApiResultFunc;
import com.ixvoro.dating.apps.crush.ui.answer.MyAnswerFragment;
import com.ixvoro.dating.apps.crush.ui.answer.SelectPromptFragment;
import com.ixvoro.dating.apps.crush.ui.main.MainFragment;
import com.ixvoro.dating.apps.crush.ui.profile.model.UserProfileBean;
import com.vise.xsnow.http.mode.ApiResult;
import java.time.LocalDate;
import java.time.Period;
import java.util.Arrays;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileJobTest extends JobTest {
    @Test
    public void aProfileBodyThatDoesNotBindIsAFailure() throws Exception {
        // A body whose gender cannot be bound to UserProfileBean must come back as a failure with
        // error code -1.
        ApiResult<?> result = ApiResultFunc.parseApiResult("{\"usr_id\":\"7\",\"gender\":\"woman\"}", UserProfileBean.class);
        assertEquals(-1, result.getError_code());
    }

    @Test
    public void editGenderBirthdayAboutMeWorkAndSchool() throws Exception {
        MainActivity main = signInComplete("kim@example.com", "Kim", 1);
        // The question cell is absent for the man and appears once the gender changes to Woman.
        assertTrue(findCell(main, "My question") == null);
        cell(main, "My gender");
        click(top(main, ProfileSelectDataFragment.class).getView(), "Woman");
        Screen.waitFor("the my question cell", () -> findCell(main, "My question") != null);
        cell(main, "Birthday");
        Dialog wheel = dialog();
        drag(wheel.findViewById(R.id.year), 5); // five years back: 1985
        tap(wheel.findViewById(R.id.tv_finish));
        // The new birthday is checked in the app's data first; the server copy is checked at the
        // end.
        assertEquals("1985-06-15", main.getUserDataManager().getUserData().getBirthday());
        Screen.waitFor("the new age", () -> findCell(main, "Kim, " + age("1985-06-15")) != null);
        edit(main, "About me", "");
        // An empty about-me is refused with a toast and the page stays open, so the text is filled
        // in and Done is tapped again.
        assertEquals("Please write something about yourself", ShadowToast.getTextOfLatestToast());
        ((EditText) top(main, EditFragment.class).getView().findViewById(R.id.edittext)).setText("I cook.");
        tap(shown(top(main, EditFragment.class).getView(), "Done"));
        edit(main, "Work", "Chef");
        edit(main, "School", "Yale");
        // The test waits for the last save before reading the whole record.
        Screen.waitFor("the school saved", () -> "Yale".equals(stored("kim@example.com").getString("education")));
        JSONObject me = stored("kim@example.com");
        assertEquals(2, me.getIntValue("gender"));
        assertEquals("1985-06-15", me.getString("birthday"));
        assertEquals("I cook.", me.getString("about_me"));
        assertEquals("Chef", me.getString("work"));
    }

    @Test
    public void answerPrompts() throws Exception {
        MainActivity main = signInComplete("liz@example.com", "Liz", 1);
        cell(main, "My answers");
        View page = top(main, MyAnswerFragment.class).getView();
        RecyclerView list = page.findViewById(R.id.recycler);
        Screen.waitFor("three slots", () -> list.getChildCount() == 3);
        View done = shown(page, "Done");
        tap(done);
        // Done with no answers at all is refused.
        assertEquals("Please answer at least one prompt", ShadowToast.getTextOfLatestToast());
        ((EditText) list.getChildAt(1).findViewById(R.id.et_answer)).setText("Pizza");
        tap(done);
        // The answer is in slot index 1, so the message counts slots from one.
        assertEquals("Please select a prompt for answer 2", ShadowToast.getTextOfLatestToast());
        prompt(main, list, 1, "My ideal first date is");
        prompt(main, list, 2, "My ideal first date is");
        tap(done);
        // The same prompt in two slots is refused.
        assertEquals("Each prompt can only be chosen once", ShadowToast.getTextOfLatestToast());
        prompt(main, list, 2, "A perfect Sunday for me");
        ((EditText) list.getChildAt(2).findViewById(R.id.et_answer)).setText("Long walks");
        tap(done);
        Screen.waitFor("the answers saved", () -> main.findFragment(MyAnswerFragment.class) == null);
        JSONArray topics = stored("liz@example.com").getJSONArray("prompt_topic");
        // Only answered slots are saved, in slot order, so the empty slot 0 adds no topic.
        assertEquals(2, topics.size());
        assertEquals("My ideal first date is", topics.getJSONObject(0).getString("topic"));
        assertEquals("Pizza", topics.getJSONObject(0).getString("reply"));
        assertEquals("Long walks", topics.getJSONObject(1).getString("reply"));
        cell(main, "My answers");
        Screen.waitFor("the answers shown", () -> Screen.texts(main).contains("A perfect Sunday for me"));
    }

    @Test
    public void setMyQuestionByPickingThenTyping() throws Exception {
        MainActivity main = signInComplete("amy@example.com", "Amy", 2);
        cell(main, "My question");
        View page = top(main, TruthOrDareFragment.class).getView();
        EditText editor = page.findViewById(R.id.et_question);
        // The editor opens with the question that signInComplete set for a woman.
        assertEquals("Old question?", editor.getText().toString());
        Screen.waitFor("the suggestions", () -> shown(page, "What are you most passionate about?") != null);
        click(page, "What are you most passionate about?");
        assertEquals("What are you most passionate about?", editor.getText().toString());
        editor.setText("Tea or coffee?");
        tap(shown(page, "Done"));
        Screen.waitFor("the question saved", () -> main.findFragment(TruthOrDareFragment.class) == null);
        assertEquals("Tea or coffee?", stored("amy@example.com").getString("my_question"));
        assertEquals("Tea or coffee?", main.getUserDataManager().getUserData().getMy_question());
    }

    @Test
    public void viewMyCardRefreshedFromTheServer() throws Exception {
        MainActivity main = signInComplete("zoe@example.com", "Zoe", 1);
        Api phone = Api.facebookUser(url, "zoe@example.com", "Zoe", 1, "1990-06-15"); // her other phone
        // A second API login changes the profile behind the app's back, so the card must fetch
        // fresh data when opened.
        phone.post("/user/update", "work", "Pilot", "about_me", "I fly.");
        phone.post("/prompt_topic/add", "topics", "[{\"topic\":\"I'm looking for\",\"reply\":\"Adventure\"}]");
        RequestBody png = RequestBody.create(MediaType.parse("image/png"), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2});
        new OkHttpClient().newCall(new Request.Builder().url(url + "/upload_photo").header("Cookie", "session_id=" + phone.session)
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", "a.png", png).build())
                .build()).execute().close();
        cell(main, "View my profile");
        View card = top(main, UserProfileFragment.class).getView().findViewById(R.id.profile_card);
        // The test waits for server-only data before checking the rest of the card.
        Screen.waitFor("the refreshed card", () -> Screen.texts(main).contains("Pilot"));
        assertTrue(Screen.texts(main).containsAll(Arrays.asList("Zoe, " + age("1990-06-15"), "I fly.")));
        assertEquals(2, ((RecyclerView) card.findViewById(R.id.viewpager)).getAdapter().getItemCount()); // the photo and the prompt
        // The like button is hidden on one's own card.
        assertEquals(View.GONE, card.findViewById(R.id.iv_like).getVisibility());
    }

    /** A person whose profile is complete (so no wizard), born 1990-06-15, signed in on this phone, on the Profile tab. */
    static MainActivity signInComplete(String email, String name, int gender) throws Exception {
        // match_gender is set to the other gender, and only gender 2 gets a preset question.
        Api.facebookUser(url, email, name, gender, "1990-06-15").post("/user/update", "match_gender", gender == 1 ? "2" : "1",
                "work", "Clerk", "education", "High school", "question", gender == 2 ? "Old question?" : "");
        // Sign-in takes the gender as a word and the birthday in month/day/year form.
        MainActivity main = signIn(email, name, gender == 1 ? "male" : "female", "06/15/1990");
        Screen.waitFor("the tabs", () -> main.findViewById(R.id.tabStrip) != null);
        tap(((ViewGroup) main.findViewById(R.id.tabStrip)).getChildAt(0)); // the Profile tab
        return main;
    }

    public static JSONObject stored(String email) throws Exception {
        // The helper logs in again through the API with an empty name and gender, and uses the
        // JSON from the refresh call as the stored record.
        return Api.facebookUser(url, email, "", 0, "").post("/user/refresh");
    }

    public static int age(String birthday) {
        // Only whole years count, so the age goes up on the birthday itself.
        return Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears();
    }

    public static <T extends Fragment> T top(MainActivity main, Class<T> type) {
        Screen.waitFor(type.getSimpleName(), () -> {
            Fragment f = (Fragment) main.findFragment((Class) type);
            // Requiring a resumed, attached and visible fragment means one still being replaced or
            // covered is not returned.
            return f != null && f.isResumed() && f.getView() != null && f.getView().isShown();
        });
        return type.cast(main.findFragment((Class) type));
    }

    /** Past the app's fast-click guard. */
    public static void tap(View view) {
        // The 550 ms run gets past the guard. performClick returning true means a listener handled
        // the click.
        Screen.run(550);
        assertTrue(view.performClick());
        Screen.run(100);
    }

    public static void click(View root, String text) {
        Screen.waitFor(text, () -> shown(root, text) != null);
        View view = shown(root, text);
        while (view != null && !view.hasOnClickListeners()) view = (View) view.getParent();
        tap(view);
    }

    public static TextView shown(View view, String text) {
        // Invisible subtrees are skipped, so hidden copies of the text never match.
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = shown(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static Dialog dialog() {
        // A bottom sheet is recognised by its tv_finish control, which sets it apart from other
        // dialogs.
        Screen.waitFor("a bottom sheet", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_finish) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Drags a wheel down by that many rows, slowly enough not to fling. */
    static void drag(View wheel, int rows) {
        // At density 1.0 a row is 1.6 × 20 = 32 px, so a five-row drag moves the finger 160 px.
        float row = 1.6f * 20 * wheel.getResources().getDisplayMetrics().density, x = wheel.getWidth() / 2f; // the sheet's 20dp rows
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // The move and the lift come a second apart, so the speed stays low and the wheel settles
        // on the row.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, x, 10 + rows * row, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, 10 + rows * row, 0));
        Screen.run(300);
    }

    static void cell(MainActivity main, String text) {
        Screen.waitFor(text, () -> findCell(main, text) != null);
        click(findCell(main, text), text);
    }

    /** The Profile tab's cell with this text, scrolling the list to it, or null. */
    static View findCell(MainActivity main, String text) {
        RecyclerView list = null;
        // The profile list lives in ProfileFragment, a child of MainFragment.
        for (Fragment f : main.findFragment(MainFragment.class).getChildFragmentManager().getFragments()) {
            if (f instanceof ProfileFragment) list = f.getView().findViewById(R.id.recycler);
        }
        // The list scrolls one position at a time until the text is shown or the list ends. Each
        // step runs the clock briefly so layout can happen, and the result is null when the text
        // is never found.
        for (int p = 0; shown(list, text) == null && p < list.getAdapter().getItemCount(); p++) {
            list.scrollToPosition(p);
            Screen.run(30);
        }
        return shown(list, text);
    }

    static void edit(MainActivity main, String cell, String text) {
        cell(main, cell);
        View page = top(main, EditFragment.class).getView();
        ((EditText) page.findViewById(R.id.edittext)).setText(text);
        tap(shown(page, "Done"));
    }

    static void prompt(MainActivity main, RecyclerView list, int slot, String prompt) {
        tap(list.getChildAt(slot).findViewById(R.id.btn_add_question));
        // After a prompt is picked, the answer page must be back on top before the caller goes on.
        click(top(main, SelectPromptFragment.class).getView(), prompt);
        top(main, MyAnswerFragment.class);
    }
}
