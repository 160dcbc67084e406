/*
 * Gives the community and profile tests one portal per test class, started before the class's
 * first test and stopped after its last, and shared by every test in it. The helpers walk view
 * trees depth-first to gather texts or views of a type. They bind RecyclerView rows straight
 * through the adapter and reach dialogs through Robolectric's shadows. They search the portal's
 * request log while holding its lock. Because the portal is shared, a test that edits its rows is
 * expected to restore them.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.CommonActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.redesign.HomeActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import portal.Portal;

/** Shared steps of the community and profile tests: one portal per class, the drawer as a user opens it. */
public abstract class CommunityBaseTest {

    /**
     * The single static field is shared by all subclasses; each test class assigns it in up and
     * releases it through down.
     */
    protected static Portal portal;

    @BeforeClass
    public static void up() {
        portal = TestSupport.startPortal();
    }

    @AfterClass
    public static void down() {
        TestSupport.stopPortal();
    }

    /** Opens the drawer entry in the activity it names (BlankActivity or CommonActivity). */
    protected static Activity openFromDrawer(HomeActivity home, String caption) {
        // The drawer helper yields the intent the entry would start, or null, which fails with the
        // caption named.
        Intent intent = TestSupport.drawer(home, caption);
        assertNotNull(caption + " opens nothing", intent);
        // The target class is read from the intent's component, and any target other than
        // CommonActivity is built as BlankActivity; setup drives it through create, start and
        // resume.
        if (intent.getComponent().getClassName().equals(CommonActivity.class.getName()))
            return Robolectric.buildActivity(CommonActivity.class, intent).setup().get();
        return Robolectric.buildActivity(BlankActivity.class, intent).setup().get();
    }

    /** The texts of every TextView under the view. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    /**
     * Pre-order recursion lists a parent's text before its children's, in child order, and skips
     * empty TextViews.
     */
    private static void collect(View v, List<String> out) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Binds every row of the list and returns the row views. */
    @SuppressWarnings("unchecked")
    protected static List<View> rows(RecyclerView list) {
        // Fresh holders are created and bound for each position, so rows that would be off screen
        // are included and no layout is needed; for five items this returns five views even if
        // only two would fit.
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        List<View> out = new ArrayList<>();
        for (int i = 0; i < a.getItemCount(); i++) {
            RecyclerView.ViewHolder h = a.createViewHolder(list, a.getItemViewType(i));
            a.bindViewHolder(h, i);
            out.add(h.itemView);
        }
        return out;
    }

    /** Waits until the list has that many rows. */
    protected static void waitForRows(RecyclerView list, int n) {
        try {
            // The count must equal n exactly, so a list that grows past n keeps waiting until the
            // timeout.
            TestSupport.waitFor(n + " rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == n);
        } catch (AssertionError e) {
            // On timeout the error is rethrown with the current row count, or "no adapter", and
            // the type of every logged request, joined with spaces.
            StringBuilder asked = new StringBuilder();
            synchronized (portal.log) {
                portal.log.forEach(r -> asked.append(r.type).append(' '));
            }
            throw new AssertionError(e.getMessage() + "; rows: " + (list.getAdapter() == null ? "no adapter" : list.getAdapter().getItemCount())
                    + "; requests: " + asked, e);
        }
    }

    /** The message of the dialog on screen, or "" (waits for one). */
    protected static String dialogMessage() {
        // The latest dialog must be showing; a custom layout without the standard message view
        // falls back to every text in the window, joined with spaces.
        TestSupport.waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        TextView m = d.findViewById(android.R.id.message);
        return m == null ? String.join(" ", texts(d.getWindow().getDecorView())) : m.getText().toString();
    }

    /**
     * A part matches when any collected text contains it as a substring; otherwise the failure
     * lists every text.
     */
    protected static void assertContains(List<String> all, String part) {
        for (String s : all)
            if (s.contains(part))
                return;
        assertTrue("no \"" + part + "\" in " + all, false);
    }

    /** The last request of that type the app made. */
    protected static portal.Req last(String type) {
        // Scanning from the end of the log finds the most recent match, types compare regardless
        // of letter case, and null means no such request.
        synchronized (portal.log) {
            for (int i = portal.log.size() - 1; i >= 0; i--)
                if (portal.log.get(i).type.equalsIgnoreCase(type))
                    return portal.log.get(i);
        }
        return null;
    }
    /** Taps the option in the drop-down dialog on screen. */
    protected static void pick(String option) {
        TestSupport.idleFor(50);
        Dialog d = ShadowDialog.getLatestDialog();
        RecyclerView options = d.findViewById(R.id.recycler_dialog_drop_down_options);
        // Measuring and laying out the list at 1080×20000 makes RecyclerView create a child for
        // each option, so options beyond a normal screen can be found.
        options.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        options.layout(0, 0, 1080, 20000);
        for (int i = 0; i < options.getChildCount(); i++) {
            View row = options.getChildAt(i);
            // List.contains matches a whole text, so the option must equal one TextView's text
            // exactly; a CompoundButton in the row is tapped in preference to the row itself.
            if (texts(row).contains(option)) {
                View target = FrameHomeTest.find(row, android.widget.CompoundButton.class);
                (target != null ? target : row).performClick();
                TestSupport.idleFor(300);
                return;
            }
        }
        throw new AssertionError("no option " + option + " in " + texts(options));
    }

    /** Whether some TextView on the activity's window shows the text. */
    protected static boolean shows(Activity a, String part) {
        for (String s : texts(a.getWindow().getDecorView()))
            if (s.contains(part))
                return true;
        return false;
    }
    /** Every view of that type under the view, in order. */
    @SuppressWarnings("unchecked")
    protected static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root))
            out.add((T) root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                out.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    /** Taps the positive button of the alert dialog on screen. */
    protected static void confirm() {
        TestSupport.waitFor("a dialog", () -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
                && org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The positive button is tapped on the latest AlertDialog only after it is showing, then
        // the looper idles briefly.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleFor(100);
    }

    /** The resident pulls the list down, and pulls again before the first reload ends. */
    protected static void pullTwice(androidx.swiperefreshlayout.widget.SwipeRefreshLayout pull) throws ReflectiveOperationException {
        // SwipeRefreshLayout keeps its listener in a private field with no getter, so reflection
        // reads it; a missing field surfaces as the declared ReflectiveOperationException.
        java.lang.reflect.Field f = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener listener = (androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) f.get(pull);
        // setRefreshing only shows the spinner and does not call the listener, so the two reloads
        // are started by hand, back to back, without idling in between.
        pull.setRefreshing(true);
        listener.onRefresh();
        listener.onRefresh();
    }
}
