/*
 * Runs the third step of a multi-step parking permit form, where the user picks start and end
 * date-times, a zone, a spot type and a spot, sees the spot's cost and types notes. onCreate
 * restores the ParkingPermit from the arguments, or creates an empty one, so every later callback
 * can write into mPermit without a null check. onCreateView fills each control from the permit and
 * attaches listeners that write choices straight back into it. Date picker results return through
 * onDateSelected and onDateCleared. The Next button runs the shared FormValidator and, only when
 * it passes, hands the same permit object to step 4.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.transition.Slide;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.ParkingPermit;
import com.evremex.systems.rentcafe.resident.thompson.classes.ParkingSpot;
import com.evremex.systems.rentcafe.resident.thompson.classes.ParkingSpotType;
import com.evremex.systems.rentcafe.resident.thompson.classes.ParkingZone;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormControl;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.FormValidator;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ParkingPermitNewStep3Fragment extends Fragment implements DatePickerFragment.DatePickerCaller {

    public static final String FRAGMENT_NAME = "parking_permit_new_step_3_fragment";
    /**
     * Key under which newInstance stores the permit and onCreate reads it back; both must use the
     * same key.
     */
    private static final String BUNDLE_KEY_PERMIT = "bundle_key_permit";

    private FormEditText mStartDate;
    private FormEditText mEndDate;
    private IconActionDropDown mZoneDd;
    private IconActionDropDown mSpotTypeDd;
    private IconActionDropDown mSpotDd;
    private FormEditText mCostEt;
    private FormEditText mNotesEt;
    /**
     * Kept as a field so onResume can remove this exact instance before adding it again.
     */
    private TextWatcher mNotesWatcher;

    /**
     * The permit being built across the steps; the listeners and date callbacks all mutate this
     * one object, and goToStep4 passes it on.
     */
    private ParkingPermit mPermit;

    /**
     * Collects the date and dropdown controls so one validate() call can check them all when Next
     * is pressed.
     */
    private FormValidator mFormValidator;

    /**
     * Stores the permit as a Serializable argument, so the framework can rebuild the fragment with
     * the same permit after recreation.
     */
    public static ParkingPermitNewStep3Fragment newInstance(ParkingPermit permit) {
        ParkingPermitNewStep3Fragment fragment = new ParkingPermitNewStep3Fragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_KEY_PERMIT, permit);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set has option menu
        setHasOptionsMenu(true);
        // Transition slide animation
        Slide slide = new Slide();
        // The exit slide edge is START resolved for the current layout direction, so it is the
        // left edge in left-to-right layouts and the right edge in right-to-left ones.
        slide.setSlideEdge(GravityCompat.getAbsoluteGravity(GravityCompat.START,
                getResources().getConfiguration().getLayoutDirection()));
        slide.setDuration(300);
        setExitTransition(slide);
        // Load arguments
        if (getArguments() != null) {
            mPermit = (ParkingPermit) getArguments()
                    .getSerializable(BUNDLE_KEY_PERMIT);
        }
        // Falls back to an empty permit when arguments are missing or hold no permit, so
        // onCreateView and the callbacks can always dereference mPermit.
        if (mPermit == null) {
            mPermit = new ParkingPermit();
        }
        // Form validator settings
        mFormValidator = new FormValidator(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_parking_permit_new_step_3, container, false);

        // Start date
        final String dateFormat = Formatter.getLocalizedLongDateFormatPattern(getActivity()) + " " + Formatter.getLocalizedTimeFormatPattern(getActivity());
        mStartDate = view.findViewById(R.id.txt_fragment_parking_permit_new_step_3_start_date);
        // Validity depends on the date stored in the permit, not on the text in the field, which
        // is read-only and filled only from the permit.
        mStartDate.addValidationRule(control -> mPermit.getStartDate() != null);
        mStartDate.setValue(Formatter.fromCalendarToString(mPermit.getStartDate(), dateFormat));
        // The field is not focusable, so no keyboard opens; a tap opens the date picker instead.
        mStartDate.getEditText().setFocusable(false);
        mStartDate.getEditText().setOnClickListener(v -> {
            // Opening the picker seeds a missing date with the current time so the picker has an
            // initial value; the permit then holds a date, and the rule above passes, even if the
            // dialog is dismissed.
            if (mPermit.getStartDate() == null) {
                mPermit.setStartDate(Calendar.getInstance());
            }
            DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(
                    DatePickerFragment.DatePickerCallerContext.PARKING_PERMIT_START_DATE, mPermit.getStartDate(),
                    Calendar.getInstance(), getString(R.string.start_date), true, false, true, false);
            datePickerFragment.setCancelable(true);
            // This fragment becomes the picker's target; as the DatePickerCaller it receives the
            // result in onDateSelected or onDateCleared, told apart by the START context passed
            // above.
            datePickerFragment.setTargetFragment(ParkingPermitNewStep3Fragment.this, 0);
            datePickerFragment.show(getFragmentManager(), "date_picker");
        });
        mFormValidator.addControl(mStartDate);

        // End date
        mEndDate = view.findViewById(R.id.txt_fragment_parking_permit_new_step_3_end_date);
        mEndDate.addValidationRule(control -> mPermit.getEndDate() != null);
        // An unset end date shows as an empty string instead of being formatted.
        mEndDate.setValue(mPermit.getEndDate() != null ?
                Formatter.fromCalendarToString(mPermit.getEndDate(), dateFormat) : "");
        mEndDate.getEditText().setFocusable(false);
        mEndDate.getEditText().setOnClickListener(v -> {
            if (mPermit.getEndDate() == null) {
                mPermit.setEndDate(Calendar.getInstance());
            }
            DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(
                    DatePickerFragment.DatePickerCallerContext.PARKING_PERMIT_END_DATE, mPermit.getEndDate(),
                    Calendar.getInstance(), getString(R.string.end_date), true, false, true, false);
            datePickerFragment.setCancelable(true);
            datePickerFragment.setTargetFragment(ParkingPermitNewStep3Fragment.this, 0);
            datePickerFragment.show(getFragmentManager(), "date_picker");
        });
        mFormValidator.addControl(mEndDate);

        // Zones
        final ArrayList<ParkingZone> zones = new ArrayList<>();
        final ArrayList<String> zoneNames = new ArrayList<>();
        // Only zones with a non-null, non-empty name become options, and zones and zoneNames are
        // filled together so a selected position in the name list indexes the matching zone.
        for (ParkingZone zone : mPermit.getZones()) {
            if (zone != null &&
                    zone.getParkingZoneName() != null &&
                    zone.getParkingZoneName().length() > 0) {
                zones.add(zone);
                zoneNames.add(zone.getParkingZoneName());
            }
        }
        mZoneDd = view.findViewById(R.id.dd_fragment_parking_permit_new_step_3_zone);
        mZoneDd.setValidationMode(FormControl.VALIDATE_ON_SUBMIT);
        mZoneDd.setTitle(getString(R.string.parking_manager_new_step_3_zone));
        mZoneDd.setOptions(zoneNames);
        mZoneDd.setText(mPermit.getZoneName());
        // Preselects the stored zone name, so returning to this step shows the earlier choice.
        mZoneDd.selectOption(mPermit.getZoneName());
        mZoneDd.setEnabled(true);
        mZoneDd.setShowSearchBar(true);
        mZoneDd.setOnOptionSelectedListener((control, option, position) -> {
            ParkingZone zone = null;
            // The position is checked against the zone list. When it is out of range, the zone
            // and id are cleared to null and 0, but the option text is still stored as the zone
            // name.
            if (position >= 0 && position < zones.size()) {
                zone = zones.get(position);
            }
            mPermit.setZone(zone);
            mPermit.setZoneName(option);
            mPermit.setZoneId(zone != null ? zone.getParkingZoneId() : 0);
        });
        mZoneDd.addValidationRule(control -> {
            // Errors are cleared before the check so repeated validations do not pile up duplicate
            // required-field messages; a null or empty value adds one message and makes the rule
            // return false.
            mZoneDd.getValidationErrors().clear();
            if (mZoneDd.getValue() == null || mZoneDd.getValue().length() == 0) {
                mZoneDd.getValidationErrors().add(getString(R.string.required_field));
            }
            return control.getValue() != null && control.getValue().length() > 0;
        });
        mFormValidator.addControl(mZoneDd);

        // Spot types
        final ArrayList<ParkingSpotType> spotTypes = new ArrayList<>();
        final ArrayList<String> spotTypeNames = new ArrayList<>();
        // Same filtering as for zones: nameless spot types are dropped and the two lists stay
        // index-aligned for the listener below.
        for (ParkingSpotType spotType : mPermit.getSpotTypes()) {
            if (spotType != null &&
                    spotType.getParkingSpotTypeName() != null &&
                    spotType.getParkingSpotTypeName().length() > 0) {
                spotTypes.add(spotType);
                spotTypeNames.add(spotType.getParkingSpotTypeName());
            }
        }
        mSpotTypeDd = view.findViewById(R.id.dd_fragment_parking_permit_new_step_3_spot_type);
        mSpotTypeDd.setValidationMode(FormControl.VALIDATE_ON_SUBMIT);
        mSpotTypeDd.setTitle(getString(R.string.parking_manager_new_step_3_spot_type));
        mSpotTypeDd.setOptions(spotTypeNames);
        mSpotTypeDd.setText(mPermit.getSpotTypeName());
        mSpotTypeDd.selectOption(mPermit.getSpotTypeName());
        mSpotTypeDd.setEnabled(true);
        mSpotTypeDd.setShowSearchBar(true);
        // Out-of-range positions leave the spot type and its id at null and 0 while the option
        // text is still stored as the name, as with zones.
        mSpotTypeDd.setOnOptionSelectedListener((control, option, position) -> {
            ParkingSpotType spotType = null;
            if (position >= 0 && position < spotTypes.size()) {
                spotType = spotTypes.get(position);
            }
            mPermit.setSpotType(spotType);
            mPermit.setSpotTypeName(option);
            mPermit.setSpotTypeId(spotType != null ? spotType.getParkingSpotTypeId() : 0);
        });
        // Same required-field rule as the zone dropdown: clear old errors, add one message when
        // empty, pass only on a non-empty value.
        mSpotTypeDd.addValidationRule(control -> {
            mSpotTypeDd.getValidationErrors().clear();
            if (mSpotTypeDd.getValue() == null || mSpotTypeDd.getValue().length() == 0) {
                mSpotTypeDd.getValidationErrors().add(getString(R.string.required_field));
            }
            return control.getValue() != null && control.getValue().length() > 0;
        });
        mFormValidator.addControl(mSpotTypeDd);

        // Spots
        NumberFormat numberFormat = Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity()));
        final ArrayList<ParkingSpot> spots = new ArrayList<>();
        final ArrayList<String> spotNames = new ArrayList<>();
        // Nameless spots are skipped, keeping spots and spotNames index-aligned for the selection
        // listener.
        for (ParkingSpot spot : mPermit.getSpots()) {
            if (spot != null &&
                    spot.getParkingSpotName() != null &&
                    spot.getParkingSpotName().length() > 0) {
                spots.add(spot);
                spotNames.add(spot.getParkingSpotName());
            }
        }
        mSpotDd = view.findViewById(R.id.dd_fragment_parking_permit_new_step_3_spot);
        mSpotDd.setValidationMode(FormControl.VALIDATE_ON_SUBMIT);
        mSpotDd.setTitle(getString(R.string.parking_manager_new_step_3_spot));
        mSpotDd.setOptions(spotNames);
        mSpotDd.setText(mPermit.getSpotName());
        mSpotDd.selectOption(mPermit.getSpotName());
        mSpotDd.setEnabled(true);
        mSpotDd.setShowSearchBar(true);
        // A chosen spot also sets the rentable item id and updates the cost field; an out-of-range
        // position clears spot, spot id and rentable item id to null, 0 and 0.
        mSpotDd.setOnOptionSelectedListener((control, option, position) -> {
            ParkingSpot spot = null;
            if (position >= 0 && position < spots.size()) {
                spot = spots.get(position);
            }
            mPermit.setSpot(spot);
            mPermit.setSpotName(option);
            mPermit.setSpotId(spot != null ? spot.getParkingSpotId() : 0);
            mPermit.setRentableItemId(spot != null ? spot.getRentableItemId() : 0);
            // mCostEt is assigned only further down in onCreateView, so this guard covers a
            // selection callback that arrives before that assignment.
            if (mCostEt != null) {
                // The cost is shown only when positive: a spot costing 25 shows the formatted
                // amount and makes the field visible, while a cost of 0 blanks the field and hides
                // it.
                if (spot != null && spot.getCost() > 0) {
                    mCostEt.setValue(numberFormat.format(spot.getCost()));
                    mCostEt.setVisibility(View.VISIBLE);
                } else {
                    mCostEt.setValue("");
                    mCostEt.setVisibility(View.GONE);
                }
            }
        });
        // Required-field rule for the spot dropdown, built the same way as the zone and spot type
        // rules.
        mSpotDd.addValidationRule(control -> {
            mSpotDd.getValidationErrors().clear();
            if (mSpotDd.getValue() == null || mSpotDd.getValue().length() == 0) {
                mSpotDd.getValidationErrors().add(getString(R.string.required_field));
            }
            return control.getValue() != null && control.getValue().length() > 0;
        });
        // Only these five controls are registered with the validator; the cost and notes fields
        // are not.
        mFormValidator.addControl(mSpotDd);

        // Cost
        mCostEt = view.findViewById(R.id.txt_fragment_parking_permit_new_step_3_cost);
        // The cost field is display-only: its inner EditText is disabled and it is set never to
        // validate.
        mCostEt.getEditText().setEnabled(false);
        mCostEt.getEditText().setHorizontallyScrolling(false);
        mCostEt.getEditText().setVerticalScrollBarEnabled(false);
        mCostEt.getEditText().setMinLines(1);
        mCostEt.getEditText().setMaxLines(1);
        mCostEt.setValidationMode(FormControl.VALIDATE_NEVER);
        // The initial cost uses the same positive-cost rule as the spot listener, so a permit
        // restored with a priced spot shows its cost without a new selection.
        mCostEt.setValue(mPermit.getSpot() != null && mPermit.getSpot().getCost() > 0 ?
                numberFormat.format(mPermit.getSpot().getCost()) : "");
        mCostEt.setEnabled(false);
        mCostEt.setFocusable(true);
        mCostEt.setFocusableInTouchMode(true);
        mCostEt.setVisibility(mPermit.getSpot() != null && mPermit.getSpot().getCost() > 0 ?
                View.VISIBLE : View.GONE);

        // Notes
        mNotesEt = view.findViewById(R.id.txt_fragment_parking_permit_new_step_3_notes);
        mNotesEt.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        mNotesEt.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        mNotesEt.getEditText().setHorizontallyScrolling(false);
        mNotesEt.getEditText().setVerticalScrollBarEnabled(false);
        mNotesEt.getEditText().setMinLines(1);
        mNotesEt.getEditText().setMaxLines(3);
        mNotesEt.getEditText().setEnabled(true);
        mNotesEt.setValidationMode(FormControl.VALIDATE_ON_SUBMIT);
        // The stored notes are written before the watcher is attached in onResume, so prefilling
        // does not pass through the watcher.
        mNotesEt.setValue(mPermit.getNotes());
        mNotesEt.setEnabled(true);
        mNotesEt.setFocusable(true);
        mNotesEt.setFocusableInTouchMode(true);
        mNotesEt.setVisibility(View.VISIBLE);
        // Limit notes length
        int maxLengthNotes = 200;
        // The length filter caps typed or pasted notes at 200 characters.
        mNotesEt.getEditText().setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLengthNotes)});
        mNotesWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit stores the full text with all '<' and '>' characters removed; the
                // field itself still shows them, only the permit copy is stripped.
                mPermit.setNotes(editable.toString().replaceAll("<", "").replaceAll(">", ""));
            }
        };

        // Prepare button
        Button buttonNext = view.findViewById(R.id.btn_fragment_parking_permit_new_step_3_next);
        // mutate() gives this button its own background drawable, so the color filter does not
        // tint other views that share the same drawable.
        buttonNext.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(),
                R.color.secondary), PorterDuff.Mode.SRC_IN);
        buttonNext.setOnClickListener(v -> {
            // validate() on the shared validator checks the start date, end date, zone, spot type
            // and spot rules together; only a full pass moves on to step 4.
            if (mFormValidator.validate()) {
                goToStep4();
            } else {
                // SCROLL TO INVALID FIELDS AND ANNOUNCE THEM
                boolean anyInvalidField = false;
                // Each invalid control is validated again here to announce its label and post a
                // scroll to its top; posted runnables run in order, so if the zone and spot are
                // both invalid the view ends scrolled to the spot, the last one checked.
                if (!mStartDate.validate()) {
                    // anyInvalidField becomes true only when an invalid control has at least one
                    // error message, and only then is the summary dialog shown.
                    for (String error : mStartDate.getValidationErrors()) {
                        anyInvalidField = true;
                    }
                    Common.announceAccessibility(getActivity(), mStartDate.getAccessibilityLabel());
                    view.post(() -> view.scrollTo(0, mStartDate.getTop()));
                }
                if (!mEndDate.validate()) {
                    for (String error : mEndDate.getValidationErrors()) {
                        anyInvalidField = true;
                    }
                    Common.announceAccessibility(getActivity(), mEndDate.getAccessibilityLabel());
                    view.post(() -> view.scrollTo(0, mEndDate.getTop()));
                }
                if (!mZoneDd.validate()) {
                    for (String error : mZoneDd.getValidationErrors()) {
                        anyInvalidField = true;
                    }
                    Common.announceAccessibility(getActivity(), mZoneDd.getAccessibilityLabel());
                    view.post(() -> view.scrollTo(0, mZoneDd.getTop()));
                }
                if (!mSpotTypeDd.validate()) {
                    for (String error : mSpotTypeDd.getValidationErrors()) {
                        anyInvalidField = true;
                    }
                    Common.announceAccessibility(getActivity(), mSpotTypeDd.getAccessibilityLabel());
                    view.post(() -> view.scrollTo(0, mSpotTypeDd.getTop()));
                }
                if (!mSpotDd.validate()) {
                    for (String error : mSpotDd.getValidationErrors()) {
                        anyInvalidField = true;
                    }
                    Common.announceAccessibility(getActivity(), mSpotDd.getAccessibilityLabel());
                    view.post(() -> view.scrollTo(0, mSpotDd.getTop()));
                }
                if (anyInvalidField) {
                    Common.createInformationDialog(getActivity(),
                            getString(R.string.review_information), getString(R.string.missing_required_field));
                }
                // After a failed submit the validator's validation mode is changed for its
                // controls, with arguments defined by FormValidator.
                mFormValidator.setValidationModeAllExcept(7, 0);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Check user inactivity
        Common.checkUserInactivity(getActivity());
        // Set title
        Common.setCustomTitle(getActivity(), getString(R.string.parking_manager_view_title));
        // ActionBar customization
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        // getActivity() is cast to AppCompatActivity without a check, so this fragment has to be
        // hosted by one.
        ActionBar actionBar = appCompatActivity.getSupportActionBar();
        if (actionBar != null) {
            // Display Home as Up
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(null);
            // The action bar title is set empty; the visible title comes from setCustomTitle
            // above.
            actionBar.setTitle("");
        }
        // Window and status bar color
        Window window = getActivity().getWindow();
        // setStatusBarColor only takes effect while the window draws system bar backgrounds, which
        // is why the flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));

        // Removing before adding keeps exactly one watcher attached, since each resume would
        // otherwise add another copy and run afterTextChanged several times per edit.
        mNotesEt.getEditText().removeTextChangedListener(mNotesWatcher);
        mNotesEt.getEditText().addTextChangedListener(mNotesWatcher);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.close, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // handle button activities
        if (menuItem.getItemId() == android.R.id.home) {
            // The Up arrow acts like the system back key, returning to the previous step.
            getActivity().onBackPressed();
            return true;
        } else if (menuItem.getItemId() == R.id.action_close) {
            // Closing asks for confirmation; on confirm, popBackStack with a null name and the
            // inclusive flag pops every back stack entry, then the host's view pager and action
            // button are shown again.
            Common.showConfirmCancelDialog(getContext(), view -> {
                getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // The confirm path casts to CommonActivity without a check, unlike goToStep4,
                // which tests the type first.
                CommonActivity commonActivity = (CommonActivity) getActivity();
                commonActivity.setViewPagerVisibility(View.VISIBLE);
                commonActivity.getBottomMenuBar().showActionButton();
            });
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onDateSelected(DatePickerFragment.DatePickerCallerContext context, Calendar calendar, boolean withTime) {
        // Reference point for a valid start: the current time passed through removeTimeInDate.
        final Calendar currentCalendar = Formatter.removeTimeInDate(Calendar.getInstance());
        final String dateFormat = Formatter.getLocalizedLongDateFormatPattern(getActivity()) + " " + Formatter.getLocalizedTimeFormatPattern(getActivity());
        switch (context) {
            case PARKING_PERMIT_START_DATE:
                // A start earlier than the reference shows a snackbar that stays until dismissed
                // and is replaced by the reference itself, so picking yesterday stores the
                // reference date.
                if (calendar.getTimeInMillis() < currentCalendar.getTimeInMillis()) {
                    if (getView() != null) {
                        Snackbar snackbar = Snackbar.make(getView(), getString(R.string.start_date_invalid), Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction(android.R.string.ok, v -> snackbar.dismiss());
                        snackbar.show();
                    }
                    calendar = currentCalendar;
                }
                mPermit.setStartDate(calendar);
                // If an end date exists and is now earlier than the new start, the end is moved to
                // the start, keeping end no earlier than start.
                if (mPermit.getEndDate() != null &&
                        mPermit.getEndDate().getTimeInMillis() < mPermit.getStartDate().getTimeInMillis()) {
                    mPermit.setEndDate(mPermit.getStartDate());
                }
                // Text fields are refreshed only while the view exists; the permit is updated
                // either way, and onCreateView fills the fields from it later.
                if (getView() != null) {
                    mStartDate.setValue(Formatter.fromCalendarToString(mPermit.getStartDate(), dateFormat));
                }
                break;
            case PARKING_PERMIT_END_DATE:
                Calendar end = calendar;
                // An end earlier than the start is raised to the start: a start at 10:00 and a
                // picked end at 09:00 store 10:00 as the end; with no start set, any end is
                // accepted.
                if (mPermit.getStartDate() != null && calendar != null &&
                        mPermit.getStartDate().getTimeInMillis() > calendar.getTimeInMillis()) {
                    end = mPermit.getStartDate();
                }
                mPermit.setEndDate(end);
                if (getView() != null) {
                    mEndDate.setValue(Formatter.fromCalendarToString(mPermit.getEndDate(), dateFormat));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clearing sets the permit date to null and refreshes the field, so the required-date rule
     * fails on the next validation.
     */
    @Override
    public void onDateCleared(DatePickerFragment.DatePickerCallerContext context) {
        final String dateFormat = Formatter.getLocalizedLongDateFormatPattern(getActivity()) + " " + Formatter.getLocalizedTimeFormatPattern(getActivity());
        switch (context) {
            case PARKING_PERMIT_START_DATE:
                mPermit.setStartDate(null);
                if (getView() != null) {
                    // The cleared start date is passed to fromCalendarToString as null here, while
                    // onCreateView checks the end date for null before formatting it.
                    mStartDate.setValue(Formatter.fromCalendarToString(mPermit.getStartDate(), dateFormat));
                }
                break;
            case PARKING_PERMIT_END_DATE:
                mPermit.setEndDate(null);
                if (getView() != null) {
                    mEndDate.setValue(Formatter.fromCalendarToString(mPermit.getEndDate(), dateFormat));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves to step 4 only when hosted by CommonActivity; otherwise nothing happens.
     */
    private void goToStep4() {
        if (getActivity() instanceof CommonActivity) {
            // Replace fragment as a new view
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            // Step 4 replaces this fragment in the shared content container and gets the same
            // mPermit carrying everything from this step.
            transaction.replace(R.id.container_activity_common_content,
                    ParkingPermitNewStep4Fragment.newInstance(mPermit));
            // Adding to the back stack lets back or Up return to this step, and lets the close
            // action's inclusive pop remove it.
            transaction.addToBackStack("parking_permit_new_step_4_fragment");
            transaction.commit();
        }
    }
}
