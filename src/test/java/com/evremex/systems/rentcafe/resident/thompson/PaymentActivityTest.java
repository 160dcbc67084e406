/*
 * Robolectric tests drive the payment balance and recent-activity screens against the fake portal
 * service held in the inherited portal field. Each test signs in, opens a menu entry, waits for
 * the fragment inside the blank activity's content container, then reads its list and labels. The
 * portal's rows persist between tests, so freshLedger restores them before each one. Tests that
 * install slow or broken request handlers restart the portal in finally, so later tests get the
 * default answers again.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.PaymentBalanceFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PaymentRecentActivityFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portal.Row;

/** The balance with its unpaid charges, and the recent and pending activity. */
@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest extends PaymentBaseTest {

    /**
     * Container in which BlankActivity hosts the opened fragment; every waitForScreen call looks
     * for the fragment here.
     */
    private static final int CONTENT = R.id.container_activity_blank_content;

    @Before
    public void freshLedger() {
        // Marks the three charges unpaid again, undoing the payments made by pay (charge 9002) and
        // by the empty-list test (all three).
        for (String id : new String[]{"9001", "9002", "9003"})
            portal.find("charge", "id", id).set("paid", "0.00");
        // Drops pending payments left by pay and the late fee inserted by the refresh test,
        // because the item counts of 3 and 6 asserted below assume neither exists.
        portal.table("payment").removeIf(r -> r.s("status").equals("pending"));
        portal.table("charge").removeIf(r -> r.s("desc").equals("Late fee"));
    }

    private static String label(PaymentBalanceFragment f) {
        // Returns the balance label as a plain string, so assertions can pass it as their failure
        // message.
        return ((TextView) view(f.getView(), R.id.lbl_fragment_payment_recent_activity_balance)).getText().toString();
    }

    @Test
    public void balanceShowsTheUnpaidCharges() {
        BlankActivity a = openMenu(signInAnna(), "menu_payments_balance", BlankActivity.class);
        PaymentBalanceFragment f = waitForScreen(a, CONTENT, PaymentBalanceFragment.class);
        RecyclerView list = (RecyclerView) view(f.getView(), R.id.recycler_fragment_payment_recent_activity_content);
        // The charges load asynchronously, so the test polls until the adapter holds the three
        // unpaid charges.
        waitFor("the charges", () -> list.getAdapter().getItemCount() == 3);
        assertTrue(label(f), label(f).contains("$1,367.50"));
        // A RecyclerView creates its row views only during layout, so it is measured and laid out
        // at 1080 by 4000 before text reads the rows.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        String rows = text(list);
        assertTrue(rows, rows.contains("Parking") && rows.contains("$75.00") && rows.contains("Water"));
    }

    @Test
    public void pullingToRefreshShowsTheNewBalance() {
        BlankActivity a = openMenu(signInAnna(), "menu_payments_balance", BlankActivity.class);
        PaymentBalanceFragment f = waitForScreen(a, CONTENT, PaymentBalanceFragment.class);
        RecyclerView list = (RecyclerView) view(f.getView(), R.id.recycler_fragment_payment_recent_activity_content);
        waitFor("the charges", () -> list.getAdapter().getItemCount() == 3);

        // the office posts a late fee while the screen is open
        portal.insert("charge", new Row().set("profileId", "501").set("desc", "Late fee").set("amount", "50.00")
                .set("paid", "0.00").set("date", "2026-12-06").set("chargeTypeId", "14").set("seq", "4"));
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) view(f.getView(), R.id.refresh_fragment_payment_recent_activity_container);
        // The refresh must fetch the charges again for the late fee inserted while the screen was
        // open to appear.
        pullToRefresh(refresh);
        waitFor("the late fee", () -> list.getAdapter().getItemCount() == 4);
        // The new total is the previous 1,367.50 plus the 50.00 late fee, which gives 1,417.50.
        assertTrue(label(f), label(f).contains("$1,417.50"));
    }

    @Test
    public void theDateOverTheListComesBackWhenChargesDo() {
        BlankActivity a = openMenu(signInAnna(), "menu_payments_balance", BlankActivity.class);
        PaymentBalanceFragment f = waitForScreen(a, CONTENT, PaymentBalanceFragment.class);
        RecyclerView list = (RecyclerView) view(f.getView(), R.id.recycler_fragment_payment_recent_activity_content);
        TextView date = (TextView) view(f.getView(), R.id.lbl_fragment_payment_recent_activity_date);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) view(f.getView(), R.id.refresh_fragment_payment_recent_activity_container);
        waitFor("the charges", () -> list.getAdapter().getItemCount() == 3);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);

        // everything is paid: the list empties and the date over it goes
        for (String id : new String[]{"9001", "9002", "9003"})
            portal.find("charge", "id", id).set("paid", portal.find("charge", "id", id).s("amount"));
        // Each charge now has paid equal to its amount, so the refresh should return no unpaid
        // charges.
        pullToRefresh(refresh);
        waitFor("the empty list", () -> list.getAdapter().getItemCount() == 0);
        // The list is laid out again after its data changes, as before every read in these tests.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        // With no charges the date label is hidden with GONE, which also frees its space.
        assertEquals(android.view.View.GONE, date.getVisibility());

        // a new month's charges come in
        for (String id : new String[]{"9001", "9002", "9003"})
            portal.find("charge", "id", id).set("paid", "0.00");
        pullToRefresh(refresh);
        waitFor("the charges again", () -> list.getAdapter().getItemCount() == 3);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        // Refilling the charges must bring the label back with text, not just make an empty label
        // visible.
        assertEquals(android.view.View.VISIBLE, date.getVisibility());
        assertFalse(date.getText().toString().isEmpty());
    }

    @Test
    public void aSecondPullDuringARefreshShowsNoErrorAndKeepsTheSpinner() {
        BlankActivity a = openMenu(signInAnna(), "menu_payments_balance", BlankActivity.class);
        PaymentBalanceFragment f = waitForScreen(a, CONTENT, PaymentBalanceFragment.class);
        RecyclerView list = (RecyclerView) view(f.getView(), R.id.recycler_fragment_payment_recent_activity_content);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) view(f.getView(), R.id.refresh_fragment_payment_recent_activity_container);
        waitFor("the charges", () -> list.getAdapter().getItemCount() == 3);

        // the service is slow now: each answer waits until the test lets it go
        java.util.Map<portal.Req, java.util.concurrent.CountDownLatch> answer = new java.util.concurrent.ConcurrentHashMap<>();
        // Each GetUnpaidCharges request blocks on its own latch until the test counts it down or
        // 20 seconds pass. computeIfAbsent keeps one latch per request, so the map size counts the
        // requests the portal has received. The answer carries only a zero prepay.
        portal.on("GetUnpaidCharges", r -> {
            answer.computeIfAbsent(r, k -> new java.util.concurrent.CountDownLatch(1)).await(20, java.util.concurrent.TimeUnit.SECONDS);
            return "<UnpaidCharges><AvailablePrepay>0.00</AvailablePrepay></UnpaidCharges>";
        });
        try {
            pullToRefresh(refresh);
            // The handler has now received the first request, which stays held until its latch is
            // released.
            waitFor("the first refresh", () -> answer.size() == 1);
            portal.Req first = answer.keySet().iterator().next();
            // the resident pulls again before the first refresh is back; the first answer comes
            // back while the second one is still on its way
            pullToRefresh(refresh);
            // The first answer completes while the second request is still held, which checks that
            // a stale answer neither stops the spinner nor shows the general error.
            answer.get(first).countDown();
            waitFor("the second refresh", () -> answer.size() == 2);
            // Idling 500 ms lets the main thread handle the first answer before its effects are
            // checked.
            TestSupport.idleFor(500);
            assertTrue(refresh.isRefreshing());
            // The whole window's text is the failure message, so a failing run shows what the
            // screen displayed.
            assertNull(text(a.getWindow().getDecorView()), find(a.getWindow().getDecorView(), v -> v instanceof TextView
                    && ((TextView) v).getText().toString().equals(a.getString(R.string.err_msg_general))));

            // Releasing every latch lets the second answer arrive, after which the spinner must
            // stop.
            answer.values().forEach(java.util.concurrent.CountDownLatch::countDown);
            waitFor("the second refresh to end", () -> !refresh.isRefreshing());
        } finally {
            // Latches are released again here in case an assertion failed, so handler threads do
            // not wait the full 20 seconds.
            answer.values().forEach(java.util.concurrent.CountDownLatch::countDown);
            // Restarting the portal drops the slow handler, so later tests get normal answers.
            stopPortal();
            startPortal();
        }
    }

    @Test
    public void recentActivityShowsThePendingPayment() {
        // a payment made a moment ago, the way the pay-once screens send it
        Row profile = portal.find("profile", "id", "501");
        // The payment is made before the screen opens, so the first load already includes it as
        // pending.
        String receipt = pay(profile);

        BlankActivity a = openMenu(signInAnna(), "menu_payments_recentActivity", BlankActivity.class);
        PaymentRecentActivityFragment f = waitForScreen(a, CONTENT, PaymentRecentActivityFragment.class);
        RecyclerView list = (RecyclerView) view(f.getView(), R.id.recycler_fragment_payment_recent_activity_content);
        // the ledger (4 charges, 1 payment) and the pending payment
        waitFor("the activity", () -> list.getAdapter().getItemCount() == 6);
        list.measure(0, 0);
        // A taller layout of 8000 gives all six rows room to be created.
        list.layout(0, 0, 1080, 8000);
        String rows = text(list);
        assertTrue(rows, rows.contains("Bank account ending 6789"));
        // The payment amount appears negated, as a credit against the charges.
        assertTrue(rows, rows.contains("-$75.00"));
        assertTrue(rows, rows.contains(a.getString(R.string.payment_recent_pending)));
        assertFalse(receipt.isEmpty());
    }

    @Test
    public void aFailedPendingLoadStillClosesTheLoadingDialog() {
        // an older portal version: the ledger and the pending payments are two requests, and the
        // pending list comes back broken, so its request fails in the app
        flag("501", "VoyagerConnectVersion", "8.0");
        // The answer is XML with unclosed elements, so reading it fails.
        portal.on("GetPendingPayments", r -> "<PendingPayments><PendingTrans>");
        try {
            BlankActivity a = openMenu(signInAnna(), "menu_payments_recentActivity", BlankActivity.class);
            PaymentRecentActivityFragment f = waitForScreen(a, CONTENT, PaymentRecentActivityFragment.class);
            RecyclerView list = (RecyclerView) view(f.getView(), R.id.recycler_fragment_payment_recent_activity_content);
            // Five ledger rows and no pending row show that the ledger still loaded without the
            // pending list.
            waitFor("the ledger", () -> list.getAdapter().getItemCount() == 5);
            // the loading dialog goes away although the pending list could not be read
            waitFor("the loading dialog to close", () -> {
                android.app.Dialog loading = loadingDialog(a);
                // A dialog that was never created counts as closed, as does one no longer showing.
                return loading == null || !loading.isShowing();
            });
        } finally {
            stopPortal();
            startPortal();
        }
    }

    /** The screen's loading dialog (the spinner it shows while a request runs). */
    private static android.app.Dialog loadingDialog(BlankActivity a) {
        try {
            // The dialog is a private field of BlankActivity, so it is read by reflection.
            java.lang.reflect.Field f = BlankActivity.class.getDeclaredField("mLoadingDialog");
            f.setAccessible(true);
            return (android.app.Dialog) f.get(a);
        } catch (ReflectiveOperationException e) {
            // Wrapping the checked exception makes a renamed or missing field fail the test at
            // once.
            throw new IllegalStateException(e);
        }
    }

    /** Posts a bank payment of the parking charge as the pay-once screens do. */
    private static String pay(Row profile) {
        // Sends MakeOneTimeACH straight to the portal: 75 paid against charge 9002 of type 12,
        // with no prepay and no convenience fee.
        Page p = http(portal.url(), "requestType=MakeOneTimeACH&username=anna%40example.com&password=Spring2026%21"
                + "&pmuserexresxrefid=" + profile.s("id") + "&payId=8001&prePayAmount=0&payAmounts=75&payCharges=9002"
                + "&payChargeTypeIds=12&convFee=0&isPP2=0&payTotal=75&emailPayAccount=");
        // The receipt id is taken from the ReceiptId element, and the test fails with the full
        // response if that element is absent.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<ReceiptId>(\\d+)</ReceiptId>").matcher(p.html);
        assertTrue(p.html, m.find());
        // The portal must have recorded the charge as fully paid before the screen opens.
        assertEquals("75.00", portal.find("charge", "id", "9002").s("paid"));
        return m.group(1);
    }
}
