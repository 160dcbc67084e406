/*
 * Collects the user's email during registration and looks up the matching account on the server
 * before moving on. The TextWatcher keeps mEmail in sync with the field, and
 * shouldEnableNextButton both dims the Next button and guards its click. A valid Next tap starts
 * GetUserNameWithEmailTask, whose onPostExecute rejects admin accounts or fills mUserRegistration
 * and replaces the registration container with the next screen on the back stack. The screen
 * chosen depends on whether the user has a profile, the property's MFA flag and the server
 * country. onStop cancels a running lookup and marks it stopped, and onStart then runs a fresh
 * task. The close menu item asks for confirmation before finishing RegistrationActivity.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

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
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.RegistrationAccountUserNameGetWs;

/**
 * Fragment for Email entry
 */
public class RegistrationEmailFragment extends Fragment {

    /**
     * Argument key shared by newInstance and onCreate; package-private, unlike the FRAGMENT_NAME
     * tag.
     */
    static final String BUNDLE_USER_REGISTRATION = "user_registration";
    public static final String FRAGMENT_NAME = "registration_email";

    /**
     * Registration state handed in by the previous step; onPostExecute fills in name, email,
     * password and profile flag and passes this same object to the next fragment's newInstance.
     */
    private UserRegistration mUserRegistration;
    /**
     * Latest text of the email field, replaced on every edit by the TextWatcher; it stays null
     * until the first edit and is read both for validation and by the background lookup.
     */
    private String mEmail;

    /**
     * AsyncTask for calling web service to get user name via email
     */
    private GetUserNameWithEmailTask mGetUserNameWithEmailTask;

    public RegistrationEmailFragment() {
        // Required empty public constructor
    }

    /**
     * The registration is stored as a Serializable argument so it survives recreation through the
     * empty constructor.
     */
    public static RegistrationEmailFragment newInstance(UserRegistration userRegistration) {
        RegistrationEmailFragment fragment = new RegistrationEmailFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_USER_REGISTRATION, userRegistration);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set flag to include menu items
        setHasOptionsMenu(true);

        // Get user registration details from argument
        if (getArguments() != null) {
            mUserRegistration = (UserRegistration) getArguments().getSerializable(BUNDLE_USER_REGISTRATION);
        }

        // Missing arguments or a null value fall back to an empty registration so later calls on
        // it need no null checks.
        if (null == mUserRegistration) {
            mUserRegistration = new UserRegistration();
        }

        // Set step index
        if (getActivity() instanceof RegistrationActivity) {
            // The step view can be absent, so it is checked before index 1 is selected on it.
            if (null != ((RegistrationActivity) getActivity()).getStepView()) {
                ((RegistrationActivity) getActivity()).getStepView().setSelectedIndex(1);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_registration_email, container, false);
        // Set email description text
        ((TextView) fragmentView.findViewById(R.id.lbl_fragment_registration_email_desc)).setText(getString(R.string.registration_email_description_sfh));

        // Bind email edittext with listener when "Done" is clicked
        TextInputEditText emailText = fragmentView.findViewById(R.id.txt_fragment_registration_email);

        // The Done key only refreshes the Next button and hides the keyboard; it does not start
        // the lookup.
        emailText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButtonState();

                    Common.hideSoftKeyboard(getActivity());
                }

                // Returning false leaves the action to the editor's default handling as well.
                return false;
            }
        });

        emailText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeping mEmail current here means validation and the lookup never read the
                // EditText directly.
                mEmail = s.toString();

                updateNextButtonState();
            }
        });

        // Set the button color based on color scheme
        View nextButton = fragmentView.findViewById(R.id.btn_fragment_registration_email_next);

            /* Default colors  */
        nextButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), android.graphics.PorterDuff.Mode.SRC_IN);

        /* Button listeners  */
            /* Next */
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.hideSoftKeyboard(getActivity());

                // The button is only dimmed through alpha, never disabled, so this check is what
                // stops an invalid email from being looked up.
                if (shouldEnableNextButton()) {
                    try {
                        // Cancel task if still running
                        if (null != mGetUserNameWithEmailTask) {
                            // Any earlier lookup is cancelled first so the field only ever holds
                            // the newest task, which is the one onStop will stop.
                            mGetUserNameWithEmailTask.cancel(true);
                        }

                        // Start user name lookup task
                        mGetUserNameWithEmailTask = new GetUserNameWithEmailTask();
                        // A new task is needed for every run because an AsyncTask instance can
                        // only be executed once; its constructor builds the progress dialog, so
                        // this must run while attached.
                        mGetUserNameWithEmailTask.execute();
                    } catch (Exception e) {
                        Common.logException(e);
                    }
                }
            }
        });

        // QA only
        if (Common.IS_QA) {
            emailText.setContentDescription(getString(R.string.acc_id_registration_email));

            nextButton.setContentDescription(getString(R.string.acc_id_registration_email_next));
        }

        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.hideSoftKeyboard(getActivity());

        Common.logAnalyticContentView(getActivity(),
                this.getClass().getSimpleName(), Common.AnalyticsContentType.Registration.name());

        // The view exists by now, so this sets the initial button alpha from whatever mEmail
        // holds, dimmed for the initial null.
        updateNextButtonState();
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.hideSoftKeyboard(getActivity());

        // Set the keyboard to adjust resize so the layout can adjust
        if (getActivity() != null) {
            // ADJUST_RESIZE shrinks the layout above the keyboard so the field and Next button
            // stay visible, and STATE_VISIBLE asks for the keyboard when the window gains focus.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        // The cast assumes an AppCompatActivity host; the null check covers themes without an
        // action bar.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (null != actionBar) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_clickable)));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Passing null restores the theme's default up indicator, which another screen may
            // have replaced.
            actionBar.setHomeAsUpIndicator(null);

            actionBar.setTitle(getString(R.string.registration));
        }

        // Status bar color
        Window window = getActivity().getWindow();

        // setStatusBarColor only takes effect when the window draws its own system bar
        // backgrounds, so this flag must be added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    @Override
    public void onStart() {
        super.onStart();
        // A lookup that onStop cancelled is started again when the screen is shown again.
        if (null != mGetUserNameWithEmailTask && mGetUserNameWithEmailTask.mStopped) {
            // Replaces the stopped task with a new instance because a cancelled AsyncTask cannot
            // be executed again; the new one starts with mStopped false.
            mGetUserNameWithEmailTask = new GetUserNameWithEmailTask();
            mGetUserNameWithEmailTask.execute();
        }
    }

    @Override
    public void onStop() {
        try {
            // Cancel registration service call if still running, and mark it for onStart
            if (null != mGetUserNameWithEmailTask) {
                // Computed before cancel(true), because cancelling makes isCancelled() true. A
                // task still pending or running gives true, while a finished one or one that
                // cancelled itself after an error gives false and is not restarted by onStart.
                mGetUserNameWithEmailTask.mStopped = mGetUserNameWithEmailTask.getStatus() != AsyncTask.Status.FINISHED && !mGetUserNameWithEmailTask.isCancelled();
                // Cancelling sends the task to onCancelled instead of onPostExecute, where
                // mStopped keeps it from showing an error while the screen is hidden.
                mGetUserNameWithEmailTask.cancel(true);
            }
        } catch (Exception e) {
            Common.logException(e);
        }

        // super.onStop runs after the cancellation so the task is stopped before the fragment
        // finishes stopping.
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the close item; onPrepareOptionsMenu then decides which items stay visible.
        inflater.inflate(R.menu.close, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Find menu item with ID action_search
        for (int i = 0; i < menu.size(); i++) {
            // Each item falls into one of three cases: search is hidden and collapsed, close is
            // shown, and all other items are hidden.
            if (menu.getItem(i).getItemId() == R.id.action_search) {
                // findItem returns the same item as getItem(i) here, since the ID was just
                // matched.
                MenuItem mSearchItem = menu.findItem(R.id.action_search);
                if (mSearchItem != null) {
                    mSearchItem.setVisible(false);

                    // Collapse it
                    mSearchItem.collapseActionView();
                    // Hide search view
                    SearchView searchView =
                            (SearchView) MenuItemCompat.getActionView(mSearchItem);

                    if (searchView != null) {
                        searchView.setVisibility(View.GONE);
                    }
                }
            } else if (menu.getItem(i).getItemId() == R.id.action_close) {
                // Close stays visible as the way to abandon registration from this step.
                menu.getItem(i).setVisible(true);
            } else {
                menu.getItem(i).setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // Close asks for confirmation instead of leaving at once; the item is consumed by
        // returning true.
        if (id == R.id.action_close) {
            confirmCancelRegistration();
            return true;
        } else {
            // Other items, such as the up button, go to the default Fragment handling.
            return super.onOptionsItemSelected(item);
        }
    }

    private boolean shouldEnableNextButton() {
        // Email validity is the only rule for moving on; Formatter.isValidEmail decides it for
        // both the alpha and the click guard.
        return Formatter.isValidEmail(mEmail);
    }

    private void updateNextButtonState() {
        if (null != getView()) {
            // Full opacity for a valid email and half for an invalid one; this is visual only,
            // clicks still reach the listener.
            getView().findViewById(R.id.btn_fragment_registration_email_next).setAlpha(shouldEnableNextButton() ? 1.0f : 0.5f);
        }
    }

    /**
     * Ask user to confirm, call back will close registration
     */
    private void confirmCancelRegistration() {
        // The keyboard is hidden so it does not sit over the warning dialog.
        Common.hideSoftKeyboard(getActivity());

        // Build msg to show
        String title = "";

        // Get text to use for message body
        String message;

        message = getString(R.string.registration_cancel);

        // OK ends the registration through finishRegistration; Cancel just dismisses the dialog
        // and leaves the user on this step.
        Common.createWarningDialog(getActivity(), title, message,
                getString(android.R.string.ok), getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishRegistration();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        /* Do NOTHING  */
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Finish registration screen
     */
    private void finishRegistration() {
        // If parent activity is registration close it
        if (null != getActivity()
                && !getActivity().isFinishing()
                && getActivity() instanceof RegistrationActivity) {

            // Only a live RegistrationActivity host is finished; in any other host, or while
            // already finishing, nothing happens.
            getActivity().finish();
        }
    }

    /**
     * Async task for getting user account info via email address
     */
    private class GetUserNameWithEmailTask extends AsyncTask<Void, Void, Void> {

        /**
         * One web service object per task carries the email in and the name, admin flag and error
         * state out between the background and UI threads.
         */
        private final RegistrationAccountUserNameGetWs mWebService;
        private final ProgressDialog mProgressDialog;
        // Set by onStop when it cancels this running task, so no error is shown for it
        private boolean mStopped = false;

        public GetUserNameWithEmailTask() {
            mWebService = new RegistrationAccountUserNameGetWs();
            // Built on the UI thread in the constructor because the dialog needs the activity; it
            // is shown in onPreExecute and dismissed in onPostExecute or onCancelled.
            mProgressDialog = new ProgressDialog(getActivity());
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.loading));
            // Not cancelable, so the user cannot interact with the screen while the lookup runs.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // mEmail is read on the background thread when the call starts, not copied when
                // Next was tapped.
                mWebService.setEmail(mEmail);

                // Call webservice
                mWebService.getAccountUserName(getActivity(), Common.getCountry(getActivity()));
            } catch (RentCafeResidentException e) {
                // Error getting user name, save error message
                mWebService.setErrorMessage(e.getMessage());
                // Cancelling from inside doInBackground makes AsyncTask call onCancelled instead
                // of onPostExecute, and that is where the saved message is shown.
                cancel(true);
            } catch (RentCafeCertificateException e) {
                // Ask to trust certificate
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                // The certificate error code makes onCancelled offer the trust dialog instead of a
                // plain error.
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                // No message is saved for other exceptions, so onCancelled shows the general error
                // text.
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Dismiss progress dialog
                if (null != mProgressDialog) {
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }

                // An empty error message after the call is treated as success; a non-empty one
                // falls to the snackbar branch below.
                if (mWebService.getErrorMessage().length() == 0) {

                    // Check if this is an admin user, can't be used for app
                    if (mWebService.isAdminUser()) {
                        // Show message
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            // The dialog is only shown while the activity is alive and not
                            // finishing.
                            Common.createInformationDialog(getActivity(), "",
                                    getString(R.string.registration_email_admin_error));
                        }

                        // Clear email txt
                        mEmail = "";
                        updateNextButtonState();
                        // Clear edit txt
                        if (null != getView()) {
                            EditText emailEditText = getView().findViewById(R.id.txt_fragment_registration_email);
                            // Clearing the field also fires the TextWatcher, which sets mEmail to
                            // "" again and refreshes the button.
                            emailEditText.setText("");
                        }
                    } else {
                        // Non admin user, check if user has existing profile
                        if (!mWebService.getUserFirstName().isEmpty()) {
                            // Set first name, email and password details for registration
                            mUserRegistration.setFirstName(mWebService.getUserFirstName());
                            // A non-empty first name from the server is what marks an existing
                            // profile; its email is kept and any typed password cleared.
                            mUserRegistration.setEmail(mEmail);
                            mUserRegistration.setPassword("");
                            // Set flag indicating user has existing profile
                            mUserRegistration.setHasExistingProfile(true);

                            // Navigation is skipped if the task was cancelled or the fragment is
                            // detached, because the fragment manager is not usable then.
                            if (!isCancelled() && isAdded()) {
                                if (mUserRegistration.getProperty().isMFAEnabled()) {
                                    // Only US, Canada and Mexico go to the registration options screen
                                    Common.WebServiceServerCountry country = Common.getCountry(getActivity());
                                    // The country comes from Common.getCountry, the same value
                                    // passed to the lookup; US, Canada and Mexico lead to the
                                    // options screen and every other country to the details
                                    // screen.
                                    if (country == Common.WebServiceServerCountry.US
                                            || country == Common.WebServiceServerCountry.CANADA
                                            || country == Common.WebServiceServerCountry.MEXICO) {
                                        // Go to Registration Options Screen
                                        RegistrationOptionsFragment newFragment = RegistrationOptionsFragment
                                                .newInstance(mUserRegistration);
                                        // Each navigation branch replaces the same container and
                                        // adds to the back stack, so Back returns to this email
                                        // step.
                                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                        transaction.replace(R.id.container_activity_registration,
                                                newFragment, "registration_options");

                                        // Add to back stack so user can undo
                                        transaction.addToBackStack("registration_options");

                                        // Commit the transaction
                                        transaction.commit();
                                    } else {
                                        // Go to Registration Details Screen
                                        RegistrationDetailsFragment newFragment = RegistrationDetailsFragment
                                                .newInstance(mUserRegistration);
                                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                        // Tag and back-stack name are both "registration_details".
                                        transaction.replace(R.id.container_activity_registration,
                                                newFragment, "registration_details");

                                        // Add to back stack so user can undo
                                        transaction.addToBackStack("registration_details");

                                        // Commit the transaction
                                        transaction.commit();
                                    }
                                } else {
                                    // Go to Password screen
                                    RegistrationPasswordFragment newFragment = RegistrationPasswordFragment
                                            .newInstance(mUserRegistration);
                                    // Without MFA on the property, an existing profile goes
                                    // straight to the password screen.
                                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                    transaction.replace(R.id.container_activity_registration,
                                            newFragment, "registration_password");

                                    // Add to back stack so user can undo
                                    transaction.addToBackStack("registration_password");

                                    // Commit the transaction
                                    transaction.commit();
                                }
                            }
                        } else {
                            // User does not have existing profile
                            // Set first name, email and password details for registration
                            mUserRegistration.setFirstName("");
                            // A user without a profile gets an empty first name and password, with
                            // the typed email carried forward.
                            mUserRegistration.setEmail(mEmail);
                            mUserRegistration.setPassword("");
                            // Set flag indicating user does not have existing profile
                            mUserRegistration.setHasExistingProfile(false);

                            // Execute pending transactions before adding
                            getFragmentManager().executePendingTransactions();

                            // Checked after the pending transactions run, so a fragment removed by
                            // them does not navigate.
                            if (!isCancelled() && isAdded()) {
                                // Go to Registration Account Info Screen
                                RegistrationAccountInfoFragment newFragment = RegistrationAccountInfoFragment.newInstance(mUserRegistration);

                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                // The account-info screen is added under the
                                // "registration_details" tag, the same tag the MFA details branch
                                // uses.
                                transaction.replace(R.id.container_activity_registration,
                                        newFragment, "registration_details");

                                // Add to back stack so user can undo
                                transaction.addToBackStack("registration_details");

                                // Commit the transaction
                                transaction.commit();
                            }

                        }
                    }

                    // Runs after every success branch so the button reflects mEmail, which the
                    // admin branch has just cleared.
                    updateNextButtonState();
                } else {
                    // Show message
                    if (getView() != null) {
                        // A message set by the service without an exception is shown as a long
                        // snackbar, only while the view exists.
                        Snackbar.make(getView(), mWebService.getErrorMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                // Any failure while handling the result is logged and reported with the general
                // error message.
                Common.logException(e);

                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Dismiss progress dialog
                if (null != mProgressDialog) {
                    // The dialog is dismissed here as well because onPostExecute does not run for
                    // a cancelled task.
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }

                // A task that onStop stopped stays silent, since onStart will run a new one;
                // errors are also skipped once the view is gone or the fragment detached.
                if (!mStopped && getView() != null && isAdded()) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // If the user accepts the certificate, a fresh task is stored in the field
                        // so onStop can still cancel it, and it runs on the thread pool executor.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            // Store task so it can be cancelled in onStop
                            mGetUserNameWithEmailTask = new GetUserNameWithEmailTask();
                            mGetUserNameWithEmailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        // Show message
                        String errorMessage = mWebService.getErrorMessage();
                        // Falls back to the general error text when no message was saved, as in
                        // the generic exception path.
                        Snackbar.make(getView(), (null != errorMessage && errorMessage.length() > 0)
                                ? errorMessage : getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                    }
                }
            } catch (IllegalArgumentException ex) {
                // IllegalArgumentException is only printed here, while every other exception goes
                // to Common.logException.
                ex.printStackTrace();
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }
}
