/*
 * Runs the email-and-password sign-in screen. It fills the fields from shared preferences, checks
 * that both are non-empty and starts a LoginTask, which stores the credentials, calls LoginWs on a
 * background thread and routes the outcome to dialogs, inline errors or LoginActivity. Biometric
 * sign-in uses a BiometricPrompt whose CryptoObject wraps mCipher, an AES/CBC cipher that
 * initBiometrics sets to decrypt mode with a keystore key and an IV from preferences. On success
 * the stored encrypted password is decrypted and sent into the same LoginTask path. mLoginTask is
 * shared by every entry point: each new sign-in cancels the previous task, and onCancelled acts
 * only for the current one.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyProperties;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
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
import com.evremex.systems.rentcafe.resident.thompson.webservices.LoginWs;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Implements Common.BiometricAuthenticationCallback so that the prompt callback built in onCreate
 * can forward to this class's onAuthenticationSucceeded and to both onAuthenticationError
 * variants.
 */
public class LoginEmailPasswordFragment extends Fragment implements Common.BiometricAuthenticationCallback {

    public static final String FRAGMENT_NAME = "login_email_password";
    /**
     * Argument key that onCreate reads into mHideBiometric; onResume checks that field before
     * opening the prompt on its own.
     */
    public static final String BUNDLE_KEY_HIDE_BIOMETRIC = "bundle_key_hide_biometric";

    private SwitchCompat mRememberMeSwitch;
    private TextView mRememberMeLabel;
    private TextInputEditText mUsernameText;
    private TextInputEditText mPasswordText;
    private TextInputLayout mPasswordLayout;
    private View mSignInLabel;
    private View mSignInButton;
    private SpinKitView mProgressBar;
    private TextView mLoginWithVerificationButton;

    private View mFingerprintButton;
    private BiometricPrompt mBiometricPrompt;
    private BiometricPrompt.PromptInfo mBiometricPromptInfo;
    /**
     * Created and initialised only by initBiometrics. The same instance is wrapped in the
     * CryptoObject for each prompt and then used by onAuthenticationSucceeded to decrypt, so it
     * must be in decrypt mode before a prompt is shown.
     */
    private Cipher mCipher;

    /**
     * The one current sign-in task. Every start path cancels the old task before assigning a new
     * one, and onCancelled compares itself with this field so that a replaced task does nothing.
     */
    private LoginTask mLoginTask;
    private static final String BUNDLE_KEY_AUTO_LOGIN = "bundle_key_auto_login";
    private static final String BUNDLE_KEY_AUTO_LOGIN_USERNAME = "bundle_key_auto_login_username";
    private static final String BUNDLE_KEY_AUTO_LOGIN_PASSWORD = "bundle_key_auto_login_password";

    /**
     * When true, onResume skips the automatic biometric prompt; the fingerprint button can still
     * open the prompt on demand.
     */
    private boolean mHideBiometric = false;

    /**
     * onCreate overwrites this value if the arguments contain BUNDLE_KEY_HIDE_BIOMETRIC, so a call
     * made before onCreate can be replaced by the argument.
     */
    public void setHideBiometric(boolean hideBiometric) {
        mHideBiometric = hideBiometric;
    }

    /**
     * Packs the auto-login flag, the credentials and the hide flag into the arguments. onCreate
     * reads them, and auto-login starts a LoginTask before any view exists.
     */
    public static LoginEmailPasswordFragment newInstance(boolean autoLogin, String username, String password, boolean hideBiometric) {
        LoginEmailPasswordFragment fragment = new LoginEmailPasswordFragment();
        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_KEY_AUTO_LOGIN, autoLogin);
        args.putString(BUNDLE_KEY_AUTO_LOGIN_USERNAME, username);
        args.putString(BUNDLE_KEY_AUTO_LOGIN_PASSWORD, password);
        args.putBoolean(BUNDLE_KEY_HIDE_BIOMETRIC, hideBiometric);
        fragment.setArguments(args);
        return fragment;
    }

    //region Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads and clears the auto-login arguments, may start a login, builds the biometric
        // prompt when initBiometrics succeeds, and then loads a default-type keystore.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        // Runs before the prompt is built. It returns at once while no activity is attached or the
        // activity is finishing.
        updateBiometricStatus();

        boolean autoLogin = false;
        String autoLoginUsername = "";
        String autoLoginPassword = "";

        // The auto-login keys are removed once they have been read. Fragment arguments survive
        // recreation, so without the removal a recreated fragment would send the same credentials
        // again.
        if (getArguments() != null) {
            if (getArguments().containsKey(BUNDLE_KEY_AUTO_LOGIN)) {
                autoLogin = getArguments().getBoolean(BUNDLE_KEY_AUTO_LOGIN);
                autoLoginUsername = getArguments().getString(BUNDLE_KEY_AUTO_LOGIN_USERNAME, "");
                autoLoginPassword = getArguments().getString(BUNDLE_KEY_AUTO_LOGIN_PASSWORD, "");
                getArguments().remove(BUNDLE_KEY_AUTO_LOGIN);
                getArguments().remove(BUNDLE_KEY_AUTO_LOGIN_USERNAME);
                getArguments().remove(BUNDLE_KEY_AUTO_LOGIN_PASSWORD);
            }

            if (getArguments().containsKey(BUNDLE_KEY_HIDE_BIOMETRIC)) {
                mHideBiometric = getArguments().getBoolean(BUNDLE_KEY_HIDE_BIOMETRIC);
            }
        }

        // The task starts before onCreateView, so onPreExecute finds no view and skips the spinner
        // and button changes.
        if (autoLogin) {
            if (mLoginTask != null) {
                mLoginTask.cancel(true);
            }
            mLoginTask = new LoginTask(autoLoginUsername, autoLoginPassword);
            mLoginTask.execute();
        }

        try {
            // initBiometrics returns true below API 23 or when an IV is stored; only then are the
            // prompt and its info created. An exception thrown there, such as an invalidated key,
            // lands in the catch below and leaves mBiometricPrompt null, and
            // showBiometricAuthentication checks for null.
            if (initBiometrics()) {
                BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
                    // The prompt can report after the fragment is detached, so the handler does
                    // nothing unless the fragment is still added.
                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);

                        if (!isAdded()) {
                            return;
                        }

                        // A permanent lockout forwards the system message. The negative button and
                        // both cancel codes are treated as plain dismissals and ignored. Every
                        // other error code goes to the no-argument variant, which marks
                        // fingerprint sign-in disabled.
                        if (errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
                            LoginEmailPasswordFragment.this.onAuthenticationError(errString.toString());
                        } else if (errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON &&
                                errorCode != BiometricPrompt.ERROR_CANCELED &&
                                errorCode != BiometricPrompt.ERROR_USER_CANCELED) {
                            LoginEmailPasswordFragment.this.onAuthenticationError();
                        }
                    }

                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        LoginEmailPasswordFragment.this.onAuthenticationSucceeded();
                    }

                    // Called when a biometric is read but not matched. The prompt stays open, so
                    // this only shows a short snackbar and the user can try again.
                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();

                        try {
                            if (isAdded()) {
                                Snackbar.make(getView(), getString(R.string.biometric_setup_not_recognized),
                                        Snackbar.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

                // Uses the main-thread executor so that every callback above can touch views and
                // preferences directly.
                mBiometricPrompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(getActivity()), callback);

                // Confirmation is turned off so that a passive match completes at once. The cancel
                // text is the negative button, which the prompt reports as ERROR_NEGATIVE_BUTTON.
                mBiometricPromptInfo = new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(getString(R.string.biometric_sign_in))
                        .setConfirmationRequired(false)
                        .setNegativeButtonText(getString(R.string.cancel))
                        .build();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null);
        } catch (KeyStoreException e) {
            e.printStackTrace();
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
        // Builds the view and fills the username from the fingerprint key or the remember-me key.
        // The password is filled only when remember-me is on. The block also wires validation,
        // navigation, the fingerprint button and, in QA or UAT builds, the test bar.
        View view = inflater.inflate(R.layout.fragment_login_email_password, container, false);

        mProgressBar = (SpinKitView) view.findViewById(R.id.progressbar_fragment_login_email_password_sign_in);

        ImageView imgBackground = (ImageView) view.findViewById(R.id.img_fragment_login_email_password_background);
        imgBackground.setImageDrawable(ColorManager.getInstance()
                .getDrawable(getContext(), R.drawable.img_background));

        ImageView imgLogo = (ImageView) view.findViewById(R.id.img_fragment_login_email_password_logo);
        imgLogo.setImageDrawable(ColorManager.getInstance()
                .getDrawable(getContext(), R.drawable.ic_logo));

        final SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        boolean isUsingFingerprint = preferences.getBoolean(getString(R.string.pref_key_is_using_fingerprint), false);
        boolean isRememberMe = preferences.getBoolean(getString(R.string.pref_key_remember_me), false);
        // The username field is filled when either remember-me or fingerprint sign-in is on. The
        // password needs remember-me alone.
        boolean isUserInformationAvailable = isRememberMe || isUsingFingerprint;

        SharedPreferences.Editor editor = preferences.edit();
        // Empties the stored pmuserexresxrefid with a synchronous commit each time the view is
        // built.
        editor.putString(getString(R.string.pref_key_pmuserexresxrefid), "");
        editor.commit();

        // With fingerprint sign-in on, the username comes from the fingerprint-specific key;
        // otherwise it comes from the remember-me key. A missing key yields "".
        final String username = preferences.getString(isUsingFingerprint ?
                getString(R.string.pref_key_username_for_fingerprint_sign_in) : getString(R.string.pref_key_username), "");
        final String password = Common.getPassword(getActivity());

        mRememberMeLabel = (TextView) view.findViewById(R.id.lbl_fragment_login_email_password_remember_me);
        // The label is kept out of the accessibility tree while the view is built; onResume sets
        // it back to AUTO.
        ViewCompat.setImportantForAccessibility(mRememberMeLabel, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        View rememberMeSection = view.findViewById(R.id.section_fragment_login_email_password_remember_me);
        // The remember-me row is hidden while fingerprint sign-in is on, because that mode keeps
        // its own username key.
        rememberMeSection.setVisibility(isUsingFingerprint ? View.GONE : View.VISIBLE);
        mRememberMeSwitch = (SwitchCompat) view.findViewById(R.id.switch_fragment_login_email_password_remember_me);
        mRememberMeSwitch.setChecked(isRememberMe);
        mRememberMeSwitch.setContentDescription(getString(R.string.login_remember_me_acc));
        // Turning the switch off erases the remembered username, password, token and
        // pmuserexresxrefid at once. Turning it on writes nothing: the flag is saved only after a
        // successful sign-in in onPostExecute, which reads the switch then.
        mRememberMeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!isChecked) {
                if (getActivity() != null) {
                    SharedPreferences.Editor prefsEditor = preferences.edit();
                    prefsEditor.putBoolean(getString(R.string.pref_key_remember_me), isChecked);
                    prefsEditor.putString(getString(R.string.pref_key_username), "");
                    prefsEditor.putString(getString(R.string.pref_key_password), "");
                    prefsEditor.putString(getString(R.string.pref_key_token), "");
                    prefsEditor.putString(getString(R.string.pref_key_pmuserexresxrefid), "");

                    prefsEditor.commit();
                }
            }
        });

        mRememberMeSwitch.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getActivity()));
        mRememberMeSwitch.setTrackTintMode(PorterDuff.Mode.SRC_IN);
        mRememberMeSwitch.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getActivity()));
        mRememberMeSwitch.setThumbTintMode(PorterDuff.Mode.SRC_IN);

        // A single empty state set matches every view state, so this ColorStateList yields white
        // in all states.
        int[][] states = new int[][] {
                new int[] {},
        };
        int[] colors = new int[] {
                Color.WHITE,
        };

        ColorStateList inputTextColors = new ColorStateList(states, colors);

        final TextInputLayout usernameInputLayout = (TextInputLayout) view.findViewById(R.id.input_fragment_login_email_password_username);
        usernameInputLayout.setErrorEnabled(false);
        ColorManager.getInstance().styleTextInputLayout(usernameInputLayout, Color.WHITE, Color.WHITE, Color.WHITE);
        mUsernameText = (TextInputEditText) view.findViewById(R.id.txt_fragment_login_email_password_username);
        mUsernameText.setTextColor(Color.WHITE);
        mUsernameText.setHintTextColor(getResources().getColor(R.color.gray));
        mUsernameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    // The floating hint shows only while the field is empty. Any typed text also
                    // clears a required-field error left by a sign-in attempt.
                    usernameInputLayout.setHintEnabled(s.toString().length() == 0);
                    if (s.toString().length() > 0) {
                        usernameInputLayout.setErrorEnabled(false);
                        usernameInputLayout.setError(null);
                    }
                }
            }
        });
        // setText fires the watcher above, which sets the hint from the field text. The next line
        // then overrides that with a rule based on the stored username.
        mUsernameText.setText(isUserInformationAvailable ? username : "");
        usernameInputLayout.setHintEnabled(!(username == null || username.length() > 0));

        mPasswordLayout = (TextInputLayout) view.findViewById(R.id.input_fragment_login_email_password_password);
        mPasswordLayout.setErrorEnabled(false);
        mPasswordLayout.setHintTextColor(inputTextColors);
        mPasswordLayout.setPlaceholderTextColor(inputTextColors);
        ColorManager.getInstance().styleTextInputLayout(mPasswordLayout, Color.WHITE, Color.WHITE, Color.WHITE);
        mPasswordText = (TextInputEditText) view.findViewById(R.id.txt_fragment_login_email_password_password);
        mPasswordText.setTextColor(Color.WHITE);
        mPasswordText.setHintTextColor(getResources().getColor(R.color.gray));
        mPasswordText.setOnFocusChangeListener((v, hasFocus) -> {
            // The show-password toggle exists only while the password field has focus.
            mPasswordLayout.setPasswordVisibilityToggleEnabled(hasFocus);
        });
        mPasswordText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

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
        });
        // Only remember-me fills the password here; fingerprint sign-in leaves it empty and relies
        // on the encrypted copy instead.
        mPasswordText.setText(isRememberMe ? password : "");
        mPasswordLayout.setHintEnabled(!(password == null || password.length() > 0));

        mSignInLabel = view.findViewById(R.id.lbl_fragment_login_email_password_sign_in);
        mSignInButton = view.findViewById(R.id.btn_fragment_login_email_password_sign_in);
        // mutate() gives this view its own drawable state, so the color filter does not tint other
        // views that share the same background drawable.
        mSignInButton.getBackground()
                .mutate()
                .setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary),
                        PorterDuff.Mode.SRC_IN);
        // Checks both fields on each press so that both errors can show together. Focus is
        // requested for the username first and the password second, so with both empty the
        // password field ends up focused.
        mSignInButton.setOnClickListener((View v) -> {
            Common.hideSoftKeyboard(getActivity());

            String strUsername = mUsernameText.getText().toString();
            String strPassword = mPasswordText.getText().toString();

            int emptyFieldCount = 0;

            if (strUsername.length() == 0) {
                usernameInputLayout.setErrorEnabled(true);
                usernameInputLayout.setError(getString(R.string.required_field));
                mUsernameText.requestFocus();
                emptyFieldCount++;
            } else {
                usernameInputLayout.setErrorEnabled(false);
                usernameInputLayout.setError(null);
                mUsernameText.clearFocus();
            }

            if (strPassword.length() == 0) {
                mPasswordLayout.setErrorEnabled(true);
                mPasswordLayout.setError(getString(R.string.required_field));
                mPasswordText.requestFocus();
                emptyFieldCount++;
            } else {
                mPasswordLayout.setErrorEnabled(false);
                mPasswordLayout.setError(null);
                mPasswordText.clearFocus();
            }

            // A login starts only when the count is zero, that is, when both fields are non-empty.
            if (emptyFieldCount == 0) {
                try {
                    // Any running task is cancelled first. Its onCancelled does nothing once it
                    // is replaced, and the new task's constructor writes the new credentials.
                    if (mLoginTask != null) {
                        mLoginTask.cancel(true);
                    }
                    mLoginTask = new LoginTask(strUsername, strPassword);
                    mLoginTask.execute();
                } catch (Exception ex) {
                    Common.logException(ex);
                }
            }
        });

        String strVerificationCode = getString(R.string.verification_code);
        String strSignInFull = getString(R.string.login_with, strVerificationCode);
        Spannable spanVerificationCode = new SpannableString(strSignInFull);
        // indexOf returns -1 when the code text is not found, and the check then leaves the text
        // unstyled. Example: with the code at index 12, characters 0 to 10 turn gray, character 11
        // keeps the default color, and 12 to the end become white at 1.2x size.
        int indexOfCode = strSignInFull.indexOf(strVerificationCode);
        if (indexOfCode > 1) {
            spanVerificationCode.setSpan(new ForegroundColorSpan(ColorManager.getInstance()
                            .getColor(getActivity(), R.color.gray)),
                    0, indexOfCode - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanVerificationCode.setSpan(new ForegroundColorSpan(Color.WHITE),
                    indexOfCode, strSignInFull.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanVerificationCode.setSpan(new RelativeSizeSpan(1.2f),
                    indexOfCode, strSignInFull.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The verification-code entry is offered only for the US, Canada and Mexico servers.
        // onCountryUpdated applies the same rule when the country changes later.
        final Common.WebServiceServerCountry country = Common.getCountry(getActivity());
        mLoginWithVerificationButton = (TextView) view.findViewById(R.id.btn_fragment_login_email_password_login_with_verification_code);
        mLoginWithVerificationButton.setVisibility(country == Common.WebServiceServerCountry.US ||
                country == Common.WebServiceServerCountry.CANADA || country == Common.WebServiceServerCountry.MEXICO ?
                View.VISIBLE : View.GONE);
        mLoginWithVerificationButton.setText(spanVerificationCode);
        mLoginWithVerificationButton.setOnClickListener((View v) -> {
            Common.hideSoftKeyboard(getActivity());

            // The click checks the country again and also requires a live activity before it
            // replaces the login container. The back stack entry lets Back return to this screen,
            // and commitAllowingStateLoss lets the commit run even after the activity has saved
            // its state.
            if ((country == Common.WebServiceServerCountry.US ||
                    country == Common.WebServiceServerCountry.CANADA || country == Common.WebServiceServerCountry.MEXICO) &&
                    getActivity() != null && !getActivity().isFinishing()) {
                try {
                    Common.hideSoftKeyboard(getActivity());
                    if (getFragmentManager() != null) {
                        LoginVerificationCodeRequestFragment childFragment = LoginVerificationCodeRequestFragment.newInstance();
                        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.container_activity_login, childFragment, "login_verification_code_request");
                        transaction.addToBackStack("login_verification_code_request");
                        transaction.commitAllowingStateLoss();
                    }
                } catch (Throwable ex) {
                    Common.logException(ex);
                }
            }
        });

        TextView btnForgotPassword = (TextView) view.findViewById(R.id.btn_fragment_login_email_password_forgot_password);
        btnForgotPassword.setOnClickListener((View v) -> {
            Common.hideSoftKeyboard(getActivity());

            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().startActivity(new Intent(getActivity(), ForgotPasswordActivity.class));
            }
        });

        mFingerprintButton = view.findViewById(R.id.btn_fragment_login_email_password_fingerprint);
        // The initial visibility depends only on the preference; updateUI, run in onResume, also
        // requires device biometric support.
        mFingerprintButton.setVisibility(isUsingFingerprint ? View.VISIBLE : View.GONE);

        mFingerprintButton.setOnClickListener((View v) -> {
            try {
                // The disabled flag is set by either onAuthenticationError variant. While it is
                // set, the button explains the lockout instead of opening the prompt.
                if (preferences.getBoolean(getString(R.string.pref_key_is_fingerprint_disabled), false)) {
                    Common.createInformationDialog(getActivity(), "",
                            getString(R.string.biometric_disabled, getString(R.string.biometric_fingerprint)));
                } else {
                    showBiometricAuthentication();
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        });

        // The test bar appears only in QA or UAT builds. It lets testers set white-label ids and
        // switch environments.
        if (Common.IS_QA || Common.IS_UAT) {
            View sectionQaBar = view.findViewById(R.id.section_fragment_login_email_password_qa_bar);
            sectionQaBar.setVisibility(View.VISIBLE);

            View btnWhiteLabel = view.findViewById(R.id.btn_fragment_login_email_password_white_label);
            btnWhiteLabel.setOnClickListener((View v) -> {
                LinearLayout layout = new LinearLayout(getActivity());
                layout.setOrientation(LinearLayout.VERTICAL);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                final EditText txtCompanyId = new EditText(getActivity());
                layout.addView(txtCompanyId);
                txtCompanyId.setHint("Company");
                // Each field is prefilled only when the stored id is positive; zero shows as
                // empty.
                txtCompanyId.setText(Common.getWhiteLabelCompany() > 0 ? Integer.toString(Common.getWhiteLabelCompany()) : "");
                txtCompanyId.setLayoutParams(params);
                txtCompanyId.setInputType(InputType.TYPE_CLASS_NUMBER);

                final EditText txtPropertyId = new EditText(getActivity());
                layout.addView(txtPropertyId);
                txtPropertyId.setHint("Property");
                txtPropertyId.setText(Common.getWhiteLabelProperty() > 0 ? Integer.toString(Common.getWhiteLabelProperty()) : "");
                txtPropertyId.setLayoutParams(params);
                txtPropertyId.setInputType(InputType.TYPE_CLASS_NUMBER);

                final EditText txtPortfolioId = new EditText(getActivity());
                layout.addView(txtPortfolioId);
                txtPortfolioId.setHint("Portfolio");
                txtPortfolioId.setText(Common.getWhiteLabelPortfolio() > 0 ? Integer.toString(Common.getWhiteLabelPortfolio()) : "");
                txtPortfolioId.setLayoutParams(params);
                txtPortfolioId.setInputType(InputType.TYPE_CLASS_NUMBER);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Company/Property Id");
                builder.setView(layout);

                builder.setNegativeButton(getString(android.R.string.cancel), (DialogInterface dialog, int which) -> {
                    dialog.dismiss();
                });
                builder.setPositiveButton(getString(android.R.string.ok), (DialogInterface dialog, int which) -> {
                    try {
                        String strCompany = txtCompanyId.getText() != null ? txtCompanyId.getText().toString() : "";
                        String strProperty = txtPropertyId.getText() != null ? txtPropertyId.getText().toString() : "";
                        String strPortfolio = txtPortfolioId.getText() != null ? txtPortfolioId.getText().toString() : "";
                        // Empty text becomes 0. A digit string too large for an int, such as
                        // "9999999999", makes parseInt throw; the catch only prints it, and the
                        // dialog is still dismissed without changes.
                        int companyId = strCompany.length() > 0 ? Integer.parseInt(strCompany) : 0;
                        int propertyId = strProperty.length() > 0 ? Integer.parseInt(strProperty) : 0;
                        int portfolioId = strPortfolio.length() > 0 ? Integer.parseInt(strPortfolio) : 0;

                        // Company takes priority and sets company and portfolio while leaving
                        // property as it was. Property alone is applied next. Otherwise all three
                        // are reset. Example: company empty and property 5 sets only the property,
                        // and company and portfolio keep their earlier values.
                        if (companyId > 0) {
                            Common.setWhiteLabelCompany(companyId);
                            Common.setWhiteLabelPortfolio(portfolioId);
                        } else if (propertyId > 0) {
                            Common.setWhiteLabelProperty(propertyId);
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
                builder.show();
            });

            String strEnv = Common.IS_QA ? "QA" : (Common.IS_UAT ? "UAT" : "Live");

            TextView btnUrl = (TextView) view.findViewById(R.id.btn_fragment_login_email_password_url);
            btnUrl.setText(strEnv);
            // Each tap moves the static flags one step through QA, UAT, Live and back to QA. The
            // label follows, but the bar's visibility was fixed when the view was built.
            btnUrl.setOnClickListener((View v) -> {
                if (Common.IS_QA) {
                    Common.IS_QA = false;
                    Common.IS_UAT = true;
                    btnUrl.setText("UAT");
                } else if (Common.IS_UAT) {
                    Common.IS_QA = false;
                    Common.IS_UAT = false;
                    btnUrl.setText("Live");
                } else {
                    Common.IS_QA = true;
                    Common.IS_UAT = false;
                    btnUrl.setText("QA");
                }
            });
        }

        // In QA builds, test-oriented content descriptions replace the normal ones, including the
        // remember-me description set earlier.
        if (Common.IS_QA) {
            mProgressBar.setContentDescription(getString(R.string.acc_id_loading));
            imgLogo.setContentDescription(getString(R.string.img_description_activity_login_logo));
            usernameInputLayout.getEditText().setContentDescription(getString(R.string.acc_id_login_email));
            mPasswordLayout.getEditText().setContentDescription(getString(R.string.acc_id_login_password));
            btnForgotPassword.setContentDescription(getString(R.string.acc_id_login_forgot_password));
            mFingerprintButton.setContentDescription(getString(R.string.img_description_fingerprint));
            mSignInButton.setContentDescription(getString(R.string.acc_id_login_login));
            mLoginWithVerificationButton.setContentDescription(getString(R.string.acc_id_login_switch));
            mRememberMeSwitch.setContentDescription(getString(R.string.acc_id_login_remember_me));
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Records a content-view analytic event named after this class, with the SignIn content
        // type.
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(),
                Common.AnalyticsContentType.SignIn.name());
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null && !getActivity().isFinishing()) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle("");
            }
        }

        // Draws the system bar background in the dark content color each time the fragment
        // resumes.
        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));

        // The order matters. updateBiometricStatus re-runs initBiometrics, which builds a fresh
        // mCipher and may turn fingerprint sign-in off. updateUI then refreshes the fields and
        // button, and only then may the prompt open with the new cipher.
        updateBiometricStatus();
        updateUI();

        ViewCompat.setImportantForAccessibility(mRememberMeLabel, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_AUTO);

        if (!mHideBiometric) {
            showBiometricAuthentication();
        }
    }

    @Override
    public void onStop() {
        // Cancelling the current task runs its onCancelled while mLoginTask still points to it.
        // That clears the stored login data and, if the view exists, shows the system login error.
        try {
            if (mLoginTask != null) {
                mLoginTask.cancel(true);
            }
        } catch (Exception e) {
            Common.logException(e);
        }

        super.onStop();
    }

    private void updateUI() {
        // Sets the fields by priority: fingerprint first (username only), then remember-me
        // (username and password), otherwise both fields are cleared. The fingerprint button needs
        // both the preference and device support.
        try {
            if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
                return;
            }

            final SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
            boolean isRememberMe = preferences.getBoolean(getString(R.string.pref_key_remember_me), false);
            boolean isUsingFingerprint = preferences.getBoolean(getString(R.string.pref_key_is_using_fingerprint), false);

            boolean fingerprintAvailable = isUsingFingerprint && Common.isBiometricSupported(getActivity());
            mFingerprintButton.setVisibility(!fingerprintAvailable ? View.GONE : View.VISIBLE);

            if (isUsingFingerprint) {
                mUsernameText.setText(preferences.getString(getString(R.string.pref_key_username_for_fingerprint_sign_in), ""));
                mPasswordText.setText("");
            } else if (isRememberMe) {
                mUsernameText.setText(preferences.getString(getString(R.string.pref_key_username), ""));
                mPasswordText.setText(Common.getPassword(getActivity()));
            } else {
                mUsernameText.setText("");
                mPasswordText.setText("");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called for its side effects. The result of initBiometrics is ignored, but its exceptions
     * matter. An unsupported device switches fingerprint sign-in off. A
     * KeyPermanentlyInvalidatedException, thrown when the key is invalidated, for example after
     * new biometrics are enrolled, also switches it off and shows the explanation dialog, but only
     * if it was on, so the dialog appears once.
     */
    private void updateBiometricStatus() {
        try {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            initBiometrics();

            if (!Common.isBiometricSupported(getActivity())) {
                final SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                preferences.edit().putBoolean(getString(R.string.pref_key_is_using_fingerprint), false).commit();
            }
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && e instanceof android.security.keystore.KeyPermanentlyInvalidatedException) {
                final SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                if (preferences.getBoolean(getString(R.string.pref_key_is_using_fingerprint), false)) {
                    preferences.edit().putBoolean(getString(R.string.pref_key_is_using_fingerprint), false).commit();
                    Common.createInformationDialog(getActivity(), null, getString(R.string.biometric_new_fingerprint_added));
                }
            } else {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the prompt only when every precondition holds: device support, API 23 or later, the
     * USE_FINGERPRINT permission, fingerprint sign-in on and not disabled, a stored username and
     * encrypted password, and a built prompt and cipher. Any missing piece returns silently.
     */
    private void showBiometricAuthentication() {
        final SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();

        if (Common.isBiometricSupported(getActivity())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    if (getActivity().checkSelfPermission(Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                        boolean isUsingFingerprint = preferences.getBoolean(getString(R.string.pref_key_is_using_fingerprint), false);

                        boolean isFingerprintDisabled = preferences.getBoolean(getString(R.string.pref_key_is_fingerprint_disabled), false);

                        final String username = preferences.getString(getString(R.string.pref_key_username_for_fingerprint_sign_in), "");
                        final String encryptedPassword = preferences.getString(getString(R.string.pref_key_password_encrypted), "");

                        if (!isUsingFingerprint || isFingerprintDisabled || username == null || username.length() <= 0 || encryptedPassword == null || encryptedPassword.length() <= 0) {
                            return;
                        }

                        if (mBiometricPrompt != null && mBiometricPromptInfo != null && mCipher != null) {
                            mBiometricPrompt.authenticate(mBiometricPromptInfo, new BiometricPrompt.CryptoObject(mCipher));
                        }
                    }
                } catch (Exception ex) {
                    // The invalidated key is handled here as in updateBiometricStatus, except that
                    // the flag is cleared and the dialog shown even if the flag was already off.
                    if (ex instanceof android.security.keystore.KeyPermanentlyInvalidatedException) {
                        editor.putBoolean(getString(R.string.pref_key_is_using_fingerprint), false).commit();
                        Common.createInformationDialog(getActivity(), null, getString(R.string.biometric_new_fingerprint_added));
                    } else {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Lets the owning activity re-apply the verification-code visibility rule after the country
     * changes. It does nothing before the view exists.
     */
    void onCountryUpdated() {
        if (getView() == null) {
            return;
        }

        try {
            final Common.WebServiceServerCountry country = Common.getCountry(getActivity());

            mLoginWithVerificationButton.setVisibility(
                    country == Common.WebServiceServerCountry.US
                            || country == Common.WebServiceServerCountry.CANADA
                            || country == Common.WebServiceServerCountry.MEXICO ?
                            View.VISIBLE : View.GONE);
        } catch (Exception e) {
            Common.logException(e);
        }
    }

//endregion

//region BiometricAuthenticationCallback

    @Override
    public void onAuthenticationSucceeded() {
        // Reads the fingerprint username and the URL-safe Base64 ciphertext, decrypts it with the
        // mCipher the prompt just unlocked, and reads the bytes as UTF-8. A non-empty result
        // starts a LoginTask. An IllegalStateException, which doFinal throws if the cipher was
        // never initialised, is only printed. Any other failure, such as bad padding from a wrong
        // key or IV, is logged and shown in the biometric error dialog.
        try {
            if (isAdded()) {
                final SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);

                final String username = preferences.getString(getString(R.string.pref_key_username_for_fingerprint_sign_in), "");
                final String encryptedPassword = preferences.getString(getString(R.string.pref_key_password_encrypted), "");

                if (username == null || username.length() <= 0 || encryptedPassword == null || encryptedPassword.length() <= 0) {
                    Common.createInformationDialog(getActivity(), "", getString(R.string.biometric_error));
                    return;
                }

                String password = new String(mCipher.doFinal(Base64.decode(encryptedPassword, Base64.URL_SAFE)), StandardCharsets.UTF_8);
                if (password.length() > 0) {
                    if (mLoginTask != null) {
                        mLoginTask.cancel(true);
                    }
                    mLoginTask = new LoginTask(username, password);
                    mLoginTask.execute();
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
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Marks fingerprint sign-in disabled and shows the generic disabled message. updateUI runs
     * even when the fragment is detached, because it returns on its own when there is no view.
     */
    @Override
    public void onAuthenticationError() {
        if (isAdded()) {
            final SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
            preferences.edit().putBoolean(getString(R.string.pref_key_is_fingerprint_disabled), true).commit();

            Common.createInformationDialog(getActivity(), "",
                    getString(R.string.biometric_disabled, getString(R.string.biometric_fingerprint)));
        }

        updateUI();
    }

    /**
     * Same as the no-argument variant, but the dialog carries the system message passed in for a
     * permanent lockout.
     */
    @Override
    public void onAuthenticationError(String errMsg) {
        if (isAdded()) {
            final SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
            preferences.edit().putBoolean(getString(R.string.pref_key_is_fingerprint_disabled), true).commit();

            Common.createInformationDialog(getActivity(), "",
                    getString(R.string.biometric_disabled, errMsg));
        }

        updateUI();
    }

    /**
     * Below API 23 it returns true without touching mCipher, which stays null. Otherwise it loads
     * the named keystore, fetches the named key with no password and puts an AES/CBC/PKCS7 cipher
     * in decrypt mode with the stored IV. It returns false when no IV is stored. A missing alias
     * gives a null key that init rejects, and that exception, like an invalidated key, goes to the
     * caller.
     */
    private boolean initBiometrics() throws Exception {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            KeyStore keyStore = KeyStore.getInstance(getString(R.string.keystore_name));

            mCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);

            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(getString(R.string.key_name), null);

            final SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
            final String paramsText = preferences.getString(getString(R.string.pref_key_fingerprint_iv_parameter), "");
            if (paramsText != null && paramsText.length() > 0) {
                IvParameterSpec iv = new IvParameterSpec(Base64.decode(paramsText, Base64.URL_SAFE));
                mCipher.init(Cipher.DECRYPT_MODE, key, iv);
                return true;
            }
        }

        return false;
    }

//endregion

//region Custom Tasks
    private class LoginTask extends AsyncTask<Void, Void, Void> {
        /**
         * LoginWs holds the result and error state that doInBackground fills and that
         * onPostExecute and onCancelled read.
         */
        private final LoginWs mWebService;

        /**
         * Runs on the calling thread before execute. It wipes the stored login data, then records
         * the username, an empty token and the password. LoginWs.login later receives only the
         * activity. Nothing is stored if the activity is gone or finishing.
         */
        LoginTask(final String username, final String password) {
            mWebService = new LoginWs();

            if (getActivity() != null && !getActivity().isFinishing()) {
                Common.clearPreferences(getActivity());

                final SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(getString(R.string.pref_key_username), username);
                editor.putString(getString(R.string.pref_key_token), "");
                editor.commit();

                Common.setPassword(getActivity(), password);
            }
        }

        /**
         * Locks the sign-in button, swaps the label for the spinner and clears any inline password
         * error. All of this is skipped while there is no view, as in an onCreate auto-login.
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
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        /**
         * Any exception is turned into error state on the web service, followed by cancel(true). A
         * cancelled task completes through onCancelled instead of onPostExecute, so these failures
         * never reach the success branch.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.login(getActivity());
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (SocketTimeoutException ex) {
                // The timeout and general messages need the fragment attached to read resources;
                // when it is detached, the error message is left unset before cancelling.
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

        /**
         * Reached only when login returned without throwing, so a non-empty error message here was
         * set by LoginWs itself. It returns early while there is no view or activity, leaving the
         * button locked.
         */
        @Override
        protected void onPostExecute(Void result) {
            try {
                if (getView() == null || getActivity() == null || getActivity().isFinishing())
                    return;

                if (mSignInButton != null) {
                    mSignInButton.setAlpha(1f);
                    mSignInButton.setClickable(true);
                }

                if (mSignInLabel != null) {
                    mSignInLabel.setVisibility(View.VISIBLE);
                }

                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }

                if (mWebService.getErrorMessage().isEmpty()) {
                    // All three flags start true, and any profile that is not inactive, not in
                    // maintenance or not login-disabled clears the matching flag. An empty profile
                    // list therefore keeps all three true and reaches the no-active-profile
                    // dialog.
                    boolean allProfilesInactive = true;
                    boolean allPropertiesInMaintenance = true;
                    boolean allPropertiesLoginDisabled = true;

                    for (ResidentProfile profile : mWebService.getResidentProfiles()) {
                        if (!profile.isInactive()) {
                            allProfilesInactive = false;
                        }

                        if (!profile.isPropertyInMaintenanceMode()) {
                            allPropertiesInMaintenance = false;
                        }

                        if (!profile.isAppLoginDisabled()) {
                            allPropertiesLoginDisabled = false;
                        }
                    }

                    // Priority order: login-disabled, then maintenance, then the locked message
                    // for all-inactive. Only the last two of these pass no fourth argument to the
                    // dialog.
                    if (allProfilesInactive || allPropertiesInMaintenance || allPropertiesLoginDisabled) {
                        if (!mWebService.getResidentProfiles().isEmpty()) {
                            if (allPropertiesLoginDisabled) {
                                // Shows the first profile's narrative when every profile's
                                // narrative matches it, ignoring case, and the generic message
                                // otherwise. Example: "Closed" and "closed" show "Closed";
                                // "Closed" and "Moved" show the generic text.
                                String strMaintenanceProperty = mWebService.getResidentProfiles().get(0).getPropertyMaintenanceModeNarrative();

                                for (ResidentProfile profile : mWebService.getResidentProfiles()) {
                                    if (!profile.getPropertyMaintenanceModeNarrative().equalsIgnoreCase(strMaintenanceProperty)) {
                                        strMaintenanceProperty = getString(R.string.login_disabled);
                                    }
                                }

                                if (getActivity() == null || getActivity().isFinishing()) {
                                    return;
                                }

                                Common.createInformationDialog(getActivity(), "", strMaintenanceProperty, true);
                            } else if (allPropertiesInMaintenance) {
                                String strMaintenanceProperty = mWebService.getResidentProfiles().get(0).getPropertyMaintenanceModeNarrative();

                                for (ResidentProfile profile : mWebService.getResidentProfiles()) {
                                    if (!profile.getPropertyMaintenanceModeNarrative().equalsIgnoreCase(strMaintenanceProperty)) {
                                        strMaintenanceProperty = getString(R.string.login_accounts_maintenance);
                                    }
                                }

                                if (getActivity() == null || getActivity().isFinishing()) {
                                    return;
                                }

                                Common.createInformationDialog(getActivity(), "", strMaintenanceProperty);
                            } else {
                                Common.createInformationDialog(getActivity(), "", getString(R.string.login_accounts_locked));
                            }
                        } else {
                            Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInFailure.name());

                            if (getActivity() == null || getActivity().isFinishing()) {
                                return;
                            }

                            Common.createInformationDialog(getActivity(), "", getString(R.string.login_no_active_profile));
                        }
                    } else {
                        // The switch is read before the fields are cleared, and the flag is saved
                        // only here, after a successful sign-in.
                        boolean isRememberMe = mRememberMeSwitch != null && mRememberMeSwitch.isChecked();
                        if (mUsernameText != null) {
                            mUsernameText.setText("");
                        }
                        if (mPasswordText != null) {
                            mPasswordText.setText("");
                        }

                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }

                        getView().announceForAccessibility(getString(R.string.login_successful));

                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInUsernamePassword.name());

                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.METHOD, Common.LogInType.EmailPassword.name());
                        FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.LOGIN, bundle);

                        final SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean(getString(R.string.pref_key_remember_me), isRememberMe);
                        editor.commit();

                        // Set just before the hand-off to LoginActivity.
                        Common.HIDE_BIOMETRIC_ON_LOGIN = true;

                        if (getActivity() instanceof LoginActivity) {
                            ((LoginActivity) getActivity()).onSuccessfulLogin(mWebService.getResidentProfiles(), Common.LoginMethodType.Password);
                        }
                    }
                } else {
                    // A message containing "invalid username", in any case, appears inline under
                    // the password field; any other message opens a dialog.
                    if (mWebService.getErrorMessage().toLowerCase().contains("invalid username")) {
                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInFailure.name());
                        mPasswordLayout.setErrorEnabled(true);
                        mPasswordLayout.setError(mWebService.getErrorMessage());
                    } else {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }

                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInFailure.name());
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        /**
         * Reads the stored username and password before wiping them, so the certificate retry can
         * reuse them. It then clears the stored login data, resets the controls and shows the
         * system login error. A task that has been replaced returns at the first check.
         */
        @Override
        protected void onCancelled() {
            try {
                if (mLoginTask != this) {
                    return;
                }

                final String strRetryUsername = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE)
                        .getString(getString(R.string.pref_key_username), "");
                final String strRetryPassword = Common.getPassword(getActivity());

                Common.clearPreferences(getActivity());

                final SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(getString(R.string.pref_key_username), "");
                editor.putString(getString(R.string.pref_key_token), "");
                editor.commit();

                if (getView() != null) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // The certificate dialog's callback starts a fresh LoginTask from the
                        // username and password stored before this task cleared them. It returns
                        // early, so the sign-in button stays dimmed and unclickable until that
                        // retry finishes.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mLoginTask = new LoginTask(strRetryUsername, strRetryPassword);
                            // This retry runs on the thread-pool executor, while the other start
                            // paths use execute().
                            mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                        return;
                    }
                    if (mSignInButton != null) {
                        mSignInButton.setAlpha(1f);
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
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }
//endregion

}
