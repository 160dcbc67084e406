/*
 * Robolectric tests that start from a signed-in home screen and open BlankActivity and
 * CommonActivity screens the way the app does, checking that their content loads with the expected
 * address or data. A portal fake is started once per class and shared by every test, so a test
 * that edits a portal row puts it back before it ends. The checks cover the website session cookie
 * reaching the page's web view, a website sign-in refused after a password change, back walking a
 * web page's history before the screen closes, and the photo viewer paging and zooming. The
 * helpers at the end find the portal's row for the website session cookie, build photos as base64
 * PNGs, read an image's zoom, and send two-finger touch sequences.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.idleFor;
import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.evremex.systems.rentcafe.resident.thompson.classes.Photo;
import com.evremex.systems.rentcafe.resident.thompson.utils.CafeSessionGrabber;
import com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.CommonActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.CustomPageFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PhotoFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.RequestListFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.WebViewFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.redesign.HomeActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Map;

import portal.Portal;
import portal.Row;

/** Custom pages and web pages in BlankActivity, and the photo viewer. */
@RunWith(RobolectricTestRunner.class)
public class FramePagesTest {

    /**
     * Set by up() and used by all tests and by websiteSession(); tests read its rows and its log,
     * and some change rows.
     */
    private static Portal portal;

    /**
     * Runs once before any test, so every test talks to the same portal fake.
     */
    @BeforeClass
    public static void up() {
        portal = TestSupport.startPortal();
    }

    @AfterClass
    public static void down() {
        // Stops the shared portal after the last test of the class.
        TestSupport.stopPortal();
    }

    @Test
    public void aCustomPageOpensFromItsTileInBlankActivity() {
        HomeActivity home = TestSupport.signIn();
        // websiteSession() returns null when no session cookie is stored, so the session is
        // awaited before it is read.
        TestSupport.websiteSessionIsReady();
        // the website signed the session in to Anna's lease
        Row session = websiteSession();
        // The portal's ids for the test resident: user 1 and lease profile 501, the same profile
        // FrameServicesTest uses for pushes, reviews and feedback.
        assertEquals("1", session.s("userId"));
        assertEquals("501", session.s("profileId"));

        Map<String, View> tiles = FrameHomeTest.tiles(home);
        tiles.get("Pet policy").performClick();
        Intent intent = TestSupport.nextStarted(home, BlankActivity.class);
        // setup() takes the activity through create, start and resume, so the fragment can be
        // attached before the wait below.
        BlankActivity page = Robolectric.buildActivity(BlankActivity.class, intent).setup().get();
        TestSupport.waitForFragment(page, R.id.container_activity_blank_content, CustomPageFragment.class);

        WebView web = page.findViewById(R.id.web_fragment_custom_page);
        // The custom page comes in as data rather than by address, so the wait is on the last
        // loaded data, not the last URL.
        waitFor("the page", () -> shadowOf(web).getLastLoadData() != null);
        // The loaded data is base64-encoded, so it is decoded before looking for the page text.
        assertTrue(new String(android.util.Base64.decode(shadowOf(web).getLastLoadData().data, android.util.Base64.DEFAULT)).contains("Two pets per home"));
        assertEquals("Pet policy", ((android.widget.TextView) page.findViewById(R.id.action_bar_label)).getText().toString());
        // the page's web view has the website session
        assertTrue(CookieManager.getInstance().getCookie("https://127.0.0.1").contains("ASP.NET_SessionId=" + session.s("id")));
    }

    @Test
    public void aPasswordChangedElsewhereFailsTheWebsiteSignIn() {
        HomeActivity home = TestSupport.signIn();
        TestSupport.websiteSessionIsReady();
        // the password changes on another device; the app keeps the one it stored at sign-in
        Row anna = portal.find("user", "username", TestSupport.ANNA);
        // Only the portal's copy changes; the password the app stored at sign-in stays the old
        // one, which is what makes the next website sign-in fail.
        anna.set("password", "Changed2026!");
        try {
            // turning the phone rebuilds the home screen, which signs in to the website again
            home.recreate();
            // The test passes once the session grabber reports FAILURE; a sign-in that stays
            // pending ends in a waitFor timeout instead.
            waitFor("the refused sign-in", () -> CafeSessionGrabber.getInstance().getStatus() == CafeSessionGrabber.CafeSessionStatus.FAILURE);
        } finally {
            // Restored in finally so later tests in this class, which share the portal, can still
            // sign in.
            anna.set("password", TestSupport.ANNA_PASSWORD);
        }
    }

    @Test
    public void theChatEntryOpensThePropertysChatAsTheResident() {
        HomeActivity home = TestSupport.signIn();
        TestSupport.websiteSessionIsReady();
        // drawer() gives the Intent that the labelled drawer entry starts, which is built here
        // into a real BlankActivity.
        BlankActivity page = Robolectric.buildActivity(BlankActivity.class, TestSupport.drawer(home, "Chat with us")).setup().get();
        TestSupport.waitForFragment(page, R.id.container_activity_blank_content, WebViewFragment.class);
        WebView web = page.findViewById(R.id.web_fragment_webview);
        // The chat page is loaded by address, so the wait is on the last loaded URL.
        waitFor("the chat page", () -> shadowOf(web).getLastLoadedUrl() != null);
        // the chat address the chat configuration gave, with the resident's website login
        assertEquals("https:" + portal.find("website", "propertyId", "10").s("webChat") + "&route=resident&liui=" + websiteSession().s("liui"),
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aWebPageOpensInBlankActivityAndBackWalksItsHistory() {
        HomeActivity home = TestSupport.signIn();
        TestSupport.websiteSessionIsReady();

        // "Pool hours" in the drawer is a page of the portal's site
        Intent intent = TestSupport.drawer(home, "Pool hours");
        BlankActivity page = Robolectric.buildActivity(BlankActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.web_fragment_custom_page);
        // This drawer page uses the custom-page web view but loads a portal address, so the wait
        // compares the full URL built from portal.base().
        waitFor("the page", () -> (portal.base() + "/page/pool-hours").equals(shadowOf(web).getLastLoadedUrl()));

        // a portal page in WebViewFragment ("Renters insurance"): following a link, then back goes back in the page
        BlankActivity browser = Robolectric.buildActivity(BlankActivity.class, TestSupport.drawer(home, "Renters insurance")).setup().get();
        TestSupport.waitForFragment(browser, R.id.container_activity_blank_content, WebViewFragment.class);
        WebView web2 = browser.findViewById(R.id.web_fragment_webview);
        String insurance = portal.base() + "/page/renters-insurance";
        waitFor("the first page", () -> insurance.equals(shadowOf(web2).getLastLoadedUrl()));
        // the resident follows a link on the page
        shadowOf(web2).pushEntryToHistory(insurance);
        web2.loadUrl(insurance + "#policy");
        shadowOf(web2).pushEntryToHistory(insurance + "#policy");
        idleFor(50);
        // With two history entries the first back press goes back in the web view instead of
        // closing the screen.
        browser.onBackPressed();
        idleFor(50);
        assertFalse("back walks the page history first", browser.isFinishing());
        // Exactly one goBack call: the first press used the history, so the second press can't
        // have.
        assertEquals(1, shadowOf(web2).getGoBackInvocations());
        // After one goBack the history sits on its first entry, so this press has nothing left to
        // go back to and finishes the activity.
        browser.onBackPressed();
        idleFor(50);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void thePhotoViewerPagesAndZoomsPhotos() {
        HomeActivity home = TestSupport.signIn();
        // the maintenance request history (a tabbed list)
        CommonActivity requests = Robolectric.buildActivity(CommonActivity.class, TestSupport.drawer(home, "Request history")).setup().get();
        idleFor(200);
        TabLayout tabs = requests.findViewById(R.id.tabs_activity_common_header);
        // The request history screen has two tabs; the viewer below is added on top of this screen
        // and does not replace it.
        assertEquals(2, tabs.getTabCount());
        ViewPager pager = requests.findViewById(R.id.header_activity_common_content);
        assertTrue(requests.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof RequestListFragment));

        // two photos of a request, opened on the second one
        ArrayList<Photo> photos = new ArrayList<>();
        photos.add(photo(0xFF0000FF));
        photos.add(photo(0xFF00FF00));
        // Index 1 opens the viewer on the second photo, which the current-item check below
        // expects.
        PhotoFragment viewer = PhotoFragment.newInstance(photos, 1);
        // The tab pager is hidden so that the viewer, placed in the separate content container, is
        // the visible screen.
        requests.setViewPagerVisibility(View.GONE);
        // addToBackStack makes back pop the viewer rather than finish CommonActivity, which the
        // last two checks depend on.
        requests.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_activity_common_content, viewer).addToBackStack(null).commit();
        idleFor(100);

        ViewPager photoPager = requests.findViewById(R.id.viewpager_fragment_property_bulletin_board_photo);
        assertEquals(2, photoPager.getAdapter().getCount());
        assertEquals(1, photoPager.getCurrentItem());
        assertEquals(View.VISIBLE, requests.findViewById(R.id.section_fragment_property_bulletin_board_photo_tab).getVisibility());

        // pinching the photo zooms it in
        ImageView image = (ImageView) photoPager.getChildAt(photoPager.getChildCount() - 1);
        // Both a drawable and a laid-out width are needed: pinch() aims at the view's middle and
        // scale() reads the matrix that fits the drawable.
        waitFor("the photo", () -> image.getDrawable() != null && image.getWidth() > 0);
        float before = scale(image);
        // The fingers go from 100 to 400 pixels apart, four times the span, while the check only
        // asks for more than 1.5 times the starting scale.
        pinch(image, 100, 400);
        assertTrue("zoomed from " + before + " to " + scale(image), scale(image) > before * 1.5f);

        // back leaves the viewer for the list
        requests.onBackPressed();
        idleFor(50);
        assertFalse(requests.isFinishing());
        // A count of 0 shows the back press popped the viewer's transaction while the activity
        // stayed open.
        assertEquals(0, requests.getSupportFragmentManager().getBackStackEntryCount());
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** The website's session whose cookie the app holds (the grabber's cookie store is the default handler). */
    private static Row websiteSession() {
        // The default CookieHandler must be a java.net.CookieManager for this cast; cookies for
        // the local test host are scanned, and the first session cookie's value is looked up as a
        // webSession id in the portal.
        for (HttpCookie c : ((java.net.CookieManager) CookieHandler.getDefault()).getCookieStore().get(URI.create("https://127.0.0.1/")))
            if (c.getName().equals("ASP.NET_SessionId"))
                return portal.find("webSession", "id", c.getValue());
        // No session cookie for that host gives null, and callers then fail on s().
        return null;
    }

    /**
     * The pixel size and colour are arbitrary; the colour only makes the two photos differ.
     */
    private static Photo photo(int color) {
        Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the bytes.
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        Photo p = new Photo();
        // The viewer receives the photo as a base64 string, not as a bitmap; DEFAULT flags add
        // line breaks to the encoding.
        p.setEncodedPhotoString(Base64.encodeToString(out.toByteArray(), Base64.DEFAULT));
        return p;
    }

    /**
     * The zoom is read as the x scale of the image matrix, so it goes up only if the view zooms by
     * changing that matrix.
     */
    private static float scale(ImageView image) {
        float[] v = new float[9];
        Matrix m = image.getImageMatrix();
        m.getValues(v);
        return v[Matrix.MSCALE_X];
    }

    /** Two fingers on the middle of the view, moving from one distance apart to another. */
    private static void pinch(View view, float fromSpan, float toSpan) {
        // Both fingers stay on the horizontal line through the centre, placed symmetrically at
        // half the span on each side.
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        // Every event time is an offset from this one start time, which keeps the sequence in
        // order.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, 1, cx, cy, fromSpan));
        // The pointer index is shifted into the action bits, so this event puts down the second
        // finger, index 1.
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, fromSpan));
        for (int i = 1; i <= 10; i++) {
            // The span grows in ten equal steps: from 100 to 400 it is 130 at i = 1, 250 at i = 5
            // and 400 at i = 10, with events 10 ms apart.
            float span = fromSpan + (toSpan - fromSpan) * i / 10f;
            view.dispatchTouchEvent(event(t + i * 10, MotionEvent.ACTION_MOVE, 2, cx, cy, span));
        }
        // The second finger lifts 120 ms after the start, at the final span, before the first
        // finger lifts.
        view.dispatchTouchEvent(event(t + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, toSpan));
        view.dispatchTouchEvent(event(t + 130, MotionEvent.ACTION_UP, 1, cx, cy, toSpan));
    }

    /**
     * Pointer ids run 0 to pointers - 1, and each pointer is a finger with pressure and size 1.
     */
    private static MotionEvent event(long time, int action, int pointers, float cx, float cy, float span) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // A lone pointer sits where pointer 0 sits in two-pointer events, cx - span/2, so the
            // first finger does not jump when the second comes down.
            coords[i].x = pointers == 1 ? cx - span / 2 : cx + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Down time and event time are both set to time; meta state, buttons, device, edge flags,
        // source and flags are 0, and both precisions are 1.
        return MotionEvent.obtain(time, time, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
