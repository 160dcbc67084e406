/*
 * Covers the property's events and answering an RSVP. The events test opens the events screen from
 * the drawer and reads the first page of its pager. The RSVP tests share openTheBarbecue, which
 * signs in, opens the RSVP list and taps the barbecue invitation until its detail fragment is
 * showing. One test saves an answer with guests and checks the portal's invitation row and the
 * request it received. The other checks the hour of the calendar event the screen hands off.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.idleFor;
import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evremex.systems.rentcafe.resident.thompson.views.PropertyRSVPFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.redesign.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

import portal.Row;

/** Events of the property, and answering an RSVP invitation. */
@RunWith(RobolectricTestRunner.class)
public class CommunityEventsTest extends CommunityBaseTest {

    @Test
    public void theEventsOfThePropertyAreListed() {
        HomeActivity home = TestSupport.signIn();
        Activity page = openFromDrawer(home, "Events");
        ViewPager pager = page.findViewById(R.id.pager_fragment_events_content);
        // The pager's first child only appears after layout, and the list is checked for exactly
        // two items so that the row indexes used below exist.
        waitFor("the events", () -> pager.getChildCount() > 0 && ((RecyclerView) pager.getChildAt(0)).getAdapter().getItemCount() == 2);
        List<View> rows = rows((RecyclerView) pager.getChildAt(0));
        assertContains(texts(rows.get(0)), "Summer barbecue by the pool");
        assertContains(texts(rows.get(1)), "Yoga on the lawn");
    }

    @Test
    public void anRsvpIsSavedWithItsGuests() {
        BlankActivity page = openTheBarbecue();
        page.findViewById(R.id.dd_fragment_property_rsvp_num_of_guests).performClick();
        pick("2");
        page.findViewById(R.id.btn_fragment_smart_home_lock_guest_save).performClick();
        // The invitation row is looked up once, before the wait, and the poll then re-reads its
        // hasRSVP flag on each pass.
        Row invitation = portal.find("rsvp", "id", "6301");
        waitFor("the RSVP", () -> invitation.b("hasRSVP"));
        assertEquals(2, invitation.i("numOfGuests"));
        // The saved answer must name the parent event, checked on the last SaveRSVPEvent request
        // the portal logged.
        assertEquals("6201", last("SaveRSVPEvent").get("EventId"));
        waitFor("the saved message", () -> dialogMessage().contains(page.getString(R.string.property_rsvp_saved_title)));
    }

    @Test
    public void anEveningEventGoesToTheCalendarAtItsOwnHour() {
        BlankActivity page = openTheBarbecue();
        shadowOf(page).clickMenuItem(R.id.action_calendar);
        // The calendar hand-off is an ACTION_EDIT intent that the test captures rather than sends
        // to a calendar app.
        Intent event = TestSupport.nextStarted(page, Intent.ACTION_EDIT);
        // Calendar.getInstance uses the JVM's default zone, so the hour is read as the device
        // would show it: a begin time of 17:00 local must come back as 17, not shifted by the zone
        // offset.
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(17, begin.get(Calendar.HOUR_OF_DAY));
    }

    /** Signs in and opens the Summer barbecue invitation from the drawer's RSVP list. */
    private static BlankActivity openTheBarbecue() {
        HomeActivity home = TestSupport.signIn();
        BlankActivity page = (BlankActivity) openFromDrawer(home, "RSVP");
        RecyclerView list = page.findViewById(R.id.list_fragment_rsvps);
        // Both invitations must be bound before the scan, or the barbecue row might not exist yet.
        waitForRows(list, 2);
        View barbecue = null;
        for (View r : rows(list))
            if (texts(r).contains("Summer barbecue"))
                barbecue = r;
        // If several rows mention the barbecue, the loop keeps the last of them.
        barbecue.performClick();
        TestSupport.waitForFragment(page, R.id.container_activity_blank_content, PropertyRSVPFragment.class);
        return page;
    }
}
