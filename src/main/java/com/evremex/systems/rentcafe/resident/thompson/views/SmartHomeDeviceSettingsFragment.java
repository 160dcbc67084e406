/*
 * Shows the settings screen for one smart home device, taken from the argument bundle, with only
 * the activity log entry left visible. Tapping that entry stacks a SmartHomeDeviceLogFragment for
 * the same device in the shared content container, with this fragment as its target. onResume
 * reapplies the title and the dark action bar and status bar colours. On back, the device is
 * passed to the target fragment only when this fragment is the one on top, and then the back stack
 * is popped.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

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
import androidx.fragment.app.FragmentTransaction;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeDevice;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

public class SmartHomeDeviceSettingsFragment extends DialogFragment
        implements Common.OnBackClickListener {
    /** The fragment's name. */
    public static final String FRAGMENT_NAME = "fragment_smart_home_lock_settings";

    /**
     * Read back in onCreate; the device goes into this fragment's own arguments bundle, so the log
     * fragment's key of the same name does not collide with it.
     */
    private static final String BUNDLE_KEY_DEVICE = "bundle_key_device";

    /** This device, pass in through the argument bundle. */
    private SmartHomeDevice mDevice;

    public SmartHomeDeviceSettingsFragment() {
    }

    /**
     * The device is stored as a Serializable so it survives re-creation of the fragment; a null
     * device is stored as null and replaced in onCreate.
     */
    public static SmartHomeDeviceSettingsFragment newInstance(final SmartHomeDevice device) {
        SmartHomeDeviceSettingsFragment f = new SmartHomeDeviceSettingsFragment();

        /* Supply input device. */
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_DEVICE, device);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checking for a non-null value first means a missing or null entry falls through to the
        // default below instead of being cast.
        if (getArguments() != null && getArguments().getSerializable(BUNDLE_KEY_DEVICE) != null) {
            mDevice = (SmartHomeDevice) getArguments().getSerializable(BUNDLE_KEY_DEVICE);
        }

        // After this, mDevice is never null, so the log fragment and the back callback always
        // receive a device object, even an empty one.
        if (mDevice == null) {
            mDevice = new SmartHomeDevice();
        }

        // Keeps this instance, and therefore mDevice, across configuration changes instead of
        // rebuilding it from the arguments.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_smart_home_lock_settings, container, false);

        /* Hide the notification log and reset code buttons. */
        view.findViewById(R.id.btn_fragment_smart_home_settings_notification_log).setVisibility(View.GONE);
        view.findViewById(R.id.btn_fragment_smart_home_settings_reset_code).setVisibility(View.GONE);

        /* Set up Activity Log button. */
        final View activityLogButton = view.findViewById(R.id.btn_fragment_smart_home_settings_activity_log);
        ((TextView) activityLogButton.findViewById(
                R.id.lbl_list_item_simple_title))
                .setText(getString(R.string.iot_device_activity_log));
        // The log fragment is added rather than replaced, so this fragment stays underneath it in
        // the container and the back stack entry removes only the log.
        activityLogButton.setOnClickListener(v -> {
            SmartHomeDeviceLogFragment fragment = SmartHomeDeviceLogFragment.newInstance(mDevice);
            fragment.setTargetFragment(this, 0);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(R.id.container_activity_blank_content, fragment,
                    "fragment_smart_home_lock_dialog");
            ft.addToBackStack("fragment_smart_home_lock_dialog");
            ft.commit();
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        
        /* Check user session status. */
        Common.checkUserInactivity(getActivity());

        /* Set the Title. */
        Common.setCustomTitle(getActivity(), getString(R.string.iot_device_settings));

        /* Set up the dark content color in the action bar and status bar. */
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(),
                    R.color.background_dark_content)));
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setTitle("");
        }
        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    /**
     * The fragment most recently added to the container is what findFragmentById returns. While
     * the log fragment is on top the check fails, so back just pops the log without notifying the
     * target. Returning true tells the caller the back press was handled.
     */
    @Override
    public boolean onBackClicked() {
        /* If we're backing out of this screen, communicate with
         * the parent. */
        boolean isTopOfStack =
                getFragmentManager().findFragmentById(R.id.container_activity_blank_content) instanceof SmartHomeDeviceSettingsFragment;
        if (getTargetFragment() != null &&
                getTargetFragment() instanceof Common.SmartHomeDeviceCallback &&
                isTopOfStack) {
            ((Common.SmartHomeDeviceCallback) getTargetFragment()).showDeviceDrawerView(mDevice);
        }
        getFragmentManager().popBackStack();
        return true;
    }
}
