package com.evremex.systems.rentcafe.resident.thompson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.views.redesign.HomeActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import portal.Portal;
import portal.Row;

/**
 * Shared steps of the service-request, inspection and parking tests: one portal per class, the
 * resident signs in through the login screens, and each feature is opened from the home screen's
 * menu as a user opens it.
 */
public abstract class RequestsBaseTest {

    protected static Portal portal;

    @BeforeClass
    public static void startPortal() {
        portal = TestSupport.startPortal();
    }

    @AfterClass
    public static void stopPortal() {
        TestSupport.stopPortal();
    }

    // ---- waiting and finding ----------------------------------------------------------------

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (requests finish on background threads). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        try {
            TestSupport.waitFor(what, condition);
        } catch (AssertionError e) {
            StringBuilder sb = new StringBuilder(e.getMessage()).append("; last requests:");
            synchronized (portal.log) {
                for (int i = Math.max(0, portal.log.size() - 8); i < portal.log.size(); i++)
                    sb.append(' ').append(portal.log.get(i).type);
            }
            Dialog d = ShadowDialog.getLatestDialog();
            TextView m = d == null ? null : d.findViewById(android.R.id.message);
            if (m != null)
                sb.append("; dialog: ").append(m.getText());
            throw new AssertionError(sb.toString(), e);
        }
    }

    protected static Fragment top(FragmentActivity a, int container) {
        idle();
        return a.getSupportFragmentManager().findFragmentById(container);
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T waitForScreen(FragmentActivity a, int container, Class<T> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(a.getSupportFragmentManager().findFragmentById(container)));
        return (T) a.getSupportFragmentManager().findFragmentById(container);
    }

    /** Every added fragment of that type (tabs of a pager included). */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> List<T> fragments(FragmentActivity a, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                out.add((T) f);
        return out;
    }

    protected static View find(View root, Predicate<View> test) {
        if (root == null)
            return null;
        if (test.test(root))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), test);
                if (v != null)
                    return v;
            }
        return null;
    }

    protected static View view(View root, int id) {
        View v = root.findViewById(id);
        assertNotNull("no view " + root.getResources().getResourceEntryName(id), v);
        return v;
    }

    protected static void click(View root, int id) {
        view(root, id).performClick();
        idle();
    }

    protected static void click(Activity a, int id) {
        click(a.getWindow().getDecorView(), id);
    }

    protected static void type(View root, int id, String text) {
        View v = view(root, id);
        if (v instanceof FormEditText)
            ((FormEditText) v).getEditText().setText(text);
        else
            ((TextView) v).setText(text);
        idle();
    }

    /** Opens the drop-down and picks the option with that text, as the user taps it. */
    protected static void choose(View root, int id, String option) {
        IconActionDropDown dd = (IconActionDropDown) view(root, id);
        dd.showOptionsDialog();
        pickOption(option);
    }

    /** Picks the option with that text in the options dialog that is open. */
    protected static void pickOption(String option) {
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        layOut(d.getWindow().getDecorView());
        View item = find(d.getWindow().getDecorView(), v -> v instanceof TextView && option.contentEquals(((TextView) v).getText()) && clickableAncestor(v) != null);
        assertNotNull("no option " + option, item);
        clickableAncestor(item).performClick();
        idle();
    }

    private static View clickableAncestor(View v) {
        while (v != null) {
            if (v.hasOnClickListeners())
                return v;
            if (v.getParent() instanceof RecyclerView)
                return v;
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return null;
    }

    /** Measures and lays out a view tree at a phone's size, so lists bind their rows. */
    protected static void layOut(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1080, Math.max(root.getMeasuredHeight(), 1));
        idle();
    }

    protected static RecyclerView.Adapter<?> adapter(View root, int id) {
        RecyclerView rv = (RecyclerView) view(root, id);
        return rv.getAdapter();
    }

    /** Lays the list out and clicks its row at that position. */
    protected static void clickRow(View root, int id, int position) {
        RecyclerView rv = (RecyclerView) view(root, id);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        holder.itemView.performClick();
        idle();
    }

    protected static Dialog dialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks a view of the newest dialog. */
    protected static void clickInDialog(int id) {
        Dialog d = dialog();
        assertNotNull("no dialog", d);
        d.findViewById(id).performClick();
        idle();
    }

    /** The positive button of the newest alert. */
    protected static void confirmAlert() {
        Dialog d = dialog();
        if (d instanceof android.app.AlertDialog)
            ((android.app.AlertDialog) d).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        else
            ((androidx.appcompat.app.AlertDialog) d).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The text of the newest alert dialog's message. */
    protected static String alertMessage() {
        Dialog d = dialog();
        TextView m = d.findViewById(android.R.id.message);
        return m == null ? "" : m.getText().toString();
    }

    // ---- signing in and opening features ----------------------------------------------------

    /** Sets a profile's feature flag in the portal (the sign-in reply carries it). */
    protected static void flag(String profileId, String name, String value) {
        Row profile = portal.find("profile", "id", profileId);
        profile.set(name, value);
    }

    protected static HomeActivity signInAnna() {
        // The app's own day/night default (Common.readDayNightPreference), set before any screen
        // starts, so no screen of the test is recreated for a switch of it.
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES);
        return TestSupport.signIn();
    }

    /** Taps the drawer entry of that key (its caption in the seeded menu set) and opens the screen it starts. */
    protected static <T extends Activity> T openMenu(HomeActivity home, String key, Class<T> screen) {
        Intent started = TestSupport.drawer(home, portal.find("menuItem", "key", key).s("caption"));
        assertNotNull("the menu did not open " + screen.getSimpleName(), started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        T a = Robolectric.buildActivity(screen, started).setup().get();
        idle();
        return a;
    }
}
