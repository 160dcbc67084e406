/*
 * Runs the password step of sign-in: it shows a username handed in by the caller, takes a password
 * and sends a login request on a background thread. The username and remember-me flag travel
 * through the fragment arguments, and onCreateView prefills the stored password only when
 * remember-me was saved for that same username. A sign-in click checks the field, cancels any
 * running LoginTask and starts a new one, whose constructor writes the credentials to storage
 * before it runs. Completion either shows an error, shows a dialog built from the returned
 * profiles' flags, or passes the profiles to LoginActivity. Cancellation from onStop, a repeat
 * click or a failed request goes to onCancelled, which offers a certificate retry or shows a
 * generic error.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.webservices.LoginWs;

import java.net.SocketTimeoutException;

public class LoginPasswordFragment extends Fragment {

    public final static String FRAGMENT_NAME = "login_password";
    /**
     * Argument keys written by newInstance and read back in onCreate; both sides must use the same
     * constants or the values fall back to their defaults.
     */
    private static final String BUNDLE_KEY_LOGIN_USERNAME = "bundle_key_auto_login_username";
    private static final String BUNDLE_KEY_REMEMBER_ME = "bundle_key_remember_me";
    private SpinKitView mProgressBar;
    /**
     * Holds the latest login task so a new click, onStop or the certificate retry can cancel or
     * replace it; older tasks are no longer referenced once replaced.
     */
    private LoginTask mLoginTask;
    private String mUsername;
    /**
     * Not used for the prefill; it is written to the remember-me preference only after a
     * successful sign-in, which decides whether the next visit prefills the password.
     */
    private boolean mRememberMe;

    private TextInputLayout mPasswordLayout;
    private TextInputEditText mPasswordText;
    private View mSignInButton;
    private View mSignInLabel;

    public LoginPasswordFragment() {
    }

    /**
     * Use this instead of the empty constructor so the username and remember flag reach onCreate
     * through the arguments bundle.
     */
    public static LoginPasswordFragment newInstance(String username, boolean isRemember) {
        LoginPasswordFragment fragment = new LoginPasswordFragment();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_LOGIN_USERNAME, username);
        bundle.putBoolean(BUNDLE_KEY_REMEMBER_ME, isRemember);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // Without arguments mUsername stays null, so the equalsIgnoreCase check in onCreateView
        // never matches and the password field starts empty.
        if (getArguments() != null) {
            mUsername = getArguments().getString(BUNDLE_KEY_LOGIN_USERNAME, "");
            mRememberMe = getArguments().getBoolean(BUNDLE_KEY_REMEMBER_ME, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_password, container, false);

        mProgressBar = view.findViewById(R.id.progressbar_fragment_login_password_sign_in);
        ImageView background = view.findViewById(R.id.img_fragment_login_password_background);
        background.setImageDrawable(ColorManager.getInstance().getDrawable(getContext(), R.drawable.img_background));

        ImageView logo = view.findViewById(R.id.img_fragment_login_password_logo);
        logo.setImageDrawable(ColorManager.getInstance().getDrawable(getContext(), R.drawable.ic_logo));

        TextView txtUserName = view.findViewById(R.id.lbl_fragment_login_password_username);
        txtUserName.setText(mUsername);

        // A single entry whose state set is empty matches every view state, so this list resolves
        // to white whether the field is focused, disabled or in error.
        int[] colors = new int[] { Color.WHITE };
        int[][] states = new int[][] { new int[] {} };
        ColorStateList colorList = new ColorStateList(states, colors);

        //<editor-fold desc = "Sign in field">
        mPasswordLayout = view.findViewById(R.id.input_fragment_login_password_password);
        mPasswordLayout.setErrorEnabled(false);
        mPasswordLayout.setHintTextColor(colorList);
        mPasswordLayout.setPlaceholderTextColor(colorList);
        ColorManager.getInstance().styleTextInputLayout(mPasswordLayout, Color.WHITE, Color.WHITE, Color.WHITE);

        mPasswordText = view.findViewById(R.id.txt_fragment_login_password_password);
        mPasswordText.setTextColor(Color.WHITE);
        mPasswordText.setHintTextColor(getResources().getColor(R.color.gray));

        // Hides the floating hint while the field holds text and clears a required-field error as
        // soon as anything is typed; a null Editable changes nothing.
        mPasswordText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    mPasswordLayout.setHintEnabled(s.toString().length() == 0);

                    if (s.toString().length() > 0) {
                        mPasswordLayout.setErrorEnabled(false);
                        mPasswordLayout.setError(null);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        SharedPreferences sharedPreference = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);

        // The saved username is read from a different key when fingerprint sign-in is on, so the
        // comparison below uses whichever username that mode stored.
        boolean isUsingFingerprint = sharedPreference.getBoolean(getString(R.string.pref_key_is_using_fingerprint), false);
        boolean savedRemember = sharedPreference.getBoolean(getString(R.string.pref_key_remember_me), false);
        String prefKeyUsername = isUsingFingerprint ? getString(R.string.pref_key_username_for_fingerprint_sign_in) : getString(R.string.pref_key_username);
        String savedUsername = sharedPreference.getString(prefKeyUsername, "");
        String password = Common.getPassword(getActivity());

        boolean displayRememberMe = savedRemember && savedUsername.equalsIgnoreCase(mUsername);

        mPasswordText.setText(displayRememberMe ? password : "");
        // A prefilled password gets no visibility toggle, so the stored value cannot be shown as
        // plain text; a typed password gets the standard toggle.
        mPasswordLayout.setEndIconMode(displayRememberMe
                    ? TextInputLayout.END_ICON_NONE
                    : TextInputLayout.END_ICON_PASSWORD_TOGGLE);
       // </editor-fold>

        //<editor-fold desc = "sign in button">
        mSignInLabel = view.findViewById(R.id.lbl_fragment_login_password_sign_in);
        mSignInButton = view.findViewById(R.id.btn_fragment_login_password_sign_in);
        // mutate() gives this button its own drawable state, so the tint does not spread to other
        // views that share the same background drawable.
        mSignInButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);

        mSignInButton.setOnClickListener(v -> {
            Common.hideSoftKeyboard(getActivity());
            String currentPassword = mPasswordText.getText().toString();

            // An empty password never reaches the network; the error is shown inline and focus
            // returns to the field.
            if (currentPassword.length() == 0) {
                mPasswordLayout.setErrorEnabled(true);
                mPasswordLayout.setError(getString(R.string.required_field));
                mPasswordText.requestFocus();
            } else {
                mPasswordLayout.setErrorEnabled(false);
                mPasswordLayout.setError(null);
                mPasswordText.clearFocus();
                try {
                    // Cancelling the previous task routes its completion to onCancelled instead of
                    // onPostExecute; the thread-pool executor lets the new task start without
                    // queueing behind other AsyncTasks on the serial executor.
                    if (mLoginTask != null) {
                        mLoginTask.cancel(true);
                    }

                    mLoginTask = new LoginTask(mUsername, currentPassword);
                    mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception ex) {
                    Common.logException(ex);
                }
            }
        });
        // </editor-fold>

        //<editor-fold desc = "forgot password">
        TextView forgotPass = view.findViewById(R.id.btn_fragment_login_password_forgot_password);
        forgotPass.setOnClickListener(v -> {
            Common.hideSoftKeyboard(getActivity());

            // Starting the activity needs a live, non-finishing host, so taps during teardown do
            // nothing beyond hiding the keyboard.
            if (getActivity() != null && !getActivity().isFinishing()) {
                Intent forgotPassIntent = new Intent(getActivity(), ForgotPasswordActivity.class);
                getActivity().startActivity(forgotPassIntent);
            }
        });
        // </editor-fold>

        if (Common.IS_QA) {
            mProgressBar.setContentDescription(getString(R.string.acc_id_loading));
            logo.setContentDescription(getString(R.string.img_description_activity_login_logo));
            txtUserName.setContentDescription(getString(R.string.acc_id_login_email));
            mPasswordLayout.getEditText().setContentDescription(getString(R.string.acc_id_login_password));
            forgotPass.setContentDescription(getString(R.string.acc_id_login_forgot_password));
            mSignInButton.setContentDescription(getString(R.string.acc_id_login_login));
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Logs the content view under this class's simple name with the sign-in content type once
        // the host activity exists.
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.SignIn.name());
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null && !getActivity().isFinishing()) {
            // The host is cast to AppCompatActivity, so this fragment must sit in an AppCompat
            // activity to reach the support action bar.
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle("");
            }
        }

        Window window = getActivity().getWindow();
        // setStatusBarColor only takes effect when the window draws the system bar backgrounds, so
        // the flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    @Override
    public void onStop() {
        // A task still running when the fragment stops is cancelled, so its result goes to
        // onCancelled and not to onPostExecute; a finished task is unaffected by the call.
        try {
            if (mLoginTask != null) {
                mLoginTask.cancel(true);
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }

        super.onStop();
    }

    /**
     * Runs on the main thread when constructed and in its callbacks, and on a pool thread in
     * doInBackground; login is passed only the activity, while the credentials are written to
     * storage here in the constructor, before executeOnExecutor.
     */
    private class LoginTask extends AsyncTask<Void, Void, Void> {
        private final LoginWs mWebService;

        LoginTask(final String username, final String password) {
            mWebService = new LoginWs();

            // With no live activity nothing is cleared or stored, yet the task is still built and
            // runs.
            if (getActivity() != null && !getActivity().isFinishing()) {
                //Clear settings related to the previous signed in username
                Common.clearPreferences(getActivity());

                //Sets the settings related to the current signed in username
                SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(getString(R.string.pref_key_username), username);
                // The token is reset to empty so no token from a previous sign-in stays paired
                // with the new username.
                editor.putString(getString(R.string.pref_key_token), "");
                // commit() writes synchronously, so the username and token are on disk before
                // executeOnExecutor is called; apply() would not promise that.
                editor.commit();

                Common.setPassword(getActivity(), password);
            }
        }

        /**
         * Disables the button and shows the spinner so a second tap cannot start another request
         * while this one runs; onPostExecute and onCancelled undo it.
         */
        @Override
        protected void onPreExecute() {
            try {
                if (getView() != null) {
                    if (mSignInButton != null) {
                        mSignInButton.setAlpha(0.5f);
                        mSignInButton.setClickable(false);
                    }

                    if (mSignInLabel != null) {
                        mSignInLabel.setVisibility(View.GONE);
                    }

                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }

                    if (mPasswordLayout != null) {
                        mPasswordLayout.setError("");
                        mPasswordLayout.setErrorEnabled(false);
                    }

                    getView().announceForAccessibility(getString(R.string.login_in_progress));
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        /**
         * Each failure is sorted by whether it cancels the task: a message left without cancelling
         * is shown by onPostExecute, while a cancelled task ends in onCancelled, which ignores the
         * message and uses only the error code.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                mWebService.login(getActivity());
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                // Completion goes to onPostExecute, which shows the message set here; an error
                // without a message is cancelled, so onCancelled shows a generic system error.
                if (ex.getMessage() == null || ex.getMessage().length() == 0) {
                    cancel(true);
                }
            } catch (RentCafeCertificateException ex) {
                // The error code is what makes onCancelled show the certificate dialog in place of
                // the generic error.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (SocketTimeoutException ex) {
                // getString needs an attached fragment, so a timeout after detaching cancels the
                // task instead of reading a resource.
                if (isAdded()) {
                    mWebService.setErrorMessage(getString(R.string.login_timeout));
                } else {
                    cancel(true);
                }
            } catch (Exception ex) {
                // Because the task is cancelled right after, this message is never displayed;
                // onCancelled shows the system login error instead.
                if (isAdded()) {
                    mWebService.setErrorMessage(getString(R.string.err_msg_general_try_again));
                }

                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // UI is touched only while the view and a non-finishing activity exist; otherwise
                // the result is dropped.
                if (getView() != null && getActivity() != null && !getActivity().isFinishing()) {
                    if (mSignInButton != null) {
                        mSignInButton.setAlpha(1);
                        mSignInButton.setClickable(true);
                    }

                    if (mSignInLabel != null) {
                        mSignInLabel.setVisibility(View.VISIBLE);
                    }

                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.GONE);
                    }

                    // An empty error message is treated as a completed call, and the returned
                    // profiles decide the outcome.
                    if (mWebService.getErrorMessage().length() == 0) {
                        // Each flag starts true and turns false when any profile lacks that
                        // condition, so it ends true only if every profile has it; for example one
                        // inactive and one active profile leave inactive false. An empty list
                        // keeps all three true.
                        boolean inactive = true;
                        boolean maintenanceMode = true;
                        boolean loginDisabled = true;

                        for (ResidentProfile residentProfile : mWebService.getResidentProfiles()) {
                            if (!residentProfile.isInactive()) {
                                inactive = false;
                            }

                            if (!residentProfile.isPropertyInMaintenanceMode()) {
                                maintenanceMode = false;
                            }

                            if (!residentProfile.isAppLoginDisabled()) {
                                loginDisabled = false;
                            }
                        }

                        if (inactive || maintenanceMode || loginDisabled) {
                            // All flags true on an empty list is handled here as no active
                            // profile, logged as a sign-in failure.
                            if (!mWebService.getResidentProfiles().isEmpty()) {
                                // Checks run in a fixed order: login disabled wins over
                                // maintenance mode, which wins over inactive, which gives the
                                // locked-account message.
                                if (loginDisabled) {
                                    // Starts from the first profile's narrative; any profile whose
                                    // narrative differs ignoring case swaps in the generic text,
                                    // so "Closed" and "closed" show "Closed" while "Closed" and
                                    // "Upgrade" show the login-disabled string.
                                    String input = mWebService.getResidentProfiles().get(0).getPropertyMaintenanceModeNarrative();

                                    for (ResidentProfile residentProfile : mWebService.getResidentProfiles()) {
                                        if (!residentProfile.getPropertyMaintenanceModeNarrative().equalsIgnoreCase(input)) {
                                            input = getString(R.string.login_disabled);
                                        }
                                    }

                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        Common.createInformationDialog(getActivity(), "", input, true);
                                    }
                                } else if (maintenanceMode) {
                                    // Same narrative rule as above, with the maintenance message
                                    // as the fallback when the profiles disagree.
                                    String input = mWebService.getResidentProfiles().get(0).getPropertyMaintenanceModeNarrative();

                                    for (ResidentProfile residentProfile : mWebService.getResidentProfiles()) {
                                        if (!residentProfile.getPropertyMaintenanceModeNarrative().equalsIgnoreCase(input)) {
                                            input = getString(R.string.login_accounts_maintenance);
                                        }
                                    }

                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        Common.createInformationDialog(getActivity(), "", input);
                                    }
                                } else {
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        Common.createInformationDialog(getActivity(), "", getString(R.string.login_accounts_locked));
                                    }
                                }
                            } else {
                                Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInFailure.name());

                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    Common.createInformationDialog(getActivity(), "", getString(R.string.login_no_active_profile));
                                }
                            }
                        } else {
                            // On success the password field is emptied before the profiles are
                            // handed off.
                            if (mPasswordText != null) {
                                mPasswordText.setText("");
                            }

                            if (getActivity() != null && !getActivity().isFinishing()) {
                                getView().announceForAccessibility(getString(R.string.login_successful));
                                Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInUsernamePassword.name());
                                Bundle bundle = new Bundle();
                                bundle.putString("method", Common.LogInType.EmailPassword.name());
                                FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
                                SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                // Stores the remember choice that came with the arguments;
                                // onCreateView reads it on the next visit.
                                editor.putBoolean(getString(R.string.pref_key_remember_me), mRememberMe);
                                editor.commit();

                                Common.HIDE_BIOMETRIC_ON_LOGIN = true;

                                // The fragment is popped and the profiles passed on only when the
                                // host is LoginActivity; under any other host the success is
                                // logged but no navigation happens.
                                if (getActivity() instanceof LoginActivity) {
                                    getFragmentManager().popBackStack();
                                    ((LoginActivity) getActivity()).onSuccessfulLogin(mWebService.getResidentProfiles(), Common.LoginMethodType.Password);
                                }
                            }
                        }
                    } else {
                        // A message containing "invalid username" in any case, such as "Invalid
                        // username or password.", appears inline under the password field; every
                        // other message opens a dialog.
                        if (mWebService.getErrorMessage().toLowerCase().contains("invalid username")) {
                            Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInFailure.name());
                            mPasswordLayout.setErrorEnabled(true);
                            mPasswordLayout.setError(mWebService.getErrorMessage());
                        } else {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInFailure.name());
                                Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }

        }

        /**
         * Runs for every cancellation, including those from onStop, a repeat click and
         * doInBackground, and always calls Common.clearPreferences before any UI work.
         */
        @Override
        protected void onCancelled() {
            try {
                Common.clearPreferences(getActivity());

                if (getView() != null) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // The retry reads the username back from the username preference and the
                        // password through Common.getPassword, then starts and stores a new task;
                        // the button stays disabled here until that task's own callbacks reset it.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                            String username = sp.getString(getString(R.string.pref_key_username), "");
                            String password = Common.getPassword(getActivity());

                            mLoginTask = new LoginTask(username, password);
                            mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        // Every cancellation without a certificate error restores the sign-in
                        // controls and shows the generic system login error, whatever message
                        // doInBackground set.
                        if (mSignInButton != null) {
                            mSignInButton.setAlpha(1);
                            mSignInButton.setClickable(true);
                        }

                        if (mSignInLabel != null) {
                            mSignInLabel.setVisibility(View.VISIBLE);
                        }

                        if (mProgressBar != null) {
                            mProgressBar.setVisibility(View.GONE);
                        }

                        Common.showErrorMessage(getActivity(), getString(R.string.system_login_error));
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }
}
