/*
 * Drives the amenity reservation screens under Robolectric, then checks what the portal stored.
 * openOptions brings each test from the drawer to the amenity's options, with a guest count typed
 * in and tomorrow chosen. The test then moves on through the time screen, and for a paid amenity
 * through the questions and payment screens, before reserving. tomorrowAt and stamp build start
 * and end times in the text form the portal rows hold. reservationAt finds the resident's row by
 * amenity id and exact start text. Two tests insert a conflicting row first, so the app meets an
 * existing stay or an hour that is already booked.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.click;
import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.idleFor;
import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconTileView;
import com.evremex.systems.rentcafe.resident.thompson.controls.ScrollingDateView;
import com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.ConciergeReservationNewPaymentFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.ConciergeReservationNewReviewFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.ConciergeReservationOptionsFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.ConciergeReservationQuestionsFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.ConciergeReservationStepOneFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.ConciergeReservationTimeFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PaymentAccountsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import portal.Row;

/** Reserving an amenity: a free one for a time slot, a slot taken meanwhile, and a paid one with a questionnaire. */
@RunWith(RobolectricTestRunner.class)
public class ReservationReserveTest extends ConciergeBaseTest {

    /** From the drawer to the options of the amenity, with tomorrow picked in the date strip. */
    static BlankActivity openOptions(String amenity, int guests) {
        BlankActivity a = openFromDrawer("Reserve an amenity");
        waitForScreen(a, ConciergeReservationStepOneFragment.class);
        clickRow(a, R.id.recycler_fragment_reservation_step_one_amenities, amenity);
        waitForScreen(a, ConciergeReservationOptionsFragment.class);
        // The fields are set only once the details request has gone out and the title names this
        // amenity, so the values below land on the loaded screen.
        waitFor("the amenity", () -> requests("GetResourceDetails").size() > 0
                && String.valueOf(((android.widget.TextView) a.findViewById(R.id.lbl_fragment_concierge_reservation_options_duration_title)).getText()).contains(amenity));
        idleFor(300);
        ((android.widget.TextView) a.findViewById(R.id.txt_fragment_concierge_reservation_options_guests)).setText(String.valueOf(guests));
        ScrollingDateView days = a.findViewById(R.id.sdv_fragment_concierge_reservation_options);
        ((ViewGroup) days.getChildAt(0)).getChildAt(1).performClick();
        idleFor(100);
        return a;
    }

    /** Taps the time slot that starts at the hour (e.g. "10:00"). */
    static void pickSlot(BlankActivity a, String start) {
        waitForScreen(a, ConciergeReservationTimeFragment.class);
        clickRow(a, R.id.recycler_fragment_reservation_step_two_view, start);
    }

    static Calendar tomorrowAt(int hour) {
        // The hour is set with zero minutes; seconds and milliseconds stay as they are, which does
        // not matter because stamp drops them.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, 1);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        return c;
    }

    static String stamp(Calendar c) {
        // Minute precision in a fixed US locale keeps the digits and separators the same whatever
        // the default locale is, so the equals comparisons with stored start and end text hold.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).format(c.getTime());
    }

    static Row reservationAt(String amenityId, Calendar start) {
        // Only rows of profile 501, the resident these tests act as, count; rows inserted for the
        // other resident use 502. The first match by exact start text is returned, or null when
        // there is none.
        for (Row r : portal.where("reservation", "amenityId", amenityId))
            if (r.s("start").equals(stamp(start)) && r.s("profileId").equals("501"))
                return r;
        return null;
    }

    @Test
    public void reserveAFreeAmenityForATimeSlot() {
        BlankActivity a = openOptions("Tennis court", 2);
        click(a, R.id.btn_fragment_reservation_options_next);
        pickSlot(a, "10:00");
        waitForScreen(a, ConciergeReservationNewReviewFragment.class);
        click(a, R.id.btn_fragment_concierge_reservation_new_review_reserve);

        waitFor("the reservation", () -> reservationAt("3102", tomorrowAt(10)) != null);
        Row r = reservationAt("3102", tomorrowAt(10));
        assertEquals("Approved", r.s("status"));
        // The 10:00 slot ends at tomorrowAt(11), so a slot on this court spans one hour.
        assertEquals(stamp(tomorrowAt(11)), r.s("end"));
        assertEquals(2, r.i("guests"));
        // A free amenity leaves no charge rows against the reservation id.
        assertTrue(portal.where("reservationCharge", "reservationId", r.s("id")).isEmpty());
    }

    @Test
    public void reserveADailyAmenityFromCheckInToCheckOut() {
        BlankActivity a = openOptions("Guest apartment", 2);
        click(a, R.id.btn_fragment_reservation_options_next);
        waitForScreen(a, ConciergeReservationTimeFragment.class);
        // no time slots: the stay runs from the check-in on the day to the check-out
        View next = a.findViewById(R.id.btn_fragment_reservation_step_two_next);
        waitFor("the stay", () -> next.getVisibility() == View.VISIBLE);
        // The label ends with 03:00 PM, which is why the stored start is looked up as
        // tomorrowAt(15).
        assertTrue(((TextView) a.findViewById(R.id.lbl_fragment_reservation_step_two_check_in)).getText().toString().endsWith("03:00 PM"));
        click(a, R.id.btn_fragment_reservation_step_two_next);
        waitForScreen(a, ConciergeReservationNewReviewFragment.class);
        click(a, R.id.btn_fragment_concierge_reservation_new_review_reserve);

        waitFor("the reservation", () -> reservationAt("3104", tomorrowAt(15)) != null);
        Row r = reservationAt("3104", tomorrowAt(15));
        Calendar checkOut = tomorrowAt(11);
        // Check-out is 11:00 on the day after check-in: tomorrowAt(11) moved forward one day,
        // giving a stay from 15:00 tomorrow to 11:00 the day after.
        checkOut.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(stamp(checkOut), r.s("end"));
        assertEquals("Approved", r.s("status"));
    }

    @Test
    public void aStayInsideAnApprovedStayIsRefusedWithWords() {
        // Anna already holds the guest apartment for 2 days from in 3 days' check-in
        Calendar in3 = tomorrowAt(15), out5 = tomorrowAt(11);
        // in3 becomes today plus three days at 15:00, and out5 today plus five days at 11:00: the
        // bounds of the existing approved stay.
        in3.add(Calendar.DAY_OF_YEAR, 2);
        out5.add(Calendar.DAY_OF_YEAR, 4);
        portal.insert("reservation", new Row().set("profileId", "501").set("amenityId", "3104")
                .set("start", stamp(in3)).set("end", stamp(out5)).set("status", "Approved")
                .set("created", stamp(Calendar.getInstance())).set("cost", "0.00").set("deposit", "0.00"));
        BlankActivity a = openOptions("Guest apartment", 2);
        ScrollingDateView days = a.findViewById(R.id.sdv_fragment_concierge_reservation_options);
        ((ViewGroup) days.getChildAt(0)).getChildAt(4).performClick();
        idleFor(100);
        click(a, R.id.btn_fragment_reservation_options_next);
        waitForScreen(a, ConciergeReservationTimeFragment.class);
        TextView none = a.findViewById(R.id.lbl_fragment_concierge_reservation_step_two_no_time);
        waitFor("the refusal", () -> none.getVisibility() == View.VISIBLE);
        assertEquals("There are no available times for this date.", none.getText().toString());
        // With no stay available, the next button stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.btn_fragment_reservation_step_two_next).getVisibility());
    }

    @Test
    public void tooManyGuestsAreRefusedWithTheReason() {
        BlankActivity a = openOptions("Tennis court", 5);
        click(a, R.id.btn_fragment_reservation_options_next);
        waitForScreen(a, ConciergeReservationTimeFragment.class);
        waitFor("the refusal", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Reservation is denied due to the maximum occupancy limit") != null);
        // Behind the refusal dialog the slot list is empty, so no time can be picked.
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.recycler_fragment_reservation_step_two_view)).getAdapter().getItemCount());
    }

    @Test
    public void aSlotTakenMeanwhileIsRefused() {
        BlankActivity a = openOptions("Tennis court", 1);
        click(a, R.id.btn_fragment_reservation_options_next);
        // The slot labelled 2:00 is the 14:00 hour, which is why the inserted row and the lookups
        // use tomorrowAt(14).
        pickSlot(a, "2:00");
        waitForScreen(a, ConciergeReservationNewReviewFragment.class);
        // Ben books the same court for the same hour before Anna confirms
        portal.insert("reservation", new Row().set("profileId", "502").set("amenityId", "3102")
                .set("start", stamp(tomorrowAt(14))).set("end", stamp(tomorrowAt(15))).set("status", "Approved")
                .set("created", stamp(Calendar.getInstance())).set("cost", "0.00").set("deposit", "0.00"));
        // Counting CreateReservation requests before the tap lets the wait below see exactly the
        // request this tap sends, even though the hour is now taken.
        int before = requests("CreateReservation").size();
        click(a, R.id.btn_fragment_concierge_reservation_new_review_reserve);

        waitFor("the answer", () -> requests("CreateReservation").size() == before + 1);
        // The extra idle lets the app handle the answer before the portal is inspected.
        idleFor(500);
        assertNull(reservationAt("3102", tomorrowAt(14)));
        // Exactly one reservation in the whole portal starts at that hour: the inserted one, with
        // no second row from this booking.
        assertEquals(1, portal.where("reservation", "start", stamp(tomorrowAt(14))).size());
    }

    @Test
    public void reserveAndPayAPaidAmenityWithAQuestionnaire() {
        BlankActivity a = openOptions("Clubhouse", 12);
        click(a, R.id.btn_fragment_reservation_options_next);
        waitForScreen(a, ConciergeReservationQuestionsFragment.class);
        LinearLayout questions = a.findViewById(R.id.container_fragment_concierge_reservation_questions);
        waitFor("the questions", () -> questions.getChildCount() == 2);
        // Of the two questions, the drop-down is answered No and the text field gets Book club;
        // the drop-down answer is checked in the sent request at the end.
        choose(find(questions, IconActionDropDown.class), "No");
        find(questions, FormEditText.class).getEditText().setText("Book club");
        click(a, R.id.btn_fragment_reservation_questions_next);

        pickSlot(a, "11:00");
        waitForScreen(a, ConciergeReservationNewPaymentFragment.class);
        // Paying from opens the accounts screen, and tapping the first tile returns to the payment
        // screen with that account picked.
        click(a, R.id.btn_fragment_concierge_reservation_new_payment_paying_from);
        waitForScreen(a, PaymentAccountsFragment.class);
        View grid = a.findViewById(R.id.grid_fragment_payment_accounts);
        waitFor("the accounts", () -> find(grid, IconTileView.class) != null);
        find(grid, IconTileView.class).performClick();
        waitForScreen(a, ConciergeReservationNewPaymentFragment.class);
        // Pay is tapped only after the convenience fee has been requested and the button is
        // enabled.
        waitFor("the fee", () -> requests("GetReservationConvenienceFee").size() > 0
                && a.findViewById(R.id.btn_fragment_concierge_reservation_new_payment_pay).isEnabled());
        idleFor(300);
        click(a, R.id.btn_fragment_concierge_reservation_new_payment_pay);

        waitFor("the reservation", () -> reservationAt("3101", tomorrowAt(11)) != null);
        Row r = reservationAt("3101", tomorrowAt(11));
        // A paid booking is stored as Confirmed rather than Approved like the free ones, at a cost
        // of 25.00.
        assertEquals("Confirmed", r.s("status"));
        assertEquals("25.00", r.s("cost"));
        assertEquals(12, r.i("guests"));
        List<Row> charges = portal.where("reservationCharge", "reservationId", r.s("id"));
        // Two charge rows are expected, each marked paid and tied to a non-empty account id.
        assertEquals(2, charges.size());
        for (Row c : charges) {
            assertTrue(c.b("paid"));
            assertNotNull(c.get("accountId"));
            assertTrue(!c.s("accountId").isEmpty());
        }
        // The last CreateReservation request carries the drop-down answer under the key
        // Question_3211.
        assertEquals("No", requests("CreateReservation").get(requests("CreateReservation").size() - 1).get("Question_3211"));
    }
}
