/*
 * End-to-end UI tests of the matches and chat list. Each test creates users through the server
 * API, signs in on the app, waits for the list to render, and then checks the texts, unread dots
 * and navigation. The ChatJobTest setup and teardown run around each test. Helpers such as person,
 * match, signInAs, shows, find, near, openChat and offline are not defined here; they come from
 * JobTest or from the static import of ChatJobTest.
 */
package com.ixvoro.dating.apps.crush.ui.matches;

import static com.ixvoro.dating.apps.crush.ui.chat.ChatJobTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import com.ixvoro.dating.apps.crush.Api;
import com.ixvoro.dating.apps.crush.JobTest;
import com.ixvoro.dating.apps.crush.R;
import com.ixvoro.dating.apps.crush.Screen;
import com.ixvoro.dating.apps.crush.activities.MainActivity;
import com.ixvoro.dating.apps.crush.events.RefreshChatListEvent;
import com.ixvoro.dating.apps.crush.ui.chat.ChatJobTest;
import com.quavimex.common.event.BusManager;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MatchesJobTest extends JobTest {
    @Before
    public void newChatProcess() throws Exception {
        // A new ChatJobTest instance is used only for its setup step, so both test classes start
        // from the same prepared environment.
        new ChatJobTest().newChatProcess();
    }

    @After
    public void closeApp() {
        new ChatJobTest().closeApp();
    }

    @Test
    public void newMatchesAndConversationsOpenTheChat() throws Exception {
        // The user gets two matches and only one of them sends a message, so the list holds one
        // conversation and one new match with no messages.
        Api me = person("Bob", 1, ""), amy = person("Amy", 2, ""), cat = person("Cat", 2, "");
        match(me, amy);
        match(me, cat);
        // The time is formatted both before and after sending because the minute can roll over in
        // between, and the cell's time must equal one of the two. For example, a message sent at
        // 12:59:59.9 gives a before of 12:59 and may give an after of 13:00.
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        String before = clock.format(new Date());
        new ChatJobTest.Peer(amy).say(me, "hello Bob");
        String after = clock.format(new Date());
        MainActivity main = signInAs("Bob", 1);
        Screen.waitFor("the conversation", () -> shows(main, "hello Bob") && shows(main, "Cat"));
        View message = find(main.getWindow().getDecorView(), "hello Bob");
        // The title, time and dot are read from the cell that holds the message text, so they
        // belong to that conversation.
        assertEquals("Amy", ((TextView) near(message, R.id.tv_cell_title)).getText().toString());
        String time = ((TextView) near(message, R.id.tv_cell_time)).getText().toString();
        assertTrue(time, time.equals(before) || time.equals(after));
        assertEquals(View.VISIBLE, near(message, R.id.view_dot).getVisibility());
        // The match with no message also shows the unread dot.
        assertEquals(View.VISIBLE, near(find(main.getWindow().getDecorView(), "Cat"), R.id.view_dot).getVisibility());

        // Both kinds of cell are opened, with a back press in between, to show that each leads to
        // the chat greeting for the right person.
        openChat(main, "Cat", "You matched with Cat");
        main.onBackPressed();
        openChat(main, "hello Bob", "You matched with Amy");
    }

    @Test
    public void withNeitherBrowseMatchesAndAFailureOffersTryAgain() throws Exception {
        // With no matches and no conversations, the empty state offers a browse button, which
        // switches the pager to page 1.
        person("Bob", 1, "");
        MainActivity main = signInAs("Bob", 1);
        ViewPager pager = main.findViewById(R.id.vp_content);
        click(main.getWindow().getDecorView(), main.getString(R.string.browse_matches));
        assertEquals(1, pager.getCurrentItem());

        pager.setCurrentItem(2);
        // The refresh event is posted while offline, and the wait stays inside the offline block,
        // so the load fails and the retry control appears before the network returns.
        offline(() -> {
            BusManager.getBus().post(new RefreshChatListEvent());
            Screen.waitFor("Try again", () -> shows(main, main.getString(R.string.try_again)));
        });
        // The network error text is shown along with the retry control.
        assertTrue(shows(main, main.getString(R.string.network_error)));
    }
}
