/*
 * Shows a thermostat's weekly heating and cooling schedule in a day-by-day calendar, lets the user
 * switch to an edit mode, change or copy entries, and upload the result. Two parallel groupings
 * drive everything: mSchedulesGroupByDay holds what the server last returned, and
 * mSchedulesGroupByDayEdited holds deep clones made on entering edit mode, which copying, the
 * update callback and saving all act on. mIsEditing decides which grouping the calendar pages and
 * day lookups read. Loading runs through GetScheduleTask, which replaces the server grouping and
 * the active flag; saving runs through SetScheduleTask, which uploads the edited grouping, then
 * reloads and returns to view mode. Each calendar page is a RecyclerView backed by
 * ListViewAdapter, which renders one day's entries and opens a detail fragment on tap only while
 * editing.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeThermostat;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeThermostatSchedule;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.thompson.controls.WeeklyCalendarView;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.SmartHomeThermostatScheduleGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.SmartHomeThermostatScheduleSetWs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

/**
 * {@link DialogFragment} subclass.
 */
public class SmartHomeThermostatScheduleFragment extends DialogFragment implements Common.OnBackClickListener, Common.SmartHomeThermostatScheduleCallback, WeeklyCalendarView.WeeklyCalendarViewCallback {

    /**
     * Key under which newInstance stores the thermostat and onCreate reads it back.
     */
    private static final String BUNDLE_KEY_THERMOSTAT = "bundle_key_thermostat";

    public static final String FRAGMENT_NAME = "fragment_smart_home_thermostat_schedule";

    /**
     * Thermostat whose schedule is loaded and saved; it is never null after onCreate, which falls
     * back to an empty SmartHomeThermostat.
     */
    private SmartHomeThermostat mThermostat;

    /**
     * At most one load is tracked: refreshSchedule cancels the previous one before replacing it,
     * and onStop cancels it.
     */
    private GetScheduleTask mGetScheduleTask;

    /**
     * At most one save is tracked: saveSchedule cancels the previous one before starting another,
     * and onStop cancels it.
     */
    private SetScheduleTask mSetScheduleTask;

    private TextView mTitleMessageLabel;

    private SwitchCompat mActiveSwitch;

    private SwipeRefreshLayout mRefreshLayout;

    private WeeklyCalendarView mWeeklyCalendarView;

    private Button mCopyButton;

    /**
     * True between toEditMode and toViewMode; it picks the grouping shown, the visible menu item,
     * the switch behaviour and whether rows react to taps.
     */
    private boolean mIsEditing;

    /**
     * Active state as last loaded from the server, or as confirmed in view mode through the switch
     * dialog.
     */
    private boolean mIsActive;

    /**
     * Active state chosen while editing; toEditMode seeds it from mIsActive and SetScheduleTask
     * sends it.
     */
    private boolean mIsActiveEdited;

    /**
     * Server schedule with one inner list per day; a day's list is found by the day of its first
     * entry, not by its position in this list.
     */
    private final ArrayList<ArrayList<SmartHomeThermostatSchedule>> mSchedulesGroupByDay = new ArrayList<>();

    /**
     * Working copy rebuilt from clones in toEditMode; a day that has no list yet is appended at
     * the end by a copy, not inserted in weekday order.
     */
    private final ArrayList<ArrayList<SmartHomeThermostatSchedule>> mSchedulesGroupByDayEdited = new ArrayList<>();

    /**
     * Localized full day names picked in the copy flyout; the copy button clears it each time it
     * opens the flyout.
     */
    private final ArrayList<String> mSelectedDaysToCopy = new ArrayList<>();

    /**
     * Set once any save finishes; from then on, a status error reported by a later load is shown
     * to the user.
     */
    private boolean mHasSavedSchedule = false;

    /**
     * Stores the thermostat as a Serializable argument, so it is still available if the system
     * recreates the fragment from its arguments.
     */
    public static SmartHomeThermostatScheduleFragment newInstance(SmartHomeThermostat thermostat) {
        SmartHomeThermostatScheduleFragment fragment = new SmartHomeThermostatScheduleFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_THERMOSTAT, thermostat);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);

        if (getArguments() != null && getArguments().getSerializable(BUNDLE_KEY_THERMOSTAT) != null) {
            mThermostat = (SmartHomeThermostat) getArguments().getSerializable(BUNDLE_KEY_THERMOSTAT);
        }

        // A missing or empty argument still leaves a usable thermostat object, so later code never
        // has to null-check mThermostat.
        if (mThermostat == null) {
            mThermostat = new SmartHomeThermostat();
        }

        // Keeps this instance, its groupings, flags and task references across configuration
        // changes; only the views are rebuilt through onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_smart_home_thermostat_schedule, container, false);

        mTitleMessageLabel = view.findViewById(R.id.lbl_fragment_smart_home_thermostat_schedule_message);

        mActiveSwitch = view.findViewById(R.id.switch_fragment_smart_home_thermostat_schedule);
        mActiveSwitch.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getActivity()));
        // In edit mode the switch only records the choice for the next save. In view mode a change
        // that differs from mIsActive asks for confirmation: OK stores it and saves at once,
        // Cancel puts the switch back. setChecked(mIsActive) re-enters this listener with
        // isChecked equal to mIsActive, so no second dialog opens; the same holds when
        // GetScheduleTask sets the switch after updating mIsActive.
        mActiveSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (mIsEditing) {
                mIsActiveEdited = isChecked;
            } else {
                if (isChecked != mIsActive) {
                    Common.createWarningDialog(getActivity(), getString(R.string.iot_thermostat_schedule_deactivate), "",
                            getString(android.R.string.ok),
                            getString(android.R.string.cancel),
                            (dialog, which) -> {
                                mIsActive = isChecked;

                                saveSchedule();
                            },
                            (dialog, which) -> {
                                mActiveSwitch.setChecked(mIsActive);

                                dialog.dismiss();
                            });
                }
            }
        });

        mRefreshLayout = view.findViewById(R.id.refresh_fragment_smart_home_thermostat_schedule);
        // Pull-to-refresh reloads from the server; toEditMode disables it and toViewMode enables
        // it again.
        mRefreshLayout.setOnRefreshListener(this::refreshSchedule);

        mWeeklyCalendarView = view.findViewById(R.id.container_fragment_smart_home_thermostat_schedule_calendar);
        mWeeklyCalendarView.setCallback(this);

        String[] daysOfWeek = getResources().getStringArray(R.array.day_of_week_full);

        // Day picker for copying the shown day's entries; each selected option's text is appended
        // to mSelectedDaysToCopy, and copyScheduleToSelectedDays later maps those names back to
        // days.
        final IconActionDropDown copyCalendarFlyout = new IconActionDropDown(getActivity());
        copyCalendarFlyout.setVisibility(View.GONE);
        copyCalendarFlyout.setTitle(getString(R.string.iot_thermostat_schedule_copy));
        copyCalendarFlyout.setIsMultiSelect(true);
        copyCalendarFlyout.setDismissOnSelect(false);
        copyCalendarFlyout.setOnOptionSelectedListener((optionView, option, position) -> mSelectedDaysToCopy.add(option));
        copyCalendarFlyout.setPositiveButtonVisibility(View.VISIBLE);
        // The positive button asks for confirmation first; Continue copies into the edited
        // grouping, hides the flyout and closes the dialog.
        copyCalendarFlyout.setPositiveButtonOnClickListener(v -> {
            Common.createWarningDialog(getActivity(),
                    getString(R.string.iot_thermostat_schedule_copy_warning_title),
                    getString(R.string.iot_thermostat_schedule_copy_warning_message),
                    getString(R.string.label_continue),
                    getString(android.R.string.cancel),
                    (dialog, which) -> {
                        copyScheduleToSelectedDays();

                        copyCalendarFlyout.hideOptionsDialog();

                        dialog.dismiss();
                    },
                    (dialog, which) -> {
                        dialog.dismiss();
                    });
        });

        mCopyButton = view.findViewById(R.id.btn_fragment_smart_home_thermostat_schedule_copy);
        // mutate() gives this button its own drawable state, so the tint does not spread to other
        // views that share the same background drawable.
        mCopyButton.getBackground().mutate().setColorFilter(
                ColorManager.getInstance().getColor(getContext(), R.color.secondary),
                PorterDuff.Mode.SRC_IN);
        // Hidden until toEditMode shows it; toViewMode hides it again.
        mCopyButton.setVisibility(View.GONE);
        // Acts only while editing and only when the day currently shown has at least one entry;
        // otherwise an information dialog explains that there is nothing to copy.
        mCopyButton.setOnClickListener(v -> {
            Common.hideSoftKeyboard(getActivity());

            // Each opening starts with an empty selection, so picks from an earlier opening are
            // not applied again.
            mSelectedDaysToCopy.clear();

            if (mIsEditing) {
                Common.DayOfWeek currentDayOfWeek = mWeeklyCalendarView.getCurrentDayOfWeek();
                ArrayList<SmartHomeThermostatSchedule> schedules = getSchedulesForDay(currentDayOfWeek);
                if (schedules != null && schedules.size() != 0) {
                    // "Selected Days to Copy" options exclude currently selected day
                    ArrayList<String> availableDaysForCopy = new ArrayList<>();

                    // The offered days are the six other days in Sunday-to-Saturday order; for
                    // example, on Wednesday the options are Sunday, Monday, Tuesday, Thursday,
                    // Friday and Saturday.
                    if (currentDayOfWeek != Common.DayOfWeek.Sunday) {
                        availableDaysForCopy.add(getString(R.string.day_of_week_full_sunday));
                    }
                    if (currentDayOfWeek != Common.DayOfWeek.Monday) {
                        availableDaysForCopy.add(getString(R.string.day_of_week_full_monday));
                    }
                    if (currentDayOfWeek != Common.DayOfWeek.Tuesday) {
                        availableDaysForCopy.add(getString(R.string.day_of_week_full_tuesday));
                    }
                    if (currentDayOfWeek != Common.DayOfWeek.Wednesday) {
                        availableDaysForCopy.add(getString(R.string.day_of_week_full_wednesday));
                    }
                    if (currentDayOfWeek != Common.DayOfWeek.Thursday) {
                        availableDaysForCopy.add(getString(R.string.day_of_week_full_thursday));
                    }
                    if (currentDayOfWeek != Common.DayOfWeek.Friday) {
                        availableDaysForCopy.add(getString(R.string.day_of_week_full_friday));
                    }
                    if (currentDayOfWeek != Common.DayOfWeek.Saturday) {
                        availableDaysForCopy.add(getString(R.string.day_of_week_full_saturday));
                    }

                    copyCalendarFlyout.setOptions(availableDaysForCopy);
                    copyCalendarFlyout.showOptionsDialog();
                } else {
                    Common.createInformationDialog(getActivity(), "", getString(R.string.iot_thermostat_schedule_copy_invalid));
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Puts the UI in view mode (switch disabled, refresh enabled, Edit item shown) before the
        // first load fills the calendar.
        toViewMode();
        refreshSchedule();
    }

    @Override
    public void onResume() {
        super.onResume();

        Common.checkUserInactivity(getActivity());
        Common.setCustomTitle(getActivity(), getString(R.string.iot_thermostat_schedule_title));

        // toolbar color
        if (getActivity() != null) {
            ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setBackgroundDrawable(
                        new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
                supportActionBar.setHomeButtonEnabled(true);
                supportActionBar.setDisplayShowTitleEnabled(true);
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                supportActionBar.setDisplayShowHomeEnabled(true);
                supportActionBar.setHomeAsUpIndicator(null);
                supportActionBar.setTitle("");
            }
        }

        // status bar color
        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));

        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; on a Tuesday 3 is passed,
        // so every resume moves the calendar back to today.
        int currentDayOfWeekInt = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        mWeeklyCalendarView.showDayOfWeek(currentDayOfWeekInt);
    }

    @Override
    public void onStop() {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a load or save still
        // running when the screen stops does not apply its result. A load cancelled here is
        // dropped, so it reports nothing, and onStart loads again.
        try {
            if (mGetScheduleTask != null && mGetScheduleTask.cancel(true)) {
                mGetScheduleTask = null;
            }
            if (mSetScheduleTask != null) {
                mSetScheduleTask.cancel(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Restart a load that onStop cancelled.
        if (mGetScheduleTask == null && getView() != null) {
            refreshSchedule();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Exactly one of Edit and Save is visible, chosen by mIsEditing; toEditMode and toViewMode
        // call invalidateOptionsMenu so this runs again after each switch.
        MenuItem menuItemEdit = menu.findItem(R.id.action_edit_general);
        MenuItem menuItemSave = menu.findItem(R.id.action_save_general);
        if (Common.IS_QA) {
            MenuItemCompat.setContentDescription(menuItemEdit, getString(R.string.acc_id_edit));
            MenuItemCompat.setContentDescription(menuItemSave, getString(R.string.acc_id_save));
        }

        menuItemSave.setVisible(mIsEditing);
        menuItemEdit.setVisible(!mIsEditing);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button shows the default arrow in view mode and the close icon in edit mode;
        // both go through the activity's onBackPressed.
        if (item.getItemId() == android.R.id.home) {
            // back button
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
            return true;
        } else if (item.getItemId() == R.id.action_edit_general) {
            toEditMode();
            return true;
        } else if (item.getItemId() == R.id.action_save_general) {
            saveSchedule();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts a fresh load, cancelling any earlier one so only the newest result is applied; it
     * runs on the thread pool so it does not wait behind other AsyncTasks.
     */
    private void refreshSchedule() {
        if (mGetScheduleTask != null) {
            mGetScheduleTask.cancel(true);
        }

        mGetScheduleTask = new GetScheduleTask();
        mGetScheduleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Validates the edited grouping before uploading. An entry counts as entered when it has a
     * start time and both set points are above zero. Within one day, two entered entries with the
     * same "HH:mm" start make the whole schedule invalid; the same time on different days is fine
     * because the set is rebuilt per day. Example: Monday 06:00 twice shows the invalid dialog,
     * while Monday 06:00 and Tuesday 06:00 is saved. With nothing entered anywhere, no request is
     * sent and the screen just returns to view mode.
     */
    private void saveSchedule() {
        boolean isValid = true;
        boolean hasEnteredValue = false;

        for (ArrayList<SmartHomeThermostatSchedule> schedules : mSchedulesGroupByDayEdited) {
            // A new set per day, so clashes are only checked within a single day.
            HashSet<String> startTimes = new HashSet<>();

            if (schedules != null && schedules.size() > 0) {
                for (SmartHomeThermostatSchedule schedule : schedules) {
                    if (schedule != null && schedule.getStartTime() != null
                            && schedule.getHeatSetPointC() > 0D && schedule.getCoolSetPointC() > 0D) {
                        hasEnteredValue = true;

                        String startTimeStr = Formatter.fromCalendarToString(schedule.getStartTime(), "HH:mm");
                        if (startTimes.contains(startTimeStr)) {
                            isValid = false;
                            // Leaves the entry loop at the first clash; the check after it stops
                            // the day loop as well.
                            break;
                        } else {
                            // An empty formatted time is not recorded, so it can never cause a
                            // clash.
                            if (startTimeStr.length() > 0) {
                                startTimes.add(startTimeStr);
                            }
                        }
                    }
                }
            }

            if (!isValid) {
                break;
            }
        }

        if (!hasEnteredValue) {
            toViewMode();
        } else if (!isValid) {
            Common.createInformationDialog(getActivity(),
                    getString(R.string.iot_thermostat_schedule_invalid_title),
                    getString(R.string.iot_thermostat_schedule_invalid_message));
        } else {
            if (mSetScheduleTask != null) {
                mSetScheduleTask.cancel(true);
            }

            mSetScheduleTask = new SetScheduleTask();
            mSetScheduleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Shared failure path for saving: removes the progress dialog and shows the message with no
     * title.
     */
    private void onTaskFailed(String message) {
        Common.hideProgressDialog(getActivity());

        Common.createInformationDialog(getActivity(), "", message);
    }

    @Override
    public void onScheduleUpdated(ArrayList<ArrayList<SmartHomeThermostatSchedule>> updatedSchedulesGroupByDay) {
        mSchedulesGroupByDayEdited.clear();
        if (updatedSchedulesGroupByDay != null) {
            mSchedulesGroupByDayEdited.addAll(updatedSchedulesGroupByDay);

            if (mWeeklyCalendarView != null) {
                mWeeklyCalendarView.notifyDataSetChanged();
            }
        }
    }

    @Override
    public View getWeeklyCalendarContentViewAtIndex(int index) {
        ArrayList<ArrayList<SmartHomeThermostatSchedule>> schedules = mIsEditing ? mSchedulesGroupByDayEdited : mSchedulesGroupByDay;
        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        // The range check keeps an out-of-range index from throwing; the adapter accepts a null
        // list and shows zero rows.
        recyclerView.setAdapter(new ListViewAdapter(index >= 0 && index < schedules.size() ? schedules.get(index) : null));
        return recyclerView;
    }

    /**
     * Switches to editing: disables pull-to-refresh, enables the switch, swaps the home icon to a
     * tinted close icon and rebuilds the working copy from the server grouping.
     */
    private void toEditMode() {
        mIsEditing = true;

        mRefreshLayout.setEnabled(false);

        mActiveSwitch.setEnabled(true);

        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();

            ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (supportActionBar != null) {
                Drawable icon = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.ic_action_close, null);
                if (icon != null) {
                    icon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                    supportActionBar.setHomeAsUpIndicator(icon);
                }
            }
        }

        mTitleMessageLabel.setText(
                String.format(getString(R.string.iot_thermostat_schedule_message_edit),
                        getString(mIsActive ? R.string.iot_thermostat_schedule_active : R.string.iot_thermostat_schedule_inactive).toUpperCase()));

        // Edits to the switch start from the saved state, so saving without touching it sends the
        // current value.
        mIsActiveEdited = mIsActive;

        // copy schedules into the edit list
        mSchedulesGroupByDayEdited.clear();
        // Each entry is cloned, so edits never reach mSchedulesGroupByDay; discarding changes then
        // only needs toViewMode, which makes the pages read the server grouping again.
        for (ArrayList<SmartHomeThermostatSchedule> schedulesForDay : mSchedulesGroupByDay) {
            ArrayList<SmartHomeThermostatSchedule> newSchedulesForDay = new ArrayList<>();
            for (SmartHomeThermostatSchedule schedule : schedulesForDay) {
                SmartHomeThermostatSchedule newSchedule = schedule.clone();
                newSchedulesForDay.add(newSchedule);
            }
            mSchedulesGroupByDayEdited.add(newSchedulesForDay);
        }

        if (mWeeklyCalendarView != null) {
            mWeeklyCalendarView.notifyDataSetChanged();
        }

        // The copy button exists only in edit mode, because copying writes into the edited
        // grouping.
        mCopyButton.setVisibility(View.VISIBLE);
    }

    /**
     * Returns to viewing without clearing the edited grouping; the next toEditMode rebuilds it
     * from the server grouping anyway.
     */
    private void toViewMode() {
        mIsEditing = false;

        mActiveSwitch.setChecked(mIsActive);

        mRefreshLayout.setEnabled(true);

        // Disabled so a tap in view mode cannot reach the confirmation dialog in the switch
        // listener.
        mActiveSwitch.setEnabled(false);

        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();

            ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (supportActionBar != null) {
                // A null indicator restores the theme's default up arrow in place of the close
                // icon.
                supportActionBar.setHomeAsUpIndicator(null);
            }
        }

        mTitleMessageLabel.setText(
                String.format(getString(R.string.iot_thermostat_schedule_message_view),
                        getString(mIsActive ? R.string.iot_thermostat_schedule_active : R.string.iot_thermostat_schedule_inactive).toUpperCase()));

        mCopyButton.setVisibility(View.GONE);

        if (mWeeklyCalendarView != null) {
            mWeeklyCalendarView.notifyDataSetChanged();
        }
    }

    /**
     * Finds a day's list in the grouping chosen by mIsEditing by comparing the day of its first
     * entry. Empty lists and lists whose first entry is null are skipped, and if several lists
     * match, the first one wins. Returns null when none match.
     */
    private ArrayList<SmartHomeThermostatSchedule> getSchedulesForDay(Common.DayOfWeek dayOfWeek) {
        ArrayList<ArrayList<SmartHomeThermostatSchedule>> schedulesGroupByDay = mIsEditing ? mSchedulesGroupByDayEdited : mSchedulesGroupByDay;
        if (schedulesGroupByDay != null) {
            for (ArrayList<SmartHomeThermostatSchedule> schedulesForDay : schedulesGroupByDay) {
                if (schedulesForDay != null && schedulesForDay.size() > 0) {
                    SmartHomeThermostatSchedule schedule = schedulesForDay.get(0);
                    if (schedule != null && schedule.getDayOfWeek() == dayOfWeek) {
                        return schedulesForDay;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Uses the same matching rule as getSchedulesForDay, so both find the same list; returns its
     * position, or -1 when no list matches.
     */
    private int getIndexOfSchedulesForDay(Common.DayOfWeek dayOfWeek) {
        ArrayList<ArrayList<SmartHomeThermostatSchedule>> schedulesGroupByDay = mIsEditing ? mSchedulesGroupByDayEdited : mSchedulesGroupByDay;
        if (schedulesGroupByDay != null) {
            for (int i = 0; i < schedulesGroupByDay.size(); i++) {
                ArrayList<SmartHomeThermostatSchedule> schedulesForDay = schedulesGroupByDay.get(i);
                if (schedulesForDay != null && schedulesForDay.size() > 0) {
                    SmartHomeThermostatSchedule schedule = schedulesForDay.get(0);
                    if (schedule != null && schedule.getDayOfWeek() == dayOfWeek) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Copies the entries of the day currently shown to every day in mSelectedDaysToCopy, inside
     * the edited grouping. Each entry is cloned and given the target day, so source and targets
     * stay independent. An existing target list is replaced at its index; a missing one is
     * appended. Example: copying Monday's two entries to Friday, with Friday's list at index 5,
     * sets index 5 to two clones dated Friday.
     */
    private void copyScheduleToSelectedDays() {
        try {
            Common.DayOfWeek currentDayOfWeek = mWeeklyCalendarView.getCurrentDayOfWeek();
            ArrayList<SmartHomeThermostatSchedule> targetSchedulesForDay = getSchedulesForDay(currentDayOfWeek);
            if (targetSchedulesForDay == null || targetSchedulesForDay.size() == 0) {
                return;
            }

            for (String dayOfWeekString : mSelectedDaysToCopy) {
                // A name that matches none of Monday through Saturday maps to Sunday; this is how
                // the Sunday option is handled.
                Common.DayOfWeek dayOfWeek = Common.DayOfWeek.Sunday;

                if (dayOfWeekString.equalsIgnoreCase(getString(R.string.day_of_week_full_monday))) {
                    dayOfWeek = Common.DayOfWeek.Monday;
                } else if (dayOfWeekString.equalsIgnoreCase(getString(R.string.day_of_week_full_tuesday))) {
                    dayOfWeek = Common.DayOfWeek.Tuesday;
                } else if (dayOfWeekString.equalsIgnoreCase(getString(R.string.day_of_week_full_wednesday))) {
                    dayOfWeek = Common.DayOfWeek.Wednesday;
                } else if (dayOfWeekString.equalsIgnoreCase(getString(R.string.day_of_week_full_thursday))) {
                    dayOfWeek = Common.DayOfWeek.Thursday;
                } else if (dayOfWeekString.equalsIgnoreCase(getString(R.string.day_of_week_full_friday))) {
                    dayOfWeek = Common.DayOfWeek.Friday;
                } else if (dayOfWeekString.equalsIgnoreCase(getString(R.string.day_of_week_full_saturday))) {
                    dayOfWeek = Common.DayOfWeek.Saturday;
                }

                ArrayList<SmartHomeThermostatSchedule> copiedSchedulesForDay = new ArrayList<>();
                for (SmartHomeThermostatSchedule targetSchedule : targetSchedulesForDay) {
                    SmartHomeThermostatSchedule copiedTargetSchedule = targetSchedule.clone();
                    copiedTargetSchedule.setDayOfWeek(dayOfWeek);
                    copiedSchedulesForDay.add(copiedTargetSchedule);
                }

                // The flyout only opens while editing, so both lookups read the edited grouping,
                // which is the list the set or add below changes.
                ArrayList<SmartHomeThermostatSchedule> originalSchedulesForDay = getSchedulesForDay(dayOfWeek);
                int originalSchedulesForDayIndex = getIndexOfSchedulesForDay(dayOfWeek);

                if (originalSchedulesForDay != null) {
                    // replace: before -> after
                    if (originalSchedulesForDayIndex >= 0 && originalSchedulesForDayIndex < mSchedulesGroupByDayEdited.size()) {
                        mSchedulesGroupByDayEdited.set(originalSchedulesForDayIndex, copiedSchedulesForDay);
                    }
                } else {
                    // add
                    mSchedulesGroupByDayEdited.add(copiedSchedulesForDay);
                }
            }

            // refresh
            if (mWeeklyCalendarView != null) {
                mWeeklyCalendarView.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onBackClicked() {
        if (mIsEditing) {
            Common.createWarningDialog(getActivity(), "",
                    getString(R.string.discard_your_changes),
                    getString(android.R.string.ok),
                    getString(android.R.string.cancel),
                    (dialog, which) -> toViewMode(),
                    (dialog, which) -> {
                        // do nothing
                        dialog.dismiss();
                    });
        } else {
            // call-back to thermostat drawer view
            if (getFragmentManager() != null) {
                Fragment containerFragment = getFragmentManager().findFragmentById(R.id.container_activity_blank_content);
                boolean isScheduleFragmentShown = containerFragment instanceof SmartHomeThermostatScheduleFragment;

                if (getTargetFragment() != null &&
                        getTargetFragment() instanceof Common.SmartHomeThermostatCallback &&
                        isScheduleFragmentShown) {
                    ((Common.SmartHomeThermostatCallback) getTargetFragment()).showThermostatDrawerView(mThermostat);
                }

                getFragmentManager().popBackStack();
            }
        }

        return true;
    }

    /**
     * Loads the schedule for mThermostat in the background, then on the UI thread replaces the
     * server grouping and the active flag and redraws the calendar.
     */
    private class GetScheduleTask extends AsyncTask<Void, Void, Void> {

        private final SmartHomeThermostatScheduleGetWs mWebService = new SmartHomeThermostatScheduleGetWs();

        @Override
        protected void onPreExecute() {
            // When the swipe gesture started the load, its spinner already shows progress, so the
            // dialog is skipped.
            if (!mRefreshLayout.isRefreshing()) {
                Common.showProgressDialog(getActivity());
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The web service object keeps the results and the error state, which
                // onPostExecute reads after this returns.
                mWebService.getThermostatSchedule(getActivity(), mThermostat);
            } catch (RentCafeResidentException e) {
                // Any failure cancels the task, so onPostExecute is not called; certificate
                // failures also record CERTIFICATE_ERROR first.
                cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // The fragment may have lost its activity or view while the request ran; nothing
                // is touched in that case.
                if (getActivity() == null
                        || getActivity().isFinishing()
                        || getView() == null) {
                    return;
                }

                Common.hideProgressDialog(getActivity());

                mRefreshLayout.setRefreshing(false);

                // A timeout logs the user out; otherwise the data is applied only when the service
                // reports no error message.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    // The status error is shown only after a save made in this fragment.
                    if (mHasSavedSchedule && mWebService.getStatusError() != null && mWebService.getStatusError().length() > 0) {
                        Common.createInformationDialog(getActivity(), "", mWebService.getStatusError());
                    }

                    mSchedulesGroupByDay.clear();
                    // clear followed by addAll keeps the same final list object, which toEditMode
                    // and getSchedulesForDay read.
                    mSchedulesGroupByDay.addAll(mWebService.getSchedulesGroupByDay());

                    mIsActive = mWebService.isActive();
                    // Set after mIsActive is updated, so the switch listener sees no difference
                    // and opens no dialog.
                    mActiveSwitch.setChecked(mIsActive);

                    mTitleMessageLabel.setText(
                            String.format(getString(R.string.iot_thermostat_schedule_message_view),
                                    getString(mIsActive ? R.string.iot_thermostat_schedule_active : R.string.iot_thermostat_schedule_inactive).toUpperCase()));

                    if (mWeeklyCalendarView != null) {
                        mWeeklyCalendarView.notifyDataSetChanged();
                    }
                } else {
                    Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected void onCancelled() {
            // A load that was replaced or dropped on purpose reports nothing.
            if (mGetScheduleTask != this) {
                return;
            }
            try {
                Common.hideProgressDialog(getActivity());
                mRefreshLayout.setRefreshing(false);
                Common.createInformationDialog(getActivity(), "", getString(R.string.err_msg_general));
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Uploads mIsActiveEdited and the edited grouping for mThermostat; on success it reloads from
     * the server and returns to view mode.
     */
    private class SetScheduleTask extends AsyncTask<Void, Void, Void> {

        private final SmartHomeThermostatScheduleSetWs mWebService = new SmartHomeThermostatScheduleSetWs();

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                mWebService.setThermostatSchedule(getActivity(), mThermostat, mIsActiveEdited, mSchedulesGroupByDayEdited);
            } catch (RentCafeResidentException e) {
                // Keeps the exception's message; cancel(true) sends completion to onCancelled,
                // which shows the general error instead.
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // Set before the detached check, so the flag is kept even when the view is already
                // gone.
                mHasSavedSchedule = true;

                if (getActivity() == null
                        || getActivity().isFinishing()
                        || getView() == null) {
                    return;
                }

                Common.hideProgressDialog(getActivity());

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    // The reload starts before toViewMode; its results arrive later and replace
                    // the server grouping that the view-mode pages show.
                    refreshSchedule();
                    toViewMode();
                } else {
                    // Errors reported by the service without a timeout are shown as they are.
                    onTaskFailed(mWebService.getErrorMessage());
                }
            } catch (Exception ex) {
                // An exception while handling the result still removes the progress dialog and
                // shows the general error.
                Common.logException(ex);

                onTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                Common.hideProgressDialog(getActivity());

                onTaskFailed(getString(R.string.err_msg_general));
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Renders one day's entries; it keeps a reference to the list, not a copy, and accepts null,
     * which gives zero rows.
     */
    private class ListViewAdapter extends RecyclerView.Adapter<ListViewAdapter.ScheduleViewHolder> {

        private final ArrayList<SmartHomeThermostatSchedule> mSchedules;

        ListViewAdapter(ArrayList<SmartHomeThermostatSchedule> schedules) {
            mSchedules = schedules;
        }

        @Override
        public int getItemCount() {
            // A null list yields no rows, so onBindViewHolder is never called with it.
            return mSchedules != null ? mSchedules.size() : 0;
        }

        @Override
        public ScheduleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_thermostat_schedule, parent, false);
            return new ScheduleViewHolder(view);
        }

        /**
         * The day-name header appears only on the first row, so each page reads as one day. Every
         * container and indicator is hidden first because holders are reused, then the matching
         * one is shown again.
         */
        @Override
        public void onBindViewHolder(ScheduleViewHolder viewHolder, int position) {
            // header: show only for first row
            viewHolder.getHeaderLabel().setVisibility(position == 0 ? View.VISIBLE : View.GONE);

            // content
            viewHolder.getContentContainer().setVisibility(View.GONE);
            viewHolder.getContentIndicator().setVisibility(View.GONE);

            // empty
            viewHolder.getEmptyContainer().setVisibility(View.GONE);
            viewHolder.getEmptyIndicator().setVisibility(View.GONE);

            // update UI
            SmartHomeThermostatSchedule schedule = position >= 0 && position < mSchedules.size() ? mSchedules.get(position) : null;
            // A row is filled by the same rule saveSchedule uses: a start time and both set points
            // above zero; anything else shows the empty layout.
            if (schedule != null) {
                viewHolder.getHeaderLabel().setText(Formatter.fromDayOfWeekToString(getActivity(), schedule.getDayOfWeek()));

                if (schedule.getStartTime() != null && schedule.getHeatSetPointC() > 0D && schedule.getCoolSetPointC() > 0D) {
                    viewHolder.getContentContainer().setVisibility(View.VISIBLE);
                    viewHolder.getContentIndicator().setVisibility(mIsEditing ? View.VISIBLE : View.GONE);

                    // The time is split into an hour-minute label and a separate AM/PM label using
                    // the patterns "h:mm" and "a".
                    viewHolder.getTimeLabel().setText(Formatter.fromCalendarToString(schedule.getStartTime(), "h:mm"));
                    viewHolder.getAmPmLabel().setText(Formatter.fromCalendarToString(schedule.getStartTime(), "a"));

                    viewHolder.getTypeLabel().setText(Formatter.fromSmartHomeThermostatScheduleTypeToString(
                            getActivity(),
                            schedule.getScheduleType()).toUpperCase());

                    if (getActivity() != null) {
                        // The unit preference defaults to Fahrenheit, and any stored value other
                        // than Celsius (ignoring case) also shows Fahrenheit.
                        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                        String displayUnit = sharedPreferences.getString(getString(R.string.pref_key_smart_home_display_unit), getString(R.string.fahrenheit));
                        displayUnit = displayUnit == null ? "" : displayUnit;

                        if (displayUnit.equalsIgnoreCase(getString(R.string.celsius))) {
                            // Celsius keeps one decimal with a fixed US locale, so the decimal
                            // mark is always a dot; for example 21.25 shows as "21.3".
                            viewHolder.getHeatLabel().setText(String.format(Locale.US, "%.1f", schedule.getHeatSetPointC()));
                            viewHolder.getCoolLabel().setText(String.format(Locale.US, "%.1f", schedule.getCoolSetPointC()));
                        } else {
                            // Fahrenheit is rounded to a whole number with Math.round, so a
                            // converted 69.8 shows as "70".
                            viewHolder.getCoolLabel().setText(String.format(Locale.US, "%d", Math.round(Formatter.fromCelsiusToFahrenheit(schedule.getCoolSetPointC()))));
                            viewHolder.getHeatLabel().setText(String.format(Locale.US, "%d", Math.round(Formatter.fromCelsiusToFahrenheit(schedule.getHeatSetPointC()))));
                        }
                    }
                } else {
                    viewHolder.getEmptyContainer().setVisibility(View.VISIBLE);
                    // In edit mode the indicator shows that empty rows can also be tapped.
                    viewHolder.getEmptyIndicator().setVisibility(mIsEditing ? View.VISIBLE : View.GONE);

                    viewHolder.getEmptyLabel().setText(
                            String.format(
                                    getString(R.string.iot_thermostat_schedule_empty),
                                    Formatter.fromSmartHomeThermostatScheduleTypeToString(getActivity(), schedule.getScheduleType()).toUpperCase()));
                }
            }

            // Rows react to taps only in edit mode, and the listener is cleared otherwise because
            // holders are reused. The inner mIsEditing check also covers a tap that arrives after
            // leaving edit mode on a row bound earlier.
            if (mIsEditing) {
                viewHolder.getItemView().setOnClickListener(view -> {
                    if (mIsEditing && getFragmentManager() != null) {
                        // Passes the tapped entry with the edited grouping and sets this
                        // fragment as the target, so the detail fragment can call back through the
                        // interfaces this class implements.
                        SmartHomeThermostatScheduleDetailFragment scheduleDetailFragment = SmartHomeThermostatScheduleDetailFragment.newInstance(schedule, mSchedulesGroupByDayEdited);
                        scheduleDetailFragment.setTargetFragment(SmartHomeThermostatScheduleFragment.this, 0);
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        // Added on top of this fragment in the shared content container rather
                        // than replacing it, and put on the back stack, so back returns here.
                        fragmentTransaction.add(R.id.container_activity_blank_content, scheduleDetailFragment, "fragment_smart_home_thermostat_schedule_detail");
                        fragmentTransaction.addToBackStack("fragment_smart_home_thermostat_schedule_detail");
                        fragmentTransaction.commit();
                    }
                });
            } else {
                viewHolder.getItemView().setOnClickListener(null);
            }
        }

        /**
         * Looks up all row views once per inflated row, so binding does not search the view tree
         * again.
         */
        class ScheduleViewHolder extends RecyclerView.ViewHolder {
            private final View mItemView;
            private final TextView mHeaderLabel;
            private final View mContentContainer;
            private final View mEmptyContainer;
            private final TextView mEmptyLabel;
            private final TextView mTimeLabel;
            private final TextView mAmPmLabel;
            private final TextView mTypeLabel;
            private final TextView mHeatLabel;
            private final TextView mCoolLabel;
            private final ImageView mIndicator;
            private final ImageView mEmptyIndicator;

            View getItemView() { return mItemView; }

            TextView getHeaderLabel() { return mHeaderLabel; }

            View getContentContainer() { return mContentContainer; }

            View getEmptyContainer() { return mEmptyContainer; }

            TextView getEmptyLabel() { return mEmptyLabel; }

            TextView getTimeLabel() { return mTimeLabel; }

            TextView getAmPmLabel() { return mAmPmLabel; }

            TextView getTypeLabel() { return mTypeLabel; }

            TextView getHeatLabel() { return mHeatLabel; }

            TextView getCoolLabel() { return mCoolLabel; }

            View getContentIndicator() { return mIndicator; }

            View getEmptyIndicator() { return mEmptyIndicator; }

            ScheduleViewHolder(final View view) {
                super(view);

                mItemView = view;
                mHeaderLabel = view.findViewById(R.id.lbl_list_item_thermostat_schedule_header);
                mContentContainer = view.findViewById(R.id.container_list_item_thermostat_schedule);
                mEmptyContainer = view.findViewById(R.id.container_list_item_thermostat_schedule_empty);
                mEmptyLabel = view.findViewById(R.id.lbl_list_item_thermostat_schedule_empty);
                mTimeLabel = view.findViewById(R.id.lbl_list_item_thermostat_schedule_time);
                mAmPmLabel = view.findViewById(R.id.lbl_list_item_thermostat_schedule_time_am_pm);
                mTypeLabel = view.findViewById(R.id.lbl_list_item_thermostat_schedule_type);
                mHeatLabel = view.findViewById(R.id.lbl_list_item_thermostat_schedule_heat);
                mCoolLabel = view.findViewById(R.id.lbl_list_item_thermostat_schedule_cool);
                mIndicator = view.findViewById(R.id.img_list_item_thermostat_schedule_indicator);
                mEmptyIndicator = view.findViewById(R.id.img_list_item_thermostat_schedule_empty_indicator);

                // The tints do not depend on the entry, so they are applied once here: tertiary
                // for the heat and cool icons and a light colour for both indicators.
                ImageView imgCool = view.findViewById(R.id.img_list_item_thermostat_schedule_cool);
                ImageView imgHeat = view.findViewById(R.id.img_list_item_thermostat_schedule_heat);

                // icon tints
                imgCool.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.tertiary), PorterDuff.Mode.SRC_IN);
                imgHeat.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.tertiary), PorterDuff.Mode.SRC_IN);
                mIndicator.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                mEmptyIndicator.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
            }
        }
    }
}
