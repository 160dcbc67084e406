/*
 * Runs the verification-code step of user registration. The user types a code, ticks the terms
 * checkbox and taps register, which starts a background task that sends the phone number and code
 * to a web service. The UserRegistration from the fragment arguments, the typed code and the
 * agreement flag are fragment fields that the text watcher, the checkbox and both tasks all share.
 * shouldEnableNextButton decides whether a register tap does anything, while updateNextButtonState
 * only dims or brightens the button. A second task asks for a new code, and onStop cancels both;
 * on success the back stack is cleared and the completion fragment takes over the container.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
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
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.UserRegistration;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.webservices.RegistrationRegisterUserVerificationCodeWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.RegistrationVerificationCodeGetWs;

/**
 * Expects an AppCompatActivity host, since onResume casts getActivity() without a check, and the
 * cancel confirmation only finishes the host when it is a RegistrationActivity.
 */
public class RegistrationVerificationCodeFragment extends Fragment {
    public static final String FRAGMENT_NAME = "registration_verification_code";

    /**
     * Read from the arguments in onCreate and replaced by an empty instance when missing, so later
     * code can assume it is non-null; both tasks and the completion fragment read it.
     */
    private UserRegistration mUserRegistration;

    // Verification Code
    private String mVerificationCode = "";
    // Accept Terms
    private boolean mHasAgreedToTermsAndConditions = false;
    // Fragment Arguments
    private static final String BUNDLE_USER_REGISTRATION = "user_registration";
    // Asynchronous Tasks
    private RegisterUserTask mRegisterUserTask;
    /**
     * The task references are kept so a new tap can check or cancel the previous run, and so
     * onStop can cancel whichever is still pending.
     */
    private GetVerificationCodeTask mGetVerificationCodeTask;

    // Mandatory constructor for instantiating the fragment.
    public RegistrationVerificationCodeFragment() {
        // The framework recreates fragments through this no-argument constructor, so all input
        // must come from the arguments bundle set by newInstance.
        super();
    }

    /**
     * Returns a new instance of this fragment for the given user registration.
     */
    public static RegistrationVerificationCodeFragment newInstance(UserRegistration userRegistration) {
        final RegistrationVerificationCodeFragment fragment = new RegistrationVerificationCodeFragment();
        Bundle args = new Bundle();
        // Stored as a Serializable under BUNDLE_USER_REGISTRATION, the same key onCreate reads
        // back, so the registration survives the fragment being recreated.
        args.putSerializable(BUNDLE_USER_REGISTRATION, userRegistration);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called and the
        // close action would not appear.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            mUserRegistration = (UserRegistration) getArguments().getSerializable(BUNDLE_USER_REGISTRATION);
        }
        // An empty instance keeps the click handlers and tasks free of null checks on the field
        // itself; it simply fails the phone-number check before a new code is requested.
        if (mUserRegistration == null) {
            mUserRegistration = new UserRegistration();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_registration_verification_code, container, false);
        // Generate Verification Code
        final EditText txtVerificationCode = (EditText) rootView.findViewById(R.id.txt_fragment_registration_verification_code);
        // Pressing Done re-evaluates the button and hides the keyboard; returning false in both
        // branches leaves the editor's default handling of the action in place.
        txtVerificationCode.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateNextButtonState();
                Common.hideSoftKeyboard(getActivity());
                return false;
            }
            return false;
        });
        txtVerificationCode.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Every edit is copied into mVerificationCode, the only place the field's value is
            // captured; shouldEnableNextButton and RegisterUserTask read this copy, not the
            // EditText.
            public void afterTextChanged(Editable s) {
                mVerificationCode = s.toString();
                updateNextButtonState();
            }
        });
        // User Registration (Registration Complete)
        final View btnRegister = rootView.findViewById(R.id.btn_fragment_registration_verification_code_register);
        // Color Filter
        final Drawable background = btnRegister.getBackground();
        // mutate() gives this button its own drawable state so the tint does not spread to other
        // views sharing the same background; SRC_IN paints the drawable's shape entirely in the
        // secondary color.
        background.mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        // The dimmed alpha is only visual, so the tap re-checks shouldEnableNextButton and does
        // nothing when it fails.
        btnRegister.setOnClickListener(v -> {
            // Hide Keyboard
            Common.hideSoftKeyboard(getActivity());
            // Validate Data
            if (shouldEnableNextButton()) {
                // User Registration
                // Cancel any task that are already running
                if (mRegisterUserTask != null) {
                    // A registration already in flight is cancelled and replaced, so the latest
                    // tap wins; the old task then runs onCancelled instead of onPostExecute.
                    mRegisterUserTask.cancel(true);
                }
                mRegisterUserTask = new RegisterUserTask();
                // execute() uses the serial executor, so this task waits behind any other
                // AsyncTask started the same way.
                mRegisterUserTask.execute();
            }
        });

        // Send New Code
        String sendNewCodeTxt = getString(R.string.registration_verification_resend);
        // Create the Spannable
        Spannable spanStringSendNewCode = new SpannableString(sendNewCodeTxt);
        try {
            // Colors two ranges by fixed character offsets into the resource string, 0 to 23 and
            // 24 to the end, so the character at index 23 gets neither color. If the string is
            // shorter than 24 characters, setSpan throws, the catch prints the trace and the label
            // keeps whatever spans were already set.
            spanStringSendNewCode.setSpan(new ForegroundColorSpan(ColorManager.getInstance().getColor(getActivity(), R.color.c_light)), 0, 23, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanStringSendNewCode.setSpan(new ForegroundColorSpan(ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x3)), 24, sendNewCodeTxt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        final TextView lblSendNewCode = rootView.findViewById(R.id.btn_fragment_registration_verification_code_send_new_code);
        lblSendNewCode.setText(spanStringSendNewCode);
        // Send New Code
        lblSendNewCode.setOnClickListener(v -> {
            // Hide Keyboard
            Common.hideSoftKeyboard(getActivity());
            // Validate Data
            if (mUserRegistration != null && mUserRegistration.getPhoneNumber() != null && mUserRegistration.getPhoneNumber().length() > 0) {
                // Get Verification Code unless a request is already running
                if (mGetVerificationCodeTask == null || mGetVerificationCodeTask.getStatus() != AsyncTask.Status.RUNNING) {
                    // The phone-number check above and this RUNNING check mean taps during a
                    // pending request are ignored; a finished or cancelled task is simply
                    // replaced.
                    mGetVerificationCodeTask = new GetVerificationCodeTask();
                    // Uses the thread pool, so a resend is not queued behind a registration
                    // started with execute().
                    mGetVerificationCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        // Accept Terms
        // SpannableString
        final String termsSpannStr = getString(R.string.i_agree_to, getString(R.string.terms_and_conditions));
        // The terms phrase is formatted into the i_agree_to text and then searched for again below
        // to find where the clickable part starts.
        final SpannableStringBuilder termsSpannableString = new SpannableStringBuilder(termsSpannStr);
        final ClickableSpan termsClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Opens InformationActivity with the resident profile, and adds the property's
                // terms and privacy texts only when they are non-empty, so a missing text means
                // the key is absent.
                Intent intent = new Intent(getActivity(), InformationActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));
                if (mUserRegistration != null && mUserRegistration.getProperty() != null && mUserRegistration.getProperty().getTermsAndConditions() != null && mUserRegistration.getProperty().getTermsAndConditions().length() > 0) {
                    bundle.putString("bundle_key_terms", mUserRegistration.getProperty().getTermsAndConditions());
                }
                if (mUserRegistration != null && mUserRegistration.getProperty() != null && mUserRegistration.getProperty().getPrivacyPolicy() != null && mUserRegistration.getProperty().getPrivacyPolicy().length() > 0) {
                    bundle.putString("bundle_key_privacy", mUserRegistration.getProperty().getPrivacyPolicy());
                }
                intent.putExtras(bundle);
                RegistrationVerificationCodeFragment.this.startActivity(intent);
            }
        };
        if (termsSpannableString.length() > 0) {
            // For example, in a 30-character text where the phrase starts at 18, characters 18 to
            // 29 are clickable; if the phrase is not found, the span starts at 0 and covers the
            // whole text.
            int startInd = termsSpannStr.indexOf(getString(R.string.terms_and_conditions));
            if (startInd < 0) {
                startInd = 0;
            }
            termsSpannableString.setSpan(termsClickableSpan, startInd, termsSpannStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        final TextView lblAcceptTerms = (TextView) rootView.findViewById(R.id.lbl_fragment_registration_verification_code_accept_terms);
        lblAcceptTerms.setTextColor(ContextCompat.getColor(getActivity(), R.color.c_light_x3));
        lblAcceptTerms.setText(termsSpannableString);
        // The label's own listener opens InformationActivity with only the resident profile,
        // without the terms and privacy texts that the span handler adds.
        lblAcceptTerms.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), InformationActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));
            intent.putExtras(bundle);
            startActivity(intent);
        });
        CheckBox switchAcceptTerms = (CheckBox) rootView.findViewById(R.id.switch_fragment_registration_verification_code_accept_terms);
        // The checkbox is the only source of mHasAgreedToTermsAndConditions; unchecking clears it
        // and dims the button again.
        switchAcceptTerms.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                lblAcceptTerms.setTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x3));
            }
            mHasAgreedToTermsAndConditions = isChecked;
            updateNextButtonState();
        });

        // Only when Common.IS_QA is set do the four interactive views get content descriptions
        // from the acc_id string resources.
        if (Common.IS_QA) {
            txtVerificationCode.setContentDescription(getString(R.string.acc_id_registration_verification_code));
            btnRegister.setContentDescription(getString(R.string.acc_id_registration_verification_register));
            lblSendNewCode.setContentDescription(getString(R.string.acc_id_registration_verification_send));
            lblAcceptTerms.setContentDescription(getString(R.string.acc_id_registration_verification_code_terms));
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Analytics logging and the first button-state update happen here, after onCreateView,
        // because updateNextButtonState needs getView() to be non-null; the button starts at alpha
        // 0.5 until the conditions are met.
        super.onActivityCreated(savedInstanceState);
        // Hide keyboard
        Common.hideSoftKeyboard(getActivity());
        // Log Analytic Content View
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Registration.name());
        // What-if certain conditions occur from the last time the button was enabled or disabled?
        updateNextButtonState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hide Keyboard
        Common.hideSoftKeyboard(getActivity());
        // Soft input mode
        if (getActivity() != null) {
            // STATE_VISIBLE asks for the keyboard when the window takes focus, and ADJUST_RESIZE
            // shrinks the content area for it instead of panning.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // An unchecked cast: a host that is not an AppCompatActivity throws a ClassCastException
        // here.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            // Background Color
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_clickable)));
            // Show toolbar title
            actionBar.setDisplayShowTitleEnabled(true);
            // Left Arrow
            actionBar.setDisplayHomeAsUpEnabled(true);
            // A null indicator brings back the theme's default up arrow.
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setTitle(getString(R.string.registration));
        }
        // Status Bar Color
        final Window window = getActivity().getWindow();
        // setStatusBarColor only takes effect while FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    @Override
    public void onStop() {
        // Both tasks are cancelled whenever the fragment stops, so leaving mid-request throws away
        // the result; their onCancelled callbacks run instead of onPostExecute.
        try {
            // Cancel any task that are already running
            if (mGetVerificationCodeTask != null) {
                mGetVerificationCodeTask.cancel(true);
            }
            if (mRegisterUserTask != null) {
                mRegisterUserTask.cancel(true);
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }
        // Pass On
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.close, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Walks every item in the shared menu, including any the host added: the search item is
        // hidden and collapsed and its action view removed, close is forced visible, and
        // everything else is hidden.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == R.id.action_search) {
                final MenuItem item = menu.findItem(R.id.action_search);
                if (item != null) {
                    item.setVisible(false);
                    item.collapseActionView();
                    final SearchView mSearchView = (SearchView) MenuItemCompat.getActionView(item);
                    if (mSearchView != null) {
                        mSearchView.setVisibility(View.GONE);
                    }
                }
            } else if (menu.getItem(i).getItemId() == R.id.action_close) {
                // Make Cancel button visible
                menu.getItem(i).setVisible(true);
            } else {
                // Hide any menu items that are not the cancel button
                menu.getItem(i).setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Close goes through a confirmation dialog instead of leaving at once; any other item goes
        // to the superclass, and the method reports it unhandled if the superclass declines.
        if (item.getItemId() == R.id.action_close) {
            confirmCancelRegistration();
        } else {
            // Allow super to handle items if menuitem was not one of our own
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    private boolean shouldEnableNextButton() {
        // Judges the code by length only, 4 to 9 characters inclusive, and also requires the terms
        // to be accepted. For example, "123" fails, "1234" passes and a 10-character code fails; a
        // wrong code only shows up through RegisterUserTask's error handling.
        return (mVerificationCode.length() > 3 && mVerificationCode.length() < 10 && mHasAgreedToTermsAndConditions);
    }

    private void updateNextButtonState() {
        // Does nothing before the view exists or after it is gone. It only sets alpha to 1 or 0.5
        // and never disables the button, so taps still reach the listener.
        if (getView() != null) {
            // Verification Code
            getView().findViewById(R.id.btn_fragment_registration_verification_code_register).setAlpha(shouldEnableNextButton() ? 1 : 0.5f);
        }
    }

    private void confirmCancelRegistration() { // Confirm Cancel
        // Hide soft keyboard
        Common.hideSoftKeyboard(getActivity());
        // Show warning dialog
        Common.createWarningDialog(getActivity(), "", getString(R.string.registration_cancel), getString(android.R.string.ok), getString(android.R.string.cancel), (dialog, which) -> {
            // Finish activity
            if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof RegistrationActivity) {
                // Only the OK handler finishes the host, and only when it is a
                // RegistrationActivity that is not already finishing; in any other host OK does
                // nothing here.
                getActivity().finish();
            }
        }, (dialog, which) -> {
            // Close dialog
            dialog.dismiss();
        });
    }

    // Asynchronous Tasks
    private class RegisterUserTask extends AsyncTask<Void, Void, Void> {
        // Web Service
        private final RegistrationRegisterUserVerificationCodeWs mWebService = new RegistrationRegisterUserVerificationCodeWs();
        // Progress Dialog
        private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());

        /**
         * Built on the main thread from a tap or from the certificate retry; the ProgressDialog
         * field is created from getActivity() at this moment, so the fragment must be attached.
         */
        RegisterUserTask() {
        }

        @Override
        protected void onPreExecute() {
            try {
                // Display a progress dialog
                mProgressDialog.setMessage(getString(R.string.loading));
                mProgressDialog.setCancelable(false);
                // Not cancelable, so the user cannot dismiss it during the request; only
                // onPostExecute or onCancelled closes it.
                mProgressDialog.show();
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Sends the registration and the code as the text watcher last stored them when
                // this line runs.
                mWebService.setUserRegistration(mUserRegistration);
                // Register User
                mWebService.registerUser(getActivity(), Common.getCountry(getActivity()), mUserRegistration.getPhoneNumber(), mVerificationCode);
            } catch (RentCafeResidentException rcex) {
                // Each failure records its cause on the web service object and cancels the task,
                // so onPostExecute does not run directly; onCancelled passes a recorded error
                // message on to it.
                mWebService.setErrorMessage(rcex.getMessage());
                // Cancel Task
                cancel(true);
            } catch (RentCafeCertificateException rccex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                // Cancel Task
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                // Cancel Task
                cancel(true);
            }
            return null; //doInBackground MUST return Void when extended.
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Cancel progress bar
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // Handle Result
                if (mWebService.getErrorCode() != null && mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    if (getActivity() != null) {
                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.RegistrationFailure.name());
                        Common.showErrorMessage(getActivity(), getString(R.string.login_verification_code_expired));
                    }
                } else if (mWebService.getErrorMessage() != null && mWebService.getErrorMessage().equalsIgnoreCase("Invalid validation code")) {
                    // Show Error Message
                    if (getView() != null) {
                        // This error appears inline under the code field rather than in a dialog,
                        // and unlike the other failures it is not logged as a registration
                        // failure.
                        TextInputLayout inputLayout = (TextInputLayout) getView().findViewById(R.id.input_fragment_registration_verification_code);
                        inputLayout.setErrorEnabled(true);
                        inputLayout.setError(mWebService.getErrorMessage());
                    }
                } else if (!mWebService.getRegistrationRegisterError().isEmpty()) { // Show Alert
                    if (getActivity() != null) {
                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.RegistrationFailure.name());
                        Common.createInformationDialog(getActivity(), "", mWebService.getRegistrationRegisterError());
                    }
                } else if (!mWebService.getRegistrationEmailError().isEmpty()) { // Show Alert
                    // An email error does not stop registration: OK runs the same success path as
                    // the final branch, and Cancel leaves the user on this screen.
                    if (getActivity() != null) {
                        // Confirm if they want to continue.
                        Common.createWarningDialog(getActivity(), "", mWebService.getRegistrationEmailError(), getString(android.R.string.ok), getString(android.R.string.cancel), (dialog, which) -> {
                            // Continue if fragment added
                            if (isAdded()) {
                                // isAdded is checked again because the dialog may be answered
                                // after the fragment has been removed.
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.METHOD, Common.RegistrationType.VerificationCode.name());
                                FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
                                Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.RegistrationUserRegistered.name());
                                // Backpress
                                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                // User Registration (Registration Complete)
                                RegistrationCompleteFragment registrationCompleteFragment = RegistrationCompleteFragment.newInstance(mUserRegistration);
                                // Fragment Transaction
                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                // Same navigation as the final branch: the back stack is cleared
                                // first, then the completion fragment replaces whatever is in
                                // container_activity_registration.
                                fragmentTransaction.replace(R.id.container_activity_registration, registrationCompleteFragment, "user_registration_complete");
                                fragmentTransaction.commit();
                            }
                        }, (dialog, which) -> {
                            // Close dialog
                            dialog.dismiss();
                        });
                    }
                } else if (!mWebService.getErrorMessage().isEmpty()) {
                    if (getActivity() != null) {
                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.RegistrationFailure.name());
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                    }
                } else { // Continue
                    // Continue if fragment added
                    if (isAdded()) {
                        // On success, a Firebase SIGN_UP event with the verification-code method
                        // and the app's own registered event are both logged before navigating.
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.METHOD, Common.RegistrationType.VerificationCode.name());
                        FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.RegistrationUserRegistered.name());
                        // Backpress
                        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        // User Registration (Registration Complete)
                        RegistrationCompleteFragment registrationCompleteFragment = RegistrationCompleteFragment.newInstance(mUserRegistration);
                        // Fragment Transaction
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.container_activity_registration, registrationCompleteFragment, "user_registration_complete");
                        // commit() throws if the host has already saved its state; the catch below
                        // then logs the exception and shows the general error snackbar.
                        fragmentTransaction.commit();
                    }
                }
            } catch (Exception ex) {
                // Any exception while handling the result is logged and reported with a generic
                // snackbar if the view still exists.
                Common.logException(ex);
                // Error
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // The progress dialog is always dismissed; when the view or host is gone, nothing
                // else happens.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                if (getView() != null && isAdded()) {
                    // Handle Certificate error
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(getActivity(),
                                () -> {
                                    //On Yes click
                                    mRegisterUserTask = new RegisterUserTask();
                                    mRegisterUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }).show();
                    } else if (mWebService.getErrorMessage() != null && !mWebService.getErrorMessage().isEmpty()) {
                        // A recorded service message gets the same handling as a completed request
                        onPostExecute(null);
                    } else {
                        // Error
                        Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Requests a new code for the registration's property id and phone number; the user sees only
     * a loading snackbar, and no result or error is reported back.
     */
    private class GetVerificationCodeTask extends AsyncTask<Void, Void, Void> {
        // Web Service
        private final RegistrationVerificationCodeGetWs mWebService = new RegistrationVerificationCodeGetWs();

        GetVerificationCodeTask() {
        }

        @Override
        protected void onPreExecute() {
            if (getView() != null) {
                // The only feedback is this short loading snackbar; there is no progress dialog,
                // so the screen stays usable during the request.
                Snackbar.make(getView(), getString(R.string.loading), Snackbar.LENGTH_LONG).show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Any failure cancels the task, and since this class does not override onCancelled, a
            // failed request ends quietly once the error is recorded or logged.
            try {
                // Get Verification Code
                mWebService.getVerificationCode(getActivity(), Common.getCountry(getActivity()), mUserRegistration.getProperty().getId(), mUserRegistration.getPhoneNumber());
            } catch (RentCafeResidentException rcex) {
                mWebService.setErrorMessage(rcex.getMessage());
                // Cancel Task
                cancel(true);
            } catch (RentCafeCertificateException rccex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                // Cancel Task
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                // Cancel Task
                cancel(true);
            }
            return null; //doInBackground MUST return Void when extended.
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs only when the request did not throw, and it only logs the analytics event; no
            // result is read from the web service here.
            Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.RegistrationVerificationCodeRequested.name());
        }
    }
}
