/*
 * Walks the app from its splash screen through at most six screens against an in-process portal.
 * For each screen it prints the activity, the portal requests made since the previous screen, the
 * title, the visible texts and those of any open dialog. start points the app at the portal
 * through system properties. Then, for each screen, it settles the current activity, prints it,
 * and builds whichever activity that screen started. main runs this single test through JUnitCore
 * and exits with 0 on success or 1 on failure.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evremex.systems.rentcafe.resident.thompson.views.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import portal.Portal;

/**
 * Starts the app from SplashActivity under Robolectric against the stand-in portal (in-process) and prints what each
 * screen shows: its visible texts, those of an open dialog, and the portal requests it made. Not a test: run it with
 * JUnitCore (see README); Maven's test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(StartApp.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Portal portal = Portal.start(0);
        // The properties are set before the splash activity is built, so the first screen already
        // has the portal's address.
        System.setProperty("rentcafe.portal.url", portal.url());
        portal.website.settings().forEach(System::setProperty);
        try {
            Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
            for (int screen = 0; activity != null && screen < 6; screen++) {
                Intent next = settle(activity, portal);
                print(activity, portal);
                // The walk stops when nothing was started, or when the intent names no component,
                // since there is no class to build.
                if (next == null || next.getComponent() == null)
                    break;
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(cls, next).setup().get();
            }
        } finally {
            portal.stop();
        }
    }

    /**
     * Index of the first log entry not yet printed; it carries across screens, so each screen
     * lists only its own requests.
     */
    private int seenRequests;

    /** Runs the main looper until the portal is quiet for a second; returns the activity the screen started, if any. */
    private static Intent settle(Activity activity, Portal portal) throws InterruptedException {
        // quiet counts consecutive rounds, 100 ms apart, in which the log size stayed the same;
        // ten such rounds, about a second, end the loop, and 300 rounds cap it. For log sizes 3,
        // 5, 5, 5…, quiet resets at 5 and then climbs.
        int quiet = 0, last = -1;
        for (int i = 0; i < 300 && quiet < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null)
                return next;
            int n = portal.log.size();
            quiet = n == last ? quiet + 1 : 0;
            last = n;
            Thread.sleep(100);
        }
        // Checked once more after the loop, for an activity started during the last round.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void print(Activity activity, Portal portal) {
        System.out.println("=== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        // The log's lock is held while the entries are read and seenRequests is moved to the
        // current size.
        synchronized (portal.log) {
            for (int i = seenRequests; i < portal.log.size(); i++)
                System.out.println("  portal <- " + portal.log.get(i).type);
            seenRequests = portal.log.size();
        }
        if (activity.getTitle() != null)
            System.out.println("  title: " + activity.getTitle());
        texts(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            System.out.println("  dialog:");
            texts(dialog.getWindow().getDecorView(), "    ");
        }
    }

    private static void texts(View v, String indent) {
        // An invisible view and everything under it are skipped, and only TextViews with non-empty
        // text are printed.
        if (v == null || v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(indent + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), indent);
    }
}
