/*
 * Shows a full-screen dialog with a smart lock's PIN code as a row of single-character boxes,
 * masked as six asterisks until the user asks to reveal it. The lock comes in through the fragment
 * arguments and is held in mLock. updateLockView redraws it once the view has been laid out.
 * Tapping the reveal button either shows a code already held in mLock or starts GetCodeTask, which
 * fetches the code on a background thread, writes it back into mLock and redraws. The UI methods
 * and the task callbacks read and write the same mLock, and the retained fragment keeps it and any
 * running task across activity recreation.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeLock;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.webservices.SmartHomeLockCodeGetWs;

public class SmartHomePinCodeDialogFragment extends DialogFragment {

	//region Constants
	public static final String FRAGMENT_NAME = "fragment_smart_home_code_dialog";
	private static final int STATUS_IMAGE_MARGIN = 55;
	private static final String BUNDLE_KEY_SMART_LOCK = "bundle_key_smart_lock";
	//endregion

	//region Fields
	private SmartHomeLock mLock;
	/**
	 * Holds the most recent code fetch, so a new reveal tap can cancel a fetch that is still
	 * running before it starts another.
	 */
	private GetCodeTask mGetCodeTask;
	//endregion

	public static SmartHomePinCodeDialogFragment newInstance(SmartHomeLock lock) {
		SmartHomePinCodeDialogFragment fragment = new SmartHomePinCodeDialogFragment();

		// A null lock leaves the fragment without arguments; onCreate then falls back to an empty
		// SmartHomeLock.
		if (lock != null) {
			Bundle args = new Bundle();
			args.putSerializable(BUNDLE_KEY_SMART_LOCK, lock);
			fragment.setArguments(args);
		}

		return fragment;
	}

	//region Fragment Methods
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null && getArguments().getSerializable(BUNDLE_KEY_SMART_LOCK) != null) {
			mLock = (SmartHomeLock) getArguments().getSerializable(BUNDLE_KEY_SMART_LOCK);
		}

		// Covers both missing arguments and a missing bundle entry, so the UI methods start with a
		// lock they can read.
		if (mLock == null) {
			mLock = new SmartHomeLock();
		}

		// Keeps this instance, and with it mLock and mGetCodeTask, when the activity is recreated,
		// so a fetch started before a rotation still reports into the same fragment.
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// The title feature has to be requested before any content is set. The transparent
		// background lets the layout draw its own full-screen backdrop.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(true);
		// The dialog ignores outside taps; it closes on the back key or through the backdrop and
		// hide-icon listeners set in onCreateView.
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_smart_home_code, container, false);

		// Both the backdrop section and the hide icon close the dialog.
		rootView.findViewById(R.id.section_smart_home_code_blur).setOnClickListener(view -> dismiss());
		rootView.findViewById(R.id.img_smart_home_code_hide).setOnClickListener(view -> dismiss());

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		Dialog dialog = getDialog();

		if (dialog != null) {
			// Stretches the window to full screen, because the layout itself draws the backdrop
			// around the code panel.
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}

		if (getView() != null) {
			// Waits for layout to run before the first draw, then removes the listener so
			// updateLockView runs once per onStart and not on every later layout pass.
			getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);

					updateLockView();
				}
			});
		}
	}
	//endregion

	private void onAsyncTaskFailed(String error) {
		// Hides the progress dialog and shows the error in a long Snackbar. Nothing is shown when
		// the view is gone, and any exception from the UI calls is only logged.
		try {
			if (getView() != null) {
				Common.hideProgressDialog(getActivity());

				Snackbar.make(getView(), error, Snackbar.LENGTH_LONG).show();
			}
		} catch (Exception ex) {
			Common.logException(ex);
		}
	}

	/**
	 * Updates the UI with the given lock object.
	 *
	 * @param lock The newly edited lock.
	 */
	void updateLockView(SmartHomeLock lock) {
		// Replaces the lock, then redraws; before the view exists only the field changes.
		mLock = lock;
		updateLockView();
	}

	private void updateLockView() {
		if (getView() == null) {
			return;
		}

		//region Reveal Code Button
		View revealCode = getView().findViewById(R.id.btn_smart_home_code_reveal_code);
		//noinspection ConstantConditions
		revealCode.setVisibility(mLock.isShowingCode() && mLock.getLockCode() != null && mLock.getLockCode().length() != 0 ? View.GONE : View.VISIBLE);
		// The button is hidden only while a non-empty code is being shown. On a tap, a missing or
		// empty code, or one containing an asterisk, counts as not yet known and is fetched again.
		// Any earlier fetch is cancelled first, and the new one runs on the thread pool executor
		// rather than the serial default.
		revealCode.setOnClickListener(view -> {
			if (mLock == null || mLock.getLockCode() == null || mLock.getLockCode().length() <= 0 || mLock.getLockCode().contains("*")) {
				if (mGetCodeTask != null) {
					mGetCodeTask.cancel(true);
				}

				mGetCodeTask = new GetCodeTask();
				mGetCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				// A real code is already held, so revealing it only needs the flag and a redraw of
				// the boxes.
				mLock.setShowingCode(true);
				updateLockCodeSection();
			}
		});
		//endregion

		updateLockCodeSection();
	}

	private void updateLockCodeSection() {
		try {
			if (mLock == null || getView() == null) {
				return;
			}

			LinearLayout lockCodeSection = (LinearLayout) getView().findViewById(R.id.section_smart_home_code_code);
			String       code;

			// Only a non-empty code without asterisks is shown; anything else draws six asterisks,
			// so a masked value never looks like the real code.
			if (mLock.isShowingCode() && mLock.getLockCode() != null && mLock.getLockCode().length() > 0 && !mLock.getLockCode().contains("*")) {
				code = mLock.getLockCode();
			} else {
				code = "******";
			}

			// Rebuilds the row from scratch on each call so that boxes from an earlier code do not
			// remain.
			lockCodeSection.removeAllViews();

			// All spacers share this weight-1 params object, while each box gets weight 3. With n
			// boxes the row holds n+1 spacers, so for a 4-digit code each box takes 3/17 of the
			// width and each gap takes 1/17.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
			layoutParams.weight = 1f;

			for (int index = 0; index < code.length(); index++) {
				View spacer = new View(getActivity());
				//noinspection ResourceType
				spacer.setBackgroundColor(0);
				spacer.setLayoutParams(layoutParams);
				lockCodeSection.addView(spacer);

				LinearLayout.LayoutParams codeBoxParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
				codeBoxParams.weight = 3f;

				TextView codeBox = new TextView(getActivity());
				codeBox.setGravity(Gravity.CENTER);
				codeBox.setBackgroundResource(R.drawable.background_border_solid_gray);
				codeBox.setLayoutParams(codeBoxParams);
				codeBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				codeBox.setTextColor(ContextCompat.getColor(getActivity(), R.color.c_light_x2));
				codeBox.setText(Character.toString(code.charAt(index)));
				lockCodeSection.addView(codeBox);
			}

			// The trailing spacer matches the leading one so the boxes stay centred.
			View spacer = new View(getActivity());
			//noinspection ResourceType
			spacer.setBackgroundColor(0);
			spacer.setLayoutParams(layoutParams);
			lockCodeSection.addView(spacer);
		} catch (Exception ex) {
			Common.logException(ex);
		}
	}

	/**
	 * Background task to get a lock's code.
	 */
	private class GetCodeTask extends AsyncTask<Void, Void, Void> {

		//region Fields
		private final SmartHomeLockCodeGetWs mWebService = new SmartHomeLockCodeGetWs();
		//endregion

		//region AsyncTask Methods
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the fetch. The progress dialog is hidden again in
			// onPostExecute, onCancelled or onAsyncTaskFailed.
			Common.showProgressDialog(getActivity());
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// mLock is passed to the service, and the code or error is later read back from
				// mWebService on the UI thread.
				mWebService.getLockCode(getActivity(), mLock);
			} catch (RentCafeResidentException ex) {
				mWebService.setErrorMessage(ex.getMessage());
				// Cancelling from inside doInBackground makes AsyncTask call onCancelled instead
				// of onPostExecute, so every failure is reported there, using the stored message
				// or error code.
				cancel(true);
			} catch (RentCafeCertificateException ex) {
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			} catch (Exception ex) {
				// Unexpected errors store no message, so onCancelled falls back to the general
				// error text.
				Common.logException(ex);
				cancel(true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// Skips the UI work when the fragment has lost its activity or view while the
				// fetch was running.
				if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
					return;
				}
				Common.hideProgressDialog(getActivity());

				// A timeout logs the user out. Otherwise an empty error message means success: the
				// fetched code is stored, flagged as shown and drawn.
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
					Common.timeoutLogout(getActivity());
				} else if (mWebService.getErrorMessage().length() == 0) {
					mLock.setLockCode(mWebService.getLockCode());
					mLock.setShowingCode(true);
					updateLockView();
				} else {
					onAsyncTaskFailed(mWebService.getErrorMessage());
				}
			} catch (Exception ex) {
				Common.logException(ex);
				onAsyncTaskFailed(getString(R.string.err_msg_general));
			}
		}

		@Override
		protected void onCancelled() {
			try {
				Common.hideProgressDialog(getActivity());

				// The progress dialog is hidden first, even when the fragment is detached, and
				// only then is the UI feedback skipped.
				if (!isAdded()) {
					return;
				}

				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
					Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
						// The retry after the certificate prompt builds a fresh task, because an
						// AsyncTask can only be executed once.
						mGetCodeTask = new GetCodeTask();
						mGetCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}).show();
				} else if (!TextUtils.isEmpty(mWebService.getErrorMessage())) {
					onAsyncTaskFailed(mWebService.getErrorMessage());
				} else {
					onAsyncTaskFailed(getString(R.string.err_msg_general));
				}
			} catch (Exception ex) {
				Common.logException(ex);
			}
		}
		//endregion
	}
}
