/*
 * Shows a dialog for picking a date, a date and time, or a time alone, then reports the choice to
 * the target fragment through the DatePickerCaller interface. newInstance packs every option into
 * the arguments Bundle, and onCreateDialog unpacks them, picks one of three layouts, and clamps
 * the starting date to the minimum. It then wires Save, Clear and an optional lease-date button.
 * Each listener tags its result with the DatePickerCallerContext it was built with, so one caller
 * can tell apart several date fields.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {

	/**
	 * These keys link newInstance, which writes the arguments Bundle, to onCreateDialog, which
	 * reads it back, so both sides must use the same constant.
	 */
	private final static String BUNDLE_KEY_SHOW_CALENDAR = "bundle_key_show_calendar";
	private final static String BUNDLE_KEY_SHOW_LEASE_DATES = "bundle_key_show_lease_dates";
	private final static String BUNDLE_KEY_SHOW_TIME = "bundle_key_show_time";
	private final static String BUNDLE_KEY_SHOW_TIME_ONLY = "bundle_key_show_time_only";
	private final static String BUNDLE_KEY_DIALOG_TITLE = "bundle_key_dialog_title";
	private final static String BUNDLE_KEY_CALENDAR = "bundle_key_calendar";
	private final static String BUNDLE_KEY_CALLER_CONTEXT = "bundle_key_caller_context";
	private final static String BUNDLE_KEY_MIN_DATE = "bundle_key_min_date";

	public final static String FRAGMENT_NAME = "date_picker";

	// =============================================================================================
	// DatePickerCallerContext ENUM
	// =============================================================================================
	public enum DatePickerCallerContext {
		AUTHORIZED_GUEST_START_DATE,
		AUTHORIZED_GUEST_END_DATE,
		AWAY_NOTICE_START_DATE,
		AWAY_NOTICE_END_DATE,
		REGISTRATION_DATE_OF_BIRTH,
		AUTO_PAY_NEW_STYLE_PWIO_START_DATE,
		AUTO_PAY_NEW_STYLE_PWIO_END_DATE,
		AUTO_PAY_NEW_STYLE_FIXED_CHARGE_START_DATE,
		AUTO_PAY_NEW_STYLE_FIXED_CHARGE_END_DATE,
		AUTO_PAY_NEW_STYLE_VARIABLE_CHARGE_START_DATE,
		AUTO_PAY_NEW_STYLE_VARIABLE_CHARGE_END_DATE,
		SMART_HOME_GUEST_START_DATE,
		SMART_HOME_GUEST_END_DATE,
		SMART_HOME_THERMOSTAT_SCHEDULE_START_TIME,
		PARKING_PERMIT_START_DATE,
		PARKING_PERMIT_END_DATE,
	}

	/**
	 * These fields are filled only from the arguments inside onCreateDialog and keep these
	 * defaults until the dialog is built.
	 */
	private boolean mShowCalendar = false;
	private boolean mShowLeaseDates = false;
	private boolean mShowTime = false;
	private boolean mShowTimeOnly = false;
	private String mDialogTitle;
	private Calendar mCalendar;
	private Calendar mMinimumDate;
	private DatePickerCallerContext mCallerContext;

	/**
	 * callerContext must not be null, because its name() is stored; calendar, minimumDate and
	 * dialogTitle may be null, and onCreateDialog treats a null calendar as now and a null minimum
	 * as no limit.
	 */
	public static DatePickerFragment newInstance(DatePickerCallerContext callerContext,
	                                             Calendar calendar,
	                                             Calendar minimumDate,
	                                             String dialogTitle,
	                                             boolean showCalendar,
	                                             boolean showLeaseDates,
	                                             boolean showTime,
	                                             boolean showTimeOnly) {

		DatePickerFragment fragment = new DatePickerFragment();

		Bundle args = new Bundle();
		args.putString(BUNDLE_KEY_CALLER_CONTEXT, callerContext.name());
		args.putSerializable(BUNDLE_KEY_CALENDAR, calendar);
		args.putSerializable(BUNDLE_KEY_MIN_DATE, minimumDate);
		args.putString(BUNDLE_KEY_DIALOG_TITLE, dialogTitle);
		args.putBoolean(BUNDLE_KEY_SHOW_CALENDAR, showCalendar);
		args.putBoolean(BUNDLE_KEY_SHOW_LEASE_DATES, showLeaseDates);
		args.putBoolean(BUNDLE_KEY_SHOW_TIME, showTime);
		args.putBoolean(BUNDLE_KEY_SHOW_TIME_ONLY, showTimeOnly);

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Set incoming argument values
		if (getArguments() != null) {
			if (getArguments().getString(BUNDLE_KEY_CALLER_CONTEXT) != null) {
				// The string was written from name(), so valueOf maps it back to the same
				// constant.
				mCallerContext = DatePickerCallerContext.valueOf(getArguments().getString(BUNDLE_KEY_CALLER_CONTEXT));
			}
			if (getArguments().getSerializable(BUNDLE_KEY_CALENDAR) != null) {
				mCalendar = (Calendar) getArguments().getSerializable(BUNDLE_KEY_CALENDAR);
			}
			if (getArguments().getSerializable(BUNDLE_KEY_MIN_DATE) != null) {
				mMinimumDate = (Calendar) getArguments().getSerializable(BUNDLE_KEY_MIN_DATE);
			}
			if (getArguments().getString(BUNDLE_KEY_DIALOG_TITLE) != null) {
				mDialogTitle = getArguments().getString(BUNDLE_KEY_DIALOG_TITLE);
			}
			// A flag missing from the Bundle reads as false, which matches the field defaults.
			mShowCalendar = getArguments().getBoolean(BUNDLE_KEY_SHOW_CALENDAR);
			mShowLeaseDates = getArguments().getBoolean(BUNDLE_KEY_SHOW_LEASE_DATES);
			mShowTime = getArguments().getBoolean(BUNDLE_KEY_SHOW_TIME);
			mShowTimeOnly = getArguments().getBoolean(BUNDLE_KEY_SHOW_TIME_ONLY);
		}

		// Set up the layout
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view;
		DatePicker datePicker = null;
		TimePicker timePicker = null;
		// showTime wins over showCalendar, and the spinner layout is the fallback; for example
		// showTime=false with showCalendar=true gives the calendar layout, and both false give the
		// spinner.
		if (mShowTime) {
			view = inflater.inflate(R.layout.list_item_date_picker_with_time, null);
			datePicker = view.findViewById(R.id.date_picker);
			datePicker.setCalendarViewShown(false);
			datePicker.setSpinnersShown(true);
			// With showTimeOnly the date picker is hidden but still holds a date, and Save still
			// reads year, month and day from it.
			datePicker.setVisibility(mShowTimeOnly ? View.GONE : View.VISIBLE);
			timePicker = view.findViewById(R.id.time_picker);

		} else if (mShowCalendar) {
			view = inflater.inflate(R.layout.list_item_date_picker_calendar, null);
			// In the calendar and spinner layouts the root view itself is the DatePicker, hence
			// the cast.
			datePicker = (DatePicker) view;

		} else {
			view = inflater.inflate(R.layout.list_item_date_picker_spinner, null);
			datePicker = (DatePicker) view;
			if (Common.IS_QA) view.setContentDescription(getString(R.string.acc_id_date_picker));
		}

		if (mMinimumDate != null) {
			datePicker.setMinDate(mMinimumDate.getTimeInMillis());
		}

		// Set default date
		if (mCalendar == null) {
			mCalendar = Calendar.getInstance();
		}
		// Calendar.before returns false for a null argument, so with no minimum the start date is
		// kept; with a minimum of 1 March and a start of 20 February the dialog opens on 1 March.
		if (mCalendar.before(mMinimumDate)) {
			mCalendar = mMinimumDate;
		}
		// Calendar.MONTH is zero-based, as DatePicker expects, so it is passed without adjustment.
		datePicker.updateDate(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));

		// Only set default time when time picker displayed
		if (timePicker != null) {
			// The time picker starts at the same hour and minute as the start calendar, shown in
			// 12-hour form; on API 23 and above the values are also set through setHour and
			// setMinute.
			timePicker.setIs24HourView(false);
			timePicker.setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(mCalendar.get(Calendar.MINUTE));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				timePicker.setHour(mCalendar.get(Calendar.HOUR_OF_DAY));
				timePicker.setMinute(mCalendar.get(Calendar.MINUTE));
			}
		}

		// Select date handler
		final TimePicker capturedTimePicker = timePicker;
		final DatePicker capturedDatePicker = datePicker;
		// Results go only to a target fragment that implements DatePickerCaller; with any other
		// target nothing is delivered, but the keyboard is still hidden.
		DialogInterface.OnClickListener selectDateHandler = (dialog, which) -> {
			if (getTargetFragment() != null && getTargetFragment() instanceof DatePickerCaller) {
				// A fresh Calendar is used and only some fields are set, so seconds and
				// milliseconds, and for date-only pickers the hour and minute too, keep the values
				// from the moment Save is pressed.
				Calendar selectedDate = Calendar.getInstance();
				if (capturedTimePicker != null) {
					selectedDate.set(capturedDatePicker.getYear(),
							capturedDatePicker.getMonth(),
							capturedDatePicker.getDayOfMonth(),
							capturedTimePicker.getCurrentHour(),
							capturedTimePicker.getCurrentMinute());
				} else {
					selectedDate.set(capturedDatePicker.getYear(),
							capturedDatePicker.getMonth(),
							capturedDatePicker.getDayOfMonth());
				}
				((DatePickerCaller) getTargetFragment()).onDateSelected(mCallerContext, selectedDate, false);
			}
			Common.hideSoftKeyboard(getActivity());
		};

		// Clear date handler
		String negativeDialogAction = getString(R.string.action_clear);
		// Clear reports no date, only the caller context, so the caller decides what an empty
		// field means.
		DialogInterface.OnClickListener clearDateHandler = (dialog, which) -> {
			if (getTargetFragment() != null && getTargetFragment() instanceof DatePickerCaller) {
				((DatePickerCaller) getTargetFragment()).onDateCleared(mCallerContext);
			}
			Common.hideSoftKeyboard(getActivity());
			dialog.dismiss();
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
				R.style.RedesignBaseTheme_AlertDialog)
				.setTitle(mDialogTitle)
				.setView(view)
				.setCancelable(true)
				.setPositiveButton(getString(R.string.action_save), selectDateHandler);

		// Set optional lease start date button
		ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
		// The lease start shortcut appears only when lease dates are requested, the profile has a
		// start date that is still in the future, and the context is one of the three auto-pay
		// start dates.
		if (mShowLeaseDates && residentProfile.getLeaseStartDate() != null && residentProfile.getLeaseStartDate().getTimeInMillis() > Calendar.getInstance().getTimeInMillis()
				&& (mCallerContext == DatePickerCallerContext.AUTO_PAY_NEW_STYLE_PWIO_START_DATE
				|| mCallerContext == DatePickerCallerContext.AUTO_PAY_NEW_STYLE_FIXED_CHARGE_START_DATE
				|| mCallerContext == DatePickerCallerContext.AUTO_PAY_NEW_STYLE_VARIABLE_CHARGE_START_DATE)) {

			DialogInterface.OnClickListener selectLeaseStartDateHandler = (dialog, which) -> {
				if (getTargetFragment() != null && getTargetFragment() instanceof DatePickerCaller) {
					((DatePickerCaller) getTargetFragment()).onDateSelected(mCallerContext, residentProfile.getLeaseStartDate(), true);
				}
				Common.hideSoftKeyboard(getActivity());
			};

			builder.setNeutralButton(getString(R.string.payment_autopay_lease_start), selectLeaseStartDateHandler);
		}

		// Set optional lease end date button
		if (mShowLeaseDates && residentProfile.getLeaseEndDate() != null && (mCallerContext == DatePickerCallerContext.AUTO_PAY_NEW_STYLE_PWIO_END_DATE
				|| mCallerContext == DatePickerCallerContext.AUTO_PAY_NEW_STYLE_FIXED_CHARGE_END_DATE
				|| mCallerContext == DatePickerCallerContext.AUTO_PAY_NEW_STYLE_VARIABLE_CHARGE_END_DATE)) {

			// The end-date contexts differ from the start-date contexts in the block above, so at
			// most one of the two neutral buttons is ever set. Unlike the start date, the lease
			// end date is offered even when it lies in the past.
			DialogInterface.OnClickListener selectLeaseEndDateHandler = (dialog, which) -> {
				if (getTargetFragment() != null && getTargetFragment() instanceof DatePickerCaller) {
					((DatePickerCaller) getTargetFragment()).onDateSelected(mCallerContext, residentProfile.getLeaseEndDate(), true);
				}
				Common.hideSoftKeyboard(getActivity());
			};

			builder.setNeutralButton(getString(R.string.payment_autopay_lease_end), selectLeaseEndDateHandler);
		}

		// Clear is always present as the negative button, whatever layout or flags are used.
		builder.setNegativeButton(negativeDialogAction, clearDateHandler);

		AlertDialog alertDialog = builder.create();
		// The dialog is shown here because AlertDialog creates its buttons only then, and the
		// getButton calls below need them.
		alertDialog.show();

		if (Common.IS_QA) alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setContentDescription(getString(R.string.acc_id_cancel));
		if (Common.IS_QA) alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setContentDescription(getString(R.string.acc_id_save));

		return alertDialog;
	}

	// =============================================================================================
	// DatePickerCaller INTERFACE
	// =============================================================================================
	public interface DatePickerCaller {
		/**
		 * isLeaseDate is true only when the date came from a lease start or end button, and false
		 * when it was read from the pickers.
		 */
		void onDateSelected(DatePickerCallerContext callerContext, Calendar selectedDate, boolean isLeaseDate);
		void onDateCleared(DatePickerCallerContext callerContext);
	}
}
