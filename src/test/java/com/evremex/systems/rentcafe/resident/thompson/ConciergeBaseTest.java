/*
 * Shared base for the concierge and reservation tests. A test portal is started once per class and
 * stopped after it; tests read its request log and tables through the static field. openFromDrawer
 * signs in, finds the Concierge group in the drawer's expandable list, taps the child with the
 * caption, and builds the started BlankActivity, keeping its controller in lastScreen. The
 * remaining helpers search view trees depth-first, lay out lists so their rows exist, drive
 * drop-downs, date pickers and menus, and idle the main looper after each tap so posted work runs
 * before the next step.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.idleFor;
import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.redesign.CustomNavigationView;
import com.evremex.systems.rentcafe.resident.thompson.views.redesign.HomeActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import portal.Portal;
import portal.Req;

/** Shared steps of the concierge and reservation tests: from sign-in to a concierge screen, and the controls it uses. */
public abstract class ConciergeBaseTest {

    /**
     * The container that every concierge screen's fragment is placed in.
     */
    protected static final int CONTENT = R.id.container_activity_blank_content;
    /**
     * One portal per test class, shared by all of its tests and helpers.
     */
    protected static Portal portal;
    /** The controller of the screen openFromDrawer opened last (to send it to the background and back). */
    protected static org.robolectric.android.controller.ActivityController<BlankActivity> lastScreen;

    @BeforeClass
    public static void up() {
        // Runs before any test of the class, so every test finds the portal running.
        portal = TestSupport.startPortal();
    }

    @AfterClass
    public static void down() {
        TestSupport.stopPortal();
    }

    /** Signs in as Anna and opens the drawer's Concierge entry with that caption. */
    protected static BlankActivity openFromDrawer(String caption) {
        HomeActivity home = TestSupport.signIn();
        CustomNavigationView nav = home.findViewById(R.id.cnv_activity_home_nav_view);
        // The first ExpandableListView under the navigation view, in depth-first order, is taken
        // as the drawer list.
        ExpandableListView list = find(nav, ExpandableListView.class);
        assertNotNull("no drawer list", list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> seen = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // A group matches when the first text view of its view equals "Concierge" exactly.
            if (!text(adapter.getGroupView(g, false, null, list)).equals("Concierge"))
                continue;
            // The group is expanded before the tap so that the flat position computed below counts
            // its children.
            list.expandGroup(g);
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                String name = text(adapter.getChildView(g, c, false, null, list));
                // Every caption seen is kept for the failure message.
                seen.add(name);
                if (name.equals(caption)) {
                    // The flat position maps the group and child index to a row of the expanded
                    // list; the view passed in is only a placeholder.
                    list.performItemClick(new View(home), list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
                    Intent intent = TestSupport.nextStarted(home, BlankActivity.class);
                    // setup() takes the screen through create, start and resume; keeping the
                    // controller lets tests pause and restart it later.
                    lastScreen = Robolectric.buildActivity(BlankActivity.class, intent).setup();
                    return lastScreen.get();
                }
            }
        }
        // Reached only when no Concierge child has the caption; fail throws, so null is never
        // returned.
        fail("no Concierge entry " + caption + " in " + seen);
        return null;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T waitForScreen(BlankActivity a, Class<T> type) {
        // Waits until a fragment of the type sits in the content container, then idles 100 ms so
        // it can bind its views.
        TestSupport.waitForFragment(a, CONTENT, type);
        idleFor(100);
        // The cast cannot fail, because the wait has already seen a fragment of that type in the
        // container.
        return (T) a.getSupportFragmentManager().findFragmentById(CONTENT);
    }

    /** The row of the list that shows the text, once the list holds it. */
    protected static View row(Activity a, int listId, String text) {
        RecyclerView list = a.findViewById(listId);
        assertNotNull(list);
        // A one-element array lets the lambda hand the found row out.
        View[] found = new View[1];
        waitFor("a row " + text, () -> {
            // A RecyclerView only creates its row views during layout, so each poll measures and
            // lays it out at 1080 by 4000 pixels, enough to bind several rows at once.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            for (int i = 0; i < list.getChildCount(); i++)
                if (shows(list.getChildAt(i), text) != null) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            return false;
        });
        return found[0];
    }

    /** The texts of the list's rows (titles, details and headers joined). */
    protected static List<String> rows(Activity a, int listId) {
        RecyclerView list = a.findViewById(listId);
        // Laid out at the same size as in row, so both helpers see the same rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(allText(list.getChildAt(i)));
        return out;
    }

    /** Taps the row showing the text: the view that shows it, or the nearest one above it that takes a tap. */
    protected static void clickRow(Activity a, int listId, String text) {
        tap(row(a, listId, text), text);
    }

    protected static void tap(View root, String text) {
        View v = shows(root, text);
        assertNotNull("nothing shows " + text, v);
        // Climbs from the matching view to the first ancestor with a click listener, stopping at
        // root; if none has one, root itself is clicked.
        while (!v.hasOnClickListeners() && v != root && v.getParent() instanceof View)
            v = (View) v.getParent();
        v.performClick();
        // Idling the main looper runs whatever the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view under root whose text starts with the text. */
    protected static View shows(View root, String text) {
        // Pre-order search: the root is tested first, then each child in order, so the first view
        // in the tree whose text starts with the given text wins.
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = shows(((ViewGroup) root).getChildAt(i), text);
                if (v != null)
                    return v;
            }
        return null;
    }

    /** Opens the drop-down and taps the option, as in its options dialog. */
    protected static void choose(View dropDown, String option) {
        dropDown.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The drop-down is expected to show its options in a dialog, taken as the latest one
        // shown.
        Dialog d = ShadowDialog.getLatestDialog();
        RecyclerView options = d.findViewById(R.id.recycler_dialog_drop_down_options);
        // The options list is laid out 20000 pixels tall so that a long list binds all its rows
        // before the search.
        options.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        options.layout(0, 0, 1080, 20000);
        for (int i = 0; i < options.getChildCount(); i++) {
            // Options match by exact text, unlike shows, which matches a prefix.
            if (text(options.getChildAt(i), option)) {
                View row = options.getChildAt(i);
                View target = find(row, android.widget.CompoundButton.class);
                (target != null ? target : row).performClick();
                idleFor(300);
                return;
            }
        }
        // Reached only when no bound row holds the option.
        fail("no option " + option);
    }

    /** Answers the date picker the screen opened with that day. */
    protected static void pickDate(Calendar day) {
        // The idle lets the date dialog the preceding tap asked for appear before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        DatePicker picker = find(d.getWindow().getDecorView(), DatePicker.class);
        assertNotNull("no date picker", picker);
        // Calendar.MONTH and DatePicker both count months from zero, so the month passes through
        // unchanged; a picker for 20 November receives month 10.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        positive(d).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The OK (positive) button of an alert. */
    protected static Button positive(Dialog d) {
        // The positive button is read from an AppCompat alert or from a framework alert.
        if (d instanceof androidx.appcompat.app.AlertDialog)
            return ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE);
        return ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE);
    }

    protected static void setValue(Activity a, int formEditTextId, String value) {
        FormEditText f = a.findViewById(formEditTextId);
        // The resource entry name is the failure message, so a missing field is named in the test
        // output.
        assertNotNull(a.getResources().getResourceEntryName(formEditTextId), f);
        f.getEditText().setText(value);
    }

    protected static void menu(Activity a, int itemId) {
        // Clicks the options menu item through the activity's shadow, then idles so the handler's
        // posted work has run.
        shadowOf(a).clickMenuItem(itemId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The requests of that type the portal received. */
    protected static List<Req> requests(String type) {
        // The matching requests are copied under the log's lock, so callers can use the list after
        // the lock is released.
        List<Req> out = new ArrayList<>();
        synchronized (portal.log) {
            for (Req r : portal.log)
                if (r.type.equalsIgnoreCase(type))
                    out.add(r);
        }
        return out;
    }

    protected static String allText(View root) {
        StringBuilder b = new StringBuilder();
        collect(root, b);
        // trim drops the space that collect appends after the last text.
        return b.toString().trim();
    }

    private static void collect(View v, StringBuilder b) {
        // A view that is not VISIBLE is skipped along with all its children, so hidden texts never
        // reach the result.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView)
            b.append(((TextView) v).getText()).append(' ');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), b);
    }

    protected static String text(View root) {
        TextView t = find(root, TextView.class);
        // The text of the first TextView in depth-first order, or an empty string when there is
        // none.
        return t == null ? "" : t.getText().toString();
    }

    private static boolean text(View root, String text) {
        // True when the root or any view below it is a TextView whose text equals the given text
        // exactly.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
            return true;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                if (text(((ViewGroup) root).getChildAt(i), text))
                    return true;
        return false;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(View root, Class<T> type) {
        // The root itself counts, and children are searched in order, so the first match in
        // depth-first order is returned; null when nothing matches.
        if (type.isInstance(root))
            return (T) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
