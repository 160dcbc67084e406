/*
 * Drives the smart home screens end to end under Robolectric, against an in-process portal that is
 * started once for the whole class. Each test calls openSmartHome and finds a device or action
 * tile. It then opens that tile's dialog fragment and works it by clicks or by synthetic touch
 * events. Results are checked both in the views and in the portal's rows and request log, so a
 * test can count how many requests of a type the app sent. Every test shares the portal, so a test
 * that changes a row sets it back, and log counts are either whole-log totals or differences from
 * a count read earlier.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.idleFor;
import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.SmartHomeCommonAreaListFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.SmartHomeFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.SmartHomeThermostatScheduleDetailFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.SmartHomeThermostatScheduleFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import portal.Portal;
import portal.Row;

/** Smart home, from sign-in and the drawer: devices, dimmer, sensor, lock code, thermostat. */
@RunWith(RobolectricTestRunner.class)
public class SmartHomeTest {

    /**
     * Shared by every test in the class. The waits below poll a Row fetched once, so they rely on
     * that Row reflecting the portal's later writes.
     */
    private static Portal portal;

    @BeforeClass
    public static void up() {
        // Started before any test and stopped after all of them, so rows and log entries left by
        // one test are still there for the next.
        portal = TestSupport.startPortal();
    }

    @AfterClass
    public static void down() {
        TestSupport.stopPortal();
    }

    @Test
    public void devicesShowTheirStates() {
        BlankActivity a = openSmartHome();
        // The sensor and lock labels are fixed strings, while the switch's expected label is read
        // from its row, so that assertion follows whatever state the row holds.
        assertEquals("Closed", status(tile(a, "Contact sensor")));
        assertEquals("Locked", status(tile(a, "Lock")));
        assertEquals(portal.find("shDevice", "id", "DV2").s("state"), status(tile(a, "Switch")));
    }

    @Test
    public void aRefreshThatCannotReachThePortalStopsAndSaysWhy() {
        BlankActivity a = openSmartHome();
        // Waits for the grid to load while still online, so the failure that follows comes from
        // the refresh and not from the first load.
        tile(a, "Switch");
        SwipeRefreshLayout refresh = a.findViewById(R.id.refresh_fragment_smart_home);
        // the phone loses its connection, and the resident pulls the devices down to refresh them
        offline(a);
        PaymentBaseTest.pullToRefresh(refresh);
        waitFor("the spinner gone", () -> !refresh.isRefreshing());
        // Joins every text in the window, because the view that shows the message is not known
        // here; the test passes if any view contains the no-internet string.
        assertTrue(allText(a.getWindow().getDecorView()).contains(a.getString(R.string.system_no_internet)));
    }

    @Test
    public void theDimmerTurnsOnAtTheLowestStep() {
        BlankActivity a = openSmartHome();
        tile(a, "Dimmer").performClick();
        View dialog = dialog(a, "fragment_smart_home_dimmer_dialog");
        dialog.findViewById(R.id.btn_smart_home_dimmer_power).performClick();
        Row lights = portal.find("shDevice", "id", "DV1");
        // The portal row changes asynchronously, so the state is polled; brightness is read only
        // after the state is On.
        waitFor("the dimmer on", () -> lights.s("state").equals("On"));
        // 20 is the lowest step. The start from Off and 0 holds because
        // aTapWithNoSlideLeavesTheDimmerAndTheSwitchAsTheyWere puts DV1 back to Off and brightness
        // 0.
        assertEquals(20, lights.i("brightness"));
    }

    @Test
    public void theSensorDialogReadsTheSensor() {
        BlankActivity a = openSmartHome();
        tile(a, "Contact sensor").performClick();
        View dialog = dialog(a, "fragment_smart_home_sensor_dialog");
        // The dialog fills its status label after it opens, so the label is polled rather than
        // read at once.
        waitFor("the sensor state", () -> text(dialog, R.id.lbl_smart_home_sensor_status).equals("Closed"));
    }

    @Test
    public void theLockCodeIsRevealedFromThePortal() {
        BlankActivity a = openSmartHome();
        tile(a, "Lock").performClick();
        View dialog = dialog(a, "fragment_smart_home_lock_dialog");
        dialog.findViewById(R.id.btn_smart_home_lock_reveal_code).performClick();
        ViewGroup code = dialog.findViewById(R.id.section_smart_home_lock_code);
        // allText joins the texts of every view under the section, so the comparison holds whether
        // the code sits in one view or is split across several.
        waitFor("the code", () -> allText(code).equals(portal.find("shLock", "id", "LK1").s("code")));
    }

    @Test
    public void thermostatSetPointsAreSentAfterThePause() {
        BlankActivity a = openSmartHome();
        tile(a, "Thermostat").performClick();
        View dialog = dialog(a, "fragment_smart_home_thermostat_dialog");
        // Waits for the stored heat point, 66°F, before pressing. Two presses then take it to
        // 68°F, which the portal stores in Celsius as 20.0.
        waitFor("the set points", () -> text(dialog, R.id.lbl_smart_home_thermostat_heat_number).equals("66\u00B0F"));
        dialog.findViewById(R.id.btn_smart_home_thermostat_heat_plus).performClick();
        dialog.findViewById(R.id.btn_smart_home_thermostat_heat_plus).performClick();
        // one request after the 800 ms pause, for both presses
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        Row t = portal.find("shThermostat", "id", "TH1");
        waitFor("the new heat set point", () -> t.d("heat") == 20.0);
        // The count is over the whole shared log, not only since this test began, so any second
        // UpdateThermostatSettings, from this test or another, fails it.
        assertEquals(1, portal.log.stream().filter(r -> r.type.equals("UpdateThermostatSettings")).count());
        // heat 20 stays 2.5 below cool 24: cool is left as it was
        assertEquals(24.0, t.d("cool"), 0.001);
        // The label shows the new value only once the update has gone through the portal, so it is
        // read after the row is confirmed.
        assertEquals("68\u00B0F", text(dialog, R.id.lbl_smart_home_thermostat_heat_number));
    }

    @Test
    public void theSwitchTurnsOnAndOffBySliding() {
        BlankActivity a = openSmartHome();
        tile(a, "Switch").performClick();
        View dialog = dialog(a, "fragment_smart_home_switch_dialog");
        View track = dialog.findViewById(R.id.section_fragment_smart_home_switch_swipe);
        Row sw = portal.find("shDevice", "id", "DV2");
        // Slides from 5 px inside the left edge to 5 px inside the right, so every touch lands on
        // the track; this turns DV2 on only if it starts Off.
        swipe(track, 5, track.getWidth() - 5);
        // Advances the looper clock the same 900 ms as the thermostat test, enough for the delayed
        // work queued by the slide to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        waitFor("the switch on", () -> sw.s("state").equals("On"));
        waitFor("the status on", () -> text(dialog, R.id.lbl_smart_home_switch_status).equals("On"));
        // the slider takes touches again once the app has the portal's answer
        waitFor("the slider back", () -> shadowOf(track).getOnTouchListener() != null);
        // The reverse slide is done only after the listener is back; a slide while it is removed
        // would reach no listener and send nothing.
        swipe(track, track.getWidth() - 5, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        waitFor("the switch off", () -> sw.s("state").equals("Off"));
        // Two SetDeviceState requests for DV2 in the whole log, one on and one off. Filtering by
        // DeviceId keeps requests for other devices out of the count.
        assertEquals(2, portal.log.stream().filter(r -> r.type.equals("SetDeviceState") && r.get("DeviceId").equals("DV2")).count());
    }

    @Test
    public void aTapWithNoSlideLeavesTheDimmerAndTheSwitchAsTheyWere() {
        // Both devices are set On before the app loads, so their dialogs open showing On; set
        // returns the row, which lets the calls chain.
        Row lights = portal.find("shDevice", "id", "DV1").set("state", "On").set("brightness", 60);
        Row sw = portal.find("shDevice", "id", "DV2").set("state", "On");
        BlankActivity a = openSmartHome();
        // A baseline, since the shared log already holds requests from earlier tests; at the end,
        // no new SetDeviceState may have been added to it.
        long sent = portal.log.stream().filter(r -> r.type.equals("SetDeviceState")).count();
        tile(a, "Dimmer").performClick();
        View dimmer = dialog(a, "fragment_smart_home_dimmer_dialog");
        View bar = dimmer.findViewById(R.id.section_fragment_smart_home_dimmer_swipe);
        // a tap on the bar at the dimmer's own step (60 %)
        tap(bar, bar.getWidth() * .6f);
        assertEquals("Brightness: 60", text(dimmer, R.id.lbl_smart_home_dimmer_status));
        // Closes the dimmer dialog and idles so it is dismissed before the switch tile is clicked
        // and the switch dialog is looked up.
        dimmer.findViewById(R.id.img_smart_home_dimmer_hide).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tile(a, "Switch").performClick();
        View switchDialog = dialog(a, "fragment_smart_home_switch_dialog");
        View track = switchDialog.findViewById(R.id.section_fragment_smart_home_switch_swipe);
        // a tap on the knob, which rests on the right half when On
        tap(track, track.getWidth() * .75f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals("On", text(switchDialog, R.id.lbl_smart_home_switch_status));
        // Compared with the baseline rather than with zero, because earlier tests' requests remain
        // in the log.
        assertEquals(sent, portal.log.stream().filter(r -> r.type.equals("SetDeviceState")).count());
        assertEquals("On", lights.s("state"));
        assertEquals(60, lights.i("brightness"));
        assertEquals("On", sw.s("state"));
        // the other tests start from both off
        lights.set("state", "Off").set("brightness", 0);
        sw.set("state", "Off");
    }

    @Test
    public void aThermostatScheduleIsEditedAndSaved() {
        BlankActivity a = openSmartHome();
        tile(a, "Thermostat").performClick();
        dialog(a, "fragment_smart_home_thermostat_dialog").findViewById(R.id.img_smart_home_thermostat_schedule).performClick();
        // The schedule fragment replaces the smart home fragment in the same container, so the one
        // found there next is the schedule.
        TestSupport.waitForFragment(a, R.id.container_activity_blank_content, SmartHomeThermostatScheduleFragment.class);
        Fragment schedule = a.getSupportFragmentManager().findFragmentById(R.id.container_activity_blank_content);
        waitFor("the schedule", () -> portal.log.stream().anyMatch(r -> r.type.equals("GetThermostatSchedule")));
        // Once the schedule request is logged, another 300 ms lets its answer reach the screen
        // before edit mode is entered.
        idleFor(300);
        shadowOf(a).clickMenuItem(R.id.action_edit_general);
        shadowOf(Looper.getMainLooper()).idle();
        // Monday in the week header, then its Wake row
        RecyclerView days = schedule.getView().findViewById(R.id.section_view_weekly_calendar_header);
        // The header RecyclerView has no children until it is measured and laid out, so layout
        // runs before child 1, Monday, is clicked.
        layout(days);
        days.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup pager = schedule.getView().findViewById(R.id.section_view_weekly_calendar_content);
        RecyclerView monday = null;
        // The pager can hold more than one page. Each page is laid out so its rows exist, and the
        // page whose joined text starts with Monday is kept; the last such match wins.
        for (int i = 0; i < pager.getChildCount(); i++) {
            layout(pager.getChildAt(i));
            if (allText(pager.getChildAt(i)).startsWith("Monday"))
                monday = (RecyclerView) pager.getChildAt(i);
        }
        assertNotNull("no Monday page", monday);
        View wake = null;
        // Rows are matched by the upper-case WAKE in their joined text; the last matching row is
        // kept.
        for (int i = 0; i < monday.getChildCount(); i++)
            if (allText(monday.getChildAt(i)).contains("WAKE"))
                wake = monday.getChildAt(i);
        assertNotNull("no Wake row", wake);
        wake.performClick();
        TestSupport.waitForFragment(a, R.id.container_activity_blank_content, SmartHomeThermostatScheduleDetailFragment.class);
        View detail = a.getSupportFragmentManager().findFragmentById(R.id.container_activity_blank_content).getView();
        // Non-digits such as the degree sign and unit are stripped, so only the number 68 is
        // compared.
        assertEquals("68", text(detail, R.id.lbl_smart_home_thermostat_schedule_detail_heat_number).replaceAll("\\D", ""));
        detail.findViewById(R.id.btn_smart_home_thermostat_schedule_detail_heat_plus).performClick();
        // Saving the detail returns to the schedule fragment, which is waited for before the whole
        // schedule is saved with action_save_general.
        shadowOf(a).clickMenuItem(R.id.action_save);
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.waitForFragment(a, R.id.container_activity_blank_content, SmartHomeThermostatScheduleFragment.class);
        shadowOf(a).clickMenuItem(R.id.action_save_general);
        waitFor("the schedule saved", () -> portal.log.stream().anyMatch(r -> r.type.equals("SetThermostatSchedule")));
        // Polls the stored rows for TH1 until Monday's Wake period has the heat point raised by
        // the one press.
        waitFor("Monday's wake set point", () -> portal.where("shSchedule", "thermostatId", "TH1").stream()
                .anyMatch(r -> r.s("day").equals("Monday") && r.s("name").equals("Wake") && r.d("heat") == 20.5));
        // Exactly two schedule rows for TH1 after the save.
        assertEquals(2, portal.where("shSchedule", "thermostatId", "TH1").size());
    }

    @Test
    public void theScheduleSwitchTurnedWhileEditingTurnsBackWhenTheChangesAreDiscarded() {
        BlankActivity a = openSmartHome();
        tile(a, "Thermostat").performClick();
        dialog(a, "fragment_smart_home_thermostat_dialog").findViewById(R.id.img_smart_home_thermostat_schedule).performClick();
        TestSupport.waitForFragment(a, R.id.container_activity_blank_content, SmartHomeThermostatScheduleFragment.class);
        Fragment schedule = a.getSupportFragmentManager().findFragmentById(R.id.container_activity_blank_content);
        CompoundButton active = schedule.getView().findViewById(R.id.switch_fragment_smart_home_thermostat_schedule);
        // The switch takes its state from the portal's answer, so the test waits until it shows
        // the schedule as active.
        waitFor("the schedule shown as active", active::isChecked);
        shadowOf(a).clickMenuItem(R.id.action_edit_general);
        shadowOf(Looper.getMainLooper()).idle();
        // In edit mode the click only changes the switch on screen; nothing has been saved yet.
        active.performClick();
        assertFalse(active.isChecked());
        // back, and the changes discarded
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the switch shows the schedule's stored state again, the one the next save sends
        assertTrue(active.isChecked());
        // The portal still has the schedule active, so turning the switch did not reach the
        // portal.
        assertTrue(portal.find("shThermostat", "id", "TH1").b("scheduleActive"));
    }

    @Test
    public void theCommonAreaDoorUnlocksInsideItsHoursOnly() {
        BlankActivity a = openSmartHome();
        // Common areas is an action tile, matched by its title label; tile would not find it,
        // since it looks for the device name label.
        actionTile(a, "Common areas").performClick();
        TestSupport.waitForFragment(a, R.id.container_activity_blank_content, SmartHomeCommonAreaListFragment.class);
        View list = a.getSupportFragmentManager().findFragmentById(R.id.container_activity_blank_content).getView()
                .findViewById(R.id.list_fragment_smart_home_common_area);
        // the roof terrace can't be unlocked from the app
        row((RecyclerView) list, "Roof terrace").performClick();
        View roof = dialog(a, "fragment_smart_home_amenity_dialog");
        assertEquals("This door cannot be unlocked from the app.", text(roof, R.id.lbl_smart_home_amenity_message));
        View track = roof.findViewById(R.id.section_smart_home_amenity_status);
        // Slides right to left, the same unlock gesture the pool gate gets below.
        swipe(track, track.getWidth() - 5, 5);
        idleFor(300);
        // After 300 ms, no UnlockDoor request for DR2 may be in the log.
        assertTrue(portal.log.stream().noneMatch(r -> r.type.equals("UnlockDoor") && r.get("AmenityDoorId").equals("DR2")));
        roof.findViewById(R.id.img_smart_home_amenity_hide).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the pool gate is open all day
        row((RecyclerView) list, "Pool gate").performClick();
        View pool = dialog(a, "fragment_smart_home_amenity_dialog");
        View poolTrack = pool.findViewById(R.id.section_smart_home_amenity_status);
        swipe(poolTrack, poolTrack.getWidth() - 5, 5);
        // Exactly one amenity log row for DR1 means the unlock reached the portal once.
        waitFor("the gate unlocked", () -> portal.where("shAmenityLog", "doorId", "DR1").size() == 1);
    }

    @Test
    public void theSwitchTakesTouchesAgainAfterAnUpdateThatCannotReachThePortal() {
        BlankActivity a = openSmartHome();
        tile(a, "Switch").performClick();
        View dialog = dialog(a, "fragment_smart_home_switch_dialog");
        View track = dialog.findViewById(R.id.section_fragment_smart_home_switch_swipe);
        // the phone loses its connection as the resident slides the switch on
        offline(a);
        swipe(track, 5, track.getWidth() - 5);
        // Gives the failed update the same 900 ms the online slide gets before the listener is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        // the update fails, and the slider is neither left dead nor under a loading dialog
        waitFor("the slider back", () -> shadowOf(track).getOnTouchListener() != null);
        // "Loading" left in the status label would mean the dialog never left its loading state
        // after the failure.
        assertNotEquals("Loading", text(dialog, R.id.lbl_smart_home_switch_status));
    }

    @Test
    public void aCommonAreaDoorCanBeSlidAgainAfterAnUnlockThatCannotReachThePortal() {
        BlankActivity a = openSmartHome();
        actionTile(a, "Common areas").performClick();
        TestSupport.waitForFragment(a, R.id.container_activity_blank_content, SmartHomeCommonAreaListFragment.class);
        View list = a.getSupportFragmentManager().findFragmentById(R.id.container_activity_blank_content).getView()
                .findViewById(R.id.list_fragment_smart_home_common_area);
        row((RecyclerView) list, "Pool gate").performClick();
        View pool = dialog(a, "fragment_smart_home_amenity_dialog");
        View track = pool.findViewById(R.id.section_smart_home_amenity_status);
        // the phone loses its connection as the resident slides the gate open
        offline(a);
        swipe(track, track.getWidth() - 5, 5);
        // the unlock fails: the spinner goes and the door can be slid again
        waitFor("the slider back", () -> shadowOf(track).getOnTouchListener() != null);
        // The progress bar must be GONE, not merely INVISIBLE.
        assertEquals(View.GONE, pool.findViewById(R.id.progressbar_fragment_smart_home_amenity).getVisibility());
    }

    @Test
    public void anOutletAsksForItsStateAsAnOutlet() {
        // Adds an outlet that belongs to the same profile and gateway as the seeded devices, so it
        // appears in the signed-in resident's device grid.
        Row outlet = portal.insert("shDevice", new Row().set("id", "DV9").set("profileId", "501").set("userId", "IU501")
                .set("gateway", "GW1").set("voyagerId", "VY9").set("name", "Desk outlet").set("type", "Outlet")
                .set("state", "Off").set("battery", 100));
        // The finally block removes the outlet even when an assertion fails, so later tests never
        // see DV9 in their grids.
        try {
            openSmartHome();
            waitFor("the outlet's state asked", () -> portal.log.stream()
                    .anyMatch(r -> r.type.equals("GetDeviceState") && r.get("DeviceId").equals("DV9")));
            // 6 is the outlet's type code
            assertTrue(portal.log.stream().filter(r -> r.type.equals("GetDeviceState") && r.get("DeviceId").equals("DV9"))
                    .allMatch(r -> r.get("DeviceType").equals("6")));
        } finally {
            portal.table("shDevice").remove(outlet);
        }
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** Signs in as Anna and opens Smart home from the drawer. */
    static BlankActivity openSmartHome() {
        // Signs in, then builds the intent that the drawer entry named Smart home would start.
        Intent intent = TestSupport.drawer(TestSupport.signIn(), "Smart home");
        // setup takes the activity through create, start and resume before the fragment is waited
        // for.
        BlankActivity a = Robolectric.buildActivity(BlankActivity.class, intent).setup().get();
        TestSupport.waitForFragment(a, R.id.container_activity_blank_content, SmartHomeFragment.class);
        return a;
    }

    /** The device tile with that name, once it has loaded its state. */
    static View tile(BlankActivity a, String name) {
        // Polls until a grid child has that name and its progress bar is not visible, meaning its
        // state has loaded. On each try the grid is measured and laid out at 1080×6000 px, because
        // a RecyclerView binds no children without a layout pass; the tall height lets tiles far
        // down the grid be bound too.
        RecyclerView grid = a.findViewById(R.id.list_fragment_smart_home_devices);
        // A one-slot array, because the lambda cannot assign to a local variable of this method.
        View[] found = new View[1];
        waitFor("the tile " + name, () -> {
            grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 1080, 6000);
            for (int i = 0; i < grid.getChildCount(); i++) {
                View tile = grid.getChildAt(i);
                TextView label = tile.findViewById(R.id.lbl_smart_home_device_name);
                View progress = tile.findViewById(R.id.progressbar_smart_home_device);
                // Children without a device name label, such as action tiles, are skipped by the
                // null check.
                if (label != null && label.getText().toString().equals(name) && progress.getVisibility() != View.VISIBLE) {
                    found[0] = tile;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The phone loses its connection: the app's requests fail before they reach the portal. */
    static void offline(BlankActivity a) {
        // With no active network info, the app treats the phone as offline, which is what the
        // offline tests rely on.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** A finger laid on the view at fromX and slid to toX, as the touch listener sees it. */
    static void swipe(View v, float fromX, float toX) {
        // A view that has not been laid out has width 0, and the x positions given to the listener
        // would then be meaningless.
        assertTrue("the track has no width", v.getWidth() > 0);
        long t = android.os.SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, fromX, y, 0));
        // One midway move and then the end move, 50 ms apart, so the listener sees the finger
        // travel in steps; every event carries the same down time, t.
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_MOVE, toX, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 150, android.view.MotionEvent.ACTION_UP, toX, y, 0));
        // Runs whatever the listener posted on the main looper before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger laid on the view at x and lifted there, with no slide. */
    static void tap(View v, float x) {
        assertTrue("the track has no width", v.getWidth() > 0);
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, v.getHeight() / 2f, 0));
        // Down and up at the same x, 100 ms apart, with no MOVE in between, so the listener sees a
        // press and a release with no slide.
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, x, v.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The action tile (FAQ, common area, PIN) with that title. */
    static View actionTile(BlankActivity a, String title) {
        RecyclerView grid = a.findViewById(R.id.list_fragment_smart_home_devices);
        View[] found = new View[1];
        waitFor("the tile " + title, () -> {
            // Uses the same 1080×6000 layout as tile, but matches the action title label and does
            // not wait on any progress bar.
            layout(grid);
            for (int i = 0; i < grid.getChildCount(); i++) {
                TextView label = grid.getChildAt(i).findViewById(R.id.lbl_smart_home_action_title);
                if (label != null && label.getText().toString().equals(title)) {
                    found[0] = grid.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The row of the list that shows that text. */
    static View row(RecyclerView list, String text) {
        View[] found = new View[1];
        waitFor("a row " + text, () -> {
            // The list is laid out again on every try, and the first row whose joined text
            // contains the string is returned.
            layout(list);
            for (int i = 0; i < list.getChildCount(); i++)
                if (allText(list.getChildAt(i)).contains(text)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            return false;
        });
        return found[0];
    }

    /**
     * The fixed exact size makes a RecyclerView bind its rows under Robolectric, where views are
     * otherwise never measured.
     */
    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 6000);
    }

    static String status(View tile) {
        return text(tile, R.id.lbl_smart_home_device_status);
    }

    /** The view of the dialog fragment shown under that tag. */
    static View dialog(BlankActivity a, String tag) {
        DialogFragment[] f = new DialogFragment[1];
        waitFor(tag, () -> {
            f[0] = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
            return f[0] != null && f[0].getView() != null;
        });
        idleFor(100);
        return f[0].getView();
    }

    static String text(View root, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first and without separators, so a startsWith check such as Monday's passes only when
     * that text comes first in the subtree.
     */
    static String allText(View v) {
        if (v instanceof TextView)
            return ((TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                b.append(allText(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root))
            return (T) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T v = find(((ViewGroup) root).getChildAt(i), type);
                if (v != null)
                    return v;
            }
        return null;
    }
}
