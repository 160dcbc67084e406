/*
 * Hosts an external sign-in page in a WebView and turns the value that page posts back into an app
 * login. onCreate wipes all WebView cookies and reads the URL, username and remember-me flag from
 * the arguments. onActivityCreated configures the WebView, registers the y1Response JavaScript
 * bridge and loads the URL. When a finished page's URL contains the postback path, injected script
 * reads a hidden field and passes its value to processResponse, which starts a LoginTask using
 * that value as the access token. LoginTask calls LoginWs off the main thread, then either hands
 * the resident profiles to LoginActivity, shows an explanatory dialog, or opens the email login
 * screen.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.webservices.LoginWs;

import java.net.SocketTimeoutException;

/**
 * Build instances through newInstance so the arguments bundle carries the URL, username and
 * remember-me flag; the constructor only sets empty defaults, and onCreate replaces them with any
 * values found in the arguments.
 */
public class LoginExternalFragment extends Fragment {

    public static final String FRAGMENT_NAME = "login_external_fragment";

    public static final String BUNDLE_KEY_URL = "bundle_key_url";
    public static final String BUNDLE_KEY_USERNAME = "bundle_key_username";
    public static final String BUNDLE_KEY_REMEMBER_ME = "bundle_key_remember_me";

    /**
     * Start page of the WebView; onPageStarted compares each starting URL against it, ignoring
     * case. It is never null after onCreate.
     */
    private String mUrl;
    /**
     * Username sent to LoginWs and written to preferences by every LoginTask created in this
     * class.
     */
    private String mUsername;
    private boolean mRememberMe;

    private WebView mWebView;

    /**
     * Most recent login task. processResponse cancels it before starting a new one, and the
     * certificate retry dialog replaces it.
     */
    private LoginTask mLoginTask;

    //region init
    public LoginExternalFragment(){
        this.mUrl = "";
        this.mUsername = "";
        this.mRememberMe = false;
    }

    public static LoginExternalFragment newInstance(final String url, final String username, final boolean rememberMe){
        LoginExternalFragment fragment = new LoginExternalFragment();

        Bundle bundle = new Bundle();
        // Null or empty URL and username are left out of the bundle, so onCreate keeps its
        // empty-string defaults for them; remember-me is always stored.
        if (url != null && url.length() > 0){
            bundle.putString(BUNDLE_KEY_URL, url);
        }
        if (username != null && username.length() > 0){
            bundle.putString(BUNDLE_KEY_USERNAME, username);
        }
        bundle.putBoolean(BUNDLE_KEY_REMEMBER_ME, rememberMe);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable  final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opting into the options menu is what makes onPrepareOptionsMenu run, and that method
        // hides every item.
        setHasOptionsMenu(true);

        // Runs before the page is loaded in onActivityCreated, so the external page starts with no
        // cookies left in the shared CookieManager.
        clearCookies();

        if (getArguments() != null){
            if (getArguments().containsKey(BUNDLE_KEY_URL)){
                this.mUrl = getArguments().getString(BUNDLE_KEY_URL);
            }
            if (getArguments().containsKey(BUNDLE_KEY_USERNAME)){
                this.mUsername = getArguments().getString(BUNDLE_KEY_USERNAME);
            }
            this.mRememberMe = getArguments().getBoolean(BUNDLE_KEY_REMEMBER_ME);
        }

        //handle null params
        if (this.mUrl == null){
            this.mUrl = "";
        }
        if (this.mUsername == null){
            this.mUsername = "";
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // Reuses a general WebView layout; its own toolbar section is hidden in onActivityCreated,
        // and the action bar is styled in onResume instead.
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        return view;

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Inspection.name());

        // With no view, none of the WebView setup runs and no page is loaded.
        if (getView() != null){
            RelativeLayout container_web_view = getView().findViewById(R.id.container_webview);

            this.mWebView = getView().findViewById(R.id.web_fragment_webview);

            getView().findViewById(R.id.section_fragment_webview_toolbar).setVisibility(View.GONE);

            final ProgressDialog pd = new ProgressDialog(getContext());
            pd.setMessage(getString(R.string.loading));
            pd.setCancelable(true);

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // setAcceptThirdPartyCookies exists from Lollipop on, so third-party cookies are
            // accepted for this WebView only on those API levels.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                CookieManager cm = CookieManager.getInstance();
                if (cm != null){
                    cm.setAcceptThirdPartyCookies(mWebView,true);
                }
            }else{
                if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                    CookieManager cm = CookieManager.getInstance();
                    if (cm != null){
                        cm.setAcceptThirdPartyCookies(mWebView,true);
                    }
                }
            }

            // JavaScript must be on for the page to run and for the javascript: URL injected in
            // onPageFinished to reach the bridge.
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            mWebView.getSettings().setAllowFileAccess(true);
            mWebView.getSettings().setGeolocationEnabled(true);
            mWebView.getSettings().setSupportMultipleWindows(true);
            mWebView.getSettings().setDomStorageEnabled(true);

            mWebView.getSettings().setGeolocationDatabasePath(getActivity().getFilesDir().getPath());

            // Exposes Y1ResponseJavaScriptInterface to page scripts as window.y1Response; only its
            // @JavascriptInterface method, processResponse, can be called from the page.
            mWebView.addJavascriptInterface(new Y1ResponseJavaScriptInterface(), "y1Response");

            // When DEBUG_WEB_VIEW is set, remote debugging of web contents is switched on or off
            // to match IS_QA; the static call needs KitKat or later.
            if (Common.DEBUG_WEB_VIEW) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    WebView.setWebContentsDebuggingEnabled(Common.IS_QA);
                }
            }

            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                    super.onReceivedSslError(view, handler, error);
                }

				@Override
                public void onScaleChanged(final WebView view, final float oldScale, final float newScale) {
                    super.onScaleChanged(view, oldScale, newScale);
                }

                @Override
                public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);

                    // When the start page itself begins loading, the loading dialog is hidden and
                    // the WebView history is cleared; other URLs leave both untouched.
                    if (url.equalsIgnoreCase(mUrl)) {
                        Common.hideProgressDialog(getActivity());
                        view.clearHistory();
                    }

                }

                @Override
                public void onPageFinished(final WebView view, final String url) {
                    super.onPageFinished(view, url);

                    // The postback page is recognised by a lower-cased path substring, so case in
                    // the URL does not matter. Its history is cleared, then injected script reads
                    // the value of the element with id MobileResidentEvremexOneResponseMessage and
                    // hands it to processResponse.
                    if (url != null && url.toLowerCase().contains("/mobileresidentyardionepostback.aspx")) {
                        view.clearHistory();
                        view.loadUrl("javascript:window.y1Response.processResponse(document.getElementById('MobileResidentEvremexOneResponseMessage').value);");
                    }

                }

                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                    // Returning false lets the WebView load every navigation itself, including
                    // redirects within the external login.
                    return false;
                }

            });

            // Loads the start page; an empty URL from missing arguments is still passed as is.
            mWebView.loadUrl(mUrl);
        }
    }
//endregion

    //region lifecycle

    @Override
    public void onResume() {
        super.onResume();
        // Inactivity is checked on every resume, including returns from the background.
        Common.checkUserInactivity(getActivity());

        //Action Bar
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Styles the action bar with the dark content color, an empty title and an up button.
        if(actionBar != null) {
            ColorDrawable colorDrawable = new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
            actionBar.setBackgroundDrawable(colorDrawable);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle("");
        }

        //Status Bar
        Window window = getActivity().getWindow();
        // The window needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS for setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }
    //endregion

    //region menu

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides every menu item, whatever added it, while this fragment is shown.
        for (int i = 0; i < menu.size(); i++){
            menu.getItem(i).setVisible(false);
        }
    }
    //endregion

    //region AsyncTask

    /**
     * Login WebService AsyncTask
     */
    private class LoginTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task owns its own LoginWs, which holds the outcome of the call: resident profiles,
         * error message and error code.
         */
        private final LoginWs mWebService = new LoginWs();
        private Dialog mLoadingDialog;

        /**
         * Value posted back by the external page; it is sent to LoginWs and kept in preferences
         * only when fingerprint login is on.
         */
        private final String mAccessToken;

        /**
         * Constructor
         * @param username
         * @param accessToken
         */
        LoginTask(final String username, final String accessToken) {
            this.mAccessToken = accessToken;

            // Runs on the UI thread when the task is built: preferences are wiped and the username
            // is stored with an empty token, so no data from an earlier session survives a new
            // attempt. Skipped if the activity is gone or finishing.
            if (getActivity() != null && !getActivity().isFinishing()){
                //clear pref when starting new login
                Common.clearPreferences(getActivity());

                //update username field on pref
                SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(getString(R.string.pref_key_username),username);
                editor.putString(getString(R.string.pref_key_token),"");
                editor.commit();
            }
        }

        @Override
        protected void onPreExecute(){
            try {
                // The dialog is dismissed in onPostExecute or onCancelled. Exceptions here are
                // only logged, so the background call still runs.
                this.mLoadingDialog = Common.showLoadingDialog(getActivity());

                if(getView() != null) {
                    getView().announceForAccessibility(getString(R.string.login_in_progress));
                }

            }
            catch(Exception ex){
                Common.logException(ex);
            }
        }

        @Override
        protected Void doInBackground(@Nullable final Void... params) {
            try {
                // Success leaves the error message empty; every failure below records an error and
                // calls cancel(true), so AsyncTask calls onCancelled instead of onPostExecute.
                this.mWebService.loginWithAccessToken(getActivity(), mUsername, this.mAccessToken);

            }catch (RentCafeResidentException ex) {
                // A certificate failure sets only the error code, which onCancelled checks to
                // offer a retry.
                this.mWebService.setErrorMessage(ex.getMessage());
                this.cancel(true);

            } catch (RentCafeCertificateException ex) {
                this.mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);

            }  catch (SocketTimeoutException sex) {
                // getString needs the fragment to be attached; when it is detached, no message is
                // recorded and onCancelled shows whatever the web service already holds.
                if (isAdded()) {
                    this.mWebService.setErrorMessage(getString(R.string.login_timeout));
                }
                this.cancel(true);

            } catch (Exception ex) {
                if (isAdded()) {
                    this.mWebService.setErrorMessage(getString(R.string.err_msg_general_try_again));
                }

                Common.logException(ex);

                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(@Nullable final Void result){
            try {
                // The dialog is dismissed first, so it does not stay on screen when the fragment
                // has gone.
                if(this.mLoadingDialog != null) {
                    this.mLoadingDialog.dismiss();
                }

                if (getView() == null || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // An empty error message means the call succeeded, and the outcome then depends on
                // the resident profiles.
                if(this.mWebService.getErrorMessage().length() == 0) {

                    // Each flag starts true and is cleared by any profile without that condition.
                    // Example: profiles [inactive, active] leave the inactive flag false. With no
                    // profiles all three stay true, so the else branch runs and reports that there
                    // is no active profile.
                    boolean isAllResidentProfilesInactive = true;
                    boolean isAllResidentProfilesPropertyInMaintenanceMode = true;
                    boolean isAllResidentProfilesPropertyAppLoginDisabled = true;
                    for (ResidentProfile p : this.mWebService.getResidentProfiles()) {
                        if(!p.isInactive()) {
                            isAllResidentProfilesInactive = false;
                        }
                        if(!p.isPropertyInMaintenanceMode()) {
                            isAllResidentProfilesPropertyInMaintenanceMode = false;
                        }
                        if(!p.isAppLoginDisabled()){
                            isAllResidentProfilesPropertyAppLoginDisabled = false;
                        }
                    }

                    //Pass unless all profiles are inactive, all are in maintenance mode or all have app login disabled
                    if (!isAllResidentProfilesInactive && !isAllResidentProfilesPropertyInMaintenanceMode && !isAllResidentProfilesPropertyAppLoginDisabled) {

                        if (getActivity() != null && !getActivity().isFinishing()) {
                            getView().announceForAccessibility(getString(R.string.login_successful));

                            Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInUsernamePassword.name());

                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.METHOD, Common.LogInType.EmailPassword.name());
                            FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.LOGIN, bundle);

                            //update rememberMe field in shared preferences
                            SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean(getString(R.string.pref_key_remember_me), mRememberMe);

                            //clear unneeded shared pref data
                            boolean isUsingFingerprint = preferences.getBoolean(getString(R.string.pref_key_is_using_fingerprint), false);
                            if(isUsingFingerprint) {
                                editor.putString(getString(R.string.pref_key_access_token), isUsingFingerprint ? mAccessToken : "");
                                editor.putString(getString(R.string.pref_key_password_encrypted), "");
                                editor.putString(getString(R.string.pref_key_password), "");
                                editor.putString(getString(R.string.pref_key_token), "");
                            }else {
                                editor.putString(getString(R.string.pref_key_access_token),"");
                            }

                            editor.commit();

                            // Sets the shared static flag HIDE_BIOMETRIC_ON_LOGIN after a
                            // successful login.
                            Common.HIDE_BIOMETRIC_ON_LOGIN = true;

                            // Only LoginActivity receives the profiles; the back stack pop is
                            // queued before the activity is told the login succeeded, with the
                            // Password method type.
                            if (getActivity() instanceof LoginActivity) {
                                getFragmentManager().popBackStack();
                                ((LoginActivity) getActivity()).onSuccessfulLogin(this.mWebService.getResidentProfiles(), Common.LoginMethodType.Password);
                            }
                        }

                    } else {

                        // A non-empty list here means at least one flag is true. Checks run in
                        // order: app login disabled first, then maintenance mode, and otherwise
                        // every profile is inactive.
                        if (!this.mWebService.getResidentProfiles().isEmpty()) {

                            if(isAllResidentProfilesPropertyAppLoginDisabled) {
                                // Starts from the first profile's narrative and switches to the
                                // generic login_disabled text once any profile's narrative
                                // differs, ignoring case. Example: "Closed" and "closed" show
                                // "Closed"; "Closed" and "Offline" show the generic text.
                                String propertyAppLoginDisabledError = this.mWebService.getResidentProfiles().get(0).getPropertyMaintenanceModeNarrative();
                                for (ResidentProfile residentProfile : this.mWebService.getResidentProfiles()) {
                                    if (!residentProfile.getPropertyMaintenanceModeNarrative().equalsIgnoreCase(propertyAppLoginDisabledError)) {
                                        propertyAppLoginDisabledError = getString(R.string.login_disabled);
                                    }
                                }

                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    Common.createInformationDialog(getActivity(), "", propertyAppLoginDisabledError, true);
                                }
                            } else if(isAllResidentProfilesPropertyInMaintenanceMode) {

                                // Same rule as above: one shared narrative, compared ignoring
                                // case, is shown as is, and any mismatch gives the generic
                                // maintenance text.
                                String propertyMaintenanceModeNarrative = this.mWebService.getResidentProfiles().get(0).getPropertyMaintenanceModeNarrative();
                                for (ResidentProfile residentProfile : this.mWebService.getResidentProfiles()) {
                                    if (!residentProfile.getPropertyMaintenanceModeNarrative().equalsIgnoreCase(propertyMaintenanceModeNarrative)) {
                                        propertyMaintenanceModeNarrative = getString(R.string.login_accounts_maintenance);
                                    }
                                }

                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    Common.createInformationDialog(getActivity(), "", propertyMaintenanceModeNarrative);
                                }

                            } else {

                                // Reached when every profile is inactive but the profiles are not
                                // all disabled or all in maintenance.
                                Common.createInformationDialog(getActivity(), "", getString(R.string.login_accounts_locked));
                            }
                        }

                        else {

                            // No profiles came back at all, which is logged as a sign-in failure.
                            Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInFailure.name());

                            if (getActivity() != null && !getActivity().isFinishing()) {
                                Common.createInformationDialog(getActivity(), "", getString(R.string.login_no_active_profile));
                            }
                        }
                    }

                } else {

                    // Matches the phrase anywhere in the message, ignoring case, and pushes the
                    // email login screen onto container_activity_login under the back stack name
                    // login_email, which LoginMFAEmailFragment pops back to.
                    if (this.mWebService.getErrorMessage().toLowerCase().contains("invalid username")) {

                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInFailure.name());
                        //show login field fragment
                        LoginEmailFragment fragment = LoginEmailFragment.newInstance(false, "", true);

                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.add(R.id.container_activity_login, fragment, "login_email");
                        transaction.addToBackStack("login_email");

                        transaction.commit();

                    } else {

                        if (getActivity() != null && !getActivity().isFinishing()) {
                            Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInFailure.name());

                            Common.createInformationDialog(getActivity(), "",
                                    this.mWebService.getErrorMessage());
                        }
                    }
                }

            } catch (Exception ex) {
                // Any failure while updating the UI is only logged, and no dialog is shown.
                Common.logException(ex);
            }
        }

        @Override
        protected void onCancelled(){
            // Runs on the UI thread after any cancel(true), including when processResponse
            // replaces an older task. Unlike the constructor, it also blanks the stored username.
            try {
                //clear pref
                Common.clearPreferences(getActivity());

                //Set username and token
                SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(getString(R.string.pref_key_username), "");
                editor.putString(getString(R.string.pref_key_token),"");
                editor.commit();

                if(this.mLoadingDialog != null) {
                    this.mLoadingDialog.dismiss();
                }

                if(getView() != null) {
                    if(mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // For a certificate error, the dialog's action starts a new LoginTask with
                        // the same username and token on the thread pool; its constructor resets
                        // preferences again.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mLoginTask = new LoginTask(mUsername, mAccessToken);
                            mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();

                    } else {
                        // Any other error is shown only while the fragment still has a view.
                        Common.showErrorMessage(getActivity(), mWebService.getErrorMessage());
                    }
                }
            }

            catch(Exception ex){
                Common.logException(ex);
            }
        }
    }
//endregion

    //region inner classes

    private class Y1ResponseJavaScriptInterface {

        /**
         * Called by page script on a WebView thread rather than the main thread, so the work is
         * posted to the UI thread, where AsyncTask must be created and started. Null or empty
         * responses are ignored, and a running task is cancelled before a new one replaces it.
         */
        @JavascriptInterface
        public void processResponse(final String response) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> {

                if (response != null && !response.isEmpty()) {

                    if (mLoginTask != null) {
                        mLoginTask.cancel(true);
                    }

                    mLoginTask = new LoginTask(mUsername, response);
                    mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

            });
        }
    }

    /**
     * Helper method to remove all cookies
     */
    private void clearCookies() {
        try {

            // From Lollipop MR1 on, cookies are removed asynchronously with no callback; older
            // versions remove all cookies and session cookies through CookieSyncManager and then
            // sync.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                CookieManager.getInstance().removeAllCookies(null);
            }

            else {
                CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(getActivity());
                cookieSyncMngr.startSync();

                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();

                cookieSyncMngr.stopSync();
                cookieSyncMngr.sync();
            }

        } catch (Exception ex)
        {
            // Failures are only printed, so onCreate carries on and the page still loads.
            ex.printStackTrace();
        }
    }
    //endregion

}
