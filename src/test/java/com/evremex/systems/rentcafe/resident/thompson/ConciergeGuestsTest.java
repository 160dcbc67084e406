/*
 * Drives the authorized-guest screens through Robolectric against the test portal, then checks
 * what the portal stored. Each test starts from the drawer entry and moves between the list,
 * detail and edit fragments, waiting for each screen before it fills or toggles the form's
 * controls. A send is checked by counting SetResidentGuest requests against a count taken before
 * the save. Stored values are checked by reading the portal's guest and guestVehicle rows.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.click;
import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.idleFor;
import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.ConciergeAuthorizedGuestEditFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.ConciergeAuthorizedGuestFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.ConciergeAuthorizedGuestsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import portal.Row;

/** Authorized guests: add one with a vehicle and a weekly schedule, refuse one without a last name, edit and deactivate one. */
@RunWith(RobolectricTestRunner.class)
public class ConciergeGuestsTest extends ConciergeBaseTest {

    /**
     * The guest list's id, used both to look up rows and to click them.
     */
    private static final int LIST = R.id.list_fragment_concierge_authorized_guests;

    /**
     * Opens an empty add form. It waits for the list to show the seeded guest before pressing add,
     * then waits for the GetResidentGuest request and a visible relation dropdown, so the form has
     * loaded before a test types into it; the short idle lets pending UI work settle.
     */
    private static BlankActivity openNewGuestForm() {
        BlankActivity a = openFromDrawer("Authorized guests");
        waitForScreen(a, ConciergeAuthorizedGuestsFragment.class);
        row(a, LIST, "Clara Berg");
        click(a, R.id.btn_fragment_concierge_authorized_guests_add);
        waitForScreen(a, ConciergeAuthorizedGuestEditFragment.class);
        waitFor("the blank guest", () -> !requests("GetResidentGuest").isEmpty()
                && ((View) a.findViewById(R.id.dd_fragment_concierge_guest_edit_relation)).isShown());
        idleFor(200);
        return a;
    }

    @Test
    public void addGuestWithVehicleAndWeeklySchedule() {
        BlankActivity a = openNewGuestForm();
        // Counting earlier SetResidentGuest requests first lets the wait below require exactly one
        // new save, whatever other tests already sent.
        int before = requests("SetResidentGuest").size();
        setValue(a, R.id.txt_fragment_concierge_guest_edit_first_name, "Dana");
        setValue(a, R.id.txt_fragment_concierge_guest_edit_last_name, "Fox");
        choose(a.findViewById(R.id.dd_fragment_concierge_guest_edit_relation), "Friend");
        Calendar start = Calendar.getInstance();
        // Tomorrow, so the start date is one day after the current date.
        start.add(Calendar.DAY_OF_YEAR, 1);
        ((FormEditText) a.findViewById(R.id.txt_fragment_concierge_guest_edit_start_date)).getEditText().performClick();
        pickDate(start);

        // a weekly schedule: every week on Monday and Wednesday
        choose(a.findViewById(R.id.dd_fragment_concierge_guest_edit_recurring_type), "Weekly");
        // Weekly with frequency "1" is what the stored row later reports as recurType 1 and
        // frequency 1.
        choose(a.findViewById(R.id.dd_fragment_concierge_guest_edit_frequency_weekly), "1");
        ((FormEditText) a.findViewById(R.id.input_fragment_concierge_guest_edit_weekly)).getEditText().performClick();
        idleFor(200);
        RecyclerView days = a.findViewById(R.id.recycler_fragment_occurrence_picker);
        assertNotNull("the weekday picker", days);
        // The click goes to the title label inside each day row, not to the row itself.
        row(a, R.id.recycler_fragment_occurrence_picker, "Monday").findViewById(R.id.lbl_list_item_weekly_title).performClick();
        row(a, R.id.recycler_fragment_occurrence_picker, "Wednesday").findViewById(R.id.lbl_list_item_weekly_title).performClick();
        click(a, R.id.btn_fragment_occurrence_picker_submit);
        idleFor(200);

        // one vehicle
        click(a, R.id.btn_fragment_concierge_guest_edit_vehicle_add);
        LinearLayout vehicles = a.findViewById(R.id.root_fragment_concierge_guest_edit_vehicles);
        // The newest vehicle row is the last child, so the row the add button just created is
        // filled even if the form already held vehicles.
        View vehicle = vehicles.getChildAt(vehicles.getChildCount() - 1);
        ((FormEditText) vehicle.findViewById(R.id.txt_list_item_vehicle_edit_make)).getEditText().setText("Honda");
        ((FormEditText) vehicle.findViewById(R.id.txt_list_item_vehicle_edit_model)).getEditText().setText("Civic");
        ((FormEditText) vehicle.findViewById(R.id.txt_list_item_vehicle_edit_color)).getEditText().setText("Red");
        ((FormEditText) vehicle.findViewById(R.id.txt_list_item_vehicle_edit_year)).getEditText().setText("2021");
        choose(vehicle.findViewById(R.id.dd_list_item_vehicle_edit_state), "IL");
        ((FormEditText) vehicle.findViewById(R.id.txt_list_item_vehicle_edit_plate)).getEditText().setText("XYZ987");

        menu(a, R.id.action_save);
        // Waits for exactly one more save; a second save would push the count past before + 1 and
        // the condition would never hold.
        waitFor("the guest saved", () -> requests("SetResidentGuest").size() == before + 1);
        waitForScreen(a, ConciergeAuthorizedGuestsFragment.class);
        row(a, LIST, "Dana Fox");

        // The row is looked up by first name, so the portal must hold no other guest named Dana.
        Row guest = portal.find("guest", "firstName", "Dana");
        assertNotNull(guest);
        assertEquals("Fox", guest.s("lastName"));
        assertEquals("Friend", guest.s("relation"));
        assertEquals(1, guest.i("recurType"));
        assertEquals(1, guest.i("frequency"));
        // Friday was never picked, so it must stay false: only the chosen days are stored.
        assertTrue(guest.b("Monday") && guest.b("Wednesday") && !guest.b("Friday"));
        // Vehicles are separate rows keyed by the guest's id, so this finds the vehicle only if it
        // was saved under the new guest's id.
        List<Row> cars = portal.where("guestVehicle", "guestId", guest.s("id"));
        assertEquals(1, cars.size());
        assertEquals("XYZ987", cars.get(0).s("plate"));
        assertEquals("IL", cars.get(0).s("state"));
        assertEquals("Honda", cars.get(0).s("make"));
    }

    @Test
    public void aGuestWithoutLastNameIsNotSent() {
        BlankActivity a = openNewGuestForm();
        // Only a first name and a start date of today are filled; the last name is left empty.
        int before = requests("SetResidentGuest").size();
        setValue(a, R.id.txt_fragment_concierge_guest_edit_first_name, "Eli");
        Calendar start = Calendar.getInstance();
        ((FormEditText) a.findViewById(R.id.txt_fragment_concierge_guest_edit_start_date)).getEditText().performClick();
        pickDate(start);

        menu(a, R.id.action_save);
        // The idle gives any request time to go out, so the count check below would catch it.
        idleFor(300);
        // The refusal shows as a dialog, while the request count and the portal both stay
        // unchanged.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(before, requests("SetResidentGuest").size());
        assertEquals(null, portal.find("guest", "firstName", "Eli"));
    }

    @Test
    public void editAndDeactivateGuestKeepsItsVehicle() {
        BlankActivity a = openFromDrawer("Authorized guests");
        waitForScreen(a, ConciergeAuthorizedGuestsFragment.class);
        clickRow(a, LIST, "Clara Berg");
        waitForScreen(a, ConciergeAuthorizedGuestFragment.class);
        // The detail screen is ready once its first-name field shows the seeded guest's name.
        waitFor("the guest", () -> "Clara".equals(String.valueOf(((android.widget.TextView) a.findViewById(R.id.txt_fragment_concierge_guest_first_name)).getText())));

        menu(a, R.id.action_edit);
        waitForScreen(a, ConciergeAuthorizedGuestEditFragment.class);
        setValue(a, R.id.txt_fragment_concierge_guest_edit_notes, "Weekends only");
        SwitchCompat inactive = a.findViewById(R.id.switch_fragment_concierge_guest_edit_guest_inactive);
        // the label beside the switch says what it turns on
        assertEquals("Guest is inactive", String.valueOf(((android.widget.TextView) ((ViewGroup) inactive.getParent()).getChildAt(0)).getText()));
        // Clicking turns the switch on, and the assertion after the save reads it back as the
        // guest's inactive flag.
        inactive.performClick();
        assertTrue(inactive.isChecked());

        menu(a, R.id.action_save);
        // Waits on the portal's stored inactive flag rather than on a request count; 2101 is the
        // id this test expects for the seeded Clara Berg row.
        waitFor("the guest saved", () -> portal.find("guest", "id", "2101").b("inactive"));
        Row clara = portal.find("guest", "id", "2101");
        assertEquals("Weekends only", clara.s("notes"));
        assertEquals("Clara", clara.s("firstName"));
        // the plate number goes back as the plate, not as its state
        List<Row> cars = portal.where("guestVehicle", "guestId", "2101");
        // The edit keeps the single seeded vehicle rather than dropping it or adding a copy.
        assertEquals(1, cars.size());
        assertEquals("ABC1234", cars.get(0).s("plate"));
        assertEquals("IL", cars.get(0).s("state"));
    }
}
