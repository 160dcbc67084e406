/*
 * Shows the second sign-in step: one-time code by SMS or email, an emailed link, or Google,
 * Microsoft or Apple sign-in, each shown only when its argument flag is set. The code and link
 * buttons start ProcessMFARequestTask, which asks the server to send the challenge and then adds
 * the code-entry or link screen on top of this one. The Google, Microsoft and Apple buttons get a
 * token, either from Credential Manager or from an OAuth page in a WebView dialog, and pass it to
 * LoginTask, which logs in and hands usable profiles to LoginActivity. A timestamp in shared
 * preferences, written when a code is requested, drives updateResendStatus. That method locks both
 * code buttons for 30 seconds and redraws a countdown every second; it reruns on resume and
 * whenever this fragment is back on top of the back stack. Build instances with newInstance so
 * that onCreate finds its arguments.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.acsbendi.requestinspectorwebview.RequestInspectorWebViewClient;
import com.acsbendi.requestinspectorwebview.WebViewRequest;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.LoginMFAProcessRequestWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.LoginWs;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Expects to sit in the login activity's container; later screens are added over it, so it keeps
 * its view and stays resumed underneath them.
 */
public class LoginMFAFragment extends Fragment {
    public static final String FRAGMENT_NAME = "login_mfa";

    /**
     * Argument keys, written by newInstance and read back in onCreate; a key changed on one side
     * only makes the value fall back to its default.
     */
    private static final String BUNDLE_KEY_USERNAME = "bundle_key_masked_username";
    private static final String BUNDLE_KEY_IS_USING_LINK = "bundle_key_is_using_link";
    private static final String BUNDLE_KEY_IS_USING_OTP_SMS = "bundle_key_is_using_otp_sms";
    private static final String BUNDLE_KEY_IS_USING_OTP_EMAIL = "bundle_key_is_using_otp_email";
    private static final String BUNDLE_KEY_IS_USING_GOOGLE = "bundle_key_is_using_google";
    private static final String BUNDLE_KEY_IS_USING_MS = "bundle_key_is_using_ms";
    private static final String BUNDLE_KEY_IS_USING_APPLE = "bundle_key_is_using_apple";
    private static final String BUNDLE_KEY_MASKED_PHONE = "bundle_key_masked_phone";
    private static final String BUNDLE_KEY_SUPPORT_MESSAGE = "bundle_key_support_message";

    /**
     * Shown in the welcome label and sent as the username to both web services. Passed URL-encoded
     * as login_hint to Google and Microsoft, and handed to the next screens.
     */
    private String mUsername;
    /**
     * Each flag sets its button's visibility and is checked again inside that button's click
     * listener, so a hidden method never starts a request; all are false when no arguments exist.
     */
    private boolean mIsUsingLink, mIsUsingOTPSMS, mIsUsingOTPEmail, mIsUsingGoogle, mIsUsingMS, mIsUsingApple;
    /**
     * Read from the arguments in onCreate; a missing key leaves it as an empty string.
     */
    private String mMaskedPhoneNumber;
    /**
     * The latest code or link request. A new click cancels it before replacing it, and its
     * onCancelled compares itself with this field to decide whether to hide the progress dialog.
     */
    private ProcessMFARequestTask mProcessMFARequestTask;
    /**
     * Non-null only while a countdown is running; updateResendStatus creates it once and cancels
     * it when resending is allowed again, and onDestroyView stops it.
     */
    private Timer mCountdownTimer;
    /**
     * HTML text for the bottom bar narrative; an empty value hides the whole bar in
     * onActivityCreated.
     */
    private String mSupportMessage = "";
    private View mNextButton;

    /**
     * The latest login attempt. The provider callbacks cancel it before starting a new one, and
     * onStop cancels it.
     */
    private LoginTask mLoginTask;

    /**
     * Reassigned on every provider click; the WebView clients dismiss whatever dialog this field
     * holds when they see a matching redirect.
     */
    private Dialog mOpenIdLoginDialog;

    /**
     * Registered in onActivityCreated and removed in onDestroyView, so that no back-stack change
     * can reach a fragment whose view is gone.
     */
    private FragmentManager.OnBackStackChangedListener mBackStackListener;

    /**
     * Packs everything into the arguments Bundle, which the framework keeps and restores when it
     * recreates the fragment with the empty constructor, so the values survive recreation.
     */
    public static LoginMFAFragment newInstance(String maskedEmail, boolean isUsingLink, boolean isUsingOTPSMS, boolean isUsingOTPEmail, boolean isUsingGoogle, boolean isUsingMS, boolean isUsingApple, String maskedPhoneNumber, String supportMessage) {
        LoginMFAFragment fragment = new LoginMFAFragment();
        Bundle arguments = new Bundle();
        arguments.putString(BUNDLE_KEY_USERNAME, maskedEmail);
        arguments.putBoolean(BUNDLE_KEY_IS_USING_LINK, isUsingLink);
        arguments.putBoolean(BUNDLE_KEY_IS_USING_OTP_SMS, isUsingOTPSMS);
        arguments.putBoolean(BUNDLE_KEY_IS_USING_OTP_EMAIL, isUsingOTPEmail);
        arguments.putBoolean(BUNDLE_KEY_IS_USING_GOOGLE, isUsingGoogle);
        arguments.putBoolean(BUNDLE_KEY_IS_USING_MS, isUsingMS);
        arguments.putBoolean(BUNDLE_KEY_IS_USING_APPLE, isUsingApple);
        arguments.putString(BUNDLE_KEY_MASKED_PHONE, maskedPhoneNumber);
        arguments.putString(BUNDLE_KEY_SUPPORT_MESSAGE, supportMessage);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The framework needs this public no-argument constructor to recreate the fragment; state
     * arrives through the arguments instead.
     */
    public LoginMFAFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments every flag stays false, so every method button is hidden and no
        // request can start.
        if (getArguments() != null) {
            // Bundle.getString with a default returns the default for a missing key and also for
            // an explicit null, so a null passed to newInstance becomes "".
            mUsername = getArguments().getString(BUNDLE_KEY_USERNAME, "");
            mIsUsingLink = getArguments().getBoolean(BUNDLE_KEY_IS_USING_LINK);
            mIsUsingOTPSMS = getArguments().getBoolean(BUNDLE_KEY_IS_USING_OTP_SMS);
            mIsUsingOTPEmail = getArguments().getBoolean(BUNDLE_KEY_IS_USING_OTP_EMAIL);
            mIsUsingGoogle = getArguments().getBoolean(BUNDLE_KEY_IS_USING_GOOGLE);
            mIsUsingMS = getArguments().getBoolean(BUNDLE_KEY_IS_USING_MS);
            mIsUsingApple = getArguments().getBoolean(BUNDLE_KEY_IS_USING_APPLE);
            mMaskedPhoneNumber = getArguments().getString(BUNDLE_KEY_MASKED_PHONE, "");

            mSupportMessage = getArguments().getString(BUNDLE_KEY_SUPPORT_MESSAGE, "");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_login_mfa, container, false);

        // Background image
        ImageView backgroundImageView = rootView.findViewById(R.id.img_fragment_login_mfa_background);
        backgroundImageView.setImageDrawable(ColorManager.getInstance().getDrawable(getContext(), R.drawable.img_background));

        // Logo
        ImageView logoImageView = rootView.findViewById(R.id.img_fragment_login_mfa_logo);
        logoImageView.setImageDrawable(ColorManager.getInstance().getDrawable(getContext(), R.drawable.ic_logo));

        // Welcome
        TextView welcomeTextView = rootView.findViewById(R.id.lbl_fragment_login_mfa_username);
        welcomeTextView.setText(mUsername);

        // MFA: One-time password (SMS)
        View mfaOTPSMSButton = rootView.findViewById(R.id.btn_fragment_login_mfa_otp_sms);
        // The SMS button is kept in the layout even when hidden, because updateResendStatus looks
        // it up and tints it on every run.
        mfaOTPSMSButton.setVisibility(mIsUsingOTPSMS ? View.VISIBLE : View.GONE);
        TextView otpSMSCodeTextView = mfaOTPSMSButton.findViewById(R.id.lbl_fragment_login_mfa_otp_sms_code);
        otpSMSCodeTextView.setText("To mobile");
        mfaOTPSMSButton.setContentDescription(String.format(getString(R.string.login_mfa_otp)) + " to mobile");
        // "otpSms" is the method name sent to the server; because it contains "otp" in lower case,
        // the task's constructor starts the resend lock and a success opens the code screen.
        mfaOTPSMSButton.setOnClickListener(v -> {
            if (!mIsUsingOTPSMS) {
                return;
            }

            if (mProcessMFARequestTask != null) {
                mProcessMFARequestTask.cancel(true);
            }

            mProcessMFARequestTask = new ProcessMFARequestTask("otpSms");
            // The thread-pool executor runs tasks in parallel, so a cancelled earlier request can
            // still be finishing while the new one runs.
            mProcessMFARequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });

        // MFA: One-time password (email)
        View mfaOTPEmailButton = rootView.findViewById(R.id.btn_fragment_login_mfa_otp_email);
        mfaOTPEmailButton.setVisibility(mIsUsingOTPEmail ? View.VISIBLE : View.GONE);
        TextView otpEmailCodeTextView = mfaOTPEmailButton.findViewById(R.id.lbl_fragment_login_mfa_otp_email_code);
        otpEmailCodeTextView.setText("To email");
        mfaOTPEmailButton.setContentDescription(String.format(getString(R.string.login_mfa_otp)) + " to email");
        mfaOTPEmailButton.setOnClickListener(v -> {
            if (!mIsUsingOTPEmail) {
                return;
            }

            if (mProcessMFARequestTask != null) {
                mProcessMFARequestTask.cancel(true);
            }

            // "otpEmail" also contains "otp" in lower case, so it shares the timestamp, and so the
            // lock, with the SMS option.
            mProcessMFARequestTask = new ProcessMFARequestTask("otpEmail");
            mProcessMFARequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });

        // MFA: Link
        View mfaLinkSection = rootView.findViewById(R.id.section_fragment_login_mfa_link);
        mfaLinkSection.setVisibility(mIsUsingLink ? View.VISIBLE : View.GONE);
        View mfaLinkButton = rootView.findViewById(R.id.btn_fragment_login_mfa_link);
        mfaLinkButton.setContentDescription(getString(R.string.login_mfa_link));
        // mutate gives this view its own copy of the background drawable's state, so the white
        // tint does not spread to other views that use the same drawable.
        mfaLinkButton.getBackground().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        mfaLinkButton.setOnClickListener(v -> {
            if (!mIsUsingLink) {
                return;
            }

            if (mProcessMFARequestTask != null) {
                mProcessMFARequestTask.cancel(true);
            }

            // "link" is matched without regard to case in onPostExecute, which then opens the
            // email-link screen.
            mProcessMFARequestTask = new ProcessMFARequestTask("link");
            mProcessMFARequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });

        // MFA: Google
        View mfaGoogleButton = rootView.findViewById(R.id.btn_fragment_login_mfa_google);
        mfaGoogleButton.setVisibility(mIsUsingGoogle ? View.VISIBLE : View.GONE);
        mfaGoogleButton.getBackground().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        mfaGoogleButton.setContentDescription(getString(R.string.login_mfa_google));
        mfaGoogleButton.setOnClickListener(v -> {
            if (!mIsUsingGoogle) {
                return;
            }

            // Credential Manager is used only when both white-label values are zero or below; any
            // positive value sends the user through the Google OAuth page in a WebView.
            if (Common.getWhiteLabelCompany() <= 0 && Common.getWhiteLabelProperty() <= 0) {
                // Sign in with Google issues an ID token for the server client ID given here,
                // which the backend receives through LoginTask.
                GetSignInWithGoogleOption googleIdOption = new GetSignInWithGoogleOption.Builder(GOOGLE_SERVER_CLIENT_ID).build();

                GetCredentialRequest request = new GetCredentialRequest.Builder()
                        .addCredentialOption(googleIdOption)
                        .build();

                CredentialManager credentialManager = CredentialManager.create(getActivity());

                // A null cancellation signal means this request cannot be cancelled from here once
                // started.
                CancellationSignal cancellationSignal = null;
                // Callbacks run on the single-thread executor passed to getCredentialAsync, not on
                // the UI thread, which is why onError posts its dialog with runOnUiThread.
                CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback =
                        new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                            @Override
                            public void onError(@NonNull GetCredentialException e) {
                                String message = getString(R.string.login_mfa_sso_invalid);
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(() -> Common.createInformationDialog(getActivity(), "", message));
                                }
                            }

                            @Override
                            public void onResult(GetCredentialResponse result) {
                                // A null response ends the flow with no message and no login.
                                if (result == null) {
                                    return;
                                }

                                // Handle the successfully returned credential.
                                Credential credential = result.getCredential();

                                // Sign in with Google returns a CustomCredential of the Google ID
                                // token type; any other credential type is ignored, and the user
                                // sees nothing.
                                if (credential instanceof CustomCredential) {
                                    try {
                                        if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                                            // createFrom parses the credential's data bundle; a
                                            // parse error is caught below, printed, and ends the
                                            // flow.
                                            GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.getData());

                                            // Extract the ID token to authenticate on the server
                                            String authCode = googleIdTokenCredential.getIdToken();
                                            if (authCode.isEmpty()) {
                                                String message = getString(R.string.login_mfa_sso_invalid);
                                                Common.createInformationDialog(getActivity(), "", message);
                                            }

                                            // Cancelling the old task makes its onCancelled skip
                                            // hiding the dialog, because mLoginTask already points
                                            // at the new task by then.
                                            if (mLoginTask != null) {
                                                mLoginTask.cancel(true);
                                            }
                                            mLoginTask = new LoginTask("google", authCode);
                                            // Started from the callback thread, so
                                            // LoginTask.onPreExecute also runs there, which is why
                                            // it posts its progress dialog to the UI thread.
                                            mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        };

                credentialManager.getCredentialAsync(
                        getActivity(),
                        request,
                        cancellationSignal,
                        Executors.newSingleThreadExecutor(),
                        callback);
            } else {

                // A fresh random state per click. The redirect checks compare against this exact
                // value, so a redirect carrying a missing or different state, including one from
                // an earlier dialog, is ignored.
                String requestState = UUID.randomUUID().toString();
                // response_type=code makes Google return code and state as query parameters on the
                // redirect, which the handlers below read. The redirect URI must match the prefix
                // they test.
                String authUrl = "https://accounts.google.com/o/oauth2/auth?response_type=code&client_id=" + GOOGLE_WEB_CLIENT_ID + "&scope=openid profile email&state=" + requestState + "&redirect_uri=" + GOOGLE_LOGIN_REDIRECT_URI + "&login_hint=" + Uri.encode(mUsername);

                // A new dialog and WebView are built on every click; the field points to the
                // newest one.
                mOpenIdLoginDialog = new Dialog(getActivity());
                WebView loginWebView = new WebView(getActivity());
                loginWebView.isVerticalFadingEdgeEnabled();
                loginWebView.setHorizontalScrollBarEnabled(false);
                loginWebView.setVerticalScrollBarEnabled(false);
                // Below Android O no client is set, so this fragment does not watch for the
                // redirect in that WebView.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // The inspecting client also hands shouldInterceptRequest a WebViewRequest
                    // with method, URL and form parameters, which the override below uses.
                    loginWebView.setWebViewClient(new RequestInspectorWebViewClient(loginWebView) {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Empty defaults make every non-redirect URL fail the check below,
                            // since "" never equals a UUID string.
                            String authCode = "", state = "", idToken = "";
                            if (url.startsWith(GOOGLE_LOGIN_REDIRECT_URI)) {
                                Uri uri = Uri.parse(url);
                                uri.getQueryParameterNames();
                                authCode = uri.getQueryParameter("code");
                                state = uri.getQueryParameter("state");
                                idToken = uri.getQueryParameter("id_token");
                            }

                            // Needs the exact state and at least one non-empty code or id token.
                            // Returning true stops the WebView from loading the redirect page;
                            // false lets navigation go on normally.
                            if (requestState.equals(state) && ((authCode != null && !authCode.isEmpty()) || (idToken != null && !idToken.isEmpty()))) {
                                mOpenIdLoginDialog.dismiss();

                                if (mLoginTask != null)
                                    mLoginTask.cancel(true);
                                // "google2" tells the server this token came from the web flow, as
                                // opposed to "google" from Credential Manager.
                                mLoginTask = new LoginTask("google2", authCode, state, idToken);
                                mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                return true;
                            } else {
                                return false;
                            }

                        }

                        @Override
                        public WebResourceResponse shouldInterceptRequest(WebView view, WebViewRequest request) {
                            // Only GET requests to the redirect prefix are examined; every
                            // request, matched or not, is still passed to the superclass and loads
                            // as usual.
                            if (request.getMethod().equalsIgnoreCase("GET")) {
                                String authCode = "", state = "", idToken = "";
                                if (request.getUrl().startsWith(GOOGLE_LOGIN_REDIRECT_URI)) {
                                    Uri uri = Uri.parse(request.getUrl());
                                    uri.getQueryParameterNames();
                                    authCode = request.getFormParameters().get("code");
                                    state = request.getFormParameters().get("state");
                                    idToken = request.getFormParameters().get("id_token");
                                }

                                if (requestState.equals(state) && ((authCode != null && !authCode.isEmpty()) || (idToken != null && !idToken.isEmpty()))) {
                                    mOpenIdLoginDialog.dismiss();

                                    if (mLoginTask != null)
                                        mLoginTask.cancel(true);
                                    mLoginTask = new LoginTask("google2", authCode, state, idToken);
                                    mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }
                            return super.shouldInterceptRequest(view, request);
                        }
                    });
                }
                // Scripts are enabled on the settings before the page is loaded.
                loginWebView.getSettings().setJavaScriptEnabled(true);
                loginWebView.loadUrl(authUrl);
                // Only the Google web flow replaces the WebView's user-agent string with the VM's
                // http.agent property.
                loginWebView.getSettings().setUserAgentString(System.getProperty("http.agent"));
                // The dialog closes only when a handler sees a matching redirect, or when the user
                // dismisses it.
                mOpenIdLoginDialog.setContentView(loginWebView);
                mOpenIdLoginDialog.show();
            }
        });

        // MFA: Microsoft
        View mfaMSButton = rootView.findViewById(R.id.btn_fragment_login_mfa_microsoft);
        mfaMSButton.setVisibility(mIsUsingMS ? View.VISIBLE : View.GONE);
        mfaMSButton.setContentDescription(getString(R.string.login_mfa_microsoft));
        mfaMSButton.getBackground().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        mfaMSButton.setOnClickListener(v -> {
            // Also returns when the fragment has no activity, since the dialog and WebView below
            // need an activity context.
            if (!mIsUsingMS || getActivity() == null) {
                return;
            }

            String requestState = UUID.randomUUID().toString();
            // response_mode=query makes Microsoft put code and state in the redirect URL's query,
            // which the Uri parsing below reads.
            String authUrl = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize?response_type=code&response_mode=query&client_id=" + MICROSOFT_CLIENT_ID + "&scope=openid profile email&state=" + requestState + "&redirect_uri=" + MICROSOFT_LOGIN_REDIRECT_URI + "&login_hint=" + Uri.encode(mUsername);

            mOpenIdLoginDialog = new Dialog(getActivity());
            WebView loginWebView = new WebView(getActivity());
            loginWebView.isVerticalFadingEdgeEnabled();
            loginWebView.setHorizontalScrollBarEnabled(false);
            loginWebView.setVerticalScrollBarEnabled(false);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                loginWebView.setWebViewClient(new RequestInspectorWebViewClient(loginWebView) {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        String authCode = "", state = "", idToken = "";
                        if (url.startsWith(MICROSOFT_LOGIN_REDIRECT_URI)) {
                            Uri uri = Uri.parse(url);
                            uri.getQueryParameterNames();
                            authCode = uri.getQueryParameter("code");
                            state = uri.getQueryParameter("state");
                            idToken = uri.getQueryParameter("id_token");
                        }

                        if (requestState.equals(state) && ((authCode != null && !authCode.isEmpty()) || (idToken != null && !idToken.isEmpty()))) {
                            mOpenIdLoginDialog.dismiss();

                            if (mLoginTask != null)
                                mLoginTask.cancel(true);
                            // Same state and token rule as the Google flow; the method name
                            // "microsoft" tells the server which provider issued the values.
                            mLoginTask = new LoginTask("microsoft", authCode, state, idToken);
                            mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            return true;
                        } else {
                            return false;
                        }

                    }

                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, WebViewRequest request) {
                        if (request.getMethod().equalsIgnoreCase("GET")) {
                            String authCode = "", state = "", idToken = "";
                            if (request.getUrl().startsWith(MICROSOFT_LOGIN_REDIRECT_URI)) {
                                Uri uri = Uri.parse(request.getUrl());
                                uri.getQueryParameterNames();
                                authCode = request.getFormParameters().get("code");
                                state = request.getFormParameters().get("state");
                                idToken = request.getFormParameters().get("id_token");
                            }

                            if (requestState.equals(state) && ((authCode != null && !authCode.isEmpty()) || (idToken != null && !idToken.isEmpty()))) {
                                mOpenIdLoginDialog.dismiss();

                                if (mLoginTask != null)
                                    mLoginTask.cancel(true);
                                mLoginTask = new LoginTask("microsoft", authCode, state, idToken);
                                mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                        return super.shouldInterceptRequest(view, request);
                    }
                });
            }
            // Unlike the Google flow, no user-agent override is applied here.
            loginWebView.getSettings().setJavaScriptEnabled(true);
            loginWebView.loadUrl(authUrl);
            mOpenIdLoginDialog.setContentView(loginWebView);
            mOpenIdLoginDialog.show();
        });

        // MFA: Apple
        View mfaAppleButton = rootView.findViewById(R.id.btn_fragment_login_mfa_apple);
        mfaAppleButton.setVisibility(mIsUsingApple ? View.VISIBLE : View.GONE);
        mfaAppleButton.getBackground().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        mfaAppleButton.setContentDescription(getString(R.string.login_mfa_apple));
        ImageView appleIcon = mfaAppleButton.findViewById(R.id.img_fragment_login_mfa_apple);
        // Tints the Apple logo black over the white button background.
        appleIcon.setColorFilter(Color.BLACK);
        mfaAppleButton.setOnClickListener(v -> {
            if (!mIsUsingApple || getActivity() == null) {
                return;
            }

            String requestState = UUID.randomUUID().toString();
            // response_type "code id_token" with response_mode=form_post makes Apple POST code,
            // state and id_token as form fields to the redirect, so only the POST handler below
            // can see them. No login hint is sent.
            String authUrl = "https://appleid.apple.com/auth/authorize?response_type=code id_token&response_mode=form_post&client_id=" + APPLE_CLIENT_ID + "&scope=openid%20email%20name&state=" + requestState + "&redirect_uri=" + APPLE_REDIRECT_URI;

            mOpenIdLoginDialog = new Dialog(getActivity());
            WebView loginWebView = new WebView(getActivity());
            loginWebView.isVerticalFadingEdgeEnabled();
            loginWebView.setHorizontalScrollBarEnabled(false);
            loginWebView.setVerticalScrollBarEnabled(false);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                loginWebView.setWebViewClient(new RequestInspectorWebViewClient(loginWebView) {

                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, WebViewRequest request) {
                        // Matches only a POST to the Apple redirect that carries form fields; the
                        // values are read from the form body, not the URL.
                        if (request.getMethod().equalsIgnoreCase("POST") && request.getUrl().startsWith(APPLE_REDIRECT_URI) && !request.getFormParameters().isEmpty()) {
                            String authCode = request.getFormParameters().get("code");
                            String state = request.getFormParameters().get("state");
                            String idToken = request.getFormParameters().get("id_token");

                            if (requestState.equals(state) && ((authCode != null && !authCode.isEmpty()) || (idToken != null && !idToken.isEmpty()))) {
                                mOpenIdLoginDialog.dismiss();

                                if (mLoginTask != null)
                                    mLoginTask.cancel(true);
                                // Both code and id token go to the server with method "apple";
                                // either may be null if Apple did not send it.
                                mLoginTask = new LoginTask("apple", authCode, state, idToken);
                                mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                        return super.shouldInterceptRequest(view, request);
                    }

                });
            }
            loginWebView.getSettings().setJavaScriptEnabled(true);
            loginWebView.loadUrl(authUrl);
            mOpenIdLoginDialog.setContentView(loginWebView);
            mOpenIdLoginDialog.show();
        });

        View externalLoginSeparator = rootView.findViewById(R.id.section_fragment_login_mfa_ext_separator);
        // The divider shows when at least one external provider is enabled.
        externalLoginSeparator.setVisibility(mIsUsingGoogle || mIsUsingMS || mIsUsingApple ? View.VISIBLE : View.GONE);

        return rootView;
    }

    /**
     * Runs after onCreateView, so getView is normally available for the bottom bar lookup.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.SignIn.name());

        if (getFragmentManager() != null) {
            // Fires on every back-stack change and acts only when this fragment is on top. Later
            // screens are added over it, not swapped in, so this fragment stays resumed
            // underneath, and popping back to it does not rerun onResume; this listener refreshes
            // the countdown instead.
            mBackStackListener = () -> {
                // If this is the top fragment
                if (getFragmentManager() != null) {
                    Fragment currentFragment = Common.getCurrentTopFragment(getFragmentManager());

                    if (currentFragment != null &&
                            currentFragment instanceof LoginMFAFragment) {
                        // Update the status for resending
                        updateResendStatus();
                    }
                }
            };
            getFragmentManager().addOnBackStackChangedListener(mBackStackListener);
        }

        // initialize bottom menu bar
        BottomMenuBar menuBar = null;
        if (getView() != null) {
            menuBar = getView().findViewById(R.id.bottom_menu_bar_fragment_login_mfa);
        }

        if (menuBar != null) {
            // A non-empty support message is shown at once as the bar's narrative dialog;
            // otherwise the whole bar is hidden. The action button is hidden either way.
            if (mSupportMessage != null && !mSupportMessage.isEmpty() && getActivity() != null && !getActivity().isFinishing() && getView() != null) {
                // Add the narrative
                menuBar.setNarrativeHTMLText(mSupportMessage);
                menuBar.showNarrativeDialog();

                menuBar.getActionButton().setVisibility(View.GONE);
            } else {
                menuBar.getActionButton().setVisibility(View.GONE);
                menuBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each resume resets the action bar, clears the previous user's saved cookies and redraws the
     * resend lock from the stored timestamp.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null && !getActivity().isFinishing()) {
            // Generate the title
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle("");
            }
        }

        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getActivity().getWindow().setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));

        // Get user's primary key of the last logged in user
        SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        // Reads as "" when no earlier user was stored.
        String pmUserExResIDPrimaryKey = preferences.getString(getString(R.string.pref_key_previous_user_pmuserexresxrefid), "");

        // Clear the saved cookies from the last login
        Common.clearCookies(getActivity(), pmUserExResIDPrimaryKey);

        updateResendStatus();
    }

    /**
     * cancel(true) makes the task skip onPostExecute and run onCancelled, which clears preferences
     * and, if the view still exists, shows the login error.
     */
    @Override
    public void onStop() {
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
     * Removes the listener and stops the timer so that neither calls updateResendStatus after the
     * view is gone; that method would return early anyway without a view.
     */
    @Override
    public void onDestroyView() {
        if (getFragmentManager() != null && mBackStackListener != null) {
            getFragmentManager().removeOnBackStackChangedListener(mBackStackListener);
        }
        mBackStackListener = null;

        if (mCountdownTimer != null) {
            mCountdownTimer.cancel();
            mCountdownTimer = null;
        }

        super.onDestroyView();
    }

    /**
     * Example: timestamp 100000 and now 112500; 112500 <= 130000, so the buttons lock, and
     * secondsLeft = (30000 - 12500) / 1000 = 17, cut down from 17.5. At exactly 130000 it stays
     * locked showing 0; from 130001 on they unlock.
     */
    private void updateResendStatus() {
        if (getActivity() == null || getActivity().isFinishing()
                || getView() == null) {
            return;
        }

        // Obtain the last OTP resent time
        SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        // 0 means no code has been requested, which leaves canResend true.
        long otpResentTimeInMillis = preferences.getLong(getString(R.string.pref_key_mfa_otp_dt), 0);

        // If the dt has been stored previously
        int secondsLeft = 0;
        boolean canResend = true;
        if (otpResentTimeInMillis > 0) {
            // Get the current time
            long currentDateTime = Calendar.getInstance().getTimeInMillis();

            if (currentDateTime <= (otpResentTimeInMillis + 30000)) {
                canResend = false;
                secondsLeft = (int) ((30000 - (currentDateTime - otpResentTimeInMillis)) / 1000);
            }
        }

        // Views are looked up again on each call, because the method runs once a second while the
        // countdown lasts.
        TextView resendTextView = getView().findViewById(R.id.lbl_fragment_login_mfa_otp_resend);
        View mfaOTPSMSButton = getView().findViewById(R.id.btn_fragment_login_mfa_otp_sms);
        TextView otpSMSTextView = getView().findViewById(R.id.lbl_fragment_login_mfa_otp_sms);
        TextView otpSMSCodeTextView = getView().findViewById(R.id.lbl_fragment_login_mfa_otp_sms_code);
        View mfaOTPEmailButton = getView().findViewById(R.id.btn_fragment_login_mfa_otp_email);
        TextView otpEmailTextView = getView().findViewById(R.id.lbl_fragment_login_mfa_otp_email);
        TextView otpEmailCodeTextView = getView().findViewById(R.id.lbl_fragment_login_mfa_otp_email_code);

        // SMS and email buttons are locked and unlocked together, whichever one was used, because
        // they share one timestamp. Hidden buttons are updated too but stay GONE.
        if (canResend) {
            // Enable the buttons
            mfaOTPSMSButton.setEnabled(true);
            // Enabled buttons are tinted white and disabled ones dark gray; label text is black in
            // both states.
            mfaOTPSMSButton.getBackground().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            otpSMSTextView.setTextColor(Color.BLACK);
            otpSMSCodeTextView.setTextColor(Color.BLACK);
            mfaOTPEmailButton.setEnabled(true);
            mfaOTPEmailButton.getBackground().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            otpEmailTextView.setTextColor(Color.BLACK);
            otpEmailCodeTextView.setTextColor(Color.BLACK);

            // Clear the resend text
            resendTextView.setText("");
            resendTextView.setVisibility(View.GONE);

            // Stop the countdown
            if (mCountdownTimer != null) {
                mCountdownTimer.cancel();
                mCountdownTimer = null;
            }
        } else {
            // Disable the buttons
            mfaOTPSMSButton.setEnabled(false);
            mfaOTPSMSButton.getBackground().mutate().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
            otpSMSTextView.setTextColor(Color.BLACK);
            otpSMSCodeTextView.setTextColor(Color.BLACK);
            mfaOTPEmailButton.setEnabled(false);
            mfaOTPEmailButton.getBackground().mutate().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
            otpEmailTextView.setTextColor(Color.BLACK);
            otpEmailCodeTextView.setTextColor(Color.BLACK);

            // Display the countdown
            String resendInMessage = getString(R.string.login_mfa_otp_available_in, Integer.toString(secondsLeft));
            resendTextView.setText(resendInMessage);
            resendTextView.setVisibility(View.VISIBLE);

            // Start or re-start the countdown
            if (mCountdownTimer == null) {
                mCountdownTimer = new Timer();
                // The first tick comes after one second, then one every second. Timer runs on its
                // own thread, so each tick posts to the main looper, because views may only be
                // changed on the UI thread.
                mCountdownTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            Handler mainHandler = new Handler(getActivity().getMainLooper());
                            mainHandler.post(() -> {
                                // Update the resend status
                                updateResendStatus();
                            });
                        }
                    }
                }, 1000, 1000);
            }
        }
    }

    /**
     * Asks the server to send the challenge for one method, then on success opens the matching
     * next screen.
     */
    private class ProcessMFARequestTask extends AsyncTask<Void, Void, Void> {
        private final LoginMFAProcessRequestWs mWebService = new LoginMFAProcessRequestWs();
        private final String mMfaMethod;

        /**
         * Runs on the UI thread when the button is clicked. For code methods it stores the request
         * time before the server replies, so the lock starts even if the request then fails.
         */
        ProcessMFARequestTask(final String mfaMethod) {
            mMfaMethod = mfaMethod;

            // If this is a one-time password option
            if (mMfaMethod.toLowerCase().contains("otp")) {
                // Lower-casing means both "otpSms" and "otpEmail" match "otp".
                SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();

                // Store the timestamps
                editor.putLong(getString(R.string.pref_key_mfa_otp_dt), Calendar.getInstance().getTimeInMillis());

                // Apply the changes
                editor.commit();
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                Common.showProgressDialog(getActivity());

                if (getView() != null) {
                    getView().announceForAccessibility(getString(R.string.loading));
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.processMFARequest(getActivity(), mUsername, mMfaMethod);
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (SocketTimeoutException ex) {
                // getString needs the fragment attached to a context, so the timeout message is
                // only set while it is attached.
                if (isAdded()) {
                    mWebService.setErrorMessage(getString(R.string.login_timeout));
                }
                cancel(true);
            } catch (Exception ex) {
                if (isAdded()) {
                    mWebService.setErrorMessage(getString(R.string.err_msg_general_try_again));
                }

                Common.logException(ex);
                cancel(true);
            }

            // The result carries nothing; success is judged later by the service's error message
            // being empty.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                Common.hideProgressDialog(getActivity());

                if (getView() == null || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                if (mWebService.getErrorMessage().isEmpty()) {
                    // If it's a login link
                    if (mMfaMethod.equalsIgnoreCase("link")) {
                        // Take the user to the next screen
                        LoginMFAEmailFragment fragment = LoginMFAEmailFragment.newInstance(mUsername);

                        // add keeps this fragment beneath the new one, and addToBackStack lets
                        // Back return to it, where the back-stack listener resumes the countdown.
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.add(R.id.container_activity_login, fragment, "login_mfa_email");
                        transaction.addToBackStack("login_mfa_email");
                        transaction.commit();
                    }
                    // If it's a one-time password
                    else if (mMfaMethod.toLowerCase().contains("otp")) {
                        // Take the user to the next screen
                        LoginMFACodeFragment fragment = LoginMFACodeFragment.newInstance(mUsername, mMfaMethod);

                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.add(R.id.container_activity_login, fragment, "login_email_mfa_code");
                        transaction.addToBackStack("login_email_mfa_code");
                        transaction.commit();
                    }
                } else {
                    Common.showErrorMessage(getActivity(),
                            mWebService.getErrorMessage());
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected void onCancelled() {
            // Every cancellation, including one caused by starting a new request, clears the
            // stored preferences before showing any message. A task replaced by a new request
            // leaves the new task's progress dialog up.
            try {
                if (mProcessMFARequestTask == this) {
                    Common.hideProgressDialog(getActivity());
                }

                // Clear all stored preferences
                Common.clearPreferences(getActivity());

                if (getView() != null) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // The retry builds a fresh task with the same method; for a code method
                        // its constructor writes a new timestamp.
                        Common.getInvalidCertificateAlertDialog(getActivity(),
                                () -> {
                                    mProcessMFARequestTask = new ProcessMFARequestTask(mMfaMethod);
                                    mProcessMFARequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }).show();
                    } else {
                        // Shows the message stored in doInBackground; a certificate failure takes
                        // the branch above instead.
                        Common.showErrorMessage(getActivity(), mWebService.getErrorMessage());
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Logs in with the second factor. Its two constructors match the two token shapes: one
     * payload, or a code, state and id token triple.
     */
    private class LoginTask extends AsyncTask<Void, Void, Void> {
        private final LoginWs mWebService = new LoginWs();
        private final String mMfaMethod;
        private final String mMfaPayload;
        private final String mMfaCode;
        private final String mMfaState;
        private final String mMfaIdToken;

        /**
         * Used by Credential Manager: the ID token travels as the payload, and the web-flow fields
         * are empty strings.
         */
        LoginTask(final String mfaMethod, final String mfaPayload) {
            mMfaMethod = mfaMethod;
            mMfaPayload = mfaPayload;
            mMfaCode = "";
            mMfaState = "";
            mMfaIdToken = "";
        }

        /**
         * Used by the web flows: the payload is empty, and any of code, state or id token may be
         * null.
         */
        LoginTask(final String mfaMethod, final String mfaCode, final String mfaState, final String mfaIdToken) {
            mMfaMethod = mfaMethod;
            mMfaPayload = "";
            mMfaCode = mfaCode;
            mMfaState = mfaState;
            mMfaIdToken = mfaIdToken;
        }

        @Override
        protected void onPreExecute() {
            try {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> Common.showProgressDialog(getActivity()));
                }

                if (getView() != null) {
                    getView().announceForAccessibility(getString(R.string.loading));
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.loginWithMFA(
                        getActivity(),
                        mUsername,
                        mMfaMethod,
                        mMfaPayload,
                        mMfaCode,
                        mMfaState,
                        mMfaIdToken);
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (SocketTimeoutException ex) {
                if (isAdded()) {
                    mWebService.setErrorMessage(getString(R.string.login_timeout));
                }
                cancel(true);
            } catch (Exception ex) {
                if (isAdded()) {
                    mWebService.setErrorMessage(getString(R.string.err_msg_general_try_again));
                }

                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                Common.hideProgressDialog(getActivity());

                if (getView() == null || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                if (mWebService.getErrorMessage().isEmpty()) {
                    // Analyze the profile statuses
                    boolean allProfilesInactive = true;
                    boolean allPropertiesInMaintenance = true;
                    boolean allProfilesLoginDisabled = true;

                    for (ResidentProfile residentProfile : mWebService.getResidentProfiles()) {
                        // If the profile is not inactive
                        if (!residentProfile.isInactive()) {
                            allProfilesInactive = false;
                        }

                        // If the property is not in maintenance
                        if (!residentProfile.isPropertyInMaintenanceMode()) {
                            allPropertiesInMaintenance = false;
                        }

                        if (!residentProfile.isAppLoginDisabled()) {
                            allProfilesLoginDisabled = false;
                        }
                    }

                    // If there is at least 1 profile that can be used
                    if (!allProfilesInactive && !allPropertiesInMaintenance && !allProfilesLoginDisabled) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            getView().announceForAccessibility(getString(R.string.login_successful));

                            Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInUsernamePassword.name());

                            // Send a Google Analytics sign in event
                            Bundle params = new Bundle();
                            params.putString(FirebaseAnalytics.Param.METHOD, Common.LogInType.EmailPassword.name());
                            FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.LOGIN, params);

                            // Clear the remember me option if this is included
                            SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            // Remember-me is turned off with a synchronous commit before the
                            // activity takes over.
                            editor.putBoolean(getString(R.string.pref_key_remember_me), false);
                            editor.commit();

                            // A static flag set before the hand-off to the activity.
                            Common.HIDE_BIOMETRIC_ON_LOGIN = true;

                            // Only a LoginActivity host receives the profiles; under any other
                            // host nothing more happens after the event logging.
                            if (getActivity() instanceof LoginActivity) {
                                ((LoginActivity) getActivity()).onSuccessfulLogin(mWebService.getResidentProfiles(), Formatter.fromStringToLoginMethodType(getActivity(), mMfaMethod));
                            }
                        }
                    } else {
                        // If there are accounts that are associated with the email
                        if (!mWebService.getResidentProfiles().isEmpty()) {
                            // The order matters: all login-disabled wins over all in maintenance,
                            // which wins over all inactive.
                            if (allProfilesLoginDisabled) {
                                // Starts with the first profile's narrative. Example: narratives
                                // "A","A" show "A"; "A","B" switch to the default login-disabled
                                // text at the second profile.
                                String dialogMessage = mWebService.getResidentProfiles().get(0).getPropertyMaintenanceModeNarrative();
                                for (ResidentProfile residentProfile : mWebService.getResidentProfiles()) {
                                    String residentMessage = residentProfile.getPropertyMaintenanceModeNarrative();

                                    // If this does not equal the current message
                                    if (!residentMessage.equalsIgnoreCase(dialogMessage)) {
                                        // Set the message to a default
                                        dialogMessage = getString(R.string.login_disabled);
                                    }
                                }

                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    Common.createInformationDialog(getActivity(), "", dialogMessage, true);
                                }
                            } else {
                                // If all profiles are under maintenance
                                if (allPropertiesInMaintenance) {
                                    String dialogMessage = mWebService.getResidentProfiles().get(0).getPropertyMaintenanceModeNarrative();
                                    for (ResidentProfile residentProfile : mWebService.getResidentProfiles()) {
                                        String residentMessage = residentProfile.getPropertyMaintenanceModeNarrative();

                                        // If this does not equal the current message
                                        if (!residentMessage.equalsIgnoreCase(dialogMessage)) {
                                            // Set the message to a default
                                            dialogMessage = getString(R.string.login_accounts_maintenance);
                                        }
                                    }

                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        Common.createInformationDialog(getActivity(), "", dialogMessage);
                                    }
                                }
                                // If all profiles are inactive
                                else {
                                    // Show a message indicating that all accounts are locked
                                    String dialogMessage = getString(R.string.login_accounts_locked);

                                    Common.createInformationDialog(getActivity(), "", dialogMessage);
                                }
                            }
                        }
                        // If there are no accounts lined up to use
                        else {
                            Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInFailure.name());

                            if (getActivity() != null && !getActivity().isFinishing()) {
                                Common.createInformationDialog(getActivity(), "", getString(R.string.login_no_active_profile));
                            }
                        }
                    }
                } else {
                    // A service error message without an exception is logged as a failed sign-in
                    // and shown as is.
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInFailure.name());

                    Common.createInformationDialog(getActivity(), "",
                            mWebService.getErrorMessage());
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // A task replaced by a new login leaves the new task's progress dialog up.
                if (mLoginTask == this) {
                    Common.hideProgressDialog(getActivity());
                }

                // Clear all stored preferences
                Common.clearPreferences(getActivity());

                if (getView() != null) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(getActivity(),
                                () -> {
                                    mLoginTask = new LoginTask(mMfaMethod, mMfaPayload);
                                    mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }).show();
                    } else {
                        Common.showErrorMessage(getActivity(), getString(R.string.system_login_error));
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Client IDs placed in the Credential Manager option and in the OAuth URLs built above.
     */
    private static final String GOOGLE_SERVER_CLIENT_ID = "YOUR_GOOGLE_SERVER_CLIENT_ID";
    private static final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID";
    private static final String MICROSOFT_CLIENT_ID = "YOUR_MICROSOFT_CLIENT_ID";
    private static final String APPLE_CLIENT_ID = "YOUR_APPLE_SERVICE_ID";
    /**
     * Each redirect URI is both sent in its auth URL and used as the prefix test on incoming
     * requests; OAuth requires the sent value to match the one registered with the provider.
     */
    private static final String GOOGLE_LOGIN_REDIRECT_URI = "https://www.portal-host.example/residentservices/apartmentsforrent/googleloginredirect.aspx";
    private static final String MICROSOFT_LOGIN_REDIRECT_URI = "https://www.portal-host.example/residentservices/apartmentsforrent/microsoftloginredirect.aspx";
    private static final String APPLE_REDIRECT_URI = "https://www.portal-host.example/residentservices/apartmentsforrent/appleloginredirect.aspx";


    // Let's define our web client
    private class AppleLoginWebView extends WebViewClient {
        /**
         * Parses the request URL's query and returns true for every request.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            try {
                getUrlValues(request.getUrl().toString());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Handles only the Apple redirect: it always stops that load, and closes the dialog
            // when the URL contains "success=". Every other URL loads normally.
            if (url.startsWith(APPLE_REDIRECT_URI)) {
                if (url.contains("success=")) {
                    mOpenIdLoginDialog.dismiss();
                }
                return true;
            }
            return false;
        }


        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            try {
                Map<String, String> res = getUrlValues(request.getUrl().toString());
                String email = res.get("email");
                String idToken = res.get("idToken");
                if (res.get("email") != null) {
                    mOpenIdLoginDialog.dismiss();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Rect rectangle = new Rect();
            if (getActivity() != null) {
                Window window = getActivity().getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            }
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = (int) ((rectangle.height()) * 0.9f);
            view.setLayoutParams(params);
        }

        /**
         * Splits everything after the first "?" on "&" and then "=", URL-decoding each value as
         * UTF-8. Example: "…?a=1&b=x%20y" gives {a=1, b=x y}; a URL with no "?" gives an empty
         * map.
         */
        public Map<String, String> getUrlValues(String url) throws UnsupportedEncodingException {
            int i = url.indexOf("?");
            Map<String, String> result = new HashMap<String, String>();
            if (i > -1) {
                String searchURL = url.substring(url.indexOf("?") + 1);
                String[] params = searchURL.split("&");

                for (String param : params) {
                    String temp[] = param.split("=");
                    result.put(temp[0], URLDecoder.decode(temp[1], "UTF-8"));
                }
            }
            return result;
        }
    }
}
