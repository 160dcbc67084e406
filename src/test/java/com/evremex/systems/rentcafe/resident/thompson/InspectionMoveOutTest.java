/*
 * Seeds profile 501 with a move-out inspection that is already submitted, then checks that the app
 * asks for past inspections as move-outs, shows the move-out title, and shows the photo on the
 * failed sink item. The seed helper must run before sign-in so that the first load sees these
 * rows. The same home-list readiness wait as in the move-in test is inlined here.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.InspectionDetailFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.InspectionHomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portal.Row;

/** A submitted move-out inspection is fetched as a move-out one and shown with its photo. */
@RunWith(RobolectricTestRunner.class)
public class InspectionMoveOutTest extends RequestsBaseTest {

    /**
     * The blank activity's fragment container where the inspection screens appear.
     */
    private static final int CONTENT = R.id.container_activity_blank_content;

    /** Anna's inspection is a move-out one, already submitted with a photo on the failed sink. */
    private static void submittedMoveOut() {
        // Two attachment rows with the same image data but different objectTypes; the id that each
        // insert returns is read through s("id") so the submission and the answers can refer to
        // them.
        Row photo = portal.insert("inspectionAttachment", new Row().set("profileId", "501").set("objectType", 1339)
                .set("data", RequestMaintenanceTest.PNG));
        Row signature = portal.insert("inspectionAttachment", new Row().set("profileId", "501").set("objectType", 1340)
                .set("data", RequestMaintenanceTest.PNG));
        // The submission names the second attachment in signatureIds, which gives it a signature
        // as a real submission would have.
        Row s = portal.insert("inspectionSubmission", new Row().set("profileId", "501").set("formId", "8101")
                .set("inspectionId", "8199").set("type", "MoveOut").set("objectType", "1").set("objectId", "7001")
                .set("signatureIds", signature.s("id")).set("dateSubmitted", "11/30/2026 4:15:00 PM"));
        // Value "1" marks a passing answer and "0" the failed sink, which alone carries a note and
        // the photo's id in attachmentIds.
        portal.insert("inspectionAnswer", new Row().set("submissionId", s.s("id")).set("detailId", "8111").set("value", "1"));
        portal.insert("inspectionAnswer", new Row().set("submissionId", s.s("id")).set("detailId", "8112").set("value", "0")
                .set("notes", "The sink is cracked.").set("attachmentIds", photo.s("id")));
        portal.insert("inspectionAnswer", new Row().set("submissionId", s.s("id")).set("detailId", "8121").set("value", "1"));
        // The existing assignment is switched to MoveOut and pointed at the new submission;
        // without this the app would still see a pending move-in.
        portal.find("inspectionAssignment", "profileId", "501").set("type", "MoveOut").set("submissionId", s.s("id"));
    }

    @Test
    public void viewsASubmittedMoveOutInspection() {
        submittedMoveOut();
        BlankActivity a = openMenu(signInAnna(), "menu_inspection", BlankActivity.class);
        InspectionHomeFragment home = waitForScreen(a, CONTENT, InspectionHomeFragment.class);
        waitFor("the rooms", () -> home.getView() != null
                && view(home.getView(), R.id.section_fragment_inspection_home_content).getVisibility() == View.VISIBLE
                && adapter(home.getView(), R.id.list_fragment_inspection_home).getItemCount() == 2
                && view(home.getView(), R.id.progressbar_fragment_inspection_home).getVisibility() != View.VISIBLE);
        // "1" is the value the move-in test sees as "0", so the past-inspection request carries
        // the move-out type.
        assertEquals("1", RequestMaintenanceTest.last("GetPastInspections").get("inspectionType"));
        assertEquals(a.getString(R.string.inspection_title_move_out),
                ((TextView) view(home.getView(), R.id.lbl_fragment_inspection_home_header)).getText().toString());

        RecyclerView rooms = (RecyclerView) view(home.getView(), R.id.list_fragment_inspection_home);
        // A layout pass is needed before findViewHolderForAdapterPosition can return the row's
        // holder.
        layOut(rooms);
        rooms.findViewHolderForAdapterPosition(0).itemView.performClick();
        InspectionDetailFragment kitchen = waitForScreen(a, CONTENT, InspectionDetailFragment.class);
        RecyclerView items = (RecyclerView) view(kitchen.getView(), R.id.list_fragment_inspection_detail);
        layOut(items);
        // Position 1 is the sink, the second kitchen item, whose seeded answer holds the one
        // photo.
        View sink = items.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(1, ((LinearLayout) sink.findViewById(R.id.container_list_item_inspection_detail_photos)).getChildCount());
    }
}
