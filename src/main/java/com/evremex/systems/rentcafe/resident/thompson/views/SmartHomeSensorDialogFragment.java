/*
 * Shows a full-screen dialog with the state of one smart-home sensor: its type name, its battery
 * level as a percentage and as five coloured bars, and its current reading as a label and a
 * coloured icon. The device comes in through the fragment arguments and is held in mDevice.
 * updateDeviceView reads it after layout, and updateDeviceView(device) replaces it when new data
 * arrives. Refreshing is handed off: the refresh button passes mDevice to the target fragment's
 * SmartHomeDeviceCallback, and the device's loading flag decides whether a progress indicator or
 * the status is drawn. A settings button, hidden when the view is created, opens
 * SmartHomeDeviceSettingsFragment for the same device.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeDevice;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.text.DecimalFormat;
import java.util.Locale;

public class SmartHomeSensorDialogFragment extends DialogFragment {

	//region Constants
	public static final String FRAGMENT_NAME = "fragment_smart_home_sensor_dialog";
	private static final int STATUS_IMAGE_MARGIN = 55;
	private static final String BUNDLE_KEY_DEVICE = "bundle_key_generic_device";
	//endregion

	//region Fields
	private SmartHomeDevice mDevice;
	//endregion

	public SmartHomeDevice getDevice() {
		// Returns the device currently shown, including any replacement made through
		// updateDeviceView(device).
		return mDevice;
	}

	/**
	 * Unlike the lock dialog, this always sets arguments. A null device is stored as null, and
	 * onCreate replaces it with an empty SmartHomeDevice.
	 */
	public static SmartHomeSensorDialogFragment newInstance(SmartHomeDevice device) {
		SmartHomeSensorDialogFragment fragment = new SmartHomeSensorDialogFragment();

		Bundle args = new Bundle();
		args.putSerializable(BUNDLE_KEY_DEVICE, device);
		fragment.setArguments(args);

		return fragment;
	}

	//region Fragment Methods
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null && getArguments().getSerializable(BUNDLE_KEY_DEVICE) != null) {
			mDevice = (SmartHomeDevice) getArguments().getSerializable(BUNDLE_KEY_DEVICE);
		}

		// Guarantees updateDeviceView a device to read when the arguments carry none.
		if (mDevice == null) {
			mDevice = new SmartHomeDevice();
		}

		// Keeps this instance when the activity is recreated, so mDevice survives without being
		// read from the arguments again.
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// The title feature has to be requested before any content is set. The transparent
		// background lets the layout draw its own full-screen backdrop.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(true);
		// The dialog ignores outside taps; the back key and the two listeners below close it.
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_smart_home_sensor, container, false);

		// Both the backdrop section and the hide icon close the dialog.
		rootView.findViewById(R.id.section_smart_home_sensor_blur).setOnClickListener(view -> dismiss());
		rootView.findViewById(R.id.img_smart_home_sensor_hide).setOnClickListener(view -> dismiss());

		// A refresh takes effect only when the target fragment implements
		// Common.SmartHomeDeviceCallback; with any other target, or none, the tap does nothing.
		rootView.findViewById(R.id.btn_smart_home_sensor_refresh).setOnClickListener(view -> {
			if (getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeDeviceCallback) {
				((Common.SmartHomeDeviceCallback) getTargetFragment()).refreshDevice(mDevice);
			}
		});

		((ProgressBar) rootView.findViewById(R.id.progressbar_fragment_smart_home_sensor)).getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

		// The settings button starts hidden, so its listener only matters if something makes the
		// button visible.
		rootView.findViewById(R.id.btn_smart_home_sensor_settings).setVisibility(View.GONE);
		rootView.findViewById(R.id.btn_smart_home_sensor_settings).setOnClickListener(view -> {
			SmartHomeDeviceSettingsFragment fragment = SmartHomeDeviceSettingsFragment.newInstance(mDevice);

			// Passes this dialog's target fragment on, so the settings screen reports to the same
			// owner rather than to this dialog.
			fragment.setTargetFragment(getTargetFragment(), 0);

			// Adds the settings screen to the activity's content container and to the back stack,
			// then dismisses this dialog so the two screens are not both shown.
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.container_activity_blank_content, fragment, "fragment_smart_home_lock_settings");
			fragmentTransaction.addToBackStack("fragment_smart_home_lock_settings");
			fragmentTransaction.commit();

			dismiss();
		});

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		Dialog dialog = getDialog();

		if (dialog != null) {
			// Stretches the window to full screen, because the layout draws its own backdrop.
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}

		if (getView() != null) {
			// Waits for layout to run before the first draw, so the views have their sizes, then
			// removes the listener so the draw runs once per onStart.
			getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);

					updateDeviceView();
				}
			});
		}
	}
	//endregion

	/**
	 * Updates the UI with the given device object.
	 *
	 * @param device The newly edited device.
	 */
	void updateDeviceView(SmartHomeDevice device) {
		// Replaces the shown device and redraws; before the view exists only the field changes.
		mDevice = device;
		updateDeviceView();
	}

	/**
	 * Updates the UI with the device object.
	 */
	private void updateDeviceView() {
		if (getView() == null) {
			return;
		}

		//region Name
		String name = "";

		// Only contact, motion and water sensors get a name; any other type leaves the label
		// empty.
		switch (mDevice.getDeviceType()) {
			case ContactSensor:
				name = getString(R.string.iot_contact_sensor);
				break;
			case MotionSensor:
				name = getString(R.string.iot_motion_sensor);
				break;
			case WaterSensor:
				name = getString(R.string.iot_water_sensor);
				break;
		}

		TextView nameLabel = (TextView) getView().findViewById(R.id.lbl_smart_home_sensor_name);
		nameLabel.setText(name);
		//endregion

		//region Battery Status
		TextView batteryLabel = (TextView) getView().findViewById(R.id.lbl_smart_home_sensor_battery_status);
		// DecimalFormat("#") prints no fraction digits and "%%" gives a literal percent sign, so a
		// battery status of 45 shows as "45%".
		batteryLabel.setText(String.format(Locale.US, "%s%%", new DecimalFormat("#").format(mDevice.getBatteryStatus())));
		batteryLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray));

		View batteryImage0 = getView().findViewById(R.id.img_smart_home_sensor_battery_0);
		View batteryImage1 = getView().findViewById(R.id.img_smart_home_sensor_battery_1);
		View batteryImage2 = getView().findViewById(R.id.img_smart_home_sensor_battery_2);
		View batteryImage3 = getView().findViewById(R.id.img_smart_home_sensor_battery_3);
		View batteryImage4 = getView().findViewById(R.id.img_smart_home_sensor_battery_4);

		// The five bars fill in 20-point steps. At 0 all bars stay dark gray. Below 20 one bar is
		// red, below 40 two are orange, below 60 three are yellow, below 80 four are green, and at
		// 80 or more all five are green. For example, 35 turns bars 0 and 1 orange. A negative
		// value falls into the one-red-bar case.
		if (mDevice.getBatteryStatus() == 0) {
			Common.updateDrawableBackgroundColor(batteryImage0, ContextCompat.getColor(getActivity(), R.color.gray_dark));
			Common.updateDrawableBackgroundColor(batteryImage1, ContextCompat.getColor(getActivity(), R.color.gray_dark));
			Common.updateDrawableBackgroundColor(batteryImage2, ContextCompat.getColor(getActivity(), R.color.gray_dark));
			Common.updateDrawableBackgroundColor(batteryImage3, ContextCompat.getColor(getActivity(), R.color.gray_dark));
			Common.updateDrawableBackgroundColor(batteryImage4, ContextCompat.getColor(getActivity(), R.color.gray_dark));
		} else if (mDevice.getBatteryStatus() < 20) {
			Common.updateDrawableBackgroundColor(batteryImage0, Common.getIntFromRGB(255, 0, 0));
			Common.updateDrawableBackgroundColor(batteryImage1, ContextCompat.getColor(getActivity(), R.color.gray_dark));
			Common.updateDrawableBackgroundColor(batteryImage2, ContextCompat.getColor(getActivity(), R.color.gray_dark));
			Common.updateDrawableBackgroundColor(batteryImage3, ContextCompat.getColor(getActivity(), R.color.gray_dark));
			Common.updateDrawableBackgroundColor(batteryImage4, ContextCompat.getColor(getActivity(), R.color.gray_dark));
		} else if (mDevice.getBatteryStatus() < 40) {
			Common.updateDrawableBackgroundColor(batteryImage0, Common.getIntFromRGB(255, 140, 0));
			Common.updateDrawableBackgroundColor(batteryImage1, Common.getIntFromRGB(255, 140, 0));
			Common.updateDrawableBackgroundColor(batteryImage2, ContextCompat.getColor(getActivity(), R.color.gray_dark));
			Common.updateDrawableBackgroundColor(batteryImage3, ContextCompat.getColor(getActivity(), R.color.gray_dark));
			Common.updateDrawableBackgroundColor(batteryImage4, ContextCompat.getColor(getActivity(), R.color.gray_dark));
		} else if (mDevice.getBatteryStatus() < 60) {
			Common.updateDrawableBackgroundColor(batteryImage0, Common.getIntFromRGB(255, 255, 0));
			Common.updateDrawableBackgroundColor(batteryImage1, Common.getIntFromRGB(255, 255, 0));
			Common.updateDrawableBackgroundColor(batteryImage2, Common.getIntFromRGB(255, 255, 0));
			Common.updateDrawableBackgroundColor(batteryImage3, ContextCompat.getColor(getActivity(), R.color.gray_dark));
			Common.updateDrawableBackgroundColor(batteryImage4, ContextCompat.getColor(getActivity(), R.color.gray_dark));
		} else if (mDevice.getBatteryStatus() < 80) {
			Common.updateDrawableBackgroundColor(batteryImage0, Common.getIntFromRGB(0, 255, 0));
			Common.updateDrawableBackgroundColor(batteryImage1, Common.getIntFromRGB(0, 255, 0));
			Common.updateDrawableBackgroundColor(batteryImage2, Common.getIntFromRGB(0, 255, 0));
			Common.updateDrawableBackgroundColor(batteryImage3, Common.getIntFromRGB(0, 255, 0));
			Common.updateDrawableBackgroundColor(batteryImage4, ContextCompat.getColor(getActivity(), R.color.gray_dark));
		} else {
			Common.updateDrawableBackgroundColor(batteryImage0, Common.getIntFromRGB(0, 255, 0));
			Common.updateDrawableBackgroundColor(batteryImage1, Common.getIntFromRGB(0, 255, 0));
			Common.updateDrawableBackgroundColor(batteryImage2, Common.getIntFromRGB(0, 255, 0));
			Common.updateDrawableBackgroundColor(batteryImage3, Common.getIntFromRGB(0, 255, 0));
			Common.updateDrawableBackgroundColor(batteryImage4, Common.getIntFromRGB(0, 255, 0));
		}
		//endregion

		//region Status
		TextView    statusLabel       = (TextView) getView().findViewById(R.id.lbl_smart_home_sensor_status);
		ImageView   statusImage       = (ImageView) getView().findViewById(R.id.img_smart_home_sensor_status);
		ProgressBar statusProgressBar = (ProgressBar) getView().findViewById(R.id.progressbar_fragment_smart_home_sensor);

		View.OnClickListener refreshOnClickListener = view -> {
			if (getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeDeviceCallback) {
				((Common.SmartHomeDeviceCallback) getTargetFragment()).refreshDevice(mDevice);
			}
		};

		// While the device is loading, the icon is cleared and both the inline progress bar and
		// the activity's progress dialog are shown. Otherwise both are hidden before the status is
		// drawn.
		if (mDevice.isLoading()) {
			statusLabel.setText(getString(R.string.loading_now));
			statusImage.setImageResource(0);
			statusProgressBar.setVisibility(View.VISIBLE);
			Common.showProgressDialog(getActivity());
		} else {
			statusProgressBar.setVisibility(View.GONE);
			Common.hideProgressDialog(getActivity());

			// The colours below need the activity; if it is gone, the status label and icon keep
			// their previous state.
			if (getActivity() == null) {
				return;
			}

			int statusProgressMargin = (statusImage.getWidth() - statusProgressBar.getWidth()) / 2;

			// Each reading sets the label text, the icon background colour and the icon. Unknown,
			// Open, Motion and Leak get a red background, while Closed, NoMotion and NoLeak get
			// green with a checkmark. Any status not listed here leaves the previous label and
			// icon in place.
			switch (mDevice.getDeviceStatus()) {
				case Unknown:
					statusLabel.setText(getString(R.string.iot_device_status_error));
					Common.updateDrawableBackgroundColor(statusImage, ContextCompat.getColor(getActivity(), R.color.red));
					statusImage.setImageResource(R.drawable.ic_unknown);
					break;
				// Open and Leak share the ic_closed icon, while Unknown uses ic_unknown and Motion
				// uses ic_warning.
				case Open:
					statusLabel.setText(getString(R.string.iot_device_status_open));
					Common.updateDrawableBackgroundColor(statusImage, ContextCompat.getColor(getActivity(), R.color.red));
					statusImage.setImageResource(R.drawable.ic_closed);
					break;
				case Closed:
					statusLabel.setText(getString(R.string.iot_device_status_closed));
					Common.updateDrawableBackgroundColor(statusImage, ContextCompat.getColor(getActivity(), R.color.green));
					statusImage.setImageResource(R.drawable.ic_checkmark);
					break;

				case Motion:
					statusLabel.setText(getString(R.string.iot_device_status_motion));
					Common.updateDrawableBackgroundColor(statusImage, ContextCompat.getColor(getActivity(), R.color.red));
					statusImage.setImageResource(R.drawable.ic_warning);
					break;
				case NoMotion:
					statusLabel.setText(getString(R.string.iot_device_status_motion_no));
					Common.updateDrawableBackgroundColor(statusImage, ContextCompat.getColor(getActivity(), R.color.green));
					statusImage.setImageResource(R.drawable.ic_checkmark);
					break;

				case Leak:
					statusLabel.setText(getString(R.string.iot_device_status_leak));
					Common.updateDrawableBackgroundColor(statusImage, ContextCompat.getColor(getActivity(), R.color.red));
					statusImage.setImageResource(R.drawable.ic_closed);
					break;
				case NoLeak:
					statusLabel.setText(getString(R.string.iot_device_status_leak_no));
					Common.updateDrawableBackgroundColor(statusImage, ContextCompat.getColor(getActivity(), R.color.green));
					statusImage.setImageResource(R.drawable.ic_checkmark);
					break;
			}
		}
		//endregion
	}
}
