/*
 * Shows a fingerprint prompt and runs an authentication attempt through FingerprintManager for as
 * long as the dialog is resumed. The caller gives the crypto object and a result callback through
 * the package-private setters. onResume starts listening and onPause cancels, and a flag makes the
 * error raised by that cancel be ignored. Help and failure messages show briefly and then revert
 * through a shared reset Runnable. Success and fatal errors report to the callback after a short
 * delay and then dismiss the dialog.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

public class FingerprintDialogFragment extends DialogFragment {

    public static final String FRAGMENT_NAME = "fragment_fingerprint_dialog";

    /**
     * An error or help message stays for 1600 ms before the hint returns, and success stays
     * visible for 1000 ms before the callback fires.
     */
    private static final long ERROR_TIMEOUT_MILLIS = 1600;
    private static final long SUCCESS_DELAY_MILLIS = 1000;

    private TextView mStatusTextView;
    private ImageView mIconImageView;
    private FingerprintManager.CryptoObject mCryptoObject;
    private CancellationSignal mCancellationSignal;
    private FingerprintManager mFingerprintManager;
    private FingerprintManager.AuthenticationCallback mFingerprintManagerCallBack;
    private Common.BiometricAuthenticationCallback mAuthenticationCallBack;
    private TextView mDescriptionTextView;

    /**
     * This flag is true only while a cancel started by stopListening is under way, so the
     * resulting onAuthenticationError is ignored instead of shown and dismissing the dialog.
     */
    private boolean mWasSelfCancelled;

    /**
     * This Runnable restores the gray hint and plain icon after an error. It is posted on the
     * description view so that showError and success can remove it before it runs.
     */
    private final Runnable mResetErrorTextRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                mStatusTextView.setTextColor(getResources().getColor(R.color.gray, null));
                mStatusTextView.setText(getString(R.string.biometric_setup_hint));
                mIconImageView.setImageResource(R.drawable.ic_fingerprint);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Both setters must be called before onResume, because startListening reads the crypto object
     * then and the callbacks read mAuthenticationCallBack when they fire.
     */
    void setCryptoObject(FingerprintManager.CryptoObject object) {
        this.mCryptoObject = object;
    }

    void setAuthenticationCallBack(Common.BiometricAuthenticationCallback callback) {
        this.mAuthenticationCallBack = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the crypto object and callback fields, which are not in any
        // Bundle, across configuration changes.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.RedesignBaseTheme_AlertDialog);

        mFingerprintManager = getActivity().getSystemService(FingerprintManager.class);
        mFingerprintManagerCallBack = new FingerprintManager.AuthenticationCallback() {

            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                if (!mWasSelfCancelled) {
                    showError(errString);
                    // The error stays visible for the timeout, then the caller is told and the
                    // dialog is dismissed, but only while it is still added and resumed.
                    mIconImageView.postDelayed(() -> {
                        if (mAuthenticationCallBack != null)
                            mAuthenticationCallBack.onAuthenticationError();
                        if (isAdded() && isResumed()) {
                            dismissAllowingStateLoss();
                        }
                    }, ERROR_TIMEOUT_MILLIS);
                }
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                showError(helpString);
            }

            @Override
            public void onAuthenticationFailed() {
                try {
                    if (isAdded())
                        showError(getString(R.string.biometric_setup_not_recognized));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                try {
                    if (!isDetached()) {
                        // A pending error reset is removed so it cannot overwrite the recognized
                        // message during the success delay.
                        mDescriptionTextView.removeCallbacks(mResetErrorTextRunnable);
                        mIconImageView.setImageResource(R.drawable.ic_fingerprint_success);
                        mStatusTextView.setTextColor(getResources().getColor(R.color.gray, null));
                        mStatusTextView.setText(getString(R.string.biometric_setup_recognized));
                        mIconImageView.postDelayed(() -> {
                            try {
                                if (mAuthenticationCallBack != null) {
                                    mAuthenticationCallBack.onAuthenticationSucceeded();
                                }
                                dismissAllowingStateLoss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }, SUCCESS_DELAY_MILLIS);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().setTitle(getString(R.string.biometric_sign_in));
        getDialog().setCancelable(true);
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.fragment_fingerprint_dialog, container, false);
        // Dismissing takes the fragment through onPause, which cancels the running authentication.
        view.findViewById(R.id.btn_fragment_fingerprint_dialog_cancel).setOnClickListener(v -> dismissAllowingStateLoss());
        mDescriptionTextView = (TextView) view.findViewById(R.id.lbl_fragment_fingerprint_dialog_description);
        mStatusTextView = (TextView) view.findViewById(R.id.lbl_fragment_fingerprint_dialog_status);
        mStatusTextView.setText(getString(R.string.biometric_setup_hint));
        mIconImageView = (ImageView) view.findViewById(R.id.img_fragment_fingerprint_dialog);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a new attempt with the stored crypto object, and each pause cancels
        // it, so an attempt runs only while the dialog is in front.
        startListening(mCryptoObject);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopListening();
    }

    private void showError(CharSequence error) {
        if (isDetached())
            return;
        mIconImageView.setImageResource(R.drawable.ic_fingerprint_error);
        mStatusTextView.setText(error);
        mStatusTextView.setTextColor(mDescriptionTextView.getResources().getColor(R.color.tertiary, null));

        // Removing before posting restarts the timer on each new message; a help message at 0 ms
        // and a failure at 1000 ms give one reset at 2600 ms, not two.
        mDescriptionTextView.removeCallbacks(mResetErrorTextRunnable);
        mDescriptionTextView.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
    }

    private void startListening(FingerprintManager.CryptoObject cryptoObject) {
        // On devices where biometrics are not supported no attempt starts and no callbacks arrive,
        // so only Cancel closes the dialog.
        if (!Common.isBiometricSupported(getActivity()))
            return;
        try {
            mCancellationSignal = new CancellationSignal();
            // The flag is cleared before authenticate so that errors from this new attempt are
            // shown.
            mWasSelfCancelled = false;
            mFingerprintManager
                    .authenticate(cryptoObject, mCancellationSignal, 0 /* flags */, mFingerprintManagerCallBack,
                            null);
            mIconImageView.setImageResource(R.drawable.ic_fingerprint);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopListening() {
        try {
            if (mCancellationSignal != null) {
                // The flag is set before cancel so it is already true when the cancel error
                // arrives; clearing the signal makes a second stopListening do nothing.
                mWasSelfCancelled = true;
                mCancellationSignal.cancel();
                mCancellationSignal = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
