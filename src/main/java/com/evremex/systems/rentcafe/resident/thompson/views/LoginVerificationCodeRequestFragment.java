/*
 * Collects a phone number, checks it has enough digits for the user's country, and sends it to a
 * web service that requests a login verification code. The request runs on a background AsyncTask.
 * The task disables the send button and shows the progress bar while it runs. Failures are
 * recorded on the task's web service object and finish through onCancelled; success finishes
 * through onPostExecute, which pushes the verify screen with the same number. The
 * mSendVerificationCodeTask field holds the latest task, which a new click or onStop cancels
 * first.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.webservices.LoginVerificationCodeGetWs;

public class LoginVerificationCodeRequestFragment extends Fragment {

    public static final String FRAGMENT_NAME = "login_verification_code_request";

    private TextInputLayout mPhoneNumberLayout;
    private View mProgressBar, mRequestCodeLabel, mRequestCodeButton;
    /**
     * The latest request task. The click handler replaces it after cancelling the old one, onStop
     * cancels it, and the certificate retry in onCancelled replaces it again.
     */
    private GetVerificationCodeTask mSendVerificationCodeTask;

    public static LoginVerificationCodeRequestFragment newInstance() {
        return new LoginVerificationCodeRequestFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_verification_code_request, container, false);

        ((ImageView) view.findViewById(R.id.img_fragment_login_verification_code_request_background)).setImageDrawable(ColorManager.getInstance().getDrawable(getContext(), R.drawable.img_background));
        ImageView logoView = view.findViewById(R.id.img_fragment_login_verification_code_request_logo);
        logoView.setImageDrawable(ColorManager.getInstance().getDrawable(getContext(), R.drawable.ic_logo));

        // UI Controls
        mPhoneNumberLayout = view.findViewById(R.id.input_fragment_login_verification_code_request_phone_number);
        // The error area stays hidden until a length check fails.
        mPhoneNumberLayout.setErrorEnabled(false);
        TextInputEditText phoneNumberInput = view.findViewById(R.id.txt_fragment_login_verification_code_request_phone_number);
        // The watcher inserts formatting characters as the user types, which is why the click
        // handler strips every non-digit before checking the length.
        phoneNumberInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        mProgressBar = view.findViewById(R.id.progressbar_fragment_login_verification_code_request_send_code);
        mRequestCodeLabel = view.findViewById(R.id.lbl_fragment_login_verification_code_request_send_code);
        mRequestCodeButton = view.findViewById(R.id.btn_fragment_login_verification_code_request_send_code);
        // mutate() gives this button its own drawable state, so tinting its background does not
        // tint other views that share the same drawable.
        mRequestCodeButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        mRequestCodeButton.setOnClickListener(v -> {
            Common.hideSoftKeyboard(getActivity());
            // Starts empty, so a null field still reaches the length checks. Example: "(555)
            // 123-4567" becomes "5551234567", which has 10 digits and passes the US/Canada check.
            String phoneNumber = "";
            if (phoneNumberInput != null && phoneNumberInput.getText() != null) {
                phoneNumber = phoneNumberInput.getText().toString();
                if (phoneNumber != null && phoneNumber.length() > 0)
                    phoneNumber = phoneNumber.replaceAll("[^\\d]", "");
            }

            // Only US, CANADA and UK are checked. For any other country the switch falls through
            // with no length check, so even an empty number goes on to the task.
            switch (Common.getCountry(getActivity())) {
                case US:
                case CANADA:

                    // Checking for at least 10 digits
                    if (phoneNumber.length() < 10) {
                        // Returning here sends no request and leaves any running task untouched.
                        phoneNumberInput.setHintTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.tertiary));
                        mPhoneNumberLayout.setErrorEnabled(true);
                        mPhoneNumberLayout.setError(getString(R.string.login_invalid_phone_number));
                        return;
                    }
                    break;

                case UK:

                    // Checking for at least 7 digits
                    if (phoneNumber.length() < 7) {
                        phoneNumberInput.setHintTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.tertiary));
                        mPhoneNumberLayout.setErrorEnabled(true);
                        mPhoneNumberLayout.setError(getString(R.string.login_invalid_phone_number));
                        return;
                    }
                    break;
            }

            try {
                // Cancelling the running task means it finishes through onCancelled rather than
                // onPostExecute. So only the newest request can push the verify screen, but the
                // old task's onCancelled still clears preferences.
                if (mSendVerificationCodeTask != null)
                    mSendVerificationCodeTask.cancel(true);

                mSendVerificationCodeTask = new GetVerificationCodeTask(phoneNumber);
                // THREAD_POOL_EXECUTOR runs the task in parallel instead of queueing it behind
                // other AsyncTasks on the default serial executor.
                mSendVerificationCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception ex) {
                Common.logException(ex);
            }
        });

        String loginWithEntirePasswordString = getString(R.string.login_email_password);
        String loginWithString = getString(R.string.login_with, loginWithEntirePasswordString);

        Spannable spanString = new SpannableString(loginWithString);
        // Locates the inserted phrase so it can be styled apart from the text before it. Example:
        // if the phrase starts at index 11, gray covers 0–9 (the end index 10 is exclusive), and
        // white at 1.2x size covers 11 to the end. An index of -1, 0 or 1 skips all styling.
        int startEmailPasswordIndex = loginWithString.indexOf(loginWithEntirePasswordString);
        if (startEmailPasswordIndex > 1) {
            spanString.setSpan(new ForegroundColorSpan(ColorManager.getInstance().getColor(getActivity(), R.color.gray)), 0, startEmailPasswordIndex - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanString.setSpan(new ForegroundColorSpan(Color.WHITE), startEmailPasswordIndex, loginWithString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanString.setSpan(new RelativeSizeSpan(1.2f), startEmailPasswordIndex, loginWithString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        TextView loginWithEmailPasswordView = view.findViewById(R.id.btn_fragment_login_verification_code_request_login_with_email_password);
        loginWithEmailPasswordView.setText(spanString);
        loginWithEmailPasswordView.setOnClickListener(v -> {
            Common.hideSoftKeyboard(getActivity());

            if (getActivity() != null && !getActivity().isFinishing()) {
                try {
                    Common.hideSoftKeyboard(getActivity());
                    // getFragmentManager() is null when the fragment is not attached.
                    if (getFragmentManager() != null) {
                        // Back to the email/password screen this one was opened from.
                        getFragmentManager().popBackStackImmediate();
                    }
                } catch (Throwable ex) {
                    Common.logException(ex);
                }
            }
        });

        // Content descriptions are set only when Common.IS_QA is true.
        if (Common.IS_QA) {
            logoView.setContentDescription(getString(R.string.img_description_activity_login_logo));
            mPhoneNumberLayout.setContentDescription(getString(R.string.acc_id_login_phone));
            mRequestCodeButton.setContentDescription(getString(R.string.acc_id_login_verification_send));
            loginWithEmailPasswordView.setContentDescription(getString(R.string.acc_id_login_sign_in));
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.SignIn.name());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && !getActivity().isFinishing()) {
            // The cast requires the host activity to be an AppCompatActivity. The title is hidden
            // and the up arrow shown each time the screen resumes.
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle("");
            }
        }
    }

    @Override
    public void onStop() {
        try {
            // Cancelling a task that is still running stops a late response from pushing the
            // verify screen after the screen has stopped. The cancelled task then runs
            // onCancelled.
            if (mSendVerificationCodeTask != null) mSendVerificationCodeTask.cancel(true);
        } catch (Exception e) {
            Common.logException(e);
        }

        super.onStop();
    }

    /**
     * Runs the request in three steps. onPreExecute locks the UI, and doInBackground makes the
     * call. On failure, doInBackground records a message or error code on mWebService and cancels
     * itself, so the outcome is handled in onCancelled instead of onPostExecute.
     */
    private class GetVerificationCodeTask extends AsyncTask<Void, Void, Void> {

        private final String mPhoneNumber;
        /**
         * Carries the error message and error code from the background thread to the UI-thread
         * callbacks.
         */
        private final LoginVerificationCodeGetWs mWebService = new LoginVerificationCodeGetWs();

        GetVerificationCodeTask(final String phoneNumber) {
            mPhoneNumber = phoneNumber;
        }

        @Override
        protected void onPreExecute() {
            try {
                // A null view means the fragment's layout is gone, so there are no controls to
                // update.
                if (getView() != null) {
                    if (mRequestCodeButton != null) {
                        mRequestCodeButton.setAlpha(0.5f);
                        mRequestCodeButton.setClickable(false);
                    }
                    if (mRequestCodeLabel != null)
                        mRequestCodeLabel.setVisibility(View.GONE);
                    if (mProgressBar != null)
                        mProgressBar.setVisibility(View.VISIBLE);

                    if (mPhoneNumberLayout != null) {
                        // Clears a validation error left from an earlier failed attempt.
                        mPhoneNumberLayout.setError("");
                        mPhoneNumberLayout.setErrorEnabled(false);
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // An empty number skips the call; this can happen for countries that get no length
                // check.
                if (mPhoneNumber != null && mPhoneNumber.length() > 0)
                    mWebService.getVerificationCode(LoginVerificationCodeRequestFragment.this.getActivity(), mPhoneNumber);
            } catch (RentCafeResidentException resEx) {
                mWebService.setErrorMessage(resEx.getMessage());
                // Cancelling from inside doInBackground makes AsyncTask call onCancelled instead
                // of onPostExecute.
                cancel(true);
            } catch (RentCafeCertificateException certEx) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                // getString needs an attached fragment. When detached, no message is set here, but
                // the exception is still logged and the task cancelled.
                if (isAdded())
                    mWebService.setErrorMessage(getString(R.string.err_msg_general_try_again));

                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {

            try {
                // Returns before restoring the controls, because there is no view to update.
                if (getView() == null)
                    return;

                if (mRequestCodeButton != null) {
                    mRequestCodeButton.setAlpha(1.0f);
                    mRequestCodeButton.setClickable(true);
                }
                if (mRequestCodeLabel != null)
                    mRequestCodeLabel.setVisibility(View.VISIBLE);
                if (mProgressBar != null)
                    mProgressBar.setVisibility(View.GONE);

                // An empty error message counts as success. The screen moves on only if the task
                // was not cancelled and the activity is alive.
                if (mWebService.getErrorMessage().length() == 0) {
                    if (!isCancelled() && isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                        Common.logAnalyticCustom(LoginVerificationCodeRequestFragment.this.getActivity(), Common.AnalyticsEvent.SignInVerificationCodeRequested.name());

                        FragmentManager manager = LoginVerificationCodeRequestFragment.this.getActivity().getSupportFragmentManager();
                        FragmentTransaction transaction = manager.beginTransaction();

                        // add() rather than replace() keeps this fragment under the verify screen.
                        // The back stack entry lets Back return here.
                        transaction.add(R.id.container_activity_login, LoginVerificationCodeVerifyFragment.newInstance(mPhoneNumber), "login_verification_code_verify");
                        transaction.addToBackStack("login_verification_code_verify");
                        transaction.commit();
                    }
                } else {
                    // Shows the failure message in an information dialog with an empty title.
                    if (getActivity() != null && !getActivity().isFinishing())
                        Common.createInformationDialog(LoginVerificationCodeRequestFragment.this.getActivity(), "", mWebService.getErrorMessage());
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Runs on every cancellation before the view check. That includes cancellations
                // from a new click or from onStop, not only failures.
                Common.clearPreferences(getActivity());

                if (getView() == null)
                    return;

                // On a certificate error the button stays disabled and the progress bar stays
                // visible. The dialog's callback starts a new task with the same number and stores
                // it in the field. Any other cancellation restores the controls and shows the
                // error message if there is one.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(LoginVerificationCodeRequestFragment.this.getActivity(), () -> {
                        mSendVerificationCodeTask = new GetVerificationCodeTask(mPhoneNumber);
                        mSendVerificationCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else {
                    if (mRequestCodeButton != null) {
                        mRequestCodeButton.setAlpha(1.0f);
                        mRequestCodeButton.setClickable(true);
                    }
                    if (mRequestCodeLabel != null)
                        mRequestCodeLabel.setVisibility(View.VISIBLE);
                    if (mProgressBar != null)
                        mProgressBar.setVisibility(View.GONE);

                    if (getActivity() != null && !getActivity().isFinishing() && mWebService.getErrorMessage() != null && mWebService.getErrorMessage().length() > 0)
                        Common.showErrorMessage(getActivity(), mWebService.getErrorMessage());
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }
}
