/*
 * Shows one thermostat schedule entry (one schedule type on one day of the week) and lets the user
 * edit its start time and its cool and heat set points in Celsius. The entry is cloned into
 * mScheduleEdited. The plus and minus buttons change the clone in half-degree steps, and updateUI
 * redraws the values in the unit stored in shared preferences. Save writes the clone into the
 * day-grouped schedule lists, hands those lists to the target fragment, and pops the back stack.
 * Back compares the clone with the original and asks before discarding unsaved changes.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeThermostatSchedule;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

public class SmartHomeThermostatScheduleDetailFragment extends DialogFragment implements Common.OnBackClickListener, DatePickerFragment.DatePickerCaller {

    private static final String BUNDLE_KEY_SCHEDULE = "bundle_key_thermostat_schedule";
    private static final String BUNDLE_KEY_SCHEDULES = "bundle_key_thermostat_schedules";

    public static final String FRAGMENT_NAME = "fragment_smart_home_thermostat_schedule_detail";

    /**
     * Schedule as received in the arguments. It is never edited and serves only as the baseline
     * that onBackClicked compares against.
     */
    private SmartHomeThermostatSchedule mSchedule;
    /**
     * Working copy that every button, the date picker callbacks and Save act on.
     */
    private SmartHomeThermostatSchedule mScheduleEdited;
    /**
     * Every day's schedule list, filled from the arguments in onCreate. On Save, one entry is
     * replaced and the whole structure is passed to the target's onScheduleUpdated.
     */
    private final ArrayList<ArrayList<SmartHomeThermostatSchedule>> mSchedulesGroupByDayEdited = new ArrayList<>();

    /**
     * Kept as a field so the date picker callbacks and updateUI can set the start time text
     * without looking up the view again.
     */
    private TextView mStartTimeLabel;

    /**
     * Both values are stored as Serializable arguments, so they are available again when onCreate
     * runs.
     */
    public static SmartHomeThermostatScheduleDetailFragment newInstance(SmartHomeThermostatSchedule schedule, ArrayList<ArrayList<SmartHomeThermostatSchedule>> schedulesGroupByDay) {

        SmartHomeThermostatScheduleDetailFragment fragment = new SmartHomeThermostatScheduleDetailFragment();

        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_SCHEDULE, schedule);
        args.putSerializable(BUNDLE_KEY_SCHEDULES, schedulesGroupByDay);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments() != null && getArguments().getSerializable(BUNDLE_KEY_SCHEDULE) != null) {
            mSchedule = (SmartHomeThermostatSchedule) getArguments().getSerializable(BUNDLE_KEY_SCHEDULE);
        }

        if (getArguments() != null && getArguments().getSerializable(BUNDLE_KEY_SCHEDULES) != null) {
            // The unchecked cast relies on the caller having passed the
            // ArrayList<ArrayList<SmartHomeThermostatSchedule>> stored by newInstance.
            mSchedulesGroupByDayEdited.addAll((ArrayList<ArrayList<SmartHomeThermostatSchedule>>) getArguments().getSerializable(BUNDLE_KEY_SCHEDULES));
        }

        // A missing argument gives an empty schedule, which the default-filling step below then
        // treats as new.
        if (mSchedule == null) {
            mSchedule = new SmartHomeThermostatSchedule();
        }

        // Edits go to a clone so that mSchedule stays the reference for the unsaved-changes check
        // in onBackClicked.
        mScheduleEdited = mSchedule.clone();

        // An empty schedule gets default start time and set points
        if (mScheduleEdited.getStartTime() == null && mScheduleEdited.getCoolSetPointC() == 0 && mScheduleEdited.getHeatSetPointC() == 0) {
            // Only the clone receives these defaults (now, cool 21, heat 16). For a new entry the
            // clone therefore already differs from mSchedule in these fields.
            mScheduleEdited.setStartTime(Calendar.getInstance());
            mScheduleEdited.setCoolSetPointC(21);
            mScheduleEdited.setHeatSetPointC(16);
        }

        // Keeps this instance, and with it the unsaved clone, across configuration changes instead
        // of recreating it from the arguments.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View currentView = inflater.inflate(R.layout.fragment_smart_home_thermostat_schedule_detail, container, false);

        // The header uses the original schedule's type and day. Those identify the entry and are
        // also what Save matches on.
        String message = getString(
                R.string.iot_thermostat_schedule_detail_message,
                Formatter.fromSmartHomeThermostatScheduleTypeToString(getActivity(), mSchedule.getScheduleType()).toUpperCase(),
                Formatter.fromDayOfWeekToString(getActivity(), mSchedule.getDayOfWeek())
        );

        TextView lblMessage = currentView.findViewById(R.id.lbl_fragment_smart_home_thermostat_schedule_detail_message);
        lblMessage.setText(message);

        if (getActivity() != null) {
            View bgCoolPlus = currentView.findViewById(R.id.background_smart_home_thermostat_schedule_detail_cool_plus);
            Common.updateDrawableBackgroundColor(bgCoolPlus, ContextCompat.getColor(getActivity(), R.color.background_dark_content));

            View bgCoolMinus = currentView.findViewById(R.id.background_smart_home_thermostat_schedule_detail_cool_minus);
            Common.updateDrawableBackgroundColor(bgCoolMinus, ContextCompat.getColor(getActivity(), R.color.background_dark_content));

            View bgHeatPlus = currentView.findViewById(R.id.background_smart_home_thermostat_schedule_detail_heat_plus);
            Common.updateDrawableBackgroundColor(bgHeatPlus, ContextCompat.getColor(getActivity(), R.color.background_dark_content));

            View bgHeatMinus = currentView.findViewById(R.id.background_smart_home_thermostat_schedule_detail_heat_minus);
            Common.updateDrawableBackgroundColor(bgHeatMinus, ContextCompat.getColor(getActivity(), R.color.background_dark_content));
        }

        mStartTimeLabel = currentView.findViewById(R.id.lbl_fragment_smart_home_thermostat_schedule_detail_start_time);
        // Opens the picker with the edited start time, or the current time if none is set.
        mStartTimeLabel.setOnClickListener(view -> {
            if (getFragmentManager() != null) {

                DatePickerFragment fragment = DatePickerFragment.newInstance(
                        DatePickerFragment.DatePickerCallerContext.SMART_HOME_THERMOSTAT_SCHEDULE_START_TIME,
                        mScheduleEdited.getStartTime() == null ? Calendar.getInstance() : mScheduleEdited.getStartTime(),
                        null,
                        getString(R.string.start_date),
                        false,
                        false,
                        true,
                        true
                );
                fragment.setCancelable(true);
                // The target fragment is how the picker reaches onDateSelected and onDateCleared
                // on this DatePickerCaller.
                fragment.setTargetFragment(SmartHomeThermostatScheduleDetailFragment.this, 0);
                fragment.show(getFragmentManager(), "date_picker");
            }
        });

        currentView.findViewById(R.id.btn_smart_home_thermostat_schedule_detail_cool_plus).setOnClickListener(view -> {

            // Raising cool only widens the gap to heat, so just the 32 °C ceiling is checked. From
            // 32.0 the button leaves the value unchanged.
            double coolNewPoint = mScheduleEdited.getCoolSetPointC() + 0.5;

            if (coolNewPoint <= 32) {
                mScheduleEdited.setCoolSetPointC(coolNewPoint);
            }

            updateUI();
        });

        currentView.findViewById(R.id.btn_smart_home_thermostat_schedule_detail_cool_minus).setOnClickListener(view -> {

            double coolNewPoint = mScheduleEdited.getCoolSetPointC() - 0.5;
            // -1 means heat does not need to move. Set points are never negative here because of
            // the 10 °C floors, so it cannot clash with a real value.
            double heatNewPoint = -1;

            // Keep the heat set point at least 2.5 degrees below the cool set point
            if (coolNewPoint < (mScheduleEdited.getHeatSetPointC() + 2.5)) {
                heatNewPoint = mScheduleEdited.getHeatSetPointC() - 0.5;
            }

            // The step is applied only if cool stays at or above 10 and any pushed heat value also
            // stays at or above 10. Otherwise nothing changes. Example: cool 18.5, heat 16 gives
            // new cool 18.0, which is below 18.5, so heat becomes 15.5 and both are stored. With
            // heat at 10.0, the push would give 9.5 and the press is ignored.
            if ((heatNewPoint < 0 || heatNewPoint >= 10) && coolNewPoint >= 10) {

                // Stores heat only when the gap rule above produced a value, not when it is still
                // the -1 marker.
                if (heatNewPoint > 0) {
                    mScheduleEdited.setHeatSetPointC(heatNewPoint);
                }

                mScheduleEdited.setCoolSetPointC(coolNewPoint);

            }

            updateUI();
        });

        currentView.findViewById(R.id.btn_smart_home_thermostat_schedule_detail_heat_plus).setOnClickListener(view -> {

            double heatNewPoint = mScheduleEdited.getHeatSetPointC() + 0.5;
            // -1 has the same "cool stays put" meaning as heatNewPoint in the cool-minus handler.
            double coolNewPoint = -1;

            // Keep the cool set point at least 2.5 degrees above the heat set point
            if (heatNewPoint > (mScheduleEdited.getCoolSetPointC() - 2.5)) {
                coolNewPoint = mScheduleEdited.getCoolSetPointC() + 0.5;
            }

            // Heat must stay at or below 32, and a pushed cool value must also stay at or below
            // 32. Example: heat 18.5, cool 21 gives new heat 19.0, which is above 18.5, so cool
            // becomes 21.5. With cool already at 32.0, the pushed 32.5 blocks the whole step.
            if ((coolNewPoint < 0 || coolNewPoint <= 32) && heatNewPoint <= 32) {

                if (coolNewPoint > 0) {
                    mScheduleEdited.setCoolSetPointC(coolNewPoint);
                }

                mScheduleEdited.setHeatSetPointC(heatNewPoint);
            }

            updateUI();
        });

        currentView.findViewById(R.id.btn_smart_home_thermostat_schedule_detail_heat_minus).setOnClickListener(view -> {

            // Lowering heat only widens the gap to cool, so only the 10 °C floor applies.
            double heatNewPoint = mScheduleEdited.getHeatSetPointC() - 0.5;

            if (heatNewPoint >= 10) {
                mScheduleEdited.setHeatSetPointC(heatNewPoint);
            }

            updateUI();
        });


        return currentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first draw of the values happens here rather than in onCreateView, because updateUI
        // needs getView(), which is available only after onCreateView has returned.
        updateUI();
    }

    @Override
    public void onResume() {

        super.onResume();

        Common.checkUserInactivity(getActivity());

        Common.setCustomTitle(getActivity(), getString(R.string.iot_thermostat_schedule_title));

        if (getActivity() != null) {

            ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

            if (supportActionBar != null) {

                supportActionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));

                supportActionBar.setHomeButtonEnabled(true);
                supportActionBar.setDisplayShowTitleEnabled(true);
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                supportActionBar.setDisplayShowHomeEnabled(true);
                supportActionBar.setTitle("");

                // Uses a tinted close icon instead of the usual up arrow. Screens that want the
                // default arrow back must reset it, as SmartHomeThermostatSettingsFragment does.
                Drawable targetDrawable = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.ic_action_close, null);

                if (targetDrawable != null) {
                    targetDrawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                    supportActionBar.setHomeAsUpIndicator(targetDrawable);
                }

            }
        }

        // Update status bar color
        Window window = getActivity().getWindow();
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        for (int i = 0; i < menu.size(); i++) {
            // Hides every item in the menu, including items added by the activity or other
            // fragments, so that Save is the only visible action.
            if (menu.getItem(i).getItemId() != R.id.action_save) {
                menu.getItem(i).setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            if (getActivity() != null) {
                // The toolbar close button takes the same route as the system back button.
                getActivity().onBackPressed();
            }

            return true;
        }

        if (item.getItemId() == R.id.action_save) {

            boolean found = false;

            // Finds the first entry anywhere in the lists with the same schedule type and day as
            // the clone, replaces it with the clone, and stops. If nothing matches, the lists are
            // passed on unchanged.
            for (int i = 0; i < mSchedulesGroupByDayEdited.size(); i++) {

                ArrayList<SmartHomeThermostatSchedule> schedules = mSchedulesGroupByDayEdited.get(i);

                for (int j = 0; j < schedules.size(); j++) {

                    SmartHomeThermostatSchedule thermostatSchedule = schedules.get(j);

                    if (thermostatSchedule.getScheduleType() == mScheduleEdited.getScheduleType() && thermostatSchedule.getDayOfWeek() == mScheduleEdited.getDayOfWeek()) {
                        schedules.set(j, mScheduleEdited);
                        found = true;
                        break;
                    }
                }

                if (found) {

                    // Re-sorts only the changed day's list with compareScheduleType, so its
                    // entries stay in schedule-type order after the replacement.
                    Collections.sort(schedules, (schedule1, schedule2) -> SmartHomeThermostatSchedule.compareScheduleType(schedule1, schedule2));
                    mSchedulesGroupByDayEdited.set(i, schedules);
                    break;
                }
            }

            // The result goes back only through a target fragment that implements
            // SmartHomeThermostatScheduleCallback. Without one, the screen still closes and the
            // edit is dropped.
            if (getTargetFragment() instanceof Common.SmartHomeThermostatScheduleCallback) {
                ((Common.SmartHomeThermostatScheduleCallback) getTargetFragment()).onScheduleUpdated(mSchedulesGroupByDayEdited);
            }

            if (getFragmentManager() != null) {
                // Pops immediately, after the callback, so the caller has the updated lists before
                // this screen is removed.
                getFragmentManager().popBackStackImmediate();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Safe to call at any point in the lifecycle. It does nothing until the view and activity
     * exist. Values are stored in Celsius and converted only for display.
     */
    private void updateUI() {

        if (getView() != null && getActivity() != null && mScheduleEdited != null) {

            TextView lblCoolPointNumber = getView().findViewById(R.id.lbl_smart_home_thermostat_schedule_detail_cool_number);
            TextView lblHeatPointNumber = getView().findViewById(R.id.lbl_smart_home_thermostat_schedule_detail_heat_number);

            SharedPreferences pref = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);

            // Defaults to the Fahrenheit label when no unit has been chosen. This is the same key
            // and default that SmartHomeThermostatSettingsFragment writes and reads.
            String unit = pref.getString(getString(R.string.pref_key_smart_home_display_unit), getString(R.string.fahrenheit));

            if (unit == null) {
                unit = "";
            }

            // Any stored value other than the Celsius label, ignoring case and including an empty
            // one, is shown as Fahrenheit.
            if (unit.equalsIgnoreCase(getString(R.string.celsius))) {
                // Celsius is shown with one decimal, so half-degree steps are visible, e.g. 20.5.
                lblCoolPointNumber.setText(String.format(Locale.US, "%.1f", mScheduleEdited.getCoolSetPointC()));
                lblHeatPointNumber.setText(String.format(Locale.US, "%.1f", mScheduleEdited.getHeatSetPointC()));
            } else {
                // Fahrenheit is rounded to a whole number with Math.round, e.g. 69.8 becomes 70.
                // Two half-degree Celsius steps can therefore show the same or skipping numbers.
                lblCoolPointNumber.setText(String.format(Locale.US, "%d", Math.round(Formatter.fromCelsiusToFahrenheit(mScheduleEdited.getCoolSetPointC()))));
                lblHeatPointNumber.setText(String.format(Locale.US, "%d", Math.round(Formatter.fromCelsiusToFahrenheit(mScheduleEdited.getHeatSetPointC()))));
            }


            mStartTimeLabel.setText(
                    Formatter.fromCalendarToString(
                            mScheduleEdited.getStartTime(),
                            Formatter.getLocalizedTimeFormatPattern(getActivity())));
        }
    }

    @Override
    public void onDateSelected(DatePickerFragment.DatePickerCallerContext context, Calendar date, boolean allDay) {
        // Ignores results from any other picker context.
        if (context == DatePickerFragment.DatePickerCallerContext.SMART_HOME_THERMOSTAT_SCHEDULE_START_TIME) {

            mScheduleEdited.setStartTime(date);

            // The value is stored even when there is no view. The label is then refreshed by
            // updateUI once the view exists.
            if (getView() != null) {
                mStartTimeLabel.setText(
                        Formatter.fromCalendarToString(
                                mScheduleEdited.getStartTime(),
                                Formatter.getLocalizedTimeFormatPattern(getActivity())));
            }
        }
    }

    @Override
    public void onDateCleared(DatePickerFragment.DatePickerCallerContext context) {
        if (context == DatePickerFragment.DatePickerCallerContext.SMART_HOME_THERMOSTAT_SCHEDULE_START_TIME) {

            // Clearing leaves the start time null. On Save it is stored as null and is not
            // re-defaulted, because the defaults are applied only in onCreate.
            mScheduleEdited.setStartTime(null);

            if (getView() != null) {
                mStartTimeLabel.setText(
                        Formatter.fromCalendarToString(
                                mScheduleEdited.getStartTime(),
                                Formatter.getLocalizedTimeFormatPattern(getActivity())));
            }
        }
    }

    @Override
    public boolean onBackClicked() {

        // Uses SmartHomeThermostatSchedule.equals to decide whether anything changed since the
        // screen opened.
        if (!mScheduleEdited.equals(mSchedule)) {

            Common.createWarningDialog(getActivity(), "",
                    getString(R.string.discard_your_changes),
                    getString(android.R.string.ok),
                    getString(android.R.string.cancel),
                    (dialog, which) -> {
                        // Confirming discards the clone and leaves immediately. Cancel only closes
                        // the dialog and keeps the user on this screen.
                        if (getFragmentManager() != null) {
                            getFragmentManager().popBackStackImmediate();
                        }
                    },
                    (dialog, which) -> dialog.dismiss());

        } else {

            if (getFragmentManager() != null) {
                getFragmentManager().popBackStack();
            }
        }

        // Returns true in every branch, including while the dialog is open.
        return true;
    }

}
