/*
 * Exercises new-style autopay setup under Robolectric. Each test opens the autopay entry, picks a
 * kind from the start screen's dialog, taps a tile's setup button, and fills the payment form
 * through the account list and the date picker. The form is then confirmed twice: first for fees
 * and terms, then to save. Saved results are read back from the portal's autopay and autopayshare
 * tables, and the next screen is used to view, then delete or cancel them. The private steps share
 * one rule: each waits for the fragment or text it needs in the content container, and form(a) is
 * fetched again after any trip to another screen.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.thompson.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.PaymentAccountsFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PaymentAutopayPaymentViewFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PaymentAutopayPwioEditRoommateFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PaymentAutopayStartFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PaymentAutopayViewFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.redesign.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import portal.Row;

/**
 * Anna's new-style autopay: a fixed, a variable and a pay-what-I-owe autopay are each set up
 * through the autopay screens, seen on the next visit, and cancelled again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AutopayTest extends PaymentBaseTest {

    /**
     * The container every autopay screen puts its fragment in; all waits and current() look here.
     */
    private static final int CONTENT = R.id.container_activity_blank_content;

    @Test
    public void fixedAutopayIsSetUpViewedAndCancelled() {
        BlankActivity a = openAutopay();
        chooseStyle(a, a.getString(R.string.payment_autopay_pwio_roommate_title));
        // the offer carries the average of the monthly lease charges the portal sent (rent and parking)
        PaymentAutopayViewFragment offer = waitForScreen(a, CONTENT, PaymentAutopayViewFragment.class);
        // Shown here as $1,325.00 and stored below as 1325.00: the same value without the
        // thousands separator.
        waitFor("the average charges", () -> text(view(offer.getView(), R.id.lbl_fragment_re_autopay_view_desc)).contains("$1,325.00"));
        tapSetup(a, a.getString(R.string.payment_autopay_fixed_add));

        // The form is fetched again after the account is chosen, because the accounts screen held
        // the container in between.
        PaymentAutopayPaymentViewFragment form = form(a);
        chooseBankAccount(a);
        form = form(a);
        fillFixedCharge(a, form);
        confirmAndSave(a, form);

        // only() also asserts that the profile has exactly one fixed autopay.
        Row fixed = only("FIXED");
        assertEquals("1325.00", fixed.s("amount"));
        assertEquals(1, fixed.i("payOnDay"));
        assertTrue(fixed.s("account").startsWith("8001#ACH#"));
        assertTrue(portal.lastSentTo("anna@example.com").s("body").contains("first payment"));

        // the next visit opens the fixed autopay, which the resident views and deletes
        PaymentAutopayViewFragment view = waitForScreen(a, CONTENT, PaymentAutopayViewFragment.class);
        waitFor("the fixed autopay", () -> text(view.getView()).contains("1,325.00"));
        // Tapping the amount on the autopay card opens the payment form for that autopay, whose
        // confirm button reads Delete.
        view(view.getView(), R.id.lbl_view_re_autopay_card_amount).performClick();
        idle();
        PaymentAutopayPaymentViewFragment shown = form(a);
        Button delete = (Button) view(shown.getView(), R.id.btn_fragment_autopay_payment_view_confirm);
        assertEquals(a.getString(R.string.delete), delete.getText().toString());
        delete.performClick();
        idle();
        // The delete asks for confirmation in a dialog; only its positive button removes the row,
        // so the wait polls the table.
        click(dialog().getWindow().getDecorView(), R.id.btn_dialog_cancel_confirm_positive);
        waitFor("the deletion", () -> autopays("FIXED").isEmpty());
    }

    @Test
    public void fixedAutopayNeedsAnAccount() {
        BlankActivity a = openAutopay();
        chooseStyle(a, a.getString(R.string.payment_autopay_pwio_roommate_title));
        tapSetup(a, a.getString(R.string.payment_autopay_fixed_add));

        PaymentAutopayPaymentViewFragment form = form(a);
        fillFixedCharge(a, form);
        // Log size before the confirm, so the loop below checks only requests made after it.
        int requests = portal.log.size();
        click(form.getView(), R.id.btn_fragment_autopay_payment_view_confirm);
        // Idling for 300 ms of wall-clock time gives any request the confirm might send time to be
        // logged.
        idleFor(300);

        // the form stays open, nothing is asked of the portal and no autopay exists
        assertTrue(current(a) instanceof PaymentAutopayPaymentViewFragment);
        // The terms stay hidden, so the first confirm step was not reached without an account.
        assertEquals(View.GONE, view(form.getView(), R.id.lbl_fragment_autopay_payment_view_terms).getVisibility());
        for (int i = requests; i < portal.log.size(); i++)
            assertFalse(portal.log.get(i).type.toLowerCase().contains("autopayfixed"));
        assertTrue(autopays("FIXED").isEmpty());
    }

    @Test
    public void aCardAccountEndsWithTheCardsLastDigits() {
        BlankActivity a = openAutopay();
        chooseStyle(a, a.getString(R.string.payment_autopay_pwio_roommate_title));
        tapSetup(a, a.getString(R.string.payment_autopay_fixed_add));

        chooseAccount(a, "1111");
        PaymentAutopayPaymentViewFragment form = form(a);
        fillFixedCharge(a, form);
        confirmAndSave(a, form);

        // the Visa ending 1111: its id, kind, name and number, then its last four digits
        Row fixed = only("FIXED");
        // Removed from the portal table directly, not through the screens; the values already read
        // into fixed stay usable.
        portal.table("autopay").remove(fixed);
        assertTrue(fixed.s("account"), fixed.s("account").startsWith("8101#CC#Visa "));
        assertTrue(fixed.s("account"), fixed.s("account").endsWith("#1111"));
    }

    @Test
    public void variableAutopayIsSetUpAndCancelled() {
        BlankActivity a = openAutopay();
        chooseStyle(a, a.getString(R.string.payment_autopay_pwio_roommate_title));
        // The variable tile is found by its charge name; its saved chargeId is checked below.
        tapSetup(a, "Water");

        PaymentAutopayPaymentViewFragment form = form(a);
        chooseBankAccount(a);
        form = form(a);
        pickStartDate(a, form);
        // Saved as the integer 100, read with i() below, and listed as 100% on the next visit.
        type(form.getView(), R.id.input_fragment_autopay_payment_view_percentage, "100");
        choose((IconActionDropDown) view(form.getView(), R.id.input_fragment_autopay_payment_view_pay_on_date), Formatter.getOrdinalNumberForDateOfMonth(a, 1));
        confirmAndSave(a, form);

        Row variable = only("VARIABLE");
        assertEquals("4121", variable.s("chargeId"));
        assertEquals(100, variable.i("percentage"));

        // the next visit lists the water autopay; the resident cancels every autopay
        PaymentAutopayViewFragment view = waitForScreen(a, CONTENT, PaymentAutopayViewFragment.class);
        waitFor("the water autopay", () -> text(view.getView()).contains("100%"));
        // Unlike the fixed case, this cancel is reached from the view screen's own button, not
        // from the form.
        click(view.getView(), R.id.btn_fragment_re_autopay_view_cancel_autopay);
        click(dialog().getWindow().getDecorView(), R.id.btn_dialog_cancel_confirm_positive);
        waitFor("the cancellation", () -> autopays("VARIABLE").isEmpty());
        waitForScreen(a, CONTENT, PaymentAutopayStartFragment.class);
    }

    @Test
    public void payWhatIOweWithARoommatesShare() {
        BlankActivity a = openAutopay();
        chooseStyle(a, a.getString(R.string.payment_autopay_pwio));
        tapSetup(a, a.getString(R.string.payment_autopay_setup_autopay));

        PaymentAutopayPaymentViewFragment form = form(a);
        // Cora, the roommate, pays 40%
        ((FormEditText) view(form.getView(), R.id.input_fragment_autopay_payment_view_amount_roommates)).getEditText().performClick();
        idle();
        PaymentAutopayPwioEditRoommateFragment roommates = waitForScreen(a, CONTENT, PaymentAutopayPwioEditRoommateFragment.class);
        // Each roommate input is tagged with the roommate id as a Long; findViewWithTag compares
        // with equals, so an Integer tag would not match.
        EditText cora = (EditText) roommates.getView().findViewWithTag(7010L);
        assertNotNull(cora);
        // Typed digits are read as hundredths: 4000 becomes 40.00%, as the next assert checks.
        cora.setText("4000");
        idle();
        assertEquals("40.00%", cora.getText().toString());
        click(roommates.getView(), R.id.btn_fragment_payment_auto_pay_new_style_pwio_edit_roommates_save);

        form = form(a);
        chooseBankAccount(a);
        form = form(a);
        pickStartDate(a, form);
        // The same hundredths rule applies: 6000 is saved as 60.00, and with the roommate's 40.00
        // the two shares add up to 100.
        type(form.getView(), R.id.input_fragment_autopay_payment_view_percentage, "6000");
        choose((IconActionDropDown) view(form.getView(), R.id.input_fragment_autopay_payment_view_pay_on_date), Formatter.getOrdinalNumberForDateOfMonth(a, 1));
        confirmAndSave(a, form);

        Row pwio = only("PWIO");
        assertEquals("60.00", pwio.s("percentage"));
        // Share rows point to their autopay through its id; the single roommate gives one row.
        List<Row> shares = portal.where("autopayshare", "autopayId", pwio.s("id"));
        assertEquals(1, shares.size());
        assertEquals("7010", shares.get(0).s("roommateId"));
        assertEquals("40.00", shares.get(0).s("percentage"));

        // the next visit opens the pay-what-I-owe autopay, which the resident views and deletes
        PaymentAutopayViewFragment view = waitForScreen(a, CONTENT, PaymentAutopayViewFragment.class);
        waitFor("the autopay", () -> text(view.getView()).contains("60"));
        view(view.getView(), R.id.lbl_view_re_autopay_card_amount).performClick();
        idle();
        PaymentAutopayPaymentViewFragment shown = form(a);
        // The reopened form shows the roommate's 40 share again.
        assertTrue(text(shown.getView()).contains("40"));
        click(shown.getView(), R.id.btn_fragment_autopay_payment_view_confirm);
        click(dialog().getWindow().getDecorView(), R.id.btn_dialog_cancel_confirm_positive);
        // The wait covers the share rows too, so deleting the autopay must also remove its shares.
        waitFor("the deletion with its shares", () -> autopays("PWIO").isEmpty()
                && portal.where("autopayshare", "autopayId", pwio.s("id")).isEmpty());
    }

    @Test
    public void aTurnedPhoneKeepsTheEditedForm() {
        BlankActivity a = openAutopay();
        chooseStyle(a, a.getString(R.string.payment_autopay_pwio_roommate_title));
        tapSetup(a, a.getString(R.string.payment_autopay_fixed_add));
        chooseBankAccount(a);
        fillFixedCharge(a, form(a));

        // the resident turns the phone; the form keeps the account, the date and the day, and is sent
        BlankActivity turned = (BlankActivity) lastScreen.recreate().get();
        confirmAndSave(turned, form(turned));
        Row fixed = only("FIXED");
        portal.table("autopay").remove(fixed);
        // The bank prefix on the saved account shows that the chosen account was kept across the
        // rebuild.
        assertTrue(fixed.s("account"), fixed.s("account").startsWith("8001#ACH#"));
    }

    @Test
    public void leavingTheAppWhileTheFeesLoadKeepsTheForm() {
        BlankActivity a = openAutopay();
        chooseStyle(a, a.getString(R.string.payment_autopay_pwio_roommate_title));
        tapSetup(a, a.getString(R.string.payment_autopay_fixed_add));
        chooseBankAccount(a);
        PaymentAutopayPaymentViewFragment form = form(a);
        fillFixedCharge(a, form);

        // the resident confirms and switches to another app before the fees arrive, then comes back
        synchronized (portal) {
            click(form.getView(), R.id.btn_fragment_autopay_payment_view_confirm);
            lastScreen.pause().stop();
        }
        // Brought back to the foreground in lifecycle order: restart, start, resume.
        lastScreen.restart().start().resume();
        View terms = view(form.getView(), R.id.lbl_fragment_autopay_payment_view_terms);
        waitFor("the terms", () -> terms.getVisibility() == View.VISIBLE);
        // An identity check: the very same form instance is still in the container, not a new one.
        assertTrue(current(a) == form);
    }

    // ---- steps ------------------------------------------------------------------------------

    private static BlankActivity openAutopay() {
        // Signs in afresh for each test and expects the entry to begin with the start fragment.
        return open(TestSupport.signIn(), "menu_payments_autopay", PaymentAutopayStartFragment.class);
    }

    /** Taps the drawer entry of that key and opens the screen it starts, which starts with that fragment. */
    static BlankActivity open(HomeActivity home, String key, Class<? extends Fragment> fragment) {
        BlankActivity a = openMenu(home, key, BlankActivity.class);
        // The intent extra must name the expected first fragment class.
        assertEquals(fragment.getName(), a.getIntent().getStringExtra("bundle_key_start_with_fragment_name"));
        return a;
    }

    private static Fragment current(BlankActivity a) {
        // The fragment that currently fills the content container, or null if there is none.
        return a.getSupportFragmentManager().findFragmentById(CONTENT);
    }

    /** Taps the add button and picks the kind of autopay. */
    private static void chooseStyle(BlankActivity a, String option) {
        PaymentAutopayStartFragment start = waitForScreen(a, CONTENT, PaymentAutopayStartFragment.class);
        BottomMenuBar bar = (BottomMenuBar) view(start.getView(), R.id.bmb_fragment_autopay_start_action);
        // The add button shows only once the start screen has loaded its choices.
        waitFor("the autopay choices", () -> bar.getActionButton().getVisibility() == View.VISIBLE);
        bar.getActionButton().performClick();
        idle();
        // Matches the option by its exact text anywhere in the dialog's view tree.
        View item = find(dialog().getWindow().getDecorView(), v -> v instanceof android.widget.TextView
                && ((android.widget.TextView) v).getText().toString().equals(option));
        assertNotNull("no choice " + option + " in\n" + dialogText(), item);
        // The text view itself may not be clickable, so the climb stops at the nearest ancestor
        // that has a click listener.
        while (!item.hasOnClickListeners())
            item = (View) item.getParent();
        item.performClick();
        idle();
    }

    /** Taps the setup button of the tile that shows that text. */
    private static void tapSetup(BlankActivity a, String tileText) {
        PaymentAutopayViewFragment view = waitForScreen(a, CONTENT, PaymentAutopayViewFragment.class);
        waitFor("the tile " + tileText, () -> text(view.getView()).contains(tileText));
        // Several tiles share the setup button id, so the button is chosen by the text of its
        // parent tile.
        View button = find(view.getView(), v -> v.getId() == R.id.btn_view_autopay_setup_card
                && text((View) v.getParent()).contains(tileText));
        assertNotNull("no setup button for " + tileText, button);
        button.performClick();
        idle();
    }

    private static PaymentAutopayPaymentViewFragment form(BlankActivity a) {
        PaymentAutopayPaymentViewFragment f = waitForScreen(a, CONTENT, PaymentAutopayPaymentViewFragment.class);
        // A fragment just found may not have its view yet or be resumed; both are awaited before
        // it is used.
        waitFor("the form", () -> f.getView() != null && f.isResumed());
        return f;
    }

    /** The account field opens the payment accounts; the resident taps the bank account. */
    private static void chooseBankAccount(BlankActivity a) {
        // The bank account is the one ending in 6789.
        chooseAccount(a, "6789");
    }

    /** The account field opens the payment accounts; the resident taps the account ending in those digits. */
    private static void chooseAccount(BlankActivity a, String digits) {
        PaymentAutopayPaymentViewFragment form = form(a);
        ((FormEditText) view(form.getView(), R.id.input_fragment_autopay_payment_view_account)).getEditText().performClick();
        idle();
        PaymentAccountsFragment accounts = waitForScreen(a, CONTENT, PaymentAccountsFragment.class);
        // Accounts load after the screen opens, so the digits must be visible before the tile is
        // tapped.
        waitFor("the accounts", () -> accounts.getView() != null && text(accounts.getView()).contains(digits));
        tapTile(accounts.getView(), digits);
        PaymentAutopayPaymentViewFragment back = form(a);
        // Back on the form, the account field must show the same digits before the next step.
        waitFor("the chosen account", () -> ((FormEditText) view(back.getView(), R.id.input_fragment_autopay_payment_view_account)).getValue().contains(digits));
    }

    /** The start date field opens the date picker; the resident saves the date it offers (tomorrow). */
    private static void pickStartDate(BlankActivity a, PaymentAutopayPaymentViewFragment form) {
        ((FormEditText) view(form.getView(), R.id.input_fragment_autopay_payment_view_start_date)).getEditText().performClick();
        idle();
        // The picker's default date is saved as it is.
        clickInDialog(a.getString(R.string.action_save));
        waitFor("the start date", () -> ((FormEditText) view(form.getView(), R.id.input_fragment_autopay_payment_view_start_date)).getValue().length() > 0);
    }

    /**
     * Picks the start date, waits for the amount (the lease charges in force from the start date: rent and parking)
     * and pays on the 1st.
     */
    private static void fillFixedCharge(BlankActivity a, PaymentAutopayPaymentViewFragment form) {
        pickStartDate(a, form);
        FormEditText amount = (FormEditText) view(form.getView(), R.id.input_fragment_autopay_payment_view_amount);
        // The amount fills in only after the lease charges for the start date load, so the date
        // must be picked first.
        waitFor("the lease charges", () -> amount.getValue().contains("1,325.00"));
        // The pay-on day is chosen by its localized ordinal label for day 1, which matches
        // payOnDay 1 in the saved row.
        choose((IconActionDropDown) view(form.getView(), R.id.input_fragment_autopay_payment_view_pay_on_date), Formatter.getOrdinalNumberForDateOfMonth(a, 1));
    }

    /** Confirm shows the fees and terms; confirming again saves, and Done returns to the start. */
    private static void confirmAndSave(BlankActivity a, PaymentAutopayPaymentViewFragment form) {
        // The first confirm only brings the fees and shows the terms; nothing is saved until the
        // second.
        click(form.getView(), R.id.btn_fragment_autopay_payment_view_confirm);
        View terms = view(form.getView(), R.id.lbl_fragment_autopay_payment_view_terms);
        waitFor("the terms", () -> terms.getVisibility() == View.VISIBLE);
        click(form.getView(), R.id.btn_fragment_autopay_payment_view_confirm);
        waitFor("the confirmation", () -> dialogText().contains(a.getString(R.string.payment_autopay_success)));
        // the first payment date the portal answered is shown
        assertTrue(dialogText(), dialogText().contains(a.getString(R.string.payment_autopay_first_payment)));
        clickInDialog(a.getString(R.string.done));
    }

    private static void idleFor(long millis) {
        // The loop uses wall-clock time, so it idles again and again until the span has passed,
        // even if each idle returns at once.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end)
            idle();
    }

    private static List<Row> autopays(String kind) {
        List<Row> out = new java.util.ArrayList<>();
        // Only rows for profile 501 are read, and the kind is matched exactly, e.g. FIXED,
        // VARIABLE or PWIO.
        for (Row r : portal.where("autopay", "profileId", "501"))
            if (r.s("kind").equals(kind))
                out.add(r);
        return out;
    }

    private static Row only(String kind) {
        List<Row> rows = autopays(kind);
        // The test fails unless exactly one row of that kind exists, so a leftover or duplicate
        // autopay shows up here.
        assertEquals(1, rows.size());
        return rows.get(0);
    }
}
