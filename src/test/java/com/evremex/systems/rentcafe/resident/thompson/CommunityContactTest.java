/*
 * Drives the contact-us e-mail from the home screen through to the test portal's mailbox. The test
 * signs in, waits for the contacts to load, then taps the contact-us tile and the e-mail option.
 * It builds the compose screen from the intent the home screen started, fills subject and message,
 * and submits. It then reads the mail the portal recorded for the office recipient and checks the
 * subject, the message and the resident's own e-mail in the body.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.PropertyContactUsEmailComposeFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.redesign.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import portal.Row;

/** Contact us from the home screen: an e-mail to the office. */
@RunWith(RobolectricTestRunner.class)
public class CommunityContactTest extends CommunityBaseTest {

    @Test
    public void anEmailReachesTheOffice() {
        HomeActivity home = TestSupport.signIn();
        // The contact-us tile is tapped only after a GetResidentContacts request has been
        // recorded, and the short idle lets the home screen apply what it got, so the menu has
        // something to offer.
        waitFor("the contacts", () -> last("GetResidentContacts") != null);
        TestSupport.idleFor(500);
        Map<String, View> tiles = FrameHomeTest.tiles(home);
        tiles.get(home.getString(R.string.menu_contact_us)).performClick();
        pick(home.getString(R.string.contact_us_email_us));
        // Robolectric records a started activity without launching it, so the test takes the
        // intent and builds the compose screen from it; setup() runs it through create, start and
        // resume.
        Intent intent = TestSupport.nextStarted(home, BlankActivity.class);
        BlankActivity page = Robolectric.buildActivity(BlankActivity.class, intent).setup().get();
        TestSupport.waitForFragment(page, R.id.container_activity_blank_content, PropertyContactUsEmailComposeFragment.class);

        ((FormEditText) page.findViewById(R.id.fet_fragment_contact_us_compose_email_subject)).getEditText().setText("Noisy heater");
        ((FormEditText) page.findViewById(R.id.fet_fragment_contact_us_compose_email_message)).getEditText().setText("The heater in unit 101 rattles at night.");
        page.findViewById(R.id.btn_fragment_bulletin_board_new_post_submit).performClick();
        // The mail goes out asynchronously, so the test polls the portal first and only then reads
        // the row once for the assertions.
        waitFor("the mail", () -> portal.lastSentTo("office@maplecourt.example") != null);
        Row mail = portal.lastSentTo("office@maplecourt.example");
        assertEquals("Noisy heater", mail.s("subject"));
        assertTrue(mail.s("body").contains("The heater in unit 101 rattles at night."));
        // The body must carry the sender's e-mail as well as the typed message, so the office can
        // reply.
        assertTrue(mail.s("body").contains("anna@example.com"));
    }
}
