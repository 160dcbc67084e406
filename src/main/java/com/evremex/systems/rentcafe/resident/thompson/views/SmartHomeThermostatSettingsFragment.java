/*
 * Lets the user pick the thermostat display unit, Celsius or Fahrenheit, and stores the choice in
 * the app's shared preferences. The schedule detail screen reads that preference in updateUI. The
 * row shows the current unit, and tapping it opens an option dialog that writes the new unit at
 * once. On back, the target fragment is told to show the thermostat again and to refresh for the
 * unit change, but only if this fragment is the one currently in the content container.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeThermostat;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.util.ArrayList;
import java.util.Arrays;

public class SmartHomeThermostatSettingsFragment extends DialogFragment implements Common.OnBackClickListener {

    private static final String BUNDLE_KEY_THERMOSTAT = "bundle_key_thermostat";

    public static final String FRAGMENT_NAME = "fragment_smart_home_thermostat_settings";

    /**
     * Received through the arguments and only handed back to the target in onBackClicked. Nothing
     * in this file changes it.
     */
    private SmartHomeThermostat mThermostat;

    public static SmartHomeThermostatSettingsFragment newInstance(SmartHomeThermostat thermostat) {

        SmartHomeThermostatSettingsFragment fragment = new SmartHomeThermostatSettingsFragment();

        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_THERMOSTAT, thermostat);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().getSerializable(BUNDLE_KEY_THERMOSTAT) != null) {
            mThermostat = (SmartHomeThermostat) getArguments().getSerializable(BUNDLE_KEY_THERMOSTAT);
        }

        if (mThermostat == null) {
            // Falls back to an empty thermostat so onBackClicked always has a non-null value to
            // pass.
            mThermostat = new SmartHomeThermostat();
        }

        // Keeps this instance across configuration changes instead of recreating it from the
        // arguments.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View currentView = inflater.inflate(R.layout.fragment_smart_home_thermostat_settings, container, false);

        SharedPreferences pref = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        // One editor is created per view and captured by the option listener, which applies it on
        // every selection.
        SharedPreferences.Editor editor = pref.edit();

        View btnDisplayUnit = currentView.findViewById(R.id.btn_fragment_smart_home_thermostat_settings_display_unit);
        TextView lblDisplayUnitTitle = btnDisplayUnit.findViewById(R.id.lbl_list_item_simple_title);
        lblDisplayUnitTitle.setText(getString(R.string.iot_thermostat_display_unit));

        TextView lblDisplayUnitDetail = btnDisplayUnit.findViewById(R.id.lbl_list_item_simple_detail);
        // Shows the stored unit, or the Fahrenheit label when none is stored, matching the default
        // used by the schedule screen.
        lblDisplayUnitDetail.setText(pref.getString(getString(R.string.pref_key_smart_home_display_unit), getString(R.string.fahrenheit)));

        IconActionDropDown dropDownDisplayUnit = new IconActionDropDown(getActivity());
        // The dropdown stays hidden and is used only for its options dialog, opened from the row
        // click.
        dropDownDisplayUnit.setVisibility(View.GONE);
        dropDownDisplayUnit.setTitle(getString(R.string.iot_thermostat_display_unit));

        ArrayList<String> dropDownDisplayUnitOptions = new ArrayList<>(Arrays.asList(
                getString(R.string.celsius),
                getString(R.string.fahrenheit)
        ));
        dropDownDisplayUnit.setOptions(dropDownDisplayUnitOptions);

        dropDownDisplayUnit.setOnOptionSelectedListener((fragment, option, position) -> {

            String unit;

            // The mapping depends on the option order above: position 0 is Celsius and any other
            // position is Fahrenheit. Reordering the list requires changing this.
            if (position == 0) {
                unit = getString(R.string.celsius);
            } else {
                unit = getString(R.string.fahrenheit);
            }

            editor.putString(getString(R.string.pref_key_smart_home_display_unit), unit);
            // apply() updates the in-memory preferences at once, so any screen reading the unit
            // afterwards sees the new value.
            editor.apply();

            lblDisplayUnitDetail.setText(unit);
        });

        btnDisplayUnit.setOnClickListener(view -> {

            Common.hideSoftKeyboard(getActivity());

            String selectedOption = pref.getString(getString(R.string.pref_key_smart_home_display_unit), getString(R.string.fahrenheit));

            // Preselects the stored unit so the dialog opens with the current choice marked.
            dropDownDisplayUnit.selectOption(selectedOption);
            dropDownDisplayUnit.showOptionsDialog();
        });

        return currentView;
    }

    @Override
    public void onResume() {

        super.onResume();

        Common.checkUserInactivity(getActivity());

        Common.setCustomTitle(getActivity(), getString(R.string.iot_thermostat_settings));

        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (supportActionBar != null) {

            supportActionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));

            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayShowTitleEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);

            // Restore the default up indicator
            supportActionBar.setHomeAsUpIndicator(null);

            supportActionBar.setTitle("");
        }

        // Update status bar color
        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    @Override
    public boolean onBackClicked() {

        // Checks what is currently shown in the activity's content container. The target is
        // notified only when this fragment is on top there.
        boolean thisFragmentIsTheTopFragment = getFragmentManager().findFragmentById(R.id.container_activity_blank_content) instanceof SmartHomeThermostatSettingsFragment;

        if (getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeThermostatCallback && thisFragmentIsTheTopFragment) {
            ((Common.SmartHomeThermostatCallback) getTargetFragment()).showThermostatDrawerView(mThermostat);
            ((Common.SmartHomeThermostatCallback) getTargetFragment()).onUnitUpdated();
        }

        // The back stack is popped whether or not the target was notified.
        getFragmentManager().popBackStack();

        return true;
    }

}
