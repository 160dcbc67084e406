/*
 * Collects a new password and its confirmation for the password-reset flow, then sends that
 * password with a reset key taken from the fragment's arguments to the server on a background
 * task. Two text watchers copy each field's text into mPassword and mConfirmPassword and tint
 * whichever field is being edited. The save button compares those copies and checks strength with
 * Formatter.isValidPassword, and only when both pass does it start SaveNewPasswordTask. The task
 * runs the web call on a worker thread and records errors on its web service object. On success it
 * clears stored login data and opens LoginActivity with auto-login extras, while mProgressDialog
 * is shared between the task and onDestroy.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ForgotPasswordSaveNewPasswordWs;

/**
 * This fragment is a step of the 'Forgot Password' functionality.  It allows the user to type in a new
 * password.
 */
public class ForgotPasswordNewPasswordFragment
    extends Fragment
    implements Common.OnBackClickListener
{
    public static final String FRAGMENT_NAME = "user_forgot_password_new_password";

    /**
     * Arguments key under which newInstance stores the reset key and onCreate reads it back.
     */
    private static final String BUNDLE_RESET_KEY = "user_forgot_password_reset_key";

    /**
     * Identifies the reset request to the server; it is an empty string rather than null after
     * onCreate, and an empty key makes the task cancel itself in onPreExecute.
     */
    private String mResetKey;
    /**
     * Latest text of each field, copied by the text watchers; the save button and the background
     * task read these copies instead of the EditTexts.
     */
    private String mPassword;
    private String mConfirmPassword;

    /**
     * Created only in the task's onPreExecute, so it stays null until the first save; both the
     * task and onDestroy dismiss it if it is still showing.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Puts the key in the arguments bundle rather than a constructor parameter, so the key is
     * still there when the system recreates the fragment through its no-argument constructor.
     */
    public static ForgotPasswordNewPasswordFragment newInstance(String resetKey)
    {
        ForgotPasswordNewPasswordFragment fragment = new ForgotPasswordNewPasswordFragment();
        Bundle arguments = new Bundle();

        arguments.putString(BUNDLE_RESET_KEY, resetKey);
        fragment.setArguments(arguments);
        return fragment;
    }

    public ForgotPasswordNewPasswordFragment()
    {
        // All three strings start empty so that compareTo on save and the length check in the task
        // never see null, even when nothing has been typed.
        mResetKey = "";
        mPassword = "";
        mConfirmPassword = "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            if (getArguments().containsKey(BUNDLE_RESET_KEY))
            {
                mResetKey = getArguments().getString(BUNDLE_RESET_KEY);
            }
        }

        // Bundle.getString returns null when the key was stored with a null value, so this falls
        // back to the empty string.
        if (mResetKey == null)
        {
            mResetKey = "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View layout = inflater.inflate(R.layout.fragment_forgot_password_new_password, container, false);

        final EditText mPasswordEditText = layout.findViewById(R.id.txt_fragment_forgot_password_new_password);
        final EditText mConfirmPasswordEditText = layout.findViewById(
            R.id.txt_fragment_forgot_password_confirm_new_password);

        // Keeps the normal font on both fields while PasswordTransformationMethod masks the typed
        // characters.
        mPasswordEditText.setTypeface(Typeface.DEFAULT);
        mPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
        mConfirmPasswordEditText.setTypeface(Typeface.DEFAULT);
        mConfirmPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());

        // The Next action moves focus to the confirmation field by hand; returning true consumes
        // it, and any other action returns false so default handling still applies.
        mPasswordEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT)
            {
                // Remove focus from the edit text
                mPasswordEditText.clearFocus();
                mConfirmPasswordEditText.requestFocus();
                return true;
            }
            return false;
        });
        mPasswordEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Every edit tints this field green and the other one dark gray, which also
                // replaces any orange error tint left by a failed save.
                mPassword = s.toString();

                mPasswordEditText.getBackground().setColorFilter(
                    ColorManager.getInstance().getColor(getActivity(),
                        R.color.green), PorterDuff.Mode.SRC_ATOP);

                mConfirmPasswordEditText.getBackground().setColorFilter(
                    ColorManager.getInstance().getColor(getActivity(),
                        R.color.gray_extra_dark), PorterDuff.Mode.SRC_ATOP);
            }
        });

        mConfirmPasswordEditText.setOnEditorActionListener((v, actionId, event) -> {
            // Done only drops focus and hides the keyboard; it does not submit, so saving still
            // needs the button.
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                // Remove focus from the edit texts
                mPasswordEditText.clearFocus();
                mConfirmPasswordEditText.clearFocus();

                Common.hideSoftKeyboard(getActivity());
                return true;
            }
            return false;
        });
        mConfirmPasswordEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Mirror of the first watcher: this field turns green and the password field turns
                // dark gray.
                mConfirmPassword = s.toString();

                mPasswordEditText.getBackground().setColorFilter(
                    ColorManager.getInstance().getColor(getActivity(),
                        R.color.gray_extra_dark), PorterDuff.Mode.SRC_ATOP);

                mConfirmPasswordEditText.getBackground().setColorFilter(
                    ColorManager.getInstance().getColor(getActivity(),
                        R.color.green), PorterDuff.Mode.SRC_ATOP);
            }
        });

        // Save button
        layout.findViewById(R.id.btn_fragment_forgot_password_new_password_save)
            .getBackground()
            .mutate()
            .setColorFilter(
                ColorManager.getInstance().getColor(
                    getActivity(),
                    R.color.secondary),
                PorterDuff.Mode.SRC_IN);
        // Checks run in order, mismatch first and strength second, so a weak and mismatched pair
        // shows only the mismatch message. For example, "Abc12345" against "Abc1234" gives a
        // nonzero compareTo, and both fields turn orange. Two empty strings match and are then
        // left to Formatter.isValidPassword.
        layout.findViewById(R.id.btn_fragment_forgot_password_new_password_save)
            .setOnClickListener(
                v -> {
                    Common.hideSoftKeyboard(getActivity());

                    if (mPassword.compareTo(mConfirmPassword) != 0)
                    {
                        mPasswordEditText.getBackground()
                            .setColorFilter(
                                ColorManager.getInstance().getColor(getActivity(),
                                    R.color.orange),
                                PorterDuff.Mode.SRC_ATOP);

                        mConfirmPasswordEditText.getBackground()
                            .setColorFilter(
                                ColorManager.getInstance().getColor(getActivity(),
                                    R.color.orange),
                                PorterDuff.Mode.SRC_ATOP);

                        Snackbar.make(layout, getString(R.string.forgot_password_dont_match), Snackbar.LENGTH_LONG).show();
                    }
                    else if (!Formatter.isValidPassword(mPassword))
                    {
                        // Change the edit text's background color to orange
                        mPasswordEditText.getBackground().setColorFilter(
                            ColorManager.getInstance().getColor(getActivity(),
                                R.color.orange), PorterDuff.Mode.SRC_ATOP);

                        mConfirmPasswordEditText.getBackground().setColorFilter(
                            ColorManager.getInstance().getColor(getActivity(),
                                R.color.orange), PorterDuff.Mode.SRC_ATOP);

                        Snackbar.make(layout, getString(R.string.forgot_password_weak), Snackbar.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Valid input resets both tints to gray, then starts a new task on the
                        // thread-pool executor rather than AsyncTask's default serial one; the
                        // non-cancelable progress dialog it shows covers the screen while the call
                        // runs.
                        mPasswordEditText.getBackground().setColorFilter(
                            ColorManager.getInstance().getColor(getActivity(),
                                R.color.gray_extra_dark), PorterDuff.Mode.SRC_ATOP);

                        mConfirmPasswordEditText.getBackground().setColorFilter(
                            ColorManager.getInstance().getColor(getActivity(),
                                R.color.gray_extra_dark), PorterDuff.Mode.SRC_ATOP);

                        // Save the password to the server and finish the process
                        new SaveNewPasswordTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            );

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Logs a screen view under the class's simple name with the ForgotPassword content type.
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.ForgotPassword.name());
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Hide the soft keyboard
        Common.hideSoftKeyboard(getActivity());

        // The cast requires an AppCompatActivity host; the title is set only when that host has an
        // action bar.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(getString(R.string.forgot_password_change_password));
        }
    }

    @Override
    public void onDestroy()
    {
        // Dismisses the dialog here so that it does not outlive the fragment whose task created
        // it.
        if (mProgressDialog != null && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public boolean onBackClicked()
    {
        // Returns false on every call, so this fragment never itself reports a back press as
        // handled or allowed.
        return false;
    }

    /**
     * This is a background task that sends the new password to the server.  If the save was successful, the login
     * screen is opened to sign in with the new password.
     */
    private class SaveNewPasswordTask
        extends AsyncTask<Void, Void, Void>
    {
        /**
         * Carries results and error state from doInBackground to onPostExecute: saveNewPassword
         * fills it on the worker thread, and the getters read it on the main thread.
         */
        private final ForgotPasswordSaveNewPasswordWs mWebService;

        SaveNewPasswordTask()
        {
            mWebService = new ForgotPasswordSaveNewPasswordWs();
        }

        @Override
        protected void onPreExecute()
        {
            // The rest of this method still runs after cancel(true) and shows the dialog; the task
            // then ends through onCancelled, which dismisses it and shows the general error.
            if (mResetKey == null || mResetKey.length() == 0)
            {
                cancel(true);
            }

            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                mWebService.saveNewPassword(getActivity(), mResetKey, mPassword);
            }
            catch (RentCafeResidentException ex)
            {
                // Every catch here calls cancel(true), and a cancelled AsyncTask gets onCancelled
                // instead of onPostExecute. Each failure in this method therefore ends in the
                // general error snackbar rather than in the branches of onPostExecute.
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            }
            catch (RentCafeCertificateException ex)
            {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            }
            catch (Exception ex)
            {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void results)
        {
            try
            {
                // The activity may be gone or finishing by the time the network call returns, and
                // getActivity() would then be null or unusable for dialogs and intents.
                if (getActivity() == null || getActivity().isFinishing())
                {
                    return;
                }

                if (mProgressDialog != null && mProgressDialog.isShowing())
                {
                    mProgressDialog.dismiss();
                }

                // The timeout is checked first and logs the user out. An empty error message means
                // the server answered, and isSuccessful then picks between the login screen and
                // the server's own message.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                {
                    Common.timeoutLogout(getActivity());
                }
                else if (mWebService.getErrorMessage().length() == 0)
                {
                    if (mWebService.isSuccessful())
                    {
                        Common.logAnalyticCustom(getActivity(),
                            Common.AnalyticsEvent.ForgotPasswordPasswordUpdated.name());

                        // Remove the stored login data (if any)
                        Common.clearPreferences(getActivity());
                        // After clearPreferences, the username and token are blanked and
                        // remember-me is turned off, so no saved credentials are left to fill in
                        // the old password.
                        SharedPreferences pref = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString(getString(R.string.pref_key_username), "");
                        editor.putString(getString(R.string.pref_key_token), "");
                        editor.putBoolean(getString(R.string.pref_key_remember_me), false);
                        editor.apply();

                        // Open the login screen and log in automatically with the new password
                        Bundle args = new Bundle();
                        // The auto-login extras carry the username returned by the service and the
                        // new password in plain text.
                        args.putBoolean("bundle_key_auto_login", true);
                        args.putString("bundle_key_auto_login_username", mWebService.getUserName());
                        args.putString("bundle_key_auto_login_password", mPassword);

                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        // Clearing the task and the top of the stack keeps the user from
                        // navigating back into the reset screens after the password has changed.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtras(args);
                        startActivity(intent);
                    }
                    else
                    {
                        if (getActivity() != null)
                        {
                            // The server replied without an error message but reported failure, so
                            // its own message is shown in a dialog with an empty title.
                            Common.createInformationDialog(getActivity(), "", mWebService.getMessage());
                        }
                    }
                }
                else
                {
                    // getView() is null once the fragment's view is destroyed, and Snackbar needs
                    // a view to attach to.
                    if (getView() != null)
                    {
                        Snackbar.make(getView(), mWebService.getErrorMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }
            }
            catch (Exception ex)
            {
                // Any exception in the handling above is logged, and the user gets the general
                // error message instead of a crash.
                Common.logException(ex);
                if (getView() != null)
                {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
            try
            {
                if (mProgressDialog != null && mProgressDialog.isShowing())
                {
                    mProgressDialog.dismiss();
                }

                // isAdded() is checked as well because getString fails when the fragment is no
                // longer attached to its activity.
                if (getView() != null && isAdded())
                {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
        }
    }
}
