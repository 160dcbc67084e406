/*
 * Runs the second step of a new parking permit flow, collecting a vehicle's make, model, year,
 * color, plate, plate state, VIN and country. onCreate unpacks the ParkingPermit from the
 * arguments and takes its Vehicle. onCreateView builds and prefills the controls and registers the
 * seven required ones with a FormValidator. onResume and onPause attach and detach the
 * TextWatchers that copy typed text into that Vehicle. The Next button runs the validator: on
 * success goToStep3 hands the permit to step 3, otherwise each failing control is announced and
 * scrolled to; the menu's close item, once confirmed, pops the whole back stack.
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.Country;
import com.evremex.systems.rentcafe.resident.thompson.classes.ParkingPermit;
import com.evremex.systems.rentcafe.resident.thompson.classes.Vehicle;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormControl;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.FormValidator;

import java.util.ArrayList;
import java.util.List;

/**
 * Build it through newInstance so the permit arrives in the arguments; without them it starts from
 * an empty ParkingPermit.
 */
public class ParkingPermitNewStep2Fragment extends Fragment
{
    // SCREEN CONSTANT
    public static final String FRAGMENT_NAME = "parking_permit_new_step_2_fragment";
    /**
     * Key under which newInstance stores the permit and onCreate reads it back.
     */
    private static final String BUNDLE_KEY_PERMIT = "bundle_key_permit";

    // VARIABLES
    private ParkingPermit mPermit;
    /**
     * Vehicle being edited. The watchers and the country listener write into it, and goToStep3
     * sets it back on mPermit.
     */
    private Vehicle mVehicle;
    /**
     * Holds make, model, year, color, plate, state and country, every input control but VIN; its
     * validate() decides whether Next moves on to step 3.
     */
    private FormValidator mFormValidator;

    // CONTROLS
    private FormEditText mMakeEt;
    private FormEditText mModelEt;
    private FormEditText mYearEt;
    private FormEditText mColorEt;
    private FormEditText mPlateEt;
    private FormEditText mStateEt;
    private FormEditText mVinEt;
    /**
     * Country picker whose options come from mPermit.getCountries().
     */
    private IconActionDropDown mCountryDd;

    // TEXT WATCHERS
    private TextWatcher mMakeWatcher;
    /**
     * Each watcher is kept in a field so onPause removes the same instance that onResume added.
     */
    private TextWatcher mModelWatcher;
    private TextWatcher mYearWatcher;
    private TextWatcher mColorWatcher;
    private TextWatcher mPlateWatcher;
    private TextWatcher mStateWatcher;
    private TextWatcher mVinWatcher;

    /**
     * Stores the permit as a Serializable argument, and the fragment framework keeps arguments
     * across recreation; a null permit makes onCreate build an empty one.
     */
    public static ParkingPermitNewStep2Fragment newInstance(ParkingPermit parkingPermit)
    {
        ParkingPermitNewStep2Fragment fragment = new ParkingPermitNewStep2Fragment();

        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_PERMIT, parkingPermit);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the close item never appears.
        setHasOptionsMenu(true);

        // Slide-out animation.
        Slide slide = new Slide();
        // START is resolved against the layout direction, so the exit slide leaves toward the left
        // in left-to-right layouts and toward the right in right-to-left ones.
        slide.setSlideEdge(GravityCompat.getAbsoluteGravity(GravityCompat.START, getResources().getConfiguration().getLayoutDirection()));
        slide.setDuration(300);
        // The slide plays when goToStep3 replaces this fragment.
        setExitTransition(slide);

        if (getArguments() != null)
            mPermit = (ParkingPermit)this.getArguments().getSerializable(BUNDLE_KEY_PERMIT);

        // Covers both missing arguments and a null permit, so getVehicle below is called on a real
        // object.
        if (mPermit == null)
            mPermit = new ParkingPermit();

        // Read once per fragment instance. onCreateView prefills from it, so text entered before a
        // view rebuild (such as returning from step 3) is shown again.
        mVehicle = mPermit.getVehicle();

        mFormValidator = new FormValidator(this.getContext());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_parking_permit_new_step_2, container, false);

        // Common empty rule.
        FormControl.ValidationRule validationRule = control ->
        {
            // Return false if empty and true if filled.
            return ((control.getValue() == null) || control.getValue().length() <= 0) ? false : true;
        };

        // MAKE
        mMakeEt = view.findViewById(R.id.txt_fragment_parking_permit_new_step_2_make);
        // The keyboard's action key moves focus to the next field; every text field here uses the
        // same action.
        mMakeEt.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // CAP_WORDS capitalises the first letter of each word on the soft keyboard.
        mMakeEt.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        mMakeEt.getEditText().setHorizontallyScrolling(false);
        mMakeEt.getEditText().setVerticalScrollBarEnabled(false);
        // One line minimum and maximum keeps each field a single visible row.
        mMakeEt.getEditText().setMinLines(1);
        mMakeEt.getEditText().setMaxLines(1);
        mMakeEt.getEditText().setEnabled(true);
        // Starts in submit-time mode; the failure branch of the Next handler later changes the
        // form's modes through setValidationModeAllExcept.
        mMakeEt.setValidationMode(FormControl.VALIDATE_ON_SUBMIT);
        // Prefilled before onResume attaches the watcher, so this setValue does not write back
        // into the Vehicle.
        mMakeEt.setValue(mVehicle.getMake());
        mMakeEt.setEnabled(true);
        mMakeEt.setFocusable(true);
        mMakeEt.setFocusableInTouchMode(true);
        mMakeEt.setVisibility(View.VISIBLE);
        // setFilters replaces the EditText's whole filter array, here with a 15-character cap;
        // model, year, color and plate use the same cap.
        mMakeEt.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        // The rule clears its list first because the Next handler calls validate() on each control
        // again after the validator, and clearing keeps one message instead of stacking copies. It
        // fails only on a null or empty value.
        mMakeEt.addValidationRule(control ->
        {
            mMakeEt.getValidationErrors().clear();
            if ((mMakeEt.getValue() == null) || (mMakeEt.getValue().length() == 0))
                mMakeEt.getValidationErrors().add(getString(R.string.required_field));

            return ((control.getValue() == null) || control.getValue().length() <= 0) ? false : true;
        });
        // Registration order here is the order the validator receives the controls.
        mFormValidator.addControl(mMakeEt);
        mMakeWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // Nothing to do here...
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Nothing to do here...
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Remove any malicious characters.
                mVehicle.setMake(s.toString().replaceAll("<", "").replaceAll(">",""));
            }
        };

        // MODEL
        mModelEt = view.findViewById(R.id.txt_fragment_parking_permit_new_step_2_model);
        mModelEt.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mModelEt.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        mModelEt.getEditText().setHorizontallyScrolling(false);
        mModelEt.getEditText().setVerticalScrollBarEnabled(false);
        mModelEt.getEditText().setMinLines(1);
        mModelEt.getEditText().setMaxLines(1);
        mModelEt.getEditText().setEnabled(true);
        mModelEt.setValidationMode(FormControl.VALIDATE_ON_SUBMIT);
        mModelEt.setValue(mVehicle.getModel());
        mModelEt.setEnabled(true);
        mModelEt.setFocusable(true);
        mModelEt.setFocusableInTouchMode(true);
        mModelEt.setVisibility(View.VISIBLE);
        mModelEt.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        // Same required-only rule as make: clear the list, add the required-field message when
        // empty, and return false.
        mModelEt.addValidationRule(control ->
        {
            mModelEt.getValidationErrors().clear();
            if ((mModelEt.getValue() == null) || (mModelEt.getValue().length() == 0))
                mModelEt.getValidationErrors().add(getString(R.string.required_field));

            return ((control.getValue() == null) || control.getValue().length() <= 0) ? false : true;
        });
        mFormValidator.addControl(mModelEt);
        mModelWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // Nothing to do here...
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Nothing to do here...
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Remove any malicious characters.
                mVehicle.setModel(s.toString().replaceAll("<", "").replaceAll(">",""));
            }
        };

        // YEAR
        mYearEt = view.findViewById(R.id.txt_fragment_parking_permit_new_step_2_year);
        mYearEt.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // Numeric keyboard that also allows a minus sign, so text like "-" alone can reach the
        // watcher and fail to parse.
        mYearEt.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        mYearEt.getEditText().setHorizontallyScrolling(false);
        mYearEt.getEditText().setVerticalScrollBarEnabled(false);
        mYearEt.getEditText().setMinLines(1);
        mYearEt.getEditText().setMaxLines(1);
        mYearEt.getEditText().setEnabled(true);
        mYearEt.setValidationMode(FormControl.VALIDATE_ON_SUBMIT);
        // A vehicle with year 0 shows "0", which the rule below rejects with the required-field
        // message.
        mYearEt.setValue(Integer.toString(mVehicle.getYear()));
        mYearEt.setEnabled(true);
        mYearEt.setFocusable(true);
        mYearEt.setFocusableInTouchMode(true);
        mYearEt.setVisibility(View.VISIBLE);
        // Fifteen digits fit, but that is past int range: an eleven-digit value such as
        // 99999999999 makes parseInt throw and is handled like unparsable text.
        mYearEt.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        // Checks in order: empty gives required; unparsable or not above 0 gives required; outside
        // 1900 to 2100 inclusive gives the invalid-year message. For example "1899" fails as
        // invalid, while "1900" and "2100" pass.
        mYearEt.addValidationRule(control ->
        {
            mYearEt.getValidationErrors().clear();
            if ((mYearEt.getValue() == null) || (mYearEt.getValue().length() == 0))
            {
                mYearEt.getValidationErrors().add(getString(R.string.required_field));
                return false;
            }

            int year;
            try
            {
                year = Integer.parseInt(control.getValue().toString());
            }
            catch (NumberFormatException nfe)
            {
                // Unparsable text such as "-" becomes 0 here and so lands in the required-field
                // branch below.
                year = 0;
            }

            if (year <= 0)
            {
                mYearEt.getValidationErrors().add(getString(R.string.required_field));
                return false;
            }
            // Both ends are inclusive, so 1900 and 2100 are accepted.
            if (year < 1900 || year > 2100)
            {
                mYearEt.getValidationErrors().add(getString(R.string.profile_edit_invalid_year));
                return false;
            }

            return true;
        });
        // Year is the one control whose watcher also edits its error list, so the list can change
        // while typing, between submits.
        mFormValidator.addControl(mYearEt);
        mYearWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // Nothing to do here...
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Nothing to do here...
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                try
                {
                    // Verify that the number entered is valid.
                    mVehicle.setYear(Integer.parseInt(s.toString()));
                    // Errors are rebuilt on every keystroke. Typing "1" stores 1, which is above 0
                    // but under 1900, so the invalid-year message is added until a four-digit
                    // value in range is entered.
                    mYearEt.getValidationErrors().clear();
                    if (mVehicle.getYear() > 0)
                    {
                        // Inclusive range, matching the submit-time rule above.
                        if (mVehicle.getYear() < 1900 || mVehicle.getYear() > 2100)
                            mYearEt.getValidationErrors().add(getString(R.string.profile_edit_invalid_year));
                        else
                            mYearEt.getValidationErrors().clear();
                    }
                    else
                        mYearEt.getValidationErrors().add(getString(R.string.required_field));
                }
                catch (NumberFormatException nfe)
                {
                    // Reached when the text does not parse, which includes an empty field after
                    // deleting every digit, and also "-" and out-of-range digits.
                    try
                    {
                        // Reset the year and clear the field.
                        mVehicle.setYear(0);
                        // The watcher is removed around setText because setText("") fires
                        // afterTextChanged again, and the empty text would fail to parse and call
                        // this branch over and over.
                        mYearEt.getEditText().removeTextChangedListener(this);
                        mYearEt.getEditText().setText("");
                        mYearEt.getEditText().addTextChangedListener(this);
                    }
                    catch (Exception e)
                    {
                        // Any failure while resetting is logged instead of being thrown from the
                        // text callback.
                        Common.logException(e);
                    }
                }
            }
        };

        // COLOR
        mColorEt = view.findViewById(R.id.txt_fragment_parking_permit_new_step_2_color);
        mColorEt.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mColorEt.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        mColorEt.getEditText().setHorizontallyScrolling(false);
        mColorEt.getEditText().setVerticalScrollBarEnabled(false);
        mColorEt.getEditText().setMinLines(1);
        mColorEt.getEditText().setMaxLines(1);
        mColorEt.getEditText().setEnabled(true);
        mColorEt.setValidationMode(FormControl.VALIDATE_ON_SUBMIT);
        mColorEt.setValue(mVehicle.getColor());
        mColorEt.setEnabled(true);
        mColorEt.setFocusable(true);
        mColorEt.setFocusableInTouchMode(true);
        mColorEt.setVisibility(View.VISIBLE);
        mColorEt.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        // Color uses the same required-only rule as make.
        mColorEt.addValidationRule(control ->
        {
            mColorEt.getValidationErrors().clear();
            if ((mColorEt.getValue() == null) || (mColorEt.getValue().length() == 0))
                mColorEt.getValidationErrors().add(getString(R.string.required_field));

            return ((control.getValue() == null) || control.getValue().length() <= 0) ? false : true;
        });
        mFormValidator.addControl(mColorEt);
        mColorWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // Nothing to do here...
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Nothing to do here...
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Remove any malicious characters.
                mVehicle.setColor(s.toString().replaceAll("<", "").replaceAll(">",""));
            }
        };

        // PLATE
        mPlateEt = view.findViewById(R.id.txt_fragment_parking_permit_new_step_2_plate);
        mPlateEt.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // NO_SUGGESTIONS stops the keyboard from offering dictionary words while a plate is typed.
        mPlateEt.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        mPlateEt.getEditText().setHorizontallyScrolling(false);
        mPlateEt.getEditText().setVerticalScrollBarEnabled(false);
        mPlateEt.getEditText().setMinLines(1);
        mPlateEt.getEditText().setMaxLines(1);
        mPlateEt.getEditText().setEnabled(true);
        mPlateEt.setValidationMode(FormControl.VALIDATE_ON_SUBMIT);
        mPlateEt.setValue(mVehicle.getLicensePlateNumber());
        mPlateEt.setEnabled(true);
        mPlateEt.setFocusable(true);
        mPlateEt.setFocusableInTouchMode(true);
        mPlateEt.setVisibility(View.VISIBLE);
        mPlateEt.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        // Plate uses the same required-only rule as make.
        mPlateEt.addValidationRule(control ->
        {
            mPlateEt.getValidationErrors().clear();
            if ((mPlateEt.getValue() == null) || (mPlateEt.getValue().length() == 0))
                mPlateEt.getValidationErrors().add(getString(R.string.required_field));

            return ((control.getValue() == null) || control.getValue().length() <= 0) ? false : true;
        });
        mFormValidator.addControl(mPlateEt);
        mPlateWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // Nothing to do here...
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Nothing to do here...
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Remove any malicious characters.
                mVehicle.setLicensePlateNumber(s.toString().replaceAll("<", "").replaceAll(">",""));
            }
        };

        // STATE
        mStateEt = view.findViewById(R.id.txt_fragment_parking_permit_new_step_2_state);
        mStateEt.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mStateEt.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        mStateEt.getEditText().setHorizontallyScrolling(false);
        mStateEt.getEditText().setVerticalScrollBarEnabled(false);
        mStateEt.getEditText().setMinLines(1);
        mStateEt.getEditText().setMaxLines(1);
        mStateEt.getEditText().setEnabled(true);
        mStateEt.setValidationMode(FormControl.VALIDATE_ON_SUBMIT);
        mStateEt.setValue(mVehicle.getLicensePlateState());
        mStateEt.setEnabled(true);
        mStateEt.setFocusable(true);
        mStateEt.setFocusableInTouchMode(true);
        mStateEt.setVisibility(View.VISIBLE);
        // Capped at 3 characters, against 15 for the other short text fields.
        mStateEt.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        // State uses the same required-only rule as make.
        mStateEt.addValidationRule(control ->
        {
            mStateEt.getValidationErrors().clear();
            if ((mStateEt.getValue() == null) || (mStateEt.getValue().length() == 0))
                mStateEt.getValidationErrors().add(getString(R.string.required_field));

            return ((control.getValue() == null) || control.getValue().length() <= 0) ? false : true;
        });
        mFormValidator.addControl(mStateEt);
        mStateWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // Nothing to do here...
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Nothing to do here...
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Remove any malicious characters.
                mVehicle.setLicensePlateState(s.toString().replaceAll("<", "").replaceAll(">",""));
            }
        };

        // VIN
        mVinEt = view.findViewById(R.id.txt_fragment_parking_permit_new_step_2_vin);
        mVinEt.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mVinEt.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        mVinEt.getEditText().setHorizontallyScrolling(false);
        mVinEt.getEditText().setVerticalScrollBarEnabled(false);
        mVinEt.getEditText().setMinLines(1);
        mVinEt.getEditText().setMaxLines(1);
        mVinEt.getEditText().setEnabled(true);
        // VALIDATE_NEVER, no rule, and VIN is never added to mFormValidator, so an empty VIN does
        // not stop the move to step 3.
        mVinEt.setValidationMode(FormControl.VALIDATE_NEVER);
        mVinEt.setValue(mVehicle.getVIN());
        mVinEt.setEnabled(true);
        mVinEt.setFocusable(true);
        mVinEt.setFocusableInTouchMode(true);
        mVinEt.setVisibility(View.VISIBLE);
        // Capped at 17 characters.
        mVinEt.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(17)});
        mVinWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // Nothing to do here...
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Nothing to do here...
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Remove any malicious characters.
                mVehicle.setVIN(s.toString().replaceAll("<", "").replaceAll(">",""));
            }
        };

        // COUNTRY
        final List<Long> countryIds = new ArrayList<>();
        final List<String> countryValues = new ArrayList<>();
        // Both lists grow in the same loop, so index i in countryValues matches index i in
        // countryIds. Entries that are null or have a null or empty name are left out of both.
        for (Country country : mPermit.getCountries())
            if (country != null && country.getCountryName() != null && country.getCountryName().length() > 0)
            {
                countryIds.add(country.getCountryId());
                countryValues.add(country.getCountryName());
            }

        mCountryDd = view.findViewById(R.id.dd_fragment_parking_permit_new_step_2_country);
        mCountryDd.setValidationMode(FormControl.VALIDATE_ON_SUBMIT);
        mCountryDd.setTitle(getString(R.string.country));
        mCountryDd.setOptions(countryValues);
        // Shows and selects the Vehicle's stored country name, so a choice made earlier is
        // restored.
        mCountryDd.setText(mVehicle.getCountry());
        mCountryDd.selectOption(mVehicle.getCountry());
        mCountryDd.setEnabled(true);
        mCountryDd.setShowSearchBar(true);
        // The listener writes both the name and the matching id into the Vehicle when a country is
        // picked.
        mCountryDd.setOnOptionSelectedListener((dropDownView, countryName, valueId) ->
        {
            mVehicle.setCountry(countryName);
            // valueId is used as an index into countryIds, and anything outside 0 to size-1 stores
            // 0L. With two countries, valueId 1 stores the second id, while -1 or 2 stores 0L and
            // the name is still kept.
            mVehicle.setCountryId((valueId >= 0 && valueId < countryIds.size()) ? countryIds.get(valueId) : 0L);
        });
        // Country is required: an empty dropdown value fails with the required-field message.
        mCountryDd.addValidationRule(control ->
        {
            mCountryDd.getValidationErrors().clear();
            if ((mCountryDd.getValue() == null) || (mCountryDd.getValue().length() == 0))
                mCountryDd.getValidationErrors().add(getString(R.string.required_field));

            return ((control.getValue() == null) || control.getValue().length() <= 0) ? false : true;
        });
        mFormValidator.addControl(mCountryDd);

        Button nextButton = view.findViewById(R.id.btn_fragment_parking_permit_new_step_2_next);
        // mutate() gives this button its own drawable state, so the tint does not spread to other
        // views that share the same background.
        nextButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(this.getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        nextButton.setOnClickListener(buttonView ->
        {
            // Validator success means every registered control passed, and only then is step 3
            // opened.
            if (mFormValidator.validate())
                goToStep3();
            else
            {
                // Becomes true only when some failing control has at least one message in its
                // list; it decides whether the dialog is shown.
                boolean errors = false;

                if (!mMakeEt.validate())
                {
                    // The loop body runs once per message, so errors is set only when the list is
                    // non-empty.
                    for (String ignored : mMakeEt.getValidationErrors())
                        errors = true;
                    // Screen-reader users hear which field failed.
                    Common.announceAccessibility(this.getActivity(), mMakeEt.getAccessibilityLabel());
                    // Scrolls are posted and run in posting order, so the view ends at the last
                    // failing control. If make and plate both fail, it rests at the plate field.
                    view.post(() -> view.scrollTo(0, mMakeEt.getTop()));
                }

                if (!mModelEt.validate())
                {
                    for (String ignored : mModelEt.getValidationErrors())
                        errors = true;
                    Common.announceAccessibility(this.getActivity(), mModelEt.getAccessibilityLabel());
                    view.post(() -> view.scrollTo(0, mModelEt.getTop()));
                }

                // For year, validate() runs the range rule, so an out-of-range year also counts as
                // an error for the dialog.
                if (!mYearEt.validate())
                {
                    for (String ignored : mYearEt.getValidationErrors())
                        errors = true;
                    Common.announceAccessibility(this.getActivity(), mYearEt.getAccessibilityLabel());
                    view.post(() -> view.scrollTo(0, mYearEt.getTop()));
                }

                if (!mColorEt.validate())
                {
                    for (String ignored : mColorEt.getValidationErrors())
                        errors = true;
                    Common.announceAccessibility(this.getActivity(), mColorEt.getAccessibilityLabel());
                    view.post(() -> view.scrollTo(0, mColorEt.getTop()));
                }

                if (!mPlateEt.validate())
                {
                    for (String ignored : mPlateEt.getValidationErrors())
                        errors = true;
                    Common.announceAccessibility(this.getActivity(), mPlateEt.getAccessibilityLabel());
                    view.post(() -> view.scrollTo(0, mPlateEt.getTop()));
                }

                if (!mStateEt.validate())
                {
                    for (String ignored : mStateEt.getValidationErrors())
                        errors = true;
                    Common.announceAccessibility(this.getActivity(), mStateEt.getAccessibilityLabel());
                    view.post(() -> view.scrollTo(0, mStateEt.getTop()));
                }

                // Country is checked last, so when it fails, its scroll is the one that wins.
                if (!mCountryDd.validate())
                {
                    for (String ignored : mCountryDd.getValidationErrors())
                        errors = true;
                    Common.announceAccessibility(this.getActivity(), mCountryDd.getAccessibilityLabel());
                    view.post(() -> view.scrollTo(0, mCountryDd.getTop()));
                }

                // Notify the user in case there was an error as noted above.
                if (errors)
                    Common.createInformationDialog(this.getActivity(), getString(R.string.review_information), getString(R.string.missing_required_field));

                // Update the validation mode of the form's controls.
                mFormValidator.setValidationModeAllExcept(7, 0);
            }
        });

        // Watchers are not attached yet; onResume adds them.
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every resume, before the action bar and status bar are set up.
        Common.checkUserInactivity(this.getActivity());

        Common.setCustomTitle(this.getActivity(), getString(R.string.parking_manager_view_title));

        // The host is cast to AppCompatActivity; a missing action bar only skips the styling
        // below.
        ActionBar actionBar = ((AppCompatActivity)this.getActivity()).getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(this.getActivity(), R.color.background_dark_content)));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Passing null brings back the theme's default up arrow.
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setTitle("");
        }

        // Set the status bar color to match the action bar.
        Window window = getActivity().getWindow();
        // setStatusBarColor has no effect unless the window draws the system bar backgrounds, so
        // this flag comes first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(this.getActivity(), R.color.background_dark_content));

        // The watchers are attached here, after onCreateView has filled the fields, and removed
        // again in onPause.
        mMakeEt.getEditText().addTextChangedListener(mMakeWatcher);
        mModelEt.getEditText().addTextChangedListener(mModelWatcher);
        mYearEt.getEditText().addTextChangedListener(mYearWatcher);
        mColorEt.getEditText().addTextChangedListener(mColorWatcher);
        mPlateEt.getEditText().addTextChangedListener(mPlateWatcher);
        mStateEt.getEditText().addTextChangedListener(mStateWatcher);
        mVinEt.getEditText().addTextChangedListener(mVinWatcher);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // TextView keeps a list of listeners, so without this removal each later resume would add
        // another copy and every edit would be written twice.
        mMakeEt.getEditText().removeTextChangedListener(mMakeWatcher);
        mModelEt.getEditText().removeTextChangedListener(mModelWatcher);
        mYearEt.getEditText().removeTextChangedListener(mYearWatcher);
        mColorEt.getEditText().removeTextChangedListener(mColorWatcher);
        mPlateEt.getEditText().removeTextChangedListener(mPlateWatcher);
        mStateEt.getEditText().removeTextChangedListener(mStateWatcher);
        mVinEt.getEditText().removeTextChangedListener(mVinWatcher);
    }

    /**
     * Called because onCreate set setHasOptionsMenu(true).
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Display the close button.
        inflater.inflate(R.menu.close, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow acts like Back, returning to whatever is below this fragment on the back
        // stack.
        if (item.getItemId() == android.R.id.home)
        {
            getActivity().onBackPressed();
            return true;
        }
        else if (item.getItemId() == R.id.action_close)
        {
            // Confirm from user they want to leave.
            Common.showConfirmCancelDialog(this.getContext(), view ->
            {
                // Clear the back stack and show the main view again.
                getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                ((CommonActivity)getActivity()).setViewPagerVisibility(View.VISIBLE);
                ((CommonActivity)getActivity()).getBottomMenuBar().showActionButton();
            });
            return true;
        }

        // Any other item goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Puts the edited vehicle on the permit and passes the permit to step 3. Nothing happens if
     * the host activity is not a CommonActivity.
     */
    private void goToStep3()
    {
        mPermit.setVehicle(mVehicle);
        if (this.getActivity() instanceof CommonActivity)
        {
            FragmentTransaction fragmentTransaction = this.getActivity().getSupportFragmentManager().beginTransaction();
            // Replace removes this fragment's view, which plays the exit slide and runs onPause,
            // so the watchers are detached.
            fragmentTransaction.replace(R.id.container_activity_common_content, ParkingPermitNewStep3Fragment.newInstance(mPermit));
            // The named back-stack entry lets Back return to this step with its fields rebuilt
            // from mVehicle.
            fragmentTransaction.addToBackStack("parking_permit_new_step_3_fragment");
            fragmentTransaction.commit();
        }
    }
}
