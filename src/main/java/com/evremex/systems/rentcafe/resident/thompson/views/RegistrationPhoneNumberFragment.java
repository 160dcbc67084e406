/*
 * Collects a phone number during registration, asks a web service to send a verification code to
 * it, and then moves to the verification code screen with the same UserRegistration. The
 * property's showPhoneCountryPicker flag picks one of two inputs: a CountryCodePicker section that
 * builds a full international number, or a plain field that is formatted as the user types. Text
 * watchers keep mPhoneNumber current and re-run validation, which only dims the send button.
 * Clicking the button validates again and either marks the field with an error or starts
 * GetVerificationCodeTask, which normalizes mPhoneNumber in the background. Success navigates
 * onward; a failure cancels the task, and onCancelled reports it.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.UserRegistration;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.webservices.RegistrationVerificationCodeGetWs;

public class RegistrationPhoneNumberFragment extends Fragment {
    /**
     * Key under which newInstance stores the registration and onCreate reads it back.
     */
    private static final String BUNDLE_USER_REGISTRATION = "user_registration";
    public static final String FRAGMENT_NAME = "registration_phone_number";

    /**
     * Latest number taken from the active input. In picker mode it is the full number with a
     * leading plus; otherwise it is the raw field text including inserted separators. The
     * background task may overwrite it with a normalized form before sending.
     */
    private String mPhoneNumber = "";

    private UserRegistration mUserRegistration;

    /**
     * At most one request task is referenced; a new click or a certificate retry replaces it, and
     * onStop cancels the current one.
     */
    private GetVerificationCodeTask mGetVerificationCodeTask;

    /**
     * The registration is put into the arguments bundle rather than a field, so the platform can
     * rebuild the fragment with the same data after recreation.
     */
    public static RegistrationPhoneNumberFragment newInstance(UserRegistration userRegistration) {
        RegistrationPhoneNumberFragment fragment = new RegistrationPhoneNumberFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_USER_REGISTRATION, userRegistration);
        fragment.setArguments(bundle);

        return fragment;
    }

    //region Fragment Methods...

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            mUserRegistration = (UserRegistration) getArguments().getSerializable(BUNDLE_USER_REGISTRATION);
        }

        //Make sure it is not null
        if (mUserRegistration == null) {
            mUserRegistration = new UserRegistration();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_registration_phone_number, container, false);

        // The same flag test is repeated in shouldEnableNextButton and doInBackground. All three
        // must stay in sync, or validation and sending would read a different input than the one
        // on screen.
        boolean showCountryPicker = (mUserRegistration.getProperty() != null && mUserRegistration.getProperty().showPhoneCountryPicker());
        v.findViewById(R.id.input_fragment_registration_phone_number_old).setVisibility(showCountryPicker ? View.GONE : View.VISIBLE);
        v.findViewById(R.id.section_fragment_registration_phone_number_new).setVisibility(showCountryPicker ? View.VISIBLE : View.GONE);

        TextInputEditText phoneEditText;
        TextInputLayout txtPhoneInput;

        //Display correct input
        if (showCountryPicker) {
            //Get references to Views
            txtPhoneInput = v.findViewById(R.id.input_fragment_registration_phone_number_new);
            phoneEditText = v.findViewById(R.id.txt_fragment_registration_phone_number_new);

            final CountryCodePicker phoneCountry = v.findViewById(R.id.ccp_fragment_registration_sms_phone);
            // Linking the field lets the picker combine the selected country code with the typed
            // digits, which getFullNumberWithPlus returns below.
            phoneCountry.registerCarrierNumberEditText(phoneEditText);
            phoneCountry.setCountryAutoDetectionPref(CountryCodePicker.AutoDetectionPref.LOCALE_NETWORK_SIM);
            phoneCountry.setAutoDetectedCountry(false);

            phoneEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    // The picker, not the editable, supplies the value here so that the stored
                    // number includes the country code.
                    mPhoneNumber = phoneCountry.getFullNumberWithPlus();
                    updateNextButtonState();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });

        } else {
            //Get references to Views
            txtPhoneInput = v.findViewById(R.id.input_fragment_registration_phone_number_old);
            phoneEditText = v.findViewById(R.id.txt_fragment_registration_phone_number_old);

            //Automatically insert dash
            phoneEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

            //Listen for done action. Close key board and update next button
            phoneEditText.setOnEditorActionListener((view, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButtonState();
                    Common.hideSoftKeyboard(getActivity());
                }
                // Returning false leaves the event unconsumed, so the keyboard's default done
                // handling still runs after the button state is refreshed.
                return false;
            });

            phoneEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable editable) {
                    mPhoneNumber = editable.toString();
                    updateNextButtonState();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });
        }

        //Change color of button
        View button = v.findViewById(R.id.btn_fragment_registration_phone_number_send);
        Drawable buttonDrawable = button.getBackground();
        // mutate() gives this button its own drawable state, so tinting it does not recolor other
        // views that share the same background resource.
        buttonDrawable = buttonDrawable.mutate();
        buttonDrawable.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);

        button.setOnClickListener((View view) -> {
            //Hide the keyboard
            Common.hideSoftKeyboard(getActivity());

            //Mark invalid number if input is invalid
            boolean shouldEnableNextButton = shouldEnableNextButton();
            // An invalid number only shows an orange hint and an error on the layout; no request
            // is sent.
            if (!shouldEnableNextButton) {
                phoneEditText.setHintTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.orange));
                txtPhoneInput.setErrorEnabled(true);
                txtPhoneInput.setError(getString(R.string.registration_phone_error));
            } else {
                // The previous task is cancelled before a new one replaces the field, so repeated
                // clicks do not leave an untracked request running.
                if (mGetVerificationCodeTask != null) {
                    mGetVerificationCodeTask.cancel(true);
                }
                mGetVerificationCodeTask = new GetVerificationCodeTask();
                mGetVerificationCodeTask.execute();
            }
        });

        // Accessibility identifiers are set only in QA builds, for test automation to find the
        // field and button.
        if (Common.IS_QA) {
            txtPhoneInput.getEditText().setContentDescription(getString(R.string.acc_id_registration_verification_phone));
            button.setContentDescription(getString(R.string.acc_id_registration_verification_send));
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Registration.name());
        // The view exists by now, so the button can be dimmed for the initially empty field.
        updateNextButtonState();
    }

    @Override
    public void onResume() {
        super.onResume();

        Common.hideSoftKeyboard(getActivity());

        if (getActivity() != null) {
            // Resizing the window keeps the input and send button above the keyboard when it
            // opens.
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        // The cast assumes the host activity is an AppCompatActivity.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_clickable)));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(null);

            actionBar.setTitle(getString(R.string.registration));
        }

        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    @Override
    public void onStop() {
        // A failure while cancelling is only logged, so super.onStop() is still reached.
        try {
            if (mGetVerificationCodeTask != null) {
                mGetVerificationCodeTask.cancel(true);
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }
        super.onStop();
    }
    //endregion

    //region Actionbar Menu...

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.close, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Only the close item stays visible. A search item contributed elsewhere is hidden,
        // collapsed and has its action view removed from layout.
        for (int i = 0; i < menu.size(); i++) {
            if ((menu.getItem(i).getItemId() == R.id.action_search)) {
                MenuItem searchMenuItem = menu.findItem(R.id.action_search);
                if (searchMenuItem != null) {
                    searchMenuItem.setVisible(false);
                    searchMenuItem.collapseActionView();

                    SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
                    if (searchView != null) {
                        searchView.setVisibility(View.GONE);
                    }
                }
            } else if ((menu.getItem(i).getItemId() == R.id.action_close)) {
                menu.getItem(i).setVisible(true);
            } else {
                menu.getItem(i).setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Starts as true so the close case reports the event as consumed; other items defer to the
        // superclass.
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.action_close:
                confirmCancelRegistration();
                break;
            default:
                handled = super.onOptionsItemSelected(menuItem);
                break;
        }
        return handled;
    }
    //endregion

    //region Listeners...
    private boolean shouldEnableNextButton(){
        // Reads the text straight from the visible field instead of mPhoneNumber, so the result
        // does not depend on the order in which the text watchers ran.
        View v = getView();
        if(v == null){
            return false;
        }

        //Get if phone number should use new method
        boolean showCountryPicker = (mUserRegistration.getProperty() != null && mUserRegistration.getProperty().showPhoneCountryPicker());
        TextInputEditText txtPhone = getView().findViewById(showCountryPicker ? R.id.txt_fragment_registration_phone_number_new : R.id.txt_fragment_registration_phone_number_old);

        //Validate that Phone Number was entered. Country dependent
        String phoneNumber = "";
        if (txtPhone != null && txtPhone.getText() != null) {
            phoneNumber = txtPhone.getText().toString();

            if(phoneNumber != null && phoneNumber.length() > 0){
                // Separators are stripped: "(555) 123-4567" becomes "5551234567" before the length
                // checks.
                phoneNumber = phoneNumber.replaceAll("[^\\d]", "");
            }
        }

        switch (Common.getCountry(getActivity())){
            case US:
            case CANADA:
                // Together the two tests accept only exactly 10 digits that do not start with 1.
                // "5551234567" passes; "1555123456" has 10 digits but fails the second test;
                // "15551234567" fails the first test on length.
                if (phoneNumber.length() != 10 || (phoneNumber.startsWith("1") && phoneNumber.length() != 11)) {
                    return false;
                }
                break;
            case UK:
                // For UK any run of at least 7 digits passes. Countries not listed fall through to
                // true, even for an empty field.
                if (phoneNumber.length() < 7) {
                    return false;
                }
                break;
        }
        return true;
    }

    //Updates the enable/disable state of the Continue [arrow] button
    private void updateNextButtonState(){
        // Only the alpha changes and the button stays clickable; the click handler repeats this
        // check and shows the error.
        boolean enableNextButton = shouldEnableNextButton();
        View v = getView();
        if (v != null) {
            View btnNext = v.findViewById(R.id.btn_fragment_registration_phone_number_send);
            //Dim button when disabled
            btnNext.setAlpha(enableNextButton ? 1f : 0.5f);
        }
    }


    private void confirmCancelRegistration() {
        Common.hideSoftKeyboard(getActivity());
        Common.createWarningDialog(
                getActivity(), "", getString(R.string.registration_cancel), getString(android.R.string.ok), getString(android.R.string.cancel),
                (dialog, which) -> {
                    // OK closes the flow only when the host is a RegistrationActivity that is not
                    // already finishing; Cancel just dismisses the dialog.
                    if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof RegistrationActivity) {
                        getActivity().finish();
                    }
                },
                (dialog, which) -> dialog.dismiss());
    }

    //endregion

    //region Services...

    @SuppressLint("StaticFieldLeak")
    private class GetVerificationCodeTask extends AsyncTask<Void, Void, Void> {
        private final RegistrationVerificationCodeGetWs mWebService = new RegistrationVerificationCodeGetWs();
        /**
         * Built when the task is constructed on the main thread in the click handler, using the
         * activity attached at that moment.
         */
        private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {
            // show progress spinner
            mProgressDialog.setMessage(getString(R.string.loading));
            // Not cancelable, so the user cannot dismiss the spinner and press send again while
            // the request runs.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Each catch stores what onCancelled needs (an error message or the certificate error
            // code) and then calls cancel(true). AsyncTask then calls onCancelled instead of
            // onPostExecute. An empty number skips normalization and is sent as it is.
            try {
                //Check Phone Number
                if(mPhoneNumber != null && mPhoneNumber.length() > 0){
                    //Handle different Phone Number formats
                    if(mUserRegistration.getProperty() != null && mUserRegistration.getProperty().showPhoneCountryPicker()){
                        // In picker mode the full number is re-read from the picker. The
                        // plain-field branch instead strips the text to digits: "555-123-4567"
                        // becomes "5551234567".
                        CountryCodePicker phoneCountry = getView().findViewById(R.id.ccp_fragment_registration_sms_phone);
                        mPhoneNumber = phoneCountry.getFullNumberWithPlus();
                    } else{
                        mPhoneNumber = mPhoneNumber.replaceAll("[^\\d]", "");
                    }
                }
                mWebService.getVerificationCode(getActivity(), Common.getCountry(getActivity()), mUserRegistration.getProperty().getId(), mPhoneNumber);
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            }catch (RentCafeCertificateException certEx) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                //hide progress spinner
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // The dialog is dismissed before this check, so it closes even if the fragment has
                // already been detached.
                if (!isAdded()) {
                    return;
                }

                // An empty error message means the request succeeded.
                if (mWebService.getErrorMessage().length() == 0) {
                    //Save Phone Number
                    mUserRegistration.setPhoneNumber(mPhoneNumber);

                    //Navigate to Verification Code Screen
                    if(isAdded()) {
                        RegistrationVerificationCodeFragment fragment = RegistrationVerificationCodeFragment.newInstance(mUserRegistration);
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        // The transaction is added to the back stack, so Back returns to this
                        // screen with its input intact.
                        ft.replace(R.id.container_activity_registration, fragment, "registration_verification_code");
                        ft.addToBackStack("registration_verification_code");
                        ft.commit();
                    }
                } else {
                    if (getActivity() != null) {
                        // A server-supplied message set on the web service is shown in a dialog
                        // instead of navigating.
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                    }
                }

            } catch (Exception ex) {
                Common.logException(ex);
                try {
                    if (getView() != null && isAdded()) {
                        Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                    }
                } catch (Exception ex2) {
                    Common.logException(ex2);
                }
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // The spinner is dismissed even when the fragment has lost its view. A certificate
                // error offers a retry; a RentCafeResidentException whose message was stored
                // shows that message, and every other cancellation the generic snackbar.
                //hide progress spinner
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                if (getView() != null && isAdded()) {
                    if(mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR){
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            // The retry task is stored in the field, so onStop and a later click
                            // can still cancel it.
                            mGetVerificationCodeTask =  new GetVerificationCodeTask();
                            mGetVerificationCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    }else if (mWebService.getErrorMessage().length() > 0) {
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                    }else {
                        Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    //endregion
}
