package com.evremex.systems.rentcafe.resident.thompson.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.webservices.LoginMFAProcessRequestWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.LoginWs;

import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class LoginMFACodeFragment extends Fragment {

    public static final String FRAGMENT_NAME = "login_email_mfa_code";
    private static final String BUNDLE_KEY_MFA_METHOD = "bundle_key_mfa_method";
    private static final String BUNDLE_KEY_USERNAME = "bundle_key_username";

    private String mMfaMethod;
    private String mUsername;

    private LoginTask mLoginTask;
    private ProcessMFARequestTask mProcessMFARequestTask;

    private Timer mCountdownTimer;

    public LoginMFACodeFragment() {
        // Required empty public constructor
    }

    /**
     * Username and method travel through arguments so they survive recreation of the fragment.
     */
    public static LoginMFACodeFragment newInstance(final String username, final String mfaMethod) {
        final LoginMFACodeFragment fragment = new LoginMFACodeFragment();
        final Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_USERNAME, username);
        bundle.putString(BUNDLE_KEY_MFA_METHOD, mfaMethod);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate( @Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        if (getArguments() != null) {
            mUsername = getArguments().getString(BUNDLE_KEY_USERNAME);
            mMfaMethod = getArguments().getString(BUNDLE_KEY_MFA_METHOD);
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_login_mfa_code, container, false);

        ((ImageView) view.findViewById(R.id.img_fragment_login_mfa_code_background)).setImageDrawable(ColorManager.getInstance().getDrawable(getContext(), R.drawable.img_background));
        ((ImageView) view.findViewById(R.id.img_fragment_login_mfa_code_logo)).setImageDrawable(ColorManager.getInstance().getDrawable(getContext(), R.drawable.ic_logo));

        // Show the username
        final TextView lblUsername = view.findViewById(R.id.lbl_fragment_login_mfa_code_username);
        lblUsername.setText(mUsername);

        // Set the main instruction label according to the MFA method
        final String methodFormatted = mMfaMethod.toLowerCase().contains("sms") ? getString(R.string.login_mfa_otp_desc_sms) : (getString(R.string.email).toLowerCase() + ".");
        final TextView lblDescription = view.findViewById(R.id.lbl_fragment_login_mfa_code_desc);
        lblDescription.setText(getString(R.string.login_mfa_otp_desc, methodFormatted));

        // Get references to the six text inputs
        final EditText lblCode1 = view.findViewById(R.id.lbl_fragment_login_mfa_code_1);
        final EditText lblCode2 = view.findViewById(R.id.lbl_fragment_login_mfa_code_2);
        final EditText lblCode3 = view.findViewById(R.id.lbl_fragment_login_mfa_code_3);
        final EditText lblCode4 = view.findViewById(R.id.lbl_fragment_login_mfa_code_4);
        final EditText lblCode5 = view.findViewById(R.id.lbl_fragment_login_mfa_code_5);
        final EditText lblCode6 = view.findViewById(R.id.lbl_fragment_login_mfa_code_6);

        // For each text input, when text is added, move to the next text input in the order
        // Also handle the case for pasting
        lblCode1.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(final Editable editable) {
                // Typing one digit moves focus forward. The first two fields have no length-0
                // branch, so clearing them does not move focus back.
                if (editable.length() == 1) {
                    lblCode2.requestFocus();
                    lblCode2.setSelection(lblCode2.getText().length());
                }
            }

            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                // Required by interface
            }

            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Provide support for pasting text
                if (s.length() > 1) {
                    onTextPasted(s.toString());
                }
            }
        });

        lblCode2.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(final Editable editable) {
                if (editable.length() == 1) {
                    lblCode3.requestFocus();
                    lblCode3.setSelection(lblCode3.getText().length());
                }
            }

            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                // Required by interface
            }

            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Provide support for pasting text
                if (s.length() > 1) {
                    onTextPasted(s.toString());
                }
            }
        });

        lblCode3.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(final Editable editable) {
                if (editable.length() == 1) {
                    lblCode4.requestFocus();
                    lblCode4.setSelection(lblCode4.getText().length());
                } else if (editable.length() == 0) {
                    lblCode2.requestFocus();
                    lblCode2.setSelection(lblCode2.getText().length());
                }
            }

            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                // Required by interface
            }

            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Provide support for pasting text
                if (s.length() > 1) {
                    onTextPasted(s.toString());
                }
            }
        });

        lblCode4.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(final Editable editable) {
                if (editable.length() == 1) {
                    lblCode5.requestFocus();
                    lblCode5.setSelection(lblCode5.getText().length());
                } else if (editable.length() == 0) {
                    lblCode3.requestFocus();
                    lblCode3.setSelection(lblCode3.getText().length());
                }
            }

            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                // Required by interface
            }

            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Provide support for pasting text
                if (s.length() > 1) {
                    onTextPasted(s.toString());
                }
            }
        });

        lblCode5.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(final Editable editable) {
                if (editable.length() == 1) {
                    lblCode6.requestFocus();
                    lblCode6.setSelection(lblCode6.getText().length());
                } else if (editable.length() == 0) {
                    lblCode4.requestFocus();
                    lblCode4.setSelection(lblCode4.getText().length());
                }
            }

            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                // Required by interface
            }

            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Provide support for pasting text
                if (s.length() > 1) {
                    onTextPasted(s.toString());
                }
            }
        });

        lblCode6.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(final Editable editable) {
                if (editable.length() == 0) {
                    lblCode5.requestFocus();
                    lblCode5.setSelection(lblCode5.getText().length());
                }
            }

            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                // Required by interface
            }

            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Provide support for pasting text

                if (s.length() == 2) {
                    // if more text is entered than expected, only save the last entered text to the field
                    lblCode6.setText(s.toString().substring(s.length() - 1, s.length()));
                    lblCode6.setSelection(lblCode6.getText().length());
                } else if (s.length() > 1) {
                    onTextPasted(s.toString());
                }
            }
        });

        // Also need to move to previous text input when backspace is push to remove the value in any given text input
        lblCode2.setOnKeyListener((v, keyCode, event) -> {
            // Backspace in an already-empty field clears the previous field and moves there.
            // Returning true consumes the key, so it is not handled again.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && lblCode2.length() == 0) {
                lblCode1.setText("");
                lblCode1.requestFocus();
                return true;
            } else {
                return false;
            }
        });


        lblCode3.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && lblCode3.length() == 0) {
                lblCode2.setText("");
                lblCode2.requestFocus();
                return true;
            } else {
                return false;
            }
        });


        lblCode4.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && lblCode4.length() == 0) {
                lblCode3.setText("");
                lblCode3.requestFocus();
                return true;
            } else {
                return false;
            }
        });


        lblCode5.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && lblCode5.length() == 0) {
                lblCode4.setText("");
                lblCode4.requestFocus();
                return true;
            } else {
                return false;
            }
        });


        lblCode6.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && lblCode6.length() == 0) {
                lblCode5.setText("");
                lblCode5.requestFocus();
                return true;
            } else {
                return false;
            }
        });


        // Resend code button and it's click logic
        final View btnResend = view.findViewById(R.id.btn_fragment_login_mfa_code_resend);
        // Clearing the fields before sending means the old code cannot be submitted right after a
        // resend.
        btnResend.setOnClickListener(v -> {
            // Clear out the six text inputs and move focus to the first
            lblCode1.setText("");
            lblCode2.setText("");
            lblCode3.setText("");
            lblCode4.setText("");
            lblCode5.setText("");
            lblCode6.setText("");
            lblCode1.requestFocus();

            // Submit a request to email or SMS the OTP code to the user
            if (mProcessMFARequestTask != null) {
                mProcessMFARequestTask.cancel(true);
            }
            mProcessMFARequestTask = new ProcessMFARequestTask();
            mProcessMFARequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });


        // Submit button and it's click logic
        final Button btnSubmit = view.findViewById(R.id.btn_fragment_login_mfa_code_verify);
        // mutate() keeps the tint from being shared with other views that use the same background
        // drawable.
        btnSubmit.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        btnSubmit.setOnClickListener(v -> {
            // All six fields must hold a character. Content is not checked here, so a non-digit is
            // caught by the parse below.
            if (lblCode1.getText() == null || lblCode1.getText().length() == 0 ||
                    lblCode2.getText() == null || lblCode2.getText().length() == 0 ||
                    lblCode3.getText() == null || lblCode3.getText().length() == 0 ||
                    lblCode4.getText() == null || lblCode4.getText().length() == 0 ||
                    lblCode5.getText() == null || lblCode5.getText().length() == 0 ||
                    lblCode6.getText() == null || lblCode6.getText().length() == 0) {
                Common.createInformationDialog(getActivity(), "", getString(R.string.login_mfa_otp_missing));
                return;
            }

            final StringBuilder builder = new StringBuilder();
            builder.append(lblCode1.getText().toString());
            builder.append(lblCode2.getText().toString());
            builder.append(lblCode3.getText().toString());
            builder.append(lblCode4.getText().toString());
            builder.append(lblCode5.getText().toString());
            builder.append(lblCode6.getText().toString());

            // The code is sent as typed: six digits, leading zeros kept.
            final String mfaPayload = builder.toString();
            if (!mfaPayload.matches("\\d{6}")) {
                Common.createInformationDialog(getActivity(), "", getString(R.string.login_mfa_otp_invalid));
                return;
            }

            // A repeated submit cancels the earlier login. Its onCancelled then clears preferences
            // and shows the invalid-code dialog.
            if (mLoginTask != null) {
                mLoginTask.cancel(true);
            }
            mLoginTask = new LoginTask(mfaPayload);
            mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });

        return view;
    }

    @Override
    public void onActivityCreated( @Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.SignIn.name());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && !getActivity().isFinishing()) {
            final ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (ab != null) {
                ab.setDisplayShowTitleEnabled(false);
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setTitle("");
            }
        }
        //This allows the status bar to take on the same color as the header
        final Window window = getActivity().getWindow();
        //Handling a status bar
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        //Set statusbar's color
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));

        // Clear the cookies
        final SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        // Cookies are cleared on every resume, keyed by the previously stored user id, which
        // defaults to empty when none is stored.
        final String previousUid = prefs.getString(getString(R.string.pref_key_previous_user_pmuserexresxrefid), "");
        Common.clearCookies(getActivity(), previousUid);

        // Update the resend button and countdown timer state
        updateResendStatus();
    }

    @Override
    public void onStop() {
        // Both tasks are cancelled on stop so their callbacks do not touch a stopped UI. The
        // countdown timer is not stopped here. Its ticks return early once the view is gone.
        try {
            if (mProcessMFARequestTask != null) {
                mProcessMFARequestTask.cancel(true);
            }

            if (mLoginTask != null) {
                mLoginTask.cancel(true);
            }
        } catch (final Exception ex) {
            Common.logException(ex);
        }
        super.onStop();
    }

    private class LoginTask extends AsyncTask<Void, Void, Void> {

        private final LoginWs mWebService = new LoginWs();
        private final String mMfaPayload;

        LoginTask(final String mfaPayload) {
            mMfaPayload = mfaPayload;
        }

        @Override
        protected void onPreExecute() {
            try {
                Common.showProgressDialog(getActivity());
                if (LoginMFACodeFragment.this.getView() != null) {
                    LoginMFACodeFragment.this.getView().announceForAccessibility(getString(R.string.login_in_progress));
                }
            } catch (final Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected Void doInBackground(final Void... params) {

            try {
                mWebService.loginWithMFA(getActivity(), mUsername, "otp", mMfaPayload);
            } catch (final RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                // cancel(true) routes completion to onCancelled instead of onPostExecute, so every
                // failure is reported there.
                cancel(true);
            } catch (final RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (final SocketTimeoutException e) {
                // getString needs an attached fragment. While detached, the error message stays
                // unset.
                if (isAdded()) {
                    mWebService.setErrorMessage(getString(R.string.login_timeout));
                }
                cancel(true);
            } catch (final Exception e) {
                if (isAdded()) {
                    mWebService.setErrorMessage(getString(R.string.err_msg_general_try_again));
                }
                Common.logException(e);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {

            try {
                Common.hideProgressDialog(getActivity());
                // The progress dialog is hidden before this check so it never stays up after the
                // view is gone.
                if (getView() == null || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // An empty error message is the success signal, so this assumes getErrorMessage
                // never returns null.
                if (mWebService.getErrorMessage().isEmpty()) {
                    // Login was successful, but now we need to check if any of the logged in accounts are in maintenance mode, or app login disabled
                    boolean inactive = true;             // All profiles are inactive
                    boolean inMaintenance = true;        // All profiles are in maintenance mode
                    boolean disabled = true;             // All profiles have app login disabled

                    for (final ResidentProfile profile : mWebService.getResidentProfiles()) {
                        // check if property is inactive, set our local variable for inactive to false
                        if (!profile.isInactive()) {
                            inactive = false;
                        }

                        // check if property is in maintenance mode, set our local variable for it to false
                        if (!profile.isPropertyInMaintenanceMode()) {
                            inMaintenance = false;
                        }

                        // check if app login is disabled for property
                        if (!profile.isAppLoginDisabled()) {
                            disabled = false;
                        }
                    }

                    // check if all are inactive and/or inMaintenance
                    if (inactive || inMaintenance || disabled) {
                        // This must come before get(0) below, which would fail on an empty list.
                        if (mWebService.getResidentProfiles().isEmpty()) {
                            // No profiles were returned for the user
                            Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInFailure.name());
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                Common.createInformationDialog(getActivity(), "", getString(R.string.login_no_active_profile));
                            }
                            return;
                        }

                        // For multiple accounts, this could give a false universal message, but better than leaving it empty
                        String message = null;

                        // Disabled takes precedence over maintenance, and maintenance over
                        // inactive, when several apply.
                        if (disabled) {
                            // Get the message for maintenance mode, use the first likely so we have a message when multiple accounts are found
                            message = mWebService.getResidentProfiles().get(0).getPropertyMaintenanceModeNarrative();

                            // iterate through each account and check if each message is the same, if not set a general message
                            for (final ResidentProfile profile : mWebService.getResidentProfiles()) {
                                // If the profiles' narratives differ, a generic message replaces
                                // them. The first profile always matches itself.
                                if (!profile.getPropertyMaintenanceModeNarrative().equalsIgnoreCase(message)) {
                                    message = getString(R.string.login_disabled);
                                }
                            }

                            if (getActivity() != null && !getActivity().isFinishing()) {
                                Common.createInformationDialog(getActivity(), "", message, true);
                            }
                        } else if (inMaintenance) {
                            // Get the message for maintenance mode, use the first likely so we have a message when multiple accounts are found
                            message = mWebService.getResidentProfiles().get(0).getPropertyMaintenanceModeNarrative();

                            // iterate through each account and check if each message is the same, if not set a general message
                            for (final ResidentProfile profile : mWebService.getResidentProfiles()) {
                                if (!profile.getPropertyMaintenanceModeNarrative().equalsIgnoreCase(message)) {
                                    message = getString(R.string.login_accounts_maintenance);
                                }
                            }

                            if (getActivity() != null && !getActivity().isFinishing()) {
                                Common.createInformationDialog(getActivity(), "", message);
                            }
                        } else {
                            // All accounts are inactive
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                Common.createInformationDialog(getActivity(), "", getString(R.string.login_accounts_locked));
                            }
                        }
                    } else {
                        // Login proceeds only if at least one profile is active, one is not in
                        // maintenance, and one allows app login. These need not be the same
                        // profile.
                        getView().announceForAccessibility(getString(R.string.login_successful));

                        // Log an analytics event for the login
                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInUsernamePassword.name());

                        // Log a firebase event for the login
                        final Bundle bdl = new Bundle();
                        bdl.putString(FirebaseAnalytics.Param.METHOD, Common.LogInType.EmailPassword.name());
                        FirebaseAnalytics.getInstance(LoginMFACodeFragment.this.getActivity()).logEvent(FirebaseAnalytics.Event.LOGIN, bdl);

                        Common.HIDE_BIOMETRIC_ON_LOGIN = true;

                        // The success handoff only happens when hosted by LoginActivity. Any other
                        // host gets no navigation.
                        if (getActivity() instanceof LoginActivity) {
                            ((LoginActivity) getActivity()).onSuccessfulLogin(mWebService.getResidentProfiles(), Common.LoginMethodType.OTP);
                        }
                    }
                } else {
                    // unable to log the user in
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInFailure.name());
                    Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                }
            } catch (final Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected void onCancelled() {

            // Show error message from webservice
            try {
                // Every cancellation clears preferences, including an explicit cancel from onStop
                // or a new submit, not only failures. A task replaced by a new submit leaves the
                // new task's progress dialog up.
                if (mLoginTask == this) {
                    Common.hideProgressDialog(getActivity());
                }
                Common.clearPreferences(getActivity());
                if (LoginMFACodeFragment.this.getView() != null) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // On a certificate error the dialog can retry with the same payload. The
                        // new task replaces mLoginTask, so onStop cancels it.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            // Retry the login
                            mLoginTask = new LoginTask(mMfaPayload);
                            mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        // Every non-certificate failure shows the generic invalid-code message
                        // here. The error text set in doInBackground is not shown on this path.
                        Common.createInformationDialog(getActivity(), "", getString(R.string.login_mfa_otp_invalid));
                    }
                }
            } catch (final Exception ex) {
                Common.logException(ex);
            }
        }
    }

    private class ProcessMFARequestTask extends AsyncTask<Void, Void, Void> {

        private final LoginMFAProcessRequestWs mWebService = new LoginMFAProcessRequestWs();

        /**
         * The send time is stored when the task is constructed, before the request runs, so the
         * countdown starts even if the request later fails. commit() writes synchronously on the
         * UI thread.
         */
        ProcessMFARequestTask() {
            // Whenever we attempt to send the OTP email or SMS message to the user, write the current timestamp to the shared preferences as the last sent time
            final SharedPreferences.Editor prefEditor = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE).edit();
            prefEditor.putLong(getString(R.string.pref_key_mfa_otp_dt), Calendar.getInstance().getTimeInMillis());
            prefEditor.commit();
        }

        @Override
        protected void onPreExecute() {
            try {
                Common.showProgressDialog(getActivity());
                if (getView() != null) {
                    getView().announceForAccessibility(getString(R.string.loading));
                }
            } catch (final Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected Void doInBackground(final Void... params) {

            try {
                mWebService.processMFARequest(getActivity(), mUsername, mMfaMethod);
            } catch (final RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (final RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (final SocketTimeoutException e) {
                if (isAdded()) {
                    mWebService.setErrorMessage(getString(R.string.login_timeout));
                }
                cancel(true);
            } catch (final Exception e) {
                if (isAdded()) {
                    mWebService.setErrorMessage(getString(R.string.err_msg_general_try_again));
                }
                Common.logException(e);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {

            try {
                Common.hideProgressDialog(getActivity());
                if (LoginMFACodeFragment.this.getView() == null || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                if (mWebService.getErrorMessage().isEmpty()) {
                    updateResendStatus();
                } else {
                    Common.showErrorMessage(getActivity(), mWebService.getErrorMessage());
                }
            } catch (final Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected void onCancelled() {

            // Show error message from webservice
            try {
                // Any failure of the resend request clears the stored preferences, including the
                // OTP send time, which re-enables resend on the next status update. A task
                // replaced by a new resend leaves the new task's progress dialog up.
                if (mProcessMFARequestTask == this) {
                    Common.hideProgressDialog(getActivity());
                }
                Common.clearPreferences(getActivity());
                if (LoginMFACodeFragment.this.getView() != null) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            // Retry the request
                            mProcessMFARequestTask = new ProcessMFARequestTask();
                            mProcessMFARequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        Common.showErrorMessage(getActivity(), mWebService.getErrorMessage());
                    }
                }
            } catch (final Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Once a request to the user's email or SMS is made, the resend option is hidden and a countdown is shown until a new OTP code can be requested.
     * This reads the last sent time from the shared preferences, and uses that to show the appropriate timings.
     */
    private void updateResendStatus() {

        if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
            return;
        }

        // Get the time of the last sent OTP request
        final SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        final long dt = prefs.getLong(getString(R.string.pref_key_mfa_otp_dt), 0);

        // Set the state variables for visibility, enabled, and countdown time remaining
        int showResend = 0;
        int timeRemaining = 0;
        // A missing or non-positive stored time means no code has been sent from this device, so
        // resend is offered at once.
        if (dt <= 0) {
            // We don't have a time set, display the resend button by itself initially
            showResend = 1;
        } else {
            final long now = Calendar.getInstance().getTimeInMillis();
            // At exactly dt + 30000 the countdown is still shown, with timeRemaining 0. The button
            // returns on the next tick, when now is strictly later.
            if (now > (dt + 30000)) {
                // The time is now more than 30 seconds after the sent time, display the resend button by itself
                showResend = 1;
            } else {
                // Otherwise, 30 seconds has not yet passed and we need to show the countdown timer
                showResend = 0;
                // Whole seconds are left in the 30-second window, with the remainder truncated:
                // sent 12,400 ms ago gives (30000 - 12400) / 1000 = 17.
                timeRemaining = (int) ((30000 - (now - dt)) / 1000);
            }
        }

        // Get reference to views
        final View sectionResend = getView().findViewById(R.id.section_fragment_login_mfa_code_resend);
        final TextView lblCountdown = getView().findViewById(R.id.lbl_fragment_login_mfa_code_countdown);
        final View btnResend = getView().findViewById(R.id.btn_fragment_login_mfa_code_resend);

        if (showResend != 0) {
            // Display the resend section and enable the button
            sectionResend.setVisibility(View.VISIBLE);
            btnResend.setEnabled(true);

            // Hide the countdown label and stop the countdown timer
            lblCountdown.setText("");
            lblCountdown.setVisibility(View.GONE);
            if (mCountdownTimer != null) {
                mCountdownTimer.cancel();
                mCountdownTimer = null;
            }

        } else {

            // Hide the resend section and disable the button, also set the label visible with the time remaining
            sectionResend.setVisibility(View.GONE);
            btnResend.setEnabled(false);

            lblCountdown.setText(getString(R.string.login_mfa_otp_resend_in, Integer.toString(timeRemaining)));
            lblCountdown.setVisibility(View.VISIBLE);

            // Set up a timer to update the countdown on the UI thread one second at a time
            if (mCountdownTimer == null) {

                mCountdownTimer = new Timer();
                mCountdownTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            // TimerTask runs on a background thread, so the view update is posted
                            // to the main looper.
                            new Handler(getActivity().getMainLooper()).post(
                                    () -> updateResendStatus()
                            );
                        }
                    }
                }, 1000, 1000);
            }
        }
    }

    /**
     * This spreads up to the first six characters across the fields, one each. Extra characters
     * are dropped.
     */
    private void onTextPasted(final String clipData) {

        if (getView() == null) {
            return;
        }

        final EditText lblCode1 = getView().findViewById(R.id.lbl_fragment_login_mfa_code_1);
        final EditText lblCode2 = getView().findViewById(R.id.lbl_fragment_login_mfa_code_2);
        final EditText lblCode3 = getView().findViewById(R.id.lbl_fragment_login_mfa_code_3);
        final EditText lblCode4 = getView().findViewById(R.id.lbl_fragment_login_mfa_code_4);
        final EditText lblCode5 = getView().findViewById(R.id.lbl_fragment_login_mfa_code_5);
        final EditText lblCode6 = getView().findViewById(R.id.lbl_fragment_login_mfa_code_6);

        // All fields are cleared first so a shorter paste leaves no digits from an earlier entry.
        lblCode1.setText("");
        lblCode2.setText("");
        lblCode3.setText("");
        lblCode4.setText("");
        lblCode5.setText("");
        lblCode6.setText("");

        // Ignore empty clipboard
        if (clipData == null || clipData.isEmpty()) {
            return;
        }

        // Keep track of the last text input (to refocus cursor after update), and the next text input (to move the cursor to)
        EditText lastLbl = null;
        EditText nextLbl = null;

        // Set each letter into their own field
        for (int i = 0; i < clipData.length(); i++) {
            final String value = clipData.substring(i, i+1);
            if (i == 0) {
                lblCode1.setText(value);
                lastLbl = lblCode1;
                nextLbl = lblCode2;
            } else if (i == 1) {
                lblCode2.setText(value);
                lastLbl = lblCode2;
                nextLbl = lblCode3;
            } else if (i == 2) {
                lblCode3.setText(value);
                lastLbl = lblCode3;
                nextLbl = lblCode4;
            } else if (i == 3) {
                lblCode4.setText(value);
                lastLbl = lblCode4;
                nextLbl = lblCode5;
            } else if (i == 4) {
                lblCode5.setText(value);
                lastLbl = lblCode5;
                nextLbl = lblCode6;
            } else if (i == 5) {
                lblCode6.setText(value);
                lastLbl = lblCode6;
                nextLbl = null;
            }
        }

        // Move focus to keep recently paste field selected and repaint
        if (nextLbl != null) {
            nextLbl.requestFocus();
            nextLbl.setSelection(nextLbl.getText().length());
        } else if (lastLbl != null) {
            lastLbl.requestFocus();
            lastLbl.setSelection(lastLbl.getText().length());
        }
    }
}
