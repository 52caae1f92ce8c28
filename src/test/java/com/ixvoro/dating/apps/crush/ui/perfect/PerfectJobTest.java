/*
 * A UI test of the step-by-step profile wizard that a new user meets after signing in. The steps
 * reuse one text field and one continue button inside PerfectFragment, and the gender, interest
 * and birthday steps open bottom sheets that are confirmed through their finish control. The
 * result is checked twice: on the tabs screen, and in the record the server returns. The helpers
 * come from ProfileJobTest, so each tap waits past the app's fast-click guard, and dialog waits
 * for the latest shown sheet.
 */
package com.ixvoro.dating.apps.crush.ui.perfect;

import static com.ixvoro.dating.apps.crush.ui.profile.ProfileJobTest.age;
import static com.ixvoro.dating.apps.crush.ui.profile.ProfileJobTest.click;
import static com.ixvoro.dating.apps.crush.ui.profile.ProfileJobTest.dialog;
import static com.ixvoro.dating.apps.crush.ui.profile.ProfileJobTest.shown;
import static com.ixvoro.dating.apps.crush.ui.profile.ProfileJobTest.stored;
import static com.ixvoro.dating.apps.crush.ui.profile.ProfileJobTest.tap;
import static com.ixvoro.dating.apps.crush.ui.profile.ProfileJobTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import com.alibaba.fastjson.JSONObject;
import com.ixvoro.dating.apps.crush.JobTest;
import com.ixvoro.dating.apps.crush.R;
import com.ixvoro.dating.apps.crush.Screen;
import com.ixvoro.dating.apps.crush.activities.MainActivity;
import org.junit.Test;

public class PerfectJobTest extends JobTest {
    @Test
    public void newWomanCompletesHerProfileStepByStep() throws Exception {
        MainActivity main = signIn("eve@example.com", "Eve", "female", "06/15/1990");
        PerfectFragment perfect = top(main, PerfectFragment.class);
        View page = perfect.getView();
        EditText edit = page.findViewById(R.id.edittext);
        View next = page.findViewById(R.id.btn_continue);
        assertEquals("Eve", edit.getText().toString());
        edit.setText(" ");
        // A name made only of whitespace does not count, so continue stays disabled.
        assertFalse(next.isEnabled());
        edit.setText("Evelyn");
        assertTrue(next.isEnabled());
        tap(next);
        Dialog sheet = dialog(); // I'm a: Woman, as signed in
        // Confirming the sheet unchanged keeps the gender chosen at sign-in, which the server
        // stores as gender 2 below.
        tap(sheet.findViewById(R.id.tv_finish));
        tap(next);
        sheet = dialog(); // I'm interested in
        // Choosing this option is what the server stores as match_gender 1.
        click(sheet.getWindow().getDecorView(), "Men");
        tap(sheet.findViewById(R.id.tv_finish));
        tap(next);
        sheet = dialog(); // the birthday wheel opens on the signed-in birthday
        // Confirming the wheel unchanged keeps the sign-in birthday, stored as 1990-06-15.
        tap(sheet.findViewById(R.id.tv_finish));
        tap(next);
        // The same field then serves work, school and about-me, in that order, one continue per
        // step.
        edit.setText("Baker");
        tap(next);
        edit.setText("MIT");
        tap(next);
        // Back goes one step and refills the field with the school already entered, so values
        // persist across steps.
        main.onBackPressed(); // back to School
        assertEquals("MIT", edit.getText().toString());
        tap(next);
        edit.setText("I bake bread.");
        tap(next);
        // The question step loads its suggestions before they can be clicked, so the test waits
        // for the text.
        Screen.waitFor("the question step", () -> shown(page.getRootView(), "What always makes you laugh?") != null);
        click(page.getRootView(), "What always makes you laugh?");
        tap(shown(page.getRootView(), "Done"));
        // The wizard is finished only when its fragment is gone and the tabs show the new name
        // with the age, which counts whole years since the birthday.
        Screen.waitFor("the tabs again", () -> main.findFragment(PerfectFragment.class) == null
                && Screen.texts(main).contains("Evelyn, " + age("1990-06-15")));
        // stored fetches the record from the server, so these checks prove the steps were saved
        // remotely and not only in the app.
        JSONObject me = stored("eve@example.com");
        assertEquals("Evelyn", me.getString("username"));
        assertEquals(2, me.getIntValue("gender"));
        assertEquals(1, me.getIntValue("match_gender"));
        assertEquals("1990-06-15", me.getString("birthday"));
        assertEquals("Baker", me.getString("work"));
        assertEquals("MIT", me.getString("education"));
        assertEquals("I bake bread.", me.getString("about_me"));
        assertEquals("What always makes you laugh?", me.getString("my_question"));
    }
}
