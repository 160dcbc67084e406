/*
 * Drives the smart home lock and device screens under Robolectric against one portal started for
 * the whole class. It checks both what the dialogs show and what the portal logged or stored. Each
 * test opens the smart home screen, taps a tile and works from its dialog into settings, guests or
 * logs. Helpers wait for a fragment's view, fill form fields, pick dates, answer dialogs and find
 * list rows by their text. Portal rows are changed in place and persist between tests, so a test
 * that leaves the lock or a guest in another state puts it back, in a finally block or before it
 * starts. Loss of the network is simulated by clearing the active network info.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static com.evremex.systems.rentcafe.resident.thompson.SmartHomeTest.allText;
import static com.evremex.systems.rentcafe.resident.thompson.SmartHomeTest.dialog;
import static com.evremex.systems.rentcafe.resident.thompson.SmartHomeTest.openSmartHome;
import static com.evremex.systems.rentcafe.resident.thompson.SmartHomeTest.swipe;
import static com.evremex.systems.rentcafe.resident.thompson.SmartHomeTest.text;
import static com.evremex.systems.rentcafe.resident.thompson.SmartHomeTest.tile;
import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.app.Dialog;
import android.view.View;
import android.widget.DatePicker;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.views.SmartHomeDeviceLogFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.SmartHomeLockGuestFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.SmartHomeLockGuestsFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.SmartHomeLockLogFragment;
import com.google.android.material.tabs.TabLayout;

import com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.SmartHomeLockSettingsFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

import portal.Portal;
import portal.Row;

/** Smart home, the lock: lock and unlock, the own code, guests, logs. */
@RunWith(RobolectricTestRunner.class)
public class SmartHomeLockTest {

    /**
     * Started in up and stopped in down, so every test in the class shares its rows, request log
     * and notifications.
     */
    private static Portal portal;

    @BeforeClass
    public static void up() {
        portal = TestSupport.startPortal();
    }

    @AfterClass
    public static void down() {
        TestSupport.stopPortal();
    }

    @Test
    public void theDoorUnlocksToTheLeftAndLocksToTheRight() {
        BlankActivity a = openSmartHome();
        tile(a, "Lock").performClick();
        View dialog = dialog(a, "fragment_smart_home_lock_dialog");
        View track = dialog.findViewById(R.id.section_smart_home_lock_status);
        // The lock row is fetched once and polled afterwards; the portal updates this same row, so
        // the waits see its state change.
        Row lock = portal.find("shLock", "id", "LK1");
        // Sliding from near the right end to near the left end unlocks; the reverse slide below
        // locks.
        swipe(track, track.getWidth() - 5, 5);
        waitFor("the door unlocked", () -> lock.s("state").equals("Unlocked"));
        // the dialog re-reads the lock after showing the result for 2.4 s, counted from when the
        // answer arrives, so the app's clock runs on while it waits
        waitFor("Unlocked shown", () -> {
            // Each poll moves the main looper's clock on by 100 ms, so the 2.4 s delay passes
            // after about 24 polls and the re-read state reaches the label.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return text(dialog, R.id.lbl_smart_home_lock_status).equals("Unlocked");
        });
        swipe(track, 5, track.getWidth() - 5);
        waitFor("the door locked", () -> lock.s("state").equals("Locked"));
        waitFor("Locked shown", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return text(dialog, R.id.lbl_smart_home_lock_status).equals("Locked");
        });
        // One activity entry by the resident for the unlock and one for the lock.
        assertEquals(2, portal.where("shActivity", "lockId", "LK1").stream().filter(r -> r.s("person").equals("Anna Berg")).count());
    }

    @Test
    public void aTapOnTheLockedDoorDoesNotUnlockIt() {
        BlankActivity a = openSmartHome();
        tile(a, "Lock").performClick();
        View dialog = dialog(a, "fragment_smart_home_lock_dialog");
        View track = dialog.findViewById(R.id.section_smart_home_lock_status);
        // Counting UnlockDoor requests before the touch lets the assertion show that the tap sent
        // none.
        long unlocks = portal.log.stream().filter(r -> r.type.equals("UnlockDoor")).count();
        // a finger put down on the lock's knob (at the right end) and lifted without sliding
        long t = android.os.SystemClock.uptimeMillis();
        // A down and an up at the same point, 80 ms apart with no move between them, make a tap
        // rather than a slide; the final 0 is the meta state.
        track.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, track.getWidth() - 5, 5, 0));
        track.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 80, android.view.MotionEvent.ACTION_UP, track.getWidth() - 5, 5, 0));
        TestSupport.idleFor(500);
        assertEquals(unlocks, portal.log.stream().filter(r -> r.type.equals("UnlockDoor")).count());
        assertEquals("Locked", text(dialog, R.id.lbl_smart_home_lock_status));
    }

    @Test
    public void aDoorLockedWithoutAConnectionShowsItsStateAsUnknown() {
        Row lock = portal.find("shLock", "id", "LK1");
        // The lock starts unlocked so the slide below is a locking one; finally puts it back to
        // Locked, the state the other tests start from.
        lock.set("state", "Unlocked");
        try {
            BlankActivity a = openSmartHome();
            tile(a, "Lock").performClick();
            View dialog = dialog(a, "fragment_smart_home_lock_dialog");
            View track = dialog.findViewById(R.id.section_smart_home_lock_status);
            // The unlocked state must be on screen before the connection is dropped, so the slide
            // is made from a known state.
            waitFor("Unlocked shown", () -> text(dialog, R.id.lbl_smart_home_lock_status).equals("Unlocked"));
            // the phone loses its connection before the resident slides the door locked
            offline(a);
            swipe(track, 5, track.getWidth() - 5);
            // the failed request leaves the state unknown (a tap reads it again), not loading for good
            waitFor("Unknown shown", () -> text(dialog, R.id.lbl_smart_home_lock_status).equals("Unknown"));
            // The latest dialog is closed, so no progress dialog is left showing.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            lock.set("state", "Locked");
        }
    }

    @Test
    public void myLockCodeIsReset() {
        BlankActivity a = openSmartHome();
        tile(a, "Lock").performClick();
        View dialog = dialog(a, "fragment_smart_home_lock_dialog");
        dialog.findViewById(R.id.btn_smart_home_lock_settings).performClick();
        TestSupport.waitForFragment(a, R.id.container_activity_blank_content, SmartHomeLockSettingsFragment.class);
        Row lock = portal.find("shLock", "id", "LK1");
        String before = lock.s("code");
        TestSupport.click(a, R.id.btn_fragment_smart_home_settings_reset_code);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Either a changed code or a logged ResetLockCode request ends the wait, so a new code
        // that happens to equal the old one still ends it.
        waitFor("a new code", () -> !lock.s("code").equals(before) || portal.log.stream().anyMatch(r -> r.type.equals("ResetLockCode")));
        // back to the lock dialog, which shows the new code
        a.onBackPressed();
        View again = dialog(a, "fragment_smart_home_lock_dialog");
        // The text of the code section must equal the code now stored for the lock.
        waitFor("the new code shown", () -> allText(again.findViewById(R.id.section_smart_home_lock_code)).equals(lock.s("code")));
        // The first notification stored for the lock must carry type 16.
        assertEquals(16, portal.where("shNotification", "lockId", "LK1").get(0).i("type"));
    }

    @Test
    public void aGuestIsAddedThenUpdated() {
        BlankActivity a = openSmartHome();
        Fragment guests = openGuests(a);
        a.findViewById(R.id.btn_fragment_smart_home_lock_guests_add).performClick();
        chooseOption("Enter details");
        Fragment editor = top(a, SmartHomeLockGuestFragment.class);
        type(editor, R.id.fet_fragment_smart_home_lock_guest_name, "Dan Ek");
        type(editor, R.id.fet_fragment_smart_home_lock_guest_email, "dan@example.com");
        type(editor, R.id.fet_fragment_smart_home_lock_guest_phone, "2175550123");
        // The start date is tomorrow, so the saved guest is not active yet and is listed under the
        // second tab.
        pickDates(editor);
        editor.getView().findViewById(R.id.btn_fragment_smart_home_lock_guest_save).performClick();
        waitFor("the guest saved", () -> portal.find("shGuest", "name", "Dan Ek") != null);
        done();
        // back on the list, the guest (who starts tomorrow) is listed under Inactive
        TestSupport.waitForFragment(a, R.id.container_activity_blank_content, SmartHomeLockGuestsFragment.class);
        // Tab index 1 is the Inactive tab, where a guest who starts tomorrow is listed.
        tab(guests, 1);
        View row = waitForRow(guests.getView().findViewById(R.id.list_fragment_smart_home_lock_guests), "Dan Ek");
        row.performClick();
        editor = top(a, SmartHomeLockGuestFragment.class);
        // The edit menu item makes the shown guest's fields editable; idling applies it before the
        // email is typed.
        shadowOf(a).clickMenuItem(R.id.action_edit);
        shadowOf(Looper.getMainLooper()).idle();
        type(editor, R.id.fet_fragment_smart_home_lock_guest_email, "dan.ek@example.com");
        editor.getView().findViewById(R.id.btn_fragment_smart_home_lock_guest_save).performClick();
        // Looked up by name after the create, then polled as the same row until the update
        // arrives.
        Row dan = portal.find("shGuest", "name", "Dan Ek");
        waitFor("the guest updated", () -> dan.s("email").equals("dan.ek@example.com"));
        done();
        TestSupport.waitForFragment(a, R.id.container_activity_blank_content, SmartHomeLockGuestsFragment.class);
        // The second notification stored under the new guest's name must carry type 9.
        assertEquals(9, portal.where("shNotification", "name", "Dan Ek").get(1).i("type"));
    }

    @Test
    public void aGuestWithoutANameIsRefused() {
        BlankActivity a = openSmartHome();
        openGuests(a);
        a.findViewById(R.id.btn_fragment_smart_home_lock_guests_add).performClick();
        chooseOption("Enter details");
        Fragment editor = top(a, SmartHomeLockGuestFragment.class);
        type(editor, R.id.fet_fragment_smart_home_lock_guest_email, "nobody@example.com");
        type(editor, R.id.fet_fragment_smart_home_lock_guest_phone, "2175550124");
        pickDates(editor);
        editor.getView().findViewById(R.id.btn_fragment_smart_home_lock_guest_save).performClick();
        TestSupport.idleFor(300);
        FormEditText name = editor.getView().findViewById(R.id.fet_fragment_smart_home_lock_guest_name);
        // String.valueOf turns a missing error into the text null, so the assertion fails instead
        // of throwing.
        assertEquals("Please enter a name.", String.valueOf(name.getTextLayout().getError()));
        assertTrue(editor.isAdded());
        // The editor is still shown and no CreateGuest request with this email was logged, so
        // nothing was sent.
        assertFalse(portal.log.stream().anyMatch(r -> r.type.equals("CreateGuest") && r.get("GuestEmail").equals("nobody@example.com")));
    }

    @Test
    public void aGuestPinIsRegeneratedThenTheGuestRevoked() {
        BlankActivity a = openSmartHome();
        Fragment guests = openGuests(a);
        Row carla = portal.find("shGuest", "name", "Carla Diaz");
        waitForRow(guests.getView().findViewById(R.id.list_fragment_smart_home_lock_guests), "Carla Diaz").performClick();
        Fragment editor = top(a, SmartHomeLockGuestFragment.class);
        editor.getView().findViewById(R.id.btn_fragment_smart_home_lock_guest_regenerate).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("a new pin", () -> portal.log.stream().anyMatch(r -> r.type.equals("RegenerateGuestAccessPin")));
        // Besides the request, a type 3 notification for the guest is waited for.
        waitFor("the pin noted", () -> portal.where("shNotification", "name", "Carla Diaz").stream().anyMatch(n -> n.i("type") == 3));
        TestSupport.idleFor(300);
        // Closes the dialog left showing after the new PIN, so the next latest dialog is the
        // revoke confirmation.
        ShadowDialog.getLatestDialog().dismiss();
        editor.getView().findViewById(R.id.btn_fragment_smart_home_lock_guest_revoke).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Revoking stores access as the text false.
        waitFor("access revoked", () -> carla.s("access").equals("false"));
        done();
        TestSupport.waitForFragment(a, R.id.container_activity_blank_content, SmartHomeLockGuestsFragment.class);
        // A revoked guest is listed under the Inactive tab, index 1.
        tab(guests, 1);
        waitForRow(guests.getView().findViewById(R.id.list_fragment_smart_home_lock_guests), "Carla Diaz");
    }

    @Test
    public void aGuestPinAskedForWithoutAConnectionEndsWithAnError() {
        // Carla has access (another test of this class revokes it)
        portal.find("shGuest", "name", "Carla Diaz").set("access", "true");
        BlankActivity a = openSmartHome();
        Fragment guests = openGuests(a);
        waitForRow(guests.getView().findViewById(R.id.list_fragment_smart_home_lock_guests), "Carla Diaz").performClick();
        Fragment editor = top(a, SmartHomeLockGuestFragment.class);
        // the phone loses its connection before the resident asks for a new PIN
        offline(a);
        editor.getView().findViewById(R.id.btn_fragment_smart_home_lock_guest_regenerate).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the request ends with its error, not with a loading dialog that cannot be closed
        waitFor("the error", () -> allText(a.getWindow().getDecorView()).contains(a.getString(R.string.system_no_internet)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theLockActivityLogIsRead() {
        BlankActivity a = openSmartHome();
        tile(a, "Lock").performClick();
        dialog(a, "fragment_smart_home_lock_dialog").findViewById(R.id.btn_smart_home_lock_settings).performClick();
        TestSupport.waitForFragment(a, R.id.container_activity_blank_content, SmartHomeLockSettingsFragment.class);
        TestSupport.click(a, R.id.btn_fragment_smart_home_settings_activity_log);
        Fragment log = top(a, SmartHomeLockLogFragment.class);
        // Keypad entries are listed with the guest's name and the entry method, and the row's text
        // begins with the action.
        View row = waitForRow(log.getView().findViewById(R.id.list_fragment_smart_home_lock_log), "Carla Diaz via Keypad");
        assertTrue(allText(row).startsWith("Unlocked"));
    }

    @Test
    public void aDeviceLogIsRead() {
        BlankActivity a = openSmartHome();
        tile(a, "Switch").performClick();
        dialog(a, "fragment_smart_home_switch_dialog").findViewById(R.id.btn_smart_home_switch_settings).performClick();
        // A plain idle lets the switch settings screen open before its log button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.click(a, R.id.btn_fragment_smart_home_settings_activity_log);
        Fragment log = top(a, SmartHomeDeviceLogFragment.class);
        // The device log's list is found under the same id as the lock log's.
        View row = waitForRow(log.getView().findViewById(R.id.list_fragment_smart_home_lock_log), "Anna Berg");
        assertTrue(allText(row).startsWith("On"));
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** Lock dialog → access: the guest list, loaded. */
    private static Fragment openGuests(BlankActivity a) {
        // The lock tile, then the access button of the lock dialog, opens the guest list.
        tile(a, "Lock").performClick();
        dialog(a, "fragment_smart_home_lock_dialog").findViewById(R.id.btn_smart_home_lock_access).performClick();
        Fragment guests = top(a, SmartHomeLockGuestsFragment.class);
        // Loaded means the progress bar is no longer visible; rows can still need a layout pass,
        // which waitForRow gives them.
        waitFor("the guests loaded", () -> guests.getView().findViewById(R.id.progressbar_fragment_smart_home_lock_guests).getVisibility() != View.VISIBLE);
        return guests;
    }

    /** The phone loses its network connection. */
    private static void offline(BlankActivity a) {
        // From here the ConnectivityManager reports no active network for the rest of the test.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Waits for this fragment type in the content container, then for its view to exist, and
     * returns the container's current fragment.
     */
    private static Fragment top(BlankActivity a, Class<? extends Fragment> type) {
        TestSupport.waitForFragment(a, R.id.container_activity_blank_content, type);
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.container_activity_blank_content);
        waitFor(type.getSimpleName() + " view", () -> f.getView() != null);
        return f;
    }

    /**
     * Sets the text of the inner edit text of the FormEditText with this id in the fragment's
     * view.
     */
    private static void type(Fragment f, int id, String value) {
        ((FormEditText) f.getView().findViewById(id)).getEditText().setText(value);
    }

    /**
     * Selects the tab by index and idles the main looper, so the list has switched before rows are
     * searched.
     */
    private static void tab(Fragment guests, int index) {
        ((TabLayout) guests.getView().findViewById(R.id.section_fragment_smart_home_lock_guests_tab)).getTabAt(index).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Start tomorrow (picked in the start date's picker), end as the end picker offers. */
    private static void pickDates(Fragment editor) {
        FormEditText start = editor.getView().findViewById(R.id.fet_fragment_smart_home_lock_guest_start_date);
        start.getEditText().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The start picker is read as the latest dialog after the click and is an AlertDialog
        // holding a DatePicker.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        Calendar tomorrow = Calendar.getInstance();
        // Adding a day through Calendar rolls over the ends of months and years; MONTH is
        // zero-based, as updateDate expects.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        SmartHomeTest.find(picker.getWindow().getDecorView(), DatePicker.class)
                .updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FormEditText end = editor.getView().findViewById(R.id.fet_fragment_smart_home_lock_guest_end_date);
        // The end picker is accepted with whatever date it opens on.
        end.getEditText().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the option in the open options dialog. */
    private static void chooseOption(String option) {
        // Idles first so the options dialog from the previous click is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        RecyclerView options = d.findViewById(R.id.recycler_dialog_drop_down_options);
        waitForRow(options, option).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Done on the confirmation overlay. */
    private static void done() {
        // Waits for a showing dialog that has the overlay's second button, then clicks that
        // button.
        waitFor("the confirmation", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_confirmation_overlay_second) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_confirmation_overlay_second).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of the list whose text holds that text. */
    private static View waitForRow(RecyclerView list, String text) {
        // A one-element array lets the lambda hand the matching row out.
        View[] found = new View[1];
        waitFor("a row " + text, () -> {
            // RecyclerView has child rows only after a layout pass, so each poll measures it and
            // lays it out at 1080 by 20000 px; the tall height gives room for rows far down the
            // list.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 20000);
            // The first child whose whole text contains the text is returned; only rows laid out
            // as children are searched.
            for (int i = 0; i < list.getChildCount(); i++)
                if (allText(list.getChildAt(i)).contains(text)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            return false;
        });
        return found[0];
    }
}
