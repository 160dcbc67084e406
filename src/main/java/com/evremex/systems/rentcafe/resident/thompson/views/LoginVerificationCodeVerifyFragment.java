/*
 * Lets a user finish phone-based sign-in by entering the code sent to the number passed in through
 * newInstance, and lets them ask for a new code. The verify button starts a LoginTask and the
 * resend link starts a SendVerificationCodeTask; both call a web service off the main thread and
 * report back through onPostExecute or onCancelled. The two task fields are shared state: each
 * click replaces them, onStop cancels them, and the cancel callbacks read them to decide what to
 * show. A successful login stores the phone number and code in shared preferences, then checks
 * each returned resident profile before handing the profiles to LoginActivity.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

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
import com.evremex.systems.rentcafe.resident.thompson.webservices.LoginVerificationCodeGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.LoginWs;

import java.util.Locale;

public class LoginVerificationCodeVerifyFragment extends Fragment {

	public static final String FRAGMENT_NAME = "login_verification_code_verify";
	/**
	 * Key used both by newInstance to write the number and by onCreate to read it back.
	 */
	private static final String BUNDLE_KEY_PHONE_NUMBER = "bundle_key_phone_number";

	/**
	 * Latest resend task; onStop sets it to null so that a task's onCancelled can tell it is no
	 * longer current.
	 */
	private SendVerificationCodeTask mSendVerificationCodeTask;
	/**
	 * Latest login task; a new verify click cancels the previous one before replacing it.
	 */
	private LoginTask mLoginTask;

	private TextInputLayout mVerificationCodeInput;
	private TextInputEditText mVerificationCodeText;
	private View mVerifyButton;
	private TextView mVerifyLabel;
	private SpinKitView mProgressBar;

	/**
	 * Stays empty when no number was given, which turns off resending and skips the web call.
	 */
	private String mPhoneNumber = "";

	/**
	 * The number travels in the arguments bundle rather than a field, so the fragment framework
	 * restores it when it re-creates the fragment.
	 */
	public static LoginVerificationCodeVerifyFragment newInstance(String phoneNumber) {
		LoginVerificationCodeVerifyFragment fragment = new LoginVerificationCodeVerifyFragment();
		Bundle args = new Bundle();
		args.putString(BUNDLE_KEY_PHONE_NUMBER, phoneNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed so that onPrepareOptionsMenu is called. The arguments read below use getString
		// with a default, so a missing or null number leaves mPhoneNumber as "".
		setHasOptionsMenu(true);

		// Get bundle arguments if provided

		if (getArguments() != null && getArguments().containsKey(BUNDLE_KEY_PHONE_NUMBER))
			mPhoneNumber = getArguments().getString(BUNDLE_KEY_PHONE_NUMBER, "");
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Builds the screen and wires both click handlers; the view fields set here are read later
		// by the tasks' main-thread callbacks.
		View view =  inflater.inflate(R.layout.fragment_login_verification_code_verify, container, false);

		ImageView backgroundImage = view.findViewById(R.id.img_fragment_login_verification_code_verify_background);
		backgroundImage.setImageDrawable(ColorManager.getInstance().getDrawable(getContext(), R.drawable.img_background));

		ImageView logoImage = view.findViewById(R.id.img_fragment_login_verification_code_verify_logo);
		logoImage.setImageDrawable(ColorManager.getInstance().getDrawable(getContext(), R.drawable.ic_logo));

		// Set up description text
		String description = String.format(getString(R.string.login_verify_description), PhoneNumberUtils.formatNumber(mPhoneNumber,
				Locale.getDefault().getCountry()));
		// The description embeds the number formatted for the device's default country.
		TextView txtDescription = view.findViewById(R.id.lbl_fragment_login_verification_code_verify_description);
		txtDescription.setText(description);

		// Set up input field
		mVerificationCodeInput = view.findViewById(R.id.input_fragment_login_verification_code_verify_verification_code);
		// The input starts with no error slot shown; the click handler and the login task turn it
		// on only when they have an error to show.
		mVerificationCodeInput.setErrorEnabled(false);
		mVerificationCodeText = view.findViewById(R.id.txt_fragment_login_verification_code_verify_verification_code);

		// Set up verify button
		mProgressBar = view.findViewById(R.id.progressbar_fragment_login_verification_code_verify_verify_device);
		mVerifyLabel = view.findViewById(R.id.lbl_fragment_login_verification_code_verify_verify_device);
		mVerifyButton = view.findViewById(R.id.btn_fragment_login_verification_code_verify_verify_device);

		// mutate gives this button its own drawable state, so the tint does not spread to other
		// views that share the same background resource.
		Drawable verifyButtonShape = mVerifyButton.getBackground().mutate();
		verifyButtonShape.setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);

		// Hides the keyboard, validates the code, then starts a login; the button is disabled
		// again in LoginTask.onPreExecute while a login runs.
		mVerifyButton.setOnClickListener(v -> {
			Common.hideSoftKeyboard(getActivity());

			// Check code
			String verificationCode = "";
			// An empty code shows the required-field error inline and sends no request.
			if (mVerificationCodeText != null && mVerificationCodeText.getText() != null)
				verificationCode = mVerificationCodeText.getText().toString();
			if (verificationCode.length() == 0){
				mVerificationCodeInput.setErrorEnabled(true);
				mVerificationCodeInput.setError(getString(R.string.required_field));
			} else {
				// Cancel the previous task, if any
				if (mLoginTask != null)
					mLoginTask.cancel(true);
				// Login using verification code
				mLoginTask = new LoginTask(verificationCode);
				// THREAD_POOL_EXECUTOR runs the task in parallel with others instead of on the
				// shared serial executor, so a resend cannot hold back a login.
				mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});

		// Set up resend code text
		String resendCodeText = getString(R.string.login_resend_code);
		// The first span colors characters 0 to 22 and the second colors from 24 to the end, so
		// the character at index 23 keeps the view's own color. Math.min keeps a shorter
		// translation from throwing: for a 10-character text the first span is 0 to 10 and the
		// second is an empty 10 to 10.
		Spannable spannableResendCode = new SpannableString(resendCodeText);
		// Color the first part of the text
		spannableResendCode.setSpan(new ForegroundColorSpan(ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x1)),
				0, Math.min(23, resendCodeText.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Color the second part of the text
		spannableResendCode.setSpan(new ForegroundColorSpan(ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x3)),
				Math.min(24, resendCodeText.length()), resendCodeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		TextView txtResendCode = view.findViewById(R.id.btn_fragment_login_verification_code_verify_new_code);
		txtResendCode.setText(spannableResendCode);
		// Resend asks for a new code for the same number; nothing happens when no number was
		// given.
		txtResendCode.setOnClickListener(v -> {

			Common.hideSoftKeyboard(getActivity());

			// A task that is PENDING or FINISHED can be replaced; only a RUNNING one blocks a
			// second request.
			if (mPhoneNumber != null && mPhoneNumber.length() > 0){
				// Check if task is running; if true, do nothing; otherwise, send a new one
				if (mSendVerificationCodeTask == null || mSendVerificationCodeTask.getStatus() != AsyncTask.Status.RUNNING){
					// Send a request to get another verification code
					mSendVerificationCodeTask = new SendVerificationCodeTask();
					mSendVerificationCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}

		});

		// Accessibility descriptions are set only when Common.IS_QA is on.
		if (Common.IS_QA){
			logoImage.setContentDescription(getString(R.string.img_description_activity_login_logo));
			mVerificationCodeInput.setContentDescription(getString(R.string.acc_id_login_verification_code));
			mVerifyButton.setContentDescription(getString(R.string.acc_id_login_verify));
			txtResendCode.setContentDescription(getString(R.string.acc_id_login_verification_send));
		}

		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		// Records a screen view under this class's simple name with the SignIn content type.
		super.onActivityCreated(savedInstanceState);
		// Log analytics content view
		Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(),
				Common.AnalyticsContentType.SignIn.name());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Hides the title and shows the up arrow; the cast assumes the host is an
		// AppCompatActivity.
		if (getActivity() != null && !getActivity().isFinishing()) {
			ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			if (supportActionBar != null) {
				supportActionBar.setDisplayShowTitleEnabled(false);
				supportActionBar.setDisplayHomeAsUpEnabled(true);
				supportActionBar.setTitle("");
			}
		}
	}

	@Override
	public void onStop() {
		// Cancelling here stops callbacks from touching the UI after the fragment stops; any
		// exception is logged so super.onStop still runs.
		try {
			// Cancel running tasks
			if (mSendVerificationCodeTask != null)
				mSendVerificationCodeTask.cancel(true);
			// Clearing only the resend field makes its onCancelled see a mismatch and stay silent.
			mSendVerificationCodeTask = null;
			if (mLoginTask != null)
				mLoginTask.cancel(true);
		} catch (Exception e) {
			Common.logException(e);
		}
		super.onStop();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Hide all menu items
		for (int i = 0; i < menu.size(); i++) {
			// Every menu item from the host is hidden while this screen is shown.
			menu.getItem(i).setVisible(false);
		}
	}

	// Async Tasks

	// Send verification code

	private class SendVerificationCodeTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Carries the error message or error code from doInBackground to the main-thread
		 * callbacks.
		 */
		private final LoginVerificationCodeGetWs mWebService;

		SendVerificationCodeTask() {
			mWebService = new LoginVerificationCodeGetWs();
		}

		@Override
		protected void onPreExecute() {
			try {
				// Tells the user a request is under way; it is skipped when the view is gone or
				// the fragment is detached.
				if (getView() != null && !isDetached()){
					// Display information message
					Snackbar.make(getView(), getString(R.string.login_sending_new_code), Snackbar.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Common.logException(e);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Every failure path records an error on the web service and cancels the task, so
			// onCancelled runs instead of onPostExecute. getString is used only while the fragment
			// is added, so a detached fragment leaves the message empty and onCancelled shows
			// nothing.
			try {

				if (mPhoneNumber != null && !mPhoneNumber.isEmpty()){
					mWebService.getVerificationCode(getActivity(), mPhoneNumber);
				}

			} catch (RentCafeResidentException e) {
				// Get error message from exception
				mWebService.setErrorMessage(e.getMessage());
				// Cancel task if an error occurred
				cancel(true);
			} catch (RentCafeCertificateException e) {
				// Process error code
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				// Cancel task if an error occurred
				cancel(true);
			} catch (Exception e) {
				// Exception message
				if (isAdded())
					mWebService.setErrorMessage(getString(R.string.err_msg_general_try_again));
				// Log exception
				Common.logException(e);
				// Cancel task if an error occurred
				cancel(true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			try {
				// Reached only without a caught exception; an empty message counts as success.
				if (mWebService.getErrorMessage().length() == 0) {
					// Log analytics event
					Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInVerificationCodeRequested.name());
					// Display information message
					if (getView() != null && isAdded()){
						Snackbar.make(getView(), getString(R.string.login_new_code_sent), Snackbar.LENGTH_LONG).show();
					}
				} else {
					// Show the error to the user
					if (getActivity() != null && !getActivity().isFinishing())
						Common.showErrorMessage(getActivity(), mWebService.getErrorMessage());
				}
			} catch (Exception e) {
				Common.logException(e);
			}
		}

		@Override
		protected void onCancelled() {
			try {
				// A task cancelled by onStop shows no error.
				if (mSendVerificationCodeTask != this || getView() == null || getActivity() == null || getActivity().isFinishing())
					return;
				// A certificate failure offers a retry dialog instead of an error message.
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
					Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
						// The retry is stored in the field so that its own onCancelled passes the
						// current-task check above.
						mSendVerificationCodeTask = new SendVerificationCodeTask();
						mSendVerificationCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}).show();
				} else if (mWebService.getErrorMessage().length() > 0) {
					Common.showErrorMessage(getActivity(), mWebService.getErrorMessage());
				}
			} catch (Exception e) {
				Common.logException(e);
			}
		}
	}

	// Login with verification code

	private class LoginTask extends AsyncTask<Void, Void, Void> {
		private final String mVerificationCode;
		/**
		 * A new service object for each task means each attempt starts with no error message or
		 * code.
		 */
		private final LoginWs mWebService = new LoginWs();

		LoginTask(final String verificationCode) {
			mVerificationCode = verificationCode;
		}

		@Override
		protected void onPreExecute() {
			try {
				if (getView() != null) {
					if (mVerifyButton != null) {
						// Half alpha and no clicks stop a second submit while this login runs;
						// onPostExecute or onCancelled restores the button.
						mVerifyButton.setAlpha(0.5f);
						mVerifyButton.setClickable(false);
					}
					if (mVerifyLabel != null)
						mVerifyLabel.setVisibility(View.GONE);
					if (mProgressBar != null)
						mProgressBar.setVisibility(View.VISIBLE);

					if (mVerificationCodeInput != null) {
						// Clears any error left from a previous attempt.
						mVerificationCodeInput.setError("");
						mVerificationCodeInput.setErrorEnabled(false);
					}

				}
			} catch (Exception e) {
				Common.logException(e);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The same failure handling as the resend task: each caught exception records an error
			// and cancels, which sends control to onCancelled below.
			try {
				// Login user
				mWebService.loginWithVerificationCode(getActivity(), mPhoneNumber, mVerificationCode);
			} catch (RentCafeResidentException e) {
				// Set error message
				mWebService.setErrorMessage(e.getMessage());
				// Cancel async task if exception is thrown
				cancel(true);
			} catch (RentCafeCertificateException e) {
				// Process error code
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				// Cancel task if an error occurred
				cancel(true);
			} catch (Exception ex) {
				// Exception message
				if (isAdded())
					mWebService.setErrorMessage(getString(R.string.err_msg_general_try_again));
				// Log exception
				Common.logException(ex);
				// Cancel async task if exception is thrown
				cancel(true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// Without a view the UI fields may be stale, so nothing is shown.
				if (getView() == null) {
					return;
				}
				if (mVerifyButton != null) {
					mVerifyButton.setAlpha(1);
					mVerifyButton.setClickable(true);
				}
				if (mVerifyLabel != null)
					mVerifyLabel.setVisibility(View.VISIBLE);
				if (mProgressBar != null)
					mProgressBar.setVisibility(View.GONE);
				// The code field is emptied after every finished attempt, whether it succeeded or
				// failed.
				if (mVerificationCodeText != null)
					mVerificationCodeText.setText("");

				// No exception was caught here, so any message was set by LoginWs itself. An empty
				// message means success unless the service flagged a timeout.
				if (mWebService.getErrorMessage().length() == 0) { // Login successful
					// Check for timeout error
					if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
						// Log analytics event
						Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInFailure.name());
						if (getView() != null) {
							// Set error message
							mVerificationCodeInput.setErrorEnabled(true);
							mVerificationCodeInput.setError(getString(R.string.login_expired_code));
						}
						if (getActivity() != null && !getActivity().isFinishing())
							// Show dialog
							Common.createInformationDialog(getActivity(), "",
									getString(R.string.login_verification_code_expired));
						// A timed-out code shows the inline error and a dialog, and stores no
						// preferences.
						return;
					} else {
						//Clear preferences
						Common.clearPreferences(getActivity());

						// Set pref_key_username, pref_key_password, pref_key_token, pref_key_phone_number, pref_key_verification_code
						SharedPreferences.Editor editor = getActivity().getSharedPreferences(getString(R.string.pref_key),
								Context.MODE_PRIVATE).edit();
						editor.putString(getString(R.string.pref_key_username), "");
						editor.putString(getString(R.string.pref_key_password), "");
						editor.putString(getString(R.string.pref_key_token), "");
						editor.putString(getString(R.string.pref_key_phone_number), mPhoneNumber);
						editor.putString(getString(R.string.pref_key_verification_code), mVerificationCode);
						// commit writes synchronously, so the phone number and code are saved
						// before the profile checks and the hand-off to LoginActivity.
						editor.commit();

						// Check account status
						boolean userAccountDisabled = true;
						boolean propertyInMaintenance = true;
						boolean appLoginDisabled = true;

						// If at least one account is active proceed to the application
						for (ResidentProfile residentProfile : mWebService.getResidentProfiles()) {
							if (!residentProfile.isInactive()) {
								userAccountDisabled = false;
							}
							if (!residentProfile.isPropertyInMaintenanceMode()) {
								propertyInMaintenance = false;
							}
							// appLoginDisabled ends true only when every profile reports app login
							// disabled. In that case it takes precedence over maintenance and
							// locked accounts below.
							if (!residentProfile.isAppLoginDisabled()) {
								appLoginDisabled = false;
							}
						}

						if (userAccountDisabled || propertyInMaintenance || appLoginDisabled) {
							// An empty profile list is reported as no active profile rather than
							// as maintenance or locked.
							if (!mWebService.getResidentProfiles().isEmpty()) {

								if (appLoginDisabled) {
									// Get maintenance narrative

									String disabledLoginNarrative = mWebService.getResidentProfiles().get(0).getPropertyMaintenanceModeNarrative();

									// Uses the first profile's narrative when every profile's
									// narrative matches it, ignoring case; one mismatch switches
									// to the generic disabled text. For example, "Closed" and
									// "closed" keep "Closed", while "Closed" and "Moved" give the
									// generic text.
									for (ResidentProfile residentProfile : mWebService.getResidentProfiles()) {
										if (!residentProfile.getPropertyMaintenanceModeNarrative().equalsIgnoreCase(disabledLoginNarrative)) {
											disabledLoginNarrative = getString(R.string.login_disabled);
										}
									}

									if (getActivity() != null && !getActivity().isFinishing())
										Common.createInformationDialog(getActivity(), "", disabledLoginNarrative, true);
								} else if (propertyInMaintenance) {
									// Get maintenance narrative

									String disabledLoginNarrative = mWebService.getResidentProfiles().get(0).getPropertyMaintenanceModeNarrative();

									// Same rule as above, but a mismatch falls back to the generic
									// maintenance text.
									for (ResidentProfile residentProfile : mWebService.getResidentProfiles()) {
										if (!residentProfile.getPropertyMaintenanceModeNarrative().equalsIgnoreCase(disabledLoginNarrative)) {
											disabledLoginNarrative = getString(R.string.login_accounts_maintenance);
										}
									}

									if (getActivity() != null && !getActivity().isFinishing())
										Common.createInformationDialog(getActivity(), "", disabledLoginNarrative);
								} else {
									// Reached when profiles exist, app login and maintenance are
									// not set for all of them, and every profile is inactive.
									Common.createInformationDialog(getActivity(), "", getString(R.string.login_accounts_locked));
								}
							} else {
								Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInFailure.name());
								// Show information message
								if (getActivity() != null && !getActivity().isFinishing())
									Common.createInformationDialog(getActivity(), "", getString(R.string.login_no_active_profile));
							}
						} else {
							if (getActivity() != null && !getActivity().isFinishing()) {
								// The hand-off happens only inside LoginActivity; in any other
								// host, success stops after logging nothing.
								if (getActivity() instanceof LoginActivity) {
									// Log analytics event
									Common.logAnalyticCustom(getActivity(),
											Common.AnalyticsEvent.SignInVerificationCodeVerified.name());
									// Log Firebase analytics event
									Bundle bundle = new Bundle();
									bundle.putString(FirebaseAnalytics.Param.METHOD, Common.LogInType.VerificationCode.name());
									// Logs the standard Firebase login event, using the
									// verification-code login type as its method.
									FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
									// Send user to main page
									((LoginActivity) getActivity()).onSuccessfulLogin(mWebService.getResidentProfiles(), Common.LoginMethodType.Password);
								}
							}
						}
					}
				} else if (mWebService.getErrorMessage().toLowerCase().contains("invalid username")) {
					// Log analytics event
					Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInFailure.name());
					// A message containing "invalid username", in any case, is shown as an
					// invalid-code error under the input instead of a dialog.
					if (getView() != null) {
						// Set error message
						mVerificationCodeInput.setErrorEnabled(true);
						mVerificationCodeInput.setError(getString(R.string.login_invalid_code));
					}
				} else {
					// Show the error to the user
					if (getActivity() != null && !getActivity().isFinishing()) {
						// Any other service message is shown as-is.
						Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SignInFailure.name());
						Common.showErrorMessage(getActivity(), mWebService.getErrorMessage());
					}
				}
			} catch (Exception e) {
				Common.logException(e);
			}
		}

		@Override
		protected void onCancelled() {
			try {
				// Unlike the resend task, there is no current-task check; only a missing view
				// silences this callback.
				if (getView() == null)
					return;
				// A certificate failure offers a retry that starts a new login with the same code
				// and stores it as the current task.
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
					Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
						mLoginTask = new LoginTask(mVerificationCode);
						mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}).show();
				} else {
					// Clear preferences
					Common.clearPreferences(getActivity());
					// Restores the button state that onPreExecute changed, and clears the saved
					// preferences. A fixed system login error is shown instead of the recorded
					// message.
					if (mVerifyButton != null) {
						mVerifyButton.setAlpha(1);
						mVerifyButton.setClickable(true);
					}
					if (mVerifyLabel != null)
						mVerifyLabel.setVisibility(View.VISIBLE);
					if (mProgressBar != null)
						mProgressBar.setVisibility(View.GONE);
					if (mVerificationCodeText != null)
						mVerificationCodeText.setText("");

					// The dialog is shown only while the activity is not finishing.
					if (getActivity() != null && !getActivity().isFinishing())
						Common.showErrorMessage(getActivity(), getString(R.string.system_login_error));
				}
			} catch (Exception e) {
				Common.logException(e);
			}
		}
	}
}
