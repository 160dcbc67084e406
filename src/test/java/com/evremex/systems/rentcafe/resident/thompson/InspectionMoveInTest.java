/*
 * Runs a whole move-in inspection through the UI against the portal's tables, and holds the
 * navigation helpers the other inspection tests reuse. openInspection opens the menu entry, home()
 * waits for the loaded room list, openRoom clicks a room row, and item() returns an expanded item
 * row; each depends on the previous one's screen. The test counts GetPendingInspections requests
 * to show that answers come back from the phone, then reads profile 501's submission, answer and
 * assignment rows to check values, note, photo and signature. It finally inserts a move-out
 * assignment and checks that its form is fetched fresh and submitted.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.controls.SignatureView;
import com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.InspectionDetailFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.InspectionHomeFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.InspectionSignatureFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.InspectionTermsFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.redesign.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import portal.Row;

/**
 * A move-in inspection from the menu: answer the rooms (a fail needs a note and a photo), leave
 * and find the answers kept on the phone, agree to the terms, sign and submit, then view it; a
 * move-out later on the same phone is fetched and submitted.
 */
@RunWith(RobolectricTestRunner.class)
public class InspectionMoveInTest extends RequestsBaseTest {

    /**
     * The blank activity's fragment container; every screen of the inspection is found at the top
     * of it.
     */
    private static final int CONTENT = R.id.container_activity_blank_content;

    static BlankActivity openInspection(HomeActivity home) {
        return openMenu(home, "menu_inspection", BlankActivity.class);
    }

    /** The home list once it shows the rooms. */
    static InspectionHomeFragment home(BlankActivity a) {
        InspectionHomeFragment home = waitForScreen(a, CONTENT, InspectionHomeFragment.class);
        // All four conditions must hold together: the view exists, the content section is visible,
        // the list has its two rooms and the progress bar is gone. A screen still loading
        // therefore never counts as ready.
        waitFor("the rooms", () -> home.getView() != null
                && view(home.getView(), R.id.section_fragment_inspection_home_content).getVisibility() == View.VISIBLE
                && adapter(home.getView(), R.id.list_fragment_inspection_home).getItemCount() == 2
                && view(home.getView(), R.id.progressbar_fragment_inspection_home).getVisibility() != View.VISIBLE);
        return home;
    }

    /** The row view at that position of a list, freshly bound. */
    static View row(View root, int list, int position) {
        RecyclerView rv = (RecyclerView) view(root, list);
        // Forces a layout pass first, because findViewHolderForAdapterPosition returns null for
        // rows that are not laid out, which would make h.itemView throw.
        layOut(rv);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
        return h.itemView;
    }

    static InspectionDetailFragment openRoom(BlankActivity a, InspectionHomeFragment home, int room) {
        row(home.getView(), R.id.list_fragment_inspection_home, room).performClick();
        // Runs the queued click work so the detail fragment transaction has happened before the
        // wait starts.
        idle();
        return waitForScreen(a, CONTENT, InspectionDetailFragment.class);
    }

    static View item(InspectionDetailFragment d, int position) {
        View item = row(d.getView(), R.id.list_fragment_inspection_detail, position);
        View detail = item.findViewById(R.id.section_list_item_inspection_detail_detail);
        // The header is clicked only while the detail section is hidden, so calling item() again
        // on an already expanded row does not click it a second time.
        if (detail.getVisibility() != View.VISIBLE)
            click(item, R.id.section_list_item_inspection_detail_header);
        return item;
    }

    private static String header(InspectionDetailFragment d) {
        return ((TextView) view(d.getView(), R.id.lbl_fragment_inspection_detail_header)).getText().toString();
    }

    @Test
    public void fillsKeepsSignsSubmitsAndViewsAMoveInInspection() throws Exception {
        HomeActivity start = signInAnna();
        BlankActivity a = openInspection(start);
        InspectionHomeFragment home = home(a);

        // Kitchen: walls pass, the sink fails.
        InspectionDetailFragment kitchen = openRoom(a, home, 0);
        assertEquals("Kitchen", header(kitchen));
        click(item(kitchen, 0), R.id.btn_list_item_inspection_detail_positive);
        View sink = item(kitchen, 1);
        // The sink item shows its N/A button; the same check after returning shows the item's
        // state was restored.
        assertEquals(View.VISIBLE, sink.findViewById(R.id.btn_list_item_inspection_detail_na).getVisibility());
        click(sink, R.id.btn_list_item_inspection_detail_negative);

        // A fail without a note and a photo is refused.
        click(kitchen.getView(), R.id.btn_fragment_inspection_detail_next);
        assertEquals(a.getString(R.string.review_information), alertMessage());
        assertEquals("Kitchen", header(kitchen));

        type(item(kitchen, 1), R.id.txt_list_item_inspection_detail_note, "The faucet leaks.");
        click(item(kitchen, 1), R.id.btn_list_item_inspection_detail_photos);
        RequestMaintenanceTest.pickPhotoFromOpenChooser(a);
        // The photo is attached asynchronously, so the test polls until the strip has one child.
        waitFor("the photo", () -> ((LinearLayout) item(kitchen, 1).findViewById(R.id.container_list_item_inspection_detail_photos)).getChildCount() == 1);

        // Bathroom: the shower works; done.
        click(kitchen.getView(), R.id.btn_fragment_inspection_detail_next);
        assertEquals("Bathroom", header(kitchen));
        click(item(kitchen, 0), R.id.btn_list_item_inspection_detail_positive);
        // Next on the last room returns to the home list.
        click(kitchen.getView(), R.id.btn_fragment_inspection_detail_next);
        waitForScreen(a, CONTENT, InspectionHomeFragment.class);

        // Leave and come back: the answers are kept on the phone, the template is not fetched again.
        a.onBackPressed();
        idle();
        // A single back press from the home list finishes the activity.
        assertTrue(a.isFinishing());
        // The fetch count before reopening; the same count afterwards proves the template came
        // from the phone and not from a second request.
        long templates = RequestMaintenanceTest.count("GetPendingInspections");
        BlankActivity a2 = openInspection(start);
        InspectionHomeFragment home2 = home(a2);
        assertEquals(templates, RequestMaintenanceTest.count("GetPendingInspections"));
        InspectionDetailFragment kitchen2 = openRoom(a2, home2, 0);
        View sink2 = item(kitchen2, 1);
        assertEquals(View.VISIBLE, sink2.findViewById(R.id.btn_list_item_inspection_detail_na).getVisibility());
        assertEquals("The faucet leaks.", ((FormEditText) sink2.findViewById(R.id.txt_list_item_inspection_detail_note)).getValue());
        assertEquals(1, ((LinearLayout) sink2.findViewById(R.id.container_list_item_inspection_detail_photos)).getChildCount());
        // Previous from the first room returns to the home list, where submit is found.
        click(kitchen2.getView(), R.id.btn_fragment_inspection_detail_previous);
        waitForScreen(a2, CONTENT, InspectionHomeFragment.class);

        // Terms, signature, submit.
        click(home2.getView(), R.id.btn_fragment_inspection_home_submit);
        InspectionTermsFragment terms = waitForScreen(a2, CONTENT, InspectionTermsFragment.class);
        click(terms.getView(), R.id.btn_fragment_inspection_terms_agree);
        InspectionSignatureFragment signature = waitForScreen(a2, CONTENT, InspectionSignatureFragment.class);
        RequestMaintenanceTest.sign((SignatureView) view(signature.getView(), R.id.signature_fragment_inspection_sign));
        click(signature.getView(), R.id.btn_fragment_inspection_sign_submit);
        // Submission is asynchronous; the wait ends once a submission row exists for profile 501.
        waitFor("the submitted inspection", () -> !portal.where("inspectionSubmission", "profileId", "501").isEmpty());

        Row assignment = portal.find("inspectionAssignment", "profileId", "501");
        Row submission = portal.where("inspectionSubmission", "profileId", "501").get(0);
        // A non-zero inProgressId that equals the submission's inspectionId ties the kept
        // in-progress inspection to the submission.
        assertNotEquals(0L, assignment.l("inProgressId"));
        assertEquals(assignment.s("inProgressId"), submission.s("inspectionId"));
        List<Row> answers = portal.where("inspectionAnswer", "submissionId", submission.s("id"));
        // Three answers: the two kitchen items and the one bathroom item.
        assertEquals(3, answers.size());
        // The answer for detailId 8112 carries value "0", the sink's note and a non-empty
        // attachment list, so it is the failed sink.
        Row failed = answers.stream().filter(r -> r.s("detailId").equals("8112")).findFirst().get();
        assertEquals("0", failed.s("value"));
        assertEquals("The faucet leaks.", failed.s("notes"));
        assertFalse(failed.s("attachmentIds").isEmpty());
        assertFalse(submission.s("signatureIds").isEmpty());

        // View the submitted inspection with its photo.
        BlankActivity a3 = openInspection(start);
        InspectionHomeFragment home3 = home(a3);
        // After submission the past inspection is requested with inspectionType "0" here, where
        // the move-out test expects "1", and the submit button is relabelled for reviewing the
        // signature.
        assertEquals("0", RequestMaintenanceTest.last("GetPastInspections").get("inspectionType"));
        assertEquals(a3.getString(R.string.inspection_review_signature),
                ((Button) view(home3.getView(), R.id.btn_fragment_inspection_home_submit)).getText().toString());
        InspectionDetailFragment kitchen3 = openRoom(a3, home3, 0);
        View sink3 = item(kitchen3, 1);
        assertEquals(1, ((LinearLayout) sink3.findViewById(R.id.container_list_item_inspection_detail_photos)).getChildCount());
        assertEquals("The faucet leaks.", ((FormEditText) sink3.findViewById(R.id.txt_list_item_inspection_detail_note)).getValue());

        // Later a move-out, on the same phone: its form is fetched, not the move-in kept from viewing it.
        portal.insert("inspectionAssignment", new Row().set("profileId", "501").set("formId", "8101")
                .set("type", "MoveOut").set("inProgressId", "0").set("submissionId", ""));
        BlankActivity a4 = openInspection(start);
        InspectionHomeFragment home4 = home(a4);
        // Exactly one more template fetch shows the move-out form was requested rather than the
        // move-in form kept from viewing it.
        assertEquals(templates + 1, RequestMaintenanceTest.count("GetPendingInspections"));
        InspectionDetailFragment kitchen4 = openRoom(a4, home4, 0);
        // All three items are passed, two in the kitchen and one in the bathroom, so no note or
        // photo is required before submitting.
        click(item(kitchen4, 0), R.id.btn_list_item_inspection_detail_positive);
        click(item(kitchen4, 1), R.id.btn_list_item_inspection_detail_positive);
        click(kitchen4.getView(), R.id.btn_fragment_inspection_detail_next);
        click(item(kitchen4, 0), R.id.btn_list_item_inspection_detail_positive);
        click(kitchen4.getView(), R.id.btn_fragment_inspection_detail_next);
        waitForScreen(a4, CONTENT, InspectionHomeFragment.class);
        click(home4.getView(), R.id.btn_fragment_inspection_home_submit);
        click(waitForScreen(a4, CONTENT, InspectionTermsFragment.class).getView(), R.id.btn_fragment_inspection_terms_agree);
        InspectionSignatureFragment signature4 = waitForScreen(a4, CONTENT, InspectionSignatureFragment.class);
        RequestMaintenanceTest.sign((SignatureView) view(signature4.getView(), R.id.signature_fragment_inspection_sign));
        click(signature4.getView(), R.id.btn_fragment_inspection_sign_submit);
        // The earlier move-in submission still exists for this profile, so the wait looks for any
        // row of type MoveOut instead of the first one.
        waitFor("the submitted move-out", () -> portal.where("inspectionSubmission", "profileId", "501").stream()
                .anyMatch(r -> r.s("type").equals("MoveOut")));
    }
}
