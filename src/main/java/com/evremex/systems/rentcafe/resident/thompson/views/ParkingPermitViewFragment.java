/*
 * Shows an existing parking permit as a read-only form, with no network work. newInstance stores
 * the permit in the arguments, and onCreate restores it into mPermit. When the host is a
 * CommonActivity, onCreate also hides its view pager and bottom action button and adds a back
 * listener that shows them again. onCreateView fills disabled fields from mPermit, and onResume
 * checks inactivity and styles the toolbar and status bar each time the fragment resumes.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.ParkingPermit;
import com.evremex.systems.rentcafe.resident.thompson.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.text.NumberFormat;

/**
 * mPermit is set once in onCreate and only read afterwards.
 */
public class ParkingPermitViewFragment extends Fragment {
	// Fragment name
	public static final String FRAGMENT_NAME = "parking_permit_view_fragment";
	// ----------------------------------------------------------------------------------------------------
	// KEYS
	// ----------------------------------------------------------------------------------------------------
	private static final String BUNDLE_KEY_PERMIT													/**/ = "bundle_key_permit";
	// ----------------------------------------------------------------------------------------------------
	// VARIABLES: BAG
	// ----------------------------------------------------------------------------------------------------
	private ParkingPermit 																			/* */ mPermit;
	// ----------------------------------------------------------------------------------------------------
	//                                        FRAGMENT LIFECYCLE
	// ----------------------------------------------------------------------------------------------------
	public static ParkingPermitViewFragment newInstance(final ParkingPermit permit) {
		ParkingPermitViewFragment fragment = new ParkingPermitViewFragment();
		Bundle args = new Bundle();
		// The permit is stored serialized under BUNDLE_KEY_PERMIT, the same key onCreate uses to
		// read it back.
		args.putSerializable(BUNDLE_KEY_PERMIT, permit);
		fragment.setArguments(args);
		return fragment;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// enable fragment menu
		setHasOptionsMenu(true);
		// back button behavior
		if (getActivity() instanceof CommonActivity) {
			CommonActivity commonActivity = (CommonActivity) getActivity();
			BottomMenuBar bottomMenuBar = commonActivity.getBottomMenuBar();
			bottomMenuBar.hideActionButton();
			commonActivity.setViewPagerVisibility(View.GONE);
			// On back, the listener puts the action button and view pager back and closes the soft
			// keyboard, undoing the hiding done just above.
			commonActivity.addOnBackPressedListener(() -> {
				bottomMenuBar.showActionButton();
				commonActivity.setViewPagerVisibility(View.VISIBLE);
				Common.hideSoftKeyboard(commonActivity);
				return true;
			});
		}
		// create transition
		Slide slide = new Slide();
		// START is resolved against the layout direction, so right-to-left layouts slide out to
		// the right edge.
		slide.setSlideEdge(GravityCompat.getAbsoluteGravity(Gravity.START,  getResources().getConfiguration().getLayoutDirection()));
		slide.setDuration(300);
		setExitTransition(slide);
		// initialize bag
		if (getArguments() != null)
			mPermit 																					/**/ = (ParkingPermit) getArguments().getSerializable(BUNDLE_KEY_PERMIT);
		// When the arguments are missing, an empty permit is used, so mPermit is never null in
		// onCreateView.
		if (mPermit == null)
			mPermit 																					/**/ = new ParkingPermit();
	}
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// inflate fragment layout
		View root = inflater.inflate(R.layout.fragment_parking_permit_view, container, false);
		// show header
		TextView lblHeader = root.findViewById(R.id.lbl_fragment_parking_permit_view_header);
		// The permit id is the format argument of the header string, and the whole result is
		// upper-cased with the default locale.
		lblHeader.setText(getString(R.string.parking_manager_view_header, mPermit.getPermitId()).toUpperCase());
		// show permit number
		FormEditText txtPermitNumber = root.findViewById(R.id.txt_fragment_parking_permit_view_permit_number);
		txtPermitNumber.setValue(mPermit.getPermitNumber());
		txtPermitNumber.setEnabled(false);
		txtPermitNumber.setEditable(false);
		// show permit status
		FormEditText txtStatus = root.findViewById(R.id.txt_fragment_parking_permit_view_status);
		txtStatus.setValue(mPermit.getPermitStatus());
		txtStatus.setEnabled(false);
		txtStatus.setEditable(false);
		// show start date
		final String DATETIME_FORMAT = Formatter.getLocalizedLongDateFormatPattern(getActivity()) + " " + Formatter.getLocalizedTimeFormatPattern(getActivity());
		FormEditText txtStartDate = root.findViewById(R.id.txt_fragment_parking_permit_view_start_date);
		txtStartDate.setValue(Formatter.fromCalendarToString(mPermit.getStartDate(), DATETIME_FORMAT));
		txtStartDate.setEnabled(false);
		txtStartDate.setEditable(false);
		// show end date
		FormEditText txtEndDate = root.findViewById(R.id.txt_fragment_parking_permit_view_end_date);
		txtEndDate.setValue(Formatter.fromCalendarToString(mPermit.getEndDate(), DATETIME_FORMAT));
		txtEndDate.setEnabled(false);
		txtEndDate.setEditable(false);
		// show cost
		FormEditText txtCost = root.findViewById(R.id.txt_fragment_parking_permit_view_cost);
		NumberFormat currencyFormatter = Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity()));
		// The cost comes from the permit itself, not from a spot, and is always formatted; the row
		// is hidden when it is not above zero, so a cost of 0 gives GONE.
		txtCost.setValue(currencyFormatter.format(mPermit.getCost()));
		txtCost.setVisibility((mPermit.getCost() > 0) ? View.VISIBLE : View.GONE);
		txtCost.setEnabled(false);
		txtCost.setEditable(false);
		// show spot type
		FormEditText txtSpotType = root.findViewById(R.id.txt_fragment_parking_permit_view_spot_type);
		txtSpotType.setValue(mPermit.getSpotTypeName());
		txtSpotType.setEnabled(false);
		txtSpotType.setEditable(false);
		// show zone
		FormEditText txtZone = root.findViewById(R.id.txt_fragment_parking_permit_view_zone);
		txtZone.setValue(mPermit.getZoneName());
		txtZone.setEnabled(false);
		txtZone.setEditable(false);
		// show space
		FormEditText txtSpace = root.findViewById(R.id.txt_fragment_parking_permit_view_space);
		txtSpace.setValue(mPermit.getSpotName());
		txtSpace.setEnabled(false);
		txtSpace.setEditable(false);
		// show vehicle make
		FormEditText txtMake = root.findViewById(R.id.txt_fragment_parking_permit_view_make);
		txtMake.setValue(mPermit.getVehicle().getMake());
		txtMake.setEnabled(false);
		txtMake.setEditable(false);
		// show vehicle model
		FormEditText txtModel = root.findViewById(R.id.txt_fragment_parking_permit_view_model);
		txtModel.setValue(mPermit.getVehicle().getModel());
		txtModel.setEnabled(false);
		txtModel.setEditable(false);
		// show vehicle year
		FormEditText txtYear = root.findViewById(R.id.txt_fragment_parking_permit_view_year);
		// The integer year is turned into text for the field.
		txtYear.setValue(Integer.toString(mPermit.getVehicle().getYear()));
		txtYear.setEnabled(false);
		txtYear.setEditable(false);
		// show vehicle color
		FormEditText txtColor = root.findViewById(R.id.txt_fragment_parking_permit_view_color);
		txtColor.setValue(mPermit.getVehicle().getColor());
		txtColor.setEnabled(false);
		txtColor.setEditable(false);
		// show vehicle country
		FormEditText txtCountry = root.findViewById(R.id.txt_fragment_parking_permit_view_country);
		txtCountry.setValue(mPermit.getVehicle().getCountry());
		txtCountry.setEnabled(false);
		txtCountry.setEditable(false);
		// show vehicle plate
		FormEditText txtPlate = root.findViewById(R.id.txt_fragment_parking_permit_view_plate);
		txtPlate.setValue(mPermit.getVehicle().getLicensePlateNumber());
		txtPlate.setEnabled(false);
		txtPlate.setEditable(false);
		// show vehicle state
		FormEditText txtState = root.findViewById(R.id.txt_fragment_parking_permit_view_state);
		txtState.setValue(mPermit.getVehicle().getLicensePlateState());
		txtState.setEnabled(false);
		txtState.setEditable(false);
		// show vehicle vin
		FormEditText txtVIN = root.findViewById(R.id.txt_fragment_parking_permit_view_vin);
		txtVIN.setValue(mPermit.getVehicle().getVIN());
		txtVIN.setEnabled(false);
		txtVIN.setEditable(false);
		// show notes
		FormEditText txtNotes = root.findViewById(R.id.txt_fragment_parking_permit_view_notes);
		txtNotes.setValue(mPermit.getNotes());
		txtNotes.setEnabled(false);
		txtNotes.setEditable(false);
		// Every field is disabled and not editable, so the returned view cannot change mPermit.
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
		// The toolbar takes the dark content colour, shows the default up arrow because the
		// indicator is null, and has its own title blanked because the custom title set above is
		// used instead.
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(null);
			actionBar.setTitle("");
		}
		// set status bar style
		Window window = getActivity().getWindow();
		// The status bar colour applies only after this flag tells the window to draw system bar
		// backgrounds.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    	window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
	}
}
