/*
 * Shared helpers for Robolectric account tests that drive the login screens against a test portal.
 * A static Portal starts once before a subclass's tests and stops after them. The helpers type
 * into and click views, wait on the main looper for screens, started activities or conditions,
 * open links through the package manager as the system would, and read messages the portal
 * recorded as sent. waitForScreen and waitForHome build on waitFor, which fails with the open
 * dialog's text and the logged request types when time runs out.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.views.LoginActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.redesign.HomeActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import portal.Portal;
import portal.Row;

/** Shared steps of the account tests: one portal per class, the login screens driven as a user would. */
public abstract class AccountBaseTest {

    /**
     * Set by startPortal before any test of the class runs, and read by sent and by waitFor's
     * failure report.
     */
    protected static Portal portal;

    @BeforeClass
    public static void startPortal() {
        portal = TestSupport.startPortal();
    }

    @AfterClass
    public static void stopPortal() {
        TestSupport.stopPortal();
    }

    /** Runs the main looper until the condition holds (background requests finish on their own threads). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is 15 seconds of wall-clock time. With a 20 ms sleep between tries, the
        // condition is checked at most about 750 times.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Idling first lets posted callbacks, such as a finished request's result, run on the
            // main thread before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // On timeout the failure message gives the latest dialog's message, if any, and the type
        // of every logged request, to show where the flow stopped.
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        TextView m = d == null ? null : d.findViewById(android.R.id.message);
        StringBuilder asked = new StringBuilder();
        synchronized (portal.log) {
            portal.log.forEach(r -> asked.append(r.type).append(' '));
        }
        fail("timed out waiting for " + what + "; dialog: " + (m == null ? "none" : m.getText()) + "; requests: " + asked);
    }

    protected static Fragment top(FragmentActivity a, int container) {
        // Idles first so that fragment transactions posted to the main looper are committed before
        // the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentById(container);
    }

    protected static <T extends Fragment> void waitForScreen(FragmentActivity a, int container, Class<T> type) {
        // Matches with isInstance, so a subclass of the type also ends the wait.
        waitFor(type.getSimpleName(), () -> type.isInstance(a.getSupportFragmentManager().findFragmentById(container)));
    }

    protected static void type(Activity a, int id, String text) {
        TextView v = a.findViewById(id);
        // Fails with the id's resource entry name when the activity has no such view.
        assertNotNull("no view " + a.getResources().getResourceEntryName(id), v);
        v.setText(text);
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull("no view " + a.getResources().getResourceEntryName(id), v);
        v.performClick();
        // Idles after the click so the work it posted runs before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The login screen as the app starts it. */
    protected static LoginActivity openLogin() {
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        return c.get();
    }

    /** Opens a link as the system does: the activity the manifest offers for it, started with the link. */
    protected static Activity openLink(String link) {
        // CATEGORY_BROWSABLE limits the match to activities that a browser link may open.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
        assertNotNull("no activity opens " + link, found);
        // The activity must be exported, since the system would not start it from outside the app.
        assertTrue(found.activityInfo.name + " is not exported", found.activityInfo.exported);
        try {
            // Names the resolved class on the same intent, so the activity receives the link as
            // its data.
            return Robolectric.buildActivity(Class.forName(found.activityInfo.name).asSubclass(Activity.class),
                    view.setClassName(found.activityInfo.packageName, found.activityInfo.name)).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the sign-in to hand its profiles to HomeActivity and returns that intent. */
    protected static Intent waitForHome(Activity a) {
        Intent[] started = new Intent[1];
        waitFor("HomeActivity", () -> {
            // Peeks without removing, and takes the intent off the queue only when it targets
            // HomeActivity.
            Intent i = shadowOf(a).peekNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(HomeActivity.class.getName())) {
                started[0] = shadowOf(a).getNextStartedActivity();
                return true;
            }
            return false;
        });
        return started[0];
    }

    @SuppressWarnings("unchecked")
    protected static ArrayList<ResidentProfile> profiles(Intent home) {
        // Returns null when the intent has no extra under that key.
        return (ArrayList<ResidentProfile>) home.getSerializableExtra("bundle_key_profiles");
    }

    /** The last text the portal "sent" to that address, which must match the pattern; returns group 1. */
    protected static String sent(String to, String regex) {
        Row m = portal.lastSentTo(to);
        assertNotNull("nothing sent to " + to, m);
        // find searches anywhere in the body; for example, "code (\\d+)" on "your code 4821"
        // returns "4821".
        Matcher matcher = Pattern.compile(regex).matcher(m.s("body"));
        if (!matcher.find())
            fail("unexpected message to " + to + ": " + m.s("body"));
        return matcher.group(1);
    }
}
