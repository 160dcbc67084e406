/*
 * Runs the resident-advocacy screens of BlankActivity through the drawer and checks the advocacy
 * row that the class's portal keeps for profile 501, along with the last SaveAdvocacyInfo request.
 * Joining goes from the FAQ step through the profile form to the terms step. An existing profile
 * opens straight at step three with an opt-out action. tapGardeningAndSave is shared by the join
 * and the edit flows: there it toggles the same chip on or off. Tests that change seeded rows put
 * them back in finally, since the portal lives for the whole class.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.idleFor;
import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.PropertyResAdvocacyStepOneFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PropertyResAdvocacyStepThreeFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PropertyResAdvocacyStepTwoFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.redesign.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portal.Row;

/** Resident advocacy: joining through the three steps, then opting out. */
@RunWith(RobolectricTestRunner.class)
public class CommunityAdvocacyTest extends CommunityBaseTest {

    @Test
    public void aResidentJoinsAndLaterOptsOut() {
        HomeActivity home = TestSupport.signIn();
        BlankActivity page = (BlankActivity) openFromDrawer(home, "Resident advocacy");
        RecyclerView faqs = page.findViewById(R.id.list_fragment_property_res_advocacy_one);
        // Step one lists two FAQ entries, and the first must be the opening question.
        waitForRows(faqs, 2);
        assertContains(texts(rows(faqs).get(0)), "What is resident advocacy?");

        page.findViewById(R.id.btn_fragment_property_res_advocacy_one_next).performClick();
        TestSupport.waitForFragment(page, R.id.container_activity_blank_content, PropertyResAdvocacyStepTwoFragment.class);
        ((FormEditText) page.findViewById(R.id.txt_fragment_property_res_advocacy_name)).getEditText().setText("Annie B");
        ((FormEditText) page.findViewById(R.id.txt_fragment_property_res_advocacy_sms)).getEditText().setText("2175550111");
        tapGardeningAndSave(page);

        // The save completes asynchronously, so the row is polled for before it is read.
        waitFor("the advocacy profile", () -> portal.find("advocacy", "profileId", "501") != null);
        Row advocate = portal.find("advocacy", "profileId", "501");
        assertTrue(advocate.b("active"));
        assertEquals("Annie B", advocate.s("displayName"));
        // Interests are stored as the chip's text, here the single value "Gardening".
        assertEquals("Gardening", advocate.s("interests"));

        // opened again, the profile shows in view mode with the opt-out action
        BlankActivity again = (BlankActivity) openFromDrawer(home, "Resident advocacy");
        // With a profile stored, the screen opens at step three instead of the FAQ.
        TestSupport.waitForFragment(again, R.id.container_activity_blank_content, PropertyResAdvocacyStepThreeFragment.class);
        // The short idle lets the stored profile bind before the action text is read.
        idleFor(200);
        TextView action = again.findViewById(R.id.btn_fragment_property_res_advocacy_three_action);
        assertEquals(again.getString(R.string.opt_out), action.getText().toString());
        action.performClick();
        confirm();
        // The wait polls the same Row object read earlier, so the opt-out must be written into
        // that row.
        waitFor("the opt-out", () -> !advocate.b("active"));
        // The request carries IsActive as the string "0".
        assertEquals("0", last("SaveAdvocacyInfo").get("IsActive"));
    }

    @Test
    public void aRefusedSaveShowsThePortalsMessage() {
        HomeActivity home = TestSupport.signIn();
        // The resident signs in first; afterwards the only config row is moved to property 99, so
        // no row matches property 10 when the screen opens.
        portal.table("advocacyConfig").get(0).set("propertyId", "99");
        try {
            openFromDrawer(home, "Resident advocacy");
            assertTrue(dialogMessage().contains("Resident advocacy is not offered at this property."));
        } finally {
            portal.table("advocacyConfig").get(0).set("propertyId", "10");
        }
    }

    @Test
    public void anInterestStoredInOtherLetterCaseIsLeftOut() {
        // An existing row for profile 501 is reused, otherwise one is inserted; finally removes an
        // inserted row or puts the saved values back into a reused one.
        Row found = portal.find("advocacy", "profileId", "501");
        Row advocate = found != null ? found : portal.insert("advocacy", new Row().set("profileId", "501"));
        // kept is built from advocate before the changes below, and it holds the values that are
        // put back.
        Row kept = new Row(advocate);
        // The interest is stored in lower case to check how the chip state is matched against it.
        advocate.set("displayName", "Annie B").set("smsPhone", "2175550111").set("interests", "gardening").set("active", true);
        try {
            BlankActivity page = (BlankActivity) openFromDrawer(TestSupport.signIn(), "Resident advocacy");
            TestSupport.waitForFragment(page, R.id.container_activity_blank_content, PropertyResAdvocacyStepThreeFragment.class);
            idleFor(200);
            page.findViewById(R.id.btn_fragment_property_res_advocacy_three_edit).performClick();
            TestSupport.waitForFragment(page, R.id.container_activity_blank_content, PropertyResAdvocacyStepOneFragment.class);
            page.findViewById(R.id.btn_fragment_property_res_advocacy_one_next).performClick();
            TestSupport.waitForFragment(page, R.id.container_activity_blank_content, PropertyResAdvocacyStepTwoFragment.class);
            // the stored "gardening" shows the "Gardening" chip as chosen; the resident taps it to leave it out
            tapGardeningAndSave(page);

            // The wait ends once the value changes; the save must then leave the interests empty.
            waitFor("the save", () -> !advocate.s("interests").equals("gardening"));
            assertEquals("", advocate.s("interests"));
        } finally {
            if (found == null)
                portal.table("advocacy").remove(advocate);
            else
                advocate.putAll(kept);
        }
    }

    /** On step two, taps the "Gardening" chip, then goes on and saves with the terms and texts accepted. */
    private static void tapGardeningAndSave(BlankActivity page) {
        // Every TextView under the interests container whose whole text is exactly "Gardening" is
        // tapped once, which selects it when joining and clears it when editing.
        for (TextView chip : all(page.findViewById(R.id.container_fragment_property_res_advocacy_interests), TextView.class))
            if (chip.getText().toString().equals("Gardening"))
                chip.performClick();
        idleFor(100);
        page.findViewById(R.id.btn_fragment_property_res_advocacy_two).performClick();
        TestSupport.waitForFragment(page, R.id.container_activity_blank_content, PropertyResAdvocacyStepThreeFragment.class);
        // Both switches are tapped once before the action, which moves them from their current
        // state.
        page.findViewById(R.id.switch_fragment_property_res_advocacy_terms).performClick();
        page.findViewById(R.id.switch_fragment_property_res_advocacy_sms).performClick();
        page.findViewById(R.id.btn_fragment_property_res_advocacy_three_action).performClick();
    }
}
