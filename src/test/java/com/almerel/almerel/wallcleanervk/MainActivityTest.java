/*
 * Robolectric tests of the launcher screen: its filter spinners and hidden result views, the
 * one-time prompt that leads to Google Play, the VK sign-in request and the chat button. Each test
 * starts the app through Start.launch, which also lets pending work finish, and reads the intents
 * the app started through lastOpened. VK's session lives in a static field, so session sets a
 * token for one test and endSession clears it after every test. Without that reset, a token from
 * one test would make later tests skip the sign-in.
 */
package com.almerel.almerel.wallcleanervk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKServiceActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** VK's SDK keeps its session in a static field, which outlives one test's app. */
    static void session(VKAccessToken token) throws Exception {
        Field current = VKAccessToken.class.getDeclaredField("sCurrentToken");
        current.setAccessible(true);
        current.set(null, token);
    }

    /** The newest intent that the app started, dropping the older ones. */
    private static Intent lastOpened() {
        Intent last = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) continue;
        return last;
    }

    @After
    public void endSession() throws Exception {
        session(null);
    }

    @Test
    public void mainScreenShowsTheFiltersAndHidesTheResults() throws Exception {
        MainActivity activity = (MainActivity) Start.launch();
        assertNotNull(activity.getSupportActionBar());
        assertEquals(3, MainActivity.wallTypeSpinner.getCount());
        assertEquals(7, MainActivity.dateSpinner.getCount());
        assertEquals(5, MainActivity.likesSpinner.getCount());
        assertEquals(1, MainActivity.blockSpinner.getCount());
        assertTrue(activity.analyzeBtn.isShown());
        assertEquals(View.GONE, activity.cv6.getVisibility());
        assertEquals(View.GONE, activity.launchBtn.getVisibility());
        for (View counter : new View[]{MainActivity.count, MainActivity.timeFilter, MainActivity.likeFilter, MainActivity.delete}) {
            assertFalse(counter.isShown());
        }
    }

    @Test
    public void promptShowsOnTheFirstStartOnlyAndOpensGooglePlay() throws Exception {
        Start.launch();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals("Нужны новые фильтры в приложении?", ((TextView) prompt.findViewById(R.id.alertTitle)).getText().toString());
        // settle lets the click's work run before the started intent is read.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Start.settle();
        assertEquals("market://details?id=com.almerel.almerel.wallcleanervk", lastOpened().getDataString());

        // A second launch in the same app must not build a new dialog: the latest dialog is still
        // the first prompt, so the prompt appears once.
        Start.launch();
        assertSame(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void signInIsAskedForTheWallOnlyWithoutASession() throws Exception {
        Start.launch();
        Intent login = lastOpened();
        assertEquals(VKServiceActivity.class.getName(), login.getComponent().getClassName());
        // The test expects the requested scopes in the extra named arg2, with wall among them.
        assertTrue(login.getStringArrayListExtra("arg2").contains("wall"));

        // With a token holding a user id, the next launch must start no activity at all.
        session(VKAccessToken.tokenFromParameters(Map.of("access_token", "token", "user_id", "1")));
        Start.launch();
        assertNull(lastOpened());
    }

    @Test
    public void floatingButtonOpensTheChat() throws Exception {
        Activity activity = Start.launch();
        // Drops the sign-in intent from launch, so the next intent read comes from the tap.
        lastOpened();
        activity.findViewById(R.id.fab).performClick();
        Intent chat = lastOpened();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("https://vk.com/im?sel=-100000000", chat.getDataString());
    }
}
