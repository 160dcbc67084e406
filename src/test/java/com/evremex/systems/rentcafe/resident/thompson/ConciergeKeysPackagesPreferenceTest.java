/*
 * Drives three concierge screens in Robolectric against the test portal: the key log and a key's
 * detail, the package list with its contactless release, and the preference form. Each test opens
 * its screen from the drawer and waits for the fragment. It then checks the shown fields, or
 * checks what the portal recorded after an action, both its stored rows and the requests it
 * received.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.click;
import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.idleFor;
import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.ConciergeKeyFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.ConciergeKeysFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.ConciergePackageFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.ConciergePackagesFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.ConciergePreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portal.Row;

/** The key log, packages with contactless pick-up, and the concierge preferences. */
@RunWith(RobolectricTestRunner.class)
public class ConciergeKeysPackagesPreferenceTest extends ConciergeBaseTest {

    @Test
    public void keyLogListsReturnedAndOutstandingKeys() {
        BlankActivity a = openFromDrawer("Key log");
        waitForScreen(a, ConciergeKeysFragment.class);
        // The returned key must be listed before the outstanding one is opened.
        row(a, R.id.list_fragment_concierge_keys, "Unit 101 front door");
        // the fitness room key is not back yet: it is listed all the same
        clickRow(a, R.id.list_fragment_concierge_keys, "Fitness room");
        waitForScreen(a, ConciergeKeyFragment.class);
        assertEquals("K-GYM-2", ((TextView) a.findViewById(R.id.txt_fragment_concierge_key_code)).getText().toString());
        assertEquals("Amenity", ((TextView) a.findViewById(R.id.txt_fragment_concierge_key_type)).getText().toString());
        // An outstanding key has no return date, so the field shows an empty string rather than
        // any placeholder.
        assertEquals("", ((TextView) a.findViewById(R.id.txt_fragment_concierge_key_return_date)).getText().toString());
    }

    @Test
    public void packagesAuthorizeContactlessPickup() {
        BlankActivity a = openFromDrawer("Packages");
        waitForScreen(a, ConciergePackagesFragment.class);
        // FedEx must be listed as well before the UPS delivery is opened.
        row(a, R.id.list_fragment_concierge_package_deliveries, "FedEx");
        clickRow(a, R.id.list_fragment_concierge_package_deliveries, "UPS");
        waitForScreen(a, ConciergePackageFragment.class);
        assertEquals("2401", ((FormEditText) a.findViewById(R.id.txt_fragment_concierge_package_id)).getValue());
        View release = a.findViewById(R.id.btn_fragment_concierge_package_release);
        // The release button must be visible for package 2401 before it is pressed.
        assertEquals(View.VISIBLE, release.getVisibility());

        click(a, R.id.btn_fragment_concierge_package_release);
        // Waits on the stored authorized flag rather than on the request, since the portal row
        // also records who authorized and when.
        waitFor("the authorization", () -> portal.find("package", "id", "2401").b("authorized"));
        Row pkg = portal.find("package", "id", "2401");
        // The authorization is credited to the resident the tests sign in as.
        assertEquals("Anna Berg", pkg.s("authorizedBy"));
        assertTrue(!pkg.s("authorizedDate").isEmpty());
        idleFor(300);
        // get(0) takes the first AuthorizeContactlessPickup request, so this expects no earlier
        // one in the portal's log; the idle before it lets the request be logged.
        assertTrue(requests("AuthorizeContactlessPickup").get(0).get("PackageId").equals("2401"));
    }

    @Test
    public void preferencesChangeAndSave() {
        BlankActivity a = openFromDrawer("Concierge preferences");
        waitForScreen(a, ConciergePreferenceFragment.class);
        SwitchCompat revisions = a.findViewById(R.id.switch_fragment_concierge_pref_delivery_revision);
        // The form counts as loaded once the getResidentPreference request was seen and the
        // creation switch shows its seeded on state.
        waitFor("the preferences", () -> !requests("getResidentPreference").isEmpty()
                && ((SwitchCompat) a.findViewById(R.id.switch_fragment_concierge_pref_delivery_creation)).isChecked());
        idleFor(200);
        // The revision switch starts off, so the single click below turns it on.
        assertTrue(!revisions.isChecked());
        // the caption beside the switch says what it turns on
        assertEquals("Notify me when a package delivery is changed", ((TextView) a.findViewById(
                R.id.lbl_fragment_concierge_preference_notify_a_delivery_revisions)).getText().toString());

        // Changes are made only after the edit menu action; the toggle and the text change follow
        // it.
        menu(a, R.id.action_edit);
        revisions.performClick();
        // a list of addresses passes the save as it passes the live check
        ((TextView) a.findViewById(R.id.txt_fragment_concierge_pref_reservation_email)).setText("anna@example.com,office@maplecourt.example");
        menu(a, R.id.action_save);

        waitFor("the preferences saved", () -> !requests("SetResidentPreference").isEmpty());
        idleFor(300);
        Row pref = portal.find("preference", "profileId", "501");
        // The portal stores the flags as the string "1" and keeps the email list verbatim, comma
        // included.
        assertEquals("1", pref.s("DeliveryRevisionFlag"));
        assertEquals("anna@example.com,office@maplecourt.example", pref.s("ReservationEmailAddr"));
        // Creation stays "1": the save sends the unchanged switch along with the changed one.
        assertEquals("1", pref.s("DeliveryCreationFlag"));
    }
}
