/*
 * Checks that a maintenance request filed for another occupant of a unit is sent with that
 * occupant's id. The test seeds two occupants for one unit in the portal and signs the resident
 * in. It then opens the maintenance menu, fills the new-request form choosing the second occupant,
 * and submits. Because submission finishes on a background thread, it counts the profile's work
 * orders beforehand and waits for exactly one more. The newest row must carry the second
 * occupant's id with the unit and property ids.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.evremex.systems.rentcafe.resident.thompson.views.CommonActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import portal.Row;

/** A request filed for another occupant of a unit carries that occupant's id. */
@RunWith(RobolectricTestRunner.class)
public class RequestOccupantTest extends RequestsBaseTest {

    @Test
    public void theChosenOccupantIsSent() {
        // The two rows share profile, property and unit and differ only in occupant, so the
        // occupant drop-down offers two choices.
        for (String[] o : new String[][]{{"O-1", "Anna Berg"}, {"O-2", "Carl Berg"}})
            portal.insert("woProperty", new Row().set("profileId", "501").set("propertyId", "10")
                    .set("propertyName", "Maple Court Apartments").set("unitId", "U-101").set("unitName", "101")
                    .set("occupantId", o[0]).set("occupantName", o[1]));

        CommonActivity a = openMenu(signInAnna(), "menu_maintenance_request", CommonActivity.class);
        View form = RequestMaintenanceTest.newRequestForm(a);
        choose(form, R.id.dd_fragment_maintenance_request_property, "Maple Court Apartments");
        choose(form, R.id.dd_fragment_maintenance_request_unit, "101");
        // Choosing the second entry means a form that kept its first occupant would send "O-1" and
        // fail the first assertion.
        choose(form, R.id.dd_fragment_maintenance_request_occupant, "Carl Berg");
        choose(form, R.id.dd_fragment_maintenance_request_priority, "Low");
        choose(form, R.id.dd_fragment_maintenance_request_category, "Appliance");
        type(form, R.id.txt_fragment_maintenance_request_problem_description, "Carl's oven does not heat.");
        RequestMaintenanceTest.okToEnter(form);
        int before = portal.where("wo", "profileId", "501").size();
        click(form, R.id.btn_fragment_maintenance_request_submit);
        waitFor("the new request", () -> portal.where("wo", "profileId", "501").size() == before + 1);
        List<Row> all = portal.where("wo", "profileId", "501");
        // The last row of the list is taken as the request just filed.
        Row wo = all.get(all.size() - 1);
        assertEquals("O-2", wo.s("occupantId"));
        assertEquals("U-101", wo.s("unitId"));
        assertEquals("10", wo.s("propertyId"));
    }
}
