/*
 * Checks that a photo added to a failed item of an unfinished inspection is kept on the phone, can
 * be opened from that item after leaving and returning, and can then be deleted from the photo
 * screen. Navigation comes from the move-in test's helpers, and the photo is picked through the
 * maintenance test's chooser helper. After the delete is confirmed, the test waits for the detail
 * screen to come back and checks that the item has no photos left.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.InspectionDetailFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.InspectionHomeFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PhotoFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.redesign.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** A photo kept on the phone with an unfinished inspection can still be deleted, from its own item. */
@RunWith(RobolectricTestRunner.class)
public class InspectionKeptPhotoTest extends RequestsBaseTest {

    /**
     * The blank activity's fragment container; each screen of the flow is read from the top of it.
     */
    private static final int CONTENT = R.id.container_activity_blank_content;

    /**
     * Goes through item(), so the item's detail section is expanded and bound before the photo
     * strip is looked up; the returned layout has one child per photo shown.
     */
    private static LinearLayout photos(InspectionDetailFragment d, int item) {
        return (LinearLayout) InspectionMoveInTest.item(d, item).findViewById(R.id.container_list_item_inspection_detail_photos);
    }

    @Test
    public void aKeptPhotoIsDeletedFromItsItem() throws Exception {
        HomeActivity start = signInAnna();
        BlankActivity a = InspectionMoveInTest.openInspection(start);
        InspectionDetailFragment kitchen = InspectionMoveInTest.openRoom(a, InspectionMoveInTest.home(a), 0);
        // The item is failed before the photo is added, as in the move-in flow where a failed item
        // takes a note and a photo.
        click(InspectionMoveInTest.item(kitchen, 1), R.id.btn_list_item_inspection_detail_negative);
        click(InspectionMoveInTest.item(kitchen, 1), R.id.btn_list_item_inspection_detail_photos);
        RequestMaintenanceTest.pickPhotoFromOpenChooser(a);
        waitFor("the photo", () -> photos(kitchen, 1).getChildCount() == 1);

        // Leave, come back, and open the kept photo.
        a.onBackPressed();
        // Two back presses are needed because the room's detail screen is still open; idle() lets
        // the activity finish before the inspection is opened again from the same home activity.
        a.onBackPressed();
        idle();
        BlankActivity again = InspectionMoveInTest.openInspection(start);
        InspectionHomeFragment home = InspectionMoveInTest.home(again);
        InspectionDetailFragment kept = InspectionMoveInTest.openRoom(again, home, 0);
        // Exactly one photo after reopening shows it was restored from the phone rather than lost
        // with the activity.
        assertEquals(1, photos(kept, 1).getChildCount());
        photos(kept, 1).getChildAt(0).performClick();
        PhotoFragment photo = waitForScreen(again, CONTENT, PhotoFragment.class);

        // Not yet sent, so it may be deleted.
        RoboMenu menu = new RoboMenu(again);
        // The delete menu is inflated into a hand-built RoboMenu and passed to
        // onPrepareOptionsMenu, so the test can read the fragment's visibility choice for the
        // delete action without a real toolbar.
        again.getMenuInflater().inflate(R.menu.delete, menu);
        photo.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_delete).isVisible());
        photo.onOptionsItemSelected(menu.findItem(R.id.action_delete));
        // The delete action asks for confirmation; without accepting the alert nothing is removed
        // and the detail screen does not return.
        confirmAlert();

        InspectionDetailFragment after = waitForScreen(again, CONTENT, InspectionDetailFragment.class);
        assertEquals(0, photos(after, 1).getChildCount());
    }
}
