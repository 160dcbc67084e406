/*
 * Shows the instructions screen that starts a check scan and drives the payment flow's first step.
 * Building the view fetches the check-scan config, and on success that task chains into the
 * payment config fetch; isGetConfigTasksCompleted is set only when the second fetch returns no
 * error message, and the two start controls read it to choose between retrying the fetch and
 * launching CheckScanActivity. A successful scan result reads both image paths from
 * CheckImageSingleton and uploads them in CheckScanTask. That task then replaces this fragment
 * with CheckScanStepTwoFragment, passing the MICR details plus the flags gathered by the config
 * tasks.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.CheckDetail;
import com.evremex.systems.rentcafe.resident.thompson.classes.CheckImageSingleton;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.webservices.CheckScanConfigGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.CheckScanWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentConfigGetWs;

public class CheckScanInstructionsFragment extends Fragment {

	/**
	 * Filled from CheckImageSingleton after a successful scan and read on the worker thread by
	 * CheckScanTask; they stay empty until then.
	 */
	private String mFrontImagePath = "";
	private String mBackImagePath = "";
	private boolean isRetake = false;
	/**
	 * Set by the check-scan config; when true a blocking dialog is shown and its only button
	 * finishes the activity. bExcludeMoneyOrder is only passed through to step two.
	 */
	private boolean bDisallowPayment = false;
	private boolean bExcludeMoneyOrder = false;

	private GetCheckScanConfigTask mCheckScanConfigTask;

	private PaymentConfigGetTask mPaymentConfigGetTask;
	/**
	 * Copied from the payment config and passed to step two; they stay false if that fetch never
	 * succeeds.
	 */
	private boolean isPrepayAllowed, isPartialPaymentAllowed;
	/**
	 * Gate for the start controls. It lives on the fragment instance, so a view recreated on the
	 * same instance, as when popping back from step two, skips the refetch.
	 */
	private boolean isGetConfigTasksCompleted = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Common.setCustomTitle(getActivity(), "");

		View view = inflater.inflate(R.layout.fragment_checkscan_instructions, container, false);


		    // The progress dialog opened by this fetch is closed by PaymentConfigGetTask, by the
		    // disallow branch, or by a failure path.
		    if (!isGetConfigTasksCompleted) {
				mCheckScanConfigTask = new GetCheckScanConfigTask();
				mCheckScanConfigTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

			view.findViewById(R.id.start_check_scanning_btn).setOnClickListener((View v) -> {

					// A tap before the config is loaded restarts the fetch instead of scanning, so
					// a failed fetch can be retried from here; the text view below repeats the
					// same logic.
					if (!isGetConfigTasksCompleted) {
						mCheckScanConfigTask = new GetCheckScanConfigTask();
						mCheckScanConfigTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						Intent intent = new Intent(getContext(), CheckScanActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						// The result returns through onActivityResult with request code 0, which
						// that method does not check.
						startActivityForResult(intent, 0);
					}
				}
			);

			view.findViewById(R.id.start_check_scanning_txtview).setOnClickListener((View v) -> {

					if (!isGetConfigTasksCompleted) {
						mCheckScanConfigTask = new GetCheckScanConfigTask();
						mCheckScanConfigTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						Intent intent = new Intent(getContext(), CheckScanActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivityForResult(intent, 0);
					}
				}
			);

		// To detect if this screen was redirected from sign on or by tapping the retake button in step 2
        isRetake = getActivity().getIntent().getBooleanExtra("isRetakeCheckImgs",false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		// Trigger the check scan action when retaking. User does not have to tap "Start check scanning" button
        if (isRetake){
			// Remove the extra so the scan is not triggered again
            getActivity().getIntent().removeExtra("isRetakeCheckImgs");

            // The scanner opens at once on retake, even if the config fetch started in
            // onCreateView is still running.
            Intent intent = new Intent(getContext(), CheckScanActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 0);
        }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any other result, such as backing out of the scanner, leaves this screen unchanged and
		// uploads nothing.
		if (resultCode == Activity.RESULT_OK) {

			Bundle bundle = data.getExtras();
			CheckImageSingleton singleton = CheckImageSingleton.getInstance();

			// The paths come from the shared singleton rather than the returned extras, so the
			// scan screen must store them there before returning OK.
			mFrontImagePath = singleton.getFrontImage();
			mBackImagePath = singleton.getBackImage();

            CheckScanTask scanTask = new CheckScanTask();
            // execute uses the serial executor; the empty argument is ignored by doInBackground,
            // which reads the path fields instead.
            scanTask.execute("");
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void onAsyncTaskFailed(String msg) {

		try {
			// A task can finish after the fragment has left its activity; these checks skip the UI
			// then, and any exception is only logged.
			if (getView() != null && isAdded()) {
				Common.hideProgressDialog(getActivity());
				Snackbar.make(getView(), msg, Snackbar.LENGTH_LONG).show();
			}
		} catch (Exception ex) {
			Common.logException(ex);
		}
	}

	// To check if prepayments and partial payments are allowed, used in the next screen for enabling buttons
	@SuppressLint("StaticFieldLeak")
	private class PaymentConfigGetTask extends AsyncTask<Void,Void,Void> {

		private final PaymentConfigGetWs mWebService = new PaymentConfigGetWs();
		@Override
		protected Void doInBackground(Void... voids) {

			try {
				// There is no onPreExecute here; it relies on the progress dialog still open from
				// GetCheckScanConfigTask, which onPostExecute then hides.
				mWebService.getPaymentConfig(getActivity());
			} catch(RentCafeResidentException ex) {
				mWebService.setErrorMessage(ex.getMessage());
				// cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so each
				// exception path ends in the general snackbar.
				cancel(true);
			} catch(RentCafeCertificateException ex){
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			} catch (Exception ex) {
				Common.logException(ex);
				cancel(true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			try {
				Common.hideProgressDialog(getActivity());
				// A timeout logs the user out. Otherwise a non-empty error message leaves the gate
				// false, so the next tap fetches both configs again.
				if(mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
					Common.timeoutLogout(getActivity());
				}else{
					if(mWebService.getErrorMessage().length() == 0){
						isGetConfigTasksCompleted = true;
						isPrepayAllowed = mWebService.isPrepayAllowed();
						isPartialPaymentAllowed = mWebService.isPartialPaymentAllowed();
					}
				}
			} catch(Exception e) {
				Common.logException(e);
				onAsyncTaskFailed(getString(R.string.err_msg_general));
			}
		}

		@Override
		protected void onCancelled() {
			try {
				onAsyncTaskFailed(getString(R.string.err_msg_general));
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressLint("StaticFieldLeak")
	private class GetCheckScanConfigTask extends AsyncTask<String,Void,String> {

		private final CheckScanConfigGetWs mWebService = new CheckScanConfigGetWs();

		@Override
		protected void onPreExecute() {

			Common.showProgressDialog(getActivity());
		}

		@Override
		protected String doInBackground(String... strings) {
			try {
				mWebService.getCheckScanConfigs(getActivity());
			} catch(RentCafeResidentException ex) {
				mWebService.setErrorMessage(ex.getMessage());
				cancel(true);
			} catch(RentCafeCertificateException ex){
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			} catch (Exception ex) {
				Common.logException(ex);
				cancel(true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			try {

				// Same timeout handling as the payment config; note the dialog is hidden here only
				// on the disallow branch or through the chained task.
				if(mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
					Common.timeoutLogout(getActivity());
				}else{
					if(mWebService.getErrorMessage().length() == 0){

						bDisallowPayment = mWebService.getDisallowPaymentVal();
						bExcludeMoneyOrder = mWebService.getExcludeMoneyOrderVal();

						// Disallowed payments end the flow: the dialog cannot be dismissed except
						// by OK, which finishes the hosting activity, and the payment config is
						// never fetched.
						if (bDisallowPayment){

							Common.hideProgressDialog(getActivity());

							// Show an error dialog
							AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
							builder.setMessage(getString(R.string.checkscan_config_disallow_payments));
							builder.setCancelable(false);
							builder.setPositiveButton(getString(R.string.ok), (dialog,which) -> {
								getActivity().finish();
							});

							AlertDialog alert = builder.create();
							alert.show();
						}
						else {
							// The progress dialog stays open across this chained fetch and is
							// hidden when it finishes.
							mPaymentConfigGetTask = new PaymentConfigGetTask();
							mPaymentConfigGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
					else { // The web service returned an error message. Still retrieve the payments config

						mPaymentConfigGetTask = new PaymentConfigGetTask();
						mPaymentConfigGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			} catch(Exception e) {
				Common.logException(e);
				onAsyncTaskFailed(getString(R.string.err_msg_general));
			}
		}

		@Override
		protected void onCancelled() {
			try {
				onAsyncTaskFailed(getString(R.string.err_msg_general));
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressLint("StaticFieldLeak")
	private class CheckScanTask extends AsyncTask<String,Void,String> {

		private final CheckScanWs mWebService = new CheckScanWs();

		@Override
		protected void onPreExecute() {

			Common.showProgressDialog(getActivity());
		}

		@Override
		protected String doInBackground(String... strings) {
			try {
				mWebService.submitCheck(getActivity(), mFrontImagePath, mBackImagePath);
			} catch(RentCafeResidentException ex) {
				mWebService.setErrorMessage(ex.getMessage());
				cancel(true);
			} catch(RentCafeCertificateException ex){
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			} catch (Exception ex) {
				Common.logException(ex);
				cancel(true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			Common.hideProgressDialog(getActivity());
			try {

				// Details may be null when submission failed; step two is then shown with empty
				// fields for the resident to fill in.
				CheckDetail details = mWebService.getMICRDetails();
				// After this line details is never null, so step two always receives an object,
				// empty when the service returned none.
				if (details == null) details = new CheckDetail();

				// Null check the MICR details, which may be missing
				boolean carlarStatus = (details != null && details.getCarlarStatus().equalsIgnoreCase("true"));

				// carlarStatus is true for any case of "true", such as "TRUE" or "True", and false
				// for other values; if getCarlarStatus returns null the exception is caught below
				// and the general message replaces step two.
				CheckScanStepTwoFragment stepTwoFragment = CheckScanStepTwoFragment.newInstance(
						details,mFrontImagePath,mBackImagePath,false,carlarStatus, bExcludeMoneyOrder, isPrepayAllowed, isPartialPaymentAllowed);

				FragmentTransaction fragmentTransaction =
								getActivity().getSupportFragmentManager().beginTransaction();

				// Show an animation so that the transition looks better
				fragmentTransaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left,
						R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);

				fragmentTransaction.replace(R.id.container_activity_blank_content, stepTwoFragment);

				// Show the step 2 screen on top of the previous fragment to be able to back press back to step 1
				fragmentTransaction.addToBackStack(null);

				fragmentTransaction.commit();

			} catch(Exception e) {
				// A failed transition is logged and a general error message is shown.
				Common.logException(e);
				onAsyncTaskFailed(getString(R.string.err_msg_general));
			}
		}

		@Override
		protected void onCancelled() {
			// The failure is reported, and step two still opens with empty fields.
			try {
				// Prefers the message set from a RentCafeResidentException; a certificate or
				// unexpected failure falls back to the general message.
				onAsyncTaskFailed(mWebService.getErrorMessage().length() > 0 ? mWebService.getErrorMessage() : getString(R.string.err_msg_general));
			} catch(Exception e) {
				e.printStackTrace();
			}
			// Calling onPostExecute directly hides the progress dialog and opens step two with
			// whatever details the service holds.
			onPostExecute(null);
		}
	}
}
