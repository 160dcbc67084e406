/*
 * Reads the community pages opened from the drawer: announcements, FAQ, the staff list and the
 * notification history. Each test signs in, opens its page, waits until its list has bound enough
 * rows and then inspects row views or their texts. The announcement tests also check how the
 * content web view is loaded, that it has JavaScript on, that a double pull-to-refresh ends
 * without an error message, and that the list asked the portal for every announcement. The
 * notification test compares positions in the joined screen text to check newest-first order.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.systems.rentcafe.resident.thompson.views.redesign.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Reading the community pages from the drawer: announcements, FAQ, team, notification history. */
@RunWith(RobolectricTestRunner.class)
public class CommunityReadTest extends CommunityBaseTest {

    @Test
    public void announcementsListTheProperty() {
        HomeActivity home = TestSupport.signIn();
        Activity page = openFromDrawer(home, "Announcements");
        // Announcements reuse the bulletin board's list container id.
        RecyclerView list = page.findViewById(R.id.container_fragment_bulletin_board_content);
        waitForRows(list, 2);
        List<View> rows = rows(list);
        assertEquals("Water shut-off on Friday", ((TextView) rows.get(0).findViewById(R.id.lbl_view_announcement_title)).getText().toString());
        WebView content = rows.get(1).findViewById(R.id.wv_view_announcement_content);
        // The announcement HTML is loaded as Base64 data, so the last loaded data is decoded
        // before searching it for the text.
        String html = new String(android.util.Base64.decode(shadowOf(content).getLastLoadData().data, android.util.Base64.DEFAULT));
        assertTrue(html, html.contains("The pool opens for the season"));
        // the list asks for every announcement, not only the pop-ups
        boolean listed = false;
        // The log is locked while it is walked, so entries the portal adds meanwhile cannot
        // disturb the loop.
        synchronized (portal.log) {
            for (portal.Req r : portal.log)
                listed |= r.type.equals("GetPropertyAnnouncements") && r.get("IsForPopUps").equals("0") && !r.has("isForWidget");
        }
        // listed is true if any logged request asked for all announcements: IsForPopUps "0" and no
        // isForWidget parameter.
        assertTrue(listed);
    }

    @Test
    public void pullingAgainDuringARefreshShowsNoError() throws Exception {
        Activity page = openFromDrawer(TestSupport.signIn(), "Announcements");
        RecyclerView list = page.findViewById(R.id.container_fragment_bulletin_board_content);
        waitForRows(list, 2);
        SwipeRefreshLayout pull = page.findViewById(R.id.refresh_fragment_bulletin_board_view_container);
        // the second pull replaces the load the first one started
        pullTwice(pull);
        // The reload is over once the spinner stops; the extra idle gives any error dialog time to
        // show before the assertion.
        waitFor("the reload", () -> !pull.isRefreshing());
        TestSupport.idleFor(300);
        assertFalse(shows(page, page.getString(R.string.err_msg_general)));
        // The list still holds the same two announcements after the overlapping reloads.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void anAnnouncementRunsItsLinkScript() {
        Activity page = openFromDrawer(TestSupport.signIn(), "Announcements");
        RecyclerView list = page.findViewById(R.id.container_fragment_bulletin_board_content);
        waitForRows(list, 2);
        // the third-party link script and its bridge run only with JavaScript on
        WebView content = rows(list).get(0).findViewById(R.id.wv_view_announcement_content);
        assertTrue(content.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void theFaqShowsQuestionsAndAnswers() {
        HomeActivity home = TestSupport.signIn();
        Activity page = openFromDrawer(home, "Questions and answers");
        RecyclerView list = page.findViewById(R.id.list_fragment_property_faqs);
        waitForRows(list, 2);
        List<String> shown = texts(rows(list).get(0));
        assertContains(shown, "When is rent due?");
        assertContains(shown, "Rent is due on the 1st of each month.");
    }

    @Test
    public void meetTheTeamListsTheStaffInOrder() {
        HomeActivity home = TestSupport.signIn();
        Activity page = openFromDrawer(home, "Meet the team");
        // The staff list also reuses the bulletin board's list id, with rows in the portal's
        // order: the first name and then the second row's role.
        RecyclerView list = page.findViewById(R.id.container_fragment_bulletin_board_content);
        waitForRows(list, 2);
        List<View> rows = rows(list);
        assertEquals("Olivia Park", ((TextView) rows.get(0).findViewById(R.id.lbl_view_meet_the_team_name)).getText().toString());
        assertContains(texts(rows.get(1)), "Maintenance lead");
    }

    @Test
    public void theNotificationHistoryShowsThePushesNewestFirst() {
        HomeActivity home = TestSupport.signIn();
        Activity page = openFromDrawer(home, "Notifications");
        RecyclerView list = page.findViewById(R.id.list_fragment_property_notifications);
        // At least two items are needed because both notifications are looked up below.
        waitFor("the history", () -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 2);
        String all = String.join(" | ", texts(list.getRootView()));
        // Texts are joined in view-tree order, so a smaller index means the reminder is shown
        // above the package notice.
        assertTrue(all, all.indexOf("Reminder: the water is off on Friday.") < all.indexOf("Your package has arrived"));
    }
}
