/*
 * Exercises the payment accounts screen of profile 501 through its grid of tiles, its buttons and
 * its dialogs, and checks both what the app shows and what reaches the portal's tables and request
 * log. freshAccounts runs before each test and leaves one default bank account and fixed settings
 * and flags; individual tests then change only what they need. Helpers open the screen, add an
 * account kind from the add tile's menu, fill the bank form and count logged requests by type. The
 * tests cover bank accounts (add, validation, server failure, deposit verification, edit, default,
 * delete), cards saved on the processor's web page, refund destinations, text-to-pay, a
 * pay-by-cash number, and the external bank-link page, including a return while its address is
 * still loading.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.PaymentAccountBankFinicityFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PaymentAccountBankForRefundFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PaymentAccountBankFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PaymentAccountCardEditFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PaymentAccountCardViewFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PaymentAccountsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import portal.Req;
import portal.Row;

/** The payment accounts screen: bank accounts, cards, refunds, text-to-pay, pay-by-cash, bank link. */
@RunWith(RobolectricTestRunner.class)
public class PaymentAccountsTest extends PaymentBaseTest {

    /**
     * The blank activity's fragment container holding the accounts screen and the screens opened
     * from it.
     */
    private static final int CONTENT = R.id.container_activity_blank_content;

    @Before
    public void freshAccounts() {
        // Drops every bank account of profile 501 except 8001, so accounts added by earlier tests
        // do not appear as extra tiles, and makes 8001 the default that the default test later
        // moves away from.
        portal.table("bankAccount").removeIf(r -> r.s("profileId").equals("501") && !r.s("id").equals("8001"));
        portal.find("bankAccount", "id", "8001").set("isDefault", "true");
        // Verification and bank link start off; the tests that need them switch them on after this
        // has run.
        accountSettings().set("IsUsingAchVerification", "false").set("IsUsingFinicity", "false").set("WIPSProvider", "PayNearMe");
        // Flags set here are set again before every test, so a test that changes them affects only
        // itself.
        flag("501", "IsInternational", "false");
        flag("501", "VoyagerConnectVersion", "11.0");
    }

    private static BlankActivity openAccounts() {
        BlankActivity a = openMenu(signInAnna(), "menu_payments_paymentAccounts", BlankActivity.class);
        PaymentAccountsFragment f = waitForScreen(a, CONTENT, PaymentAccountsFragment.class);
        // The screen is ready once the grid text contains 6789; turnTextToPayOn ties those digits
        // to account 8001.
        waitFor("the accounts", () -> text(grid(a)).contains("6789"));
        return a;
    }

    private static View grid(BlankActivity a) {
        // Looked up from the window on every call, so callers get the grid currently shown after
        // navigating away and back.
        return view(a.getWindow().getDecorView(), R.id.grid_fragment_payment_accounts);
    }

    private static View screen(BlankActivity a) {
        // The view of whichever fragment is on top of the container at the moment of the call.
        return a.getSupportFragmentManager().findFragmentById(CONTENT).getView();
    }

    /** The add tile, then the kind of account in its menu. */
    private static void add(BlankActivity a, int kind) {
        // Tile labels are matched in upper case, so the add label is converted before tapping.
        tapTile(grid(a), a.getString(R.string.payment_account_add).toUpperCase());
        Dialog d = dialog();
        // The option is found by its label text; the label itself may not be clickable, so the
        // loop climbs to the nearest ancestor that has a click listener.
        View option = find(d.getWindow().getDecorView(), v -> v instanceof android.widget.TextView
                && ((android.widget.TextView) v).getText().toString().equals(a.getString(kind)));
        assertNotNull("no option " + a.getString(kind), option);
        while (!option.hasOnClickListeners())
            option = (View) option.getParent();
        option.performClick();
        idle();
    }

    private static void fillBank(BlankActivity a, String name, String account, String routing) {
        View s = screen(a);
        type(s, R.id.txt_fragment_payment_account_bank_name, name);
        type(s, R.id.txt_fragment_payment_account_bank_account_number, account);
        type(s, R.id.txt_fragment_payment_account_bank_account_number_confirm, account);
        type(s, R.id.txt_fragment_payment_account_bank_routing_number, routing);
        type(s, R.id.txt_fragment_payment_account_bank_routing_number_confirm, routing);
        // The checking-account type is chosen so the form is complete apart from the fields under
        // test.
        click(s, R.id.btn_fragment_payment_account_bank_checking);
    }

    private static int requests(String type) {
        int n = 0;
        // Iteration holds the log's lock so no request can be added while counting; types are
        // compared without case.
        synchronized (portal.log) {
            for (Req r : portal.log)
                if (r.type.equalsIgnoreCase(type))
                    n++;
        }
        return n;
    }

    private static Row account(String number) {
        return portal.find("bankAccount", "accountNumber", number);
    }

    private static BlankActivity addBank(String name, String number) {
        BlankActivity a = openAccounts();
        add(a, R.string.payment_account_ach);
        waitForScreen(a, CONTENT, PaymentAccountBankFragment.class);
        // Every account added through this helper uses the same routing number, which
        // addBankAccount asserts on.
        fillBank(a, name, number, "021000021");
        click(screen(a), R.id.btn_fragment_payment_account_bank_submit);
        return a;
    }

    @Test
    public void addBankAccount() {
        BlankActivity a = addBank("Anna Berg", "555000111");
        waitFor("the saved account", () -> account("555000111") != null);
        Row b = account("555000111");
        assertEquals("021000021", b.s("routing"));
        // Status "0" when verification is off; with verification on, the same save gives "2".
        assertEquals("0", b.s("status"));
        // The saved dialog must be dismissed with Continue before the accounts screen returns with
        // the new tile showing the last four digits, 0111.
        waitFor("the confirmation", () -> dialogText().contains(a.getString(R.string.payment_account_ach_saved)));
        clickInDialog(a.getString(R.string.label_continue));
        waitForScreen(a, CONTENT, PaymentAccountsFragment.class);
        waitFor("the new tile", () -> text(grid(a)).contains("0111"));
    }

    @Test
    public void routingNumberLeftEmptyIsNotSent() {
        BlankActivity a = openAccounts();
        add(a, R.string.payment_account_ach);
        waitForScreen(a, CONTENT, PaymentAccountBankFragment.class);
        // Counting AddBankAccount requests before submitting proves that nothing was sent.
        int before = requests("AddBankAccount");
        fillBank(a, "Anna Berg", "555000222", "");
        click(screen(a), R.id.btn_fragment_payment_account_bank_submit);

        // The form stays on screen with the routing field invalid, no request is logged and no row
        // exists.
        assertTrue(a.getSupportFragmentManager().findFragmentById(CONTENT) instanceof PaymentAccountBankFragment);
        assertFalse(((com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText) view(screen(a), R.id.txt_fragment_payment_account_bank_routing_number)).isValid());
        assertEquals(before, requests("AddBankAccount"));
        assertNull(account("555000222"));
    }

    @Test
    public void aSaveTheServerRejectsSaysSo() {
        // the service fails on the save and answers an error page instead of its reply
        portal.on("AddBankAccount", r -> {
            throw new IllegalStateException("the bank account service is down");
        });
        try {
            BlankActivity a = addBank("Anna Berg", "555000999");
            waitFor("the error", () -> dialogText().contains(a.getString(R.string.err_msg_general)));
            assertTrue(a.getSupportFragmentManager().findFragmentById(CONTENT) instanceof PaymentAccountBankFragment);
        } finally {
            // Restarting the portal in finally removes the throwing handler for the tests that
            // follow, even when an assertion fails.
            stopPortal();
            startPortal();
        }
    }

    /** Opens the account's screen from its tile, then taps its verify button and types the amount. */
    private static void verify(BlankActivity a, String last4, String amount) {
        tapTile(grid(a), last4);
        waitForScreen(a, CONTENT, PaymentAccountBankFragment.class);
        click(screen(a), R.id.btn_fragment_payment_account_bank_verify);
        // The verify dialog takes the amount, then Next and Submit in turn send it.
        Dialog d = dialog();
        ((EditText) view(d.getWindow().getDecorView(), R.id.txt_fragment_payment_account_ach_verify_amount)).setText(amount);
        clickInDialog(a.getString(R.string.next));
        clickInDialog(a.getString(R.string.submit));
    }

    @Test
    public void verifyBankAccountWithTheDepositAmount() {
        accountSettings().set("IsUsingAchVerification", "true");
        BlankActivity a = addBank("Anna Berg", "555000333");
        // With verification on, saving first asks to confirm before the request goes out.
        clickInDialog(a.getString(R.string.confirm_save));
        waitFor("the saved account", () -> account("555000333") != null);
        Row b = account("555000333");
        // Status "2" while the deposit is not yet verified.
        assertEquals("2", b.s("status"));
        waitFor("the confirmation", () -> dialogText().contains(a.getString(R.string.label_continue)));
        clickInDialog(a.getString(R.string.label_continue));
        waitFor("the new tile", () -> text(grid(a)).contains("0333"));

        // the amount shows on the resident's bank statement
        verify(a, "0333", b.s("deposit"));
        // The test polls b until its status reads "0", verified.
        waitFor("the verified account", () -> b.s("status").equals("0"));
        waitFor("the confirmation", () -> dialogText().contains(a.getString(R.string.payment_account_ach_verified)));
    }

    @Test
    public void wrongDepositAmountCostsAnAttempt() {
        accountSettings().set("IsUsingAchVerification", "true");
        BlankActivity a = addBank("Anna Berg", "555000444");
        clickInDialog(a.getString(R.string.confirm_save));
        waitFor("the saved account", () -> account("555000444") != null);
        Row b = account("555000444");
        waitFor("the confirmation", () -> dialogText().contains(a.getString(R.string.label_continue)));
        clickInDialog(a.getString(R.string.label_continue));
        waitFor("the new tile", () -> text(grid(a)).contains("0444"));

        // Chooses an amount that always differs from the deposit: "0.43" if the deposit is "0.42",
        // otherwise "0.42".
        String wrong = b.s("deposit").equals("0.42") ? "0.43" : "0.42";
        verify(a, "0444", wrong);
        // The wrong amount raises attempts to 2 and leaves the status at "2", and the message is
        // formatted with 2 attempts remaining.
        waitFor("the attempt", () -> b.i("attempts") == 2);
        assertEquals("2", b.s("status"));
        waitFor("the message", () -> dialogText().contains(a.getString(R.string.payment_account_ach_verify_amount_confirm_attempts_remaining, 2)));
    }

    @Test
    public void editBankAccountSavesTheNewName() {
        // A second, non-default account whose tile shows 0555.
        Row other = portal.insert("bankAccount", new Row().set("profileId", "501").set("name", "Anna Berg")
                .set("routing", "011000015").set("accountNumber", "777000555").set("savings", "false")
                .set("isDefault", "false").set("status", "0").set("created", "2026-02-01"));
        BlankActivity a = openAccounts();
        tapTile(grid(a), "0555");
        waitForScreen(a, CONTENT, PaymentAccountBankFragment.class);
        // Edit and save are menu items of the activity, clicked through the Robolectric shadow.
        shadowOf(a).clickMenuItem(R.id.action_edit_general);
        idle();
        // Every field is typed again with unchanged numbers, so only the name differs.
        type(screen(a), R.id.txt_fragment_payment_account_bank_name, "Anna Maria Berg");
        type(screen(a), R.id.txt_fragment_payment_account_bank_account_number, "777000555");
        type(screen(a), R.id.txt_fragment_payment_account_bank_account_number_confirm, "777000555");
        type(screen(a), R.id.txt_fragment_payment_account_bank_routing_number, "011000015");
        type(screen(a), R.id.txt_fragment_payment_account_bank_routing_number_confirm, "011000015");
        // Counting DeleteBankAccount before saving shows that the edit does not delete the
        // account, and the row keeps the same id.
        int deletes = requests("DeleteBankAccount");
        shadowOf(a).clickMenuItem(R.id.action_save_general);
        waitFor("the new name", () -> other.s("name").equals("Anna Maria Berg"));
        assertEquals(deletes, requests("DeleteBankAccount"));
        assertNotNull(portal.find("bankAccount", "id", other.s("id")));
    }

    @Test
    public void editWithVerificationOnSavesWithTheNextButtonInsteadOfDeleting() {
        // With verification on, the edit is saved through the submit button and the confirm_save
        // dialog, not the save menu item.
        accountSettings().set("IsUsingAchVerification", "true");
        Row other = portal.insert("bankAccount", new Row().set("profileId", "501").set("name", "Anna Berg")
                .set("routing", "011000015").set("accountNumber", "777000888").set("savings", "false")
                .set("isDefault", "false").set("status", "0").set("created", "2026-02-01"));
        BlankActivity a = openAccounts();
        tapTile(grid(a), "0888");
        waitForScreen(a, CONTENT, PaymentAccountBankFragment.class);
        shadowOf(a).clickMenuItem(R.id.action_edit_general);
        idle();
        type(screen(a), R.id.txt_fragment_payment_account_bank_name, "Anna Maria Berg");
        type(screen(a), R.id.txt_fragment_payment_account_bank_account_number, "777000888");
        type(screen(a), R.id.txt_fragment_payment_account_bank_account_number_confirm, "777000888");
        type(screen(a), R.id.txt_fragment_payment_account_bank_routing_number, "011000015");
        type(screen(a), R.id.txt_fragment_payment_account_bank_routing_number_confirm, "011000015");
        click(screen(a), R.id.btn_fragment_payment_account_bank_checking);
        int deletes = requests("DeleteBankAccount");
        click(screen(a), R.id.btn_fragment_payment_account_bank_submit);
        clickInDialog(a.getString(R.string.confirm_save));
        waitFor("the new name", () -> other.s("name").equals("Anna Maria Berg"));
        // the numbers did not change, so the account stays verified
        assertEquals("0", other.s("status"));
        assertEquals(deletes, requests("DeleteBankAccount"));
        assertNotNull(portal.find("bankAccount", "id", other.s("id")));
    }

    @Test
    public void setBankAccountAsDefault() {
        // International profile and a newer connect version for this test only; the default button
        // is awaited until it is shown.
        flag("501", "IsInternational", "true");
        flag("501", "VoyagerConnectVersion", "15.8");
        Row other = portal.insert("bankAccount", new Row().set("profileId", "501").set("name", "Anna Berg")
                .set("routing", "011000015").set("accountNumber", "777000666").set("savings", "true")
                .set("isDefault", "false").set("status", "0").set("created", "2026-02-01"));
        BlankActivity a = openAccounts();
        tapTile(grid(a), "0666");
        waitForScreen(a, CONTENT, PaymentAccountBankFragment.class);
        waitFor("the account", () -> view(screen(a), R.id.btn_fragment_payment_account_bank_default).isShown());
        click(screen(a), R.id.btn_fragment_payment_account_bank_default);
        // The chosen account becomes default and 8001 stops being one.
        waitFor("the new default", () -> other.b("isDefault"));
        assertFalse(portal.find("bankAccount", "id", "8001").b("isDefault"));
        waitFor("the confirmation", () -> dialogText().contains(a.getString(R.string.payment_account_ach_default_success)));
    }

    @Test
    public void deleteBankAccount() {
        Row other = portal.insert("bankAccount", new Row().set("profileId", "501").set("name", "Anna Berg")
                .set("routing", "011000015").set("accountNumber", "777000777").set("savings", "false")
                .set("isDefault", "false").set("status", "0").set("created", "2026-02-01"));
        BlankActivity a = openAccounts();
        tapTile(grid(a), "0777");
        waitForScreen(a, CONTENT, PaymentAccountBankFragment.class);
        // On an existing account's screen the submit button leads to a confirmation whose Delete
        // option removes the account.
        click(screen(a), R.id.btn_fragment_payment_account_bank_submit);
        clickInDialog(a.getString(R.string.delete));
        waitFor("the deleted account", () -> portal.find("bankAccount", "id", other.s("id")) == null);
    }

    @Test
    public void addCardOnTheProcessorPageThenViewAndDeleteIt() {
        BlankActivity a = openAccounts();
        add(a, R.string.payment_account_cc);
        PaymentAccountCardEditFragment edit = waitForScreen(a, CONTENT, PaymentAccountCardEditFragment.class);
        // The card edit fragment's view is itself a WebView; the processor page counts as loaded
        // once the shadow records load data.
        WebView web = (WebView) edit.getView();
        waitFor("the processor page", () -> shadowOf(web).getLastLoadData() != null);

        // the resident types the card on the processor's page
        Page done = submit(loadedHtml(web), Map.of("name", "Anna Berg", "number", "4012888888881881",
                "expMonth", "9", "expYear", "2031", "cvv", "123", "zip", "62701"));
        // The shadow WebView does not call its client itself, so onPageFinished is fired by hand
        // before the answer is passed to the app through the bridge.
        web.loadUrl(done.url);
        shadowOf(web).getWebViewClient().onPageFinished(web, done.url);
        bridge(web, done.answer());
        waitFor("the saved card", () -> portal.find("card", "number", "4012888888881881") != null);
        Row card = portal.find("card", "number", "4012888888881881");
        // The card is stored with the payment type and association shown.
        assertEquals("Credit", card.s("paymentType"));
        assertEquals("Visa", card.s("association"));

        // back on the accounts, the card's tile opens its details
        waitForScreen(a, CONTENT, PaymentAccountsFragment.class);
        waitFor("the card tile", () -> text(grid(a)).contains("1881"));
        tapTile(grid(a), "1881");
        PaymentAccountCardViewFragment view = waitForScreen(a, CONTENT, PaymentAccountCardViewFragment.class);
        // On failure the message is the view's whole text.
        assertTrue(text(view.getView()), text(view.getView()).contains("1881"));

        // the Delete button shows its words, and the resident taps it by them
        View delete = view(view.getView(), R.id.btn_fragment_view_card_account_network_delete);
        // The delete button is checked for its label, then tapped by that label as a resident
        // would; the dialog's positive button confirms.
        assertEquals(a.getString(R.string.payment_account_delete), ((android.widget.TextView) delete).getText().toString());
        tapTile(view.getView(), a.getString(R.string.payment_account_delete));
        click(dialog().getWindow().getDecorView(), R.id.btn_dialog_cancel_confirm_positive);
        waitFor("the deleted card", () -> portal.find("card", "id", card.s("id")) == null);
    }

    @Test
    public void aCardEditedFromItsOwnScreenReturnsWithTheNewDetails() {
        // Card 8101 is given a number ending in 1111 so its tile can be found, and the test later
        // polls the same row for the edited number.
        Row card = portal.find("card", "id", "8101").set("number", "4111111111111111");
        BlankActivity a = openAccounts();
        // the accounts' loading dialog closes before the resident can tap a tile
        waitFor("the accounts loaded", () -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        tapTile(grid(a), "1111");
        waitForScreen(a, CONTENT, PaymentAccountCardViewFragment.class);
        shadowOf(a).clickMenuItem(R.id.action_edit_general);
        idle();
        WebView web = (WebView) waitForScreen(a, CONTENT, PaymentAccountCardEditFragment.class).getView();
        waitFor("the processor page", () -> shadowOf(web).getLastLoadData() != null);
        Page done = submit(loadedHtml(web), Map.of("name", "Anna Berg", "number", "5105105105105100",
                "expMonth", "4", "expYear", "2032", "cvv", "321", "zip", "62701"));
        web.loadUrl(done.url);
        shadowOf(web).getWebViewClient().onPageFinished(web, done.url);
        bridge(web, done.answer());
        waitFor("the edited card", () -> card.s("number").equals("5105105105105100"));

        // the edit form closes with the card's screen, and the accounts show the new number
        waitForScreen(a, CONTENT, PaymentAccountsFragment.class);
        // Both conditions hold only when the tile was refreshed: the new digits appear and the old
        // ones are gone.
        waitFor("the new number", () -> text(grid(a)).contains("5100") && !text(grid(a)).contains("1111"));
    }

    @Test
    public void refundsGoToTheChosenDebitCard() {
        // Removing the profile's refund setting means a row appearing later can only be the one
        // this test saved.
        portal.table("refundSetting").removeIf(r -> r.s("profileId").equals("501"));
        BlankActivity a = openAccounts();
        waitFor("the refund button", () -> view(screen(a), R.id.btn_fragment_payment_accounts_refund_account).isShown());
        click(screen(a), R.id.btn_fragment_payment_accounts_refund_account);
        Dialog d = dialog();
        // The option whose text contains 5556 is picked, climbing to its clickable ancestor as in
        // add().
        View option = find(d.getWindow().getDecorView(), v -> v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().contains("5556"));
        assertNotNull(text(d.getWindow().getDecorView()), option);
        while (!option.hasOnClickListeners())
            option = (View) option.getParent();
        option.performClick();
        idle();
        // The positive button saves the choice, and the saved refund setting points at account
        // 8103.
        click(d.getWindow().getDecorView(), R.id.btn_dialog_drop_down_options_positive);
        waitFor("the refund setting", () -> portal.find("refundSetting", "profileId", "501") != null
                && portal.find("refundSetting", "profileId", "501").s("accountId").equals("8103"));
    }

    @Test
    public void refundBankAccountIsSaved() {
        // Removing the profile's refund bank row means the row found later is the new one.
        portal.table("refundBank").removeIf(r -> r.s("profileId").equals("501"));
        BlankActivity a = openAccounts();
        waitFor("the refund bank button", () -> view(screen(a), R.id.btn_fragment_payment_accounts_ach_for_refund_account).isShown());
        click(screen(a), R.id.btn_fragment_payment_accounts_ach_for_refund_account);
        PaymentAccountBankForRefundFragment f = waitForScreen(a, CONTENT, PaymentAccountBankForRefundFragment.class);
        // The country is chosen before the other fields are typed.
        choose((com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown) view(f.getView(), R.id.txt_fragment_payment_accounts_bank_refund_country), "US");
        type(f.getView(), R.id.txt_fragment_payment_accounts_bank_refund_name, "Anna Berg");
        // the US form takes the account number in its IBAN/account field
        type(f.getView(), R.id.txt_fragment_payment_accounts_bank_refund_iban, "4455667788");
        type(f.getView(), R.id.txt_fragment_payment_accounts_bank_routing, "011000015");
        type(f.getView(), R.id.txt_fragment_payment_accounts_bank_refund_addr1, "100 Maple Street");
        type(f.getView(), R.id.txt_fragment_payment_accounts_bank_refund_city, "Springfield");
        type(f.getView(), R.id.txt_fragment_payment_accounts_bank_refund_state, "IL");
        type(f.getView(), R.id.txt_fragment_payment_accounts_bank_refund_zip, "62701");
        click(f.getView(), R.id.btn_fragment_payment_account_bank_save);
        waitFor("the refund account", () -> portal.find("refundBank", "profileId", "501") != null);
        Row b = portal.find("refundBank", "profileId", "501");
        assertEquals("US", b.s("country"));
        assertEquals("Anna Berg", b.s("name"));
        assertEquals("4455667788", b.s("accountNumber"));
    }

    @Test
    public void turnTextToPayOn() {
        // Removing the profile's text-to-pay row means the row found later is the new one.
        portal.table("textToPay").removeIf(r -> r.s("profileId").equals("501"));
        BlankActivity a = openAccounts();
        waitFor("the text-to-pay button", () -> view(screen(a), R.id.btn_fragment_payment_accounts_text_to_pay).isShown());
        click(screen(a), R.id.btn_fragment_payment_accounts_text_to_pay);
        Dialog d = dialog();
        View option = find(d.getWindow().getDecorView(), v -> v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().contains("6789"));
        assertNotNull(text(d.getWindow().getDecorView()), option);
        while (!option.hasOnClickListeners())
            option = (View) option.getParent();
        option.performClick();
        idle();
        // After the account is chosen, the PIN field is the shown EditText in the dialog.
        EditText pin = (EditText) find(d.getWindow().getDecorView(), v -> v instanceof EditText && v.isShown());
        pin.setText("4821");
        idle();
        click(d.getWindow().getDecorView(), R.id.btn_dialog_drop_down_options_positive);
        waitFor("text-to-pay", () -> portal.find("textToPay", "profileId", "501") != null);
        Row t = portal.find("textToPay", "profileId", "501");
        // Text-to-pay is tied to account 8001 as an ACH account with the typed PIN, and sent()
        // finds a text message containing the given pattern.
        assertEquals("8001", t.s("accountId"));
        assertEquals("ACH", t.s("accountType"));
        assertEquals("4821", t.s("pin"));
        assertTrue(sent("2175550111", "(Text-to-pay is on)").length() > 0);
    }

    @Test
    public void getAPayByCashNumber() {
        // Removing the profile's pay-by-cash row means the row found later is the new one.
        portal.table("wips").removeIf(r -> r.s("profileId").equals("501"));
        // a provider whose number is asked for in the app (PayNearMe's comes with the account)
        accountSettings().set("WIPSProvider", "");
        // These flags make the request button appear for this test.
        flag("501", "CanRequestWIPS", "true");
        flag("501", "VoyagerConnectVersion", "10.8");
        BlankActivity a = openAccounts();
        waitFor("the request button", () -> view(screen(a), R.id.btn_fragment_payment_accounts_request_wips).isShown());
        click(screen(a), R.id.btn_fragment_payment_accounts_request_wips);
        waitFor("the number", () -> portal.find("wips", "profileId", "501") != null);
        String number = portal.find("wips", "profileId", "501").s("number");
        // The number is 16 digits, and sent() must return the digits captured by "number (\\d+)"
        // for it to equal the stored number.
        assertEquals(16, number.length());
        assertEquals(number, sent("anna@example.com", "number (\\d+)"));
        // Compared without case so the Done label matches however the dialog shows it.
        waitFor("the confirmation", () -> dialogText().toLowerCase().contains(a.getString(R.string.done).toLowerCase()));
        clickInDialog(a.getString(R.string.done));
        waitFor("the pay-by-cash tile", () -> text(grid(a)).contains(number));
    }

    @Test
    public void linkABankOnTheBankLinkPage() {
        // With bank link on, adding a bank account opens the bank-link fragment instead of the
        // bank form.
        accountSettings().set("IsUsingFinicity", "true");
        BlankActivity a = openAccounts();
        add(a, R.string.payment_account_ach);
        waitForScreen(a, CONTENT, PaymentAccountBankFinicityFragment.class);
        // the bank-link page opens in the browser (a custom tab)
        String[] url = new String[1];
        // getNextStartedActivity hands out each started intent once, so the matching address is
        // kept in the array as soon as it is seen.
        waitFor("the bank-link page", () -> {
            android.content.Intent i = shadowOf(a).getNextStartedActivity();
            if (i != null && i.getData() != null && i.getData().toString().contains("/pay/banklink"))
                url[0] = i.getData().toString();
            return url[0] != null;
        });
        // The bank-link page is fetched and its form submitted directly, as the resident would do
        // in the browser.
        Page form = http(url[0], null);
        Page linked = submit(form.html, Map.of("bank", "Prairie State Bank", "name", "Anna Berg",
                "routing", "071000013", "account", "33445566", "type", "0"));
        assertTrue(linked.html, linked.html.contains("is linked"));

        // back from the browser, the accounts show the linked one
        lastScreen.pause().stop().restart().start().resume();
        idle();
        waitForScreen(a, CONTENT, PaymentAccountsFragment.class);
        waitFor("the linked account", () -> text(grid(a)).contains("5566"));
        assertEquals("Prairie State Bank", account("33445566").s("bankName"));
    }

    @Test
    public void theBankLinkPageStillOpensWhenTheResidentLeftWhileItLoaded() {
        accountSettings().set("IsUsingFinicity", "true");
        // the first request for the bank-link address is slow: it answers when the test lets it
        java.util.concurrent.CountDownLatch slow = new java.util.concurrent.CountDownLatch(1);
        portal.on("GetFinicityUrl", r -> {
            slow.await();
            return "<Finicity><FinicityUrl>" + portal.base() + "/pay/banklink?session=late</FinicityUrl></Finicity>";
        });
        try {
            BlankActivity a = openAccounts();
            add(a, R.string.payment_account_ach);
            waitForScreen(a, CONTENT, PaymentAccountBankFinicityFragment.class);
            // Exactly one request has been sent before the resident leaves.
            waitFor("the request", () -> requests("GetFinicityUrl") == 1);

            // the resident switches to another app while the address loads, and comes back
            lastScreen.pause().stop();
            slow.countDown();
            TestSupport.idleFor(500);
            lastScreen.restart().start().resume();
            waitFor("the bank-link page", () -> {
                android.content.Intent i = shadowOf(a).getNextStartedActivity();
                return i != null && i.getData() != null && i.getData().toString().contains("/pay/banklink");
            });
            // Two requests show that the app asked for the address again after returning instead
            // of using the late answer.
            assertEquals(2, requests("GetFinicityUrl"));
        } finally {
            // Counting down again releases a handler still waiting if the test failed before the
            // first countDown; on a latch already at zero it has no effect.
            slow.countDown();
            stopPortal();
            startPortal();
        }
    }
}
