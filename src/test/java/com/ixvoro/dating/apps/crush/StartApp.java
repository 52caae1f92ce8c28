package com.ixvoro.dating.apps.crush;

import com.ixvoro.dating.apps.crush.activities.LoginActivity;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * README's start command: Robolectric, the app's host here, starts the Application named in the manifest and the
 * launcher activity against the server that -Dcrush.server.url names, then shows what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Screen.run(2500);
        System.out.println("== the screen shows:");
        for (String text : Screen.texts(activity)) System.out.println(text);
        File png = Screen.draw(activity, "start");
        System.out.println("== picture: " + png.getAbsolutePath());
    }
}
