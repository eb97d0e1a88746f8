/*
 * Shared launch and wait helpers for the app's Robolectric tests, plus a runnable test that
 * replays taps and prints each screen. launch fakes a signing certificate, starts the launcher
 * activity through a controller kept in a static field, and settles. settle advances the main
 * looper's clock until Data reports no busy workers. find resolves a name to an id in the app's
 * package, then Android's, looking in the activity before the latest dialog. show and texts walk
 * the visible view tree and empty the started-intent queue after each step.
 */
package com.almerel.almerel.wallcleanervk;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import vkapi.VkApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, run by Robolectric in place of a phone (mvn test -Dtest=Start): the VK API
 * stand-in serves stubs/wall.json or the file that -Dwall names, the launcher starts the app, and the
 * taps that -Dtaps names run in order, comma-separated: a view id taps that view, id:N picks item N
 * of that spinner, button2 is the dialog's button. After each step it prints the screen's texts and
 * the other apps that were opened.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Drives the activity that launch() started through its lifecycle. */
    static ActivityController<? extends Activity> controller;

    @Test
    public void start() throws Exception {
        // The server starts before the app launches and is stopped in finally, so port 443 is
        // released even when a tap fails.
        VkApiServer server = new VkApiServer(System.getProperty("wall", "stubs/wall.json"));
        try {
            Activity activity = launch();
            show(activity, "start");
            for (String tap : System.getProperty("taps", "").split(",")) {
                if (tap.isEmpty()) continue;
                // For example name:2 splits into the view name and item 2; a plain name gives one
                // part and that view is clicked.
                String[] parts = tap.split(":");
                View view = find(activity, parts[0]);
                // A part after the colon requires a Spinner: any other view fails with
                // ClassCastException, and a non-number with NumberFormatException.
                if (parts.length > 1) ((Spinner) view).setSelection(Integer.parseInt(parts[1]));
                else view.performClick();
                settle();
                show(activity, tap);
            }
        } finally {
            server.stop();
        }
    }

    /** Gives the package a signing certificate, as a phone would, and starts its launcher activity. */
    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The signature is installed before buildActivity, so the app already sees it when it is
        // created.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("308201a2")};
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, post-create, resume and visible; the controller is kept so
        // tests can later pause, stop and destroy the activity.
        controller = Robolectric.buildActivity(main, launcher).setup();
        Activity activity = controller.get();
        settle();
        return activity;
    }

    /** Lets the app run, its clock going on, until Data's workers end, then one more poll. */
    static void settle() throws InterruptedException {
        // Each pass moves the looper's clock on by 100 ms so posted delays fire, and sleeps 10 ms
        // of real time so background threads progress; it runs at least once even when nothing is
        // busy.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        } while (Data.busy());
        // The last second of clock lets callbacks that the workers posted as they ended run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static View find(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        // Names such as button2 exist only in Android's own package, so a 0 from the app's package
        // falls back there.
        if (id == 0) id = activity.getResources().getIdentifier(name, "id", "android");
        View view = activity.findViewById(id);
        // A view missing from the activity is looked for in the newest dialog; with no dialog
        // created yet this throws NullPointerException.
        return view != null ? view : ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static void show(Activity activity, String step) {
        System.out.println("== " + step);
        texts(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be closed, so isShowing keeps a dismissed dialog's texts
        // out of the output.
        if (dialog != null && dialog.isShowing()) texts(dialog.getWindow().getDecorView());
        Intent intent;
        // Reading the queue empties it, so each step prints only the intents started since the
        // previous step.
        while ((intent = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("opened: " + intent.toUri(0) + " " + intent.getExtras());
        }
    }

    private static void texts(View view) {
        // isShown also checks ancestors, so a hidden view ends the walk for its whole subtree.
        if (!view.isShown()) return;
        // Empty TextViews print nothing, so blank fields add no blank lines.
        if (view instanceof TextView && ((TextView) view).length() > 0) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i));
        }
    }
}
