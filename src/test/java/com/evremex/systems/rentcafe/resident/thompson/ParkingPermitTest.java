/*
 * Drives the parking permit screens of the common activity: the active and all-permit list tabs,
 * one permit's view, and the four-step wizard for a new permit on an existing or a newly typed
 * vehicle. list() polls the attached list fragments until the tab in the requested mode shows the
 * number of rows that expected() derives from the portal's parkingPermit rows. The creation tests
 * record the count first, walk the steps (vehicle, vehicle details, dates and spot, review), and
 * saveAndWait returns the new row once the count has grown by one. Other tests check that a spot
 * found by search stays chosen and that a save refused for a taken spot shows its error.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.DatePicker;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.thompson.views.CommonActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.ParkingPermitListFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.ParkingPermitNewStep1Fragment;
import com.evremex.systems.rentcafe.resident.thompson.views.ParkingPermitNewStep2Fragment;
import com.evremex.systems.rentcafe.resident.thompson.views.ParkingPermitNewStep3Fragment;
import com.evremex.systems.rentcafe.resident.thompson.views.ParkingPermitNewStep4Fragment;
import com.evremex.systems.rentcafe.resident.thompson.views.ParkingPermitViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

import portal.Row;

/** Parking permits: the active and all lists, a permit's details, and new permits for a vehicle. */
@RunWith(RobolectricTestRunner.class)
public class ParkingPermitTest extends RequestsBaseTest {

    /**
     * The common activity's fragment container where each permit screen is shown.
     */
    private static final int CONTENT = R.id.container_activity_common_content;

    private static CommonActivity openParking() {
        return openMenu(signInAnna(), "menu_parking", CommonActivity.class);
    }

    /** The list tab (active or all) once it has loaded. */
    /** What the tab must show: every permit of Anna's, or the active ones (all but the expired seed). */
    private static int expected(boolean all) {
        // Counts profile 501's permits at call time, so permits saved during a test are included;
        // with 4 rows the all tab expects 4 and the active tab 3.
        int count = portal.where("parkingPermit", "profileId", "501").size();
        return all ? count : count - 1;
    }

    private static ParkingPermitListFragment list(CommonActivity a, boolean all) {
        // A one-element array lets the lambda hand the matching fragment back to the caller.
        ParkingPermitListFragment[] found = new ParkingPermitListFragment[1];
        waitFor("the permit list", () -> {
            // Every attached list fragment is checked, because both tabs can exist at once; the
            // mode is told apart by the bundle_key_show_all argument and readiness by the row
            // count.
            for (ParkingPermitListFragment f : fragments(a, ParkingPermitListFragment.class))
                if (f.getArguments().getBoolean("bundle_key_show_all") == all && f.getView() != null
                        && adapter(f.getView(), R.id.list_fragment_parking_permit_list).getItemCount() == expected(all))
                    found[0] = f;
            return found[0] != null;
        });
        return found[0];
    }

    private static String value(View root, int id) {
        // Reads the FormEditText's value rather than the raw text of its inner view.
        return ((FormEditText) view(root, id)).getValue();
    }

    @Test
    public void listsActiveAndAllPermits() {
        CommonActivity a = openParking();
        // The active tab is awaited first, then the all tab, so both have loaded their rows before
        // the empty label is checked.
        list(a, false);
        ParkingPermitListFragment all = list(a, true);
        assertEquals(View.GONE, view(all.getView(), R.id.lbl_fragment_parking_permit_list_empty).getVisibility());
    }

    @Test
    public void viewsAPermit() {
        CommonActivity a = openParking();
        ParkingPermitListFragment active = list(a, false);
        // The first active row is the permit whose zone, space, make and plate are asserted below.
        clickRow(active.getView(), R.id.list_fragment_parking_permit_list, 0);
        ParkingPermitViewFragment v = waitForScreen(a, CONTENT, ParkingPermitViewFragment.class);
        View root = v.getView();
        assertEquals("North lot", value(root, R.id.txt_fragment_parking_permit_view_zone));
        assertEquals("N-01", value(root, R.id.txt_fragment_parking_permit_view_space));
        assertEquals("Honda", value(root, R.id.txt_fragment_parking_permit_view_make));
        assertEquals("ABC123", value(root, R.id.txt_fragment_parking_permit_view_plate));
    }

    /** Step 1 with the profile's vehicles and the "add vehicle" row loaded. */
    private static ParkingPermitNewStep1Fragment startNewPermit(CommonActivity a) {
        list(a, false);
        // The bottom bar's action button starts a new permit; idle() runs the fragment transaction
        // before step 1 is awaited.
        a.getBottomMenuBar().getActionButton().performClick();
        idle();
        ParkingPermitNewStep1Fragment step1 = waitForScreen(a, CONTENT, ParkingPermitNewStep1Fragment.class);
        // Two rows, the profile's vehicle and the add-vehicle row; callers pick position 0 for the
        // existing vehicle and 1 to type a new one.
        waitFor("the vehicles", () -> adapter(step1.getView(), R.id.recycler_fragment_parking_permit_new_step_one).getItemCount() == 2);
        return step1;
    }

    /** Step 3: dates from now to a year ahead, then the zone, spot type and spot. */
    private static void chooseDatesAndSpot(CommonActivity a, String zone, String spotType, String spot) {
        View step3 = waitForScreen(a, CONTENT, ParkingPermitNewStep3Fragment.class).getView();
        ((FormEditText) view(step3, R.id.txt_fragment_parking_permit_new_step_3_start_date)).getEditText().performClick();
        confirmAlert();
        ((FormEditText) view(step3, R.id.txt_fragment_parking_permit_new_step_3_end_date)).getEditText().performClick();
        // The end date's DatePicker is found inside the dialog's decor view and set to the same
        // day one year later; Calendar.MONTH is zero-based, as updateDate expects.
        DatePicker picker = (DatePicker) find(dialog().getWindow().getDecorView(), x -> x instanceof DatePicker);
        Calendar next = Calendar.getInstance();
        next.add(Calendar.YEAR, 1);
        picker.updateDate(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH));
        confirmAlert();
        // Zone, spot type and spot are chosen in that order, the order the form lists them.
        choose(step3, R.id.dd_fragment_parking_permit_new_step_3_zone, zone);
        choose(step3, R.id.dd_fragment_parking_permit_new_step_3_spot_type, spotType);
        choose(step3, R.id.dd_fragment_parking_permit_new_step_3_spot, spot);
        click(step3, R.id.btn_fragment_parking_permit_new_step_3_next);
    }

    private static Row saveAndWait(CommonActivity a, int permitsBefore) {
        View step4 = waitForScreen(a, CONTENT, ParkingPermitNewStep4Fragment.class).getView();
        click(step4, R.id.btn_fragment_parking_permit_new_step_4_save);
        // Waits until the permit count is one above the count taken before the wizard; the new
        // permit is taken as the last row that where() returns.
        waitFor("the saved permit", () -> portal.where("parkingPermit", "profileId", "501").size() == permitsBefore + 1);
        List<Row> permits = portal.where("parkingPermit", "profileId", "501");
        return permits.get(permits.size() - 1);
    }

    @Test
    public void createsAPermitForAVehicleOfTheProfile() {
        CommonActivity a = openParking();
        int before = portal.where("parkingPermit", "profileId", "501").size();
        ParkingPermitNewStep1Fragment step1 = startNewPermit(a);
        clickRow(step1.getView(), R.id.recycler_fragment_parking_permit_new_step_one, 0);

        View step2 = waitForScreen(a, CONTENT, ParkingPermitNewStep2Fragment.class).getView();
        // Step 2 opens filled in from the chosen vehicle.
        assertEquals("Honda", value(step2, R.id.txt_fragment_parking_permit_new_step_2_make));
        choose(step2, R.id.dd_fragment_parking_permit_new_step_2_country, "Canada");
        click(step2, R.id.btn_fragment_parking_permit_new_step_2_next);

        // Back to the vehicle and on again: the chosen country is still chosen.
        waitForScreen(a, CONTENT, ParkingPermitNewStep3Fragment.class);
        a.onBackPressed();
        View again = waitForScreen(a, CONTENT, ParkingPermitNewStep2Fragment.class).getView();
        click(again, R.id.btn_fragment_parking_permit_new_step_2_next);

        chooseDatesAndSpot(a, "Garage", "Covered", "G-10");
        // Back from the review to the spot and on again: zone, spot type and spot are still chosen.
        waitForScreen(a, CONTENT, ParkingPermitNewStep4Fragment.class);
        a.onBackPressed();
        View step3 = waitForScreen(a, CONTENT, ParkingPermitNewStep3Fragment.class).getView();
        click(step3, R.id.btn_fragment_parking_permit_new_step_3_next);
        Row permit = saveAndWait(a, before);
        assertEquals("Honda", permit.s("VehicleMake"));
        assertEquals("ABC123", permit.s("VehicleLicenseNumber"));
        assertEquals("Canada", permit.s("VehicleCountry"));
        assertEquals("G-10", permit.s("SpotName"));
        assertEquals("Garage", permit.s("ZoneName"));
        // The cost "60.00" is the one the search test also shows for G-10.
        assertEquals("60.00", permit.s("Cost"));
        assertEquals(1, permit.i("PermitStatusInt"));
        // A dialog is showing after the save.
        assertNotNull(dialog());
    }

    @Test
    public void createsAPermitForANewVehicleOnlyWithAMake() {
        CommonActivity a = openParking();
        int before = portal.where("parkingPermit", "profileId", "501").size();
        ParkingPermitNewStep1Fragment step1 = startNewPermit(a);
        // Position 1 is the add-vehicle row, so step 2 opens with empty fields to type into.
        clickRow(step1.getView(), R.id.recycler_fragment_parking_permit_new_step_one, 1);

        View step2 = waitForScreen(a, CONTENT, ParkingPermitNewStep2Fragment.class).getView();
        type(step2, R.id.txt_fragment_parking_permit_new_step_2_model, "Mazda3");
        type(step2, R.id.txt_fragment_parking_permit_new_step_2_year, "2021");
        type(step2, R.id.txt_fragment_parking_permit_new_step_2_color, "Gray");
        type(step2, R.id.txt_fragment_parking_permit_new_step_2_plate, "MZD3021");
        type(step2, R.id.txt_fragment_parking_permit_new_step_2_state, "IL");
        choose(step2, R.id.dd_fragment_parking_permit_new_step_2_country, "United States");
        click(step2, R.id.btn_fragment_parking_permit_new_step_2_next);
        // Without a make the step does not move on.
        assertTrue(top(a, CONTENT) instanceof ParkingPermitNewStep2Fragment);

        type(step2, R.id.txt_fragment_parking_permit_new_step_2_make, "Mazda");
        // With the make typed, the same Next now moves on to step 3.
        click(step2, R.id.btn_fragment_parking_permit_new_step_2_next);
        chooseDatesAndSpot(a, "North lot", "Standard", "N-02");
        Row permit = saveAndWait(a, before);
        assertEquals("Mazda", permit.s("VehicleMake"));
        assertEquals("MZD3021", permit.s("VehicleLicenseNumber"));
        assertEquals("2021", permit.s("VehicleYear"));
        assertEquals("N-02", permit.s("SpotName"));
    }

    /** A new permit for the first of the resident's vehicles, on to the dates and spot step. */
    private static CommonActivity newPermitForTheFirstVehicle() {
        CommonActivity a = openParking();
        ParkingPermitNewStep1Fragment step1 = startNewPermit(a);
        clickRow(step1.getView(), R.id.recycler_fragment_parking_permit_new_step_one, 0);
        View step2 = waitForScreen(a, CONTENT, ParkingPermitNewStep2Fragment.class).getView();
        // Choosing the country is enough for step 2 to move on with the existing vehicle's
        // details.
        choose(step2, R.id.dd_fragment_parking_permit_new_step_2_country, "United States");
        click(step2, R.id.btn_fragment_parking_permit_new_step_2_next);
        return a;
    }

    @Test
    public void aSpotFoundBySearchIsTheOneChosen() {
        CommonActivity a = newPermitForTheFirstVehicle();
        View step3 = waitForScreen(a, CONTENT, ParkingPermitNewStep3Fragment.class).getView();

        // The resident searches the spots for "G-" and picks G-10: its own cost is shown.
        IconActionDropDown spots = (IconActionDropDown) view(step3, R.id.dd_fragment_parking_permit_new_step_3_spot);
        // The query "G-" is set without submitting it, which filters the options, and pickOption
        // chooses G-10 from the filtered list.
        spots.showOptionsDialog();
        ((SearchView) dialog().findViewById(R.id.search_dialog_drop_down_select)).setQuery("G-", false);
        pickOption("G-10");
        assertTrue(value(step3, R.id.txt_fragment_parking_permit_new_step_3_cost).contains("60.00"));
        // Opened again, the list has every spot, with G-10 still the chosen one.
        spots.showOptionsDialog();
        // The reopened dialog lists all three spots, so the filter was not kept while the
        // selection was.
        assertEquals(3, ((RecyclerView) dialog().findViewById(R.id.recycler_dialog_drop_down_options)).getAdapter().getItemCount());
        assertEquals("G-10", spots.getSelectedOption());
    }

    @Test
    public void aRefusedSaveIsShown() {
        CommonActivity a = newPermitForTheFirstVehicle();
        // N-01 is held by the active permit for these dates.
        chooseDatesAndSpot(a, "North lot", "Standard", "N-01");
        View step4 = waitForScreen(a, CONTENT, ParkingPermitNewStep4Fragment.class).getView();
        click(step4, R.id.btn_fragment_parking_permit_new_step_4_save);
        waitFor("the error", () -> alertMessage().contains("is taken"));
    }
}
