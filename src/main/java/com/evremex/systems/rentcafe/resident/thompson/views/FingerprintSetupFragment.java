/*
 * Lets a signed-in user link fingerprint sign-in to their account. It builds an AES/CBC cipher on
 * a keystore key that can only be used after user authentication, then shows either an AndroidX
 * BiometricPrompt or a legacy FingerprintDialogFragment. When authentication succeeds, it encrypts
 * the stored password with that cipher and saves the ciphertext, IV and username to shared
 * preferences. onCreate prepares the cipher and prompt, the setup button picks which prompt to
 * use, and both the prompt callback and the Common.BiometricAuthenticationCallback methods share
 * mCipher and the same save-then-navigate steps. updateUI runs on every resume and relabels the
 * screen; when fingerprint is already set up for the current user, it turns the button into a
 * disable action.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.transition.Slide;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Implements the biometric callback so the legacy fingerprint dialog can report its result here,
 * and the back listener so hardware back ends the flow the same way as the not-now button.
 */
public class FingerprintSetupFragment extends Fragment implements Common.OnBackClickListener, Common.BiometricAuthenticationCallback {

    public static final String FRAGMENT_NAME = "fingerprint_setup";

    /**
     * An empty public constructor lets the fragment framework re-create this fragment after a
     * configuration change or process death.
     */
    public FingerprintSetupFragment() {
    }

    public static FingerprintSetupFragment newInstance() {
        return new FingerprintSetupFragment();
    }

    /**
     * AES/CBC/PKCS7 cipher set to encrypt mode by initFingerprint. The same instance goes into the
     * crypto object handed to either prompt, so once authentication unlocks the key, the success
     * handlers can call doFinal and getIV on it. It stays null below API 23 or when key setup
     * throws before it is assigned.
     */
    private Cipher mCipher;
    /**
     * Built in onCreate only when initFingerprint returns without throwing; the setup button
     * checks it for null to choose the legacy dialog instead.
     */
    private BiometricPrompt mBiometricPrompt;
    private BiometricPrompt.PromptInfo mBiometricPromptInfo;

    /**
     * Sets the exit transition, then tries key and prompt setup. Any exception is only printed and
     * leaves the prompt fields null, which the click handler treats as a reason to retry setup and
     * fall back.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Configure exit transitions
        Slide slideX = new Slide();
        // START is resolved against the layout direction, so the exit slides toward the left edge
        // in left-to-right layouts and toward the right edge in right-to-left ones.
        slideX.setSlideEdge(GravityCompat.getAbsoluteGravity(
                GravityCompat.START,
                getResources().getConfiguration().getLayoutDirection()));
        slideX.setDuration(300L);
        setExitTransition(slideX);

        try {

            // initFingerprint returns true whenever it does not throw, so this branch is skipped
            // only when an exception jumps to the catch below.
            boolean isFingerprintSetup = initFingerprint();
            if (isFingerprintSetup) {

                // Callback for the AndroidX prompt path; it runs on the main thread because of the
                // executor passed when the prompt is built.
                BiometricPrompt.AuthenticationCallback biometricCallback = new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);

                        // Ignore the negative (cancel) button and a cancel by the user
                        if ((errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) && (errorCode != BiometricPrompt.ERROR_USER_CANCELED) &&
                                isAdded() && getActivity() != null) {
                            Common.createWarningDialog(getActivity(), "",
                                    getString(R.string.biometric_setup_max_retry),
                                    getString(android.R.string.ok), null,
                                    (dialog, id) -> {
                                        getActivity().finish();
                                    }, null);
                        }
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);

                        // isSaved turns true only after apply; an exception anywhere before it,
                        // such as doFinal failing, leaves it false and leads to the error dialog
                        // below.
                        boolean isSaved = false;
                        try {
                            if (getActivity() != null && isAdded()) {
                                // Save Preferences
                                SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                String username = preferences.getString(getString(R.string.pref_key_username), "");
                                String password = Common.getPassword(getActivity());
                                // An empty or missing stored password marks the account as token
                                // based; Common.ACCESS_TOKEN then stands in for the password and
                                // is stored without encryption.
                                boolean isAccessToken = (password == null || password.length() == 0);
                                if (isAccessToken) {
                                    password = Common.ACCESS_TOKEN;
                                }

                                // Validate username and password
                                if (username != null && username.length() > 0 &&
                                        password != null && password.length() > 0) {

                                    // Encrypt password
                                    String encryptToken = null;

                                    if (isAccessToken) {
                                        encryptToken = Common.ACCESS_TOKEN;
                                    } else {
                                        // doFinal succeeds only because authentication unlocked
                                        // the key behind mCipher; calling it without
                                        // authentication would throw and skip saving. The Base64
                                        // output uses the URL-safe alphabet with default line
                                        // wrapping, so the sign-in side must decode with the same
                                        // flags.
                                        encryptToken = Base64.encodeToString(
                                                mCipher.doFinal(
                                                        password.getBytes()), Base64.URL_SAFE);
                                    }

                                    if (encryptToken != null && encryptToken.length() > 0) {

                                        editor.putBoolean(getString(R.string.pref_key_is_using_fingerprint), true);
                                        editor.putBoolean(getString(R.string.pref_key_is_fingerprint_disabled), false);
                                        editor.putString(getString(R.string.pref_key_username_for_fingerprint_sign_in), username);
                                        // CBC needs the random IV picked when the cipher was
                                        // initialized in order to decrypt, so it is stored next to
                                        // the ciphertext; without it the saved password cannot be
                                        // recovered.
                                        editor.putString(getString(R.string.pref_key_fingerprint_iv_parameter), Base64.encodeToString(mCipher.getIV(), Base64.URL_SAFE));

                                        // After a save, exactly one of the access-token and
                                        // encrypted-password values is non-empty. For example, an
                                        // empty stored password gives access token =
                                        // Common.ACCESS_TOKEN and encrypted password = "".
                                        if (isAccessToken) {
                                            editor.putString(getString(R.string.pref_key_access_token), Common.ACCESS_TOKEN);
                                            editor.putString(getString(R.string.pref_key_password_encrypted), "");
                                        } else {
                                            editor.putString(getString(R.string.pref_key_access_token), "");
                                            editor.putString(getString(R.string.pref_key_password_encrypted), encryptToken);
                                        }

                                        // apply updates the in-memory preferences at once and
                                        // writes them to disk in the background.
                                        editor.apply();
                                        isSaved = true;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // Saving failed, the error dialog is shown below
                        }

                        // Navigation has its own try block, separate from saving, so a failure
                        // here cannot hide a successful save. An IllegalStateException from the
                        // fragment transaction is only printed; other exceptions are logged
                        // through Common.
                        try {
                            if (isSaved) {
                                // Go to the fingerprint setup complete fragment
                                if (getActivity() != null && !getActivity().isFinishing() &&
                                        getFragmentManager() != null) {

                                    // Log analytics event
                                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SettingsBiometricSetupSaved.name());

                                    // The setup path passes false to the complete fragment, while
                                    // the disable path in updateUI passes true.
                                    FingerprintSetupCompleteFragment fingerprintSetupCompleteFragment = FingerprintSetupCompleteFragment.newInstance(false);
                                    // Hands this fragment's own target on, so the complete
                                    // fragment reports to the same fragment that started the flow.
                                    fingerprintSetupCompleteFragment.setTargetFragment(getTargetFragment(), 0);

                                    // Configure enter transition
                                    Slide slideX = new Slide();
                                    slideX.setSlideEdge(GravityCompat.getAbsoluteGravity(
                                            GravityCompat.END,
                                            getResources().getConfiguration().getLayoutDirection()));
                                    slideX.setDuration(300L);
                                    setEnterTransition(slideX);
                                    fingerprintSetupCompleteFragment.setEnterTransition(slideX);


                                    // Configure reenter transitions
                                    Slide slideX2 = new Slide();
                                    slideX2.setSlideEdge(GravityCompat.getAbsoluteGravity(
                                            GravityCompat.START,
                                            getResources().getConfiguration().getLayoutDirection()));
                                    slideX2.setDuration(300L);
                                    fingerprintSetupCompleteFragment.setReenterTransition(slideX2);
                                    setReenterTransition(slideX2);

                                    FragmentTransaction fragmentTransaction = getFragmentManager()
                                            .beginTransaction();
                                    // Replacing the content of the activity container and adding
                                    // the transaction to the back stack lets back return to this
                                    // screen. commitAllowingStateLoss keeps the commit from
                                    // throwing if the callback arrives after the activity saved
                                    // its state.
                                    fragmentTransaction.replace(R.id.container_activity_fingerprint,
                                            fingerprintSetupCompleteFragment,
                                            "fingerprint_setup_complete");
                                    fragmentTransaction.addToBackStack("fingerprint_setup_complete");
                                    fragmentTransaction.commitAllowingStateLoss();
                                }
                            } else {

                                // Reached when the preconditions failed or saving threw.
                                Common.createInformationDialog(getActivity(), "",
                                        getString(R.string.biometric_error));
                            }
                        } catch (IllegalStateException ex) {
                            ex.printStackTrace();
                        } catch (Exception ex) {
                            Common.logException(ex);
                        }
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();

                        // An unrecognized finger leaves the prompt open for another try; the
                        // snackbar is shown only while the fragment still has a view.
                        if(getView() != null) {
                            Snackbar.make(getView(), getString(R.string.biometric_setup_not_recognized), Snackbar.LENGTH_SHORT).show();
                        }
                    }
                };

                // Tying the prompt to this fragment lets the library manage it across the
                // fragment's lifecycle. The main executor keeps callbacks on the UI thread, where
                // dialogs and fragment transactions may be used.
                mBiometricPrompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(getActivity()), biometricCallback);

                // The library requires negative button text when device credentials are not
                // allowed, and build throws without it. Turning off confirmation lets passive
                // biometrics finish without an extra tap.
                mBiometricPromptInfo = new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(getString(R.string.menu_biometric_setup))
                        .setDescription(getString(R.string.biometric_reminder))
                        .setConfirmationRequired(false)
                        .setNegativeButtonText(getString(R.string.cancel))
                        .build();
            }

        } catch(Exception ex) {
            // Setup failures are only printed; the click handler retries key setup and reports
            // errors itself.
            ex.printStackTrace();
        }
    }

    /**
     * Suppresses null warnings on getActivity, which this method assumes is attached.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fingerprint_setup, container, false);

        // Tell if the keyguard is secure or not
        KeyguardManager keyguardManager = getActivity().getSystemService(KeyguardManager.class);
        FingerprintManager fingerprintManager = getActivity().getSystemService(FingerprintManager.class);

        TextView messageTextView = rootView.findViewById(R.id.lbl_fragment_fingerprint_setup);
        messageTextView.setText(getString(R.string.biometric_sign_in));

        Button fingerprintButton = rootView.findViewById(R.id.btn_fragment_fingerprint_setup);
        fingerprintButton.setText(getString(R.string.biometric_setup_sign_in));
        fingerprintButton.getBackground().mutate().setColorFilter(
                ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        // Checks run in order: permission, then a secure lock screen, then enrolled fingerprints.
        // The first one that fails sends the user to the security settings, and authentication is
        // attempted only when all three pass.
        fingerprintButton.setOnClickListener(v -> {

            if(getActivity().checkSelfPermission(
                    "android.permission.USE_FINGERPRINT") != PackageManager.PERMISSION_GRANTED) {

                onSettingsButtonClicked();
            } else if (!keyguardManager.isKeyguardSecure()) {

                onSettingsButtonClicked();
            } else if (fingerprintManager == null || !fingerprintManager.hasEnrolledFingerprints()) {

                // This happens when no fingerprints are registered.
                onSettingsButtonClicked();
            } else {
                // Show the fingerprint dialog.
                try {

                    // Key setup did not complete in onCreate, so it is attempted again here
                    if (mBiometricPrompt == null) {
                        // Repeats key setup because onCreate's attempt failed. If it throws again,
                        // the catch below shows the error dialog; if it succeeds, mBiometricPrompt
                        // is still null, so the legacy dialog is used.
                        initFingerprint();
                    }

                    // Native API - Fingerprint, when the biometric prompt cannot be used
                    final boolean useLegacyFingerprint = (mBiometricPrompt == null || mBiometricPromptInfo == null || mCipher == null ||
                            BiometricManager.from(getActivity()).canAuthenticate() != BiometricManager.BIOMETRIC_SUCCESS);
                    if(useLegacyFingerprint) {

                        // The legacy dialog gets the same cipher through a FingerprintManager
                        // crypto object and reports back through this fragment's callback methods.
                        FingerprintDialogFragment fragment = new FingerprintDialogFragment();
                        fragment.setAuthenticationCallBack(this);
                        fragment.setCryptoObject(new FingerprintManager.CryptoObject(mCipher));
                        fragment.show(getFragmentManager(), "fragment_fingerprint_dialog");
                    } else {

                        // AndroidX - Biometric
                        mBiometricPrompt.authenticate(mBiometricPromptInfo, new BiometricPrompt.CryptoObject(mCipher));
                    }
                } catch (Exception ex) {

                    // Any failure while retrying key setup or showing a prompt ends here, and the
                    // user stays on this screen.
                    Common.createInformationDialog(getActivity(), null,
                            getString(R.string.biometric_error));
                }
            }
        });

        // Declining finishes the whole activity with RESULT_CANCELED rather than only popping this
        // fragment.
        rootView.findViewById(R.id.btn_fragment_fingerprint_setup_not_now).setOnClickListener(v -> {

            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
        });

        // Accessibility - Content description (for QA builds)
        if(Common.IS_QA) {
            rootView.findViewById(R.id.img_fragment_fingerprint_setup).setContentDescription(getString(R.string.acc_id_icon_login_touch_id));
            fingerprintButton.setContentDescription(getString(R.string.acc_id_submit));
            rootView.findViewById(R.id.btn_fragment_fingerprint_setup_not_now).setContentDescription(getString(R.string.acc_id_cancel));
        }

        return rootView;
    }

    /**
     * Hides any open soft keyboard and records a screen view named after this class.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.hideSoftKeyboard(getActivity());

        // Log analytics event
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(),
                Common.AnalyticsContentType.Settings.name());
    }

    /**
     * onResume also runs when the user comes back from the security settings, so updateUI at the
     * end relabels the screen to match any new lock-screen or fingerprint state.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Style the action bar
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
            actionBar.setBackgroundDrawable(
                    new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_close_light);
            actionBar.setTitle("");
        }

        // Style the status bar
        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));

        updateUI();
    }

    /**
     * Only changes labels, plus the button handler in the already-set-up case. It repeats the
     * click handler's checks, with the lock-screen and enrollment checks merged, and does nothing
     * when there is no view or the activity is finishing.
     */
    private void updateUI() {
        if(getView() != null && getActivity() != null &&
                !getActivity().isFinishing()) {

            TextView messageTextView = getView().findViewById(R.id.lbl_fragment_fingerprint_setup_message);
            Button fingerprintButton = getView().findViewById(R.id.btn_fragment_fingerprint_setup);

            KeyguardManager keyguardManager = getActivity().getSystemService(KeyguardManager.class);
            FingerprintManager fingerprintManager = getActivity().getSystemService(FingerprintManager.class);
            if(getActivity().checkSelfPermission(
                    "android.permission.USE_FINGERPRINT") != PackageManager.PERMISSION_GRANTED) {

                // The button keeps the handler from onCreateView, which opens the security
                // settings in this state.
                messageTextView.setText(getString(R.string.biometric_setup_requirement, getString(R.string.biometric_fingerprint)));
                fingerprintButton.setText(getString(R.string.biometric_permission, getString(R.string.biometric_fingerprint)));
            } else if (!keyguardManager.isKeyguardSecure() || fingerprintManager == null ||
                    !fingerprintManager.hasEnrolledFingerprints()) {

                // This happens when no fingerprints are registered.
                messageTextView.setText(getString(R.string.biometric_setup_requirement, getString(R.string.biometric_fingerprint)));
                fingerprintButton.setText(getString(R.string.biometric_setup_title, getString(R.string.biometric_fingerprint)));
            } else {

                // Compares the signed-in username with the one saved at setup, ignoring case. With
                // none saved, the normal setup text is shown. "Alice" against "alice" counts as
                // the same account and switches to disable mode. "bob" against "alice" shows the
                // different-account message, and the setup handler stays, so a new setup
                // overwrites the stored values.
                SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                String username = preferences.getString(getString(R.string.pref_key_username), "");
                String previousUsername = preferences.getString(getString(R.string.pref_key_username_for_fingerprint_sign_in), "");

                if(previousUsername != null && previousUsername.length() > 0 &&
                        !previousUsername.equalsIgnoreCase(username)) {

                    messageTextView.setText(getString(R.string.biometric_setup_different_account, getString(R.string.biometric_fingerprint)));
                } else if(previousUsername != null && previousUsername.length() > 0 &&
                        previousUsername.equalsIgnoreCase(username)) {

                    messageTextView.setText(getString(R.string.biometric_cancel));

                    // In this state the button now removes the link instead of starting setup.
                    fingerprintButton.setText(getString(android.R.string.cancel).toUpperCase());
                    // Replaces the setup listener from onCreateView, so a click here clears the
                    // link without any authentication.
                    fingerprintButton.setOnClickListener(v -> {

                        // Clears the in-use flag, the saved username and both credential values.
                        // The stored IV and the disabled flag are left as they are.
                        SharedPreferences.Editor editor = preferences.edit();

                        // Remove fingerprint preferences
                        editor.putBoolean(getString(R.string.pref_key_is_using_fingerprint), false);
                        editor.putString(getString(R.string.pref_key_username_for_fingerprint_sign_in), "");

                        editor.putString(getString(R.string.pref_key_username_for_fingerprint_sign_in), "");
                        editor.putString(getString(R.string.pref_key_password_encrypted), "");
                        editor.putString(getString(R.string.pref_key_access_token), "");
                        editor.apply();

                        // Go to the fingerprint setup complete fragment
                        if (getActivity() != null && !getActivity().isFinishing()) {

                            // Log analytics event
                            Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SettingsBiometricSetupSaved.name());

                            // true here marks the disable path, while the setup paths pass false.
                            FingerprintSetupCompleteFragment fingerprintSetupCompleteFragment = FingerprintSetupCompleteFragment.newInstance(true);
                            fingerprintSetupCompleteFragment.setTargetFragment(getTargetFragment(), 0);

                            // Configure enter transition
                            Slide slideX = new Slide();
                            slideX.setSlideEdge(GravityCompat.getAbsoluteGravity(
                                    GravityCompat.END,
                                    getResources().getConfiguration().getLayoutDirection()));
                            slideX.setDuration(300L);
                            setEnterTransition(slideX);
                            fingerprintSetupCompleteFragment.setEnterTransition(slideX);


                            // Configure reenter transitions
                            Slide slideX2 = new Slide();
                            slideX2.setSlideEdge(GravityCompat.getAbsoluteGravity(
                                    GravityCompat.START,
                                    getResources().getConfiguration().getLayoutDirection()));
                            slideX2.setDuration(300L);
                            fingerprintSetupCompleteFragment.setReenterTransition(slideX2);
                            setReenterTransition(slideX2);

                            FragmentTransaction fragmentTransaction = getFragmentManager()
                                    .beginTransaction();
                            fragmentTransaction.replace(R.id.container_activity_fingerprint,
                                    fingerprintSetupCompleteFragment,
                                    "fingerprint_setup_complete");
                            fragmentTransaction.addToBackStack("fingerprint_setup_complete");
                            fragmentTransaction.commitAllowingStateLoss();
                        }
                    });
                } else {

                    messageTextView.setText(getString(R.string.biometric_reminder));
                    fingerprintButton.setText(getString(R.string.biometric_setup_sign_in));
                }
            }
        }
    }

    /**
     * Opens the system security settings, where the user can set a lock screen or enroll
     * fingerprints. On return, onResume updates the labels.
     */
    private void onSettingsButtonClicked() {

        startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
    }

    /**
     * Called by the legacy dialog on success. It runs the same save-then-navigate steps as the
     * prompt callback and relies on the dialog's crypto object having unlocked mCipher. Here the
     * save guard checks only isAdded.
     */
    @Override
    public void onAuthenticationSucceeded() {

        boolean isSaved = false;
        try {
            if (isAdded()) {
                // Save Preferences
                SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                String username = preferences.getString(getString(R.string.pref_key_username), "");
                String password = Common.getPassword(getActivity());
                boolean isAccessToken = (password == null || password.length() == 0);
                if (isAccessToken) {
                    password = Common.ACCESS_TOKEN;
                }

                // Validate username and password
                if (username != null && username.length() > 0 &&
                        password != null && password.length() > 0) {

                    // Encrypt password
                    String encryptToken = null;

                    if (isAccessToken) {
                        encryptToken = Common.ACCESS_TOKEN;
                    } else {
                        encryptToken = Base64.encodeToString(
                                mCipher.doFinal(
                                        password.getBytes()), Base64.URL_SAFE);
                    }

                    if (encryptToken != null && encryptToken.length() > 0) {

                        editor.putBoolean(getString(R.string.pref_key_is_using_fingerprint), true);
                        editor.putBoolean(getString(R.string.pref_key_is_fingerprint_disabled), false);
                        editor.putString(getString(R.string.pref_key_username_for_fingerprint_sign_in), username);
                        editor.putString(getString(R.string.pref_key_fingerprint_iv_parameter), Base64.encodeToString(mCipher.getIV(), Base64.URL_SAFE));

                        if (isAccessToken) {
                            editor.putString(getString(R.string.pref_key_access_token), Common.ACCESS_TOKEN);
                            editor.putString(getString(R.string.pref_key_password_encrypted), "");
                        } else {
                            editor.putString(getString(R.string.pref_key_access_token), "");
                            editor.putString(getString(R.string.pref_key_password_encrypted), encryptToken);
                        }

                        editor.apply();
                        isSaved = true;
                    }
                }
            }
        } catch (Exception ex) {
            // Saving failed, the error dialog is shown below
        }

        try {
            if (isSaved) {
                // Go to the fingerprint setup complete fragment
                if (getActivity() != null && !getActivity().isFinishing()) {

                    // Log analytics event
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SettingsBiometricSetupSaved.name());

                    FingerprintSetupCompleteFragment fingerprintSetupCompleteFragment = FingerprintSetupCompleteFragment.newInstance(false);
                    fingerprintSetupCompleteFragment.setTargetFragment(getTargetFragment(), 0);

                    // Configure enter transition
                    Slide slideX = new Slide();
                    slideX.setSlideEdge(GravityCompat.getAbsoluteGravity(
                            GravityCompat.END,
                            getResources().getConfiguration().getLayoutDirection()));
                    slideX.setDuration(300L);
                    setEnterTransition(slideX);
                    fingerprintSetupCompleteFragment.setEnterTransition(slideX);


                    // Configure reenter transitions
                    Slide slideX2 = new Slide();
                    slideX2.setSlideEdge(GravityCompat.getAbsoluteGravity(
                            GravityCompat.START,
                            getResources().getConfiguration().getLayoutDirection()));
                    slideX2.setDuration(300L);
                    fingerprintSetupCompleteFragment.setReenterTransition(slideX2);
                    setReenterTransition(slideX2);

                    FragmentTransaction fragmentTransaction = getFragmentManager()
                            .beginTransaction();
                    fragmentTransaction.replace(R.id.container_activity_fingerprint,
                            fingerprintSetupCompleteFragment,
                            "fingerprint_setup_complete");
                    fragmentTransaction.addToBackStack("fingerprint_setup_complete");
                    fragmentTransaction.commitAllowingStateLoss();
                }
            } else {

                Common.createInformationDialog(getActivity(), "",
                        getString(R.string.biometric_error));
            }
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            Common.logException(ex);
        }
    }

    /**
     * Legacy dialog error without details: shows the retry-limit message, and OK finishes the
     * activity.
     */
    @Override
    public void onAuthenticationError() {
        try {
            if (isAdded()) {
                Common.createWarningDialog(getActivity(), "",
                        getString(R.string.biometric_setup_max_retry),
                        getString(android.R.string.ok), null,
                        (dialog, id) -> {
                            getActivity().finish();
                        }, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same as the overload without a message, but shows the message supplied by the dialog.
     */
    @Override
    public void onAuthenticationError(String errorMessage) {
        try {
            if (isAdded()) {
                Common.createWarningDialog(getActivity(), "",
                        errorMessage,
                        getString(android.R.string.ok), null,
                        (dialog, id) -> {
                            getActivity().finish();
                        }, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Generates a key in the Android keystore and initializes the {@link Cipher} instance
     * with it for encryption.
     *
     * @return {@code true}
     */
    private boolean initFingerprint() throws Exception {
        // Below API 23 there is neither a keystore key spec nor a fingerprint API, so mCipher is
        // left untouched and the method still returns true.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyStore keyStore = KeyStore.getInstance(getString(R.string.keystore_name));
            KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    getString(R.string.keystore_name));
            mCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // A provider-backed keystore must be loaded, here with null parameters, before its
            // aliases or keys can be read.
            keyStore.load(null);
            // The key allows both encryption and decryption so the same alias can decrypt the
            // password at sign-in. Its block mode and padding must match the cipher's
            // transformation, or init fails.
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(getString(R.string.key_name),
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT);
            builder.setBlockModes("CBC");
            // With this set, init still works before authentication, but doFinal works only after
            // the user authenticates through a crypto object wrapping this cipher.
            builder.setUserAuthenticationRequired(true);
            builder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From API 24, enrolling a new fingerprint permanently invalidates the key, which
                // makes the init below throw KeyPermanentlyInvalidatedException.
                builder.setInvalidatedByBiometricEnrollment(true);
            }
            // init only sets the spec and creates no key; generateKey below uses it, as does the
            // regeneration in the catch.
            keyGen.init(builder.build());

            // A key is generated only when none exists under this alias, so a stored encrypted
            // password from a previous setup stays readable.
            if (!keyStore.containsAlias(getString(R.string.key_name))) {
                keyGen.generateKey();
            }
            // Reloading before reading the alias makes a key generated just before visible to
            // getKey.
            keyStore.load(null);
            // Keystore-backed secret keys take no password, hence null.
            SecretKey key = (SecretKey) keyStore.getKey(getString(R.string.key_name), null);
            try {
                mCipher.init(Cipher.ENCRYPT_MODE, key);
            } catch (KeyPermanentlyInvalidatedException ex) {
                // An invalidated key can no longer be used, so it is replaced with a new one
                keyGen.generateKey();
                keyStore.load(null);
                key = (SecretKey) keyStore.getKey(getString(R.string.key_name), null);
                // If init fails again, the exception goes to the caller, which treats it as a
                // setup failure.
                mCipher.init(Cipher.ENCRYPT_MODE, key);
            }
        }

        // The only normal result is true; every failure reaches the caller as an exception.
        return true;
    }

    /**
     * Back behaves like the not-now button, finishing the activity with RESULT_CANCELED, and
     * returns true.
     */
    @Override
    public boolean onBackClicked() {

        getActivity().setResult(Activity.RESULT_CANCELED);
        getActivity().finish();
        return true;
    }
}
