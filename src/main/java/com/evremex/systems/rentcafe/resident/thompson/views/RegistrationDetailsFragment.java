/*
 * Collects a resident's registration details into a UserRegistration, adjusts the form to the
 * property's rules fetched from a web service, and submits the result. onCreate reads the
 * registration from the arguments. onCreateView binds each input so its watcher writes straight
 * into the shared mUserRegistration and refreshes the register button's alpha. onActivityCreated
 * starts GetValidationInfoTask; its result overwrites the property's show and validate flags and
 * calls onValidateInfoUpdated to show or hide sections, swap the phone input and set hints. A
 * register tap re-validates everything, then either shows a Snackbar or runs RegisterTask, whose
 * success path clears the back stack and shows RegistrationCompleteFragment; onStop cancels both
 * tasks and records whether onStart must restart the lookup.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.hbb20.CountryCodePicker;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.UserRegistration;
import com.evremex.systems.rentcafe.resident.thompson.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.utils.LinkMovementMethodExtension;
import com.evremex.systems.rentcafe.resident.thompson.webservices.RegistrationRegisterUserWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.RegistrationValidationInfoGetWs;

import java.util.Calendar;

/**
 * Implements DatePickerCaller so the date-of-birth picker opened from the date button reports back
 * through onDateSelected and onDateCleared, both of which act only on the
 * REGISTRATION_DATE_OF_BIRTH context.
 */
public class RegistrationDetailsFragment extends Fragment implements DatePickerFragment.DatePickerCaller {

    public static final String FRAGMENT_NAME = "registration_details";
    /**
     * Key shared by newInstance, which writes the registration into the arguments, and onCreate,
     * which reads it back.
     */
    private static final String BUNDLE_USER_REGISTRATION = "user_registration";
    /**
     * Current registration request. A register tap cancels the previous task before creating a new
     * one, onStop cancels it, and the certificate retry in onCancelled replaces it.
     */
    private RegisterTask mRegisterTask;
    /**
     * The one model that every text watcher, the date callbacks and both tasks read and write. It
     * is non-null after onCreate. getProperty() must be non-null for the watchers, the register
     * click and both tasks, which call it without a check.
     */
    private UserRegistration mUserRegistration;
    /**
     * Holds the SMS opt-in narrative. Its action button is hidden in onCreateView, and the whole
     * bar is hidden in onActivityCreated when there is no narrative to show.
     */
    private BottomMenuBar mBottomMenuBar;
    /**
     * Written only by the terms checkbox. It is the last condition of shouldEnableNextButton and
     * of the click validation, and it starts false, so the button starts dimmed.
     */
    private boolean mHasAgreedToTermsAndConditions = false;
    /**
     * Current validation-info lookup. onCancelled compares against this field so that only the
     * current task reports an error.
     */
    private GetValidationInfoTask mInfoTask;
    /**
     * Set in onStop when the lookup was still pending or running, and cleared in onStart, which
     * restarts it. While it is set, a cancelled lookup reports nothing.
     */
    private boolean mRestartInfoTask = false;
    /**
     * Custom narrative from the lookup. The info menu item is visible only while it is non-null
     * and non-empty, so it stays hidden until a lookup delivers text.
     */
    private String mInfoText = "";
    private TextInputLayout mFirstNameInput;
    private TextInputLayout mLastNameInput;
    /**
     * Starts as the plain phone layout. onValidateInfoUpdated may replace it with the
     * country-picker layout, so the register click always marks errors on whichever phone field is
     * visible.
     */
    private TextInputLayout mPhoneInput;
    private TextInputLayout mRegistrationCodeInput;
    private TextInputLayout mApartmentCodeInput;

    /**
     * The framework recreates fragments through a public no-argument constructor. All input
     * therefore arrives through newInstance's arguments, not through constructor parameters.
     */
    public RegistrationDetailsFragment() {
    }

    /**
     * Returns a new instance of this fragment.
     */
    public static RegistrationDetailsFragment newInstance(UserRegistration userRegistration) {
        // Keeping the registration in the arguments bundle lets onCreate read it again after the
        // system recreates the fragment.
        RegistrationDetailsFragment fragment = new RegistrationDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_USER_REGISTRATION, userRegistration);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu, onPrepareOptionsMenu and onOptionsItemSelected to be
        // called for this fragment.
        setHasOptionsMenu(true);

        // Arguments are absent when the fragment was not built through newInstance. The cast
        // assumes the stored value is a UserRegistration.
        if (getArguments() != null) {
            mUserRegistration = (UserRegistration) getArguments().getSerializable(BUNDLE_USER_REGISTRATION);
        }

        // The fallback keeps mUserRegistration non-null for all later code when no registration
        // was passed or the stored value was null.
        if (mUserRegistration == null) {
            mUserRegistration = new UserRegistration();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_registration_details, container, false);

        // The bottom bar is used only to show the narrative, so its action button is removed at
        // once.
        mBottomMenuBar = view.findViewById(R.id.bmb_fragment_registration_details);
        mBottomMenuBar.getActionButton().setVisibility(View.GONE);

        // prepare fields if they should be displayed
        mFirstNameInput = view.findViewById(R.id.input_fragment_registration_details_first_name);
        // The field is prefilled before the watcher is attached, so the prefill does not fire
        // afterTextChanged or show a required error on an untouched form.
        EditText txtFirstname = view.findViewById(R.id.txt_fragment_registration_details_first_name);
        txtFirstname.setText(mUserRegistration.getFirstName());
        txtFirstname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // empty
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // empty
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Writes to the model on every edit, then refreshes the button alpha. A shown
                // first name counts as required: clearing the field while showFirstName is true
                // shows the error, and typing one character clears it.
                mUserRegistration.setFirstName(editable.toString());
                updateRegisterButtonState();
                if (mUserRegistration.getProperty().showFirstName() && mUserRegistration.getFirstName().length() == 0) {
                    mFirstNameInput.setErrorEnabled(true);
                    mFirstNameInput.setError(getString(R.string.required_field));
                } else {
                    mFirstNameInput.setError(null);
                    mFirstNameInput.setErrorEnabled(false);
                }
            }
        });

        mLastNameInput = view.findViewById(R.id.input_fragment_registration_details_last_name);
        // Same pattern as the first name: prefill first, then attach the watcher, so the stored
        // last name is shown without triggering validation.
        EditText txtLastname = view.findViewById(R.id.txt_fragment_registration_details_last_name);
        txtLastname.setText(mUserRegistration.getLastName());
        txtLastname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // empty
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // empty
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Mirrors the first-name watcher. The required check depends on showLastName, not
                // on a separate validate flag, and the length test <= 0 matches only the empty
                // string.
                mUserRegistration.setLastName(editable.toString());
                updateRegisterButtonState();
                if (mUserRegistration.getProperty().showLastName() && mUserRegistration.getLastName().length() <= 0) {
                    mLastNameInput.setErrorEnabled(true);
                    mLastNameInput.setError(getString(R.string.required_field));
                } else {
                    mLastNameInput.setError(null);
                    mLastNameInput.setErrorEnabled(false);
                }
            }
        });

        // Declared final because both the click listener below and the register handler capture it
        // to change its text and colour.
        final TextView btnDateOfBirth = view.findViewById(R.id.btn_fragment_registration_details_date_of_birth);
        // Gray marks that no date has been chosen; a stored date is shown in black using the
        // device's localized date pattern. When no date is set, onValidateInfoUpdated later
        // replaces the text with the labelled prompt.
        if (mUserRegistration.getDateOfBirth() == null) {
            btnDateOfBirth.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.gray));
        } else {
            btnDateOfBirth.setTextColor(Color.BLACK);
            btnDateOfBirth.setText(Formatter.fromCalendarToString(mUserRegistration.getDateOfBirth(), Formatter.getLocalizedDatePattern(getActivity())));
        }
        btnDateOfBirth.setOnClickListener(v -> {
            // Opens the picker preset to the stored date, or to none, with a title made from the
            // date-of-birth string with an empty argument. The caller context passed here is what
            // the date callbacks test for.
            DatePickerFragment calendar = DatePickerFragment.newInstance(DatePickerFragment.DatePickerCallerContext.REGISTRATION_DATE_OF_BIRTH,
                    mUserRegistration.getDateOfBirth(),
                    null,
                    String.format(getString(R.string.registration_details_date_of_birth), ""), false, false, false, false);
            calendar.setCancelable(true);
            // Makes this fragment the picker's target and shows the picker with the tag
            // date_picker. Because the dialog is cancelable, dismissing it leaves the stored date
            // unchanged.
            calendar.setTargetFragment(this, 0);
            calendar.show(getFragmentManager(), "date_picker");
        });
        // No watcher is attached to the phone field here. onValidateInfoUpdated attaches one to
        // whichever phone layout the property selects.
        mPhoneInput = view.findViewById(R.id.input_fragment_registration_details_phone_number);

        View sectionSmsContainer = view.findViewById(R.id.section_fragment_registration_details_sms);
        // The SMS opt-in section follows the property flag at view creation. onActivityCreated
        // uses the same flag to decide whether the narrative is shown.
        sectionSmsContainer.setVisibility(mUserRegistration.getProperty().hideSmsOptInOption() ? View.GONE : View.VISIBLE);
        CheckBox txtConsent = view.findViewById(R.id.switch_fragment_registration_details_sms);
        // Only records consent in the model. SMS consent is not part of shouldEnableNextButton or
        // the register validation.
        txtConsent.setOnCheckedChangeListener((buttonView, isChecked) -> mUserRegistration.setHasAgreedToSMS(buttonView.isChecked()));

        mRegistrationCodeInput = view.findViewById(R.id.input_fragment_registration_details_registration_code);
        EditText txtRegistrationCode = view.findViewById(R.id.txt_fragment_registration_details_registration_code);
        // Prefilled before the watcher is attached, as with the name fields, so a code passed in
        // the registration shows without an error.
        txtRegistrationCode.setText(mUserRegistration.getRegistrationCode());
        txtRegistrationCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // empty
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // empty
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Unlike the name fields, the required error here depends on
                // validateRegistrationCode, not on whether the section is shown, so an optional
                // code may stay empty.
                mUserRegistration.setRegistrationCode(editable.toString());
                updateRegisterButtonState();
                if (mUserRegistration.getProperty().validateRegistrationCode() && mUserRegistration.getRegistrationCode().length() <= 0) {
                    mRegistrationCodeInput.setErrorEnabled(true);
                    mRegistrationCodeInput.setError(getString(R.string.required_field));
                } else {
                    mRegistrationCodeInput.setError(null);
                    mRegistrationCodeInput.setErrorEnabled(false);
                }
            }
        });

        ImageView imgRegistrationCodeInfo = view.findViewById(R.id.img_fragment_registration_details_code_info);
        // The info icon is forced visible and is tinted only while an activity is attached,
        // because ContextCompat.getColor needs a context.
        imgRegistrationCodeInfo.setVisibility(View.VISIBLE);
        if (getActivity() != null) {
            imgRegistrationCodeInfo.setColorFilter(ContextCompat.getColor(
                    getActivity(),
                    R.color.c_light_x2),
                    PorterDuff.Mode.SRC_IN);
        }
        // Tapping the icon shows a plain information dialog with an empty title and the
        // registration-code help text.
        imgRegistrationCodeInfo.setOnClickListener(v -> Common.createInformationDialog(getActivity(), "", getString(R.string.registration_details_registration_code_info)));

        mApartmentCodeInput = view.findViewById(R.id.input_fragment_registration_details_apartment_code);
        EditText txtApartmentCode = view.findViewById(R.id.txt_fragment_registration_details_apartment_code);
        // Same prefill-then-watch order as the other text fields.
        txtApartmentCode.setText(mUserRegistration.getApartmentCode());
        txtApartmentCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // empty
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // empty
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Required only when validateApartmentNumber is set; a shown but optional
                // apartment code may stay empty without an error.
                mUserRegistration.setApartmentCode(editable.toString());
                updateRegisterButtonState();
                if (mUserRegistration.getProperty().validateApartmentNumber() && mUserRegistration.getApartmentCode().length() <= 0) {
                    mApartmentCodeInput.setErrorEnabled(true);
                    mApartmentCodeInput.setError(getString(R.string.required_field));
                } else {
                    mApartmentCodeInput.setError(null);
                    mApartmentCodeInput.setErrorEnabled(false);
                }
            }
        });

        // The label is the i_agree_to string with the terms phrase inserted as its argument. The
        // span later covers from that phrase to the end of the label.
        String lblTermsAndConditions = getString(R.string.i_agree_to, getString(R.string.terms_and_conditions));
        SpannableStringBuilder builder = new SpannableStringBuilder(lblTermsAndConditions);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Opens InformationActivity with the selected resident profile. The terms and
                // privacy texts are added only when non-empty, so the activity sees a missing key
                // rather than an empty string.
                Intent intent = new Intent(getActivity(), InformationActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));
                if (mUserRegistration != null && mUserRegistration.getProperty() != null && mUserRegistration.getProperty().getTermsAndConditions() != null &&
                        mUserRegistration.getProperty().getTermsAndConditions().length() > 0) {
                    bundle.putString("bundle_key_terms", mUserRegistration.getProperty().getTermsAndConditions());
                }
                if (mUserRegistration != null && mUserRegistration.getProperty() != null && mUserRegistration.getProperty().getPrivacyPolicy() != null &&
                        mUserRegistration.getProperty().getPrivacyPolicy().length() > 0) {
                    bundle.putString("bundle_key_privacy", mUserRegistration.getProperty().getPrivacyPolicy());
                }
                intent.putExtras(bundle);
                startActivity(intent);
            }
        };
        // An empty label gets no span. When the phrase is not found, indexOf returns -1 and the
        // whole label becomes clickable from 0; if the phrase starts at 11 in a 31-character
        // label, characters 11 to 31 become the link.
        if (builder.length() > 0) {
            int position = lblTermsAndConditions.indexOf(getString(R.string.terms_and_conditions));
            int startPosition = (position >= 0) ? position : 0;
            builder.setSpan(clickableSpan, startPosition, lblTermsAndConditions.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        TextView linkTerms = view.findViewById(R.id.lbl_fragment_registration_details_accept_terms);
        linkTerms.setText(builder);
        linkTerms.setTextColor(ContextCompat.getColor(getActivity(), R.color.c_light_x3));
        // Without a movement method on the TextView, taps on a ClickableSpan are not delivered.
        // The shared LinkMovementMethodExtension instance is installed for this.
        linkTerms.setMovementMethod(LinkMovementMethodExtension.getInstance());

        CheckBox consent = view.findViewById(R.id.switch_fragment_registration_details_accept_terms);
        consent.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The checkbox is the only writer of the agreement flag. The alpha is refreshed right
            // away because the flag is the last gate in shouldEnableNextButton.
            mHasAgreedToTermsAndConditions = isChecked;
            updateRegisterButtonState();
        });

        View btnRegister = view.findViewById(R.id.btn_fragment_registration_details_register);
        // mutate() gives this button its own drawable state, so the colour filter does not change
        // other views that share the same background drawable.
        btnRegister.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        // The handler runs whatever the button's alpha, so it repeats every check itself. Checks
        // run in the order apartment code, registration code, phone, date of birth, last name,
        // first name, terms. Only the date-of-birth and terms checks set a message, so the later
        // one wins: an underage date plus an unticked box shows the terms-missing text.
        btnRegister.setOnClickListener(v -> {

            boolean hasErrors = false;
            // Stays empty when only field-level errors occur; in that case the generic
            // review_information text is used below.
            String errors = "";

            // Each check clears its error when the field is not validated, so an error left from
            // earlier property flags disappears after a lookup relaxes a rule.
            if (mUserRegistration.getProperty().validateApartmentNumber()) {
                if (mUserRegistration.getApartmentCode() == null || mUserRegistration.getApartmentCode().length() == 0) {
                    mApartmentCodeInput.setErrorEnabled(true);
                    mApartmentCodeInput.setError(getString(R.string.required_field));
                    hasErrors = true;
                } else {
                    mApartmentCodeInput.setError(null);
                    mApartmentCodeInput.setErrorEnabled(false);
                }
            } else {
                mApartmentCodeInput.setError(null);
                mApartmentCodeInput.setErrorEnabled(false);
            }

            if (mUserRegistration.getProperty().validateRegistrationCode()) {
                // Null and empty are both treated as missing, which is stricter than the watcher.
                // The watcher only tests length.
                if (mUserRegistration.getRegistrationCode() == null || mUserRegistration.getRegistrationCode().length() == 0) {
                    mRegistrationCodeInput.setErrorEnabled(true);
                    mRegistrationCodeInput.setError(getString(R.string.required_field));
                    hasErrors = true;
                } else {
                    mRegistrationCodeInput.setError(null);
                    mRegistrationCodeInput.setErrorEnabled(false);
                }
            } else {
                mRegistrationCodeInput.setError(null);
                mRegistrationCodeInput.setErrorEnabled(false);
            }

            if (mUserRegistration.getProperty().validatePhoneNumber()) {
                // The phone value tested is whatever the active watcher stored: the raw text for
                // the plain field, or the picker's full number for the country-picker field.
                if (mUserRegistration.getPhoneNumber() == null || mUserRegistration.getPhoneNumber().length() == 0) {
                    mPhoneInput.setErrorEnabled(true);
                    mPhoneInput.setError(getString(R.string.required_field));
                    hasErrors = true;
                } else {
                    mPhoneInput.setError(null);
                    mPhoneInput.setErrorEnabled(false);
                }
            } else {
                mPhoneInput.setError(null);
                mPhoneInput.setErrorEnabled(false);
            }

            // date of birth is required when validated; a given date must be at least 18 years ago
            if (mUserRegistration.getProperty().validateDateOfBirth()) {
                if (mUserRegistration.getDateOfBirth() != null) {
                    // getYearDifference is computed between now and the birth date. For example, a
                    // result of 17 marks the date red and sets the too-young message, while 18
                    // turns it black again.
                    if (Common.getYearDifference(Calendar.getInstance(), mUserRegistration.getDateOfBirth()) < 18) {
                        btnDateOfBirth.setTextColor(Color.RED);
                        hasErrors = true;
                        errors = getString(R.string.registration_details_too_young);
                    } else {
                        btnDateOfBirth.setTextColor(Color.BLACK);
                    }
                } else {
                    btnDateOfBirth.setTextColor(Color.RED);
                    hasErrors = true;
                    errors = getString(R.string.registration_details_date_of_birth_missing);
                }
            } else {
                // Even when the date of birth is optional, a date that was entered must still pass
                // the same age check. A missing date is accepted in this branch.
                if (mUserRegistration.getDateOfBirth() != null && Common.getYearDifference(Calendar.getInstance(), mUserRegistration.getDateOfBirth()) < 18) {
                    btnDateOfBirth.setTextColor(Color.RED);
                    hasErrors = true;
                    errors = getString(R.string.registration_details_too_young);
                }
            }

            // Name checks use the show flags, so any visible name field is required. This matches
            // the watchers and shouldEnableNextButton.
            if (mUserRegistration.getProperty().showLastName()) {
                if (mUserRegistration.getLastName() == null || mUserRegistration.getLastName().length() == 0) {
                    mLastNameInput.setErrorEnabled(true);
                    mLastNameInput.setError(getString(R.string.required_field));
                    hasErrors = true;
                } else {
                    mLastNameInput.setError(null);
                    mLastNameInput.setErrorEnabled(false);
                }
            } else {
                mLastNameInput.setError(null);
                mLastNameInput.setErrorEnabled(false);
            }

            if (mUserRegistration.getProperty().showFirstName()) {
                if (mUserRegistration.getFirstName() == null || mUserRegistration.getFirstName().length() == 0) {
                    mFirstNameInput.setErrorEnabled(true);
                    mFirstNameInput.setError(getString(R.string.required_field));
                    hasErrors = true;
                } else {
                    mFirstNameInput.setError(null);
                    mFirstNameInput.setErrorEnabled(false);
                }
            } else {
                mFirstNameInput.setError(null);
                mFirstNameInput.setErrorEnabled(false);
            }

            // The terms label turns red when the box is unticked. This check runs last, so its
            // message replaces any date-of-birth message set above.
            if (!mHasAgreedToTermsAndConditions) {
                TextView lbl = view.findViewById(R.id.lbl_fragment_registration_details_accept_terms);
                lbl.setTextColor(Color.RED);
                hasErrors = true;
                errors = getString(R.string.registration_details_term_missing);
            } else {
                TextView lbl = view.findViewById(R.id.lbl_fragment_registration_details_accept_terms);
                lbl.setTextColor(Color.BLACK);
            }

            if (hasErrors) {
                // Falls back to the generic review text when only field-level errors were found,
                // for example an empty apartment code, which sets no message of its own.
                if (errors.length() <= 0) {
                    errors = getString(R.string.review_information);
                }
                Snackbar.make(view, errors, Snackbar.LENGTH_LONG).show();
            } else {
                try {
                    // Cancelling first means a quick second tap leaves only the newest request
                    // current. execute() queues the task on AsyncTask's default serial executor.
                    if (mRegisterTask != null) {
                        mRegisterTask.cancel(true);
                    }
                    mRegisterTask = new RegisterTask();
                    mRegisterTask.execute();
                } catch (Exception ex) {
                    // A failure to start the task is only logged; the user sees no message in that
                    // case.
                    Common.logException(ex);
                }
            }
        });

        //Accessibility IDs
        if(Common.IS_QA) {
            mFirstNameInput.getEditText().setContentDescription(getString(R.string.acc_id_registration_detail_first_name));
            mLastNameInput.getEditText().setContentDescription(getString(R.string.acc_id_registration_detail_last_name));
            btnDateOfBirth.setContentDescription(getString(R.string.acc_id_registration_detail_date_of_birth));
            mPhoneInput.getEditText().setContentDescription(getString(R.string.acc_id_registration_detail_phone));
            mRegistrationCodeInput.getEditText().setContentDescription(getString(R.string.acc_id_registration_detail_registration_code));
            mApartmentCodeInput.getEditText().setContentDescription(getString(R.string.acc_id_registration_detail_apartment_code));
            consent.setContentDescription(getString(R.string.acc_id_registration_detail_terms));
            btnRegister.setContentDescription(getString(R.string.acc_id_registration_detail_register));
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // By this point the view exists, so the keyboard is hidden and the content view is logged
        // before the narrative and lookup logic run.
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Registration.name());

        // show Narrative if not empty
        if (mUserRegistration != null && mUserRegistration.getProperty() != null && !mUserRegistration.getProperty().hideSmsOptInOption()
                && mUserRegistration.getProperty().getSmsOptInNarrative() != null && mUserRegistration.getProperty().getSmsOptInNarrative().length() > 0) {
            getView().findViewById(R.id.section_bmb_fragment_registration_details).setVisibility(View.VISIBLE);
            mBottomMenuBar.setNarrativeText(mUserRegistration.getProperty().getSmsOptInNarrative());
            mBottomMenuBar.showNarrativeDialog();
        } else {
            // hide narrative section and content
            if (getView() != null) {
                // getView() is checked here before the narrative section is hidden. The bar itself
                // is then hidden as well.
                getView().findViewById(R.id.section_bmb_fragment_registration_details).setVisibility(View.GONE);
            }
            mBottomMenuBar.setVisibility(View.GONE);
        }

        // Any earlier lookup is cancelled first. The replacement runs on the thread pool, so it
        // does not wait behind tasks on the default serial executor.
        if (mInfoTask != null) {
            mInfoTask.cancel(true);
        }
        mInfoTask = new GetValidationInfoTask();
        mInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Sets the initial alpha. With terms not yet agreed, this is always 0.5.
        updateRegisterButtonState();
    }

    @Override
    public void onStart() {
        // onActivityCreated runs before the first onStart, and the restart flag is false then, so
        // the lookup is not started twice on first display.
        super.onStart();
        // A lookup interrupted by onStop is started again when the fragment becomes visible.
        if (mRestartInfoTask) {
            mRestartInfoTask = false;
            mInfoTask = new GetValidationInfoTask();
            mInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        String title = getString(R.string.registration);
        // The host must be an AppCompatActivity, or this cast fails.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // Title, up arrow and colours are set again on every resume, so the action bar always
            // matches this screen when the fragment returns to the foreground.
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_clickable)));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setTitle(title);
        }

        // set custom status bar color
        Window window = getActivity().getWindow();
        // Setting this window flag is required before setStatusBarColor has any visible effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    @Override
    public void onStop() {
        try {
            // cancel already running task
            if (mRegisterTask != null) {
                // An interrupted registration is not resumed. Its onCancelled reports to the user
                // if the view is still attached when it runs.
                mRegisterTask.cancel(true);
            }
            // cancel already running task
            if (mInfoTask != null) {
                // The restart flag must be computed before cancel(true), because isCancelled()
                // returns true after it. For example, a RUNNING lookup yields true and onStart
                // restarts it, while a FINISHED lookup yields false.
                mRestartInfoTask = mInfoTask.getStatus() != AsyncTask.Status.FINISHED && !mInfoTask.isCancelled();
                mInfoTask.cancel(true);
            }
        } catch (Exception ex) {
            // Exceptions during cancellation are logged so that super.onStop() is still reached.
            Common.logException(ex);
        }
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items come from the shared menu resource. onPrepareOptionsMenu decides which of them
        // this screen shows.
        inflater.inflate(R.menu.fragment_registration_details, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs for every item. Search is hidden, collapsed and its view gone, close is shown, info
        // follows mInfoText, and all other items are hidden. invalidateOptionsMenu in the lookup's
        // onPostExecute runs this again so the info item can appear.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == R.id.action_search) {
                MenuItem mnuSearch = menu.findItem(R.id.action_search);
                if (mnuSearch != null) {
                    mnuSearch.setVisible(false);
                    mnuSearch.collapseActionView();
                    SearchView searchView = (SearchView) MenuItemCompat.getActionView(mnuSearch);
                    if (searchView != null) {
                        searchView.setVisibility(View.GONE);
                    }
                }
            } else if (menu.getItem(i).getItemId() == R.id.action_close) {
                menu.getItem(i).setVisible(true);
            } else if (menu.getItem(i).getItemId() == R.id.action_info) {
                menu.getItem(i).setVisible(mInfoText != null && !mInfoText.isEmpty());
            } else {
                menu.getItem(i).setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // decide which action to execute
        if (item.getItemId() == R.id.action_close) {
            // Close asks for confirmation rather than leaving at once. Both close and info return
            // true to mark the item handled.
            confirmCancelRegistration();
        } else if (item.getItemId() == R.id.action_info) {
            // The text is re-checked because the item can be selected only after the menu was
            // prepared; an empty narrative opens no dialog.
            if (mInfoText != null && !mInfoText.isEmpty()) {
                Common.createInformationDialog(getActivity(), "", mInfoText);
            }
        } else {
            // handle other items
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Mirrors the click validation but checks only that values are present, not the age rule. It
     * calls length() directly, so each checked value must be non-null whenever its flag is set;
     * the click handler also tests for null.
     */
    private boolean shouldEnableNextButton() {

        // validate first name
        if (mUserRegistration.getProperty().showFirstName() && mUserRegistration.getFirstName().length() <= 0) {
            return false;
        }

        // validate last name
        if (mUserRegistration.getProperty().showLastName() && mUserRegistration.getLastName().length() <= 0) {
            return false;
        }

        // validate date of birth
        if (mUserRegistration.getProperty().validateDateOfBirth() && mUserRegistration.getDateOfBirth() == null) {
            return false;
        }

        // validate phone number
        if (mUserRegistration.getProperty().validatePhoneNumber() && mUserRegistration.getPhoneNumber().length() <= 0) {
            return false;
        }

        // validate registration code
        if (mUserRegistration.getProperty().validateRegistrationCode() && mUserRegistration.getRegistrationCode().length() <= 0) {
            return false;
        }

        // validate apartment number
        if (mUserRegistration.getProperty().validateApartmentNumber() && mUserRegistration.getApartmentCode().length() <= 0) {
            return false;
        }

        // the user has to agree to the terms and conditions before he can be registered
        return mHasAgreedToTermsAndConditions;
    }

    /**
     * Changes only the alpha (1 when complete, 0.5 otherwise). The click listener stays active,
     * and its own checks decide whether registration runs.
     */
    private void updateRegisterButtonState() {
        boolean enable = shouldEnableNextButton();
        // Watchers and the lookup can call this when no view exists. Skipping the alpha then is
        // harmless because onActivityCreated sets it again.
        if (getView() != null) {
            getView().findViewById(R.id.btn_fragment_registration_details_register).setAlpha((enable) ? 1f : 0.5f);
        }
    }

    private void confirmCancelRegistration() {
        // The keyboard is hidden before the warning dialog opens. Cancel only dismisses, leaving
        // the form and its data as they were.
        Common.hideSoftKeyboard(getActivity());
        Common.createWarningDialog(getActivity(),
                "",
                getString(R.string.registration_cancel),
                getString(android.R.string.ok),
                getString(android.R.string.cancel),
                (dialog, which) -> {
                    // Guards against the dialog outliving its host. Only a RegistrationActivity
                    // host is finished; any other host keeps running.
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    if (getActivity() instanceof RegistrationActivity) {
                        getActivity().finish();
                    }
                },
                (dialog, which) -> dialog.dismiss());
    }

    /**
     * Applies the property's flags to the views. It runs after a successful lookup and after the
     * server demands a registration code, and returns early when the view is already gone.
     */
    private void onValidateInfoUpdated() {
        if (getView() == null) {
            return;
        }

        // show /hide fields
        getView().findViewById(R.id.section_fragment_registration_details_name).setVisibility(mUserRegistration.getProperty().showFirstName()
                || mUserRegistration.getProperty().showLastName() ? View.VISIBLE : View.GONE);
        // The name section is shown when either name field is shown, and each input is toggled
        // separately inside it.
        mFirstNameInput.setVisibility(mUserRegistration.getProperty().showFirstName() ? View.VISIBLE : View.GONE);
        mFirstNameInput.setHint(getString(R.string.registration_details_first_name, ""));
        mLastNameInput.setVisibility(mUserRegistration.getProperty().showLastName() ? View.VISIBLE : View.GONE);
        mLastNameInput.setHint(getString(R.string.registration_details_last_name, ""));

        // show /hide date of birth selector
        getView().findViewById(R.id.section_fragment_registration_details_date_of_birth).setVisibility(mUserRegistration.getProperty().showDateOfBirth() ? View.VISIBLE : View.GONE);
        ((TextView) getView().findViewById(R.id.title_fragment_registration_details_date_of_birth)).setText(getString(R.string.registration_details_date_of_birth,
                (mUserRegistration.getProperty().validateDateOfBirth() ? "" : getString(R.string.optional))));
        // Only replaces the date button text when no date is stored, so a chosen date is not
        // overwritten by the prompt. Optional fields get the optional string as the format
        // argument; required ones get an empty string.
        if (mUserRegistration.getDateOfBirth() == null) {
            ((TextView) getView().findViewById(R.id.btn_fragment_registration_details_date_of_birth)).setText(getString(R.string.registration_details_date_of_birth,
                    (mUserRegistration.getProperty().validateDateOfBirth() ? "" : getString(R.string.optional))));
        }

        // show /hide phone number entry
        getView().findViewById(R.id.section_fragment_registration_details_phone_number).setVisibility(mUserRegistration.getProperty().showPhoneNumber() ? View.VISIBLE : View.GONE);
        mPhoneInput.setHint(getString(R.string.registration_details_phone,
                (mUserRegistration.getProperty().validatePhoneNumber() ? "" : getString(R.string.optional))));

        // When the phone section is shown, the property picks between the country-picker layout
        // and the plain one. Only the chosen layout is visible.
        if (mUserRegistration.getProperty().showPhoneNumber()) {
            boolean showNewPhoneNumber = mUserRegistration.getProperty().showPhoneCountryPicker();
            getView().findViewById(R.id.section_fragment_registration_details_phone_new).setVisibility(showNewPhoneNumber ? View.VISIBLE : View.GONE);
            getView().findViewById(R.id.section_fragment_registration_details_phone_old).setVisibility(showNewPhoneNumber ? View.GONE : View.VISIBLE);

            if (showNewPhoneNumber) {
                // mPhoneInput is reassigned so that the watcher below and the register click mark
                // errors on the visible layout.
                mPhoneInput = getView().findViewById(R.id.input_fragment_registration_details_phone_number_new);
                EditText carrierNumberEntry = getView().findViewById(R.id.txt_fragment_registration_details_phone_number_new);
                CountryCodePicker countryCodePicker = getView().findViewById(R.id.ccp_fragment_registration_details_phone);
                mPhoneInput.setHint(getString(R.string.concierge_pref_sms_phone_number));

                // The picker's country auto-detection preference is locale, network and then SIM.
                // The EditText is registered so the picker can build the full number from it.
                countryCodePicker.setCountryAutoDetectionPref(CountryCodePicker.AutoDetectionPref.LOCALE_NETWORK_SIM);
                countryCodePicker.setAutoDetectedCountry(false);
                countryCodePicker.registerCarrierNumberEditText(carrierNumberEntry);
                carrierNumberEntry.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // Empty
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // Empty
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // The model stores the picker's full number with a leading plus, not the
                        // raw typed digits. That is why this value, rather than the editable, is
                        // what validation sees.
                        mUserRegistration.setPhoneNumber(countryCodePicker.getFullNumberWithPlus());
                        updateRegisterButtonState();
                        if (mUserRegistration.getProperty().validatePhoneNumber() && mUserRegistration.getPhoneNumber().length() == 0) {
                            mPhoneInput.setErrorEnabled(true);
                            mPhoneInput.setError(getString(R.string.required_field));
                        } else {
                            mPhoneInput.setError(null);
                            mPhoneInput.setErrorEnabled(false);
                        }
                    }
                });

            } else {
                // The plain layout is prefilled from the model before its watcher is attached, so
                // the prefill does not show an error.
                mPhoneInput = getView().findViewById(R.id.input_fragment_registration_details_phone_number);
                EditText txtPhoneNumber = getView().findViewById(R.id.txt_fragment_registration_details_phone_number_old);
                txtPhoneNumber.setText(mUserRegistration.getPhoneNumber());
                txtPhoneNumber.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // empty
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // empty
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Stores the raw typed text, and shows the required error only when
                        // validatePhoneNumber is set.
                        mUserRegistration.setPhoneNumber(editable.toString());
                        updateRegisterButtonState();
                        if (mUserRegistration.getProperty().validatePhoneNumber() && mUserRegistration.getPhoneNumber().length() == 0) {
                            mPhoneInput.setErrorEnabled(true);
                            mPhoneInput.setError(getString(R.string.required_field));
                        } else {
                            mPhoneInput.setError(null);
                            mPhoneInput.setErrorEnabled(false);
                        }
                    }
                });
            }

        }

        // Visibility follows the show flags, while the optional suffix in the hints follows the
        // validate flags. For example, a shown but unvalidated apartment code gets the optional
        // text in its hint.
        getView().findViewById(R.id.section_fragment_registration_details_registration_code).setVisibility(mUserRegistration.getProperty().showRegistrationCode() ? View.VISIBLE : View.GONE);
        mRegistrationCodeInput.setHint(getString(R.string.registration_details_registration_code,
                (mUserRegistration.getProperty().validateRegistrationCode() ? "" : getString(R.string.optional))));
        getView().findViewById(R.id.section_fragment_registration_details_apartment_code).setVisibility(mUserRegistration.getProperty().showApartmentNumber() ? View.VISIBLE : View.GONE);
        mApartmentCodeInput.setHint(getString(R.string.registration_details_apartment_code,
                (!mUserRegistration.getProperty().validateApartmentNumber() ? getString(R.string.optional) : "")));
    }

    @Override
    public void onDateSelected(DatePickerFragment.DatePickerCallerContext context, Calendar calendar, boolean isUserInput) {
        // Other contexts are ignored. Only the text changes here; the button keeps its current
        // colour until the next register tap recolours it.
        if (context == DatePickerFragment.DatePickerCallerContext.REGISTRATION_DATE_OF_BIRTH) {
            mUserRegistration.setDateOfBirth(calendar);

            if (getView() != null) {
                ((TextView) getView().findViewById(R.id.btn_fragment_registration_details_date_of_birth)).setText(Formatter.fromCalendarToString(mUserRegistration.getDateOfBirth(), Formatter.getLocalizedDatePattern(getActivity())));
            }
        }
    }

    @Override
    public void onDateCleared(DatePickerFragment.DatePickerCallerContext context) {
        if (context == DatePickerFragment.DatePickerCallerContext.REGISTRATION_DATE_OF_BIRTH) {
            // Clearing stores null, which shouldEnableNextButton and the register click treat as a
            // missing date.
            mUserRegistration.setDateOfBirth(null);

            if (getView() != null) {
                ((TextView) getView().findViewById(R.id.btn_fragment_registration_details_date_of_birth)).setText(String.format(getString(R.string.registration_details_date_of_birth), (mUserRegistration.getProperty().validateDateOfBirth() ? " *" : "")));
            }
        }
    }

    /**
     * Sends mUserRegistration to the registration service. Every failure in doInBackground calls
     * cancel(true), so AsyncTask delivers it to onCancelled instead of onPostExecute.
     */
    private class RegisterTask extends AsyncTask<Void, Void, Void> {

        private final RegistrationRegisterUserWs mWebService;
        private final ProgressDialog mProgressDialog;

        RegisterTask() {
            mWebService = new RegistrationRegisterUserWs();
            // Built on the UI thread together with the task and bound to the current activity, so
            // onPreExecute only configures and shows it.
            mProgressDialog = new ProgressDialog(getActivity());
        }

        @Override
        protected void onPreExecute() {
            try {
                mProgressDialog.setMessage(getString(R.string.loading));
                // The non-cancelable dialog blocks input until onPostExecute or onCancelled
                // dismisses it.
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Passes the shared model itself, so the request carries any flag changes made by
                // the lookup or by a forced registration code.
                mWebService.setUserRegistration(mUserRegistration);
                mWebService.registerUser(getActivity(), Common.getCountry(getActivity()));
            } catch (RentCafeResidentException exception) {
                // Each failure kind is recorded on the service before cancelling: a resident error
                // as a message, a certificate failure as an error code, and anything else only in
                // the log.
                mWebService.setErrorMessage(exception.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException exception) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception exception) {
                Common.logException(exception);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void v) {

            try {
                // The dialog is closed before any result is shown, so follow-up dialogs are not
                // covered by it.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // Precedence is registration error, then email error, then general error, then
                // success. Only the first non-empty one is handled.
                if (!mWebService.getRegistrationRegisterError().isEmpty()) {
                    if (getActivity() != null) {
                        Common.createInformationDialog(getActivity(), "", mWebService.getRegistrationRegisterError());
                        // The failure analytics event is logged only while an activity is
                        // attached.
                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.RegistrationFailure.name());
                    }

                    // if the server says we should require the tenant to provide a registration code
                    // we should force it.
                    if (mWebService.shouldForceRegistrationCode() ||
                            mWebService.getRegistrationRegisterError().toLowerCase().contains("provide your registration code")) {
                        mUserRegistration.getProperty().setShowRegistrationCode(true);
                        mUserRegistration.getProperty().setValidateRegistrationCode(true);
                        onValidateInfoUpdated();
                    }
                } else if (!mWebService.getRegistrationEmailError().isEmpty()) {
                    if (getActivity() != null) {
                        // An email error still lets the user continue: OK runs the same success
                        // path as a clean result, while cancel keeps them on this form.
                        Common.createWarningDialog(getActivity(),
                                "",
                                mWebService.getRegistrationEmailError(),
                                getString(android.R.string.ok),
                                getString(android.R.string.cancel),
                                (dialog, which) -> {

                                    if (!isCancelled()) {
                                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.RegistrationUserRegistered.name());
                                        Bundle bundle = new Bundle();
                                        bundle.putString(FirebaseAnalytics.Param.METHOD, Common.RegistrationType.Manual.name());
                                        FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);

                                        // clear the back stack and present the registration complete
                                        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                        // The completion screen receives the same
                                        // mUserRegistration that was just submitted.
                                        RegistrationCompleteFragment fragment = RegistrationCompleteFragment.newInstance(mUserRegistration);
                                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                        transaction.replace(R.id.container_activity_registration, fragment, "user_registration_complete");
                                        transaction.commit();
                                    }
                                },
                                (dialog, which) -> dialog.dismiss());
                    }
                } else if (!mWebService.getErrorMessage().isEmpty()) {
                    if (getActivity() != null) {
                        // A general service error is shown as a dialog and logged as a
                        // registration failure; nothing else changes.
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.RegistrationFailure.name());
                    }
                } else {
                    // The isCancelled check keeps a task cancelled after finishing its work from
                    // navigating away.
                    if (!isCancelled()) {
                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.RegistrationUserRegistered.name());
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.METHOD, Common.RegistrationType.Manual.name());
                        // Reports a Firebase sign-up event with the manual registration method,
                        // alongside the app's own analytics event.
                        FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);

                        // clear the back stack and present the registration complete
                        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        RegistrationCompleteFragment fragment = RegistrationCompleteFragment.newInstance(mUserRegistration);
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.container_activity_registration, fragment, "user_registration_complete");
                        transaction.commit();
                    }
                }
            } catch (Exception ex) {
                // Any failure while handling the result is logged and, if the view still exists,
                // shown as the general error Snackbar.
                Common.logException(ex);
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // The progress dialog is dismissed before checking that the fragment is still
                // attached with a view, as GetValidationInfoTask does.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // Dialogs and Snackbars need an attached fragment with a live view, so nothing is
                // reported once the fragment has been detached.
                if (getView() != null && isAdded()) {

                    // check for invalid certificate exception
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // A certificate failure opens the certificate alert. Its callback starts a
                        // new RegisterTask on the thread pool and stores it in mRegisterTask so
                        // onStop can still cancel it.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mRegisterTask = new RegisterTask();
                            mRegisterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else if (mWebService.getErrorMessage() != null && !mWebService.getErrorMessage().isEmpty()) {
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.RegistrationFailure.name());
                    } else {
                        // Reached for failures that only logged an exception. The user sees the
                        // general error text.
                        Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                    }
                }

            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Fetches the property's registration rules by property id. Like RegisterTask, it routes every
     * failure through cancel(true) into onCancelled.
     */
    private class GetValidationInfoTask extends AsyncTask<Void, Void, Void> {

        private final RegistrationValidationInfoGetWs mWebService;
        private final ProgressDialog mProgressDialog;

        GetValidationInfoTask() {
            mWebService = new RegistrationValidationInfoGetWs();
            // The dialog is bound to the activity at construction, so tasks created in onStart or
            // in the certificate retry use the current activity.
            mProgressDialog = new ProgressDialog(getActivity());
        }

        @Override
        protected void onPreExecute() {
            try {
                mProgressDialog.setMessage(getString(R.string.loading));
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Needs the property id before the call, so the property must be set on the
                // registration when the task starts.
                mWebService.setPropertyId(mUserRegistration.getProperty().getId());
                mWebService.getValidationInfo(getActivity(), Common.getCountry(getActivity()));
            } catch (RentCafeResidentException exception) {
                mWebService.setErrorMessage(exception.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException exception) {
                // The certificate code is what makes onCancelled offer the certificate retry
                // instead of a Snackbar.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception exception) {
                Common.logException(exception);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void v) {

            try {
                // The dialog is dismissed first, so an error dialog shown below is not hidden
                // behind it.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // save info
                mInfoText = mWebService.getCustomNarrative();

                // An empty error message counts as success. Only then are the flags copied, which
                // replaces any values that came in with the registration.
                if (mWebService.getErrorMessage().length() == 0) {
                    // All rules are copied onto the property held by mUserRegistration. That same
                    // object is what RegisterTask sends and what the completion screen receives.
                    mUserRegistration.getProperty().setShowFirstName(mWebService.getShowFirstName());
                    mUserRegistration.getProperty().setShowLastName(mWebService.getShowLastName());
                    mUserRegistration.getProperty().setShowPhoneNumber(mWebService.getShowPhoneNumber());
                    mUserRegistration.getProperty().setShowEmail(mWebService.getShowEmail());
                    mUserRegistration.getProperty().setShowDateOfBirth(mWebService.getShowDateOfBirth());
                    mUserRegistration.getProperty().setShowRegistrationCode(mWebService.getShowRegistrationCode());
                    mUserRegistration.getProperty().setShowApartmentNumber(mWebService.getShowApartmentNumber());
                    mUserRegistration.getProperty().setValidateFirstName(mWebService.getValidateFirstName());
                    mUserRegistration.getProperty().setValidateLastName(mWebService.getValidateLastName());
                    mUserRegistration.getProperty().setValidatePhoneNumber(mWebService.getValidatePhoneNumber());
                    mUserRegistration.getProperty().setValidateEmail(mWebService.getValidateEmail());
                    mUserRegistration.getProperty().setValidateDateOfBirth(mWebService.getValidateDateOfBirth());
                    mUserRegistration.getProperty().setValidateRegistrationCode(mWebService.getValidateRegistrationCode());
                    mUserRegistration.getProperty().setValidateApartmentNumber(mWebService.getValidateApartmentNumber());
                    mUserRegistration.getProperty().setValidateEitherRegistrationCodeOrPhoneNumber(mWebService.getValidateEitherRegistrationCodeOrPhoneNumber());
                    mUserRegistration.getProperty().setSecurityQuestions(mWebService.getSecurityQuestions());
                    mUserRegistration.getProperty().setShowEmailSignUpOption(mWebService.showEmailSignUpOption());
                    mUserRegistration.getProperty().setShowPhoneCountryPicker(mWebService.showPhoneCountryPicker());
                    mUserRegistration.getProperty().setEmailSignUpNarrative(mWebService.getEmailSignUpNarrative());

                    // Called once all flags are copied, so the visibility, hints and phone layout
                    // reflect a complete rule set.
                    onValidateInfoUpdated();
                } else {
                    if (getActivity() != null) {
                        // On failure the current field layout stays as it was, and the message is
                        // shown as a dialog.
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                    }
                }

                if (getActivity() != null && !getActivity().isFinishing()) {
                    // Makes onPrepareOptionsMenu run again, so the info item shows or hides
                    // according to the narrative just saved.
                    getActivity().invalidateOptionsMenu();
                }
            } catch (Exception ex) {
                // A failure while applying the rules is logged and reported with the general error
                // Snackbar while the view exists.
                Common.logException(ex);
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // As in RegisterTask, the dialog above is closed even when the fragment has
                // already lost its view, so a lookup cancelled in onStop does not leave the dialog
                // showing; such a lookup reports nothing, since onStart starts it again.
                if (getView() != null && isAdded() && !mRestartInfoTask && this == mInfoTask) {
                    // check for invalid certificate exception
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            // The certificate retry stores the new task in mInfoTask, so the
                            // identity check and onStop keep working on it.
                            mInfoTask = new GetValidationInfoTask();
                            mInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        // Shows the service's own message when there is one, and otherwise the
                        // general error text.
                        Snackbar.make(getView(), mWebService.getErrorMessage().length() > 0 ? mWebService.getErrorMessage() : getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                    }
                }
            } catch (IllegalArgumentException ex) {
                // IllegalArgumentException is only printed to the stack trace; every other
                // exception goes through Common.logException.
                ex.printStackTrace();
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }
}
