/*
 * Reviews the property from the drawer through two dialogs. The first dialog rates each category:
 * the test taps every view whose content description is the four-star caption, expects exactly
 * three, and confirms. The second dialog is the one that replaces it; its four form fields are
 * filled in order with title, name, e-mail and text. The test then reads the review row the portal
 * saved for the profile and checks the title, two of the ratings and the profile's submitted flag.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.idleFor;
import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.views.redesign.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import portal.Row;

/** Reviewing the property from the drawer: stars per category, then the review itself. */
@RunWith(RobolectricTestRunner.class)
public class CommunityReviewTest extends CommunityBaseTest {

    @Test
    public void aReviewIsSentWithItsRatings() {
        HomeActivity home = TestSupport.signIn();
        TestSupport.drawer(home, "Review the property");

        // four stars for each category
        waitFor("the categories", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        Dialog categories = ShadowAlertDialog.getLatestAlertDialog();
        String four = home.getString(R.string.property_review_four_star);
        int rated = 0;
        // Every view in the dialog is scanned, and a view without a content description yields the
        // string "null", which never equals the caption.
        for (View v : all(categories.getWindow().getDecorView(), View.class))
            if (four.contentEquals(String.valueOf(v.getContentDescription()))) {
                v.performClick();
                rated++;
            }
        // Three four-star taps means one per category; a fourth category would make this fail.
        assertEquals(3, rated);
        confirm();

        // The review dialog counts as open once the latest alert is no longer the categories
        // dialog.
        waitFor("the review", () -> ShadowAlertDialog.getLatestAlertDialog() != categories);
        Dialog review = ShadowAlertDialog.getLatestAlertDialog();
        List<FormEditText> fields = all(review.getWindow().getDecorView(), FormEditText.class);
        // The fields are filled by position, so their order in the dialog decides which value
        // lands where.
        assertEquals(4, fields.size());
        fields.get(0).getEditText().setText("A quiet, friendly place");
        fields.get(1).getEditText().setText("Anna Berg");
        fields.get(2).getEditText().setText("anna@example.com");
        fields.get(3).getEditText().setText("The staff fix things fast and the pool is lovely.");
        confirm();

        waitFor("the saved review", () -> portal.find("review", "profileId", "501") != null);
        Row saved = portal.find("review", "profileId", "501");
        assertEquals("A quiet, friendly place", saved.s("title"));
        assertEquals("4", saved.s("rating:Staff"));
        assertEquals("4", saved.s("rating:Amenities"));
        // Sending a review must also flag the profile as having submitted one.
        assertEquals("true", portal.find("profile", "id", "501").s("HasSubmittedPropertyReview"));
    }
}
