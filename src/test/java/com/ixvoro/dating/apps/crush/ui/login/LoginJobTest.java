package com.ixvoro.dating.apps.crush.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.ixvoro.dating.apps.crush.JobTest;
import com.ixvoro.dating.apps.crush.R;
import com.ixvoro.dating.apps.crush.Screen;
import com.ixvoro.dating.apps.crush.activities.LoginActivity;
import com.ixvoro.dating.apps.crush.activities.MainActivity;
import com.ixvoro.dating.apps.crush.manager.user.UserDataManager;
import org.junit.Test;

public class LoginJobTest extends JobTest {
    @Test
    public void newUserSeesTheLoginButtons() {
        LoginActivity login = startApp();
        assertTrue(Screen.texts(login).contains("By logging in, you agree to our Terms and Privacy Policy."));
        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_login_phone).getVisibility());
    }

    @Test
    public void facebookLoginOpensTheMainTabs() {
        MainActivity main = signIn("ann@example.com", "Ann", "female", "06/15/1990");
        Screen.waitFor("the tabs", () -> main.findViewById(R.id.viewpager) != null || main.findViewById(R.id.container) != null);
        UserDataManager user = UserDataManager.getInstance();
        assertTrue(user.isLogin());
        assertEquals("Ann", user.getUserData().getUsername());
        assertEquals("1990-06-15", user.getUserData().getBirthday());
        System.out.println(Screen.texts(main));
    }
}
