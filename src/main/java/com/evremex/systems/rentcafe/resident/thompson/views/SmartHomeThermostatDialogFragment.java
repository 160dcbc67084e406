/*
 * Drawer dialog for one thermostat. Changes to mode, fan and set points update mThermostat in
 * place and redraw at once. They also schedule a debounced write through
 * SmartHomeThermostatUpdateWs on a background task. The target fragment, when it implements
 * Common.SmartHomeThermostatCallback, is the owner: it pushes fresh data in through
 * updateThermostat, is asked to reload after each write, and has its background refresh paused
 * while a write runs. The settings and schedule icons open full screens in the blank-activity
 * container, pass the same target on, and dismiss the dialog.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeThermostat;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.SmartHomeThermostatUpdateWs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * The thermostat drawer opened from a thermostat tile: shows the temperature and set points in the
 * chosen unit, sets mode, fan and set points through SmartHomeThermostatUpdateWs, and opens the
 * thermostat settings and schedule screens. Built like the dimmer and lock dialogs beside it.
 */
public class SmartHomeThermostatDialogFragment extends DialogFragment {

    // region Constants

    private static final String BUNDLE_KEY_THERMOSTAT = "bundle_key_thermostat";

    /**
     * Tag under which callers show this dialog.
     */
    public static final String FRAGMENT_NAME = "fragment_smart_home_thermostat_dialog";

    // endregion

    // region Fields

    private SmartHomeThermostat mThermostat;

    /**
     * Handler and runnable of the pending debounced write; both are replaced on every change.
     */
    private Handler mUpdateHandler;
    private Runnable mUpdateRunnable;

    /**
     * The newest write task; onCancelled compares against it to ignore superseded tasks.
     */
    private UpdateThermostatTask mUpdateThermostatTask;

    // endregion

    public SmartHomeThermostatDialogFragment() {
        // Required empty public constructor
    }

    public static SmartHomeThermostatDialogFragment newInstance(SmartHomeThermostat thermostat) {
        SmartHomeThermostatDialogFragment fragment = new SmartHomeThermostatDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_THERMOSTAT, thermostat);
        fragment.setArguments(args);
        return fragment;
    }

    // region Override Methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().getSerializable(BUNDLE_KEY_THERMOSTAT) != null) {
            mThermostat = (SmartHomeThermostat) getArguments().getSerializable(BUNDLE_KEY_THERMOSTAT);
        }
        // An empty thermostat stands in when none was passed, so later getters never meet a null
        // field.
        if (mThermostat == null) {
            mThermostat = new SmartHomeThermostat();
        }
        // The retained instance keeps mThermostat and any pending write across configuration
        // changes.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before content is set, which is why it sits here and not in
        // onCreateView; the transparent background lets the layout draw its own backdrop.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        // The back key still cancels, but outside touches do not; the layout's blur section
        // dismisses instead.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_smart_home_thermostat, container, false);

        rootView.findViewById(R.id.section_smart_home_thermostat_blur).setOnClickListener((view) -> dismiss());
        rootView.findViewById(R.id.img_smart_home_thermostat_hide).setOnClickListener((view) -> dismiss());
        // Only asks the owner to reload; nothing changes locally.
        rootView.findViewById(R.id.btn_smart_home_thermostat_refresh).setOnClickListener((view) -> refreshThermostat());

        // Mode: the options follow the order of the modes array below.
        final Common.SmartHomeThermostatHVACStatus[] modes = {
                Common.SmartHomeThermostatHVACStatus.Off,
                Common.SmartHomeThermostatHVACStatus.Heat,
                Common.SmartHomeThermostatHVACStatus.Cool,
                Common.SmartHomeThermostatHVACStatus.Auto};
        // Never shown as a view; it is used only for its options dialog.
        IconActionDropDown modeDropDown = new IconActionDropDown(getActivity());
        modeDropDown.setVisibility(View.GONE);
        modeDropDown.setTitle(getString(R.string.iot_thermostat));
        modeDropDown.setOptions(new ArrayList<>(Arrays.asList(
                getString(R.string.iot_thermostat_status_off),
                getString(R.string.iot_thermostat_status_heating),
                getString(R.string.iot_thermostat_status_cooling),
                getString(R.string.iot_thermostat_status_auto))));
        // position indexes modes, so the option labels above must stay in the same order as that
        // array.
        modeDropDown.setOnOptionSelectedListener((view, option, position) -> {
            mThermostat.setHVACMode(modes[position]);
            updateThermostatView();
            updateThermostatSettings();
        });
        rootView.findViewById(R.id.img_smart_home_thermostat_mode).setOnClickListener((view) -> {
            // Preselects the current mode; a mode outside the array leaves the previous selection.
            for (int i = 0; i < modes.length; i++) {
                if (modes[i] == mThermostat.getHVACMode()) {
                    modeDropDown.selectOption(i);
                }
            }
            modeDropDown.showOptionsDialog();
        });

        // Fan: Auto or On.
        final Common.SmartHomeThermostatFanStatus[] fanModes = {
                Common.SmartHomeThermostatFanStatus.Auto,
                Common.SmartHomeThermostatFanStatus.On};
        IconActionDropDown fanDropDown = new IconActionDropDown(getActivity());
        fanDropDown.setVisibility(View.GONE);
        fanDropDown.setTitle(getString(R.string.iot_thermostat));
        fanDropDown.setOptions(new ArrayList<>(Arrays.asList(
                getString(R.string.iot_thermostat_status_auto),
                getString(R.string.iot_thermostat_status_fan_on))));
        fanDropDown.setOnOptionSelectedListener((view, option, position) -> {
            mThermostat.setFanMode(fanModes[position]);
            updateThermostatView();
            updateThermostatSettings();
        });
        rootView.findViewById(R.id.img_smart_home_thermostat_fan).setOnClickListener((view) -> {
            // Any fan mode other than On is shown as the Auto option.
            fanDropDown.selectOption(mThermostat.getFanMode() == Common.SmartHomeThermostatFanStatus.On ? 1 : 0);
            fanDropDown.showOptionsDialog();
        });

        // Set points step by 0.5 °C within 10-32 °C, heat kept at least 2.5 °C below cool (the
        // same rules as the schedule detail screen).
        rootView.findViewById(R.id.btn_smart_home_thermostat_cool_plus).setOnClickListener(view -> {
            // Raising cool only widens the gap, so only the ceiling is checked: 31.5 goes to 32,
            // while 32 to 32.5 is refused.
            double coolNewPoint = mThermostat.getCoolSetPointC() + 0.5;
            if (coolNewPoint <= 32) {
                mThermostat.setCoolSetPointC(coolNewPoint);
                onSetPointChanged();
            }
        });

        rootView.findViewById(R.id.btn_smart_home_thermostat_cool_minus).setOnClickListener(view -> {
            double coolNewPoint = mThermostat.getCoolSetPointC() - 0.5;
            // -1 marks heat as unchanged. Example: heat 20, cool 22.5; cool drops to 22, which is
            // below 22.5, so heat drops to 19.5 and the gap stays 2.5.
            double heatNewPoint = -1;
            if (coolNewPoint < (mThermostat.getHeatSetPointC() + 2.5)) {
                heatNewPoint = mThermostat.getHeatSetPointC() - 0.5;
            }
            // Refused when either new value would fall below 10; for example heat 10 and cool 12.5
            // would need heat 9.5, so nothing changes.
            if ((heatNewPoint < 0 || heatNewPoint >= 10) && coolNewPoint >= 10) {
                // Positive means heat was really moved; the -1 marker leaves heat alone.
                if (heatNewPoint > 0) {
                    mThermostat.setHeatSetPointC(heatNewPoint);
                }
                mThermostat.setCoolSetPointC(coolNewPoint);
                onSetPointChanged();
            }
        });

        rootView.findViewById(R.id.btn_smart_home_thermostat_heat_plus).setOnClickListener(view -> {
            double heatNewPoint = mThermostat.getHeatSetPointC() + 0.5;
            // Mirror of cool-minus. Example: heat 22, cool 24.5; heat rises to 22.5, which is
            // above 22, so cool rises to 25. With cool at 32 the push to 32.5 refuses the step.
            double coolNewPoint = -1;
            if (heatNewPoint > (mThermostat.getCoolSetPointC() - 2.5)) {
                coolNewPoint = mThermostat.getCoolSetPointC() + 0.5;
            }
            if ((coolNewPoint < 0 || coolNewPoint <= 32) && heatNewPoint <= 32) {
                if (coolNewPoint > 0) {
                    mThermostat.setCoolSetPointC(coolNewPoint);
                }
                mThermostat.setHeatSetPointC(heatNewPoint);
                onSetPointChanged();
            }
        });

        rootView.findViewById(R.id.btn_smart_home_thermostat_heat_minus).setOnClickListener(view -> {
            double heatNewPoint = mThermostat.getHeatSetPointC() - 0.5;
            // Lowering heat only widens the gap, so only the floor applies: 10.5 goes to 10, while
            // 10 to 9.5 is refused.
            if (heatNewPoint >= 10) {
                mThermostat.setHeatSetPointC(heatNewPoint);
                onSetPointChanged();
            }
        });

        rootView.findViewById(R.id.img_smart_home_thermostat_settings).setOnClickListener((view) -> {
            SmartHomeThermostatSettingsFragment fragment = SmartHomeThermostatSettingsFragment.newInstance(mThermostat);
            openScreen(fragment, SmartHomeThermostatSettingsFragment.FRAGMENT_NAME);
        });

        rootView.findViewById(R.id.img_smart_home_thermostat_schedule).setOnClickListener((view) -> {
            SmartHomeThermostatScheduleFragment fragment = SmartHomeThermostatScheduleFragment.newInstance(mThermostat);
            openScreen(fragment, SmartHomeThermostatScheduleFragment.FRAGMENT_NAME);
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        if (getView() != null) {
            getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    updateThermostatView();
                }
            });
        }
    }

    // endregion

    // region Methods

    /**
     * Called by the owner with fresh thermostat data; data of another thermostat is ignored.
     */
    public void updateThermostat(SmartHomeThermostat thermostat) {
        if (thermostat == null || (mThermostat.getThermostatId() != null
                && !mThermostat.getThermostatId().equals(thermostat.getThermostatId()))) {
            return;
        }
        mThermostat = thermostat;
        updateThermostatView();
    }

    private void openScreen(Fragment fragment, String name) {
        // Hands the dialog's own target to the new screen, so it reports to the same owner.
        fragment.setTargetFragment(getTargetFragment(), 0);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.container_activity_blank_content, fragment, name);
        transaction.addToBackStack(name);
        transaction.commit();

        // Dismissed after the commit, so the dialog closes as the new screen appears.
        dismiss();
    }

    private void refreshThermostat() {
        // Does nothing when the target does not implement the callback.
        if (getTargetFragment() instanceof Common.SmartHomeThermostatCallback) {
            ((Common.SmartHomeThermostatCallback) getTargetFragment()).updateThermostat(mThermostat);
        }
    }

    /**
     * Shared by all four set-point buttons: redraw first, then schedule the write.
     */
    private void onSetPointChanged() {
        updateThermostatView();
        updateThermostatSettings();
    }

    /**
     * Debounces changes: only the last change within 800 ms reaches the web service.
     */
    private void updateThermostatSettings() {
        // Drops a write that has not run yet, so three taps within 800 ms send one request
        // carrying the final values.
        if (mUpdateHandler != null && mUpdateRunnable != null) {
            mUpdateHandler.removeCallbacks(mUpdateRunnable);
        }

        mUpdateRunnable = () -> {
            if (mUpdateThermostatTask != null) {
                // A running task is cancelled; by the time its onCancelled runs, the field already
                // holds the new task, so the check there skips it.
                mUpdateThermostatTask.cancel(true);
            }

            // The task reads mThermostat when it runs, not when it was scheduled.
            mUpdateThermostatTask = new UpdateThermostatTask();
            mUpdateThermostatTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        };

        // A handler created without a looper binds to the calling thread's looper; the callers
        // here are click handlers on the main thread.
        mUpdateHandler = new Handler();
        mUpdateHandler.postDelayed(mUpdateRunnable, 800);
    }

    private void onAsyncTaskFailed(String errorMessage) {
        try {
            // Without a view neither the progress dialog is hidden nor the message shown.
            if (getView() != null) {
                Common.hideProgressDialog(getActivity());
                Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Common.logException(e);
        }
    }

    private String formatTemperature(double celsius) {
        SharedPreferences pref = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        // Defaults to Fahrenheit; only a stored value matching the Celsius string, ignoring case,
        // switches units.
        String unit = pref.getString(getString(R.string.pref_key_smart_home_display_unit), getString(R.string.fahrenheit));

        if (unit != null && unit.equalsIgnoreCase(getString(R.string.celsius))) {
            // Example: 21.5 shows as "21.5°C" with one decimal.
            return String.format(Locale.US, "%.1f\u00B0C", celsius);
        }
        // Fahrenheit is rounded to whole degrees, e.g. 70.7 shows as "71°F".
        return String.format(Locale.US, "%d\u00B0F", Math.round(Formatter.fromCelsiusToFahrenheit(celsius)));
    }

    private void updateThermostatView() {
        // Called from clicks, from updateThermostat and from onStart's layout pass; returns
        // quietly before the view exists or after detach.
        if (getView() == null || getActivity() == null) {
            return;
        }

        TextView lblName = getView().findViewById(R.id.lbl_smart_home_thermostat_name);
        TextView lblStatus = getView().findViewById(R.id.lbl_smart_home_thermostat_status);
        TextView lblTemperature = getView().findViewById(R.id.lbl_smart_home_thermostat_temperature);
        TextView lblHeat = getView().findViewById(R.id.lbl_smart_home_thermostat_heat_number);
        TextView lblCool = getView().findViewById(R.id.lbl_smart_home_thermostat_cool_number);
        ImageView imgMode = getView().findViewById(R.id.img_smart_home_thermostat_mode);
        ProgressBar progressBar = getView().findViewById(R.id.progressbar_fragment_smart_home_thermostat);

        lblName.setText(mThermostat.getThermostatName() != null && mThermostat.getThermostatName().length() > 0
                ? mThermostat.getThermostatName() : getString(R.string.iot_thermostat));

        // While loading, the temperature and set-point labels keep their previous text.
        if (mThermostat.isLoading()) {
            progressBar.setVisibility(View.VISIBLE);
            lblStatus.setText(getString(R.string.loading_now));
            return;
        }
        progressBar.setVisibility(View.GONE);

        lblTemperature.setText(formatTemperature(mThermostat.getTemperature()));
        lblHeat.setText(formatTemperature(mThermostat.getHeatSetPointC()));
        lblCool.setText(formatTemperature(mThermostat.getCoolSetPointC()));

        switch (mThermostat.getHVACMode()) {
            case Off:
                // Off with the fan running shows as fan-on rather than off.
                lblStatus.setText(mThermostat.getFanMode() == Common.SmartHomeThermostatFanStatus.On
                        ? getString(R.string.iot_thermostat_status_fan_on) : getString(R.string.iot_thermostat_status_off));
                imgMode.setImageResource(R.drawable.ic_power);
                break;
            case Heat:
                lblStatus.setText(getString(R.string.iot_thermostat_status_heating));
                imgMode.setImageResource(R.drawable.ic_thermostat_heat);
                break;
            case Cool:
                lblStatus.setText(getString(R.string.iot_thermostat_status_cooling));
                imgMode.setImageResource(R.drawable.ic_thermostat_cool);
                break;
            case Auto:
                lblStatus.setText(getString(R.string.iot_thermostat_status_auto));
                imgMode.setImageResource(R.drawable.ic_thermostat_auto);
                break;
            default:
                lblStatus.setText(getString(R.string.iot_lock_status_unknown));
                imgMode.setImageResource(R.drawable.ic_unknown);
                break;
        }
    }

    // endregion

    // region Tasks

    private class UpdateThermostatTask extends AsyncTask<Void, Void, Void> {
        private final SmartHomeThermostatUpdateWs mWebService = new SmartHomeThermostatUpdateWs();

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());

            // The owner's background refresh stays paused for the whole write; onPostExecute or
            // onCancelled turns it back on.
            if (getTargetFragment() instanceof Common.SmartHomeThermostatCallback) {
                ((Common.SmartHomeThermostatCallback) getTargetFragment()).deactivateBackgroundRefresh();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Sends mThermostat as it stands now, including all changes gathered during the
                // debounce.
                mWebService.updateThermostatInfo(getActivity(), mThermostat);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                // Cancelling from inside doInBackground makes AsyncTask call onCancelled instead
                // of onPostExecute, which shows the error.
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
        protected void onPostExecute(Void val) {
            try {
                // With the activity or view gone, only the owner's background refresh is restored.
                if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
                    Common.hideProgressDialog(getActivity());

                    // A timeout logs the user out and returns without restoring the owner's
                    // refresh.
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                        Common.timeoutLogout(getActivity());
                        return;
                    } else if (mWebService.getErrorMessage().length() > 0) {
                        onAsyncTaskFailed(mWebService.getErrorMessage());
                    }

                    // The update reply carries no state: the owner re-reads the thermostat.
                    if (getTargetFragment() instanceof Common.SmartHomeThermostatCallback) {
                        ((Common.SmartHomeThermostatCallback) getTargetFragment()).updateThermostat(mThermostat);
                        ((Common.SmartHomeThermostatCallback) getTargetFragment()).activateBackgroundRefresh();
                    }
                } else if (getTargetFragment() instanceof Common.SmartHomeThermostatCallback) {
                    ((Common.SmartHomeThermostatCallback) getTargetFragment()).activateBackgroundRefresh();
                }
            } catch (Exception e) {
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            // A task superseded by a newer write is ignored, so replacing it shows no error and
            // does not restart the owner's refresh early.
            if (mUpdateThermostatTask != UpdateThermostatTask.this) {
                return;
            }
            try {
                Common.hideProgressDialog(getActivity());

                if (getTargetFragment() instanceof Common.SmartHomeThermostatCallback) {
                    ((Common.SmartHomeThermostatCallback) getTargetFragment()).activateBackgroundRefresh();
                }

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    // The retry starts a new task that sends the current mThermostat, not a copy
                    // from the failed attempt.
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mUpdateThermostatTask = new UpdateThermostatTask();
                        mUpdateThermostatTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else if (mWebService.getErrorMessage() != null && mWebService.getErrorMessage().length() > 0) {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                } else {
                    // Covers cancellations with no message, such as the logged unexpected
                    // exceptions in doInBackground.
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    // endregion
}
