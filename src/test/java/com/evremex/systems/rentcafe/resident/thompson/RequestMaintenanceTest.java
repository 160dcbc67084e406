/*
 * Robolectric tests of maintenance requests against the test portal: creating one with a photo, a
 * voice memo and a custom field, the recommendation flow with its failures, the open and all
 * lists, viewing, follow-ups, signing and rating. Each flow opens a screen from the drawer menu
 * into a CommonActivity whose CONTENT container holds the current fragment, acts on its views and
 * then checks the rows and requests the portal recorded. The static helpers near the top hold the
 * shared steps and are package-visible, and RequestLeasingOfficeTest calls newRequestForm from
 * here. Tests that turn on a property flag or a failing handler undo it in finally, the latter by
 * restarting the portal.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.thompson.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.controls.SignatureView;
import com.evremex.systems.rentcafe.resident.thompson.views.CommonActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.RequestFollowUpFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.RequestListFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.RequestNewFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.RequestNewStep1Fragment;
import com.evremex.systems.rentcafe.resident.thompson.views.RequestNewStep2Fragment;
import com.evremex.systems.rentcafe.resident.thompson.views.RequestRecorderView;
import com.evremex.systems.rentcafe.resident.thompson.views.RequestRecordingView;
import com.evremex.systems.rentcafe.resident.thompson.views.RequestSignatureFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.RequestViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import portal.Req;
import portal.Row;

/** Maintenance requests: create (photo, voice memo), the recommendation flow, lists, view, follow-up, sign and rate. */
@RunWith(RobolectricTestRunner.class)
public class RequestMaintenanceTest extends RequestsBaseTest {

    /**
     * Package-visible so other request tests look up fragments in the same container.
     */
    static final int CONTENT = R.id.container_activity_common_content;
    /**
     * Base64 text that pickPhotoFromOpenChooser decodes and writes out as the picture the gallery
     * hands back.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    // ---- shared steps -----------------------------------------------------------------------

    /** Waits until the new-request form has its look-up lists. */
    static View newRequestForm(CommonActivity a) {
        // The category drop-down gets its options only when the look-up lists have arrived, so a
        // non-empty option list means the form is ready to fill.
        RequestNewFragment f = waitForScreen(a, CONTENT, RequestNewFragment.class);
        waitFor("the look-up lists", () -> !((com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown)
                view(f.getView(), R.id.dd_fragment_maintenance_request_category)).getOptions().isEmpty());
        return f.getView();
    }

    /** Answers "OK to enter" when the form asks. */
    static void okToEnter(View form) {
        // The OK-to-enter choice is shown only for some properties, so it is answered only when
        // visible, with the app's own "yes" string so it matches the localized option.
        View ok = view(form, R.id.dd_fragment_request_new_ok_to_enter);
        if (ok.getVisibility() == View.VISIBLE)
            choose(form, R.id.dd_fragment_request_new_ok_to_enter, RuntimeEnvironment.getApplication().getString(R.string.yes));
    }

    /** The gallery hands back a picture the test wrote, as the user picks it. */
    static void pickPhoto(Activity a, View form, int addButton) throws IOException {
        click(form, addButton);
        pickPhotoFromOpenChooser(a);
    }

    /** Picks "Album" in the open camera/album choice and hands back the picture. */
    static void pickPhotoFromOpenChooser(Activity a) throws IOException {
        // Choosing "Album" makes the app start the gallery for a result.
        pickOption(RuntimeEnvironment.getApplication().getString(R.string.album));
        // The intent the app started for a result; null means no gallery was opened.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull("the gallery was not opened", request);
        File picture = new File(a.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(Base64.decode(PNG, Base64.DEFAULT));
        }
        // The result is delivered to the intent the app sent, with the written file's Uri as data,
        // just as a gallery answers.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
    }

    /** A finger stroke over the signature pad. */
    static void sign(SignatureView pad) {
        // One stroke: down at (10,10), a move to (60,40) 10 ms later and up at (120,50) 20 ms
        // after the start, all sharing the down time t.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 120, 50, 0));
        idle();
    }

    static long count(String requestType) {
        // Locks portal.log while streaming it, so the scan does not overlap other code holding the
        // same lock.
        synchronized (portal.log) {
            // The match ignores case, so "getworkorders" and "GetWorkOrders" count alike.
            return portal.log.stream().filter(r -> r.type.equalsIgnoreCase(requestType)).count();
        }
    }

    /**
     * Returns the latest entry of that type, or null if none; found is overwritten on each match,
     * so the last one wins.
     */
    static Req last(String requestType) {
        Req found = null;
        synchronized (portal.log) {
            for (Req r : portal.log)
                if (r.type.equalsIgnoreCase(requestType))
                    found = r;
        }
        return found;
    }

    /** The open (false) or all (true) list tab of the request history, once loaded. */
    static RequestListFragment requestList(CommonActivity a, boolean all) {
        // A one-element array lets the lambda hand its result back to this method.
        RequestListFragment[] found = new RequestListFragment[1];
        waitFor("the request list", () -> {
            for (RequestListFragment f : fragments(a, RequestListFragment.class)) {
                // Skips tabs of the other kind and tabs whose view is not created yet.
                if (f.getArguments().getBoolean("bundle_key_show_all") != all || f.getView() == null)
                    continue;
                // The expected count comes from the portal: Maintenance rows only, and for the
                // open tab only those with an empty dtCompleted; with three such rows of which one
                // is completed, the open tab expects 2 and the all tab 3.
                int expected = 0;
                for (Row wo : portal.where("wo", "profileId", "501"))
                    if (wo.s("kind").equals("Maintenance") && (all || wo.s("dtCompleted").isEmpty()))
                        expected++;
                // A tab is taken only once its adapter count matches, so the returned list has
                // finished loading.
                if (adapter(f.getView(), R.id.list_fragment_maintenance_view).getItemCount() == expected)
                    found[0] = f;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Clicks the row whose title names that request. */
    static void openRequest(RequestListFragment list, String code) {
        RecyclerView rv = (RecyclerView) view(list.getView(), R.id.list_fragment_maintenance_view);
        // Laying the RecyclerView out creates its row views, so the loop below has children to
        // look through.
        layOut(rv);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            TextView title = row.findViewById(R.id.lbl_view_request_title);
            // Matches by the end of the title, so code "4002" finds a title ending in 4002.
            if (title.getText().toString().endsWith(code)) {
                row.performClick();
                idle();
                return;
            }
        }
        // Fails the test when no laid-out row ends with that code.
        throw new AssertionError("no row for request " + code);
    }

    /**
     * Signs in, opens the maintenance history, picks the open or all tab and opens that request's
     * view.
     */
    static RequestViewFragment viewRequest(String code, boolean fromAll) {
        CommonActivity a = openMenu(signInAnna(), "menu_maintenance_history", CommonActivity.class);
        openRequest(requestList(a, fromAll), code);
        return waitForScreen(a, CONTENT, RequestViewFragment.class);
    }

    // ---- jobs -------------------------------------------------------------------------------

    @Test
    public void createsAMaintenanceRequestWithAPhotoAndAVoiceMemo() throws IOException {
        // Granting RECORD_AUDIO lets the recorder start without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CommonActivity a = openMenu(signInAnna(), "menu_maintenance_request", CommonActivity.class);
        View form = newRequestForm(a);
        choose(form, R.id.dd_fragment_maintenance_request_priority, "Normal");
        choose(form, R.id.dd_fragment_maintenance_request_category, "Plumbing");
        choose(form, R.id.dd_fragment_maintenance_request_sub_category, "Clog");
        choose(form, R.id.dd_fragment_maintenance_request_location, "Bathroom");
        type(form, R.id.txt_fragment_maintenance_request_problem_description, "The bathroom sink drains slowly.");
        okToEnter(form);

        pickPhoto(a, form, R.id.btn_fragment_maintenance_request_submit_add_photos);
        LinearLayout photos = (LinearLayout) view(form, R.id.container_fragment_maintenance_request_photos);
        // The picked photo is shown as one child of the photos row.
        waitFor("the photo", () -> photos.getChildCount() == 1);

        // The memo: record, the microphone's bytes arrive, done.
        click(form, R.id.btn_fragment_maintenance_request_submit_add_voice);
        Dialog recorder = dialog();
        // The recorder view is found inside the dialog, and its first Button starts recording.
        RequestRecorderView recorderView = (RequestRecorderView) find(recorder.getWindow().getDecorView(), v -> v instanceof RequestRecorderView);
        find(recorderView, v -> v instanceof Button).performClick();
        idle();
        // The test writes the memo file itself as the microphone's output; these bytes are what
        // the portal must receive, Base64 encoded, at the end.
        byte[] memo = "a recorded voice memo".getBytes();
        try (FileOutputStream out = new FileOutputStream(new File(a.getCacheDir(), "request_recording.m4a"))) {
            out.write(memo);
        }
        recorder.findViewById(R.id.btn_dialog_record_container_positive).performClick();
        idle();
        LinearLayout memos = (LinearLayout) view(form, R.id.container_fragment_maintenance_request_voice_memo);
        assertEquals(1, memos.getChildCount());

        // Taken before submitting, so the wait sees exactly one new request for 501.
        int before = portal.where("wo", "profileId", "501").size();
        click(form, R.id.btn_fragment_maintenance_request_submit);
        waitFor("the new request", () -> portal.where("wo", "profileId", "501").size() == before + 1);
        List<Row> all = portal.where("wo", "profileId", "501");
        // The last row of the where result is taken as the new request.
        Row wo = all.get(all.size() - 1);
        assertEquals("Maintenance", wo.s("kind"));
        assertEquals("Plumbing", wo.s("category"));
        assertEquals("Clog", wo.s("subcat"));
        assertEquals("Normal", wo.s("priority"));
        assertEquals("The bathroom sink drains slowly.", wo.s("fullDesc"));
        assertEquals(1, portal.where("woImage", "woId", wo.s("id")).size());
        List<Row> voices = portal.where("woVoice", "woId", wo.s("id"));
        assertEquals(1, voices.size());
        // NO_WRAP encodes without line breaks, matching the stored data as one string.
        assertEquals(Base64.encodeToString(memo, Base64.NO_WRAP), voices.get(0).s("data"));
    }

    @Test
    public void aCustomFieldChoiceIsSentAfterTheAppWasLeft() {
        // drawer gives the Intent the menu item started; building the activity from it yields a
        // controller whose lifecycle the test can drive.
        Intent started = TestSupport.drawer(signInAnna(), portal.find("menuItem", "key", "menu_maintenance_request").s("caption"));
        org.robolectric.android.controller.ActivityController<CommonActivity> screen =
                org.robolectric.Robolectric.buildActivity(CommonActivity.class, started).setup();
        View form = newRequestForm(screen.get());
        choose(form, R.id.dd_fragment_maintenance_request_priority, "Normal");
        choose(form, R.id.dd_fragment_maintenance_request_category, "Plumbing");
        type(form, R.id.txt_fragment_maintenance_request_problem_description, "The kitchen tap drips.");
        okToEnter(form);
        ((com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown) find(form, v ->
                v instanceof com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown
                        && ((com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown) v).getTitle().startsWith("Best time to visit"))).showOptionsDialog();
        pickOption("Morning");

        // the resident leaves the app for a moment and comes back to the form
        screen.pause().stop();
        screen.restart().start().resume();
        idle();

        int before = portal.where("wo", "profileId", "501").size();
        click(form, R.id.btn_fragment_maintenance_request_submit);
        waitFor("the new request", () -> portal.where("wo", "profileId", "501").size() == before + 1);
        List<Row> all = portal.where("wo", "profileId", "501");
        List<Row> udfs = portal.where("woUdf", "woId", all.get(all.size() - 1).s("id"));
        // Exactly one custom-field row is stored for the new request, holding the chosen value.
        assertEquals(1, udfs.size());
        assertEquals("Morning", udfs.get(0).s("value"));
    }

    @Test
    public void theFormGetsItsListsWhenTheAppComesBackMidLoad() {
        Intent started = TestSupport.drawer(signInAnna(), portal.find("menuItem", "key", "menu_maintenance_request").s("caption"));
        org.robolectric.android.controller.ActivityController<CommonActivity> screen;
        // the resident opens the form and leaves the app before its lists have arrived
        synchronized (portal) {
            screen = org.robolectric.Robolectric.buildActivity(CommonActivity.class, started).setup();
            screen.pause().stop();
        }
        // Lets queued work run for 300 ms while the screen is stopped, before it comes back.
        TestSupport.idleFor(300);
        screen.restart().start().resume();
        // Passes once the category options fill after the resume.
        newRequestForm(screen.get());
    }

    @Test
    public void aRequestWithoutADescriptionIsNotSent() {
        CommonActivity a = openMenu(signInAnna(), "menu_maintenance_request", CommonActivity.class);
        View form = newRequestForm(a);
        choose(form, R.id.dd_fragment_maintenance_request_priority, "Low");
        choose(form, R.id.dd_fragment_maintenance_request_category, "Appliance");
        okToEnter(form);
        // Taken before the click so the check below shows no CreateWorkOrder was sent.
        long sent = count("CreateWorkOrder");
        click(form, R.id.btn_fragment_maintenance_request_submit);
        // The alert's message must name the description as required.
        waitFor("the review dialog", () -> alertMessage().contains(a.getString(R.string.wo_description_required)));
        assertEquals(sent, count("CreateWorkOrder"));
        assertTrue(top(a, CONTENT) instanceof RequestNewFragment);
    }

    @Test
    public void theRecommendationSolvesTheProblem() {
        flag("501", "IsUsingVirtuosoForWo", "true");
        try {
            CommonActivity a = describeTheTrippedBreaker();

            // With the flag on, step 1's next button leads to step 2, which shows the
            // recommendation.
            View step2 = waitForScreen(a, CONTENT, RequestNewStep2Fragment.class).getView();
            TextView solution = (TextView) view(step2, R.id.lbl_fragment_request_new_step2_recommendations);
            assertTrue(solution.getText().toString().contains("switch the tripped breaker"));

            // "Cancel, it is solved": the request is logged, not created.
            long created = count("CreateWorkOrder");
            // Cancel, then confirming "it is solved" in the dialog.
            click(step2, R.id.btn_fragment_request_new_step2_cancel);
            clickInDialog(R.id.btn_dialog_cancel_confirm_positive);
            waitFor("the log", () -> !portal.where("woLog", "profileId", "501").isEmpty());
            // The first log row for 501 holds the described problem and the recommendation shown.
            Row log = portal.where("woLog", "profileId", "501").get(0);
            assertEquals("The breaker tripped in the kitchen.", log.s("fullDesc"));
            assertTrue(log.s("recommendation").contains("breaker"));
            // After logging, the app loads the request history.
            waitFor("the history", () -> count("GetWorkOrders") > 0);
            assertEquals(created, count("CreateWorkOrder"));
        } finally {
            flag("501", "IsUsingVirtuosoForWo", "false");
        }
    }

    @Test
    public void aSolvedRequestWhoseLogFailsSaysSo() {
        solvedRequestWhileFailing("LogWorkOrder");
    }

    @Test
    public void aSolvedRequestWhoseHistoryFailsSaysSo() {
        solvedRequestWhileFailing("GetWorkOrders");
    }

    /** "Cancel, it is solved" while the server fails that request: the loading dialog closes and the error shows. */
    private static void solvedRequestWhileFailing(String requestType) {
        flag("501", "IsUsingVirtuosoForWo", "true");
        try {
            CommonActivity a = describeTheTrippedBreaker();
            View step2 = waitForScreen(a, CONTENT, RequestNewStep2Fragment.class).getView();
            // From now on every request of that type throws, so the portal answers it with a
            // failure.
            portal.on(requestType, r -> {
                throw new IllegalStateException("the service is down");
            });
            click(step2, R.id.btn_fragment_request_new_step2_cancel);
            clickInDialog(R.id.btn_dialog_cancel_confirm_positive);

            String error = a.getString(R.string.err_msg_general);
            // Looks through the whole window for a TextView showing the general error string.
            waitFor("the error", () -> find(a.getWindow().getDecorView(),
                    v -> v instanceof TextView && error.contentEquals(((TextView) v).getText())) != null);
            // The dialog is read through reflection; it may be null if it was never created.
            Dialog loading = loadingDialog(a);
            assertTrue("the loading dialog is still open", loading == null || !loading.isShowing());
        } finally {
            flag("501", "IsUsingVirtuosoForWo", "false");
            stopPortal();
            startPortal();
        }
    }

    /** Opens a maintenance request from the drawer, describes the tripped breaker and goes on to step 2. */
    private static CommonActivity describeTheTrippedBreaker() {
        CommonActivity a = openMenu(signInAnna(), "menu_maintenance_request", CommonActivity.class);
        View step1 = waitForScreen(a, CONTENT, RequestNewStep1Fragment.class).getView();
        type(step1, R.id.txt_fragment_request_new_step1_description, "The breaker tripped in the kitchen.");
        click(step1, R.id.btn_fragment_request_new_step1_next);
        return a;
    }

    /** The screen's loading dialog (the spinner it shows while a request runs). */
    private static Dialog loadingDialog(CommonActivity a) {
        try {
            // mLoadingDialog is a private field of CommonActivity, so it is read through
            // reflection.
            java.lang.reflect.Field f = CommonActivity.class.getDeclaredField("mLoadingDialog");
            f.setAccessible(true);
            return (Dialog) f.get(a);
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field ends the test with an IllegalStateException wrapping
            // the cause.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void listsOpenAndAllRequests() {
        CommonActivity a = openMenu(signInAnna(), "menu_maintenance_history", CommonActivity.class);
        RequestListFragment open = requestList(a, false);
        RequestListFragment all = requestList(a, true);
        // The all tab must hold strictly more rows than the open tab, so the seeded data needs at
        // least one completed request.
        assertTrue(adapter(all.getView(), R.id.list_fragment_maintenance_view).getItemCount()
                > adapter(open.getView(), R.id.list_fragment_maintenance_view).getItemCount());
        // The open tab is loaded through its own GetWorkOrdersOpen request.
        assertTrue(count("GetWorkOrdersOpen") > 0);
    }

    @Test
    public void requestTabsStayWhenThePhoneIsTurned() {
        Intent started = TestSupport.drawer(signInAnna(), portal.find("menuItem", "key", "menu_maintenance_history").s("caption"));
        org.robolectric.android.controller.ActivityController<CommonActivity> screen =
                org.robolectric.Robolectric.buildActivity(CommonActivity.class, started).setup();
        idle();
        // The list is loaded before turning the phone, so the check after recreate sees the new
        // activity's own load.
        requestList(screen.get(), true);

        // recreate runs the configuration-change path, destroying the activity and building a new
        // one.
        screen.recreate();
        idle();
        CommonActivity a = screen.get();
        assertEquals(2, a.getTabLayout().getTabCount());
        requestList(a, true);
    }

    @Test
    public void viewsARequestWithItsPhotoAndMemo() {
        // Request 4002 is found on the open tab.
        RequestViewFragment v = viewRequest("4002", false);
        View root = v.getView();
        assertEquals("The dishwasher is noisy.", ((FormEditText) view(root, R.id.txt_fragment_request_description)).getValue());
        LinearLayout photos = (LinearLayout) view(root, R.id.container_fragment_request_photos);
        LinearLayout memos = (LinearLayout) view(root, R.id.container_fragment_request_voice_memo);
        waitFor("the photo and the memo", () -> photos.getChildCount() == 1 && memos.getChildCount() == 1);
        assertNotNull(((ImageView) photos.getChildAt(0)).getDrawable());

        // Tapping the memo opens a dialog with a RequestRecordingView, which fetches the voice by
        // id.
        memos.getChildAt(0).performClick();
        waitFor("the memo player", () -> dialog() != null && find(dialog().getWindow().getDecorView(), x -> x instanceof RequestRecordingView) != null);
        assertEquals("0", last("GetWOVoiceById").get("WOVoiceId"));
    }

    @Test
    public void addsAFollowUp() {
        RequestViewFragment v = viewRequest("4002", false);
        CommonActivity a = (CommonActivity) v.getActivity();
        click(v.getView(), R.id.btn_fragment_request_follow_up);
        RequestFollowUpFragment f = waitForScreen(a, CONTENT, RequestFollowUpFragment.class);
        int before = portal.where("woFollowUp", "woId", "4002").size();
        // The list is ready once it shows as many follow-ups as the portal holds.
        waitFor("the follow-ups", () -> adapter(f.getView(), R.id.list_fragment_request_follow_up).getItemCount() == before);

        ((BottomMenuBar) view(f.getView(), R.id.bottom_menu_bar_fragment_request_follow_up)).getActionButton().performClick();
        type(f.getView(), R.id.txt_fragment_request_follow_up_message, "Friday morning works for me.");
        click(f.getView(), R.id.btn_fragment_request_follow_up_message_send);
        // One more row than before shows the new follow-up was added to the list.
        waitFor("the new follow-up", () -> adapter(f.getView(), R.id.list_fragment_request_follow_up).getItemCount() == before + 1);
        List<Row> rows = portal.where("woFollowUp", "woId", "4002");
        assertEquals("Friday morning works for me.", rows.get(rows.size() - 1).s("content"));
    }

    @Test
    public void signsACompletedRequest() {
        // The flag turns on the sign button for completed requests; finally turns it off again.
        flag("501", "EnableWorkOrderSignature", "true");
        try {
            RequestViewFragment v = viewRequest("4001", true);
            CommonActivity a = (CommonActivity) v.getActivity();
            assertEquals(View.VISIBLE, view(v.getView(), R.id.btn_fragment_request_sign).getVisibility());
            click(v.getView(), R.id.btn_fragment_request_sign);
            RequestSignatureFragment s = waitForScreen(a, CONTENT, RequestSignatureFragment.class);

            // Nothing drawn: the app asks for a signature and sends nothing.
            long sent = count("UploadWOSignature");
            // With nothing drawn, submitting sends no signature.
            click(s.getView(), R.id.btn_fragment_inspection_sign_submit);
            assertEquals(sent, count("UploadWOSignature"));

            sign((SignatureView) view(s.getView(), R.id.signature_fragment_inspection_sign));
            click(s.getView(), R.id.btn_fragment_inspection_sign_submit);
            Row wo = portal.find("wo", "id", "4001");
            // The save has finished once the request's signerName is set.
            waitFor("the signature", () -> !wo.s("signerName").isEmpty());
            assertEquals("Anna Berg", wo.s("signerName"));
            assertFalse(portal.where("woSignature", "woId", "4001").isEmpty());
        } finally {
            flag("501", "EnableWorkOrderSignature", "false");
        }
    }

    @Test
    public void ratesACompletedRequest() {
        Row wo = portal.find("wo", "id", "4001");
        // Setting the rating to 0 makes the rate button appear, which the next check asserts.
        wo.set("tenantRating", 0);
        RequestViewFragment v = viewRequest("4001", true);
        assertEquals(View.VISIBLE, view(v.getView(), R.id.btn_fragment_request_rate_us).getVisibility());
        click(v.getView(), R.id.btn_fragment_request_rate_us);
        Dialog rating = dialog();
        View decor = rating.getWindow().getDecorView();
        // The stars row is the horizontal LinearLayout with five children whose first child is an
        // ImageView.
        ViewGroup stars = (ViewGroup) find(decor, x -> x instanceof LinearLayout && ((LinearLayout) x).getOrientation() == LinearLayout.HORIZONTAL
                && ((LinearLayout) x).getChildCount() == 5 && ((LinearLayout) x).getChildAt(0) instanceof ImageView);
        // Index 3 is the fourth star, which is stored as rating 4.
        stars.getChildAt(3).performClick();
        confirmAlert();
        waitFor("the rating", () -> wo.i("tenantRating") == 4);
        assertTrue(portal.find("wo", "id", "4001").i("tenantRating") == 4);
    }

    @Test
    public void submittingWithoutAStarSendsNoRating() {
        Row wo = portal.find("wo", "id", "4001");
        wo.set("tenantRating", 0);
        RequestViewFragment v = viewRequest("4001", true);
        String thanks = v.getString(R.string.feedback_thank_you);
        click(v.getView(), R.id.btn_fragment_request_rate_us);
        // Counted after the dialog opens and before confirming, so any rating sent by the confirm
        // would raise it.
        long sent = count("UpdateWORating");
        confirmAlert();
        // The thank-you toast still shows though no star was picked.
        waitFor("the thank-you", () -> thanks.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(sent, count("UpdateWORating"));
        assertEquals(0, wo.i("tenantRating"));
    }
}
