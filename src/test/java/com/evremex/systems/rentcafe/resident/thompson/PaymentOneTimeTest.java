/*
 * Robolectric tests of Anna's one-time payment flow, run against the portal the base class starts
 * once for the whole class. Each test resets the seeded ledger and the payment flags, then
 * switches on only what it exercises before signing in. It then opens the pay-once screen from the
 * home menu, picks an amount on step one, picks an account tile, and confirms on the review step.
 * Finally it checks the single pending payment row the portal stored, the paid amounts of the
 * charges and the receipt dialog. The 3-D Secure and wallet tests also play the bank's pages or
 * the wallet's return through the base class helpers.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.TextView;

import com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.thompson.controls.RadioBalanceView;
import com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.PaymentAccountsFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PaymentBalanceFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PaymentMakeOneTimeActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.PaymentMakeOneTimeStepOneFrag;
import com.evremex.systems.rentcafe.resident.thompson.views.PaymentMakeOneTimeStepThreeFrag;
import com.evremex.systems.rentcafe.resident.thompson.views.redesign.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import portal.Row;

/** Paying once: the whole balance by bank, chosen charges by card with its fee, a custom amount, 3-D Secure. */
@RunWith(RobolectricTestRunner.class)
public class PaymentOneTimeTest extends PaymentBaseTest {

    /**
     * Step one, the accounts step and the review step all swap in and out of this one container,
     * so waitForScreen and review both look here.
     */
    private static final int CONTAINER = R.id.activity_payment_make_one_time_container;

    /** Each test starts from Anna's seeded ledger: three open charges, 1,367.50 in all. */
    @Before
    public void freshLedger() {
        // The portal lives for the whole class, so payments made by earlier tests must be undone;
        // each charge goes back to unpaid and the balance is the full 1,367.50 again.
        for (String id : new String[]{"9001", "9002", "9003"})
            portal.find("charge", "id", id).set("paid", "0.00");
        // Leftover pending payments are dropped so that newPayment's check for exactly one pending
        // row holds in every test.
        portal.table("payment").removeIf(r -> r.s("status").equals("pending"));
        // Every option goes back to off, with partial payments allowed. A test that needs an
        // option sets it before openPayOnce, because the sign-in reply carries the profile flags.
        payConfig().set("ShowPaymentChargeSelectInApp", "false");
        flag("501", "Is3DSPaymentSupported", "false");
        payConfig().set("IsMasterpassSupported", "false");
        flag("501", "ShowPaymentPercentage", "false");
        payConfig().set("PartialAllowed", "true");
        flag("501", "ShowPaymentChargeSelect", "false");
    }

    /**
     * Set by openPayOnce or withTheWallet; payOnce and later openMenu calls need the signed-in
     * home screen, for example to open the balance screen after paying.
     */
    private static HomeActivity home;

    private static PaymentMakeOneTimeActivity openPayOnce() {
        home = signInAnna();
        return payOnce();
    }

    /**
     * Opens from the current home screen without signing in again, and returns only once step one
     * is in the container, so callers can act on the amount options at once.
     */
    private static PaymentMakeOneTimeActivity payOnce() {
        PaymentMakeOneTimeActivity a = openMenu(home, "menu_payments_oneTime", PaymentMakeOneTimeActivity.class);
        waitForScreen(a, CONTAINER, PaymentMakeOneTimeStepOneFrag.class);
        return a;
    }

    /**
     * If no view has that id, view fails the test with the resource name.
     */
    private static RadioBalanceView option(PaymentMakeOneTimeActivity a, int id) {
        return (RadioBalanceView) view(a.getWindow().getDecorView(), id);
    }

    /** Step one's Next, then the account tile holding that text, then the review screen. */
    private static void payFrom(PaymentMakeOneTimeActivity a, String accountPiece) {
        click(a, R.id.btn_fragment_payment_make_one_time_select_payment_account);
        PaymentAccountsFragment accounts = waitForScreen(a, CONTAINER, PaymentAccountsFragment.class);
        waitFor("the accounts", () -> text(accounts.getView()).contains(accountPiece));
        tapTile(view(accounts.getView(), R.id.grid_fragment_payment_accounts), accountPiece);
        waitForScreen(a, CONTAINER, PaymentMakeOneTimeStepThreeFrag.class);
    }

    /**
     * The review fragment's visible text; tests use it both as the thing checked and as the
     * failure message.
     */
    private static String review(PaymentMakeOneTimeActivity a) {
        return text(a.getSupportFragmentManager().findFragmentById(CONTAINER).getView());
    }

    /**
     * Fails unless exactly one payment is pending, so a test may make only one payment. This
     * relies on freshLedger having cleared pending rows.
     */
    private static Row newPayment() {
        List<Row> pending = portal.where("payment", "status", "pending");
        assertEquals(1, pending.size());
        return pending.get(0);
    }

    /**
     * The receipt is recognised by a dialog showing the payment's id. dialogText gives "" while no
     * dialog is showing, so the wait simply goes on.
     */
    private static void waitForReceipt(Row payment) {
        waitFor("the receipt", () -> dialogText().contains(payment.s("id")));
    }

    @Test
    public void payWholeBalanceFromBankAccountShowsReceiptAndLowersBalance() {
        PaymentMakeOneTimeActivity a = openPayOnce();
        // Clicking the radio button selects the option, and idle lets the screen react before Next
        // is pressed.
        option(a, R.id.rbv_CurrentBalance).getRadioButton().performClick();
        idle();
        payFrom(a, "6789");
        // The review must show the whole seeded balance, 1,367.50.
        assertTrue(review(a), review(a).contains("1,367.50"));

        click(a, R.id.btn_fragment_payment_make_one_time_confirm_payment);
        // The confirm does not store the payment at once, so the test waits for the portal to hold
        // a pending payment.
        waitFor("the payment", () -> !portal.where("payment", "status", "pending").isEmpty());
        Row payment = newPayment();
        // The bank account ending 6789 is paid by ACH, and no fee is added.
        assertEquals("ACH", payment.s("method"));
        assertEquals("1367.50", payment.s("amount"));
        assertEquals("0.00", payment.s("fee"));
        waitForReceipt(payment);

        // the balance screen now shows nothing owed
        BlankActivity balance = openMenu(home, "menu_payments_balance", BlankActivity.class);
        // The balance screen is a blank activity hosting the balance fragment in its own
        // container.
        PaymentBalanceFragment f = waitForScreen(balance, R.id.container_activity_blank_content, PaymentBalanceFragment.class);
        waitFor("the new balance", () -> ((TextView) view(f.getView(), R.id.lbl_fragment_payment_recent_activity_balance)).getText().toString().contains("$0.00"));
        // Besides the $0.00 balance, the list in this view must be empty.
        assertEquals(0, ((androidx.recyclerview.widget.RecyclerView) view(f.getView(), R.id.recycler_fragment_payment_recent_activity_content)).getAdapter().getItemCount());
    }

    @Test
    public void payChosenChargesByCardAddsTheCardFee() {
        // The in-app charge selection has to be on before sign-in, or the charge-select option is
        // not visible.
        payConfig().set("ShowPaymentChargeSelectInApp", "true");
        PaymentMakeOneTimeActivity a = openPayOnce();
        RadioBalanceView charges = option(a, R.id.rbv_charge_select);
        assertEquals(View.VISIBLE, charges.getVisibility());
        charges.getRadioButton().performClick();
        idle();
        // Parking and Water are picked; together they come to 117.50 (75.00 + 42.50, as the paid
        // amounts below show).
        choose((IconActionDropDown) view(a.getWindow().getDecorView(), R.id.dd_fragment_payment_charge_select), "Parking", "Water");
        // choose leaves the options dialog open, so it is closed here before moving on to the
        // accounts step.
        Dialog picker = dialog();
        picker.dismiss();
        idle();

        payFrom(a, "1111");
        // 2.95% of 117.50
        assertTrue(review(a), review(a).contains("3.47"));
        // The total is the amount plus the fee: 117.50 + 3.47 = 120.97. The fee is 2.95% × 117.50
        // = 3.46625, rounded to 3.47.
        assertTrue(review(a), review(a).contains("120.97"));

        click(a, R.id.btn_fragment_payment_make_one_time_confirm_payment);
        waitFor("the payment", () -> !portal.where("payment", "status", "pending").isEmpty());
        Row payment = newPayment();
        // The card ending 1111 pays by CC. The stored amount leaves out the fee, which is kept in
        // its own field.
        assertEquals("CC", payment.s("method"));
        assertEquals("117.50", payment.s("amount"));
        assertEquals("3.47", payment.s("fee"));
        // Only the chosen charges are paid; charge 9001 was not picked and stays at 0.00.
        assertEquals("0.00", portal.find("charge", "id", "9001").s("paid"));
        assertEquals("75.00", portal.find("charge", "id", "9002").s("paid"));
        assertEquals("42.50", portal.find("charge", "id", "9003").s("paid"));
        waitForReceipt(payment);
    }

    @Test
    public void chosenChargesArePaidWhenOnlyPrepaymentsAreAllowed() {
        // Partial payments are turned off while the profile's charge selection is on; choosing
        // charges must still be possible and must pay exactly their 117.50.
        payConfig().set("PartialAllowed", "false");
        flag("501", "ShowPaymentChargeSelect", "true");
        PaymentMakeOneTimeActivity a = openPayOnce();
        option(a, R.id.rbv_charge_select).getRadioButton().performClick();
        idle();
        choose((IconActionDropDown) view(a.getWindow().getDecorView(), R.id.dd_fragment_payment_charge_select), "Parking", "Water");
        dialog().dismiss();
        idle();

        payFrom(a, "6789");
        assertTrue(review(a), review(a).contains("117.50"));
        click(a, R.id.btn_fragment_payment_make_one_time_confirm_payment);
        waitFor("the payment", () -> !portal.where("payment", "status", "pending").isEmpty());
        assertEquals("117.50", newPayment().s("amount"));
    }

    /**
     * Types into the option's field and presses Done, which is how the field gets validated.
     */
    private static void enterCustom(PaymentMakeOneTimeActivity a, String amount) {
        RadioBalanceView custom = option(a, R.id.rbv_CustomBalance);
        custom.getRadioButton().performClick();
        idle();
        custom.getEditText().setText(amount);
        custom.getEditText().onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    @Test
    public void payCustomAmountFromBankAccount() {
        PaymentMakeOneTimeActivity a = openPayOnce();
        // The typed digits 50000 appear as 500.00 on the review screen and in the stored amount.
        enterCustom(a, "50000");
        payFrom(a, "6789");
        assertTrue(review(a), review(a).contains("500.00"));

        click(a, R.id.btn_fragment_payment_make_one_time_confirm_payment);
        waitFor("the payment", () -> !portal.where("payment", "status", "pending").isEmpty());
        Row payment = newPayment();
        assertEquals("500.00", payment.s("amount"));
        waitForReceipt(payment);
        // The custom amount is spread over the charges. Only the sum of the paid amounts is
        // checked, not how it is split, within 0.001 because they are doubles.
        double paid = 0;
        for (String id : new String[]{"9001", "9002", "9003"})
            paid += portal.find("charge", "id", id).d("paid");
        assertEquals(500.0, paid, 0.001);
    }

    @Test
    public void anAmountOfZeroIsRefused() {
        PaymentMakeOneTimeActivity a = openPayOnce();
        // With an amount of zero, Next must keep step one in the container and show the
        // invalid-amount error, and no payment may be stored.
        enterCustom(a, "0");
        click(a, R.id.btn_fragment_payment_make_one_time_select_payment_account);

        assertTrue(a.getSupportFragmentManager().findFragmentById(CONTAINER) instanceof PaymentMakeOneTimeStepOneFrag);
        TextView error = (TextView) view(a.getWindow().getDecorView(), R.id.lbl_fragment_payment_make_onetime_step_one_error);
        assertEquals(a.getString(R.string.payment_pay_invalid_amount), error.getText().toString());
        assertTrue(portal.where("payment", "status", "pending").isEmpty());
    }

    @Test
    public void cardEnrolledIn3DSecureIsVerifiedByTheBankBeforeThePayment() {
        // With 3-D Secure on, confirming with the card ending 4444 loads the bank's page into the
        // web view instead of paying.
        flag("501", "Is3DSPaymentSupported", "true");
        PaymentMakeOneTimeActivity a = openPayOnce();
        option(a, R.id.rbv_CurrentBalance).getRadioButton().performClick();
        idle();
        payFrom(a, "4444");
        click(a, R.id.btn_fragment_payment_make_one_time_confirm_payment);

        WebView web = (WebView) view(a.getWindow().getDecorView(), R.id.web_activity_payment_make_one_time_payment);
        // The test waits until the web view is visible and has loaded something; until the bank
        // answers, no payment is pending.
        waitFor("the bank's page", () -> web.getVisibility() == View.VISIBLE && shadowOf(web).getLastLoadData() != null);
        assertTrue(portal.where("payment", "status", "pending").isEmpty());

        // the resident's browser: the bank's page, the code it texted, the page it lands on
        Page challenge = submit(loadedHtml(web), Map.of());
        // The bank's challenge texts a code to Anna's number; the regex's group 1 captures its
        // digits.
        String code = sent("2175550111", "code is (\\d+)");
        // Sending the code lands on the processor's closing page, whose address is checked next.
        Page done = submit(challenge.html, Map.of("code", code));
        assertTrue(done.url.contains("mobileresidentcashmanagementpostback.aspx"));
        // When the closing page finishes loading, the app evaluates script on it. The callback
        // gets the answer field's value wrapped in quotes, the way a script's string result comes
        // back.
        shadowOf(web).getWebViewClient().onPageFinished(web, done.url);
        assertNotNull(shadowOf(web).getLastEvaluatedJavascriptCallback());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + done.answer() + "\"");

        waitFor("the payment", () -> !portal.where("payment", "status", "pending").isEmpty());
        Row payment = newPayment();
        assertEquals("1367.50", payment.s("amount"));
        // The card fee is 2.95% × 1,367.50 = 40.34125, stored as 40.34, and the payment is made
        // from account 8102.
        assertEquals("40.34", payment.s("fee"));
        assertEquals("8102", payment.s("accountId"));
        waitForReceipt(payment);
        // Once the payment is made, the web view is no longer visible.
        assertFalse(web.getVisibility() == View.VISIBLE);
    }

    @Test
    public void walletCheckoutRunsThroughTheAppAndEndsUnpaid() {
        withTheWallet(PaymentOneTimeTest::walletCheckout);
    }

    @Test
    public void aWalletCheckoutThatCannotReachTheServerEndsWithAnError() {
        withTheWallet(a -> {
            // The button is fetched while the network is still up, so the accounts step has loaded
            // before the connection is dropped.
            View button = walletButton(a);
            // the phone loses its connection just as the resident starts the wallet checkout
            shadowOf((android.net.ConnectivityManager) a.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

            button.performClick();
            // the failed start ends with an error, not with a loading dialog that cannot be closed
            waitFor("the error", () -> "Something went wrong".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
            // dialog() returns the newest dialog, which must not be left showing after the error.
            assertFalse(dialog().isShowing());
        });
    }

    /** Anna pays once where the card wallet is offered. */
    private static void withTheWallet(java.util.function.Consumer<PaymentMakeOneTimeActivity> checkout) {
        // The wallet is offered only with this config and these version flags, all set before
        // sign-in so that the reply carries them.
        payConfig().set("IsMasterpassSupported", "true");
        flag("501", "VoyagerConnectVersion", "11.2");
        flag("501", "VoyagerVersion", "70");
        home = signInAnna();
        // this build is white-labelled, and white-labelled builds offer no card wallet: the wallet is
        // seen as in the general build (what the QA build's company/property dialog sets)
        int company = com.evremex.systems.rentcafe.resident.thompson.utils.Common.getWhiteLabelCompany();
        com.evremex.systems.rentcafe.resident.thompson.utils.Common.setWhiteLabelCompany(0);
        try {
            checkout.accept(payOnce());
        } finally {
            // The white-label company is static, so it is put back even when the checkout fails;
            // otherwise later tests would run in the wrong build.
            com.evremex.systems.rentcafe.resident.thompson.utils.Common.setWhiteLabelCompany(company);
        }
    }

    /** The wallet's checkout button on the accounts step, for the current balance. */
    private static View walletButton(PaymentMakeOneTimeActivity a) {
        option(a, R.id.rbv_CurrentBalance).getRadioButton().performClick();
        idle();
        click(a, R.id.btn_fragment_payment_make_one_time_select_payment_account);
        PaymentAccountsFragment accounts = waitForScreen(a, CONTAINER, PaymentAccountsFragment.class);
        View wallet = view(accounts.getView(), R.id.section_fragment_payment_accounts_masterpass);
        // The checkout button appears only after the wallet section loads; the wait finds it and
        // the search is then repeated to return it.
        waitFor("the wallet button", () -> find(wallet, v -> v instanceof com.mastercard.commerce.CheckoutButton) != null);
        return find(wallet, v -> v instanceof com.mastercard.commerce.CheckoutButton);
    }

    private static void walletCheckout(PaymentMakeOneTimeActivity a) {
        walletButton(a).performClick();
        // the wallet's checkout comes back to the payment screen (the stand-in wallet never pays)
        android.content.Intent[] back = new android.content.Intent[1];
        // getNextStartedActivity hands over each started intent once, so the lambda stores it in
        // the one-slot array the moment it is not null.
        waitFor("the wallet's answer", () -> (back[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertNotNull(back[0].getStringExtra("TransactionId"));
        // The wallet checkout must have written a Masterpass pay log row and called the
        // HttpPostApplePay path on the portal.
        Row log = portal.find("payLog", "method", "Masterpass");
        assertNotNull("the wallet payment was not started", log);
        assertTrue(portal.log.stream().anyMatch(r -> r.path.endsWith("/HttpPostApplePay")));

        // The wallet's intent is delivered back to the payment screen. The portal then marks the
        // log row cancelled, and no payment is stored and no charge is paid.
        lastScreen.newIntent(back[0]);
        waitFor("the cancel", () -> log.s("status").equals("cancelled"));
        assertTrue(portal.where("payment", "status", "pending").isEmpty());
        assertEquals("0.00", portal.find("charge", "id", "9001").s("paid"));
    }

    @Test
    public void percentageOfTheBalanceIsReadInACommaLocale() {
        flag("501", "ShowPaymentPercentage", "true");
        // The default locale is global to the JVM, so it is saved here and restored in finally.
        java.util.Locale before = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            PaymentMakeOneTimeActivity a = openPayOnce();
            RadioBalanceView percent = option(a, R.id.rbv_percentage);
            assertEquals(View.VISIBLE, percent.getVisibility());
            percent.getRadioButton().performClick();
            idle();
            // 50 percent of 1,367.50 is 683.75. In the German locale the comma is the decimal
            // mark, and the amount must still be read as 683.75.
            percent.getEditText().setText("50");
            percent.getEditText().onEditorAction(EditorInfo.IME_ACTION_DONE);
            idle();
            payFrom(a, "6789");
            click(a, R.id.btn_fragment_payment_make_one_time_confirm_payment);
            waitFor("the payment", () -> !portal.where("payment", "status", "pending").isEmpty());
            assertEquals("683.75", newPayment().s("amount"));
        } finally {
            java.util.Locale.setDefault(before);
        }
    }
}
