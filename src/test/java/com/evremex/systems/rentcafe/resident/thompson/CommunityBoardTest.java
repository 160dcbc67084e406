/*
 * Runs the bulletin board inside CommonActivity, where openBoard signs in and opens it from the
 * drawer. allPosts finds the all-posts tab, the board fragment whose argument_filter_by_resident
 * is false, and waits until its list holds as many rows as visible counts in the portal's bbPost
 * table. row and index find list rows by the text they show. screen returns the fragment in the
 * main content container, so a test can tell which page the board has moved to. The tests then
 * browse, filter, refresh, post, comment and message, checking the rows the portal stores.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.idleFor;
import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.views.CommonActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.PropertyBulletinBoardFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PropertyBulletinBoardMessageFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PropertyBulletinBoardPostFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PropertyBulletinBoardPostNewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import portal.Row;

/** The bulletin board in CommonActivity: browsing, filtering, posting, commenting, messaging. */
@RunWith(RobolectricTestRunner.class)
public class CommunityBoardTest extends CommunityBaseTest {

    private static CommonActivity openBoard() {
        return (CommonActivity) openFromDrawer(TestSupport.signIn(), "Bulletin board");
    }

    /** The list of the "all posts" tab, once loaded with n rows. */
    private static RecyclerView allPosts(CommonActivity board, int n) {
        // Both the fragment and its view are awaited, because a fragment can be attached before
        // its view exists.
        waitFor("the board", () -> allTab(board) != null && allTab(board).getView() != null);
        RecyclerView list = allTab(board).getView().findViewById(R.id.container_fragment_bulletin_board_content);
        waitForRows(list, n);
        return list;
    }

    /** The posts Anna sees: the approved ones and her own. */
    private static int visible() {
        // A post counts when its status is 1 or its userId is "1": with one approved post, one
        // pending post of user 1 and one pending post of another user, the count is 2.
        int n = 0;
        for (Row p : portal.table("bbPost"))
            if (p.i("status") == 1 || p.s("userId").equals("1"))
                n++;
        return n;
    }

    /** The row of the list that shows the text. */
    private static View row(RecyclerView list, String text) {
        // The first row with any text containing the given text wins.
        for (View r : rows(list))
            for (String t : texts(r))
                if (t.contains(text))
                    return r;
        throw new AssertionError("no row with " + text);
    }

    /**
     * Texts are joined through List.toString before the substring test; -1 means no row matched.
     */
    private static int index(List<View> rows, String text) {
        for (int i = 0; i < rows.size(); i++)
            if (texts(rows.get(i)).toString().contains(text))
                return i;
        return -1;
    }

    private static PropertyBulletinBoardFragment allTab(CommonActivity board) {
        for (Fragment f : board.getSupportFragmentManager().getFragments())
            if (f instanceof PropertyBulletinBoardFragment && !f.requireArguments().getBoolean("argument_filter_by_resident"))
                return (PropertyBulletinBoardFragment) f;
        return null;
    }

    private static Fragment screen(CommonActivity board) {
        return board.getSupportFragmentManager().findFragmentById(R.id.container_activity_common_content);
    }

    @Test
    public void theBoardListsApprovedPostsAndFiltersByCategory() {
        CommonActivity board = openBoard();
        RecyclerView list = allPosts(board, visible());
        List<View> rows = rows(list);
        // newest first; the poster's pending post is not shown to others
        int keys = index(rows, "Found a set of keys by the mailboxes.");
        int bike = index(rows, "Selling a city bike, barely used.");
        assertTrue(keys < bike);
        assertContains(texts(rows.get(bike)), "For sale");
        // The pending sofa post belongs to another user, so visible leaves it out and the list
        // must too.
        for (View r : rows)
            assertFalse(texts(r).toString().contains("Sofa for sale"));

        // The sort menu item opens the category drop-down that pick answers.
        shadowOf(board).clickMenuItem(R.id.action_sort);
        pick("For sale");
        // The filter counts as applied once fewer rows remain than the unfiltered count.
        waitFor("the filter", () -> list.getAdapter().getItemCount() < visible());
        for (View r : rows(list))
            assertContains(texts(r), "For sale");

        shadowOf(board).clickMenuItem(R.id.action_sort);
        pick("Lost and found");
        // Only the keys post is in the "Lost and found" category, so exactly one row remains.
        waitForRows(list, 1);
        assertContains(texts(rows(list).get(0)), "Found a set of keys");
    }

    @Test
    public void pullingAgainDuringARefreshKeepsTheBoardOpen() throws Exception {
        CommonActivity board = openBoard();
        RecyclerView list = allPosts(board, visible());
        // The refresh layout of the all-posts tab is the one pulled.
        SwipeRefreshLayout pull = allTab(board).getView().findViewById(R.id.refresh_fragment_bulletin_board_view_container);
        // the second pull replaces the load the first one started
        pullTwice(pull);
        // The test passes once the spinner stops, the activity is still open and the list again
        // holds every visible post.
        waitFor("the reload", () -> !pull.isRefreshing());
        idleFor(300);
        assertFalse(board.isFinishing());
        assertEquals(visible(), list.getAdapter().getItemCount());
    }

    @Test
    public void aNewPostWithAPhotoWaitsForApproval() {
        CommonActivity board = openBoard();
        allPosts(board, visible());
        board.getBottomMenuBar().getActionButton().performClick();
        waitFor("the new post", () -> screen(board) instanceof PropertyBulletinBoardPostNewFragment);
        View form = screen(board).getView();

        // an empty message is refused by the app itself
        int before = portal.table("bbPost").size();
        form.findViewById(R.id.btn_fragment_bulletin_board_new_post_submit).performClick();
        idleFor(300);
        assertEquals(before, portal.table("bbPost").size());
        assertTrue(((FormEditText) form.findViewById(R.id.fet_fragment_bulletin_board_new_post_message)).getTextLayout().getError().length() > 0);

        ((FormEditText) form.findViewById(R.id.fet_fragment_bulletin_board_new_post_message)).getEditText().setText("Moving sale on Sunday, everything must go.");
        form.findViewById(R.id.dd_fragment_property_bulletin_board_new_post_category).performClick();
        pick("For sale");

        // a photo from the album: the picker answers with an image the test supplies
        Uri photo = Uri.parse("content://com.example.photos/sale.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The test registers PNG bytes for the content URI, so the app reads a real image when it
        // opens the returned URI.
        shadowOf(board.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        form.findViewById(R.id.btn_fragment_bulletin_board_new_post_add_image).performClick();
        pick("Album");
        // Choosing "Album" must start an activity for a result; its reply carries the registered
        // URI.
        ShadowActivity.IntentForResult chooser = shadowOf(board).getNextStartedActivityForResult();
        assertNotNull(chooser);
        shadowOf(board).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
        idleFor(300);

        form.findViewById(R.id.btn_fragment_bulletin_board_new_post_submit).performClick();
        waitFor("the post", () -> portal.table("bbPost").size() == before + 1);
        // The new post is appended, so it sits at the old size as its index.
        Row post = portal.table("bbPost").get(before);
        assertEquals("Moving sale on Sunday, everything must go.", post.s("message"));
        // Choosing "For sale" stores category id 6101, and the status is 3 while the post awaits
        // approval.
        assertEquals("6101", post.s("categoryId"));
        assertEquals(3, post.i("status"));
        // The photo is stored as a separate image row linked by the post's id, with non-empty
        // data.
        Row image = portal.find("bbImage", "postId", post.s("id"));
        assertNotNull("the photo was not sent", image);
        assertFalse(image.s("data").isEmpty());

        // the app confirms; back on the board, the post is listed first
        waitFor("the confirmation", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_confirmation_overlay_second) != null);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_confirmation_overlay_second).performClick();
        waitFor("the board", () -> !(screen(board) instanceof PropertyBulletinBoardPostNewFragment));
        // visible counts the user's own post, so the list grows by one, and the new post is first.
        RecyclerView list = allPosts(board, visible());
        assertContains(texts(rows(list).get(0)), "Moving sale on Sunday");
    }

    @Test
    public void aCommentIsAddedToAPostAndARefusedOneIsShown() {
        CommonActivity board = openBoard();
        RecyclerView list = allPosts(board, visible());
        row(list, "Selling a city bike").performClick();
        waitFor("the post", () -> screen(board) instanceof PropertyBulletinBoardPostFragment);
        View post = screen(board).getView();

        // The bottom bar's action button shows the comment box, and a short idle lets it open
        // before typing.
        board.getBottomMenuBar().getActionButton().performClick();
        idleFor(100);
        ((EditText) post.findViewById(R.id.txt_fragment_bulletin_board_post_new_comment)).setText("Is it still for sale?");
        post.findViewById(R.id.btn_fragment_bulletin_board_post_new_comment_send).performClick();
        // Post 6111 starts with one comment, so two rows means this one was stored; it is second
        // and carries userId "1".
        waitFor("the comment", () -> portal.where("bbComment", "postId", "6111").size() == 2);
        assertEquals("Is it still for sale?", portal.where("bbComment", "postId", "6111").get(1).s("message"));
        assertEquals("1", portal.where("bbComment", "postId", "6111").get(1).s("userId"));

        // the moderator takes the post down meanwhile: the portal refuses the next comment
        portal.find("bbPost", "id", "6111").set("status", 2);
        board.getBottomMenuBar().getActionButton().performClick();
        idleFor(100);
        ((EditText) post.findViewById(R.id.txt_fragment_bulletin_board_post_new_comment)).setText("Hello?");
        post.findViewById(R.id.btn_fragment_bulletin_board_post_new_comment_send).performClick();
        waitFor("the refusal", () -> shows(board, "Comments can only be added to approved posts."));
        assertEquals(2, portal.where("bbComment", "postId", "6111").size());
        portal.find("bbPost", "id", "6111").set("status", 1);
    }

    @Test
    public void aMessageGoesToThePoster() {
        CommonActivity board = openBoard();
        RecyclerView list = allPosts(board, visible());
        // The message button is reached through the bound row view from rows, not through a row
        // laid out on screen.
        row(list, "Selling a city bike").findViewById(R.id.btn_view_bulletin_board_post_message).performClick();
        waitFor("the message", () -> screen(board) instanceof PropertyBulletinBoardMessageFragment);
        View form = screen(board).getView();
        ((FormEditText) form.findViewById(R.id.txt_fragment_bulletin_board_message_subject)).getEditText().setText("The bike");
        ((FormEditText) form.findViewById(R.id.txt_fragment_bulletin_board_message_content)).getEditText().setText("Can I see it tonight?");
        form.findViewById(R.id.btn_fragment_bulletin_board_message_send).performClick();
        // The portal records the mail sent to the poster's address; the body must contain the
        // typed text and the sender's full name.
        waitFor("the mail", () -> portal.lastSentTo("ben@example.com") != null);
        Row mail = portal.lastSentTo("ben@example.com");
        assertEquals("The bike", mail.s("subject"));
        assertTrue(mail.s("body").contains("Can I see it tonight?"));
        assertTrue(mail.s("body").contains("Anna Berg"));
    }
}
