/*
 * First step of the reset flow: collects an email address and asks the server to send a reset
 * email. Each text change stores mEmail and sets the Next button to full or half alpha depending
 * on Formatter.isValidEmail. A tap with a valid address cancels any running request and starts
 * SendForgotPasswordEmailTask on the thread pool. On success the task clears the back stack and
 * swaps in ForgotPasswordConfirmationFragment with the server's message. Failures cancel the task,
 * so onCancelled shows the error text or a certificate retry dialog. The task is also cancelled in
 * onStop.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.ProgressDialog;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ForgotPasswordSendEmailWs;

public class ForgotPasswordEmailFragment extends Fragment implements Common.OnBackClickListener {

    public static final String FRAGMENT_NAME = "forgot_password_email";
    private Button mNextButton;
    /**
     * Latest field text. The text watcher writes it on the UI thread, and the background task
     * reads it when the request is made.
     */
    private String mEmail;
    /**
     * Most recent request, kept so a new tap or onStop can cancel it before it reports back.
     */
    private SendForgotPasswordEmailTask mSendEmailTask;

    public static ForgotPasswordEmailFragment newInstance() {
        return new ForgotPasswordEmailFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgot_password_email, container, false);

        TextView label = view.findViewById(R.id.lbl_fragment_forgot_password_email);
        label.setText(getString(R.string.forgot_password_description_sfh));

        EditText email = view.findViewById(R.id.txt_fragment_forgot_password_email);
        if (Common.IS_QA)
            email.setContentDescription(getString(R.string.acc_id_forgot_password_email));

        // Returning false leaves the IME action unconsumed, so the system's default Done handling
        // still runs after the button alpha is refreshed.
        email.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateNextButtonState();
                Common.hideSoftKeyboard(getActivity());
            }

            return false;
        });

        email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mEmail = s.toString();
                updateNextButtonState();
            }
        });

        mNextButton = view.findViewById(R.id.btn_fragment_forgot_password_email_next);
        if (Common.IS_QA)
            mNextButton.setContentDescription(getString(R.string.acc_id_forgot_password_next));

        mNextButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);

        // The button is only dimmed, never disabled, so validity is checked again here. A tap with
        // an invalid address only hides the keyboard.
        mNextButton.setOnClickListener(v -> {
            Common.hideSoftKeyboard(getActivity());
            if (shouldEnableNextButton()) {
                try {
                    // A cancelled task reports through onCancelled instead of onPostExecute, so
                    // the old request can no longer take the success path.
                    if (mSendEmailTask != null)
                        mSendEmailTask.cancel(true);

                    mSendEmailTask = new SendForgotPasswordEmailTask();
                    // The thread pool executor runs this alongside other AsyncTasks instead of
                    // queueing it on the default serial executor.
                    mSendEmailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {
                    Common.logException(e);
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.ForgotPassword.name());
        // Sets the button alpha from mEmail before any text has changed.
        updateNextButtonState();
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.hideSoftKeyboard(getActivity());

        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            supportActionBar.setDisplayShowTitleEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_action_close_light);
            supportActionBar.setTitle(getString(R.string.forgot_password).toUpperCase());
        }

        Window window = getActivity().getWindow();

        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS to the window to change status bar color
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    @Override
    public void onStop() {
        // if service request task is running, cancel it
        try {
            // A cancelled request later reports through onCancelled instead of onPostExecute.
            if (mSendEmailTask != null)
                mSendEmailTask.cancel(true);
        } catch (Exception e) {
            Common.logException(e);
        }

        super.onStop();
    }

    private boolean shouldEnableNextButton() {
        return Formatter.isValidEmail(mEmail);
    }

    private void updateNextButtonState() {
        if (mNextButton != null) {
            // The null check covers calls made before onCreateView has assigned the button.
            mNextButton.setAlpha(shouldEnableNextButton() ? 1.0f : 0.5f);
        }
    }

    /**
     * Returns false, so the activity handles back normally.
     */
    @Override
    public boolean onBackClicked() {
        return false;
    }

    /**
     * Single-use request: shows a modal progress dialog and calls the web service off the UI
     * thread. It then goes to onPostExecute when the call completes, or to onCancelled when it or
     * the fragment cancelled it. Each attempt needs a new instance, because an AsyncTask runs only
     * once.
     */
    private class SendForgotPasswordEmailTask extends AsyncTask<Void, Void, Void> {

        private final ProgressDialog mProgressDialog;
        private final ForgotPasswordSendEmailWs mWebService = new ForgotPasswordSendEmailWs();

        /**
         * Must be built while the fragment is attached, since the dialog takes the activity as its
         * context.
         */
        SendForgotPasswordEmailTask() {
            mProgressDialog = new ProgressDialog(getActivity());
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.loading));
            // The user cannot dismiss the dialog during the request; it is closed in onPostExecute
            // or onCancelled.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Reads the country and mEmail on the worker thread at this moment, not at the
                // time of the tap.
                mWebService.sendForgotPasswordEmail(getActivity(), Common.getCountry(getActivity()), mEmail);
            } catch (RentCafeResidentException rre) {
                mWebService.setErrorMessage(rre.getMessage());
                // The server's message is stored before cancelling, so onCancelled can show it.
                cancel(true);
            } catch (RentCafeCertificateException rce) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                // Other failures bring no message, so onCancelled shows the general error text
                // unless the web service already holds one.
                Common.logException(e);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (getView() == null || getActivity() == null || getActivity().isFinishing())
                    return;

                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();

                // A timeout is checked first and leads to Common.timeoutLogout instead of a
                // message.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    // The analytics event needs isSuccess, but the confirmation screen below is
                    // shown whenever the error message is empty.
                    if (mWebService.isSuccess())
                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.ForgotPasswordEmailSent.name());

                    if (isAdded()) {
                        // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry.
                        // The replace below is not stacked, so the confirmation screen sits alone
                        // with an empty back stack.
                        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        ForgotPasswordConfirmationFragment fragment = ForgotPasswordConfirmationFragment.newInstance(mWebService.getMessage());

                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.container_activity_forgot_password, fragment, ForgotPasswordConfirmationFragment.FRAGMENT_NAME);
                        transaction.commit();
                    }
                } else {
                    if (getView() != null) {
                        Snackbar.make(getView(), mWebService.getErrorMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                Common.logException(e);

                if (getView() != null)
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Also runs after a cancel from onStop or a new tap, so it touches no UI once the
                // fragment is detached or has lost its view.
                if (!isAdded() || getView() == null)
                    return;

                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    // certificate is invalid; let the user decide whether to retry
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        // The retry stores the fresh task in mSendEmailTask, so onStop and later
                        // taps can still cancel it.
                        mSendEmailTask = new SendForgotPasswordEmailTask();
                        mSendEmailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else {
                    // A message taken from the caught exception is shown as is, and an empty one
                    // becomes err_msg_general.
                    String message = mWebService.getErrorMessage().length() > 0 ? mWebService.getErrorMessage() : getString(R.string.err_msg_general);
                    Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }
}
