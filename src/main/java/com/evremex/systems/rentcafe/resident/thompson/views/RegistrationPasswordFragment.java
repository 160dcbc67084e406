/*
 * Asks for the password of the account whose email is in the shared UserRegistration, confirms it
 * by logging in, then moves the registration on. Typing copies the text into mPassword and dims or
 * restores the next button. Clicking next starts LoginTask, which calls LoginWs.login on a
 * background thread. On success the registration is marked as having an existing profile and
 * handed to RegistrationOptionsFragment or RegistrationDetailsFragment, chosen by server country.
 * On failure the task cancels itself and onCancelled shows an error or a certificate prompt that
 * can retry. onStop cancels any running task so no result is acted on after the screen stops.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.UserRegistration;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.webservices.LoginWs;

public class RegistrationPasswordFragment extends Fragment {

    //region Variables
    private static final String BUNDLE_USER_REGISTRATION = "user_registration";

    /**
     * Used by callers as the transaction tag and back-stack name for this screen.
     */
    public static final String FRAGMENT_NAME = "registration_password";

    /**
     * Read from the arguments in onCreate and never null after it; LoginTask reads its email and
     * updates it on success.
     */
    private UserRegistration mUserRegistration;
    /**
     * Mirrors the password field, kept current by the text watcher; it starts empty so the next
     * button starts dimmed and the length check never sees null.
     */
    private String mPassword = "";
    /**
     * The most recently started login, replaced on each click, on certificate retry and when a
     * login stopped by onStop is started again in onStart, and cancelled in onStop.
     */
    private LoginTask mLoginTask;
    //endregion

    //region Instantiation
    public static RegistrationPasswordFragment newInstance(UserRegistration userRegistration) {
        RegistrationPasswordFragment fragment = new RegistrationPasswordFragment();
        Bundle args = new Bundle();
        // The registration goes into the arguments so the framework can rebuild the fragment with
        // it; it must be Serializable.
        args.putSerializable(BUNDLE_USER_REGISTRATION, userRegistration);
        fragment.setArguments(args);
        return fragment;
    }

    public RegistrationPasswordFragment() {
        // Required empty public constructor
    }
    //endregion

    //region Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            mUserRegistration = (UserRegistration) getArguments().getSerializable(BUNDLE_USER_REGISTRATION);
        }

        // Falls back to an empty registration when no arguments or no value were given.
        if (mUserRegistration == null) {
            mUserRegistration = new UserRegistration();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registration_password, container, false);

        TextView messageTextView = view.findViewById(R.id.lbl_fragment_registration_password_message);
        String messageText = getString(R.string.registration_password_description);
        // Fills the format placeholder in the description with the property's name.
        messageText = String.format(messageText, mUserRegistration.getProperty().getName());
        messageTextView.setText(messageText);

        TextInputEditText passwordEditText = view.findViewById(R.id.txt_fragment_registration_password);
        // On the keyboard's done action the button state is refreshed and the keyboard hidden;
        // returning false leaves the event unconsumed, so the default handling still runs.
        passwordEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateNextButtonState();
                Common.hideSoftKeyboard(getActivity());
            }
            return false;
        });
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit copies the whole text, so shouldEnableNextButton and LoginTask always
                // read the latest value.
                mPassword = s.toString();
                updateNextButtonState();
            }
        });

        View nextButton = view.findViewById(R.id.btn_fragment_registration_password_next);
        nextButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        nextButton.setOnClickListener(v -> {
            Common.hideSoftKeyboard(getActivity());
            // The button is only dimmed, never disabled, so the click checks again that a password
            // was entered before starting a login.
            if (shouldEnableNextButton()) {
                try {
                    // Cancelling the previous task before starting a new one keeps at most one
                    // login running; the cancelled task ends in onCancelled, not onPostExecute.
                    if (mLoginTask != null) {
                        mLoginTask.cancel(true);
                    }

                    mLoginTask = new LoginTask();
                    // execute() runs on AsyncTask's default serial executor.
                    mLoginTask.execute();
                } catch (Exception e) {
                    Common.logException(e);
                }
            }
        });

        View forgotPasswordButton = view.findViewById(R.id.btn_fragment_registration_password_forgot_password);
        forgotPasswordButton.setOnClickListener(v -> {
            // Opens ForgotPasswordActivity on top of this activity; this fragment stays where it
            // is beneath it.
            Intent intent = new Intent(getActivity(), ForgotPasswordActivity.class);
            startActivity(intent);
        });

        if (Common.IS_QA) {
            passwordEditText.setContentDescription(getString(R.string.acc_id_registration_password));
            nextButton.setContentDescription(getString(R.string.acc_id_registration_password_next));
        }

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Registration.name());
        // Sets the first alpha once the view exists, so the button starts dimmed while mPassword
        // is empty.
        updateNextButtonState();
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.hideSoftKeyboard(getActivity());

        if (getActivity() != null) {
            // Applied on every resume because the window is shared with the other registration
            // screens in the same container.
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        // configure up action bar
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // getSupportActionBar can return null when the theme has no action bar, so the styling is
        // skipped then.
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_clickable)));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setTitle(getString(R.string.registration));
        }

        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for the status bar colour to take effect.
        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    @Override
    public void onStart() {
        super.onStart();
        // A login that onStop cancelled is started again when the screen is shown again.
        if (mLoginTask != null && mLoginTask.mStopped) {
            mLoginTask = new LoginTask();
            mLoginTask.execute();
        }
    }

    @Override
    public void onStop() {
        // A login still running when the screen stops is cancelled and marked, so onCancelled
        // only dismisses the progress dialog and onStart starts the login again.
        try {
            if (mLoginTask != null) {
                if (mLoginTask.getStatus() != AsyncTask.Status.FINISHED && !mLoginTask.isCancelled()) {
                    mLoginTask.mStopped = true;
                }
                mLoginTask.cancel(true);
            }
        } catch (Exception e) {
            Common.logException(e);
        }

        super.onStop();
    }
    //endregion

    //region Menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.close, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides search and every other item, collapsing search and setting its view to GONE, and
        // shows only close.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == R.id.action_search) {
                MenuItem searchMenuItem = menu.findItem(R.id.action_search);

                if (searchMenuItem != null) {
                    searchMenuItem.setVisible(false);
                    searchMenuItem.collapseActionView();

                    SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
                    if (searchView != null) {
                        searchView.setVisibility(View.GONE);
                    }
                }
            } else if (menu.getItem(i).getItemId() == R.id.action_close) {
                menu.getItem(i).setVisible(true);
            } else {
                menu.getItem(i).setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_close:
                // Close asks for confirmation instead of leaving at once; other items fall through
                // to the default handling.
                confirmCancelRegistration();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    //endregion

    //region Functions
    private boolean shouldEnableNextButton() {
        // Any non-empty text counts: "" gives false and a 0.5 alpha, "a" gives true and full
        // alpha. No other rule is checked on the password here.
        return mPassword.length() > 0;

    }

    private void updateNextButtonState() {
        boolean shouldEnableButton = shouldEnableNextButton();

        // getView() is null before onCreateView and after the view is destroyed, and the alpha
        // update is skipped then.
        if (getView() != null) {
            View nextButton = getView().findViewById(R.id.btn_fragment_registration_password_next);
            nextButton.setAlpha( shouldEnableButton ? 1f : 0.5f);
        }
    }

    private void confirmCancelRegistration() {
        Common.hideSoftKeyboard(getActivity());
        // OK finishes the activity only if it is a RegistrationActivity that is not already
        // finishing; cancel just dismisses the dialog.
        Common.createWarningDialog(getActivity(), "", getString(R.string.registration_cancel), getString(android.R.string.ok), getString(android.R.string.cancel),  (dialog, which) -> {
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (getActivity() instanceof RegistrationActivity) {
                    getActivity().finish();
                }
            }
        }, (dialog, which) -> dialog.dismiss());
    }
    //endregion

    //region Nested Classes
    private class LoginTask extends AsyncTask<Void, Void, Void> {

        //region Variables
        private final LoginWs mWebService = new LoginWs();
        /**
         * Built with the activity current when the task is constructed, on the click or the retry
         * that creates it; being non-cancelable, it blocks the screen until it is dismissed in
         * onPostExecute or onCancelled.
         */
        private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
        /**
         * Set on the main thread when onStop cancels this task, so no error is shown for it.
         */
        private boolean mStopped = false;
        //endregion

        //region Lifecycle
        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... argVoid) {
            try {
                // Runs on a background thread; success is decided later by whether the service's
                // error message is empty.
                mWebService.login(getActivity(), mUserRegistration.getEmail(), mPassword);
            } catch (RentCafeResidentException e) {
                // cancel(true) sends the task to onCancelled instead of onPostExecute; there this
                // message is shown, because the error code is not a certificate error.
                mWebService.setErrorMessage(e.getMessage());
                this.cancel(true);
            } catch (RentCafeCertificateException e) {
                // Records the certificate error code so onCancelled offers the certificate dialog
                // with a retry.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            } catch (Exception e) {
                // Any other failure is logged and also ends in onCancelled with the system login
                // error.
                Common.logException(e);
                this.cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Does nothing once the fragment has left its activity, since the code below needs
                // resources and a fragment manager.
                if (!isAdded()) {
                    return;
                }

                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // An empty error message means the login succeeded.
                if (mWebService.getErrorMessage().length() == 0) {
                    // Before the registration is passed on, the first name is cleared, the
                    // confirmed password stored and the existing-profile flag set.
                    mUserRegistration.setFirstName("");
                    mUserRegistration.setPassword(mPassword);
                    mUserRegistration.setHasExistingProfile(true);

                    // The country picks the next screen: US, CANADA or MEXICO push
                    // RegistrationOptionsFragment so the user can choose a path; any other country
                    // goes straight to RegistrationDetailsFragment.
                    Common.WebServiceServerCountry serverCountry = Common.getCountry(getActivity());

                    if (serverCountry == Common.WebServiceServerCountry.US ||
                        serverCountry == Common.WebServiceServerCountry.CANADA ||
                        serverCountry == Common.WebServiceServerCountry.MEXICO) {
                        RegistrationOptionsFragment registrationOptionsFragment = RegistrationOptionsFragment.newInstance(mUserRegistration);
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.container_activity_registration, registrationOptionsFragment, RegistrationOptionsFragment.FRAGMENT_NAME);
                        transaction.addToBackStack(RegistrationOptionsFragment.FRAGMENT_NAME);
                        transaction.commit();
                    } else {
                        RegistrationDetailsFragment registrationFragment = RegistrationDetailsFragment.newInstance(mUserRegistration);
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.container_activity_registration, registrationFragment, "registration_details");
                        transaction.addToBackStack("registration_details");
                        transaction.commit();
                    }
                } else {
                    if (getActivity() != null) {
                        // Shows the service's message in an information dialog and leaves the user
                        // on this screen to try again.
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                    }
                }
            } catch (Exception e) {
                // Any failure while handling the result is logged and reported with a general
                // error snackbar, itself guarded so a second failure is only logged.
                Common.logException(e);
                try {
                    if (getView() != null && isAdded()) {
                        Snackbar mMessage = Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG);
                        mMessage.show();
                    }
                } catch (Exception mEx) {
                    Common.logException(mEx);
                }
            }
        }

        @Override
        protected void onCancelled() {
            try {

                // Dismissed before the attachment check so the dialog is closed even when the
                // fragment has already left, for example after onStop cancelled the task.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                if (mStopped || getView() == null || !isAdded()) {
                    return;
                }

                // The retry builds a fresh task, because an AsyncTask runs only once, and stores
                // it in mLoginTask so onStop and the next click still cancel it; it runs on the
                // thread-pool executor.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mLoginTask = new LoginTask();
                        mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else {
                    // Any cancellation other than a certificate error, including one from a second
                    // click, shows the stored message, or else the system login error.
                    Common.showErrorMessage(getActivity(), mWebService.getErrorMessage().length() > 0 ? mWebService.getErrorMessage() : getString(R.string.system_login_error));
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
        //endregion
    }
    //endregion
}
