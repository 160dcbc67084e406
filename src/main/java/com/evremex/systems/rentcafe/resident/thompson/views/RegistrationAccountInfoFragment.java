/*
 * Runs the account step of resident registration: the email is shown read-only, there are password
 * and confirm fields whose requirement list is recoloured as the user types, an email opt-in
 * checkbox, and a Next button that validates and moves to the next registration fragment. One
 * UserRegistration object, passed in through the arguments, is the shared state. The watchers and
 * the checkbox write into it, onActivityCreated clears its password, and the background
 * GetValidationInfoTask copies show and validate settings from the server into its Property. When
 * the property has Y1 or MFA enabled, the password inputs are hidden and their checks are skipped.
 * onStop cancels an unfinished task and records that onStart should start it again.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.ProgressDialog;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.ActionMode;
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
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.Property;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.UserRegistration;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.RegistrationValidationInfoGetWs;

public class RegistrationAccountInfoFragment extends Fragment {

    public static final String FRAGMENT_NAME = "registration_account_info";
    /**
     * Key under which newInstance stores the registration and onCreate reads it back.
     */
    private static final String BUNDLE_USER_REGISTRATION = "user_registration";

    /**
     * Holds the confirm field's text. It starts as an empty string so the compareTo calls in
     * shouldEnableNextButton and the Next handler always get a non-null argument.
     */
    private String mPasswordConfirm = "";
    /**
     * Filled from the web service in onPostExecute. When it is non-empty, the info menu item is
     * shown and opens a dialog with this text.
     */
    private String mCustomNarrative = "";

    /**
     * The task whose result counts. onCancelled compares itself with this field to ignore tasks
     * that have been replaced.
     */
    private GetValidationInfoTask mGetValidationInfoTask;
    /**
     * Set in onStop when the task was still running, so that onStart runs it again and onCancelled
     * holds back its error UI.
     */
    private boolean mReloadValidationInfoOnStart = false;
    private UserRegistration mUserRegistration;


    /**
     * Stores the registration as a Serializable argument, so it comes back in onCreate even if the
     * fragment is recreated from its arguments.
     */
    public static RegistrationAccountInfoFragment newInstance(UserRegistration userRegistration) {

        RegistrationAccountInfoFragment myFragment = new RegistrationAccountInfoFragment();

        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_USER_REGISTRATION, userRegistration);
        myFragment.setArguments(args);

        return myFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        if (getArguments() != null) {
            mUserRegistration = (UserRegistration) getArguments().getSerializable(BUNDLE_USER_REGISTRATION);
        }

        // With no arguments, an empty registration is used so that later code never reads through
        // a null mUserRegistration.
        if (mUserRegistration == null) {
            mUserRegistration = new UserRegistration();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View thisFragment = inflater.inflate(R.layout.fragment_registration_account_info, container, false);
        // The Y1 and MFA flags of this property decide the header text and whether any password
        // controls appear.
        final Property property = mUserRegistration.getProperty();

        // Description label
        TextView label = thisFragment.findViewById(R.id.lbl_fragment_registration_account_info_header);
        label.setText(getString((property !=null && (property.isY1Enabled() || property.isMFAEnabled())) ? R.string.registration_info_description_confirm : R.string.registration_info_description));

        // Email field
        final TextView emailField = thisFragment.findViewById(R.id.txt_fragment_registration_account_info_email);
        // Shows the email already captured in the registration; it is not editable at this step.
        emailField.setEnabled(false);
        emailField.setText(mUserRegistration.getEmail());

        // Password requirements
        final TextView passwordRequirement =  thisFragment.findViewById(R.id.lbl_fragment_registration_account_info_password_requirement);
        final String passwordRequirement1 = getString(R.string.registration_password_requirement_1);
        final String passwordRequirement2 = getString(R.string.registration_password_requirement_2);
        final String passwordRequirement3 = getString(R.string.registration_password_requirement_3);
        // The three requirements are joined into one string so that the password watcher can
        // colour each line by its offset within it.
        String passwordRequirementString = passwordRequirement1 + System.lineSeparator() + passwordRequirement2 + System.lineSeparator() + passwordRequirement3;
        SpannableString passwordRequirementsSpannableString = new SpannableString(passwordRequirementString);
        // At first the whole list uses the default colour; warnings only appear once the user
        // types.
        passwordRequirementsSpannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.c_light_x3)), 0, passwordRequirementsSpannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        passwordRequirement.setText(passwordRequirementsSpannableString);
        // Hidden under the same Y1/MFA condition as the password layouts.
        passwordRequirement.setVisibility(property.isY1Enabled() || property.isMFAEnabled() ? View.GONE : View.VISIBLE);

        // Password field
        final TextInputLayout passwordLayout = thisFragment.findViewById(R.id.input_fragment_registration_account_info_password);
        passwordLayout.setVisibility(property.isY1Enabled() || property.isMFAEnabled() ? View.GONE : View.VISIBLE);
        passwordLayout.setPasswordVisibilityToggleEnabled(true);
        EditText passwordField = thisFragment.findViewById(R.id.txt_fragment_registration_account_info_password);
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {

                // Each edit is stored straight into the registration, so the Next checks and
                // shouldEnableNextButton read the password from mUserRegistration, not from the
                // field.
                mUserRegistration.setPassword(s.toString());

                updateNextButtonState();

                // The live colouring runs only for users without an existing profile.
                if(!mUserRegistration.hasExistingProfile()) {
                    if (mUserRegistration.getPassword() != null) {
                        // Example: "abcdefghij1" has 11 characters, so the first line stays
                        // default. It equals its lower case, so the second line turns to the
                        // warning colour. It has a digit but no character outside letters, digits
                        // and space, so the third line also warns. A string with no letters, such
                        // as "1234567890!", counts as both only-lower and only-upper case.
                        final boolean isMoreThan10Characters = mUserRegistration.getPassword() != null && mUserRegistration.getPassword().length() >= 10;
                        final boolean hasOnlyLowerCase = mUserRegistration.getPassword().equals(mUserRegistration.getPassword().toLowerCase());
                        final boolean hasOnlyUpperCase = mUserRegistration.getPassword().equals(mUserRegistration.getPassword().toUpperCase());
                        final boolean hasNumbers = mUserRegistration.getPassword().matches(".*\\d.*");
                        // Any character other than an ASCII letter, a digit or a space counts as
                        // special; a space does not count.
                        final boolean hasSpecialCharacters = !mUserRegistration.getPassword().matches("[A-Za-z0-9 ]*");

                        try {
                            int warningColor = ContextCompat.getColor(getActivity(), R.color.warning);
                            int defaultColor = ContextCompat.getColor(getActivity(), R.color.c_light_x3);
                            // The span string is rebuilt from the plain text on each edit, so
                            // colours from earlier edits never pile up.
                            SpannableString passwordRequirementsSpannableString = new SpannableString(passwordRequirementString);
                            passwordRequirementsSpannableString.setSpan(new ForegroundColorSpan(!isMoreThan10Characters ? warningColor : defaultColor), 0, passwordRequirement1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            // The second and third lines are located with indexOf. The first line
                            // always starts at offset 0.
                            passwordRequirementsSpannableString.setSpan(new ForegroundColorSpan(hasOnlyLowerCase || hasOnlyUpperCase ? warningColor : defaultColor), passwordRequirementString.indexOf(passwordRequirement2), passwordRequirementString.indexOf(passwordRequirement2) + passwordRequirement2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            passwordRequirementsSpannableString.setSpan(new ForegroundColorSpan(!hasNumbers || !hasSpecialCharacters ? warningColor : defaultColor), passwordRequirementString.indexOf(passwordRequirement3), passwordRequirementString.indexOf(passwordRequirement3) + passwordRequirement3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            passwordRequirement.setText(passwordRequirementsSpannableString);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Any error shown by Next on the password layout is cleared as soon as the user
                // edits the field.
                passwordLayout.setError(null);
                passwordLayout.setErrorEnabled(false);
            }
        });
        // Long-press, text selection and the selection action mode are all turned off.
        // onCreateActionMode returns false, which stops the copy/paste toolbar from starting.
        passwordField.setLongClickable(false);
        passwordField.setTextIsSelectable(false);
        passwordField.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) { return false; }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }

            @Override
            public void onDestroyActionMode(ActionMode mode) { }
        });

        // Password confirm field
        final TextInputLayout passwordConfirmLayout = thisFragment.findViewById(R.id.input_fragment_registration_account_info_password_confirm);
        passwordConfirmLayout.setVisibility(property.isY1Enabled() || property.isMFAEnabled() ? View.GONE : View.VISIBLE);
        passwordConfirmLayout.setPasswordVisibilityToggleEnabled(true);
        EditText passwordConfirmField = thisFragment.findViewById(R.id.txt_fragment_registration_account_info_password_confirm);
        passwordConfirmField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {

                // The confirm text is kept in this fragment only; it is never written into the
                // registration.
                mPasswordConfirm = s.toString();

                updateNextButtonState();

                // The mismatch error is updated on every edit of the confirm field, comparing it
                // with the password as last stored.
                if(mPasswordConfirm.compareTo(mUserRegistration.getPassword()) != 0) {
                    passwordConfirmLayout.setErrorEnabled(true);
                    passwordConfirmLayout.setError(getString(R.string.forgot_password_dont_match));
                } else {
                    passwordConfirmLayout.setError(null);
                    passwordConfirmLayout.setErrorEnabled(false);
                }
            }
        });
        passwordConfirmField.setLongClickable(false);
        passwordConfirmField.setTextIsSelectable(false);
        passwordConfirmField.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) { return false; }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }

            @Override
            public void onDestroyActionMode(ActionMode mode) { }
        });

        // Sign up for emails
        CheckBox signUpForEmailsSwitch = thisFragment.findViewById(R.id.switch_fragment_registration_account_info_sign_up_for_emails);
        // The opt-in is written straight into the registration and carried to later fragments with
        // it.
        signUpForEmailsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> mUserRegistration.setHasAgreedToReceiveEmails(isChecked));

        // Next button
        final View nextButton = thisFragment.findViewById(R.id.btn_fragment_registration_account_info_next);
        // mutate gives this button its own drawable, so the colour filter does not tint other
        // views that share the same background.
        nextButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        nextButton.setOnClickListener(v -> {

            boolean hasError = false;
            // Focus goes to the password layout unless the mismatch branch below picks the confirm
            // layout.
            TextInputLayout textInputLayoutWithError = passwordLayout;
            Common.hideSoftKeyboard(getActivity());

            // Validate password
            if((!mUserRegistration.hasExistingProfile() && mUserRegistration.getPassword().length() <= 0) && !property.isY1Enabled() && !property.isMFAEnabled()) {
                // The password is empty for a new profile and neither Y1 nor MFA is on, so the
                // field is required.
                hasError = true;
                passwordLayout.setErrorEnabled(true);
                passwordLayout.setError(getString(R.string.required_field));

                passwordConfirmLayout.setError(null);
                passwordConfirmLayout.setErrorEnabled(false);
            } else if(!property.isY1Enabled() && !property.isMFAEnabled() && !mUserRegistration.hasExistingProfile() && !Formatter.isValidPassword(mUserRegistration.getPassword())) {
                hasError = true;

                String errorMessage = getString(R.string.registration_password_requirement_1);
                if (mUserRegistration.getPassword() != null) {
                    final boolean isMoreThan10Characters = mUserRegistration.getPassword() != null && mUserRegistration.getPassword().length() >= 10;
                    final boolean hasOnlyLowerCase = mUserRegistration.getPassword().equals(mUserRegistration.getPassword().toLowerCase());
                    final boolean hasOnlyUpperCase = mUserRegistration.getPassword().equals(mUserRegistration.getPassword().toUpperCase());
                    final boolean hasNumbers = mUserRegistration.getPassword().matches(".*\\d.*");
                    final boolean hasSpecialCharacters = !mUserRegistration.getPassword().matches("[A-Za-z0-9 ]*");

                    if (!isMoreThan10Characters) {
                        errorMessage = getString(R.string.registration_password_requirement_1);
                    } else if (hasOnlyLowerCase || hasOnlyUpperCase) {
                        errorMessage = getString(R.string.registration_password_requirement_2);
                    } else if (!hasNumbers || !hasSpecialCharacters) {
                        errorMessage = getString(R.string.registration_password_requirement_3);
                    }
                }

                passwordLayout.setErrorEnabled(true);
                passwordLayout.setError(errorMessage);

                passwordConfirmLayout.setError(null);
                passwordConfirmLayout.setErrorEnabled(false);

            } else if (!property.isY1Enabled() && !property.isMFAEnabled() && !mUserRegistration.hasExistingProfile() && (mUserRegistration.getPassword().compareTo(mPasswordConfirm)) != 0) {
                // The password is valid but differs from the confirm text, so focus moves to the
                // confirm layout instead.
                hasError = true;
                textInputLayoutWithError = passwordConfirmLayout;

                passwordConfirmLayout.setErrorEnabled(true);
                passwordConfirmLayout.setError(getString(R.string.forgot_password_dont_match));

                passwordLayout.setError(null);
                passwordLayout.setErrorEnabled(false);

            } else {
                // Every check passed, or does not apply under Y1/MFA or an existing profile, so
                // both layouts lose their errors.
                hasError = false;

                passwordLayout.setError(null);
                passwordLayout.setErrorEnabled(false);

                passwordConfirmLayout.setError(null);
                passwordConfirmLayout.setErrorEnabled(false);
            }

            // On error, a snackbar asks the user to review the form and focus moves from the
            // button to the failing layout.
            if(hasError) {
                Snackbar.make(thisFragment, getString(R.string.review_information), Snackbar.LENGTH_LONG).show();

                if(textInputLayoutWithError != null) {
                    v.clearFocus();
                    textInputLayoutWithError.requestFocus();
                }

            } else {

                // US, Canada and Mexico continue to the options fragment; any other country goes
                // to the details fragment. Both get the same registration object and are added to
                // the back stack, so Back returns here.
                Common.WebServiceServerCountry country = Common.getCountry(getActivity());

                if(country == Common.WebServiceServerCountry.US || country == Common.WebServiceServerCountry.CANADA || country == Common.WebServiceServerCountry.MEXICO) {

                    RegistrationOptionsFragment registrationOptionsFragment = RegistrationOptionsFragment.newInstance(mUserRegistration);

                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.container_activity_registration, registrationOptionsFragment, "registration_options");
                    fragmentTransaction.addToBackStack("registration_options");
                    fragmentTransaction.commit();

                } else {

                    RegistrationDetailsFragment registrationDetailsFragment = RegistrationDetailsFragment.newInstance(mUserRegistration);

                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.container_activity_registration, registrationDetailsFragment, "registration_details");
                    fragmentTransaction.addToBackStack("registration_details");
                    fragmentTransaction.commit();
                }
            }
        });

        // Only when Common.IS_QA is set do the inputs and the Next button get content descriptions
        // from the acc_id strings.
        if (Common.IS_QA) {
            emailField.setContentDescription(getString(R.string.acc_id_registration_email));
            passwordLayout.getEditText().setContentDescription(getString(R.string.acc_id_registration_password));
            passwordConfirmLayout.getEditText().setContentDescription(getString(R.string.acc_id_registration_password_confirm));
            nextButton.setContentDescription(getString(R.string.acc_id_registration_info_next));
        }
        
        return thisFragment;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The keyboard is hidden and an analytics content view is logged under this class's simple
        // name.
        Common.hideSoftKeyboard(getActivity());

        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Registration.name());

        // Reset password and security answer
        mUserRegistration.setPassword("");
        // Both secrets are cleared each time this runs, so the Next checks start from an empty
        // password whatever the registration carried in.
        mUserRegistration.setSecurityAnswer("");

        // Any earlier task is cancelled before a new one becomes current. The thread pool executor
        // lets it run alongside other AsyncTasks instead of queuing behind them.
        if(mGetValidationInfoTask != null) {
            mGetValidationInfoTask.cancel(true);
        }
        mGetValidationInfoTask = new GetValidationInfoTask();
        mGetValidationInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Update next button state
        updateNextButtonState();
    }


    @Override
    public void onStart() {

        super.onStart();

        // The task is restarted only when onStop interrupted one and no live task is in place; the
        // flag is reset first so this happens once.
        if (mReloadValidationInfoOnStart) {
            mReloadValidationInfoOnStart = false;
            if (mGetValidationInfoTask == null || mGetValidationInfoTask.isCancelled()) {
                mGetValidationInfoTask = new GetValidationInfoTask();
                mGetValidationInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }


    @Override
    public void onResume() {

        super.onResume();

        Common.hideSoftKeyboard(getActivity());

        if(getActivity() != null) {
            // The window resizes for the keyboard while this screen is shown.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if(ab != null) {
            // The action bar gets the dark clickable background, an up arrow with the default
            // indicator and the registration title.
            ab.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_clickable)));
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeAsUpIndicator(null);
            ab.setTitle(getString(R.string.registration));
        }

        // Allowing the window to draw system bar backgrounds is needed for setStatusBarColor to
        // take effect.
        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }


    @Override
    public void onStop() {

        try {
            if (mGetValidationInfoTask != null) {
                // The flag is computed before cancel, because cancel would make isCancelled true.
                // It is true only for a task that was neither cancelled nor finished. Because it
                // is set first, that task's onCancelled sees it and shows no error.
                mReloadValidationInfoOnStart = !mGetValidationInfoTask.isCancelled() && mGetValidationInfoTask.getStatus() != AsyncTask.Status.FINISHED;
                mGetValidationInfoTask.cancel(true);
            }
        } catch (Exception e) {
            Common.logException(e);
        }

        super.onStop();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Reuses the details fragment's menu; onPrepareOptionsMenu decides which items show.
        inflater.inflate(R.menu.fragment_registration_details, menu);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // The search item is hidden and collapsed, close is always shown, info appears only when
        // mCustomNarrative has text, and every other item is hidden. onPostExecute invalidates the
        // menu so this runs again once the narrative arrives.
        for(int i = 0; i < menu.size(); i++) {

            if (menu.getItem(i).getItemId() == R.id.action_search) {

                MenuItem searchItem = menu.findItem(R.id.action_search);
                if (searchItem != null) {
                    searchItem.setVisible(false);
                    searchItem.collapseActionView();

                    SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
                    if (searchView != null) {
                        searchView.setVisibility(View.GONE);
                    }
                }

            } else if(menu.getItem(i).getItemId() == R.id.action_close) {
                menu.getItem(i).setVisible(true);
            } else if(menu.getItem(i).getItemId() == R.id.action_info) {
                menu.getItem(i).setVisible(mCustomNarrative != null && !mCustomNarrative.isEmpty());
            } else {
                menu.getItem(i).setVisible(false);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Close asks for confirmation before leaving. Info shows the narrative in a dialog, and is
        // consumed even when the narrative is empty.
        if (item.getItemId() == R.id.action_close) {

            confirmCancelRegistration();
            return true;
        } else if (item.getItemId() == R.id.action_info) {
            if(mCustomNarrative != null && !mCustomNarrative.isEmpty()) {
                Common.createInformationDialog(getActivity(), "", mCustomNarrative);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * True when Y1 or MFA is on or the profile already exists. Otherwise it needs a non-empty
     * password equal to the confirm text. Example: "Abc" with confirm "Abc" returns true even
     * though the requirements fail; those are checked only when Next is pressed.
     */
    private boolean shouldEnableNextButton() {

        final Property property = mUserRegistration.getProperty();

        return (property.isY1Enabled() || property.isMFAEnabled() || mUserRegistration.hasExistingProfile()) ||
                (mUserRegistration.getPassword().length() > 0 &&
                 mUserRegistration.getPassword().compareTo(mPasswordConfirm) == 0);
    }


    private void updateNextButtonState() {

        // Does nothing until the fragment has a view.
        if (getView() != null) {
            View nextButton = getView().findViewById(R.id.btn_fragment_registration_account_info_next);
            // Only the alpha changes, to 1 or 0.5. The button stays clickable and its click
            // handler still runs the full validation.
            nextButton.setAlpha(shouldEnableNextButton() ? 1 : 0.5f);
        }
    }


    /**
     * OK finishes the host only when it is a RegistrationActivity that is not already finishing;
     * Cancel just dismisses the dialog.
     */
    private void confirmCancelRegistration() {

        Common.hideSoftKeyboard(getActivity());

        Common.createWarningDialog(getActivity(),
                "",
                getString(R.string.registration_cancel),
                getString(android.R.string.ok),
                getString(android.R.string.cancel),
                (dialog, which) -> {
                    if (getActivity() != null) {
                        if (!getActivity().isFinishing()) {
                            if (getActivity() instanceof RegistrationActivity) {
                                getActivity().finish();
                            }
                        }
                    }
                },
                (dialog, which) -> dialog.dismiss());
    }


    /**
     * Fetches the property's registration settings off the main thread. Success is handled in
     * onPostExecute. Every failure cancels the task, so onCancelled handles it instead.
     */
    private class GetValidationInfoTask extends AsyncTask<Void, Void, Void> {

        private final RegistrationValidationInfoGetWs mWebService = new RegistrationValidationInfoGetWs();
        /**
         * The dialog is built with the activity at construction time, so the task has to be
         * created while the fragment is attached.
         */
        private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());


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

                // The request is keyed by the registration's property id and the country the app
                // is set to.
                mWebService.setPropertyId(mUserRegistration.getProperty().getId());
                mWebService.getValidationInfo(getActivity(), Common.getCountry(getActivity()));

            } catch (RentCafeResidentException ex) {
                // The server's message is kept on the web service object so onCancelled can show
                // it.
                mWebService.setErrorMessage(ex.getMessage());
                // Every failure cancels the task so onCancelled shows the certificate prompt, this
                // message or a general error instead of onPostExecute applying settings.
                this.cancel(true);
            } catch (RentCafeCertificateException ex) {
                // Marks the failure so that onCancelled offers the certificate dialog with a
                // retry.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            } catch (Exception ex) {
                // Any other failure leaves the error message as it was, so onCancelled normally
                // falls back to the general error text.
                Common.logException(ex);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            try {

                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // The narrative is copied whether or not the call reported an error.
                mCustomNarrative = mWebService.getCustomNarrative();

                // An empty error message means success. The show and validate flags, security
                // questions and email opt-in settings are copied into the shared Property, which
                // later registration fragments receive.
                if (mWebService.getErrorMessage().length() == 0) {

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

                    // The opt-in section is shown only if the server allows it, and its label
                    // takes the server's narrative.
                    if(getView() != null) {
                        getView().findViewById(R.id.section_fragment_registration_account_info_sign_up_for_emails).setVisibility(mUserRegistration.getProperty().getShowEmailSignUpOption() ? View.VISIBLE : View.GONE);
                        ((TextView)getView().findViewById(R.id.lbl_fragment_registration_account_info_sign_up_for_emails)).setText(mUserRegistration.getProperty().getEmailSignUpNarrative());
                    }

                } else if (getActivity() != null) {
                    // A non-empty error message is shown in a dialog, and the Property settings
                    // are left unchanged.
                    Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                }

                // Rebuilds the menu so the info item reflects the new narrative.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().invalidateOptionsMenu();
                }

            } catch (Exception ex) {
                // A failure while applying results is logged and reported with a general snackbar
                // when the view still exists.
                Common.logException(ex);

                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled() {

            try {
                // The progress dialog is closed first, whatever happens next.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // Returning early when detached; the progress dialog is already closed above.
                if (getView() == null || !isAdded()) {
                    return;
                }

                // No UI is shown when the cancel came from onStop, which will restart the task, or
                // when this task is no longer current, for example after onActivityCreated or a
                // retry started a newer one.
                if (mReloadValidationInfoOnStart || this != mGetValidationInfoTask) {
                    return;
                }

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {

                    // The retry starts a fresh task and makes it current, so its own cancellation
                    // passes the check above.
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mGetValidationInfoTask = new GetValidationInfoTask();
                        mGetValidationInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();

                } else {
                    // Shows the server's message when there is one, otherwise the general error
                    // text.
                    Snackbar.make(getView(), mWebService.getErrorMessage().length() > 0 ? mWebService.getErrorMessage() : getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }
}
