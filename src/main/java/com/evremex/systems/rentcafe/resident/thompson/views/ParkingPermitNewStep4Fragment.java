/*
 * Shows a read-only summary of a new parking permit and, when Save is tapped, sends it to the
 * server on a background task. newInstance puts the permit into the fragment arguments. onCreate
 * reads it back into mPermit, and onCreateView copies its values into disabled form fields. The
 * save button starts a SavePermitTask, which reads the same mPermit and reports back on the UI
 * thread. Success shows a confirmation whose Done button finishes the activity with RESULT_OK;
 * errors go through onAsyncTaskFailed, logout or a certificate retry dialog. onStop cancels a
 * running task.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.transition.Slide;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.ParkingPermit;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ParkingPermitCreateWs;

import java.text.NumberFormat;

/**
 * mSavePermitTask holds only the most recent save task, so a repeated click or the certificate
 * retry replaces the reference rather than adding another.
 */
public class ParkingPermitNewStep4Fragment extends Fragment {
	// Fragment name
	public static final String FRAGMENT_NAME = "parking_permit_new_step_4_fragment";
	// ----------------------------------------------------------------------------------------------------
	// KEYS
	// ----------------------------------------------------------------------------------------------------
	private static final String BUNDLE_KEY_PERMIT													/**/ = "bundle_key_permit";
	// ----------------------------------------------------------------------------------------------------
	// VARIABLES: TASKS
	// ----------------------------------------------------------------------------------------------------
	private SavePermitTask 																			/* */ mSavePermitTask;
	// ----------------------------------------------------------------------------------------------------
	// VARIABLES: BAG
	// ----------------------------------------------------------------------------------------------------
	private ParkingPermit 																			/* */ mPermit;
	// ----------------------------------------------------------------------------------------------------
	//                                        FRAGMENT LIFECYCLE
	// ----------------------------------------------------------------------------------------------------
	public static ParkingPermitNewStep4Fragment newInstance(final ParkingPermit permit) {
		ParkingPermitNewStep4Fragment fragment = new ParkingPermitNewStep4Fragment();
		Bundle args = new Bundle();
		// The permit is stored serialized under BUNDLE_KEY_PERMIT; onCreate must read it with the
		// same key, and arguments kept by the framework let the fragment rebuild it after
		// recreation.
		args.putSerializable(BUNDLE_KEY_PERMIT, permit);
		fragment.setArguments(args);
		return fragment;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// enable fragment menu
		setHasOptionsMenu(true);
		// create transition
		Slide slide = new Slide();
		// START is resolved against the layout direction, so the exit slide goes to the left edge
		// in left-to-right layouts and to the right edge in right-to-left ones.
		slide.setSlideEdge(GravityCompat.getAbsoluteGravity(Gravity.START,  getResources().getConfiguration().getLayoutDirection()));
		// Duration is in milliseconds, so the exit slide lasts 300 ms.
		slide.setDuration(300);
		setExitTransition(slide);
		// initialize bag
		if (getArguments() != null)
			mPermit 																					/**/ = (ParkingPermit) getArguments().getSerializable(BUNDLE_KEY_PERMIT);
		// When the arguments or the key are missing, an empty permit is used instead, so mPermit
		// itself is never null in the later methods.
		if (mPermit == null)
			mPermit 																					/**/ = new ParkingPermit();
	}
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// inflate fragment layout
		View root = inflater.inflate(R.layout.fragment_parking_permit_new_step_4, container, false);
		// prepare formatters
		NumberFormat currencyFormatter = Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity()));
		// The date and time patterns are joined with one space, and both the start and the end
		// date use this pattern.
		final String DATETIME_FORMAT = Formatter.getLocalizedLongDateFormatPattern(getActivity()) + " " + Formatter.getLocalizedTimeFormatPattern(getActivity());
		// show start date
		FormEditText txtStartDate = root.findViewById(R.id.txt_fragment_parking_permit_new_step_4_start_date);
		txtStartDate.setValue(Formatter.fromCalendarToString(mPermit.getStartDate(), DATETIME_FORMAT));
		txtStartDate.setEnabled(false);
		txtStartDate.setEditable(false);
		// show end date
		FormEditText txtEndDate = root.findViewById(R.id.txt_fragment_parking_permit_new_step_4_end_date);
		txtEndDate.setValue(Formatter.fromCalendarToString(mPermit.getEndDate(), DATETIME_FORMAT));
		txtEndDate.setEnabled(false);
		txtEndDate.setEditable(false);
		// show cost
		FormEditText txtCost = root.findViewById(R.id.txt_fragment_parking_permit_new_step_4_cost);
		// The cost row appears only when a spot exists and its cost is above zero; for example, a
		// cost of 0 or no spot gives GONE and an empty value, so nothing is formatted.
		txtCost.setVisibility((mPermit.getSpot() != null && mPermit.getSpot().getCost() > 0) ? View.VISIBLE : View.GONE);
		txtCost.setValue((mPermit.getSpot() != null && mPermit.getSpot().getCost() > 0) ? currencyFormatter.format(mPermit.getSpot().getCost()) : "");
		txtCost.setEnabled(false);
		txtCost.setEditable(false);
		// show spot type
		FormEditText txtSpotType = root.findViewById(R.id.txt_fragment_parking_permit_new_step_4_spot_type);
		txtSpotType.setValue(mPermit.getSpotTypeName());
		txtSpotType.setEnabled(false);
		txtSpotType.setEditable(false);
		// show zone
		FormEditText txtZone = root.findViewById(R.id.txt_fragment_parking_permit_new_step_4_zone);
		txtZone.setValue(mPermit.getZoneName());
		txtZone.setEnabled(false);
		txtZone.setEditable(false);
		// show space
		FormEditText txtSpace = root.findViewById(R.id.txt_fragment_parking_permit_new_step_4_space);
		txtSpace.setValue(mPermit.getSpotName());
		txtSpace.setEnabled(false);
		txtSpace.setEditable(false);
		// show vehicle make
		FormEditText txtMake = root.findViewById(R.id.txt_fragment_parking_permit_new_step_4_make);
		txtMake.setValue(mPermit.getVehicle().getMake());
		txtMake.setEnabled(false);
		txtMake.setEditable(false);
		// show vehicle model
		FormEditText txtModel = root.findViewById(R.id.txt_fragment_parking_permit_new_step_4_model);
		txtModel.setValue(mPermit.getVehicle().getModel());
		txtModel.setEnabled(false);
		txtModel.setEditable(false);
		// show vehicle year
		FormEditText txtYear = root.findViewById(R.id.txt_fragment_parking_permit_new_step_4_year);
		// The year is an int, so it is turned into text here; a year of 0 would show as "0".
		txtYear.setValue(Integer.toString(mPermit.getVehicle().getYear()));
		txtYear.setEnabled(false);
		txtYear.setEditable(false);
		// show vehicle color
		FormEditText txtColor = root.findViewById(R.id.txt_fragment_parking_permit_new_step_4_color);
		txtColor.setValue(mPermit.getVehicle().getColor());
		txtColor.setEnabled(false);
		txtColor.setEditable(false);
		// show vehicle country
		FormEditText txtCountry = root.findViewById(R.id.txt_fragment_parking_permit_new_step_4_country);
		txtCountry.setValue(mPermit.getVehicle().getCountry());
		txtCountry.setEnabled(false);
		txtCountry.setEditable(false);
		// show vehicle plate
		FormEditText txtPlate = root.findViewById(R.id.txt_fragment_parking_permit_new_step_4_plate);
		txtPlate.setValue(mPermit.getVehicle().getLicensePlateNumber());
		txtPlate.setEnabled(false);
		txtPlate.setEditable(false);
		// show vehicle state
		FormEditText txtState = root.findViewById(R.id.txt_fragment_parking_permit_new_step_4_state);
		txtState.setValue(mPermit.getVehicle().getLicensePlateState());
		txtState.setEnabled(false);
		txtState.setEditable(false);
		// show vehicle vin
		FormEditText txtVIN = root.findViewById(R.id.txt_fragment_parking_permit_new_step_4_vin);
		txtVIN.setValue(mPermit.getVehicle().getVIN());
		txtVIN.setEnabled(false);
		txtVIN.setEditable(false);
		// show notes
		FormEditText txtNotes = root.findViewById(R.id.txt_fragment_parking_permit_new_step_4_notes);
		txtNotes.setValue(mPermit.getNotes());
		txtNotes.setEnabled(false);
		txtNotes.setEditable(false);
		// save button
		Button btnSave = root.findViewById(R.id.btn_fragment_parking_permit_new_step_4_save);
		// mutate() gives this button its own copy of the drawable, so the tint does not spread to
		// other views sharing it; SRC_IN keeps the shape's alpha and replaces its colour.
		btnSave.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Any earlier task is cancelled before the new one is stored, so only one save is
				// tracked in the field.
				if (mSavePermitTask != null) 
					mSavePermitTask.cancel(true);
				mSavePermitTask = new SavePermitTask();
				// The thread pool lets the task run alongside other AsyncTasks instead of waiting
				// in the default serial queue.
				mSavePermitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		return root;
	}
	@Override
	public void onResume() {
		super.onResume();
		// check inactivity
		Common.checkUserInactivity(getActivity());
		// set custom title
		Common.setCustomTitle(getActivity(), getString(R.string.parking_manager_view_title));
		// set toolbar style
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			// The toolbar takes the dark content colour, shows the default up arrow because the
			// indicator is null, and has its own title blanked because the custom title set above
			// is used instead.
			actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(null);
			actionBar.setTitle("");
		}
		// set status bar style
		Window window = getActivity().getWindow();
		// setStatusBarColor only takes effect once the window draws the system bar backgrounds, so
		// this flag has to be added first.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    	window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
	}
	@Override
	public void onStop() {
		// The task is cancelled when the fragment stops; a failure while cancelling is only
		// logged, so super.onStop still runs.
		try {
			if (mSavePermitTask != null)
				mSavePermitTask.cancel(true);
		} catch (Exception e) {
			Common.logException(e);
		}
		super.onStop();
	}
	// ----------------------------------------------------------------------------------------------------
	//                                          FRAGMENT MENU
	// ----------------------------------------------------------------------------------------------------
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// inflate menu
		inflater.inflate(R.menu.close, menu);
	}
	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// toolbar home button
		if (item.getItemId() == android.R.id.home) {
			// The up button is handed to the activity's normal back handling.
			getActivity().onBackPressed();
			return true;
		}
		// close
		if (item.getItemId() == R.id.action_close) {
			// Close asks for confirmation first; on confirm, popping with a null name and
			// INCLUSIVE clears the whole back stack, then the host's view pager and action button
			// are shown again.
			Common.showConfirmCancelDialog(getContext(), view -> {
				getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				CommonActivity commonActivity = (CommonActivity) getActivity();
				commonActivity.setViewPagerVisibility(View.VISIBLE);
				commonActivity.getBottomMenuBar().showActionButton();
			});
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	// ----------------------------------------------------------------------------------------------------
	//                                             TASK: COMMON METHODS
	// ----------------------------------------------------------------------------------------------------
	private void onAsyncTaskFailed(final String errorMessage) {
		// Dismisses the progress dialog and shows the error. getView() is null once the view is
		// destroyed, so nothing is shown then.
		try {
			if (getView() != null) {
				Common.hideProgressDialog(getActivity());
				Common.createInformationDialog(getActivity(), "", errorMessage);
			}
		} catch (Exception e) {
			Common.logException(e);
		}
	}
	// ----------------------------------------------------------------------------------------------------
	//                                             TASK: SAVE PERMIT
	// ----------------------------------------------------------------------------------------------------
	private class SavePermitTask extends AsyncTask<Void, Void, Void> {
		// --------------------------------------------------
		// VARIABLES
		// --------------------------------------------------
		private final ParkingPermitCreateWs mWebService 											/* */ = new ParkingPermitCreateWs();
		// --------------------------------------------------
		// EVENTS
		// --------------------------------------------------
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work; the progress dialog is hidden in
			// onPostExecute or onCancelled.
			Common.showProgressDialog(getActivity());
		}
		@Override
		protected Void doInBackground(Void... params) {
			// Each failure records its reason on mWebService and then cancels, so onCancelled runs
			// instead of onPostExecute; other exceptions are only logged and record no code or
			// message here.
			try {
				// save permit
				mWebService.savePermit(getActivity(), mPermit);
			} catch (RentCafeResidentException e) {
				mWebService.setErrorMessage(e.getMessage());
				cancel(true);
			} catch (RentCafeCertificateException e) {
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			} catch (Exception e) {
				Common.logException(e);
				cancel(true);
			}
			// The result carries no data; the outcome is read from mWebService.
			return null;
		}
		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Void result) {
			try {
				// After the view is destroyed nothing is shown.
				if (getView() != null) {
					// Tells accessibility services that loading is over.
					getView().announceForAccessibility(getString(R.string.loading_finished));
					Common.hideProgressDialog(getActivity());
					// A timeout logs the user out. Any other case with a non-empty error message
					// counts as a failure, even without an exception, and only an empty message
					// counts as success.
					if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
						Common.timeoutLogout(getActivity());
					} else {
						if (mWebService.getErrorMessage().length() > 0) {
							onAsyncTaskFailed(mWebService.getErrorMessage());
						} else {
							Common.showConfirmationDialog(
									getContext(),
									new SpannableString(getString(R.string.parking_manager_permit_saved)), "",
									null, true, null, null,
									getString(R.string.done).toUpperCase(),
									view -> {
										// RESULT_OK with no data tells the caller that a permit
										// was saved, and finish closes the whole activity, not
										// just this fragment.
										getActivity().setResult(Activity.RESULT_OK, null);
										getActivity().finish();
								});
						}
					}
				}
			} catch (Exception e) {
				Common.logException(e);
				// An exception while handling the result is logged and replaced with the general
				// error text.
				onAsyncTaskFailed(getString(R.string.err_msg_general));
			}
		}
		@Override
		protected void onCancelled() {
			try {
				// isAdded checks that the fragment is still attached to its activity before any
				// dialog is shown.
				if (isAdded()) {
					Common.hideProgressDialog(getActivity());
					if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
						// A finished AsyncTask cannot run again, so the retry callback builds a
						// new task, stores it in the field and runs it on the thread pool.
						Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
							mSavePermitTask = new SavePermitTask();
							mSavePermitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}).show();
					} else {
						// When no message was recorded, for example after an exception that was
						// only logged, the general error text is shown.
						onAsyncTaskFailed(mWebService.getErrorMessage().length() > 0 ? mWebService.getErrorMessage() : getString(R.string.err_msg_general));
					}
				}
			} catch (Exception e) {
				Common.logException(e);
			}
		}
	}
}
