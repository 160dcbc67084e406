/*
 * Checks pop-up announcements after sign-in. Two pop-up announcements are inserted into the portal
 * before signing in, so the home screen starts a BlankActivity carrying the pop-up fragment's
 * class name. The test builds that screen from the intent and waits for both pages in its pager.
 * It steps through with the next button: the first tap moves to the second page, and the second
 * tap on the last page finishes the screen. Finishing must record both announcements as hidden for
 * the same profile, including the first page that was never swiped to.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.idleFor;
import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.PropertyAnnouncementPopupFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.redesign.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import portal.Row;

/** Pop-up announcements after sign-in: read through, then hidden for good. */
@RunWith(RobolectricTestRunner.class)
public class CommunityPopupTest extends CommunityBaseTest {

    @Test
    public void popUpsShowAfterSignInAndAreHiddenOnceRead() {
        // the office posts two pop-up announcements
        portal.insert("announcement", new Row().set("id", "6091").set("propertyId", "10").set("messageId", "0").set("type", "1")
                .set("popup", "true").set("title", "The pool opens Saturday").set("description", "<p>Bring a towel.</p>"));
        // Both rows differ only in id, title and description, and each has popup set, so both
        // should be offered.
        portal.insert("announcement", new Row().set("id", "6092").set("propertyId", "10").set("messageId", "0").set("type", "1")
                .set("popup", "true").set("title", "New parking rules").set("description", "<p>North lot only.</p>"));

        HomeActivity home = TestSupport.signIn();
        Intent intent = TestSupport.nextStarted(home, BlankActivity.class);
        // The fragment to show is chosen by the extra holding its canonical class name, so a
        // change of fragment class name breaks this hand-off.
        assertEquals(PropertyAnnouncementPopupFragment.class.getCanonicalName(), intent.getStringExtra("bundle_key_start_with_fragment_name"));
        BlankActivity popup = Robolectric.buildActivity(BlankActivity.class, intent).setup().get();
        TestSupport.waitForFragment(popup, R.id.container_activity_blank_content, PropertyAnnouncementPopupFragment.class);
        ViewPager pager = popup.findViewById(R.id.viewpager_fragment_property_announcement_popup_pager);
        // The adapter is set asynchronously, so the wait checks it for null before counting pages.
        waitFor("the pages", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        assertTrue(shows(popup, "The pool opens Saturday"));

        popup.findViewById(R.id.icon_fragment_property_announcement_popup_next).performClick();
        // The idle lets the pager settle on the new page before its index is read.
        idleFor(100);
        assertEquals(1, pager.getCurrentItem());
        popup.findViewById(R.id.icon_fragment_property_announcement_popup_next).performClick();
        // On the last page, next closes the screen instead of moving on.
        assertTrue(popup.isFinishing());

        // both were read, so both are hidden, the first page too
        waitFor("the hide", () -> portal.table("announcementHidden").size() == 2);
        // The last GetPropertyAnnouncements request must have asked for pop-ups only, marked by
        // IsForPopUps "1".
        assertEquals("1", last("GetPropertyAnnouncements").get("IsForPopUps"));

        assertEquals("501", portal.find("announcementHidden", "announcementId", "6091").s("profileId"));
        assertEquals("501", portal.find("announcementHidden", "announcementId", "6092").s("profileId"));
    }
}
