package com.evremex.systems.rentcafe.resident.thompson;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.evremex.systems.rentcafe.resident.thompson.utils.CafeSessionGrabber;
import com.evremex.systems.rentcafe.resident.thompson.views.LoginActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.LoginEmailFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.LoginPasswordFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.redesign.HomeActivity;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import portal.Portal;

/**
 * Shared test steps for every part: one stand-in portal per test class, the app pointed at it,
 * and sign-in through the login screens as a user would, ending on the home screen.
 *
 * <pre>
 *   &#64;BeforeClass public static void up() { portal = TestSupport.startPortal(); }
 *   &#64;AfterClass  public static void down() { TestSupport.stopPortal(); }
 *   HomeActivity home = TestSupport.signIn("anna@example.com", "Spring2026!");
 * </pre>
 */
public final class TestSupport {

    /** Anna Berg, profile 501 at Maple Court (stubs/portal/data.txt). */
    public static final String ANNA = "anna@example.com";
    public static final String ANNA_PASSWORD = "Spring2026!";

    private static Portal portal;

    private TestSupport() {
    }

    /** Starts the portal on a free port and points the app at it and its website (and gives the app a key store). */
    public static Portal startPortal() {
        // the app's default theme (Common.readDayNightPreference), so no screen is recreated for it
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES);
        TestKeyStore.install();
        portal = Portal.start(0);
        System.setProperty("rentcafe.portal.url", portal.url());
        // the route to the resident website and the trust in its certificate, as a device has them
        portal.website.settings().forEach(System::setProperty);
        return portal;
    }

    public static void stopPortal() {
        if (portal != null)
            portal.stop();
        portal = null;
    }

    /** Signs in as Anna and returns the home screen once it is loaded. */
    public static HomeActivity signIn() {
        return signIn(ANNA, ANNA_PASSWORD);
    }

    /** Start → Sign in → e-mail → password → the home screen, loaded (name card and tiles shown). */
    public static HomeActivity signIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.btn_fragment_login_main_sign_in);
        waitForFragment(login, R.id.container_activity_login, LoginEmailFragment.class);
        type(login, R.id.txt_fragment_login_email_username, email);
        click(login, R.id.btn_fragment_login_email_next);
        waitForFragment(login, R.id.container_activity_login, LoginPasswordFragment.class);
        type(login, R.id.txt_fragment_login_password_password, password);
        click(login, R.id.btn_fragment_login_password_sign_in);
        Intent intent = nextStarted(login, HomeActivity.class);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        waitFor("the home screen", () -> home.getSupportFragmentManager().findFragmentByTag("fragment_home_tile_button") != null
                && home.getSupportFragmentManager().findFragmentByTag("fragment_home_name_card") != null);
        // the menu set and the custom pages load in parallel; let both land
        waitFor("the menu set", () -> portal.log.stream().anyMatch(r -> r.type.equals("GetMenuSet"))
                && portal.log.stream().anyMatch(r -> r.type.equals("GetCustomPages")));
        idleFor(1000);
        return home;
    }

    /**
     * Taps the drawer entry with that caption (an entry of a section, or a section of its own), once the
     * drawer lists it, and returns the intent of the screen it starts (null when it starts none, e.g. a dialog).
     */
    public static Intent drawer(HomeActivity home, String caption) {
        ExpandableListView[] list = new ExpandableListView[1];
        int[] at = new int[2];
        waitFor("the drawer entry " + caption, () -> {
            list[0] = FrameHomeTest.find(home.findViewById(R.id.cnv_activity_home_nav_view), ExpandableListView.class);
            ExpandableListAdapter adapter = list[0].getExpandableListAdapter();
            for (int g = 0; g < adapter.getGroupCount(); g++)
                for (int c = adapter.getChildrenCount(g) == 0 ? -1 : 0; c < adapter.getChildrenCount(g); c++) {
                    View row = c < 0 ? adapter.getGroupView(g, false, null, list[0]) : adapter.getChildView(g, c, false, null, list[0]);
                    TextView title = FrameHomeTest.find(row, TextView.class);
                    if (title != null && title.getText().toString().equals(caption)) {
                        at[0] = g;
                        at[1] = c;
                        return true;
                    }
                }
            return false;
        });
        while (shadowOf(home).getNextStartedActivity() != null) {
            // screens the home screen opened on its own (announcements) are not the entry's
        }
        if (at[1] >= 0)
            list[0].expandGroup(at[0]);
        long position = at[1] < 0 ? ExpandableListView.getPackedPositionForGroup(at[0]) : ExpandableListView.getPackedPositionForChild(at[0], at[1]);
        list[0].performItemClick(new View(home), list[0].getFlatListPosition(position), at[1] < 0 ? at[0] : at[1]);
        idleFor(50);
        return shadowOf(home).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds (requests run on their own threads). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** The app signed in to the resident website (outside the mobile service) after its own sign-in. */
    public static void websiteSessionIsReady() {
        waitFor("the website session", () -> CafeSessionGrabber.getInstance().getStatus() == CafeSessionGrabber.CafeSessionStatus.SUCCESS);
    }

    /** Lets running requests finish for a while, running the main looper. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitForFragment(FragmentActivity a, int container, Class<?> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(a.getSupportFragmentManager().findFragmentById(container)));
    }

    /** Waits until the activity starts the given activity and returns (consumes) that intent. */
    public static Intent nextStarted(Activity a, Class<? extends Activity> type) {
        Intent[] started = new Intent[1];
        waitFor(type.getSimpleName(), () -> {
            Intent i;
            while ((i = shadowOf(a).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    started[0] = i;
                    return true;
                }
            }
            return false;
        });
        return started[0];
    }

    /** Waits until the activity starts an intent with that action and returns (consumes) it. */
    public static Intent nextStarted(Activity a, String action) {
        Intent[] started = new Intent[1];
        waitFor(action, () -> {
            Intent i;
            while ((i = shadowOf(a).getNextStartedActivity()) != null) {
                if (action.equals(i.getAction())) {
                    started[0] = i;
                    return true;
                }
            }
            return false;
        });
        return started[0];
    }

    public static void type(Activity a, int id, String text) {
        TextView v = a.findViewById(id);
        assertNotNull("no view " + a.getResources().getResourceEntryName(id), v);
        v.setText(text);
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull("no view " + a.getResources().getResourceEntryName(id), v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
