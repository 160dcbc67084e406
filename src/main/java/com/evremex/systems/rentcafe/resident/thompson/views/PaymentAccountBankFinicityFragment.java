package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentBankAccountFinicityWs;

//
// Shows the Finicity url in a custom chrome tab. Once the url has been opened,
// the fragment pops itself off the back stack when it is resumed.
//
public class PaymentAccountBankFinicityFragment extends Fragment implements Common.OnBackClickListener {

	public static final String FRAGMENT_NAME = "payment_accounts_bank_finicity";

	public static final String FINICITY_URL = "payment_accounts_finicity_url";

	private String mFinicityUrl;

	private Dialog mConfirmationDialog;

	private BankAccountFinicityPageGetTask mGetPageTask;

	public interface AccountPaymentBankFinicityCallback {
		void onFinicityCompleted();
		void onFinicityCanceled();
	}

	public static PaymentAccountBankFinicityFragment newInstance() {
		return new PaymentAccountBankFinicityFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// Restoring the url keeps the pop-on-resume rule after recreation; otherwise the task
		// started in onActivityCreated would fetch and open the url again.
		if (savedInstanceState != null) {
			mFinicityUrl = savedInstanceState.getString(FINICITY_URL);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Save the fragment's state
		savedInstanceState.putString(FINICITY_URL, mFinicityUrl);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_payment_one_time_step, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		// Every item from the shared one-time payment menu is hidden, so this screen has no
		// visible close action.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem mi = menu.getItem(i);
			mi.setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			getActivity().onBackPressed();
		} else if (item.getItemId() == R.id.action_close) {
			Common.showConfirmCancelDialog(getActivity(), v -> getActivity().finish());
		}

		// The result of super is returned even after handling home or close, so the event may also
		// reach other handlers.
		return super.onOptionsItemSelected(item);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// This view does not change.  Temporary view while the url is loaded
		return inflater.inflate(R.layout.fragment_payment_accounts_credit_card_edit, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Common.hideSoftKeyboard(getActivity());

		Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Payment.name());

		// Task to get the url for Finicity.
		if (mGetPageTask != null) {
			mGetPageTask.cancel(true);
		}

		mGetPageTask = new BankAccountFinicityPageGetTask();
		mGetPageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	@Override
	public void onResume() {
		super.onResume();

		Common.checkUserInactivity(getActivity());

		Common.setCustomTitle(getActivity(), "");

		// A non-empty url means the custom tab was launched, so coming back to this fragment
		// removes it from the back stack.
		if (mFinicityUrl != null && mFinicityUrl.length() > 0) {
			getFragmentManager().popBackStack();
		} else if (mGetPageTask != null && mGetPageTask.isCancelled() && !mGetPageTask.mFailed) {
			// A fetch stopped by onStop, rather than by a failure, starts again when the screen returns.
			mGetPageTask = new BankAccountFinicityPageGetTask();
			mGetPageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		Window window = getActivity().getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
	}

	@Override
	public void onStop() {
		try {
			// Cancelling on stop also fires onCancelled, which then only closes the loading dialog;
			// onResume starts the fetch again.
			if (mGetPageTask != null && mGetPageTask.getStatus() != AsyncTask.Status.FINISHED) {
				mGetPageTask.cancel(true);
			}
		} catch (Exception e) {
			Common.logException(e);
		}

		super.onStop();
	}

	private class BankAccountFinicityPageGetTask extends AsyncTask<Void, Void, Void> {
		private final PaymentBankAccountFinicityWs mWebService = new PaymentBankAccountFinicityWs();
		private volatile boolean mFailed;
		/**
		 * The dialog is built with the activity at the moment the task is created; a task created
		 * after detach would get a null context.
		 */
		private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());

		@Override
		protected void onPreExecute() {
			try {
				mProgressDialog.setMessage(getString(R.string.loading));
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			} catch (Exception e) {
				Common.logException(e);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				mWebService.getFinicityUrl(getActivity());
			} catch (RentCafeResidentException ex) {
				mWebService.setErrorMessage(ex.getMessage());
				mFailed = true;
				// cancel(true) sends the result to onCancelled instead of onPostExecute, so errors
				// are reported there and onPostExecute sees only success.
				cancel(true);
			} catch (RentCafeCertificateException ex) {
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				mFailed = true;
				cancel(true);
			} catch (Exception ex) {
				Common.logException(ex);
				mFailed = true;
				cancel(true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// the Fragment may have been removed at this point.
				if (isAdded()) {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}

				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
					Common.timeoutLogout(getActivity());
				} else if (mWebService.getErrorMessage().length() > 0) {
					if (getActivity() != null) {
						Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
					}
				} else {
					// Don't run this transaction if the activity isn't active anymore!
					if (getView() != null) {

						// The url is stored only after a successful fetch while the view exists,
						// and that stored value is what drives the pop in onResume.
						mFinicityUrl = mWebService.getFinicityUrl();

						CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
						customTabsIntent.launchUrl(getActivity(), Uri.parse(mFinicityUrl));
					}
				}
			} catch (Exception ex) {
				Common.logException(ex);

				try {

					// Don't show this message if the user's navigated away from this screen.
					if (getView() != null && isAdded()) {
						// Display a snackbar with the other error message
						Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
					}
				} catch (Exception ex2) {
					Common.logException(ex2);
				}
			}
		}

		@Override
		protected void onCancelled() {
			try {
				// Don't show this message if the user's navigated away from this screen.
				if (getView() != null && isAdded()) {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}

					// A task cancelled on purpose, by onStop or by a newer fetch, shows nothing;
					// onResume or the newer task takes over.
					if (mGetPageTask != this || !mFailed) {
						return;
					}

					// display proper error message
					if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
						// On a certificate error the dialog's retry action starts a new task and
						// replaces the field, so onStop cancels the newest task.
						Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
							mGetPageTask = new BankAccountFinicityPageGetTask();
							mGetPageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}).show();
					} else {
						// Display a snackbar with the other error message
						Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
					}
				}
			} catch (Exception ex) {
				Common.logException(ex);
			}
		}
	}

	private void onAccountAdded() {
		if (mConfirmationDialog != null) {
			mConfirmationDialog.dismiss();
		}

		// If the target fragment / callback listener is an instance of PaymentAccountsFragment, call the proper method
		if (getTargetFragment() != null && getTargetFragment() instanceof PaymentAccountsFragment) {
			PaymentAccountsFragment frag = (PaymentAccountsFragment) getTargetFragment();
			frag.onFinicityCompleted();
		}

		// Pops by FRAGMENT_NAME, inclusively: the name this fragment is added under.
		getFragmentManager().popBackStackImmediate(FRAGMENT_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	private void confirmCancelEdit() {

		// Skipped when the activity is gone or finishing, since a dialog cannot be shown on it.
		if (getActivity() != null && !getActivity().isFinishing()) {
			// Hide the keyboard.
			Common.hideSoftKeyboard(getActivity());

			Common.createWarningDialog(
					getActivity(),
					"",
					getString(R.string.discard_your_changes),
					getString(android.R.string.ok),
					getString(android.R.string.cancel),
					(dialogInterface, i) -> onAccountAdded(),
					(dialogInterface, i) -> dialogInterface.dismiss());
		}
	}

	@Override
	public boolean onBackClicked() {
		confirmCancelEdit();

		return true;
	}
}
