/*
 * Tests the resident's reservation screens against the test portal. Each test opens the
 * Reservations list from the drawer and picks a seeded reservation by its amenity name. It then
 * acts through menu items, dialogs and buttons, and waits until the portal's rows or its request
 * log show the outcome. When a step starts another activity for a result, the test builds that
 * activity from the captured intent and hands its result back by hand. One test changes a portal
 * row for a moment and restores it in a finally block.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.click;
import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.idleFor;
import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.webkit.WebView;
import android.widget.TextView;

import com.evremex.systems.rentcafe.resident.thompson.controls.IconTileView;
import com.evremex.systems.rentcafe.resident.thompson.controls.ScrollingDateView;
import com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.ConciergeReservationFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.ConciergeReservationNewReviewFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.ConciergeReservationOptionsFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.ConciergeReservationPayChargesFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.ConciergeReservationPayFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.ConciergeReservationsFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PaymentAccountsFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import portal.Row;

/** The resident's reservations: list and view, reschedule, cancel, and pay the open charges. */
@RunWith(RobolectricTestRunner.class)
public class ReservationManageTest extends ConciergeBaseTest {

    /**
     * The reservations list that both list-opening helpers search by row text.
     */
    private static final int LIST = R.id.list_fragment_concierge_reservations;

    /**
     * Goes from the drawer through the list to one reservation's detail screen, waiting for each
     * fragment before the next tap.
     */
    private static BlankActivity openReservation(String amenity) {
        BlankActivity a = openFromDrawer("Reservations");
        waitForScreen(a, ConciergeReservationsFragment.class);
        clickRow(a, LIST, amenity);
        waitForScreen(a, ConciergeReservationFragment.class);
        return a;
    }

    /**
     * Each detail row is an included item, so the label is looked up inside the row's view rather
     * than across the whole activity.
     */
    private static String detail(Activity a, int rowId) {
        return ((TextView) a.findViewById(rowId).findViewById(R.id.lbl_list_item_general_detail)).getText().toString();
    }

    /** Taps the button of the latest dialog that reads the text. */
    private static void tapDialog(String text) {
        // A one-element array so the polling lambda can hand the found button back to the code
        // after the wait.
        View[] b = new View[1];
        waitFor("a dialog with " + text, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // An older dialog may still be the latest one after it was dismissed, so only a
            // showing dialog counts.
            if (d == null || !d.isShowing())
                return false;
            b[0] = shows(d.getWindow().getDecorView(), text);
            // Buttons may show their caption in capitals, so the upper-case form of the text is
            // also accepted.
            if (b[0] == null)
                b[0] = shows(d.getWindow().getDecorView(), text.toUpperCase());
            return b[0] != null;
        });
        b[0].performClick();
        // Gives the click's follow-up work a moment to run before the caller continues.
        idleFor(200);
    }

    @Test
    public void listAndViewReservations() {
        BlankActivity a = openFromDrawer("Reservations");
        waitForScreen(a, ConciergeReservationsFragment.class);
        row(a, LIST, "Clubhouse");
        clickRow(a, LIST, "Tennis court");
        waitForScreen(a, ConciergeReservationFragment.class);
        // The seeded Tennis court reservation has id 3401, which the cancel test also uses.
        assertEquals("3401", detail(a, R.id.btn_fragment_concierge_reservation_reservation_id));
        assertEquals("Tennis court", detail(a, R.id.btn_fragment_concierge_reservation_amenity));
        assertTrue(detail(a, R.id.btn_fragment_concierge_reservation_reservation_notes).contains("Doubles match"));
    }

    @Test
    public void cancelAReservation() {
        BlankActivity a = openReservation("Tennis court");
        menu(a, R.id.action_reservation_cancel);
        // Cancelling first asks for confirmation; its positive button sends the request.
        Button confirm = positive(ShadowDialog.getLatestDialog());
        confirm.performClick();
        // The cancellation reaches the portal on a background thread, so the test polls the row's
        // status.
        waitFor("the cancellation", () -> portal.find("reservation", "id", "3401").s("status").equals("Canceled"));
        assertTrue(!portal.find("reservation", "id", "3401").s("canceledDate").isEmpty());
    }

    @Test
    public void rescheduleAReservation() {
        BlankActivity a = openReservation("Clubhouse");
        menu(a, R.id.action_reservation_edit);
        // The edit action starts a new activity for a result; Robolectric only records it, so the
        // test builds it from that intent.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull(started);
        BlankActivity edit = Robolectric.buildActivity(BlankActivity.class, started.intent).setup().get();
        waitForScreen(edit, ConciergeReservationOptionsFragment.class);
        // The options screen is ready only after the amenity details have been fetched and its
        // title names the amenity.
        waitFor("the amenity", () -> requests("GetResourceDetails").size() > 0
                && String.valueOf(((TextView) edit.findViewById(R.id.lbl_fragment_concierge_reservation_options_duration_title)).getText()).contains("Clubhouse"));
        idleFor(300);
        ScrollingDateView days = edit.findViewById(R.id.sdv_fragment_concierge_reservation_options);
        ((ViewGroup) days.getChildAt(0)).getChildAt(2).performClick();
        click(edit, R.id.btn_fragment_reservation_options_next);
        // The 4:00 slot is 16:00, which matches the hour used for the expected start.
        ReservationReserveTest.pickSlot(edit, "4:00");
        waitForScreen(edit, ConciergeReservationNewReviewFragment.class);
        click(edit, R.id.btn_fragment_concierge_reservation_new_review_reserve);

        Calendar when = ReservationReserveTest.tomorrowAt(16);
        // tomorrowAt(16) plus one day gives the day after tomorrow at 16:00, the date of the cell
        // tapped above.
        when.add(Calendar.DAY_OF_YEAR, 1);
        waitFor("the new time", () -> portal.find("reservation", "id", "3402").s("start").equals(ReservationReserveTest.stamp(when)));
        // Rescheduling goes through CreateReservation carrying the existing ReservationId, and it
        // must be sent exactly once.
        assertEquals(1, requests("CreateReservation").stream().filter(r -> r.get("ReservationId").equals("3402")).count());

        // the confirmation closes the screens and tells the list the reservation changed
        tapDialog(edit.getString(R.string.done));
        assertTrue(edit.isFinishing());
        // The list's reload count is taken before the result is delivered, so only a reload caused
        // by that result passes the wait.
        int lists = requests("ReviewReservations").size();
        // The edit activity's result intent is fed back to the detail activity as the system would
        // deliver it.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        waitForScreen(a, ConciergeReservationsFragment.class);
        waitFor("the list reloaded", () -> requests("ReviewReservations").size() > lists);
    }

    @Test
    public void aReservationIsSignedOnItsAgreementPage() throws Exception {
        BlankActivity a = openReservation("Guest suite");
        TestSupport.websiteSessionIsReady();
        View sign = a.findViewById(R.id.btn_fragment_concierge_reservation_sign);
        assertEquals(View.VISIBLE, sign.getVisibility());
        sign.performClick();
        // Signing opens another activity for a result, built here from the intent the shadow
        // captured.
        BlankActivity signing = Robolectric.buildActivity(BlankActivity.class, shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
        TestSupport.waitForFragment(signing, CONTENT, WebViewFragment.class);
        WebView web = signing.findViewById(R.id.web_fragment_webview);
        String url = portal.base() + "/reservation/sign?signreservationid=3403";
        waitFor("the agreement", () -> url.equals(shadowOf(web).getLastLoadedUrl()));
        // The shadow WebView loads no pages, so the test calls onPageFinished itself to let the
        // app react to the URL.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);

        // the resident taps Sign on the page: its link comes back to the page, and the app closes it
        String html = read(url);
        // Finds the href of the link whose text is Sign in the agreement page the portal serves.
        Matcher link = Pattern.compile("href=\"([^\"]*)\">Sign<").matcher(html);
        assertTrue(html, link.find());
        // The href is HTML-escaped, so &amp; becomes & before it is joined to the portal's base
        // address.
        String signed = portal.base() + link.group(1).replace("&amp;", "&");
        // Requesting the link over HTTP lets the portal record the signature, as the page's own
        // link would.
        read(signed);
        // Reporting the signed URL as finished is what makes the app close the signing screen.
        shadowOf(web).getWebViewClient().onPageFinished(web, signed);
        assertTrue(signing.isFinishing());
        assertTrue(portal.find("reservation", "id", "3403").b("signed"));
    }

    /**
     * Fetches a page straight from the portal over HTTP, outside the WebView, and decodes it as
     * UTF-8.
     */
    private static String read(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** Picks the first account in the account picker the pay screen opened, then pays. */
    private static void payFromFirstAccount(BlankActivity a) {
        click(a, R.id.btn_fragment_concierge_reservation_pay_paying_from);
        waitForScreen(a, PaymentAccountsFragment.class);
        View grid = a.findViewById(R.id.grid_fragment_payment_accounts);
        // The account tiles fill in after a request, so the test polls until one is in the grid.
        waitFor("the accounts", () -> find(grid, IconTileView.class) != null);
        find(grid, IconTileView.class).performClick();
        waitForScreen(a, ConciergeReservationPayFragment.class);
        // The pay button is tapped only once the convenience fee has been fetched and the button
        // is enabled.
        waitFor("the fee", () -> requests("GetReservationConvenienceFee").size() > 0
                && a.findViewById(R.id.btn_fragment_concierge_reservation_pay).isEnabled());
        idleFor(300);
        click(a, R.id.btn_fragment_concierge_reservation_pay);
    }

    @Test
    public void aBalanceOfOnlyADepositCanBePaid() {
        BlankActivity a = openReservation("Guest suite");
        click(a, R.id.btn_fragment_concierge_reservation_pay);
        waitForScreen(a, ConciergeReservationPayFragment.class);
        int before = requests("GetReservationCharges").size();
        // The Math.max(1, before) floor makes the wait need at least one charges request. With
        // before 0 it waits for the first one; with before 2 the condition already holds.
        waitFor("the charges", () -> requests("GetReservationCharges").size() >= Math.max(1, before));
        idleFor(300);
        // When only a deposit is open, the payment section must show and the no-charges label must
        // stay hidden.
        assertEquals(View.VISIBLE, a.findViewById(R.id.section_fragment_concierge_reservation_pay_payment).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.lbl_fragment_concierge_reservations_pay_no_charges).getVisibility());
        payFromFirstAccount(a);
        waitFor("the deposit paid", () -> portal.find("reservationCharge", "id", "3503").b("paid"));
    }

    @Test
    public void payTheOpenChargesOfAReservation() {
        BlankActivity a = openReservation("Clubhouse");
        View pay = a.findViewById(R.id.btn_fragment_concierge_reservation_pay);
        assertEquals(View.VISIBLE, pay.getVisibility());
        click(a, R.id.btn_fragment_concierge_reservation_pay);
        waitForScreen(a, ConciergeReservationPayFragment.class);
        waitFor("the charges", () -> requests("GetReservationCharges").size() > 0);
        payFromFirstAccount(a);

        waitFor("the payment", () -> portal.find("reservationCharge", "id", "3501").b("paid"));
        // One payment covers both open charges of this reservation, so the deposit row must be
        // marked paid and tied to an account as well.
        Row deposit = portal.find("reservationCharge", "id", "3502");
        assertTrue(deposit.b("paid"));
        assertTrue(!deposit.s("accountId").isEmpty());
        assertTrue(requests("PayReservationCharges").stream().anyMatch(r -> r.get("ReservationId").equals("3402")));
    }

    @Test
    public void aFailedRefreshOfTheChargeDetailsKeepsTheRowsShown() {
        BlankActivity a = openReservation("Clubhouse");
        click(a, R.id.btn_fragment_concierge_reservation_pay);
        waitForScreen(a, ConciergeReservationPayFragment.class);
        waitFor("the charges", () -> requests("GetReservationCharges").size() > 0);
        idleFor(300);
        click(a, R.id.btn_fragment_concierge_reservation_pay_payment_details);
        waitForScreen(a, ConciergeReservationPayChargesFragment.class);
        int list = R.id.list_fragment_concierge_reservation_pay_charges;
        row(a, list, "Clubhouse deposit");

        // the portal cannot find the reservation for a moment, so the resident's pull to refresh fails
        Row reservation = portal.find("reservation", "id", "3402");
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout refresh = a.findViewById(R.id.refresh_fragment_concierge_reservation_pay_charges);
        int asked = requests("GetReservationCharges").size();
        // Moving the reservation to profile "0" makes the portal fail to find it for this
        // resident, so the refresh request fails.
        reservation.set("profileId", "0");
        try {
            PaymentBaseTest.pullToRefresh(refresh);
            // The wait needs both a new charges request and the end of the refresh spinner, so the
            // failed reply has been handled.
            waitFor("the failed refresh", () -> requests("GetReservationCharges").size() > asked && !refresh.isRefreshing());
        } finally {
            // The owner is restored even if the wait fails, so later steps see the reservation
            // again.
            reservation.set("profileId", "501");
        }
        // After the failed refresh both rows must still be shown, in order: the reservation
        // charge, then the deposit.
        List<String> shown = rows(a, list);
        assertEquals(shown.toString(), 2, shown.size());
        assertTrue(shown.toString(), shown.get(0).contains("Clubhouse reservation") && shown.get(1).contains("Clubhouse deposit"));
    }
}
