/*
 * Tests away notices opened from the drawer's concierge entry, with the JVM's default zone set to
 * a US Central zone for each test and restored afterwards. openList opens the list and waits for
 * it to load. newNotice taps add and waits for the blank form with its three services, then picks
 * both dates and types the notes. One test saves a new notice with a city, state and service and
 * checks every stored field, including the dates as the picked local days. Another saves while the
 * screen is sent to the background and checks that the list returns when it comes back. The last
 * opens the seeded notice, checks its start day is not shifted, and toggles a service in edit
 * mode.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.click;
import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.idleFor;
import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.ConciergeAwayNoticeFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.ConciergeAwayNoticesFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import portal.Row;

/** Away notices: add one with a service, and edit one, from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ConciergeAwayNoticeTest extends ConciergeBaseTest {

    /**
     * The id of the notices list, used both to find rows and to read their texts.
     */
    private static final int LIST = R.id.list_fragment_concierge_away_notices;
    /**
     * The zone in force before the test, put back afterwards so later tests in the same JVM are
     * unaffected.
     */
    private TimeZone zone;

    /** A device west of UTC, where a date read as UTC shows the day before. */
    @Before
    public void chicago() {
        zone = TimeZone.getDefault();
        // A zone behind UTC means midnight UTC of a day falls on the previous evening locally, so
        // any date the app reads or writes as UTC shows up one day early in these tests.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(zone);
    }

    /**
     * Finds the switch in the services row whose label equals the name exactly.
     */
    private static SwitchCompat service(BlankActivity a, String name) {
        LinearLayout services = a.findViewById(R.id.container_fragment_concierge_away_notice_services);
        for (int i = 0; i < services.getChildCount(); i++) {
            View row = services.getChildAt(i);
            if (((TextView) row.findViewById(R.id.lbl_list_item_concierge_away_notice_service)).getText().toString().equals(name))
                return row.findViewById(R.id.switch_list_item_concierge_away_notice_service);
        }
        // fail throws, so the return below is never reached.
        fail("no service " + name);
        return null;
    }

    private static BlankActivity openList() {
        BlankActivity a = openFromDrawer("Away notices");
        waitForScreen(a, ConciergeAwayNoticesFragment.class);
        // Waits until a row shows the expected name, so the list has loaded before a test touches
        // it.
        row(a, LIST, "Anna Berg");
        return a;
    }

    /** A new notice from the list's add button, with its dates and notes filled in. */
    private static void newNotice(BlankActivity a, Calendar from, Calendar to, String notes) {
        click(a, R.id.btn_fragment_concierge_away_notices_add);
        waitForScreen(a, ConciergeAwayNoticeFragment.class);
        // The form is ready once its services container holds three rows; the date buttons are
        // tapped only after that.
        waitFor("the blank notice", () -> ((LinearLayout) a.findViewById(R.id.container_fragment_concierge_away_notice_services)).getChildCount() == 3);
        click(a, R.id.btn_fragment_concierge_away_notice_start_date);
        pickDate(from);
        click(a, R.id.btn_fragment_concierge_away_notice_end_date);
        pickDate(to);
        ((TextView) a.findViewById(R.id.txt_fragment_concierge_away_notice_notes)).setText(notes);
    }

    @Test
    public void addAwayNoticeWithAService() {
        BlankActivity a = openList();
        // The request count before saving lets the wait below detect this save by exactly one more
        // request.
        int before = requests("SetResidentAwayNotice").size();
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_YEAR, 2);
        Calendar to = (Calendar) from.clone();
        // from is two days after today and to is seven days after from, both local days in the
        // test zone.
        to.add(Calendar.DAY_OF_YEAR, 7);
        newNotice(a, from, to, "Skiing trip");
        ((TextView) a.findViewById(R.id.txt_fragment_concierge_away_notice_city)).setText("Aspen");
        // choose expects the exact option text.
        choose(a.findViewById(R.id.dd_fragment_concierge_away_notice_state), "Illinois");
        service(a, "Hold mail").performClick();

        menu(a, R.id.action_save);
        waitFor("the notice saved", () -> requests("SetResidentAwayNotice").size() == before + 1);
        idleFor(300);
        Row notice = portal.find("awayNotice", "notes", "Skiing trip");
        assertNotNull(notice);
        assertEquals("501", notice.s("profileId"));
        // The stored services must equal "3" after switching on just this one service.
        assertEquals("3", notice.s("services"));
        assertEquals("Illinois", notice.s("state"));
        assertEquals("Aspen", notice.s("city"));
        // Both dates are formatted in the default zone, so they match only if the app stores the
        // picked local day, not the UTC day before.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(from.getTime()), notice.s("start"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(to.getTime()), notice.s("end"));
    }

    @Test
    public void aNoticeSavedAsTheAppGoesToTheBackgroundIsReportedOnReturn() {
        BlankActivity a = openList();
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_YEAR, 3);
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.DAY_OF_YEAR, 4);
        newNotice(a, from, to, "Fishing trip");

        // the resident saves and leaves the app before the answer has arrived
        synchronized (portal) {
            // Save and stop run while this thread holds portal's monitor, so any portal code that
            // synchronizes on the same object has to wait until the screen is stopped.
            menu(a, R.id.action_save);
            lastScreen.pause().stop();
        }
        waitFor("the notice saved", () -> portal.find("awayNotice", "notes", "Fishing trip") != null);
        idleFor(300);
        // The controller brings the same screen back through restart, start and resume, as a user
        // returning to the app.
        lastScreen.restart().start().resume();

        // back in the app, the save is reported and the list is shown again
        waitForScreen(a, ConciergeAwayNoticesFragment.class);
    }

    @Test
    public void editAwayNoticeServicesKeepsItsState() {
        BlankActivity a = openList();
        // the seeded notice starts on 20 November 2026, shown on that day
        String pattern = Formatter.getLocalizedLongDateFormatPattern(a);
        // The expected caption is built with the app's own long date pattern, so it matches the
        // row whatever the locale's format.
        String startShown = Formatter.fromCalendarToString(new GregorianCalendar(2026, Calendar.NOVEMBER, 20), pattern);
        View seeded = null;
        // Polls up to 50 times with 50 ms of idle between tries, until a row's text holds the
        // start day.
        for (int tries = 0; tries < 50 && seeded == null; tries++) {
            List<String> texts = rows(a, LIST);
            for (int i = 0; i < texts.size(); i++)
                if (texts.get(i).contains(startShown))
                    seeded = ((androidx.recyclerview.widget.RecyclerView) a.findViewById(LIST)).getChildAt(i);
            idleFor(50);
        }
        assertNotNull("no row shows " + startShown + " in " + rows(a, LIST), seeded);
        seeded.performClick();
        waitForScreen(a, ConciergeAwayNoticeFragment.class);
        waitFor("the notice", () -> "Visiting family".equals(((TextView) a.findViewById(R.id.txt_fragment_concierge_away_notice_notes)).getText().toString()));
        // The detail screen must show the same start day as the list, not the day before.
        assertEquals(startShown, ((TextView) a.findViewById(R.id.btn_fragment_concierge_away_notice_start_date)).getText().toString());

        menu(a, R.id.action_edit);
        idleFor(200);
        SwitchCompat water = service(a, "Water plants");
        // The switches only accept taps in edit mode, which the edit menu item turns on.
        assertTrue(water.isClickable());
        water.performClick();
        menu(a, R.id.action_save);
        // Adding the second service must give "3,7" while state, start day and notes stay as
        // seeded.
        waitFor("the notice saved", () -> portal.find("awayNotice", "id", "2201").s("services").equals("3,7"));
        Row notice = portal.find("awayNotice", "id", "2201");
        assertEquals("Wisconsin", notice.s("state"));
        assertEquals("2026-11-20", notice.s("start"));
        assertEquals("Visiting family", notice.s("notes"));
    }
}
