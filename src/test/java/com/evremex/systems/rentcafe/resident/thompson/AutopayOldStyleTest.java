/*
 * Drives an old-style autopay check end to end under Robolectric. A setting turns the payment
 * manager off, the resident signs in through the email and password fragments, picks one of two
 * leases, and opens the autopay entry from the home screen. Each step waits for the screen or data
 * it needs before acting. The assertions tie the three summary labels to the rows of the charge
 * list and to a monthly-charges request in the portal log.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.LoginActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.LoginEmailFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.LoginPasswordFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PaymentAutopayOldStyleFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PaymentAutopayStartFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.ProfileSelectionActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.redesign.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Ben's older lease uses the old autopay (no payment manager): the autopay screen lists the
 * monthly charges with what the autopays set up on the website pay of them.
 */
@RunWith(RobolectricTestRunner.class)
public class AutopayOldStyleTest extends PaymentBaseTest {

    @Test
    public void oldStyleAutopayShowsTheMonthlyCharges() {
        // Set before any activity is built, so every screen that follows reads the setting as off.
        flag("503", "UsePaymentManager", "false");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.click(login, R.id.btn_fragment_login_main_sign_in);
        TestSupport.waitForFragment(login, R.id.container_activity_login, LoginEmailFragment.class);
        TestSupport.type(login, R.id.txt_fragment_login_email_username, "ben@example.com");
        TestSupport.click(login, R.id.btn_fragment_login_email_next);
        TestSupport.waitForFragment(login, R.id.container_activity_login, LoginPasswordFragment.class);
        TestSupport.type(login, R.id.txt_fragment_login_password_password, "Autumn2026!");
        TestSupport.click(login, R.id.btn_fragment_login_password_sign_in);
        // The login activity only records that it started the home screen; the test builds that
        // activity itself from the recorded intent.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, TestSupport.nextStarted(login, HomeActivity.class)).setup().get();

        // Ben has two leases: he picks the one in unit 305
        Intent pick = TestSupport.nextStarted(home, ProfileSelectionActivity.class);
        ProfileSelectionActivity selection = Robolectric.buildActivity(ProfileSelectionActivity.class, pick).setup().get();
        RecyclerView list = selection.findViewById(R.id.list_fragment_profile_selection);
        // The adapter fills in later; with exactly two rows, the row choice below can only be 0 or
        // 1.
        waitFor("the leases", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // A RecyclerView creates view holders only after measure and layout; without them
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Lease order is not assumed: row 0 is taken if its text mentions 305, otherwise row 1.
        int row = text(list.findViewHolderForAdapterPosition(0).itemView).contains("305") ? 0 : 1;
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
        // The selection screen's result intent is handed back to home by hand, because the two
        // activities were built separately.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, shadowOf(selection).getResultIntent());
        idle();

        // The intent names the start fragment; the old-style fragment is then awaited in the same
        // content container.
        BlankActivity a = AutopayTest.open(home, "menu_payments_autopay", PaymentAutopayStartFragment.class);
        PaymentAutopayOldStyleFragment f = waitForScreen(a, R.id.container_activity_blank_content, PaymentAutopayOldStyleFragment.class);
        TextView remaining = (TextView) view(f.getView(), R.id.lbl_fragment_payment_auto_pay_old_style_remaining_amount);
        // An empty remaining label means the charges have not arrived yet.
        waitFor("the monthly charges", () -> remaining.getText().length() > 0);

        // Worked figures: the total of $1,030.00 is rent $980.00 plus parking $50.00; the website
        // autopay covers $980.00, which leaves $50.00.
        assertEquals("$1,030.00", ((TextView) view(f.getView(), R.id.lbl_fragment_payment_auto_pay_old_style_total_charges)).getText().toString());
        assertEquals("$980.00", ((TextView) view(f.getView(), R.id.lbl_fragment_payment_auto_pay_old_style_current_auto_pay)).getText().toString());
        assertEquals("$50.00", remaining.getText().toString());
        RecyclerView charges = (RecyclerView) view(f.getView(), R.id.list_fragment_payment_auto_pay_old_style);
        // Laid out here too, so the list's rows exist before their text is read.
        charges.measure(0, 0);
        charges.layout(0, 0, 1000, 2000);
        String shown = text(charges);
        assertTrue(shown, shown.contains("Rent") && shown.contains("$980.00"));
        assertTrue(shown, shown.contains("Parking") && shown.contains("$50.00"));
        assertTrue(portal.log.stream().anyMatch(r -> r.type.equals("GetMonthlyCharges")));
    }
}
