/*
 * Runs the first sign-in step. The user enters a username, and a background task checks it with a
 * web service; the reply decides whether an external sign-in page, a multi-factor screen or a
 * password screen comes next. A second path offers fingerprint sign-in. It uses a keystore AES/CBC
 * cipher to decrypt a stored password, or else it falls back to a stored access token, and then
 * starts a separate task that logs in directly. Shared preferences hold the state that both paths
 * read and write: remember-me, the two saved usernames, the encrypted password and its IV, the
 * token, and the fingerprint flags. initBiometrics must run, through updateBiometricStatus in
 * onCreate and onResume, before the prompt can be shown, because it builds the cipher and prompt
 * that the success callback reuses. Each new task cancels the previous task of its kind, and
 * onStop cancels both.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.webservices.LoginVerifyUsernameWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.LoginWs;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Receives fingerprint outcomes through the Common.BiometricAuthenticationCallback methods, which
 * the prompt callback built in initBiometrics forwards to after filtering the error codes.
 */
public class LoginEmailFragment extends Fragment implements Common.BiometricAuthenticationCallback {
    /**
     * Used as both the tag and the back-stack name when LoginTask pushes a fresh copy of this
     * screen after an invalid-username reply.
     */
    public static final String FRAGMENT_NAME = "login_email";
    /**
     * Public so other screens can build arguments with it; onCreate removes this key and the two
     * auto-login keys after reading them, so a later onCreate of the same fragment does not act on
     * them again.
     */
    public static final String BUNDLE_KEY_HIDE_BIOMETRIC = "bundle_key_hide_biometric";
    private static final String BUNDLE_KEY_AUTO_LOGIN = "bundle_key_auto_login";
    private static final String BUNDLE_KEY_AUTO_LOGIN_USERNAME = "bundle_key_auto_login_username";

    private TextInputEditText mUsernameText;
    private View mNextButton;
    private View mNextLabel;
    private SpinKitView mProgressBar;
    private View mBiometricButton;
    private TextView mRememberMeLabel;

    // Biometrics
    private Cipher mCipher;
    /**
     * Rebuilt on every initBiometrics call with this fragment as host; showBiometricAuthentication
     * calls authenticate only when the prompt, its info and mCipher are all non-null.
     */
    private BiometricPrompt mBiometricPrompt;
    private BiometricPrompt.PromptInfo mBiometricPromptInfo;

    /**
     * The task references are kept so that a new request can cancel the running one and onStop can
     * cancel both; the certificate-retry dialogs also replace them with new tasks.
     */
    private VerifyEmailTask mVerifyEmailTask;
    private LoginTask mLoginTask;

    /**
     * When true, onResume does not open the fingerprint prompt by itself; it comes from the
     * arguments or setHideBiometric and is passed on to the email-and-password screen.
     */
    private boolean mHideBiometric = false;
    /**
     * Mirrors the remember-me switch. It starts from the saved preference in onCreateView and is
     * written back to preferences only after a successful LoginTask; VerifyEmailTask hands it to
     * the next screen.
     */
    private boolean mRememberMe = false;

    /**
     * Takes effect at the next onResume, but onCreate overwrites it whenever the arguments still
     * carry the hide key.
     */
    public void setHideBiometric(boolean value) {
        mHideBiometric = value;
    }

    /**
     * For example, newInstance(true, "name", false) makes onCreate start verifying "name" at once,
     * and lets onResume open the fingerprint prompt because hiding is off.
     */
    public static LoginEmailFragment newInstance(boolean autoLogin, String username, boolean hideBiometricPrompt) {
        LoginEmailFragment fragment = new LoginEmailFragment();
        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_KEY_AUTO_LOGIN, autoLogin); // Boolean argument needed to check if we should attempt to automatically log the user in.
        args.putString(BUNDLE_KEY_AUTO_LOGIN_USERNAME, username);
        args.putBoolean(BUNDLE_KEY_HIDE_BIOMETRIC, hideBiometricPrompt);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No options menu is wanted on this screen; onResume also empties the action bar title and
        // shows only the up arrow.
        this.setHasOptionsMenu(false);

        // Runs before the arguments are read, so the cipher and prompt already exist when onResume
        // may show the prompt; it returns at once if there is no live activity.
        updateBiometricStatus();

        boolean autoLogin = false;
        String autoLoginUsername = "";

        // The auto-login flag and username are read and removed together; a missing username
        // becomes "", and VerifyEmailTask still sends that.
        if (getArguments() != null) {
            if (getArguments().containsKey(BUNDLE_KEY_AUTO_LOGIN)) {
                // Check if we should attempt to log the user in.
                autoLogin = getArguments().getBoolean(BUNDLE_KEY_AUTO_LOGIN);
                autoLoginUsername = getArguments().getString(BUNDLE_KEY_AUTO_LOGIN_USERNAME, "");
                getArguments().remove(BUNDLE_KEY_AUTO_LOGIN);
                getArguments().remove(BUNDLE_KEY_AUTO_LOGIN_USERNAME);
            }

            if (getArguments().containsKey(BUNDLE_KEY_HIDE_BIOMETRIC)) {
                mHideBiometric = getArguments().getBoolean(BUNDLE_KEY_HIDE_BIOMETRIC);
                getArguments().remove(BUNDLE_KEY_HIDE_BIOMETRIC);
            }
        }

        // Verification starts here, before any view exists. execute() uses AsyncTask's default
        // serial executor, unlike the button path, which uses the thread pool. The task's view
        // updates are guarded by getView, so they are skipped until the view is built.
        if (autoLogin) {
            if (mVerifyEmailTask != null)
                mVerifyEmailTask.cancel(true);
            mVerifyEmailTask = new VerifyEmailTask(autoLoginUsername);
            mVerifyEmailTask.execute();
        }

        try {
            // Load the default keystore.
            KeyStore keyStore;
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null);
        } catch (KeyStoreException ke) {
            ke.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_login_email, container, false);

        mProgressBar = rootView.findViewById(R.id.progressbar_fragment_login_email_next);

        // Background
        ImageView backgroundImageView = rootView.findViewById(R.id.img_fragment_login_email_background);
        Drawable backgroundDrawable = ColorManager.getInstance().getDrawable(getContext(), R.drawable.img_background);
        backgroundImageView.setImageDrawable(backgroundDrawable);

        // Logo
        ImageView logoImageView = rootView.findViewById(R.id.img_fragment_login_email_logo);
        Drawable logoDrawable = ColorManager.getInstance().getDrawable(getContext(), R.drawable.ic_logo);
        logoImageView.setImageDrawable(logoDrawable);

        // Both flags are read once for the initial view; updateUI, called from onResume, reads
        // them again and sets the username field a second time.
        SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        // Remember Me
        boolean isUsingFingerprint = preferences.getBoolean(getString(R.string.pref_key_is_using_fingerprint), false);
        boolean rememberMe = preferences.getBoolean(getString(R.string.pref_key_remember_me), false);
        mRememberMe = rememberMe;

        // Clear the stored pmuserexresxrefid.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(getString(R.string.pref_key_pmuserexresxrefid), "");
        editor.commit();

        // Remember Me
        String savedUsername = preferences.getString(getString(isUsingFingerprint ? R.string.pref_key_username_for_fingerprint_sign_in : R.string.pref_key_username), "");
        mRememberMeLabel = rootView.findViewById(R.id.lbl_fragment_login_email_remember_me);
        // Kept out of accessibility while the view is set up; onResume sets it back to automatic.
        ViewCompat.setImportantForAccessibility(mRememberMeLabel, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The remember-me row is hidden while fingerprint sign-in is on, since the fingerprint
        // username is used instead.
        rootView.findViewById(R.id.section_fragment_login_email_remember_me).setVisibility(isUsingFingerprint ? View.GONE : View.VISIBLE);
        final SwitchCompat rememberMeSwitch = rootView.findViewById(R.id.switch_fragment_login_email_remember_me);
        rememberMeSwitch.setChecked(rememberMe);
        rememberMeSwitch.setContentDescription(getString(R.string.login_remember_me_acc));
        // Switching off immediately blanks the saved username, password, token and resident id and
        // stores remember-me as false. Switching on stores nothing; that choice reaches
        // preferences only after a successful LoginTask.
        rememberMeSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (!isChecked && getActivity() != null) {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                prefsEditor.putBoolean(getString(R.string.pref_key_remember_me), false);
                prefsEditor.putString(getString(R.string.pref_key_username), "");
                prefsEditor.putString(getString(R.string.pref_key_password), "");
                prefsEditor.putString(getString(R.string.pref_key_token), "");
                prefsEditor.putString(getString(R.string.pref_key_pmuserexresxrefid), "");
                prefsEditor.commit();
            }
            mRememberMe = isChecked;
        });
        // The track and thumb tints come from ColorManager state lists, and SRC_IN replaces the
        // default colours rather than blending with them.
        rememberMeSwitch.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getActivity()));
        rememberMeSwitch.setTrackTintMode(PorterDuff.Mode.SRC_IN);
        rememberMeSwitch.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getActivity()));
        rememberMeSwitch.setThumbTintMode(PorterDuff.Mode.SRC_IN);
        // A single empty state set matches every state. Paired with Color.WHITE, this list would
        // tint white in all states. It is built but not applied anywhere.
        int[][] states = new int[][]{new int[]{},};
        int[] colors = new int[]{Color.WHITE,};
        ColorStateList colorStateList = new ColorStateList(states, colors);

        // Username
        TextInputLayout usernameLayout = rootView.findViewById(R.id.input_fragment_login_email_username);
        usernameLayout.setErrorEnabled(false);
        ColorManager.getInstance().styleTextInputLayout(usernameLayout, Color.WHITE, Color.WHITE, Color.WHITE);

        mUsernameText = rootView.findViewById(R.id.txt_fragment_login_email_username);
        mUsernameText.setTextColor(Color.WHITE);
        mUsernameText.setHintTextColor(getResources().getColor(R.color.gray));
        // The floating hint is shown only while the field is empty, and typing any character
        // removes the required-field error that the next button can set.
        mUsernameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable != null) {
                    usernameLayout.setHintEnabled(editable.toString().length() == 0);

                    if (editable.toString().length() > 0) {
                        usernameLayout.setErrorEnabled(false);
                        usernameLayout.setError(null);
                    }
                }
            }

        });
        // setText fires the watcher above. The next line then sets the hint from the saved name
        // itself rather than from the text shown.
        mUsernameText.setText(isUsingFingerprint || rememberMe ? savedUsername : "");
        usernameLayout.setHintEnabled(savedUsername != null && savedUsername.length() == 0);

        // Next Button
        mNextLabel = rootView.findViewById(R.id.lbl_fragment_login_email_next);
        mNextButton = rootView.findViewById(R.id.btn_fragment_login_email_next);
        // mutate gives this button its own drawable state, so the colour filter does not spread to
        // other views that load the same background.
        mNextButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        // An empty name shows the required error and puts focus back on the field. Otherwise any
        // running verification is cancelled and a new one starts, so after a double tap only the
        // latest request reaches onPostExecute.
        mNextButton.setOnClickListener(view -> {
            Common.hideSoftKeyboard(getActivity());
            String username = mUsernameText.getText().toString();

            if (username.length() == 0) {
                usernameLayout.setErrorEnabled(true);
                usernameLayout.setError(getString(R.string.required_field));
                mUsernameText.requestFocus();
            } else {
                usernameLayout.setErrorEnabled(false);
                usernameLayout.setError(null);
                mUsernameText.clearFocus();

                try {
                    if (mVerifyEmailTask != null)
                        mVerifyEmailTask.cancel(true);
                    // Building the task already calls Common.clearPreferences in its constructor,
                    // before the request runs.
                    mVerifyEmailTask = new VerifyEmailTask(username);
                    mVerifyEmailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {
                    Common.logException(e);
                }
            }
        });

        // Other ways to sign in: the email and password screen, which also offers the phone
        // verification code.
        rootView.findViewById(R.id.btn_fragment_login_email_other_options).setOnClickListener(view -> {
            Common.hideSoftKeyboard(getActivity());
            // replace, unlike the add used for the screens opened after verification, removes this
            // view while the other screen is shown, and addToBackStack lets the back key bring it
            // back.
            LoginEmailPasswordFragment fragment = LoginEmailPasswordFragment.newInstance(false, mUsernameText.getText().toString(), "", mHideBiometric);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.container_activity_login, fragment, "login_email_password");
            transaction.addToBackStack("login_email_password");
            transaction.commit();
        });

        // fingerprint
        mBiometricButton = rootView.findViewById(R.id.btn_fragment_login_email_fingerprint);
        // Depends only on the preference here; updateUI, run on each resume, also requires device
        // support before showing the button.
        mBiometricButton.setVisibility(isUsingFingerprint ? View.VISIBLE : View.GONE);
        // The disabled flag, which the error callbacks set, is checked first; while it is set, a
        // tap only shows the explanation dialog and never opens the prompt.
        mBiometricButton.setOnClickListener(view -> {
            // Sign in with fingerprint
            try {
                final boolean isFingerprintDisabled = preferences.getBoolean(getString(R.string.pref_key_is_fingerprint_disabled), false);

                if (isFingerprintDisabled) {
                    Common.createInformationDialog(getActivity(), "", getString(R.string.biometric_disabled, getString(R.string.biometric_fingerprint)));
                } else {
                    showBiometricAuthentication();
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        });

        // The test bar is built only while Common.IS_QA or Common.IS_UAT is set; its visibility is
        // decided once, when the view is created.
        if (Common.IS_QA || Common.IS_UAT) {
            rootView.findViewById(R.id.section_fragment_login_email_qa_bar).setVisibility(View.VISIBLE);
            // Lets a tester set company, property and portfolio ids through Common's white-label
            // setters.
            rootView.findViewById(R.id.btn_fragment_login_email_white_label).setOnClickListener(view -> {
                // create edit elements.
                LinearLayout layout = new LinearLayout(getActivity());
                layout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                final EditText companyEditText = new EditText(getActivity());
                layout.addView(companyEditText);
                companyEditText.setHint("Company");
                // A stored id of zero or less shows as an empty field rather than "0".
                companyEditText.setText(Common.getWhiteLabelCompany() > 0 ? Integer.toString(Common.getWhiteLabelCompany()) : "");
                companyEditText.setLayoutParams(params);
                companyEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

                final EditText propertyEditText = new EditText(getActivity());
                layout.addView(propertyEditText);
                propertyEditText.setHint("Property");
                propertyEditText.setText(Common.getWhiteLabelProperty() > 0 ? Integer.toString(Common.getWhiteLabelProperty()) : "");
                propertyEditText.setLayoutParams(params);
                propertyEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

                final EditText portfolioEditText = new EditText(getActivity());
                layout.addView(portfolioEditText);
                portfolioEditText.setHint("Portfolio");
                portfolioEditText.setText(Common.getWhiteLabelPortfolio() > 0 ? Integer.toString(Common.getWhiteLabelPortfolio()) : "");
                portfolioEditText.setLayoutParams(params);
                portfolioEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

                // Build the dialog
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle("Company/Property Id");
                alertDialogBuilder.setView(layout);
                alertDialogBuilder.setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> dialog.dismiss());
                alertDialogBuilder.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> {
                    try {
                        String companyStr = companyEditText.getText() != null ? companyEditText.getText().toString() : "";
                        String propertyStr = propertyEditText.getText() != null ? propertyEditText.getText().toString() : "";
                        String portfolioStr = portfolioEditText.getText() != null ? portfolioEditText.getText().toString() : "";
                        // An empty field counts as 0. A value that Integer.parseInt rejects, such
                        // as one above Integer.MAX_VALUE, jumps to the catch below before any
                        // setter runs, so the stored ids stay as they were.
                        int companyID = companyStr.length() > 0 ? Integer.parseInt(companyStr) : 0;
                        int propertyID = propertyStr.length() > 0 ? Integer.parseInt(propertyStr) : 0;
                        int portfolioID = portfolioStr.length() > 0 ? Integer.parseInt(portfolioStr) : 0;

                        // Company wins over property. Company 12 with property 34 stores the
                        // company and the portfolio and leaves the property id unchanged; property
                        // 34 alone stores only that property; all zero or empty resets all three
                        // ids.
                        if (companyID > 0) {
                            Common.setWhiteLabelCompany(companyID);
                            Common.setWhiteLabelPortfolio(portfolioID);
                        } else if (propertyID > 0) {
                            Common.setWhiteLabelProperty(propertyID);
                        } else {
                            Common.setWhiteLabelCompany(0);
                            Common.setWhiteLabelProperty(0);
                            Common.setWhiteLabelPortfolio(0);
                        }

                        Common.hideSoftKeyboard(getActivity());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Common.hideSoftKeyboard(getActivity());
                    dialog.dismiss();
                });

                alertDialogBuilder.show();
            });

            // Test URL
            {
                // The starting label follows whichever of the two static flags is set when the
                // view is built.
                String urlText;

                if (Common.IS_QA) {
                    urlText = "QA";
                } else if (Common.IS_UAT) {
                    urlText = "UAT";
                } else {
                    urlText = "Live";
                }

                TextView urlButton = rootView.findViewById(R.id.btn_fragment_login_email_url);
                urlButton.setText(urlText);
                // Each tap rewrites both static flags in the cycle QA, UAT, Live, QA, so any code
                // reading them afterwards sees the new choice; the bar stays visible after Live
                // because its visibility is not updated here.
                urlButton.setOnClickListener(view -> {
                    String newUrlText;

                    if (Common.IS_QA) {
                        Common.IS_QA = false;

                        Common.IS_UAT = true;
                        newUrlText = "UAT";
                    } else if (Common.IS_UAT) {
                        Common.IS_QA = false;

                        Common.IS_UAT = false;
                        newUrlText = "Live";
                    } else {
                        Common.IS_QA = true;

                        Common.IS_UAT = false;
                        newUrlText = "QA";
                    }

                    urlButton.setText(newUrlText);
                });
            }
        }

        // Accessibility
        if (Common.IS_QA) {
            mProgressBar.setContentDescription(getString(R.string.acc_id_loading));
            logoImageView.setContentDescription(getString(R.string.img_description_activity_login_logo));
            usernameLayout.getEditText().setContentDescription(getString(R.string.acc_id_login_email));
            mBiometricButton.setContentDescription(getString(R.string.img_description_fingerprint));
            mNextButton.setContentDescription(getString(R.string.acc_id_login_login));
            rememberMeSwitch.setContentDescription(getString(R.string.acc_id_login_remember_me));
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The class's simple name is recorded as the screen name under the sign-in content type
        // each time the activity is created with this fragment.
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.SignIn.name());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set the action bar's title.
        if (getActivity() != null && !getActivity().isFinishing()) {
            AppCompatActivity appCompatActivity = ((AppCompatActivity) getActivity());
            ActionBar actionBar = appCompatActivity.getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle("");
            }
        }

        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for setStatusBarColor to take effect.
        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));

        if (getView() != null) {
            getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        // Cookies are cleared for the previous user's stored id on every resume, not only on the
        // first show.
        SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        String previousPmUserExResXrefId = preferences.getString(getString(R.string.pref_key_previous_user_pmuserexresxrefid), "");
        Common.clearCookies(getActivity(), previousPmUserExResXrefId);

        // The cipher and prompt are rebuilt on every resume, so a key invalidated while the app
        // was away is caught before updateUI decides whether to show the fingerprint button.
        updateBiometricStatus();
        updateUI();

        ViewCompat.setImportantForAccessibility(mRememberMeLabel, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_AUTO);

        // The prompt opens by itself only when neither the static Common.HIDE_BIOMETRIC_ON_LOGIN,
        // which a successful LoginTask sets, nor this fragment's own flag hides it;
        // showBiometricAuthentication then checks preferences and support again.
        if (!Common.HIDE_BIOMETRIC_ON_LOGIN && !mHideBiometric && getActivity() != null && !getActivity().isFinishing())
            showBiometricAuthentication();
    }

    @Override
    public void onStop() {
        try {
            if (mVerifyEmailTask != null)
                mVerifyEmailTask.cancel(true);

            if (mLoginTask != null)
                mLoginTask.cancel(true);
        } catch (Exception e) {
            Common.logException(e);
        }

        super.onStop();
    }

    /**
     * Refills the username in the same order as onCreateView: the fingerprint name first, then the
     * remember-me name, otherwise empty. The fingerprint button needs both the preference and
     * device support. It returns early without an activity or a view, so calls from error
     * callbacks after detach change nothing.
     */
    private void updateUI() {
        try {
            if (getActivity() == null || getActivity().isFinishing() || getView() == null)
                return;

            final SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
            final boolean rememberMe = preferences.getBoolean(getString(R.string.pref_key_remember_me), false);
            final boolean isUsingFingerprint = preferences.getBoolean(getString(R.string.pref_key_is_using_fingerprint), false);
            final boolean isFingerprintSupported = isUsingFingerprint && Common.isBiometricSupported(getActivity());

            mBiometricButton.setVisibility(isFingerprintSupported ? View.VISIBLE : View.GONE);

            if (isUsingFingerprint) {
                mUsernameText.setText(preferences.getString(getString(R.string.pref_key_username_for_fingerprint_sign_in), ""));
            } else if (rememberMe ) {
                mUsernameText.setText(preferences.getString(getString(R.string.pref_key_username), ""));
            } else {
                mUsernameText.setText("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If the device cannot do biometrics, the is-using-fingerprint preference is switched off for
     * good. A permanently invalidated key turns fingerprint sign-in off and tells the user why.
     * Other exceptions from initBiometrics are printed and ignored, so a failed cipher set-up
     * leaves the earlier prompt state in place.
     */
    private void updateBiometricStatus() {
        try {
            if (getActivity() == null || getActivity().isFinishing())
                return;

            initBiometrics();

            // When the device lacks biometric support, the preference is switched off, so updateUI
            // hides the button on every later resume.
            if (!Common.isBiometricSupported(getActivity())) {

                SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(getString(R.string.pref_key_is_using_fingerprint), false);
                editor.commit();
            }
        } catch (KeyPermanentlyInvalidatedException e) {
            SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);

            if (preferences.getBoolean(getString(R.string.pref_key_is_using_fingerprint), false)) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(getString(R.string.pref_key_is_using_fingerprint), false);
                editor.commit();
                Common.createInformationDialog(getActivity(), null, getString(R.string.biometric_new_fingerprint_added));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns silently unless all of these hold: API 23 or later, device support, the
     * USE_FINGERPRINT permission, fingerprint on and not disabled, a saved fingerprint username,
     * and either an encrypted password or a token. The prompt is tied to mCipher through a
     * CryptoObject, and the success callback then decrypts with that same cipher.
     */
    private void showBiometricAuthentication() {
        SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        if (Common.isBiometricSupported(getActivity()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                    boolean isUsingFingerprint = preferences.getBoolean(getString(R.string.pref_key_is_using_fingerprint), false);
                    boolean isFingerprintDisabled = preferences.getBoolean(getString(R.string.pref_key_is_fingerprint_disabled), false);
                    String username = preferences.getString(getString(R.string.pref_key_username_for_fingerprint_sign_in), "");
                    String password = preferences.getString(getString(R.string.pref_key_password_encrypted), "");
                    String token = preferences.getString(getString(R.string.pref_key_access_token), "");
                    boolean hasPassword = password != null && !password.isEmpty();
                    boolean hasToken = token != null && !token.isEmpty();

                    if (isUsingFingerprint && !isFingerprintDisabled && username != null && !username.isEmpty() && (hasPassword || hasToken)) {
                        if (mBiometricPrompt != null && mBiometricPromptInfo != null && mCipher != null) {
                            mBiometricPrompt.authenticate(mBiometricPromptInfo, new BiometricPrompt.CryptoObject(mCipher));
                        }
                    }
                }
            } catch (Exception e) {
                // The same handling as in updateBiometricStatus: fingerprint sign-in is switched
                // off and the user is told why.
                if (e instanceof KeyPermanentlyInvalidatedException) {
                    editor.putBoolean(getString(R.string.pref_key_is_using_fingerprint), false);
                    editor.commit();
                    Common.createInformationDialog(getActivity(), null, getString(R.string.biometric_new_fingerprint_added));
                } else {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A stored encrypted password takes precedence over the token. It is decoded from URL-safe
     * Base64, decrypted with mCipher and read as UTF-8, and the token is then dropped. With both
     * stored, LoginTask gets the password and ""; with only a token it gets "" and the token.
     * IllegalStateException, which Cipher throws if it was never initialised, is only printed,
     * while any other failure, such as a bad padding on decrypt, shows the biometric error dialog.
     */
    @Override
    public void onAuthenticationSucceeded() {
        try {
            if (isAdded()) {
                SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                String username = preferences.getString(getString(R.string.pref_key_username_for_fingerprint_sign_in), "");
                String encryptedPassword = preferences.getString(getString(R.string.pref_key_password_encrypted), "");
                String token = preferences.getString(getString(R.string.pref_key_access_token), "");
                boolean hasPassword = encryptedPassword != null && encryptedPassword.length() > 0;
                boolean hasToken = token != null && token.length() > 0;

                if (username != null && username.length() > 0 && (hasPassword || hasToken)) {
                    String password = "";
                    String accessToken = token;

                    if (hasPassword) {
                        password = new String(mCipher.doFinal(android.util.Base64.decode(encryptedPassword, android.util.Base64.URL_SAFE)), StandardCharsets.UTF_8);
                        accessToken = "";
                    }

                    // A password that decrypts to an empty string, with the token already dropped,
                    // leads to the error dialog rather than a login.
                    if (password.length() > 0 || accessToken.length() > 0) {
                        if (mLoginTask != null)
                            mLoginTask.cancel(true);
                        mLoginTask = new LoginTask(password, accessToken);
                        mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        Common.createInformationDialog(getActivity(), "", getString(R.string.biometric_error));
                    }
                } else {
                    Common.createInformationDialog(getActivity(), "", getString(R.string.biometric_error));
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Common.logException(e);

            try {
                if (isAdded()) {
                    Common.createInformationDialog(getActivity(), "", getString(R.string.biometric_error));
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    @Override
    public void onAuthenticationError() {
        if (isAdded()) {
            SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(getString(R.string.pref_key_is_fingerprint_disabled), true);
            editor.commit();
            Common.createInformationDialog(getActivity(), "", getString(R.string.biometric_disabled, getString(R.string.biometric_fingerprint)));
        }

        updateUI();
    }

    @Override
    public void onAuthenticationError(String message) {
        if (isAdded()) {
            SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(getString(R.string.pref_key_is_fingerprint_disabled), true);
            editor.commit();
            Common.createInformationDialog(getActivity(), "", getString(R.string.biometric_disabled, message));
        }

        updateUI();
    }

    /**
     * On API 23 and later, loads the named keystore and its named AES key, then initialises an
     * AES/CBC/PKCS7 cipher for decryption with the IV saved in preferences as URL-safe Base64.
     * Without a saved IV the cipher is created but not initialised, and the result stays false.
     * Below API 23 there is no cipher step. The result is true only when that step succeeded or
     * was skipped and the prompt was built.
     */
    private boolean initBiometrics() throws Exception {
        KeyStore keyStore;
        boolean initializeCipher = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            keyStore = KeyStore.getInstance(getString(R.string.keystore_name));
            mCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(getString(R.string.key_name), null);
            String encodedIvParameters;
            byte[] ivParameters;

            SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
            encodedIvParameters = preferences.getString(getString(R.string.pref_key_fingerprint_iv_parameter), "");

            if (encodedIvParameters != null && encodedIvParameters.length() > 0) {
                ivParameters = android.util.Base64.decode(encodedIvParameters, android.util.Base64.URL_SAFE);
            } else
                ivParameters = null;

            if (ivParameters != null) {
                IvParameterSpec ivParameterSpec = new IvParameterSpec(ivParameters);
                mCipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
                initializeCipher = true;
            }
        } else {
            initializeCipher = true;
        }

        try {
            BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);

                    if (isAdded()) {
                        // Permanent lockout passes the platform's message to the dialog. The
                        // negative button, a user cancel and a system cancel count as a plain
                        // dismissal and store nothing. Every other code disables fingerprint
                        // sign-in.
                        if (errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
                            LoginEmailFragment.this.onAuthenticationError(errString.toString());
                        } else if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                                || errorCode == BiometricPrompt.ERROR_USER_CANCELED
                                || errorCode == BiometricPrompt.ERROR_CANCELED) {

                            // Biometric User Interface has been dismissed.
                        } else {
                            LoginEmailFragment.this.onAuthenticationError();
                        }
                    }
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    LoginEmailFragment.this.onAuthenticationSucceeded();
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();

                    try {
                        if (isAdded()) {
                            Snackbar snackbar = Snackbar.make(LoginEmailFragment.this.getView(), LoginEmailFragment.this.getString(R.string.biometric_setup_not_recognized), Snackbar.LENGTH_SHORT);
                            snackbar.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            // The fragment host ties the prompt to this fragment's lifecycle, and the main
            // executor delivers callbacks on the UI thread, which the view and Snackbar calls in
            // them need.
            mBiometricPrompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(getActivity()), authenticationCallback);
            // setConfirmationRequired(false) lets a passive biometric finish without an extra
            // confirm tap; the negative button text is required, since build() rejects prompt info
            // without it when device credentials are not allowed.
            mBiometricPromptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(getString(R.string.biometric_sign_in))
                    .setConfirmationRequired(false)
                    .setNegativeButtonText(getString(R.string.cancel))
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
            initializeCipher = false;
        }

        return initializeCipher;
    }

    /**
     * Logs in with the fingerprint username and either a password or a token, then passes the
     * resident profiles to LoginActivity. The web-service object carries the error message and
     * error code from doInBackground to onPostExecute or onCancelled.
     */
    private class LoginTask extends AsyncTask<Void, Void, Void> {

        private final LoginWs mWebService = new LoginWs();
        private final String mUsername;
        private final String mPassword;
        private final String mAccessToken;

        /**
         * Used by the certificate retry. It rereads everything from preferences and decrypts the
         * stored password again with mCipher; a decrypt failure is printed and leaves the password
         * empty, so doInBackground falls back to the token read here.
         */
        LoginTask() {
            if (getActivity() != null && !getActivity().isFinishing()) {
                SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                mUsername = preferences.getString(getString(R.string.pref_key_username_for_fingerprint_sign_in), "");

                mAccessToken = preferences.getString(getString(R.string.pref_key_access_token), "");

                String encodedPassword = preferences.getString(getString(R.string.pref_key_password_encrypted), "");
                String decodedPassword = "";

                if (encodedPassword != null && !encodedPassword.isEmpty()) {
                    try {
                        decodedPassword = new String(mCipher.doFinal(android.util.Base64.decode(encodedPassword, android.util.Base64.URL_SAFE)), StandardCharsets.UTF_8);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                mPassword = decodedPassword;
            } else {
                mUsername = "";
                mPassword = "";
                mAccessToken = "";
            }
        }

        /**
         * A non-empty password wins and the token is dropped. When only the token argument is
         * non-empty, that argument just selects the branch, and the token used is the one read
         * from preferences.
         */
        LoginTask(final String password, final String accessToken) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                mUsername = preferences.getString(getString(R.string.pref_key_username_for_fingerprint_sign_in), "");

                if (password != null && !password.isEmpty()) {
                    mPassword = password;
                    mAccessToken = "";
                } else if (accessToken != null && !accessToken.isEmpty()) {
                    mPassword = "";
                    mAccessToken = preferences.getString(getString(R.string.pref_key_access_token), "");
                } else {
                    mPassword = "";
                    mAccessToken = "";
                }
            } else {
                mUsername = "";
                mPassword = "";
                mAccessToken = "";
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                if (mNextButton != null) {
                    mNextButton.setAlpha(0.5f);
                    mNextButton.setClickable(false);
                }

                if (mNextLabel != null) {
                    mNextLabel.setVisibility(View.GONE);
                }

                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }

                if (getView() != null) {
                    getView().announceForAccessibility(getString(R.string.login_in_progress));
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                if (mUsername != null && !mUsername.isEmpty()) {
                    if (mPassword != null && !mPassword.isEmpty()) {
                        mWebService.login(getActivity(), mUsername, mPassword);
                    } else if (mAccessToken != null && !mAccessToken.isEmpty()) {
                        mWebService.loginWithAccessToken(getActivity(), mUsername, mAccessToken);
                    }
                }
            } catch (RentCafeResidentException rre) {
                mWebService.setErrorMessage(rre.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException rce) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (SocketTimeoutException ste) {
                if (LoginEmailFragment.this.isAdded())
                    mWebService.setErrorMessage(getString(R.string.login_timeout));
                cancel(true);
            } catch (Exception e) {
                if (LoginEmailFragment.this.isAdded())
                    mWebService.setErrorMessage(getString(R.string.err_msg_general_try_again));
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

                if (mNextButton != null) {
                    mNextButton.setAlpha(1.0f);
                    mNextButton.setClickable(true);
                }

                if (mNextLabel != null) {
                    mNextLabel.setVisibility(View.VISIBLE);
                }

                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }

                // An empty error message means the call completed, but the profiles can still
                // block sign-in.
                if (mWebService.getErrorMessage().length() == 0) {
                    // All three flags start true, and each becomes false as soon as one profile
                    // lacks that condition, so a flag stays true only when every profile has it.
                    // With two profiles, one inactive and one active, isInactiveOrPending ends
                    // false; with no profiles all three stay true.
                    boolean isInactiveOrPending = true;
                    boolean isPropertyInMaintenanceMode = true;
                    boolean isAppLoginDisabled = true;

                    for (ResidentProfile profile : mWebService.getResidentProfiles()) {
                        if (!profile.isInactive()) {
                            isInactiveOrPending = false;
                        }

                        if (!profile.isPropertyInMaintenanceMode()) {
                            isPropertyInMaintenanceMode = false;
                        }

                        if (!profile.isAppLoginDisabled()) {
                            isAppLoginDisabled = false;
                        }
                    }

                    if (isInactiveOrPending || isPropertyInMaintenanceMode || isAppLoginDisabled) {
                        // Handle inactive resident accounts.
                        if (mWebService.getResidentProfiles().size() == 0) {
                            Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInFailure.name());
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                Common.createInformationDialog(getActivity(), "", getString(R.string.login_no_active_profile));
                            }
                        } else if (isAppLoginDisabled) {
                            // The first profile's narrative is shown when every profile has the
                            // same one, compared ignoring case, so "Closed" and "closed" keep
                            // "Closed"; any mismatch replaces it with the generic disabled text.
                            String propertyMaintenanceModeNarrative = mWebService.getResidentProfiles().get(0).getPropertyMaintenanceModeNarrative();

                            for (ResidentProfile profile : mWebService.getResidentProfiles()) {
                                if (!profile.getPropertyMaintenanceModeNarrative().equalsIgnoreCase(propertyMaintenanceModeNarrative))
                                    propertyMaintenanceModeNarrative = getString(R.string.login_disabled);
                            }

                            if (getActivity() != null && !getActivity().isFinishing())
                                Common.createInformationDialog(getActivity(), "", propertyMaintenanceModeNarrative, true);
                        } else if (isPropertyInMaintenanceMode) {
                            // The same comparison as above, except that a mismatch falls back to
                            // the generic maintenance text.
                            String propertyMaintenanceModeNarrative = mWebService.getResidentProfiles().get(0).getPropertyMaintenanceModeNarrative();

                            for (ResidentProfile profile : mWebService.getResidentProfiles()) {
                                if (!profile.getPropertyMaintenanceModeNarrative().equalsIgnoreCase(propertyMaintenanceModeNarrative)) {
                                    propertyMaintenanceModeNarrative = getString(R.string.login_accounts_maintenance);
                                }
                            }
                            if (getActivity() != null && !getActivity().isFinishing())
                                Common.createInformationDialog(getActivity(), "", propertyMaintenanceModeNarrative);
                        } else {
                            Common.createInformationDialog(getActivity(), "", getString(R.string.login_accounts_locked));
                        }
                    } else {
                        // Remember-me is saved only here, after a successful login. Setting
                        // Common.HIDE_BIOMETRIC_ON_LOGIN stops this screen's onResume from opening
                        // the prompt by itself again.
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            getView().announceForAccessibility(getString(R.string.login_successful));

                            Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInUsernamePassword.name());
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.METHOD, Common.LogInType.EmailPassword.name());
                            FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.LOGIN, bundle);

                            SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean(getString(R.string.pref_key_remember_me), mRememberMe);
                            editor.commit();

                            Common.HIDE_BIOMETRIC_ON_LOGIN = true;

                            // The profiles reach onSuccessfulLogin only when the host is a
                            // LoginActivity; any other host gets nothing beyond the saved
                            // preferences.
                            if (getActivity() instanceof LoginActivity) {
                                final java.util.ArrayList<ResidentProfile> residentProfiles = mWebService.getResidentProfiles();
                                ((LoginActivity) getActivity()).onSuccessfulLogin(residentProfiles, Common.LoginMethodType.Password);
                            }
                        }
                    }
                } else if (mWebService.getErrorMessage().toLowerCase().contains("invalid username")) {
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInFailure.name());
                    LoginEmailFragment fragment = LoginEmailFragment.newInstance(false, "", true);

                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.add(R.id.container_activity_login, fragment, LoginEmailFragment.FRAGMENT_NAME);
                    fragmentTransaction.addToBackStack(LoginEmailFragment.FRAGMENT_NAME);
                    fragmentTransaction.commit();
                } else {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInFailure.name());
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected void onCancelled() {
            try {
                Common.clearPreferences(getActivity());

                if (getView() != null) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mLoginTask = new LoginTask();
                            mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        if (mNextButton != null) {
                            mNextButton.setAlpha(1.0f);
                            mNextButton.setClickable(true);
                        }

                        if (mNextLabel != null) {
                            mNextLabel.setVisibility(View.VISIBLE);
                        }

                        if (mProgressBar != null) {
                            mProgressBar.setVisibility(View.GONE);
                        }

                        Common.showErrorMessage(getActivity(), mWebService.getErrorMessage());
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Asks the username web service which sign-in methods apply to the name, then adds the
     * matching next screen on top of this one. It is built by the next button, by onCreate's
     * auto-login and by its own certificate retry.
     */
    private class VerifyEmailTask extends AsyncTask<Void, Void, Void> {
        private final LoginVerifyUsernameWs mWebService = new LoginVerifyUsernameWs();
        private String mUsername;

        /**
         * Preferences are cleared as soon as the task is built, before it runs, and even if a
         * newer task cancels it before it starts.
         */
        VerifyEmailTask(final String username) {
            mUsername = username;

            if (getActivity() != null && !getActivity().isFinishing()) {
                Common.clearPreferences(getActivity());
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                if (getView() != null) {
                    if (mNextButton != null) {
                        mNextButton.setAlpha(0.5f);
                        mNextButton.setClickable(false);
                    }

                    if (mNextLabel != null) {
                        mNextLabel.setVisibility(View.GONE);
                    }

                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }

                    getView().announceForAccessibility(getString(R.string.loading));
                }

                SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                String previousPmUserExResXrefId = preferences.getString(getString(R.string.pref_key_previous_user_pmuserexresxrefid), "");
                Common.clearCookies(getActivity(), "-1");

                preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(getString(R.string.pref_key_session_id), "");
                editor.commit();

            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Errors are handled as in LoginTask: a message or the certificate code is stored,
            // then the task cancels itself so onCancelled reports the outcome.
            try {
                mWebService.verifyUsername(getActivity(), mUsername);
            } catch (RentCafeResidentException rre) {
                mWebService.setErrorMessage(rre.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException rce) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (SocketTimeoutException ste) {
                if (LoginEmailFragment.this.isAdded())
                    mWebService.setErrorMessage(getString(R.string.login_timeout));
                cancel(true);
            } catch (Exception e) {
                if (LoginEmailFragment.this.isAdded())
                    mWebService.setErrorMessage(getString(R.string.err_msg_general_try_again));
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

                if (mNextButton != null) {
                    mNextButton.setAlpha(1.0f);
                    mNextButton.setClickable(true);
                }

                if (mNextLabel != null) {
                    mNextLabel.setVisibility(View.VISIBLE);
                }

                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }

                // The order matters. When the first service flag holds and getY1LoginUrl is
                // non-empty, LoginExternalFragment is added; otherwise any of the link, SMS or
                // email code options opens LoginMFAFragment; failing both, LoginPasswordFragment
                // is added.
                if (mWebService.getErrorMessage().isEmpty()) {
                    // Determine the authentication type and move to the next fragment.
                    if (mWebService.isUsingEvremexOne() && mWebService.getY1LoginUrl() != null && !mWebService.getY1LoginUrl().isEmpty()) {
                        LoginExternalFragment fragment = LoginExternalFragment.newInstance(mWebService.getY1LoginUrl(), mUsername, mRememberMe);

                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.add(R.id.container_activity_login, fragment, "login_external_fragment");
                        fragmentTransaction.addToBackStack("login_external_fragment");
                        fragmentTransaction.commit();
                    } else if (mWebService.isUsingLink() || mWebService.isUsingOTPSMS() || mWebService.isUsingOTPEmail()) {
                        // The MFA screen is added on top rather than replacing this one, so this
                        // view is hidden from accessibility to keep screen readers from reaching
                        // it underneath.
                        if (getView() != null)
                            getView().setImportantForAccessibility(ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                        LoginMFAFragment fragment = LoginMFAFragment.newInstance(mUsername, mWebService.isUsingLink(), mWebService.isUsingOTPSMS(), mWebService.isUsingOTPEmail(), mWebService.isUsingGoogle(), mWebService.isUsingMicrosoft(), mWebService.isUsingApple(), mWebService.getMaskedPhoneNumber(), mWebService.getSupportMessage());

                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.add(R.id.container_activity_login, fragment, "login_mfa");
                        fragmentTransaction.addToBackStack("login_mfa");
                        fragmentTransaction.commit();
                    } else {
                        // The password screen gets the name and the current remember-me choice;
                        // nothing is written to preferences on this path.
                        LoginPasswordFragment fragment = LoginPasswordFragment.newInstance(mUsername, mRememberMe);

                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.add(R.id.container_activity_login, fragment, "login_password");
                        fragmentTransaction.addToBackStack("login_password");
                        fragmentTransaction.commit();
                    }
                } else {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInFailure.name());
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected void onCancelled() {
            try {
                Common.clearPreferences(getActivity());

                if (getView() != null) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            // The retry verifies the name that was just typed.
                            if (mVerifyEmailTask != null)
                                mVerifyEmailTask.cancel(true);
                            mVerifyEmailTask = new VerifyEmailTask(mUsername);
                            mVerifyEmailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        if (mNextButton != null) {
                            mNextButton.setAlpha(1.0f);
                            mNextButton.setClickable(true);
                        }

                        if (mNextLabel != null) {
                            mNextLabel.setVisibility(View.VISIBLE);
                        }

                        if (mProgressBar != null) {
                            mProgressBar.setVisibility(View.GONE);
                        }

                        Common.showErrorMessage(getActivity(), mWebService.getErrorMessage());
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }
}
