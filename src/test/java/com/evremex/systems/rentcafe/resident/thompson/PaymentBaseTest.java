package com.evremex.systems.rentcafe.resident.thompson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.thompson.views.redesign.HomeActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import portal.Portal;
import portal.Row;

/**
 * Shared steps of the payment tests: one portal per class, the resident signs in through the login
 * screens, opens the feature from the home screen's menu, and acts on the screens. Where a screen
 * hands over to an outside page (card processor, 3-D Secure, bank link), the test plays the
 * resident's browser: it reads the page the app loaded, fills in the form and sends it to the
 * portal, then gives the app the page it lands on.
 */
public abstract class PaymentBaseTest {

    protected static Portal portal;
    /** The controller of the screen openMenu opened last (to send it to the background and back). */
    protected static org.robolectric.android.controller.ActivityController<? extends Activity> lastScreen;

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

    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T waitForScreen(FragmentActivity a, int container, Class<T> type) {
        waitFor(type.getSimpleName() + " (shown: " + a.getSupportFragmentManager().getFragments() + ", finishing: " + a.isFinishing() + ")",
                () -> type.isInstance(a.getSupportFragmentManager().findFragmentById(container)));
        return (T) a.getSupportFragmentManager().findFragmentById(container);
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

    /** The visible text of a view and everything in it. */
    protected static String text(View root) {
        StringBuilder sb = new StringBuilder();
        find(root, v -> {
            if (v instanceof TextView && v.isShown())
                sb.append(((TextView) v).getText()).append('\n');
            return false;
        });
        return sb.toString();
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
        if (v instanceof FormEditText) {
            // the resident types, then leaves the field with the keyboard's Done (which validates it)
            ((FormEditText) v).getEditText().setText(text);
            ((FormEditText) v).getEditText().onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        } else
            ((TextView) v).setText(text);
        idle();
    }

    /** Taps the tile (or row) whose text holds that piece, e.g. the last digits of an account. */
    protected static void tapTile(View root, String piece) {
        View tile = find(root, v -> v.hasOnClickListeners() && text(v).contains(piece));
        assertNotNull("no tile with " + piece + " in\n" + text(root), tile);
        tile.performClick();
        idle();
    }

    protected static Dialog dialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    protected static String dialogText() {
        Dialog d = dialog();
        return d == null || !d.isShowing() ? "" : text(d.getWindow().getDecorView());
    }

    /** Clicks the button of the newest dialog that shows that text. */
    protected static void clickInDialog(String label) {
        Dialog d = dialog();
        assertNotNull("no dialog", d);
        View b = find(d.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown() && v.hasOnClickListeners()
                && ((TextView) v).getText().toString().equalsIgnoreCase(label));
        if (b == null && d instanceof androidx.appcompat.app.AlertDialog) {
            androidx.appcompat.app.AlertDialog ad = (androidx.appcompat.app.AlertDialog) d;
            for (int which : new int[]{android.app.AlertDialog.BUTTON_POSITIVE, android.app.AlertDialog.BUTTON_NEGATIVE, android.app.AlertDialog.BUTTON_NEUTRAL})
                if (ad.getButton(which) != null && ad.getButton(which).getText().toString().equalsIgnoreCase(label))
                    b = ad.getButton(which);
        }
        if (b == null && d instanceof android.app.AlertDialog) {
            android.app.AlertDialog ad = (android.app.AlertDialog) d;
            for (int which : new int[]{android.app.AlertDialog.BUTTON_POSITIVE, android.app.AlertDialog.BUTTON_NEGATIVE, android.app.AlertDialog.BUTTON_NEUTRAL})
                if (ad.getButton(which) != null && ad.getButton(which).getText().toString().equalsIgnoreCase(label))
                    b = ad.getButton(which);
        }
        assertNotNull("no button " + label + " in\n" + text(d.getWindow().getDecorView()), b);
        b.performClick();
        idle();
    }

    /** The resident pulls the list down: the spinner shows and the screen's refresh listener runs. */
    protected static void pullToRefresh(androidx.swiperefreshlayout.widget.SwipeRefreshLayout layout) {
        layout.setRefreshing(true);
        try {
            java.lang.reflect.Field f = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        idle();
    }

    /** Opens the drop-down and picks each option with those texts, as the user taps them. */
    protected static void choose(IconActionDropDown dd, String... options) {
        dd.showOptionsDialog();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        for (String option : options) {
            RecyclerView rv = (RecyclerView) find(d.getWindow().getDecorView(), v -> v instanceof RecyclerView);
            if (rv != null) {
                rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
                rv.layout(0, 0, 1080, 4000);
            }
            View item = find(d.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().contains(option));
            assertNotNull("no option " + option + " in\n" + text(d.getWindow().getDecorView()), item);
            View clickable = item;
            while (clickable != null && !clickable.hasOnClickListeners())
                clickable = clickable.getParent() instanceof View ? (View) clickable.getParent() : null;
            assertNotNull("option " + option + " cannot be tapped", clickable);
            clickable.performClick();
            idle();
        }
    }

    // ---- signing in and opening features ----------------------------------------------------

    /** Sets a profile's feature flag in the portal (the sign-in reply carries it). */
    protected static void flag(String profileId, String name, String value) {
        portal.find("profile", "id", profileId).set(name, value);
    }

    protected static Row payConfig() {
        return portal.find("payConfig", "propertyId", "10");
    }

    protected static Row accountSettings() {
        return portal.find("payAccountConfig", "propertyId", "10");
    }

    /** Signs in through the login screens and opens the home screen. */
    protected static HomeActivity signIn(String email, String password) {
        return TestSupport.signIn(email, password);
    }

    protected static HomeActivity signInAnna() {
        return signIn("anna@example.com", "Spring2026!");
    }

    /** Taps the drawer entry of that key (its caption in the seeded menu set) and opens the screen it starts. */
    protected static <T extends Activity> T openMenu(HomeActivity home, String key, Class<T> screen) {
        // the payment entries appear once the home screen has the account's payment settings
        Intent started = TestSupport.drawer(home, portal.find("menuItem", "key", key).s("caption"));
        assertNotNull("the menu did not open " + screen.getSimpleName(), started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        lastScreen = Robolectric.buildActivity(screen, started).setup();
        idle();
        return screen.cast(lastScreen.get());
    }

    // ---- the resident's browser on the outside pages -----------------------------------------

    /** The HTML the app last loaded into the web view (plain or base64). */
    protected static String loadedHtml(WebView web) {
        org.robolectric.shadows.ShadowWebView.LoadData d = shadowOf(web).getLastLoadData();
        assertNotNull("nothing was loaded into the web view", d);
        if ("base64".equals(d.encoding))
            return new String(android.util.Base64.decode(d.data, android.util.Base64.DEFAULT), StandardCharsets.UTF_8);
        return d.data;
    }

    /** A page the browser received and the address it came from. */
    protected static final class Page {
        final String url;
        final String html;

        Page(String url, String html) {
            this.url = url;
            this.html = html;
        }

        /** The value of the hidden answer field of a processor's closing page. */
        String answer() {
            Matcher m = Pattern.compile("id=\"MobileResidentCashManagementResponseMessage\" value=\"([^\"]*)\"").matcher(html);
            if (!m.find())
                fail("no answer field in " + html);
            return m.group(1).replace("&amp;", "&").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">");
        }
    }

    /** Fills in the first form of the page (hidden fields kept) and sends it, as a browser does. */
    protected static Page submit(String html, Map<String, String> typed) {
        Matcher form = Pattern.compile("<form[^>]*method=\"(\\w+)\"[^>]*action=\"([^\"]+)\"").matcher(html);
        if (!form.find())
            fail("no form in " + html);
        String action = form.group(2).replace("&amp;", "&");
        if (action.startsWith("/"))
            action = portal.base() + action;
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(html);
        while (hidden.find())
            fields.put(hidden.group(1), hidden.group(2));
        fields.putAll(typed);
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet())
            body.append(body.length() > 0 ? "&" : "").append(e.getKey()).append('=')
                    .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        return http(action, body.toString());
    }

    /** Follows a link of the page by its id. */
    protected static Page follow(String html, String id) {
        Matcher m = Pattern.compile("<a id=\"" + id + "\" href=\"([^\"]+)\"").matcher(html);
        if (!m.find())
            fail("no link " + id + " in " + html);
        return http(m.group(1).replace("&amp;", "&"), null);
    }

    protected static Page http(String url, String postBody) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (postBody != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(postBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                in.transferTo(b);
                return new Page(url, b.toString(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The page's script hands the answer field to the app's JavaScript bridge "paymentResponse". */
    protected static void bridge(WebView web, String value) {
        Object bridge = shadowOf(web).getJavascriptInterface("paymentResponse");
        assertNotNull("no paymentResponse bridge", bridge);
        try {
            Method m = bridge.getClass().getDeclaredMethod("processResponse", String.class);
            m.setAccessible(true);
            m.invoke(bridge, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        idle();
    }

    /** The last text the portal "sent" to that address must match; returns group 1. */
    protected static String sent(String to, String regex) {
        Row m = portal.lastSentTo(to);
        assertNotNull("nothing sent to " + to, m);
        Matcher matcher = Pattern.compile(regex).matcher(m.s("body"));
        if (!matcher.find())
            fail("unexpected message to " + to + ": " + m.s("body"));
        return matcher.group(1);
    }
}
