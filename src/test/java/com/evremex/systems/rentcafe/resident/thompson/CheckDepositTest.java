/*
 * Drives the check-deposit screens under Robolectric against the shared in-process portal, then
 * checks the rows and request log the portal keeps. scanCheck carries a resident from the home
 * screen through the instructions screen and the camera activity to the step-two form, and fill
 * types the check's fields there. Each test then submits and answers the dialogs that appear. It
 * reads the resulting deposit and charge rows, or counts requests by type through requests.
 * Because the portal is shared, a test that inserts or edits a row undoes it in a finally block,
 * and the first test's exact deposit count relies on that.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.thompson.classes.CheckImageSingleton;
import com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.CheckScanActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.CheckScanDepositSummaryFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.CheckScanDetailReviewFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.CheckScanInstructionsFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.CheckScanStepTwoFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.redesign.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import portal.Req;
import portal.Row;

/**
 * Anna photographs a check, types what the recognizer could not read, and deposits it; the
 * deposit pays her two oldest charges and shows in the deposit summary and its detail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class CheckDepositTest extends PaymentBaseTest {

    /**
     * Every screen of BlankActivity is a fragment in this container, so waitForScreen looks for
     * each step here.
     */
    private static final int CONTENT = R.id.container_activity_blank_content;

    @Test
    public void depositIsAppliedToTwoChargesAndListed() {
        HomeActivity home = TestSupport.signIn();
        BlankActivity a = scanCheck(home);
        CheckScanStepTwoFragment step = waitForScreen(a, CONTENT, CheckScanStepTwoFragment.class);
        // nothing was recognized: the resident types the check's details
        fill(step, "1325.00");
        click(step.getView(), R.id.btn_fragment_checkscan_step_two_submit);
        // no earlier deposit to compare with: the amount is confirmed
        clickInDialog(a.getString(R.string.yes));
        waitFor("the receipt", () -> dialogText().contains("has been submitted"));

        // Exactly one row is expected, which holds only while the second test removes the deposit
        // it inserts and the zero-amount test sends none.
        List<Row> deposits = portal.where("checkdeposit", "profileId", "501");
        assertEquals(1, deposits.size());
        Row deposit = deposits.get(0);
        assertEquals("1325.00", deposit.s("amount"));
        assertEquals("1042", deposit.s("checkNo"));
        assertEquals("011000015", deposit.s("transit"));
        // The stored front image must match what CheckImageSingleton holds after the two photos,
        // so the upload takes its image from the singleton.
        assertEquals(CheckImageSingleton.getInstance().getFrontImage(), deposit.s("frontImage"));
        // the rent and the parking of December are paid, the water bill is still open
        assertEquals(1250.00, portal.find("charge", "id", "9001").d("paid"), 0.001);
        assertEquals(75.00, portal.find("charge", "id", "9002").d("paid"), 0.001);
        assertEquals(0.00, portal.find("charge", "id", "9003").d("paid"), 0.001);
        // Acknowledging the receipt is what finishes the scanning activity.
        clickInDialog(a.getString(android.R.string.ok));
        assertTrue(a.isFinishing());

        // the deposit summary lists it, and its detail shows the check
        BlankActivity summary = AutopayTest.open(home, "menu_checkscan_check_deposit_summary", CheckScanDepositSummaryFragment.class);
        CheckScanDepositSummaryFragment list = waitForScreen(summary, CONTENT, CheckScanDepositSummaryFragment.class);
        waitFor("the deposit", () -> text(list.getView()).contains("1042"));
        // The list formats the amount with a thousands separator, so "1,325.00" is matched rather
        // than the stored "1325.00".
        assertTrue(text(list.getView()), text(list.getView()).contains("1,325.00"));
        RecyclerView rows = (RecyclerView) view(list.getView(), R.id.recycler_fragment_checkscan_deposit_summary);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.list_item_checkscan_deposit_summary_row_container).performClick();
        idle();
        CheckScanDetailReviewFragment detail = waitForScreen(summary, CONTENT, CheckScanDetailReviewFragment.class);
        waitFor("the check", () -> text(detail.getView()).contains("1042"));
        assertTrue(text(detail.getView()), text(detail.getView()).contains("1,325.00"));
        // The control number exists only on the portal's row, so finding it proves the detail came
        // from the portal and not from the list row.
        assertTrue(text(detail.getView()), text(detail.getView()).contains(deposit.s("ctrlNo")));
        // The detail request must carry the deposit's portal id as CHECKID.
        assertTrue(requests("GetCheckSummary").stream().anyMatch(r -> r.get("CHECKID").equals(deposit.s("id"))));

        // a next check far below that average is questioned, naming the amount typed
        int summaries = requests("GetCheckSummary").size();
        BlankActivity next = scanCheck(home);
        CheckScanStepTwoFragment again = waitForScreen(next, CONTENT, CheckScanStepTwoFragment.class);
        waitFor("the average", () -> requests("GetCheckSummary").size() > summaries);
        // The extra half second lets the summary response be applied before the amount is typed,
        // so submit has an average to compare with.
        TestSupport.idleFor(500);
        fill(again, "400.00");
        click(again.getView(), R.id.btn_fragment_checkscan_step_two_submit);
        // The warning must quote the amount as typed, with a dollar sign.
        assertTrue(dialogText(), dialogText().contains("$400.00"));
        clickInDialog(next.getString(R.string.no));
    }

    @Test
    public void checkDetailLoadsWhenTheAppComesBackMidLoad() {
        // A real JPEG in Base64 gives the detail screen front and back images it can decode.
        Bitmap photo = Bitmap.createBitmap(640, 280, Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        String image = android.util.Base64.encodeToString(jpeg.toByteArray(), android.util.Base64.NO_WRAP);
        // The row is seeded directly in the portal, with check number 2077 for the list and
        // control number R2077 for the detail only.
        Row deposit = portal.insert("checkdeposit", new Row().set("profileId", "501").set("checkNo", "2077").set("amount", "85.00")
                .set("dateReceived", "12/1/2026").set("batchNo", "B2077").set("ctrlNo", "R2077")
                .set("frontImage", image).set("backImage", image));
        try {
            HomeActivity home = TestSupport.signIn();
            BlankActivity summary = AutopayTest.open(home, "menu_checkscan_check_deposit_summary", CheckScanDepositSummaryFragment.class);
            CheckScanDepositSummaryFragment list = waitForScreen(summary, CONTENT, CheckScanDepositSummaryFragment.class);
            waitFor("the deposit", () -> text(list.getView()).contains("2077"));

            // the resident opens the check and leaves the app before its detail has arrived
            synchronized (portal) {
                RecyclerView rows = (RecyclerView) view(list.getView(), R.id.recycler_fragment_checkscan_deposit_summary);
                rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.list_item_checkscan_deposit_summary_row_container).performClick();
                idle();
                // lastScreen is paused and stopped here, then restarted, started and resumed after
                // 300 ms, replaying a leave and a return.
                lastScreen.pause().stop();
            }
            TestSupport.idleFor(300);
            lastScreen.restart().start().resume();

            CheckScanDetailReviewFragment detail = waitForScreen(summary, CONTENT, CheckScanDetailReviewFragment.class);
            // The detail must still fill in after the return; R2077 appears only once the detail
            // response is shown.
            waitFor("the check", () -> text(detail.getView()).contains("R2077"));
        } finally {
            portal.table("checkdeposit").remove(deposit);
        }
    }

    @Test
    public void checkWithoutAnAmountIsNotDeposited() {
        HomeActivity home = TestSupport.signIn();
        BlankActivity a = scanCheck(home);
        CheckScanStepTwoFragment step = waitForScreen(a, CONTENT, CheckScanStepTwoFragment.class);
        // Both counts are taken before submitting, so the asserts below prove that no request went
        // out and no row was added by this submit.
        int before = portal.where("checkdeposit", "profileId", "501").size();
        int sent = requests("AddCheckData").size();
        fill(step, "");
        click(step.getView(), R.id.btn_fragment_checkscan_step_two_submit);

        // a zero amount can only be acknowledged
        assertTrue(dialogText(), dialogText().contains(a.getString(R.string.checkscan_zero_amount)));
        clickInDialog(a.getString(R.string.ok));
        assertEquals(sent, requests("AddCheckData").size());
        assertEquals(before, portal.where("checkdeposit", "profileId", "501").size());
        // The scanning activity stays open after the dialog, so the resident can correct the
        // amount.
        assertFalse(a.isFinishing());
    }

    @Test
    public void propertyThatRefusesDepositsClosesTheScreen() {
        // The flag is stored as the string "true" on the row for property 10, and finally puts
        // "false" back for the other tests of the class.
        Row config = portal.find("checkscanconfig", "propertyId", "10");
        config.set("disallowPayment", "true");
        try {
            HomeActivity home = TestSupport.signIn();
            BlankActivity a = AutopayTest.open(home, "menu_checkscan_scan_checks", CheckScanInstructionsFragment.class);
            waitFor("the refusal", () -> dialogText().contains(a.getString(R.string.checkscan_config_disallow_payments)));
            clickInDialog(a.getString(R.string.ok));
            assertTrue(a.isFinishing());
        } finally {
            config.set("disallowPayment", "false");
        }
    }

    // ---- steps ------------------------------------------------------------------------------

    /** Check deposit → Start → the camera takes the front and the back → the step-two screen. */
    private static BlankActivity scanCheck(HomeActivity home) {
        // Counting GetPayConfig first makes the wait below see this screen's own request, not one
        // made by an earlier test.
        int asked = requests("GetPayConfig").size();
        BlankActivity a = AutopayTest.open(home, "menu_checkscan_scan_checks", CheckScanInstructionsFragment.class);
        CheckScanInstructionsFragment start = waitForScreen(a, CONTENT, CheckScanInstructionsFragment.class);
        waitFor("the deposit settings", () -> requests("GetPayConfig").size() > asked);
        // Idling for half a second of wall-clock time lets the settings response be applied before
        // Start is tapped.
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end)
            idle();
        click(start.getView(), R.id.start_check_scanning_btn);
        Intent scan = TestSupport.nextStarted(a, CheckScanActivity.class);

        // Robolectric records a started activity without launching it, so the camera activity is
        // built by hand from the recorded intent.
        CheckScanActivity camera = Robolectric.buildActivity(CheckScanActivity.class, scan).setup().get();
        // The first photo is the front and the second the back; after both, the activity must
        // finish with RESULT_OK.
        photograph(camera);
        photograph(camera);
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // The camera's result is handed back to the blank activity as if the system had returned
        // it.
        shadowOf(a).receiveResult(scan, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        idle();
        // Step two is reached only after the recognizer request has been logged, so callers wait
        // for that screen next.
        waitFor("the recognizer", () -> !requests("DoCarLar").isEmpty());
        return a;
    }

    /** The camera hands back the photo the resident took. */
    private static void photograph(CheckScanActivity scanner) {
        // The next started intent must be an image-capture request; its result returns a 640×280
        // bitmap in the "data" extra, where a capture intent puts its thumbnail.
        Intent camera = TestSupport.nextStarted(scanner, MediaStore.ACTION_IMAGE_CAPTURE);
        Bitmap photo = Bitmap.createBitmap(640, 280, Bitmap.Config.ARGB_8888);
        shadowOf(scanner).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        idle();
    }

    private static void fill(CheckScanStepTwoFragment step, String amount) {
        type(step.getView(), R.id.check_scanning_step_two_amount_value, amount);
        type(step.getView(), R.id.check_scanning_step_two_checkno_value, "1042");
        type(step.getView(), R.id.check_scanning_step_two_transitno_value, "011000015");
        type(step.getView(), R.id.check_scanning_step_two_account_value, "123456789");
    }

    /**
     * The portal's log is copied under its own lock into a new list, giving a snapshot that
     * callers can filter or count; request types match regardless of letter case.
     */
    private static List<Req> requests(String type) {
        List<Req> out = new java.util.ArrayList<>();
        synchronized (portal.log) {
            for (Req r : portal.log)
                if (r.type.equalsIgnoreCase(type))
                    out.add(r);
        }
        return out;
    }
}
