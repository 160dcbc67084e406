/*
 * Drives a one-time payment screen. onCreate starts four parallel loads (saved accounts, payment
 * config, balance with unpaid charges, supported card types), and checkStartActivity shows the
 * first step fragment only after all four have set their completion flags. One shared
 * PaymentDetail collects their results, the chosen account and the amount spread over charges, and
 * the container fragment hears of each change through getCurrentFragmentListener. Picking an
 * account fetches its fee. makeOneTimePayment then reruns any missing load, validates, and pays
 * directly, through a 3DS page, or through a provider page in the embedded WebView. The caller
 * learns the outcome from setResult extras.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.mastercard.commerce.CheckoutButton;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.appclasses.WalletPay;
import com.evremex.systems.rentcafe.resident.thompson.classes.BankAccount;
import com.evremex.systems.rentcafe.resident.thompson.classes.CreditCardAccount;
import com.evremex.systems.rentcafe.resident.thompson.classes.GuarantorResident;
import com.evremex.systems.rentcafe.resident.thompson.classes.PaymentDetail;
import com.evremex.systems.rentcafe.resident.thompson.classes.PaymentDetail3DS;
import com.evremex.systems.rentcafe.resident.thompson.classes.PaymentResponseThirdParty;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.classes.ThirdPartyPaymentAccount;
import com.evremex.systems.rentcafe.resident.thompson.classes.UnpaidCharge;
import com.evremex.systems.rentcafe.resident.thompson.classes.UserPreference;
import com.evremex.systems.rentcafe.resident.thompson.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.thompson.controls.PaymentStepView;
import com.evremex.systems.rentcafe.resident.thompson.data.UserPreferenceTable;
import com.evremex.systems.rentcafe.resident.thompson.utils.CloudMessageBroadcastReceiver;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.Payment3DSInitWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.Payment3DSUpdateReceiptWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentAccountBalanceGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentAccountsGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentConfigGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentFeeGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentMakeOneTimeWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentResponseThirdPartyPostWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentSupportedCardTypesGetWs;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Implements the account-selection, card-edit, bank-link and wallet callbacks so the step
 * fragments and WalletPay can read and change the payment state held here. Every AsyncTask below
 * is an inner class that writes into these fields on the UI thread, in onPostExecute or
 * onCancelled.
 */
public class PaymentMakeOneTimeActivity extends AppCompatActivity implements Common.PaymentAccountSelectionCallback,
		PaymentAccountCardEditFragment.AccountPaymentCreditCardEditCallback, PaymentAccountBankFinicityFragment.AccountPaymentBankFinicityCallback,
		WalletPay.WalletPayCallback {
	/**
	 * Intent extra read in onCreate. When it is present and non-empty, it replaces the default
	 * screen title and is also passed to the step-one fragment.
	 */
	public static final String BUNDLE_KEY_CUSTOM_TITLE = "bundle_key_custom_title";

	// Bundle keys
	private static final String BUNDLE_KEY_IS_MASTERPASS_IN_PROGRESS = "bundle_key_is_masterpass_in_progress";
	private static final String BUNDLE_KEY_PAYMENT_DETAIL = "bundle_key_payment_detail";

	/**
	 * Comes from the launching intent, or is a blank ResidentProfile when none is passed, so later
	 * reads never see null. The accounts and balance tasks write maintenance flags and the
	 * prepayment amount back into it.
	 */
	protected ResidentProfile mProfile;
	protected GuarantorResident mResident;
	private Dialog mLoadingDialog;
	private AccountBalanceGetTask mAccountBalanceGetTask;
	private PaymentConfigGetTask mPaymentConfigGetTask;
	private PaymentFeeGetTask mFeeTask;
	private PaymentAccountsGetTask mPaymentAccountsGetTask;
	private PaymentMakeOneTimeTask mPaymentMakeOneTimeTask;
	private Payment3DSInitTask m3DSInitTask;
	private Payment3DSUpdateReceiptTask m3DSUpdateReceiptTask;
	private PaymentResponseThirdPartyPostTask mPaymentResponseThirdPartyPostTask;

	/**
	 * Saved accounts grouped by payment type. initPaymentAccountMap gives every type an empty
	 * list, so the typed getters return a list rather than null; the accounts task fills the
	 * lists.
	 */
	private HashMap<Common.PaymentType, ArrayList<Serializable>> mPaymentAccounts;
	private BottomMenuBar mBottomMenuBar;

	/**
	 * Snapshot of the last selected account. Each didSelect method rebuilds it, and onCreate
	 * resets it to null.
	 */
	private PaymentAccountProxy mPaymentAccountProxy;

	/**
	 * WIPS values are copied from the accounts web service on success and exposed through the
	 * getters. mWIPSUrl starts empty rather than null.
	 */
	private String mWIPSNumber;
	private String mWIPSProvider;
	private String mWIPSUrl = "";

	private SupportedCardTypesTask mSupportedCardTypesTask;

	/**
	 * Copied from the payment detail by checkStartActivity and after every fee result:
	 * mAccountBalance holds the payment amount and mServiceCharge the extra fee.
	 */
	private Double mAccountBalance;
	private Double mServiceCharge;

	/**
	 * Amount the user typed. getSelectedAccountBalance returns it instead of mAccountBalance while
	 * mCustomBalanceSelected is true.
	 */
	private Double mCustomBalance;
	private boolean mCustomBalanceSelected;

	/**
	 * The single mutable record of the payment being built. Tasks, account selection and the
	 * distribution code all edit this instance, and setPaymentDetail may swap in another one.
	 */
	private PaymentDetail mPaymentDetail = new PaymentDetail();
	/**
	 * 3DS state. init3DSPayment sets its flags, and Payment3DSInitTask replaces the whole object
	 * with the server result. A non-empty cmpi response lets makeOneTimePayment reopen the 3DS
	 * page without a new init.
	 */
	private PaymentDetail3DS mPaymentDetail3DS = new PaymentDetail3DS();

	/**
	 * Narratives gathered from the config and balance responses. updatePaymentDetails joins them
	 * with the profile narrative into the bottom bar text. The list is only ever added to.
	 */
	private final ArrayList<String> mCustomNarratives = new ArrayList<>();

	/**
	 * Completion flags for the four initial loads plus the fee. Each task clears its flag in
	 * onPreExecute and sets it on success; checkStartActivity and makeOneTimePayment read them to
	 * decide what runs next.
	 */
	private boolean mIsPaymentAccountsGetTaskCompleted = false;
	private boolean mIsPaymentConfigGetTaskCompleted = false;
	private boolean mIsAccountBalanceGetTaskCompleted = false;
	private boolean mIsPaymentFeeGetTaskCompleted = false;
	private boolean mIsSupportedCardTypesTaskCompleted = false;

	private WalletPay mWalletPay;
	/**
	 * Set by onMasterpassStarted and cleared by both SDK checkout callbacks, whether checkout
	 * succeeded or failed.
	 */
	private boolean mIsMasterpassInProgress = false;
	/**
	 * True while the wallet confirmation page occupies the WebView; showMasterpassButton sets it
	 * back to false.
	 */
	private boolean mIsShowingPpConfirmationView = false;

	private final CloudMessageBroadcastReceiver mBroadcastReceiver = new CloudMessageBroadcastReceiver(this);
	/**
	 * Set when the third-party response page finishes loading. onOptionsItemSelected then swallows
	 * the home button.
	 */
	private boolean mHideBackButton = false;
	/**
	 * Narrative prefixes for steps two and three, saved from the accounts and fee responses
	 * respectively.
	 */
	private String mStepTwoNarrativeText = "";
	private String mStepThreeNarrativeText = "";
	private String mCustomTitle = "";

	/**
	 * Guard so checkStartActivity shows step one only once, even though every completion callback
	 * calls it.
	 */
	private boolean mHasLoaded = false;

	public ResidentProfile getResidentProfile() {
		return mProfile;
	}

	public GuarantorResident getGuarantorResident() {
		return mResident;
	}

	/**
	 * Reinterprets the list stored under the credit card key through an unchecked double cast. The
	 * cast only holds because the accounts task stores card accounts alone under that key; the
	 * three getters below work the same way.
	 */
	public ArrayList<CreditCardAccount> getCreditCards() {
		return (ArrayList<CreditCardAccount>) (ArrayList<?>)mPaymentAccounts.get(Common.PaymentType.CreditCard);
	}

	public ArrayList<CreditCardAccount> getDebitCards() {
		return (ArrayList<CreditCardAccount>) (ArrayList<?>)mPaymentAccounts.get(Common.PaymentType.DebitCard);
	}

	public ArrayList<BankAccount> getBankAccounts() {
		return (ArrayList<BankAccount>) (ArrayList<?>)mPaymentAccounts.get(Common.PaymentType.ACH);
	}

	/**
	 * Besides any saved accounts, this list holds the entries the accounts task builds locally for
	 * each third-party provider the profile enables.
	 */
	public ArrayList<ThirdPartyPaymentAccount> getThirdPartyAccounts() {
		return (ArrayList<ThirdPartyPaymentAccount>) (ArrayList<?>)mPaymentAccounts.get(Common.PaymentType.ThirdParty);
	}

	/**
	 * Creates the per-type map lazily when it is requested before onCreate or the accounts task
	 * has built it.
	 */
	public HashMap<Common.PaymentType, ArrayList<Serializable>> getAllPaymentAccounts() {
		if (mPaymentAccounts == null) { initPaymentAccountMap(); }
		return mPaymentAccounts;
	}

	public String getWIPSNumber() {
		return mWIPSNumber;
	}

	public String getWIPSProvider() {
		return mWIPSProvider;
	}

	public String getWIPSUrl() {
		return mWIPSUrl;
	}

	public Double getAccountBalance() {
		return mAccountBalance;
	}

	public Double getServiceCharge() {
		return mServiceCharge;
	}

	/**
	 * Returns the typed amount while custom mode is on, else the amount cached from the payment
	 * detail.
	 */
	public Double getSelectedAccountBalance() {
		return mCustomBalanceSelected ? mCustomBalance : mAccountBalance;
	}

	public void setSelectedCustomBalance(boolean isCustom) {
		mCustomBalanceSelected = isCustom;
	}

	public void setCustomBalance(double customBalance) {
		mCustomBalance = customBalance;
	}

	public BottomMenuBar getBottomMenuBar() {
		return mBottomMenuBar;
	}

	/**
	 * Sets the account proxy object used for all BankAccount, CreditCardAccount, and ThirdPartyPaymentAccount proxying
	 */
	public void setPaymentAccountProxy(PaymentAccountProxy paymentAccountProxy) { this.mPaymentAccountProxy = paymentAccountProxy; }

	public PaymentAccountProxy getPaymentAccountProxy() { return mPaymentAccountProxy; }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs first, so an inactive session is handled before any layout or loading work starts.
		Common.checkUserInactivity(this);

		setContentView(R.layout.activity_payment_make_one_time);
		mBottomMenuBar = findViewById(R.id.bmb_activity_payment_make_one_time_narrative);
		// Hides the bar's action button. In this class the bar is only given narrative text,
		// through setNarrativeText and the fee task.
		mBottomMenuBar.getActionButton().setVisibility(View.GONE);

		// Web content debugging needs both flags: DEBUG_WEB_VIEW decides whether the call is made,
		// and IS_QA is the value passed.
		if (Common.DEBUG_WEB_VIEW) { WebView.setWebContentsDebuggingEnabled(Common.IS_QA); }

		String strTransactionId = "";
		String strStatus = "";

		final Intent intent = getIntent();
		if (intent != null) {
			final Bundle bundle = intent.getExtras();
			if (bundle != null) {
				if (bundle.getSerializable("bundle_key_selected_profile") != null) { mProfile = (ResidentProfile) bundle.getSerializable("bundle_key_selected_profile"); }
				if (bundle.getSerializable("bundle_key_selected_resident") != null) { mResident = (GuarantorResident) bundle.getSerializable("bundle_key_selected_resident"); }
				if (bundle.containsKey(BUNDLE_KEY_CUSTOM_TITLE)) { mCustomTitle = bundle.getString(BUNDLE_KEY_CUSTOM_TITLE); }
			}

			// Wallet return values. Missing extras become empty strings, so the later checks need
			// no null handling.
			strTransactionId = intent.getStringExtra("TransactionId") != null ? getIntent().getStringExtra("TransactionId") : "";
			strStatus = intent.getStringExtra("status") != null ? getIntent().getStringExtra("status") : "";
		}

		if (mCustomTitle != null && !mCustomTitle.isEmpty()) {
			Common.setCustomTitle(this, mCustomTitle, false);
		}
		else {
			Common.setCustomTitle(this, getString(R.string.menu_payments_make_a_payment));
		}

		// Falls back to a blank profile, so every later mProfile call has an object to work on.
		if (mProfile == null) { mProfile = new ResidentProfile(); }

		if (savedInstanceState != null) {
			mIsMasterpassInProgress = savedInstanceState.getBoolean(BUNDLE_KEY_IS_MASTERPASS_IN_PROGRESS, false);
			if (savedInstanceState.getSerializable(BUNDLE_KEY_PAYMENT_DETAIL) != null) { mPaymentDetail = (PaymentDetail) savedInstanceState.getSerializable(BUNDLE_KEY_PAYMENT_DETAIL); }
		}

		if (mIsMasterpassInProgress) {
			if (mWalletPay == null) { mWalletPay = new WalletPay(this, this); }
			if (strStatus != null && strStatus.equalsIgnoreCase("success")) {
				mWalletPay.onMasterpassCheckoutComplete(strTransactionId);
			} else {
				mWalletPay.onMasterpassCheckoutFailed();
			}
		} else {
			// Starts with the full profile balance as the amount and spreads it over whatever
			// unpaid charges the detail holds. The balance task later replaces the charges, and
			// updatePaymentDetails redistributes them.
			mPaymentDetail.setPaymentAmount(mProfile.getAccountBalance());
			configurePaymentAmountDistribution();

			// Balances and selection start from zero and no proxy, so stale values from an earlier
			// payment never show up.
			initPaymentAccountMap();
			mAccountBalance = 0.00;
			mCustomBalance = 0.00;
			mServiceCharge = 0.00;
			mCustomBalanceSelected = false;

			mPaymentAccountProxy = null;

			// The dialog is cancellable, so backing out of it calls OnCancelWebservice and then
			// onBackPressed.
			showProgressDialog(true);
			mHasLoaded = false;

			// The four loads run in parallel on the thread pool. Whichever finishes last sees
			// every flag set and lets checkStartActivity show step one.
			getPaymentAccounts();

			if (mPaymentConfigGetTask != null) { mPaymentConfigGetTask.cancel(true); }
			mPaymentConfigGetTask = new PaymentConfigGetTask();
			mPaymentConfigGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			if (mAccountBalanceGetTask != null) { mAccountBalanceGetTask.cancel(true); }
			mAccountBalanceGetTask = new AccountBalanceGetTask();
			mAccountBalanceGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			// Student guarantors skip the card-type load. Its flag is set directly so the all-four
			// check can still pass.
			if (!mProfile.isStudentGuarantor()) {
				if (mSupportedCardTypesTask != null) { mSupportedCardTypesTask.cancel(true); }
				mSupportedCardTypesTask = new SupportedCardTypesTask();
				mSupportedCardTypesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else { mIsSupportedCardTypesTaskCompleted = true; }
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(BUNDLE_KEY_IS_MASTERPASS_IN_PROGRESS, mIsMasterpassInProgress);
		outState.putSerializable(BUNDLE_KEY_PAYMENT_DETAIL, mPaymentDetail);
	}

	@Override
	public void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);

		String strTransactionId = "";
		String strStatus = "";

		if (intent != null) {
			strTransactionId = intent.getStringExtra("TransactionId") != null ? intent.getStringExtra("TransactionId") : "";
			strStatus = intent.getStringExtra("status") != null ? intent.getStringExtra("status") : "";
		}

		// Only an intent with a non-empty TransactionId counts as a wallet return; intents without
		// one are ignored. A status of success, in any letter case, completes the checkout, and
		// any other status fails it.
		if (mWalletPay != null && strTransactionId != null && strTransactionId.length() > 0) {
			if (strStatus != null && strStatus.equalsIgnoreCase("success")) {
				mWalletPay.onMasterpassCheckoutComplete(strTransactionId);
			} else {
				mWalletPay.onMasterpassCheckoutFailed();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered only while started, matching the unregister in onStop, so the receiver gets
		// no broadcasts while the screen is stopped.
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("current_activity_intent_filter"));
	}

	@Override
	public void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	public void finish() {
		final WebView webView = findViewById(R.id.web_activity_payment_make_one_time_payment);
		// Leaving while one of the two provider response pages is visible counts as a successful
		// payment, so the caller gets RESULT_OK with the success flag even if no confirmation
		// button was pressed. The page is found by a lowercase substring test on the current URL.
		if (webView != null && webView.getVisibility() == View.VISIBLE && webView.getUrl() != null &&
				(webView.getUrl().toLowerCase().contains("idealmobilepostpaymentresponse.aspx") ||
						webView.getUrl().toLowerCase().contains("uaepgsmobileresponsehandler.aspx"))) {
			final Intent data = new Intent();
			data.putExtra("bundle_key_successful_payment", true);
			setResult(RESULT_OK, data);
		}

		super.finish();
	}

	@Override
	public void onBackPressed() {
		boolean bIsHandled = false;

		// Fragments get the back press first. The search stops at the first listener that returns
		// true.
		final List<Fragment> fragments = getSupportFragmentManager().getFragments();
		for (Fragment fragment : fragments) {
			if (fragment instanceof Common.OnBackClickListener) {
				final Common.OnBackClickListener listener = (Common.OnBackClickListener) fragment;
				if (listener.onBackClicked()) {
					bIsHandled = true;
					break;
				}
			}
		}

		// The payment WebView then consumes back whether or not a fragment handled it: it steps
		// back through its history, or hides itself when there is none. The activity's own back
		// runs only if neither the fragments nor the WebView took the press.
		final WebView webView = findViewById(R.id.web_activity_payment_make_one_time_payment);
		if (webView.getVisibility() == View.VISIBLE) {
			if (webView.canGoBack()) { webView.goBack(); } else { webView.setVisibility(View.GONE); }
			bIsHandled = true;
		}

		if (!bIsHandled) { super.onBackPressed(); }
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflates a placeholder item when nothing else is visible, so the menu always has an
		// item. onPrepareOptionsMenu hides the placeholder again once other items exist.
		if (!menu.hasVisibleItems()) {
			final MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.hidden, menu);
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		if (menu.findItem(R.id.action_hidden) != null && menu.size() > 1) {
			final MenuItem hiddenItem = menu.findItem(R.id.action_hidden);
			hiddenItem.setVisible(false);
			hiddenItem.setEnabled(false);
		}

		// Tints every icon with the base text colour. A failure on one item is logged, and the
		// loop goes on to the next.
		for (int i = 0; i < menu.size(); i++) {
			try {
				final MenuItem item = menu.getItem(i);
				if (item != null && item.getIcon() != null) {
					Drawable menuItem = DrawableCompat.wrap(item.getIcon());
					if (menuItem != null) {
						DrawableCompat.setTint(menuItem, ColorManager.getInstance().getColor(this, R.color.c_text_color_base));
						item.setIcon(menuItem);
					}
				}
			} catch (Exception ex) { Common.logException(ex); }
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// While mHideBackButton is set, pressing the home button does nothing.
		if (mHideBackButton && item.getItemId() == android.R.id.home) { return true; }
		return super.onOptionsItemSelected(item);
	}

	private void getServiceFee() {
		// Cancels any running fee request, so only the fee for the latest account selection is
		// applied.
		if (mFeeTask != null) { mFeeTask.cancel(true); }
		mFeeTask = new PaymentFeeGetTask();
		mFeeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void getPaymentAccounts() {
		if (mPaymentAccountsGetTask != null) { mPaymentAccountsGetTask.cancel(true); }
		mPaymentAccountsGetTask = new PaymentAccountsGetTask();
		mPaymentAccountsGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void makeOneTimePayment() {
		// Acts as a gate. Each call restarts at most one missing prerequisite, in the order
		// accounts, config, balance, fee, and then returns, so the user has to call again once
		// that task completes. A fee is only required when there is a positive payment or
		// prepayment amount and an account id. Only when every check passes does the call validate
		// and submit.
		if (!mIsPaymentAccountsGetTaskCompleted) {
			getPaymentAccounts();
		} else if (!mIsPaymentConfigGetTaskCompleted) {
			new PaymentConfigGetTask().execute();
		} else if (!mIsAccountBalanceGetTaskCompleted) {
			new AccountBalanceGetTask().execute();
		} else if (!mIsPaymentFeeGetTaskCompleted && (mPaymentDetail.getPaymentAmount() > 0.00 || mPaymentDetail.getPrepaymentAmount() > 0.00) && mPaymentDetail.getPaymentAccountId() != null && mPaymentDetail.getPaymentAccountId().length() > 0) {
			new PaymentFeeGetTask().execute();
		} else {
			// The amount rules are checked before the account, so a bad amount is reported even
			// when no account is chosen.
			String strMessage = validatePaymentAmount(mPaymentDetail.getPaymentAmount());

			if (strMessage != null && strMessage.length() > 0) {
				final Snackbar snackbar = Snackbar.make(findViewById(R.id.activity_payment_make_one_time), strMessage, Snackbar.LENGTH_INDEFINITE);
				snackbar.setAction(getString(android.R.string.ok), view -> snackbar.dismiss());
				snackbar.show();
			} else if (mPaymentDetail.getPaymentAccountId() != null && mPaymentDetail.getPaymentAccountId().length() != 0) {
				// 3DS route for cards. It is taken when the profile supports 3DS and the selected
				// card has a positive processor card id. A stored cmpi response is reused instead
				// of starting a new init.
				if (Common.getResidentProfile(this).is3DSPaymentSupported() && mPaymentDetail.getSelectedCardAccount() != null &&
						mPaymentDetail.getSelectedCardAccount().getPPCreditCardInfoId() > 0) {
					if (mPaymentDetail3DS != null && mPaymentDetail3DS.getCmpiResponse() != null && mPaymentDetail3DS.getCmpiResponse().length() > 0) {
						show3dsWebView();
					} else {
						// For cards, the debit flag comes from the card type, the card id
						// identifies the account and the method string is empty.
						init3DSPayment(mPaymentDetail.getSelectedCardAccount().getCardType() == Common.PaymentType.DebitCard,
								false,
								mPaymentDetail.getSelectedCardAccount().getPPCreditCardInfoId(), "");
					}
				} else if (Common.getResidentProfile(this).is3DSPaymentSupported() && mPaymentDetail.getSelectedThirdPartyAccount() != null &&
						(mPaymentDetail.getSelectedThirdPartyAccount().getAccountType() == Common.PaymentThirdPartyType.YPP_CC || mPaymentDetail.getSelectedThirdPartyAccount().getAccountType() == Common.PaymentThirdPartyType.YPP_DB || mPaymentDetail.getSelectedThirdPartyAccount().getAccountType() == Common.PaymentThirdPartyType.YPP_OB)) {
					if (mPaymentDetail3DS != null && mPaymentDetail3DS.getCmpiResponse() != null && mPaymentDetail3DS.getCmpiResponse().length() > 0) {
						show3dsWebView();
					} else {
						init3DSPayment(mPaymentDetail.getSelectedThirdPartyAccount().getAccountType() == Common.PaymentThirdPartyType.YPP_DB,
								mPaymentDetail.getSelectedThirdPartyAccount().getAccountType() == Common.PaymentThirdPartyType.YPP_OB,
								0, mPaymentDetail.getSelectedThirdPartyAccount().getAccountNumber());
					}
				} else {
					// Every other account submits directly. A new submission starts only when no
					// earlier one is still running, so only one result is handled.
					try {
						if (mPaymentMakeOneTimeTask == null || mPaymentMakeOneTimeTask.getStatus() == AsyncTask.Status.FINISHED) {
							mPaymentMakeOneTimeTask = new PaymentMakeOneTimeTask();
							mPaymentMakeOneTimeTask.execute();
						}
					} catch (Exception ex) {
						Common.logException(ex);
					}
				}
			} else {
				// Reached when the amount passed validation but no account id is set.
				final Snackbar snackbar = Snackbar.make(findViewById(R.id.activity_payment_make_one_time), getString(R.string.payment_pay_invalid_account), Snackbar.LENGTH_INDEFINITE);
				snackbar.setAction(getString(android.R.string.ok), view -> snackbar.dismiss());
				snackbar.show();
			}
		}
	}

	private void init3DSPayment(boolean isDebitCard, boolean isOnlineBanking, long creditCardInfoId, String paymentMethod) {
		// Stores the route on mPaymentDetail3DS before the task starts, because Payment3DSInitTask
		// sends that object from the background thread.
		mPaymentDetail3DS.setIsDebitCard(isDebitCard);
		mPaymentDetail3DS.setIsOnlineBanking(isOnlineBanking);
		mPaymentDetail3DS.setPpCardInfoId(creditCardInfoId);
		mPaymentDetail3DS.setPaymentMethod(paymentMethod);

		if (m3DSInitTask != null) { m3DSInitTask.cancel(true); }
		m3DSInitTask = new Payment3DSInitTask();
		m3DSInitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public PaymentDetail getPaymentDetail() {
		return mPaymentDetail;
	}

	@Override
	public void setPaymentDetail(PaymentDetail paymentDetail) {
		// A null argument is ignored, so mPaymentDetail is never null.
		if (paymentDetail != null) {
			mPaymentDetail = paymentDetail;
		}
	}

	@Override
	public boolean canInitializeWalletPay() {
		// Wallet setup needs balance, config and card types loaded; the accounts list is not
		// required.
		return mIsAccountBalanceGetTaskCompleted && mIsPaymentConfigGetTaskCompleted && mIsSupportedCardTypesTaskCompleted;
	}

	public void initMasterpass() {
		// Reuses an existing helper, so repeated calls initialise the same instance again rather
		// than replacing it.
		if (mWalletPay == null) {
			mWalletPay = new WalletPay(this, this);
		}

		mWalletPay.initWalletPay(Common.WalletPayType.Masterpass);
	}

	@Override
	public CheckoutButton getMasterpassButton() {
		return mWalletPay != null ? mWalletPay.getMasterpassButton() : null;
	}

	@Override
	public void showMasterpassButton() {
		// Clears the confirmation-view state and refreshes the menu, then asks the accounts
		// fragment, found by its class-name tag, to show the button. Nothing is shown if that
		// fragment is not attached.
		mIsShowingPpConfirmationView = false;
		invalidateOptionsMenu();

		final PaymentAccountsFragment fragment = (PaymentAccountsFragment) getSupportFragmentManager().findFragmentByTag(PaymentAccountsFragment.class.getCanonicalName());
		if (fragment != null) {
			fragment.showMasterpassButton();
		}
	}

	/**
	 * Interface version that works on a caller's PaymentDetail: it zeroes each charge's amount to
	 * pay, sorts the charges and spreads the detail's payment amount over them. Unlike the private
	 * overload, it ignores skipDistribution and the prepay-only rule. A null detail returns null.
	 */
	@Override
	public PaymentDetail configurePaymentAmountDistribution(PaymentDetail paymentDetail) {
		if (paymentDetail == null) {
			return null;
		} else {
			for (UnpaidCharge charge : paymentDetail.getUnpaidCharges()) {
				charge.setAmountToPay(0.00);
			}

			// The sort order decides which charges get paid first. Oregon rules sort by weight,
			// then sequence, then date; FIFO sorts by date, then sequence; otherwise the sort is
			// by sequence, then date. isPayNewestCharges only turns the date comparison round to
			// newest first.
			Collections.sort(paymentDetail.getUnpaidCharges(), (charge, charge2) -> {
				int result;

				if (paymentDetail.isOregonRents()) {
					if (paymentDetail.isPayNewestCharges()) {
						result = Long.compare(charge.getOregonChargeSequenceWeight(), charge2.getOregonChargeSequenceWeight());

						if (result == 0) {
							result = Long.compare(charge.getSequence(), charge2.getSequence());
							if (result == 0) { result = charge2.getDate().compareTo(charge.getDate()); }
						}
					} else {
						result = Long.compare(charge.getOregonChargeSequenceWeight(), charge2.getOregonChargeSequenceWeight());

						if (result == 0) {
							result = Long.compare(charge.getSequence(), charge2.getSequence());
							if (result == 0) { result = charge.getDate().compareTo(charge2.getDate()); }
						}
					}
				} else {
					if (paymentDetail.isFIFOReceipts()) {
						if (paymentDetail.isPayNewestCharges()) {
							result = charge2.getDate().compareTo(charge.getDate());
						} else {
							result = charge.getDate().compareTo(charge2.getDate());
						}

						if (result == 0) { result = Long.compare(charge.getSequence(), charge2.getSequence()); }
					} else {
						if (paymentDetail.isPayNewestCharges()) {
							result = Long.compare(charge.getSequence(), charge2.getSequence());
							if (result == 0) { result = charge2.getDate().compareTo(charge.getDate()); }
						} else {
							result = Long.compare(charge.getSequence(), charge2.getSequence());
							if (result == 0) { result = charge.getDate().compareTo(charge2.getDate()); }
						}
					}
				}

				return result;
			});

			// Credits (negative unpaid amounts) are added back to the amount available, because
			// each credit is then applied at its full negative value.
			double totalPreviousCredits = 0.00;
			for (UnpaidCharge unpaidCharge : paymentDetail.getUnpaidCharges()) {
				if (unpaidCharge.getUnpaidAmount() < 0.00) { totalPreviousCredits += unpaidCharge.getUnpaidAmount(); }
			}

			// Example: an amount of 60 with charges of 50 and 30 and a credit of -20 gives 80 to
			// spread. The 50 is paid in full, leaving 30; the 30 charge takes the rest; the credit
			// is set to -20, so the net is 60.
			double totalPaymentAmount = paymentDetail.getPaymentAmount() + Math.abs(totalPreviousCredits);

			for (UnpaidCharge unpaidCharge : paymentDetail.getUnpaidCharges()) {
				// Strictly greater pays the charge in full. Equal or smaller falls to the next
				// branch, which pays what is left and drops the pot to zero, so later positive
				// charges get 0.
				if (totalPaymentAmount > 0.00 && unpaidCharge.getUnpaidAmount() > 0.00 && totalPaymentAmount > unpaidCharge.getUnpaidAmount()) {
					unpaidCharge.setAmountToPay(unpaidCharge.getUnpaidAmount());
					totalPaymentAmount -= unpaidCharge.getUnpaidAmount();
				} else if (totalPaymentAmount > 0.00 && unpaidCharge.getUnpaidAmount() > 0.00) {
					unpaidCharge.setAmountToPay(totalPaymentAmount);
					totalPaymentAmount = 0.00;
				} else if (unpaidCharge.getUnpaidAmount() < 0.00) {
					unpaidCharge.setAmountToPay(unpaidCharge.getUnpaidAmount());
				}
			}

			// Whatever is left after every charge becomes prepayment. For example, 100 against a
			// single 50 charge leaves 50 prepaid.
			paymentDetail.setPrepaymentAmountToPay(0.00);
			if (totalPaymentAmount > 0.00) { paymentDetail.setPrepaymentAmountToPay(totalPaymentAmount); }

			// The label combines the account type with the last four characters. For example, type
			// Checking with number 123456789 gives Checking XXXX-6789; numbers shorter than four
			// characters add nothing.
			final StringBuilder builder = new StringBuilder(paymentDetail.getPaymentAccountType());
			final String accountNumber = paymentDetail.getPaymentAccountNumber();
			if (accountNumber.length() >= 4) {
				builder.append(" XXXX-");
				builder.append(accountNumber.substring(accountNumber.length() - 4));
			}
			paymentDetail.setPaymentAccountEmail(builder.toString());

			return paymentDetail;
		}
	}

	@Override
	public void onMasterpassErrorOccurred(final String errorMessage) {
		// Ignored once the screen is finishing. A null or empty message falls back to the general
		// error text.
		if (!isFinishing()) { Common.showErrorMessage(PaymentMakeOneTimeActivity.this, errorMessage != null && errorMessage.length() != 0 ? errorMessage : getString(R.string.err_msg_general)); }
	}

	@Override
	public void onMasterpassReceiptUpdated() {
		// After a wallet checkout, an updated receipt counts as success, and the soft descriptor
		// plus the confirmation narrative become the message.
		showConfirmationWindow(true, Formatter.formatCustomNarrative(mPaymentDetail.getSoftDescriptor()) + Formatter.formatCustomNarrative(mPaymentDetail.getConfirmationCustomNarrative()));
	}

	@Override
	public void onMasterpassCancelled() {
		showConfirmationWindow(false, getString(R.string.payment_masterpass_cancelled));
	}

	@Override
	public void onMasterpassStarted() {
		mIsMasterpassInProgress = true;
	}

	@Override
	public void onMasterpassSdkCheckoutSucceeded() {
		mIsMasterpassInProgress = false;
	}

	@Override
	public void onMasterpassSdkCheckoutFailed() {
		mIsMasterpassInProgress = false;
	}

	@Override
	public WebView initializeMasterpassPpCheckout() {
		final WebView webView = findViewById(R.id.web_activity_payment_make_one_time_payment);
		if (webView != null) {
			webView.setVisibility(View.VISIBLE);
			if (Common.DEBUG_WEB_VIEW) { WebView.setWebContentsDebuggingEnabled(Common.IS_QA); }
		}

		mIsShowingPpConfirmationView = true;
		invalidateOptionsMenu();

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		}

		return webView;
	}

	@Override
	public void onMasterpassPaymentCompleted() {
		// Hides the shared WebView again once the wallet payment is done.
		final WebView webView = findViewById(R.id.web_activity_payment_make_one_time_payment);
		if (webView != null) {
			webView.setVisibility(View.GONE);
		}
	}

	public void hideProgressUI() {
		findViewById(R.id.payment_step_view).setVisibility(View.GONE);
	}

	public void showProgressUI() {
		findViewById(R.id.payment_step_view).setVisibility(View.VISIBLE);
	}

	private void showConfirmationWindow(final boolean isSuccessfulPayment, final String message) {
		// The autopay offer appears only after a success, when the profile neither disables nor
		// hides autopay, no autopay is set up yet and the high-traffic workflow is off. Its button
		// returns success plus a set-up-autopay flag to the caller.
		final boolean showAutoPayButton = isSuccessfulPayment && !mProfile.shouldDisableAutopay() && !mProfile.shouldHideAutopay() &&
				!mPaymentDetail.hasAutopaySetup() && !mProfile.showHighTrafficWorkflow();
		final String neutralButtonText = showAutoPayButton ? getString(R.string.payment_autopay_setup_autopay) + " " : null;
		final View.OnClickListener neutralButtonListener = showAutoPayButton ? view -> {
			final Intent data = new Intent();
			data.putExtra("bundle_key_successful_payment", true);
			data.putExtra("bundle_key_setup_auto_pay", true);
			setResult(RESULT_OK, data);
			finish();
		} : null;
		// Outside the high-traffic workflow, a reminder option is offered. Its button returns the
		// next due date so the caller can show a calendar.
		final String subMessage = !mProfile.showHighTrafficWorkflow() ? getString(R.string.payment_pay_reminder) : "";
		final View.OnClickListener listener = !mProfile.showHighTrafficWorkflow() ? view -> {
			int rentDueDay = mPaymentDetail.getRentDueDay();
			// Due days outside 1 to 31 fall back to 1. The result is one month ahead of today, on
			// the due day, at 00:00:00.000. For example, due day 5 gives day 5 of next month at
			// midnight.
			if (rentDueDay <= 0 || rentDueDay > 31) { rentDueDay = 1; }

			final Calendar nextDueDate = Calendar.getInstance();
			nextDueDate.add(Calendar.MONTH, 1);
			nextDueDate.set(Calendar.DAY_OF_MONTH, Math.min(rentDueDay, nextDueDate.getActualMaximum(Calendar.DAY_OF_MONTH)));
			nextDueDate.set(Calendar.HOUR_OF_DAY, 0);
			nextDueDate.set(Calendar.MINUTE, 0);
			nextDueDate.set(Calendar.SECOND, 0);
			nextDueDate.set(Calendar.MILLISECOND, 0);

			final Intent data = new Intent();
			data.putExtra("bundle_key_successful_payment_show_calendar", true);
			data.putExtra("bundle_key_successful_payment_next_due_day", nextDueDate);
			setResult(RESULT_OK, data);
			finish();
		} : null;

		// An in-progress payment takes precedence over success or failure. The dialog shows the
		// server's confirmation narrative, or a generic in-progress line when that narrative is
		// empty.
		if (mPaymentDetail.isInProgress()) {
			final String customNarrative = mPaymentDetail.getConfirmationCustomNarrative();
			Common.showConfirmationDialog(PaymentMakeOneTimeActivity.this, new SpannableString(customNarrative == null || customNarrative.length() == 0 ? getString(R.string.payment_confirm_in_progress) : customNarrative),
					"", message, true, neutralButtonText, neutralButtonListener, getString(neutralButtonText != null && neutralButtonListener != null ? R.string.biometric_not_now : R.string.done), view -> {
						final Intent data = new Intent();
						data.putExtra("bundle_key_successful_payment", true);
						setResult(RESULT_OK, data);
						finish();
					});
		} else if (isSuccessfulPayment) {
			// Payment agent text is used only when the flag is on and a reference id exists. The
			// amount shown includes the fee: 100 plus a 2.50 fee shows as 102.50 in the profile's
			// currency.
			final boolean isUsingPaymentAgent = mPaymentDetail.isUsingPaymentAgent() && mPaymentDetail.getReferenceId() != null && mPaymentDetail.getReferenceId().length() > 0;
			final String payAmount = Formatter.getCurrencyFormatter(Common.getCurrencyCode(this)).format(mPaymentDetail.getPaymentAmount() + mPaymentDetail.getExtraFeeAmount());
			final String text = String.format(getString(isUsingPaymentAgent ? R.string.payment_confirm_payment_agent : R.string.payment_confirm), payAmount);
			// The sub text shows the reference number for agent payments, else the receipt number
			// when there is one, else nothing.
			final String subText = isUsingPaymentAgent && mPaymentDetail.getReferenceId() != null && mPaymentDetail.getReferenceId().length() > 0 ?
					getString(R.string.payment_pay_reference_num, mPaymentDetail.getReferenceId()) :
					!isUsingPaymentAgent && mPaymentDetail.getReceiptId() != null && mPaymentDetail.getReceiptId().length() > 0 ?
							getString(R.string.payment_pay_confirmation_num, mPaymentDetail.getReceiptId()) : "";

			Common.showConfirmationDialog(PaymentMakeOneTimeActivity.this, new SpannableString(text), subText, message, true,
					neutralButtonText, neutralButtonListener, getString(neutralButtonText != null && neutralButtonListener != null ? R.string.feedback_rate_us_not_now : R.string.done), view -> {
						final Intent data = new Intent();
						data.putExtra("bundle_key_successful_payment", true);
						setResult(RESULT_OK, data);
						finish();
					}, subMessage, listener);
		} else {
			// Failure shows the given message, or a try-again text, with a single OK button that
			// finishes without setting a result.
			final String text = message != null && message.length() != 0 ? message : getString(R.string.err_msg_general_try_again);
			Common.showConfirmationDialog(PaymentMakeOneTimeActivity.this, new SpannableString(getString(R.string.payment_pay_failed_msg)), text, null,
					false, getString(android.R.string.ok), view -> finish(), "", null);
		}
	}

	public void showProgressDialog(boolean isCancellable) {
		try {
			// Any dialog already showing is dismissed first, so mLoadingDialog holds at most one
			// loading dialog.
			if (mLoadingDialog != null) { mLoadingDialog.dismiss(); }
			mLoadingDialog = Common.showLoadingDialog(this);

			if (mLoadingDialog != null) {
				mLoadingDialog.setCancelable(isCancellable);
				// Cancelling stops the unfinished initial loads and then backs out, which can
				// close the activity.
				if (isCancellable) {
					mLoadingDialog.setOnCancelListener(dialogInterface -> {
						OnCancelWebservice();
						onBackPressed();
					});
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void hideProgressDialog() {
		try {
			if (mLoadingDialog != null) { mLoadingDialog.dismiss(); }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void showFatalErrorMessage() {
		// Uses the generic try-again text.
		showFatalErrorMessage(getString(R.string.err_msg_general_try_again));
	}

	private void showFatalErrorMessage(final String message) {
		try {
			// Skipped while finishing. OK sets RESULT_CANCELED and closes the screen, so the
			// caller sees these errors as an abandoned payment.
			if (isFinishing()) { return; }

			Common.createWarningDialog(this, "", message == null || message.length() == 0 ? getString(R.string.err_msg_general_try_again) : message,
					getString(android.R.string.ok), "", (dialog, which) -> {
						setResult(RESULT_CANCELED);
						finish();
						dialog.dismiss();
					}, null);
		} catch (Exception ex) {
			Common.logException(ex);
		}
	}

	// region PaymentStepView

	public void setPaymentStep(final int index) {
		// Does nothing when the layout has no step view.
		if (findViewById(R.id.payment_step_view) != null) {
			final PaymentStepView view = findViewById(R.id.payment_step_view);
			view.setSelectedIndex(index);
		}
	}

	public String getStepTwoNarrative() {
		// The step narratives put the profile narrative after the text saved from the accounts
		// response (step two) or the fee response (step three).
		return mStepTwoNarrativeText + Formatter.formatCustomNarrative(mProfile.getPaymentCustomNarrative());
	}

	public String getStepThreeNarrative() {
		return mStepThreeNarrativeText + Formatter.formatCustomNarrative(mProfile.getPaymentCustomNarrative());
	}

	// endregion

	public void setNarrativeText(String narrative) {
		mBottomMenuBar.setNarrativeText(narrative);
	}

	// region 3DS

	private void show3dsWebView() {
		// Shows the 3DS page, built from the stored cmpi response, inside the payment WebView,
		// with JavaScript, pop-up windows, DOM storage and third-party cookies turned on.
		final WebView webView = findViewById(R.id.web_activity_payment_make_one_time_payment);
		if (webView != null) {
			webView.setVisibility(View.VISIBLE);
			CookieManager.getInstance().setAcceptCookie(true);
			CookieManager cookieManager = CookieManager.getInstance();
			if (cookieManager != null) { cookieManager.setAcceptThirdPartyCookies(webView, true); }
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			webView.getSettings().setSupportMultipleWindows(true);
			webView.getSettings().setDomStorageEnabled(true);

			final PaymentResponseJavaScriptInterface jsInterface = new PaymentResponseJavaScriptInterface();

			webView.setWebChromeClient(new WebChromeClient() {
			});
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					try {
						if (url.toLowerCase().startsWith("intent:https://")) {
							view.loadUrl(url.replace("intent:https://", "https://"));
							return true;
						}
					} catch (Exception ex) {
						Common.logException(ex);
					}

					return false;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					// When the postback page finishes, a script reads the hidden response field.
					// Its value is unwrapped and passed to processResponse, which starts the
					// receipt update, and the view is hidden straight away.
					if (url.toLowerCase().contains("mobileresidentcashmanagementpostback.aspx")) {
						webView.evaluateJavascript("document.getElementById('MobileResidentCashManagementResponseMessage').value;",
								value -> jsInterface.processResponse(readJavaScriptString(value)));
						if (webView != null) {
							webView.setVisibility(View.GONE);
						}
					}
				}
			});
			// The markup goes in as Base64 to match the base64 encoding argument of loadData.
			webView.loadData(android.util.Base64.encodeToString(mPaymentDetail3DS.getCmpiResponse().getBytes(), android.util.Base64.DEFAULT), "text/html; charset=UTF-8", "base64");
		}
	}

	private static String readJavaScriptString(final String json) {
		// evaluateJavascript hands the result back as JSON text, so a script string arrives quoted
		// and escaped, and this method unwraps it. For example, the quoted text "abc" gives abc. A
		// JSON null, a number, an object or a read error gives null, and read errors are also
		// logged.
		if (json == null) { return null; }
		try {
			final JsonReader reader = new JsonReader(new StringReader(json));
			reader.setLenient(true);
			try {
				return reader.peek() == JsonToken.STRING ? reader.nextString() : null;
			} finally {
				reader.close();
			}
		} catch (IOException ex) {
			Common.logException(ex);
			return null;
		}
	}

	// endregion

	private void initPaymentAccountMap() {
		// Builds a new map with one empty list per PaymentType and swaps it in. Anyone holding the
		// old map keeps the old lists.
		final HashMap<Common.PaymentType, ArrayList<Serializable>> allPaymentAccounts = new HashMap<>();

		for (Common.PaymentType type : Common.PaymentType.values()) {
			allPaymentAccounts.put(type, new ArrayList<>());
		}

		mPaymentAccounts = allPaymentAccounts;
	}

	// region Selection Callback Interfaces

	public boolean isValidPaymentAmount(double paymentAmount) {
		// Returns true when validation gives an empty message. Otherwise the message goes to the
		// current fragment through OnErrorMessage, and the result is false.
		String strMessage = validatePaymentAmount(paymentAmount);

		boolean isValid = false;
		if (strMessage != null && strMessage.length() > 0) {
			OnErrorMessage(strMessage);
		} else {
			isValid = true;
		}

		return isValid;
	}

	public Common.PaymentActivityListener getCurrentFragmentListener() {
		Common.PaymentActivityListener fragment = null;
		// Only a fragment in the container that implements the listener receives callbacks.
		// Otherwise a no-op listener is returned, so callers never need a null check.
		if (getSupportFragmentManager() != null && getSupportFragmentManager().findFragmentById(R.id.activity_payment_make_one_time_container) instanceof Common.PaymentActivityListener) {
			fragment = (Common.PaymentActivityListener) getSupportFragmentManager().findFragmentById(R.id.activity_payment_make_one_time_container);
		}

		if (fragment == null) {
			fragment = new Common.PaymentActivityListener() {

				@Override
				public void OnPaymentConfigComplete(boolean isSuccessful) {
				}

				@Override
				public void OnGetPaymentAccountComplete(boolean isSuccessful) {
				}

				@Override
				public void OnGetAccountBalanceComplete(boolean isSuccessful) {
				}

				@Override
				public void OnGetPaymentFeeComplete(boolean isSuccessful) {
				}

				@Override
				public void OnPaymentComplete(boolean isSuccessful) {
				}

				@Override
				public void OnErrorMessage(String error) {
				}

				@Override
				public void OnCancelWebservice() {
				}

				@Override
				public void OnPaymentDetailUpdate() {
				}
			};
		}

		return fragment;
	}

	private void updatePaymentDetails() {
		// Rebuilds the masked account label, marks the payment as one-time, redistributes the
		// amount and notifies the fragment. Three fixed account-number values, compared without
		// regard to case, are left unmasked in this label.
		final StringBuilder builder = new StringBuilder(mPaymentDetail.getPaymentAccountType());
		final String accountNumber = mPaymentDetail.getPaymentAccountNumber();
		if (accountNumber != null && accountNumber.length() >= 4 &&
				accountNumber.compareToIgnoreCase("CCAv") != 0 &&
				accountNumber.compareToIgnoreCase("EMS-IDEAL") != 0 &&
				accountNumber.compareToIgnoreCase("MPGS") != 0) {
			builder.append(" XXXX-");
			builder.append(accountNumber.substring(accountNumber.length() - 4));
		}
		mPaymentDetail.setPaymentAccountEmail(builder.toString());
		mPaymentDetail.setPaymentOption(Common.PaymentOption.OneTime);

		configurePaymentAmountDistribution();
		OnPaymentDetailUpdate();

		// The bar text is replaced only when narratives have been collected. They are joined in
		// arrival order, with the profile narrative last.
		if (mCustomNarratives != null && mCustomNarratives.size() > 0) {
			final StringBuilder narratives = new StringBuilder();
			for (String narrative : mCustomNarratives) {
				narratives.append(Formatter.formatCustomNarrative(narrative));
			}
			narratives.append(Formatter.formatCustomNarrative(mProfile.getPaymentCustomNarrative()));
			setNarrativeText(narratives.toString());
		}
	}

	private void configurePreferredPaymentAccount() {
		boolean isPrefPayAccountSet = false;

		// Reads the stored preference for the resident id kept in shared preferences. A missing
		// row is treated as an empty preference with no preferred account.
		final UserPreferenceTable table = new UserPreferenceTable(this);
		table.open();
		final String residentRefId = getSharedPreferences(getString(R.string.pref_key), MODE_PRIVATE).getString(getString(R.string.pref_key_pmuserexresxrefid), "");
		UserPreference userPreference = table.getUserPreference(residentRefId);
		table.close();

		if (userPreference == null) { userPreference = new UserPreference(); }

		// A stored preferred id is matched against the enabled account kinds in the order bank,
		// credit, debit, third-party. The first match fills the payment detail.
		if (userPreference.getPreferredPaymentAccountHmy() > 0) {
			if (mProfile.isOneTimeAchEnabled()) {
				for (BankAccount account : getBankAccounts()) {
					if (account.getAccountId() == userPreference.getPreferredPaymentAccountHmy()) {
						isPrefPayAccountSet = true;

						mPaymentDetail.setPaymentType(Common.PaymentType.ACH);
						mPaymentDetail.setPaymentAccountId(Integer.toString(account.getAccountId()));
						mPaymentDetail.setPaymentAccountNumber(account.getAccountNumber());
						mPaymentDetail.setPaymentAccountDescription(account);
						mPaymentDetail.setPaymentAccountType(account.getAccountType() == Common.PaymentBankAccountType.Checking ? "Checking" : "Saving");

						break;
					}
				}
			}

			if (!isPrefPayAccountSet) {
				if (mProfile.isOneTimeCreditCardEnabled()) {
					for (CreditCardAccount account : getCreditCards()) {
						if (account.getCardId() == userPreference.getPreferredPaymentAccountHmy()) {
							isPrefPayAccountSet = true;

							mPaymentDetail.setPaymentType(Common.PaymentType.CreditCard);
							mPaymentDetail.setPaymentAccountId(Long.toString(account.getCardId()));
							mPaymentDetail.setPaymentAccountNumber(account.getCardNumber());
							mPaymentDetail.setPaymentAccountDescription(account);
							mPaymentDetail.setPaymentAccountType(account.getCardAssociation());

							break;
						}
					}
				}
			}

			if (!isPrefPayAccountSet) {
				if (mProfile.isOneTimeDebitCardEnabled()) {
					for (CreditCardAccount account : getDebitCards()) {
						if (account.getCardId() == userPreference.getPreferredPaymentAccountHmy()) {
							isPrefPayAccountSet = true;

							mPaymentDetail.setPaymentType(Common.PaymentType.DebitCard);
							mPaymentDetail.setPaymentAccountId(Long.toString(account.getCardId()));
							mPaymentDetail.setPaymentAccountNumber(account.getCardNumber());
							mPaymentDetail.setPaymentAccountDescription(account);
							mPaymentDetail.setPaymentAccountType(account.getCardAssociation());

							break;
						}
					}
				}
			}

			if (!isPrefPayAccountSet) {
				if (mProfile.isThirdPartyPaymentEnabled()) {
					for (ThirdPartyPaymentAccount account : getThirdPartyAccounts()) {
						if (account.getAccountId() == userPreference.getPreferredPaymentAccountHmy()) {
							isPrefPayAccountSet = true;

							mPaymentDetail.setPaymentType(Common.PaymentType.ThirdParty);
							mPaymentDetail.setPaymentAccountId(Long.toString(account.getAccountId()));
							mPaymentDetail.setPaymentAccountNumber(account.getAccountNumber());
							mPaymentDetail.setPaymentAccountDescription((BankAccount) null);
							mPaymentDetail.setPaymentAccountType(account.getAccountHolderName());

							break;
						}
					}
				}
			}

			// A preference that matches no current account is cleared in the table, so it is not
			// tried again.
			if (!isPrefPayAccountSet) {
				userPreference.setPreferredPaymentAccountHmy(0);
				userPreference.setPreferredPaymentAccountDescription("");

				table.open();
				table.updateUserPreference(residentRefId, userPreference);
				table.close();
			}
		}

		// Without a usable preference, the first account of the first enabled kind that has any
		// accounts is chosen, using the same order of kinds. If there are none, the account fields
		// stay as the accounts task cleared them.
		if (!isPrefPayAccountSet) {
			if (mProfile.isOneTimeAchEnabled() && getBankAccounts().size() > 0) {
				final BankAccount account = getBankAccounts().get(0);

				mPaymentDetail.setPaymentType(Common.PaymentType.ACH);
				mPaymentDetail.setPaymentAccountId(Integer.toString(account.getAccountId()));
				mPaymentDetail.setPaymentAccountNumber(account.getAccountNumber());
				mPaymentDetail.setPaymentAccountDescription(account);
				mPaymentDetail.setPaymentAccountType(account.getAccountType() == Common.PaymentBankAccountType.Checking ? "Checking" : "Saving");
			} else if (mProfile.isOneTimeCreditCardEnabled() && getCreditCards().size() > 0) {
				final CreditCardAccount account = getCreditCards().get(0);

				mPaymentDetail.setPaymentType(Common.PaymentType.CreditCard);
				mPaymentDetail.setPaymentAccountId(Long.toString(account.getCardId()));
				mPaymentDetail.setPaymentAccountNumber(account.getCardNumber());
				mPaymentDetail.setPaymentAccountDescription(account);
				mPaymentDetail.setPaymentAccountType(account.getCardAssociation());
			} else if (mProfile.isOneTimeDebitCardEnabled() && getDebitCards().size() > 0) {
				final CreditCardAccount account = getDebitCards().get(0);

				mPaymentDetail.setPaymentType(Common.PaymentType.DebitCard);
				mPaymentDetail.setPaymentAccountId(Long.toString(account.getCardId()));
				mPaymentDetail.setPaymentAccountNumber(account.getCardNumber());
				mPaymentDetail.setPaymentAccountDescription(account);
				mPaymentDetail.setPaymentAccountType(account.getCardAssociation());
			} else if (mProfile.isThirdPartyPaymentEnabled() && getThirdPartyAccounts().size() > 0) {
				final ThirdPartyPaymentAccount account = getThirdPartyAccounts().get(0);

				mPaymentDetail.setPaymentType(Common.PaymentType.ThirdParty);
				mPaymentDetail.setPaymentAccountId(Long.toString(account.getAccountId()));
				mPaymentDetail.setPaymentAccountNumber(account.getAccountNumber());
				mPaymentDetail.setPaymentAccountDescription((BankAccount) null);
				mPaymentDetail.setPaymentAccountType(account.getAccountHolderName());
			}
		}
	}

	private void configurePaymentAmountDistribution() {
		// Works on mPaymentDetail. When skipDistribution is set, the charges keep their amounts
		// and prepayment is zeroed.
		if (!mPaymentDetail.skipDistribution()) {
			for (UnpaidCharge charge : mPaymentDetail.getUnpaidCharges()) {
				charge.setAmountToPay(0.00);
			}

			// When shouldDistributePaymentAsPrepay says so, the whole amount becomes prepayment
			// and every charge stays at 0.
			if (shouldDistributePaymentAsPrepay()) {
				mPaymentDetail.setPrepaymentAmountToPay(mPaymentDetail.getPaymentAmount());
			} else {
				// Same ordering as the public overload, except that the sequence-based branches
				// guard the date tie-break against a null date on one side.
				Collections.sort(mPaymentDetail.getUnpaidCharges(), (unpaidCharge, t1) -> {
					int result;

					if (mPaymentDetail.isOregonRents()) {
						if (mPaymentDetail.isPayNewestCharges()) {
							result = Long.compare(unpaidCharge.getOregonChargeSequenceWeight(), t1.getOregonChargeSequenceWeight());

							if (result == 0) {
								result = Long.compare(unpaidCharge.getSequence(), t1.getSequence());
								if (result == 0) { result = t1.getDate().compareTo(unpaidCharge.getDate()); }
							}
						} else {
							result = Long.compare(unpaidCharge.getOregonChargeSequenceWeight(), t1.getOregonChargeSequenceWeight());

							if (result == 0) {
								result = Long.compare(unpaidCharge.getSequence(), t1.getSequence());
								if (result == 0) { result = unpaidCharge.getDate().compareTo(t1.getDate()); }
							}
						}
					} else {
						if (mPaymentDetail.isFIFOReceipts()) {
							if (mPaymentDetail.isPayNewestCharges()) {
								result = t1.getDate().compareTo(unpaidCharge.getDate());
							} else {
								result = unpaidCharge.getDate().compareTo(t1.getDate());
							}

							if (result == 0) { result = Long.compare(unpaidCharge.getSequence(), t1.getSequence()); }
						} else {
							if (mPaymentDetail.isPayNewestCharges()) {
								result = Long.compare(unpaidCharge.getSequence(), t1.getSequence());
								if (result == 0 && t1.getDate() != null) { result = t1.getDate().compareTo(unpaidCharge.getDate()); }
							} else {
								result = Long.compare(unpaidCharge.getSequence(), t1.getSequence());
								if (result == 0 && unpaidCharge.getDate() != null) { result = unpaidCharge.getDate().compareTo(t1.getDate()); }
							}
						}
					}

					return result;
				});

				// Same spreading as the public overload: credits enlarge the pot, positive charges
				// are paid in sorted order, and what is left becomes prepayment.
				double totalPreviousCredits = 0.00;
				for (UnpaidCharge unpaidCharge : mPaymentDetail.getUnpaidCharges()) {
					if (unpaidCharge.getUnpaidAmount() < 0.00) { totalPreviousCredits += unpaidCharge.getUnpaidAmount(); }
				}

				double totalPaymentAmount = mPaymentDetail.getPaymentAmount() + Math.abs(totalPreviousCredits);

				for (UnpaidCharge unpaidCharge : mPaymentDetail.getUnpaidCharges()) {
					if (totalPaymentAmount > 0.00 && unpaidCharge.getUnpaidAmount() > 0.00 && totalPaymentAmount > unpaidCharge.getUnpaidAmount()) {
						unpaidCharge.setAmountToPay(unpaidCharge.getUnpaidAmount());
						totalPaymentAmount -= unpaidCharge.getUnpaidAmount();
					} else if (totalPaymentAmount > 0.00 && unpaidCharge.getUnpaidAmount() > 0.00) {
						unpaidCharge.setAmountToPay(totalPaymentAmount);
						totalPaymentAmount = 0.00;
					} else if (unpaidCharge.getUnpaidAmount() < 0.00) {
						unpaidCharge.setAmountToPay(unpaidCharge.getUnpaidAmount());
					}
				}

				mPaymentDetail.setPrepaymentAmountToPay(0.00);
				if (totalPaymentAmount > 0.00) { mPaymentDetail.setPrepaymentAmountToPay(totalPaymentAmount); }
			}
		} else { mPaymentDetail.setPrepaymentAmountToPay(0.00); }

		// Rebuilds the account label with the last-four mask, whichever distribution path ran.
		StringBuilder builder = new StringBuilder(mPaymentDetail.getPaymentAccountType());
		String accountNumber = mPaymentDetail.getPaymentAccountNumber();
		if (accountNumber.length() >= 4) {
			builder.append(" XXXX-");
			builder.append(accountNumber.substring(accountNumber.length() - 4));
		}
		mPaymentDetail.setPaymentAccountEmail(builder.toString());
	}

	private boolean shouldDistributePaymentAsPrepay() {
		// Decides from the cash account ids on the charges. Prepay is chosen only when prepayment
		// is allowed, there are charges, and both debits and credits carry ids. Debits and credits
		// on the same single id A give false; debits on A with credits on B give true; more than
		// one id on either side gives true. Ids are trimmed, and zero amounts and blank ids are
		// ignored.
		boolean shouldDistributeAsPrepay = false;

		if (!mPaymentDetail.isPrepaymentAllowed() || mPaymentDetail.getUnpaidCharges() == null || mPaymentDetail.getUnpaidCharges().size() == 0) {
			shouldDistributeAsPrepay = false;
		} else {
			final HashSet<String> creditAccountIds = new HashSet<>();
			final HashSet<String> debitAccountIds = new HashSet<>();

			for (UnpaidCharge unpaidCharge : mPaymentDetail.getUnpaidCharges()) {
				if (unpaidCharge.getUnpaidAmount() < 0.00) {
					if (unpaidCharge.getCashAccountId() != null && unpaidCharge.getCashAccountId().length() > 0) { creditAccountIds.add(unpaidCharge.getCashAccountId().trim()); }
				} else if (unpaidCharge.getUnpaidAmount() > 0.00) {
					if (unpaidCharge.getCashAccountId() != null && unpaidCharge.getCashAccountId().length() > 0) { debitAccountIds.add(unpaidCharge.getCashAccountId().trim()); }
				}
			}

			if (debitAccountIds.size() == 0 || creditAccountIds.size() == 0) {
				shouldDistributeAsPrepay = false;
			} else {
				if (debitAccountIds.size() == 1 && creditAccountIds.size() == 1) {
					shouldDistributeAsPrepay = !debitAccountIds.iterator().next().trim().equals(creditAccountIds.iterator().next().trim());
				} else { shouldDistributeAsPrepay = true; }
			}
		}

		return shouldDistributeAsPrepay;
	}

	@Override
	public String validatePaymentAmount(final double amount) {
		Formatter.getCurrencyFormatter(Common.getCurrencyCode(this));

		// Returns an empty string when the amount is valid, otherwise the message for the first
		// rule broken.
		String strMessage = "";
		// Zero and negative amounts are rejected outright.
		if (amount == 0.00 || amount < 0.00) {
			strMessage = getString(R.string.payment_pay_invalid_amount);
		} else if (mPaymentDetail.isPrepaymentAllowed() && !mPaymentDetail.isPartialPaymentAllowed()) {
			if (amount < mProfile.getAccountBalance() && !mPaymentDetail.isPayingSelectedCharges()) {
				strMessage = getString(R.string.payment_pay_invalid_partial_message);
			}
		} else if (!mPaymentDetail.isPrepaymentAllowed() && mPaymentDetail.isPartialPaymentAllowed()) {
			if (amount > mProfile.getAccountBalance()) {
				strMessage = getString(R.string.payment_pay_invalid_prepay_message);
			}
		} else if (!mPaymentDetail.isPrepaymentAllowed() && !mPaymentDetail.isPartialPaymentAllowed()) {
			if (amount != mProfile.getAccountBalance() && !mPaymentDetail.isPayingSelectedCharges()) strMessage = getString(R.string.payment_pay_invalid_full);
		}

		// The maximum check runs when either limit is set, and the cap is the smaller of the
		// profile maximum and the prepay ceiling. Example: prepay allowed, maximum prepayment 200,
		// existing prepayment 0, balance 500 and profile maximum 1000 give min(1000, 700) = 700,
		// so 750 fails.
		if (strMessage.length() == 0 && (mPaymentDetail.getMaxPrepaymentAmount() > 0.00 || mProfile.getMaxPaymentAmount() > 0.00)) {
			final double maxPaymentAmount = mProfile.getMaxPaymentAmount();
			double maxPrepaymentAmount;
			if (mPaymentDetail.isPrepaymentAllowed()) {
				if (mPaymentDetail.getMaxPrepaymentAmount() > 0.00) {
					maxPrepaymentAmount = mPaymentDetail.getMaxPrepaymentAmount() + mPaymentDetail.getPrepaymentAmount();
					if (mProfile.getAccountBalance() > 0.00) { maxPrepaymentAmount += mProfile.getAccountBalance(); }
				} else { maxPrepaymentAmount = Double.MAX_VALUE; }
			} else {
				// With prepayment off, the ceiling is the balance itself.
				maxPrepaymentAmount = mProfile.getAccountBalance();
			}
			final double totalPaymentAmount = Math.min(maxPaymentAmount, maxPrepaymentAmount);

			if (amount > totalPaymentAmount) { strMessage = getString(R.string.payment_pay_invalid_max); }
		}

		return strMessage;
	}

	// endregion

	// region AccountPaymentCreditCardEditCallback, AccountPaymentBankFinicityCallback

	@Override
	public void onCreditCardEditCompleted() {
		// Pops the edit screen and reloads the accounts so the new card appears; the reload also
		// clears the current selection. Nothing happens while finishing, and fragment transaction
		// errors are only printed.
		try {
			if (!isFinishing()) {
				getSupportFragmentManager().popBackStack();
				getPaymentAccounts();
			}
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onCreditCardEditCancelled() {
		// Returns to the previous screen without reloading.
		getSupportFragmentManager().popBackStack();
	}

	@Override
	public void onFinicityCompleted() {
		// Same as finishing a card edit, for the bank-link flow.
		try {
			if (!isFinishing()) {
				getSupportFragmentManager().popBackStack();
				getPaymentAccounts();
			}
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onFinicityCanceled() {
		getSupportFragmentManager().popBackStack();
	}

	// endregion

	// region AccountPaymentSelectionCallback


	@Override
	public void didSelectBankAccount(final BankAccount accountInfo) {
		// Selection order: snapshot the account, write it into the payment detail and
		// redistribute, then block with a non-cancellable dialog while the fee for this account is
		// fetched.
		mPaymentAccountProxy = new PaymentAccountProxy(accountInfo);

		onPaymentAccountSelected(accountInfo);
		showProgressDialog(false);
		getServiceFee();
	}

	@Override
	public void didSelectCreditCardAccount(final CreditCardAccount accountInfo) {
		mPaymentAccountProxy = new PaymentAccountProxy(accountInfo);

		onPaymentAccountSelected(accountInfo);
		showProgressDialog(false);
		getServiceFee();
	}

	@Override
	public void didSelectDebitCardAccount(final CreditCardAccount accountInfo) {
		// Debit cards take the credit card path; onPaymentAccountSelected reads the payment type
		// from the card itself.
		didSelectCreditCardAccount(accountInfo);
	}

	@Override
	public void didSelectThirdPartyAccount(final ThirdPartyPaymentAccount accountInfo) {
		mPaymentAccountProxy = new PaymentAccountProxy(accountInfo);

		onPaymentAccountSelected(accountInfo);
		showProgressDialog(false);
		getServiceFee();
	}

	// endregion

	private void onPaymentAccountSelected(BankAccount account) {
		// Clears the other two selections so only one kind of account is selected at a time, then
		// copies the id, the localised type, the number and the description before redistributing.
		final String type = account.getAccountType() == Common.PaymentBankAccountType.Checking ? getString(R.string.payment_account_ach_checking) : getString(R.string.payment_account_ach_saving);

		mPaymentDetail.setSelectedBankAccount(account);
		mPaymentDetail.setSelectedCardAccount(null);
		mPaymentDetail.setSelectedThirdPartyAccount(null);

		mPaymentDetail.setPaymentType(Common.PaymentType.ACH);
		mPaymentDetail.setPaymentAccountId(Integer.toString(account.getAccountId()));
		mPaymentDetail.setPaymentAccountType(type);
		mPaymentDetail.setPaymentAccountNumber(account.getAccountNumber());
		mPaymentDetail.setPaymentAccountDescription(account);

		updatePaymentDetails();
	}

	private void onPaymentAccountSelected(CreditCardAccount cc) {
		// Cards of any other type leave the detail unchanged, although the caller still fetches a
		// fee.
		if (cc.getCardType() == Common.PaymentType.CreditCard || cc.getCardType() == Common.PaymentType.DebitCard) {
			mPaymentDetail.setSelectedBankAccount(null);
			mPaymentDetail.setSelectedCardAccount(cc);
			mPaymentDetail.setSelectedThirdPartyAccount(null);

			mPaymentDetail.setPaymentType(cc.getCardType());
			mPaymentDetail.setPaymentAccountId(Long.toString(cc.getCardId()));
			mPaymentDetail.setPaymentAccountType(cc.getCardAssociation());
			mPaymentDetail.setPaymentAccountNumber(cc.getCardNumber());
			mPaymentDetail.setPaymentAccountDescription(cc);

			updatePaymentDetails();
		}
	}

	private void onPaymentAccountSelected(ThirdPartyPaymentAccount account) {
		// The holder name stands in as the account type label, and no bank description is kept.
		mPaymentDetail.setSelectedBankAccount(null);
		mPaymentDetail.setSelectedCardAccount(null);
		mPaymentDetail.setSelectedThirdPartyAccount(account);

		mPaymentDetail.setPaymentType(Common.PaymentType.ThirdParty);
		mPaymentDetail.setPaymentAccountId(Long.toString(account.getAccountId()));
		mPaymentDetail.setPaymentAccountType(account.getAccountHolderName());
		mPaymentDetail.setPaymentAccountNumber(account.getAccountNumber());
		mPaymentDetail.setPaymentAccountDescription((BankAccount) null);

		updatePaymentDetails();
	}

	// region Callback interfaces

	private void checkStartActivity() {
		try {
			// Runs once, when all four load flags are set: it hides the loading dialog, caches the
			// amount and fee, shows step one and creates the wallet helper. Every completion
			// callback calls it, so the last load to finish triggers it.
			if (mIsPaymentAccountsGetTaskCompleted && mIsAccountBalanceGetTaskCompleted &&
					mIsPaymentConfigGetTaskCompleted && mIsSupportedCardTypesTaskCompleted && !mHasLoaded) {
				mHasLoaded = true;
				hideProgressDialog();

				mAccountBalance = mPaymentDetail != null ? mPaymentDetail.getPaymentAmount() : 0.00;
				mServiceCharge = mPaymentDetail != null ? mPaymentDetail.getExtraFeeAmount() : 0.00;

				final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.activity_payment_make_one_time_container, PaymentMakeOneTimeStepOneFrag.newInstance(mCustomTitle));
				ft.commitAllowingStateLoss();

				// A new helper replaces any instance that initMasterpass created earlier.
				mWalletPay = new WalletPay(this, this);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void onGetPaymentFeeComplete(boolean isSuccessful) {
		checkStartActivity();
		// Also refreshes the cached amount and fee after every fee result, failures included,
		// before telling the fragment.
		mAccountBalance = mPaymentDetail != null ? mPaymentDetail.getPaymentAmount() : 0.00;
		mServiceCharge = mPaymentDetail != null ? mPaymentDetail.getExtraFeeAmount() : 0.00;
		getCurrentFragmentListener().OnGetPaymentFeeComplete(isSuccessful);
	}

	void OnGetPaymentAccountComplete(boolean isSuccessful) {
		checkStartActivity();
		getCurrentFragmentListener().OnGetPaymentAccountComplete(isSuccessful);
	}

	void onGetAccountBalanceComplete(boolean isSuccessful) {
		checkStartActivity();
		getCurrentFragmentListener().OnGetAccountBalanceComplete(isSuccessful);
	}

	void OnPaymentConfigComplete(boolean isSuccessful) {
		checkStartActivity();
		getCurrentFragmentListener().OnPaymentConfigComplete(isSuccessful);
	}

	void onPaymentComplete(boolean isSuccessful) {
		checkStartActivity();
		getCurrentFragmentListener().OnPaymentComplete(isSuccessful);
	}

	void OnPaymentDetailUpdate() {
		checkStartActivity();
		getCurrentFragmentListener().OnPaymentDetailUpdate();
	}

	void OnErrorMessage(String error) {
		getCurrentFragmentListener().OnErrorMessage(error);
	}

	void OnCancelWebservice() {
		// Cancels only the initial loads that are still running and not complete; fee, payment and
		// 3DS tasks are left alone. Errors are printed, and the fragment is told in any case.
		try {
			if (mAccountBalanceGetTask != null && !mAccountBalanceGetTask.isCancelled() && !mIsAccountBalanceGetTaskCompleted) { mAccountBalanceGetTask.cancel(true); }
			if (mPaymentConfigGetTask != null && !mPaymentConfigGetTask.isCancelled() && !mIsPaymentConfigGetTaskCompleted) { mPaymentConfigGetTask.cancel(true); }
			if (mPaymentAccountsGetTask != null && !mPaymentAccountsGetTask.isCancelled() && !mIsPaymentAccountsGetTaskCompleted) { mPaymentAccountsGetTask.cancel(true); }
			if (mSupportedCardTypesTask != null && !mSupportedCardTypesTask.isCancelled() && !mIsSupportedCardTypesTaskCompleted) { mSupportedCardTypesTask.cancel(true); }
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		getCurrentFragmentListener().OnCancelWebservice();
	}

	// endregion

	static class PaymentAccountProxy implements Serializable {
		String accountName;
		String accountNumber;

		Common.PaymentType paymentType;
		Common.PaymentBankAccountType bankAccountType;
		Common.PaymentThirdPartyType thirdPartyType;

		long accountId;

		Serializable mSource;

		PaymentAccountProxy(BankAccount source) {
			this.accountName = source.getAccountHolderName();
			this.accountNumber = source.getAccountNumber();

			this.paymentType = Common.PaymentType.ACH;
			this.bankAccountType = source.getAccountType();
			this.thirdPartyType = null;

			this.accountId = source.getAccountId();

			mSource = source;
		}

		PaymentAccountProxy(CreditCardAccount source) {
			/* Card association reads as "UnionPay" rather than "UPay" */
			final String cardAssociation = source.getCardAssociation();
			final String cardAssoc = cardAssociation.equalsIgnoreCase("UPay") ? "UnionPay" : cardAssociation;
			// The name is the association plus DEBIT or CREDIT. For example, association ABC on a
			// debit card gives ABC DEBIT.
			this.accountName = cardAssoc + " " + (source.getCardType() == Common.PaymentType.DebitCard ? "DEBIT" : "CREDIT");
			this.accountNumber = source.getCardNumber();

			this.paymentType = source.getCardType();
			this.bankAccountType = null;
			this.thirdPartyType = null;

			this.accountId = source.getCardId();

			mSource = source;
		}

		PaymentAccountProxy(ThirdPartyPaymentAccount source) {
			this.accountName = source.getAccountHolderName();
			this.accountNumber = source.getAccountNumber();

			this.paymentType = Common.PaymentType.ThirdParty;
			this.bankAccountType = null;
			this.thirdPartyType = source.getAccountType();

			this.accountId = source.getAccountId();

			mSource = source;
		}
	}

	/**
	 * First of the initial loads. In every task here, doInBackground records errors on the web
	 * service object and cancels, so thrown failures land in onCancelled; onPostExecute only sees
	 * errors the service recorded without throwing.
	 */
	private class PaymentConfigGetTask extends AsyncTask<Void, Void, Void> {
		private final PaymentConfigGetWs mWebService = new PaymentConfigGetWs();

		PaymentConfigGetTask() {
			super();
		}

		@Override
		protected void onPreExecute() {
			// Cleared before the call, so makeOneTimePayment and checkStartActivity treat the
			// config as missing while the task runs.
			mIsPaymentConfigGetTaskCompleted = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				mWebService.getPaymentConfig(PaymentMakeOneTimeActivity.this);
			} catch (RentCafeResidentException e) {
				mWebService.setErrorMessage(e.getMessage());
				// Cancelling sends the task to onCancelled instead of onPostExecute.
				cancel(true);
			} catch (RentCafeCertificateException e) {
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			} catch (Exception e) {
				Common.logException(e);
				cancel(true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// A timeout reports failure and then logs the user out.
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
					OnPaymentConfigComplete(false);
					Common.timeoutLogout(PaymentMakeOneTimeActivity.this);
				} else if (mWebService.getErrorMessage().length() > 0) {
					OnPaymentConfigComplete(false);
					// Only student guarantors see the server's error message
					showFatalErrorMessage(mProfile.isStudentGuarantor() ? mWebService.getErrorMessage() : "");
				} else {
					if (mWebService.getCustomNarratives() != null && mWebService.getCustomNarratives().size() > 0) {
						mCustomNarratives.addAll(mWebService.getCustomNarratives());
					}
					// Copies the server's payment rules into the shared detail: prepay, partial
					// payment, prepay account and charge code, roommate count, wallet settings and
					// charge selection.
					mPaymentDetail.setPaymentOption(Common.PaymentOption.OneTime);
					mPaymentDetail.setIsPrepaymentAllowed(mWebService.isPrepayAllowed());
					mPaymentDetail.setIsPartialPaymentAllowed(mWebService.isPartialPaymentAllowed());
					mPaymentDetail.setPrepaymentAccountId(mWebService.getPrepayAccountId());
					mPaymentDetail.setPrepaymentChargeCodeId(mWebService.getPrepayChargeCodeId());
					mPaymentDetail.setRoommateCount(mWebService.getRoommateCount());
					mPaymentDetail.setMasterpassEnabled(mWebService.isMasterpassEnabled());
					mPaymentDetail.setMasterpassCheckoutId(mWebService.getMasterpassCheckoutId());
					mPaymentDetail.setShouldShowPaymentChargeSelectInApp(mWebService.shouldShowPaymentChargeSelectInApp());

					mIsPaymentConfigGetTaskCompleted = true;

					// The flag is set before this check, so the task counts itself.
					// updatePaymentDetails runs only once every load has succeeded, in whatever
					// order they finish.
					if (mIsPaymentAccountsGetTaskCompleted &&
							mIsAccountBalanceGetTaskCompleted &&
							mIsPaymentConfigGetTaskCompleted &&
							mIsSupportedCardTypesTaskCompleted) { updatePaymentDetails(); }

					OnPaymentConfigComplete(true);

					if (!isFinishing()) { invalidateOptionsMenu(); }
				}
			} catch (Exception ex) {
				Common.logException(ex);
				showFatalErrorMessage();
			}
		}

		@Override
		protected void onCancelled() {
			try {
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
					// A certificate failure offers a retry, which starts a new task and stores it
					// in the field. Other failures report and then close the screen through the
					// fatal error dialog.
					Common.getInvalidCertificateAlertDialog(PaymentMakeOneTimeActivity.this, () -> {
						mPaymentConfigGetTask = new PaymentConfigGetTask();
						mPaymentConfigGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}).show();
				} else {
					OnPaymentConfigComplete(false);
					showFatalErrorMessage();
				}
			} catch (Throwable th) {
				Common.logException(th);
			}
		}
	}

	private class PaymentAccountsGetTask extends AsyncTask<Void, Void, Void> {
		private final PaymentAccountsGetWs mWebService = new PaymentAccountsGetWs();

		PaymentAccountsGetTask() {
			super();
		}

		@Override
		protected void onPreExecute() {
			// Each reload starts from an empty map and blank account fields, so a selection from
			// before the reload never survives it.
			mIsPaymentAccountsGetTaskCompleted = false;
			initPaymentAccountMap();

			if (mPaymentDetail != null) {
				mPaymentDetail.setPaymentAccountId("");
				mPaymentDetail.setPaymentAccountEmail("");
				mPaymentDetail.setPaymentAccountNumber("");
				mPaymentDetail.setPaymentAccountType("");
				mPaymentDetail.setPaymentAccountDescription((BankAccount) null);
				mPaymentDetail.setSelectedBankAccount(null);
				mPaymentDetail.setSelectedCardAccount(null);
				mPaymentDetail.setSelectedThirdPartyAccount(null);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				mWebService.getPaymentAccounts(PaymentMakeOneTimeActivity.this);
			} catch (RentCafeResidentException e) {
				mWebService.setErrorMessage(e.getMessage());
				cancel(true);
			} catch (RentCafeCertificateException e) {
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			} catch (Exception e) {
				Common.logException(e);
				cancel(true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
					Common.timeoutLogout(PaymentMakeOneTimeActivity.this);
					OnGetPaymentAccountComplete(false);
				} else if (!mWebService.getErrorMessage().isEmpty()) {
					showFatalErrorMessage();
					OnGetPaymentAccountComplete(false);
				} else {
					// Copies the WIPS values and the maintenance flags and messages into fields
					// and the profile before the lists are filled.
					mWIPSNumber = mWebService.getWIPSNumber();
					mWIPSProvider = mWebService.getWIPSProvider();
					mWIPSUrl = mWebService.getWIPSUrl();

					mProfile.setVPUnderMaintenance(mWebService.isVPUnderMaintenance());
					mProfile.setVPMaintenanceMessage(mWebService.getVPMaintenanceMessage());
					mProfile.setPaymentUnderMaintenance(mWebService.isPaymentUnderMaintenance());
					mProfile.setCardPaymentUnderMaintenance(mWebService.isCardPaymentUnderMaintenance());
					mProfile.setPaymentMaintenanceMessage(mWebService.getPaymentMaintenanceMessage());
					mProfile.setCardPaymentMaintenanceMessage(mWebService.getCardPaymentMaintenanceMessage());

					// Saved bank, credit and debit accounts are added to the new lists. Null or
					// empty results leave those lists empty.
					if (mWebService.getBankAccounts() != null && !mWebService.getBankAccounts().isEmpty()) {
						mPaymentAccounts.get(Common.PaymentType.ACH).addAll(mWebService.getBankAccounts());
					}
					if (mWebService.getCreditCardAccounts() != null && !mWebService.getCreditCardAccounts().isEmpty()) {
						mPaymentAccounts.get(Common.PaymentType.CreditCard).addAll(mWebService.getCreditCardAccounts());
					}
					if (mWebService.getDebitCardAccounts() != null && !mWebService.getDebitCardAccounts().isEmpty()) {
						mPaymentAccounts.get(Common.PaymentType.DebitCard).addAll(mWebService.getDebitCardAccounts());
					}

					// The third-party providers are not among the returned accounts. One entry is
					// built locally for each provider the profile enables, in a fixed order.
					if (mProfile.isWorldPayPaymentEnabled()) {
						mPaymentAccounts.get(Common.PaymentType.ThirdParty).add(new ThirdPartyPaymentAccount(PaymentMakeOneTimeActivity.this, Common.PaymentThirdPartyType.WorldPay));
					}
					if (mProfile.isPayPalPaymentEnabled()) {
						mPaymentAccounts.get(Common.PaymentType.ThirdParty).add(new ThirdPartyPaymentAccount(PaymentMakeOneTimeActivity.this, Common.PaymentThirdPartyType.PayPal));
					}
					if (mProfile.isSagePayPaymentEnabled()) {
						mPaymentAccounts.get(Common.PaymentType.ThirdParty).add(new ThirdPartyPaymentAccount(PaymentMakeOneTimeActivity.this, Common.PaymentThirdPartyType.SagePay));
					}
					if (mProfile.isCCAvenuePaymentEnabled()) {
						mPaymentAccounts.get(Common.PaymentType.ThirdParty).add(new ThirdPartyPaymentAccount(PaymentMakeOneTimeActivity.this, Common.PaymentThirdPartyType.CCAvenue));
					}
					if (mProfile.isEMSPayPaymentEnabled()) {
						mPaymentAccounts.get(Common.PaymentType.ThirdParty).add(new ThirdPartyPaymentAccount(PaymentMakeOneTimeActivity.this, Common.PaymentThirdPartyType.Ideal));
					}
					if (mProfile.isUAEPGSPaymentEnabled()) {
						mPaymentAccounts.get(Common.PaymentType.ThirdParty).add(new ThirdPartyPaymentAccount(PaymentMakeOneTimeActivity.this, Common.PaymentThirdPartyType.UAEPGS));
					}
					if (mProfile.isMPGSPaymentEnabled()) {
						mPaymentAccounts.get(Common.PaymentType.ThirdParty).add(new ThirdPartyPaymentAccount(PaymentMakeOneTimeActivity.this, Common.PaymentThirdPartyType.MPGS));
					}

					// The default account is picked before the flag is set, so the possible
					// updatePaymentDetails below already sees it.
					configurePreferredPaymentAccount();
					mIsPaymentAccountsGetTaskCompleted = true;

					if (mIsPaymentAccountsGetTaskCompleted &&
							mIsAccountBalanceGetTaskCompleted &&
							mIsPaymentConfigGetTaskCompleted &&
							mIsSupportedCardTypesTaskCompleted) { updatePaymentDetails(); }

					// Saved for getStepTwoNarrative.
					mStepTwoNarrativeText = Formatter.formatCustomNarrative(mWebService.getCustomNarrative());

					OnGetPaymentAccountComplete(true);
				}
			} catch (Exception ex) {
				Common.logException(ex);
				showFatalErrorMessage();
			}
		}

		@Override
		protected void onCancelled() {
			try {
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
					// Same certificate retry as the config task, for the accounts load.
					Common.getInvalidCertificateAlertDialog(PaymentMakeOneTimeActivity.this, () -> {
						mPaymentAccountsGetTask = new PaymentAccountsGetTask();
						mPaymentAccountsGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}).show();
				} else {
					OnGetPaymentAccountComplete(false);
					showFatalErrorMessage();
				}
			} catch (Exception ex) {
				Common.logException(ex);
			}
		}
	}

	private class AccountBalanceGetTask extends AsyncTask<Void, Void, Void> {
		private final PaymentAccountBalanceGetWs mWebService = new PaymentAccountBalanceGetWs();

		AccountBalanceGetTask() {
			super();
		}

		@Override
		protected void onPreExecute() {
			mIsAccountBalanceGetTaskCompleted = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				mWebService.getAccountBalance(PaymentMakeOneTimeActivity.this, false);
			} catch (RentCafeResidentException e) {
				mWebService.setErrorMessage(e.getMessage());
				cancel(true);
			} catch (RentCafeCertificateException e) {
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			} catch (Exception e) {
				Common.logException(e);
				cancel(true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
					Common.timeoutLogout(PaymentMakeOneTimeActivity.this);
					onGetAccountBalanceComplete(false);
				} else if (mWebService.getErrorMessage().length() > 0) {
					onGetAccountBalanceComplete(false);
					showFatalErrorMessage();
				} else {
					if (mWebService.getCustomNarrative() != null && mWebService.getCustomNarrative().length() > 0) {
						mCustomNarratives.add(mWebService.getCustomNarrative());
					}

					// Replaces the unpaid charges and stores the ordering rules (FIFO, newest
					// first, Oregon) that the distribution comparator reads. The prepayment amount
					// is also written to the profile.
					mPaymentDetail.getUnpaidCharges().clear();
					mPaymentDetail.setUnpaidCharges(mWebService.getUnpaidCharges());
					mPaymentDetail.setPrepaymentAmount(mWebService.getPrepaymentAmount());
					mPaymentDetail.setPrepaymentAmountToPay(0.00);
					mPaymentDetail.setMaxPrepaymentAmount(mWebService.getMaxPrepaymentAmount());
					mPaymentDetail.setFIFOReceipts(mWebService.isFIFOReceipts());
					mPaymentDetail.setPayNewestCharges(mWebService.isPayNewestCharges());
					mPaymentDetail.setOregonRents(mWebService.isOregonRents());
					mProfile.setPrepaymentAmount(mWebService.getPrepaymentAmount());

					mIsAccountBalanceGetTaskCompleted = true;

					// This task's own flag was set just above, so only the other three are
					// checked.
					if (mIsPaymentAccountsGetTaskCompleted &&
							mIsPaymentConfigGetTaskCompleted &&
							mIsSupportedCardTypesTaskCompleted) { updatePaymentDetails(); }

					onGetAccountBalanceComplete(true);

					if (!isFinishing()) { invalidateOptionsMenu(); }
				}
			} catch (Exception ex) {
				Common.logException(ex);
				showFatalErrorMessage();
			}
		}

		@Override
		protected void onCancelled() {
			try {
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
					Common.getInvalidCertificateAlertDialog(PaymentMakeOneTimeActivity.this, () -> {
						mAccountBalanceGetTask = new AccountBalanceGetTask();
						mAccountBalanceGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}).show();
				} else {
					onGetAccountBalanceComplete(false);
					showFatalErrorMessage();
				}
			} catch (Exception ex) {
				Common.logException(ex);
			}
		}
	}

	private class PaymentFeeGetTask extends AsyncTask<Void, Void, Void> {
		private final PaymentFeeGetWs mWebService = new PaymentFeeGetWs();

		PaymentFeeGetTask() {
			super();
		}

		@Override
		protected void onPreExecute() {
			// Validation runs on the UI thread before the request. Any failed check shows a
			// dismissable snackbar and cancels the task, so the request is skipped and onCancelled
			// reports the fee as failed.
			final Snackbar snackbar = Snackbar.make(findViewById(R.id.activity_payment_make_one_time), "", Snackbar.LENGTH_INDEFINITE);
			snackbar.setAction(getString(android.R.string.ok), view -> snackbar.dismiss());

			// The checks run in order: the amount rules, then a positive payment or prepayment,
			// then a chosen account.
			String strMessage = validatePaymentAmount(mPaymentDetail.getPaymentAmount());
			if (strMessage != null && strMessage.length() > 0) {
				snackbar.setText(strMessage);
				snackbar.show();
				cancel(true);
			} else if (mPaymentDetail.getPaymentAmount() <= 0 && mPaymentDetail.getPrepaymentAmount() <= 0) {
				snackbar.setText(getString(R.string.payment_amount_invalid));
				snackbar.show();
				cancel(true);
			} else if (mPaymentDetail.getPaymentAccountId() == null || mPaymentDetail.getPaymentAccountId().length() == 0) {
				snackbar.setText(getString(R.string.payment_account_missing));
				snackbar.show();
				cancel(true);
			}

			mIsPaymentFeeGetTaskCompleted = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The detail is sent as it stands when the task runs, so the fee reflects the
				// account and amount selected at that moment.
				mWebService.setPaymentDetail(mPaymentDetail);
				mWebService.getPaymentFee(PaymentMakeOneTimeActivity.this);
			} catch (RentCafeResidentException e) {
				mWebService.setErrorMessage(e.getMessage());
				cancel(true);
			} catch (RentCafeCertificateException e) {
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			} catch (Exception e) {
				Common.logException(e);
				cancel(true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
					Common.timeoutLogout(PaymentMakeOneTimeActivity.this);
					onGetPaymentFeeComplete(false);
				} else if (!mWebService.getErrorMessage().isEmpty()) {
					onGetPaymentFeeComplete(false);
					// On a server error, the fee is reported as failed, the flag is reset and the
					// loading dialog is hidden before the message is shown.
					onTaskFailed();
					Common.createInformationDialog(PaymentMakeOneTimeActivity.this, "", mWebService.getErrorMessage());
				} else {
					// Under 3DS, a YPP_OB third-party account gets no fee here;
					// Payment3DSUpdateReceiptTask later stores the fee the server charged.
					final boolean noFeeInvalidAccountType = Common.getResidentProfile(PaymentMakeOneTimeActivity.this).is3DSPaymentSupported() &&
							mPaymentDetail.getSelectedThirdPartyAccount() != null &&
							mPaymentDetail.getSelectedThirdPartyAccount().getAccountType() == Common.PaymentThirdPartyType.YPP_OB;

					mIsPaymentFeeGetTaskCompleted = true;
					mPaymentDetail.setExtraFeeAmount(noFeeInvalidAccountType ? 0.00 : mWebService.getFeeAmount());
					mPaymentDetail.setExtraFeeDescription(mWebService.getFeeDescription());
					mPaymentDetail.setExtraFeeText(mWebService.getFeeText());
					mPaymentDetail.setIsPP2Fee(mWebService.isPP2Fee());
					mPaymentDetail.setTransactionDetails(mWebService.getTransactionDetails());

					// The fee narrative goes to the bottom bar now and is also kept as the
					// step-three text.
					mBottomMenuBar.setNarrativeText(Formatter.formatCustomNarrative(mWebService.getCustomNarrative()));
					mStepThreeNarrativeText = Formatter.formatCustomNarrative(mWebService.getCustomNarrative());

					onGetPaymentFeeComplete(true);
					invalidateOptionsMenu();
				}
			} catch (Exception ex) {
				Common.logException(ex);
				onTaskFailed();
			}
		}

		@Override
		protected void onCancelled() {
			try {
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
					Common.getInvalidCertificateAlertDialog(PaymentMakeOneTimeActivity.this, () -> {
						mFeeTask = new PaymentFeeGetTask();
						mFeeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}).show();
				} else {
					onGetPaymentFeeComplete(false);
					onTaskFailed();
				}
			} catch (Exception ex) {
				Common.logException(ex);
			}
		}

		private void onTaskFailed() {
			// Leaves the fee marked as not fetched, so makeOneTimePayment requests it again, and
			// hides the dialog shown by the didSelect methods.
			mIsPaymentFeeGetTaskCompleted = false;
			hideProgressDialog();
		}
	}

	/**
	 * Submits the payment. It is started with execute(), so it runs on the serial executor rather
	 * than the thread pool used by the initial loads.
	 */
	private class PaymentMakeOneTimeTask extends AsyncTask<Void, Void, Void> {
		private final PaymentMakeOneTimeWs mWebService = new PaymentMakeOneTimeWs();

		PaymentMakeOneTimeTask() {
			super();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				mWebService.setPaymentDetail(mPaymentDetail);
				mWebService.makeOneTimePayment(PaymentMakeOneTimeActivity.this);
			} catch (RentCafeResidentException e) {
				mWebService.setErrorMessage(e.getMessage());
				cancel(true);
			} catch (RentCafeCertificateException e) {
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			} catch (Exception e) {
				Common.logException(e);
				cancel(true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
					Common.timeoutLogout(PaymentMakeOneTimeActivity.this);
					onPaymentComplete(false);
				} else if (mWebService.getErrorMessage().length() == 0) {
					// Third-party payments are not finished by this call. The server returns
					// provider HTML, which is shown in the payment WebView; the outcome is then
					// read from redirects or a response page and posted back by
					// PaymentResponseThirdPartyPostTask.
					if (mPaymentDetail.getPaymentType() == Common.PaymentType.ThirdParty) {
						mPaymentDetail.setReceiptId(mWebService.getPaymentReceiptId());
						mPaymentDetail.setSoftDescriptor(mWebService.getSoftDescriptor());

						final WebView webView = findViewById(R.id.web_activity_payment_make_one_time_payment);
						if (webView != null) {
							webView.setVisibility(View.VISIBLE);


							CookieManager.getInstance().setAcceptCookie(true);
							CookieManager cookieManager = CookieManager.getInstance();
							if (cookieManager != null) { cookieManager.setAcceptThirdPartyCookies(webView, true); }
							webView.getSettings().setJavaScriptEnabled(true);
							webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
							webView.getSettings().setSupportMultipleWindows(true);
							webView.getSettings().setDomStorageEnabled(true);

							final PaymentResponseThirdPartyJavaScriptInterface jsInterface = new PaymentResponseThirdPartyJavaScriptInterface();

							webView.setWebChromeClient(new WebChromeClient() {
							});
							webView.setWebViewClient(new WebViewClient() {
								@Override
								public boolean shouldOverrideUrlLoading(WebView view, String url) {
									// Every navigation is loaded explicitly in this view. Status
									// URLs are matched by lowercase substring, their query
									// parameters (named differently per provider) are copied into
									// a PaymentResponseThirdParty and posted, and the view is
									// hidden. Other URLs return true after the manual load.
									view.loadUrl(url);

									if (url.toLowerCase().contains("paypalstatus") ||
											url.toLowerCase().contains("worldpaynotification") ||
											url.toLowerCase().contains("sagepaystatus") ||
											url.toLowerCase().contains("mpgsresquesthandler")) {
										Uri uri = Uri.parse(url);

										final PaymentResponseThirdParty paymentResponse;
										if (url.toLowerCase().contains("paypalstatus")) {
											paymentResponse = new PaymentResponseThirdParty();
											paymentResponse.setLogId(uri.getQueryParameter("cm"));
											paymentResponse.setProvider("PAYPAL");
											paymentResponse.setTransId(uri.getQueryParameter("tx"));
											paymentResponse.setTranStatus(uri.getQueryParameter("st"));
											paymentResponse.setCartId("0");
										} else if (url.toLowerCase().contains("worldpaynotification")) {
											paymentResponse = new PaymentResponseThirdParty();
											paymentResponse.setLogId(uri.getQueryParameter("logId"));
											paymentResponse.setProvider("WORLDPAY");
											paymentResponse.setTransId(uri.getQueryParameter("transId"));
											paymentResponse.setTranStatus(uri.getQueryParameter("transStatus"));
											paymentResponse.setCartId(uri.getQueryParameter("cartId"));
											paymentResponse.setFeeAmt(uri.getQueryParameter("feeamt"));
											paymentResponse.setTotAmt(uri.getQueryParameter("totamt"));
										} else if (url.toLowerCase().contains("sagepaystatus")) {
											paymentResponse = new PaymentResponseThirdParty();
											paymentResponse.setLogId(uri.getQueryParameter("logId"));
											paymentResponse.setProvider("SAGEPAY");
											paymentResponse.setTransId(uri.getQueryParameter("transId"));
											paymentResponse.setTranStatus(uri.getQueryParameter("transStatus"));
											paymentResponse.setCartId(uri.getQueryParameter("cartId"));
										} else if (url.toLowerCase().contains("mpgsresquesthandler")) {
											paymentResponse = new PaymentResponseThirdParty();
											paymentResponse.setLogId(uri.getQueryParameter("resultIndicator"));
											paymentResponse.setProvider("MPGS");
											paymentResponse.setTransId(uri.getQueryParameter("sessionversion"));
										} else { paymentResponse = null; }

										if (paymentResponse != null) {
											// Any earlier post is cancelled, so only the latest
											// status is reported.
											if (mPaymentResponseThirdPartyPostTask != null) { mPaymentResponseThirdPartyPostTask.cancel(true); }
											mPaymentResponseThirdPartyPostTask = new PaymentResponseThirdPartyPostTask(paymentResponse);
											mPaymentResponseThirdPartyPostTask.execute();
										}

										webView.setVisibility(View.GONE);
										return false;
									}

									return true;
								}

								@Override
								public void onPageFinished(WebView view, String url) {
									// One provider ends on a page whose hidden field holds the
									// result; a script reads it, and the value is passed on only
									// when it is not null. The other response page hides the back
									// button instead, and finish then reports success.
									if (url.toLowerCase().contains("ccavresponsehandler")) {
										webView.evaluateJavascript("document.getElementById('MobileCCAvResponseHandlerResponseMessage').value;", value -> {
											final String data = readJavaScriptString(value);
											if (data != null) { jsInterface.processResponse(data); }
										});
										if (webView != null) {
											webView.setVisibility(View.GONE);
										}
									} else if (url.toLowerCase().contains("idealmobilepostpaymentresponse.aspx")) {
										mHideBackButton = true;
										invalidateOptionsMenu();
									}
								}
							});

							// The service's response is URL-decoded, then Base64-encoded for
							// loadData.
							webView.loadData(android.util.Base64.encodeToString(java.net.URLDecoder.decode(mWebService.getThirdPartyPaymentResponse()).getBytes(), android.util.Base64.DEFAULT), "text/html; charset=UTF-8", "base64");
						}
					} else {
						// For direct payments, receipt, narrative, progress, autopay, agent and
						// due-day data are copied for the confirmation dialog.
						mPaymentDetail.setReceiptId(mWebService.getPaymentReceiptId());
						mPaymentDetail.setSoftDescriptor(mWebService.getSoftDescriptor());
						mPaymentDetail.setConfirmationCustomNarrative(mWebService.getCustomNarrative());
						mPaymentDetail.setInProgress(mWebService.isInProgress());
						mPaymentDetail.setHasAutopaySetup(mWebService.hasAutopaySetup());
						mPaymentDetail.setIsUsingPaymentAgent(mWebService.isUsingPaymentAgent());
						mPaymentDetail.setReferenceId(mWebService.getReferenceId());
						mPaymentDetail.setRentDueDay(mWebService.getRentDueDay());

						// A positive server total replaces the amount and zeroes the fee, because
						// the confirmation adds the two together. For example, an amount of 100
						// with a 2.50 fee and a server total of 103 shows 103 rather than 105.50.
						if (mWebService.getTotalPaymentAmount() > 0) {
							mPaymentDetail.setPaymentAmount(mWebService.getTotalPaymentAmount());
							mPaymentDetail.setExtraFeeAmount(0.00);
						}

						StringBuilder narrative = new StringBuilder();
						// For agent payments that have a reference id, a line built from the
						// stored username comes first in the narrative.
						if (mPaymentDetail.isUsingPaymentAgent() && mPaymentDetail.getReferenceId() != null && mPaymentDetail.getReferenceId().length() > 0) {
							String username = getSharedPreferences(getString(R.string.pref_key), MODE_PRIVATE).getString(getString(R.string.pref_key_username), "");
							narrative.append(Formatter.formatCustomNarrative(getString(R.string.payment_pay_payment_agent_email, username)));
						}
						narrative.append(Formatter.formatCustomNarrative(mWebService.getSoftDescriptor()));
						narrative.append(Formatter.formatCustomNarrative(mWebService.getCustomNarrative()));
						onPaymentComplete(true);
						showConfirmationWindow(true, narrative.toString());

						// Analytics are logged only if the task was not cancelled and the screen
						// is not closing.
						if (!isCancelled() && !isFinishing()) {
							Common.logAnalyticCustom(PaymentMakeOneTimeActivity.this, Common.AnalyticsEvent.PaymentOneTimeMade.name());
						}
					}
				} else {
					// A service error message recorded without an exception shows the failure
					// dialog.
					showConfirmationWindow(false, Formatter.formatCustomNarrative(mWebService.getErrorMessage()));
				}
			} catch (Exception ex) {
				Common.logException(ex);
				try {
					// An exception while handling the result is reported as a failed payment with
					// the generic text.
					onPaymentFailed(getString(R.string.err_msg_general_try_again));
				} catch (Exception ex1) {
					Common.logException(ex1);
				}
			}
		}

		@Override
		protected void onCancelled() {
			try {
				if (mWebService.getErrorMessage() != null && mWebService.getErrorMessage().length() > 0) {
					onPaymentFailed(mWebService.getErrorMessage());
				} else {
					onPaymentFailed(getString(R.string.err_msg_general_try_again));
				}
			} catch (Exception ex) {
				Common.logException(ex);
			}
		}

		/**
		 * Reports the payment as failed to the fragment, then shows the message unless the screen
		 * is finishing.
		 */
		private void onPaymentFailed(final String message) {
			try {
				onPaymentComplete(false);
				if (!isFinishing()) { Common.createInformationDialog(PaymentMakeOneTimeActivity.this, "", message); }
			} catch (Exception ex) {
				Common.logException(ex);
			}
		}
	}

	/**
	 * Called directly from the 3DS page's evaluateJavascript callback in show3dsWebView. Null or
	 * empty data is ignored; otherwise the data is stored as the processor response and a receipt
	 * update starts, replacing any that is running.
	 */
	private class PaymentResponseJavaScriptInterface {
		@JavascriptInterface
		public void processResponse(String data) {
			if (data != null && data.length() > 0) {
				mPaymentDetail3DS.setPpResponse(data);

				if (m3DSUpdateReceiptTask != null) { m3DSUpdateReceiptTask.cancel(true); }
				m3DSUpdateReceiptTask = new Payment3DSUpdateReceiptTask();
				m3DSUpdateReceiptTask.execute();
			}
		}
	}

	private class SupportedCardTypesTask extends AsyncTask<Void, Void, Void> {
		private final PaymentSupportedCardTypesGetWs mWebService = new PaymentSupportedCardTypesGetWs();

		SupportedCardTypesTask() {
			super();
		}

		@Override
		protected void onPreExecute() {
			// Cleared before the call, so canInitializeWalletPay and checkStartActivity wait for
			// this load.
			mIsSupportedCardTypesTaskCompleted = false;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			try {
				mWebService.getSupportedCardTypes(PaymentMakeOneTimeActivity.this);
			} catch (RentCafeResidentException e) {
				mWebService.setErrorMessage(e.getMessage());
				cancel(true);
			} catch (RentCafeCertificateException e) {
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			} catch (Exception e) {
				Common.logException(e);
				cancel(true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
					// A timeout reports through the config callback and logs out, without marking
					// this load complete.
					OnPaymentConfigComplete(false);
					Common.timeoutLogout(PaymentMakeOneTimeActivity.this);
				} else if (mWebService.getErrorMessage().length() > 0) {
					onFailed();
				} else {
					// Copies credit and debit support for each card network into the detail.
					mPaymentDetail.setIsVisaCreditSupported(mWebService.isVisaCreditSupported());
					mPaymentDetail.setIsVisaDebitSupported(mWebService.isVisaDebitSupported());
					mPaymentDetail.setIsMasterCardCreditSupported(mWebService.isMasterCardCreditSupported());
					mPaymentDetail.setIsMasterCardDebitSupported(mWebService.isMasterCardDebitSupported());
					mPaymentDetail.setIsAmexCreditSupported(mWebService.isAmexCreditSupported());
					mPaymentDetail.setIsAmexDebitSupported(mWebService.isAmexDebitSupported());
					mPaymentDetail.setIsDiscoverCreditSupported(mWebService.isDiscoverCreditSupported());
					mPaymentDetail.setIsDiscoverDebitSupported(mWebService.isDiscoverDebitSupported());
					mPaymentDetail.setIsDinerCreditSupported(mWebService.isDinerCreditSupported());
					mPaymentDetail.setIsDinerDebitSupported(mWebService.isDinerDebitSupported());
					mPaymentDetail.setIsJcbCreditSupported(mWebService.isJcbCreditSupported());
					mPaymentDetail.setIsJcbDebitSupported(mWebService.isJcbDebitSupported());
					mPaymentDetail.setIsUnionPayCreditSupported(mWebService.isUnionPayCreditSupported());
					mPaymentDetail.setIsUnionPayDebitSupported(mWebService.isUnionPayDebitSupported());
					mIsSupportedCardTypesTaskCompleted = true;

					if (mIsPaymentAccountsGetTaskCompleted &&
							mIsAccountBalanceGetTaskCompleted &&
							mIsPaymentConfigGetTaskCompleted &&
							mIsSupportedCardTypesTaskCompleted) { updatePaymentDetails(); }

					// Completion is reported through the config callback; there is no separate
					// card-type callback.
					OnPaymentConfigComplete(true);

					if (!isFinishing()) { invalidateOptionsMenu(); }
				}
			} catch (Exception ex) {
				Common.logException(ex);
				onFailed();
			}
		}

		@Override
		protected void onCancelled() {
			try {
				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
					Common.getInvalidCertificateAlertDialog(PaymentMakeOneTimeActivity.this, () -> {
						mSupportedCardTypesTask = new SupportedCardTypesTask();
						mSupportedCardTypesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}).show();
				} else { onFailed(); }
			} catch (Throwable th) {
				Common.logException(th);
				onFailed();
			}
		}

		/**
		 * A failure here is not fatal. Every card type is marked unsupported, the load still
		 * counts as complete so step one can appear, and config completion is reported as
		 * successful.
		 */
		private void onFailed() {
			mPaymentDetail.setIsVisaCreditSupported(false);
			mPaymentDetail.setIsVisaDebitSupported(false);
			mPaymentDetail.setIsMasterCardCreditSupported(false);
			mPaymentDetail.setIsMasterCardDebitSupported(false);
			mPaymentDetail.setIsAmexCreditSupported(false);
			mPaymentDetail.setIsAmexDebitSupported(false);
			mPaymentDetail.setIsDiscoverCreditSupported(false);
			mPaymentDetail.setIsDiscoverDebitSupported(false);
			mPaymentDetail.setIsDinerCreditSupported(false);
			mPaymentDetail.setIsDinerDebitSupported(false);
			mPaymentDetail.setIsJcbCreditSupported(false);
			mPaymentDetail.setIsJcbDebitSupported(false);
			mPaymentDetail.setIsUnionPayCreditSupported(false);
			mPaymentDetail.setIsUnionPayDebitSupported(false);
			mIsSupportedCardTypesTaskCompleted = true;

			if (mIsPaymentAccountsGetTaskCompleted &&
					mIsAccountBalanceGetTaskCompleted &&
					mIsPaymentConfigGetTaskCompleted &&
					mIsSupportedCardTypesTaskCompleted) { updatePaymentDetails(); }

			OnPaymentConfigComplete(true);

			if (!isFinishing()) { invalidateOptionsMenu(); }
		}
	}

	private class Payment3DSInitTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog mDialog;
		private final Payment3DSInitWs mWebService = new Payment3DSInitWs();

		Payment3DSInitTask() {
			super();
		}

		@Override
		protected void onPreExecute() {
			// Each 3DS or post task owns a non-cancellable progress dialog for the length of its
			// request.
			if (mDialog != null && mDialog.isShowing()) { mDialog.dismiss(); }
			mDialog = new ProgressDialog(PaymentMakeOneTimeActivity.this, R.style.RedesignBaseTheme_AlertDialog);
			mDialog.setMessage(getString(R.string.loading));
			mDialog.setCancelable(false);
			mDialog.show();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			try {
				// Sends the payment detail and the 3DS route flags set by init3DSPayment.
				mWebService.init3DSPayment(PaymentMakeOneTimeActivity.this, mPaymentDetail, mPaymentDetail3DS);
			} catch (RentCafeResidentException e) {
				// No message is kept for this exception, so onCancelled shows the generic
				// try-again text.
				cancel(true);
			} catch (RentCafeCertificateException e) {
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			} catch (Exception e) {
				Common.logException(e);
				cancel(true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// Hides the activity's loading dialog from account selection, then this task's own
				// dialog.
				hideProgressDialog();
				if (!isFinishing()) { mDialog.dismiss(); }

				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
					Common.timeoutLogout(PaymentMakeOneTimeActivity.this);
				} else if (mWebService.getErrorMessage().length() > 0) {
					showConfirmationWindow(false, mWebService.getErrorMessage());
				} else {
					// An empty cmpi response counts as failure. Otherwise the server's 3DS detail
					// replaces the local one and the page is shown.
					if (mWebService.get3DSPaymentDetail().getCmpiResponse() == null || mWebService.get3DSPaymentDetail().getCmpiResponse().length() == 0) {
						onPaymentFailed(getString(R.string.err_msg_general_try_again));
					} else {
						mPaymentDetail3DS = mWebService.get3DSPaymentDetail();
						show3dsWebView();
					}
				}
			} catch (Exception ex) {
				Common.logException(ex);
				showFatalErrorMessage();
			}
		}

		@Override
		protected void onCancelled() {
			try {
				if (!isFinishing() && mDialog != null && mDialog.isShowing()) { mDialog.dismiss(); }

				if (mWebService.getErrorMessage() != null && mWebService.getErrorMessage().length() > 0) {
					onPaymentFailed(mWebService.getErrorMessage());
				} else {
					onPaymentFailed(getString(R.string.err_msg_general_try_again));
				}
			} catch (Exception ex) {
				Common.logException(ex);
			}
		}

		/**
		 * Unlike the payment task's version, this only shows the message; no completion callback
		 * is sent.
		 */
		private void onPaymentFailed(final String message) {
			try {
				if (!isFinishing()) { Common.createInformationDialog(PaymentMakeOneTimeActivity.this, "", message); }
			} catch (Exception ex) {
				Common.logException(ex);
			}
		}
	}

	private class Payment3DSUpdateReceiptTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog mDialog;
		private final Payment3DSUpdateReceiptWs mWebService = new Payment3DSUpdateReceiptWs();

		Payment3DSUpdateReceiptTask() {
			super();
		}

		@Override
		protected void onPreExecute() {
			if (mDialog != null && mDialog.isShowing()) { mDialog.dismiss(); }
			mDialog = new ProgressDialog(PaymentMakeOneTimeActivity.this, R.style.RedesignBaseTheme_AlertDialog);
			mDialog.setMessage(getString(R.string.loading));
			mDialog.setCancelable(false);
			mDialog.show();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			try {
				// Sends the payment detail together with the processor response stored by
				// processResponse.
				mWebService.updateReceipt(PaymentMakeOneTimeActivity.this, mPaymentDetail, mPaymentDetail3DS);
			} catch (RentCafeResidentException e) {
				cancel(true);
			} catch (RentCafeCertificateException e) {
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			} catch (Exception e) {
				Common.logException(e);
				cancel(true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				if (!isFinishing()) { mDialog.dismiss(); }

				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
					Common.timeoutLogout(PaymentMakeOneTimeActivity.this);
				} else if (mWebService.getErrorMessage().length() > 0) {
					onPaymentComplete(false);
					showConfirmationWindow(false, mWebService.getErrorMessage());
				} else {
					// Copies the receipt data. For YPP_OB under 3DS, the fee the fee task zeroed
					// is replaced with the server's fee.
					mPaymentDetail.setInProgress(mWebService.isInProgress());
					mPaymentDetail.setReceiptId(mWebService.getPaymentReceiptId());
					mPaymentDetail.setSoftDescriptor(mWebService.getSoftDescription());
					mPaymentDetail.setConfirmationCustomNarrative(mWebService.getCustomNarrative());

					if (Common.getResidentProfile(PaymentMakeOneTimeActivity.this).is3DSPaymentSupported() &&
							mPaymentDetail.getSelectedThirdPartyAccount() != null &&
							mPaymentDetail.getSelectedThirdPartyAccount().getAccountType() == Common.PaymentThirdPartyType.YPP_OB) {
						mPaymentDetail.setExtraFeeAmount(mWebService.getServiceFee());
					}

					// On success, the message is a thank-you line when the payment is still in
					// progress, otherwise the soft descriptor followed by the narrative.
					if (!isCancelled()) {
						onPaymentComplete(true);
						final String text = mPaymentDetail.isInProgress() ? getString(R.string.thank_you) : Formatter.formatCustomNarrative(mWebService.getSoftDescription()) + Formatter.formatCustomNarrative(mWebService.getCustomNarrative());
						showConfirmationWindow(true, text);
					} else {
						onPaymentComplete(false);
						showConfirmationWindow(false, mWebService.getErrorMessage());
					}

					if (!isCancelled()) {
						Common.logAnalyticCustom(PaymentMakeOneTimeActivity.this, Common.AnalyticsEvent.PaymentOneTimeMade.name());
					}
				}
			} catch (Exception ex) {
				Common.logException(ex);
				showFatalErrorMessage();
			}
		}

		@Override
		protected void onCancelled() {
			try {
				if (!isFinishing() && mDialog != null && mDialog.isShowing()) { mDialog.dismiss(); }

				if (mWebService.getErrorMessage() != null && mWebService.getErrorMessage().length() > 0) {
					onPaymentFailed(mWebService.getErrorMessage());
				} else {
					onPaymentFailed(getString(R.string.err_msg_general_try_again));
				}
			} catch (Exception ex) {
				Common.logException(ex);
			}
		}

		private void onPaymentFailed(final String message) {
			try {
				if (!isFinishing()) { Common.createInformationDialog(PaymentMakeOneTimeActivity.this, "", message); }
			} catch (Exception ex) {
				Common.logException(ex);
			}
		}
	}

	private class PaymentResponseThirdPartyPostTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog mDialog;
		private final PaymentResponseThirdPartyPostWs mWebService = new PaymentResponseThirdPartyPostWs();
		/**
		 * The provider outcome collected from the WebView, fixed when the task is built.
		 */
		private final PaymentResponseThirdParty mPaymentResponse;

		PaymentResponseThirdPartyPostTask(final PaymentResponseThirdParty response) {
			super();
			this.mPaymentResponse = response;
		}

		@Override
		protected void onPreExecute() {
			if (mDialog != null && mDialog.isShowing()) { mDialog.dismiss(); }
			mDialog = new ProgressDialog(PaymentMakeOneTimeActivity.this, R.style.RedesignBaseTheme_AlertDialog);
			mDialog.setMessage(getString(R.string.loading));
			mDialog.setCancelable(false);
			mDialog.show();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			try {
				mWebService.setPaymentDetail(mPaymentDetail);
				mWebService.setThirdPartyPaymentResponse(mPaymentResponse);
				// Sends the detail and the provider outcome; the server answers with receipt data.
				mWebService.setThirdPartyResponse(PaymentMakeOneTimeActivity.this);
			} catch (RentCafeResidentException e) {
				cancel(true);
			} catch (RentCafeCertificateException e) {
				mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			} catch (Exception e) {
				Common.logException(e);
				cancel(true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				if (!isFinishing()) { mDialog.dismiss(); }

				if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
					Common.timeoutLogout(PaymentMakeOneTimeActivity.this);
				} else if (mWebService.getErrorMessage().length() > 0) {
					onPaymentFailed(mWebService.getErrorMessage());
				} else {
					// The receipt data feeds the success confirmation dialog below.
					mPaymentDetail.setReceiptId(mWebService.getReceiptId());
					mPaymentDetail.setSoftDescriptor(mWebService.getSoftDescriptor());
					mPaymentDetail.setConfirmationCustomNarrative(mWebService.getCustomNarrative());

					if (!isCancelled()) {
						onPaymentComplete(true);
						showConfirmationWindow(true, Formatter.formatCustomNarrative(mWebService.getSoftDescriptor()) + Formatter.formatCustomNarrative(mWebService.getCustomNarrative()));
					} else {
						onPaymentComplete(false);
						showConfirmationWindow(false, mWebService.getErrorMessage());
					}

					if (!isCancelled()) {
						Common.logAnalyticCustom(PaymentMakeOneTimeActivity.this, Common.AnalyticsEvent.PaymentOneTimeMade.name());
					}
				}
			} catch (Exception ex) {
				Common.logException(ex);
				showFatalErrorMessage();
			}
		}

		@Override
		protected void onCancelled() {
			try {
				if (!isFinishing() && mDialog != null && mDialog.isShowing()) { mDialog.dismiss(); }

				if (mWebService.getErrorMessage() != null && mWebService.getErrorMessage().length() > 0) {
					onPaymentFailed(mWebService.getErrorMessage());
				} else {
					onPaymentFailed(getString(R.string.err_msg_general_try_again));
				}
			} catch (Exception ex) {
				Common.logException(ex);
			}
		}

		private void onPaymentFailed(final String message) {
			try {
				if (!isFinishing()) { Common.createInformationDialog(PaymentMakeOneTimeActivity.this, "", message); }
			} catch (Exception ex) {
				Common.logException(ex);
			}
		}
	}

	private class PaymentResponseThirdPartyJavaScriptInterface {
		@JavascriptInterface
		public void processResponse(String data) {
			// Wraps the page value as the transaction status, under a fixed provider tag with
			// empty ids.
			final PaymentResponseThirdParty response = new PaymentResponseThirdParty();
			response.setLogId("");
			response.setProvider("CCAVENUE");
			response.setTransId("");
			response.setTranStatus(data);
			response.setCartId("");

			// Whichever thread calls in, the task is created and started on the UI thread,
			// replacing any post that is running.
			PaymentMakeOneTimeActivity.this.runOnUiThread(() -> {
				if (mPaymentResponseThirdPartyPostTask != null) { mPaymentResponseThirdPartyPostTask.cancel(true); }
				mPaymentResponseThirdPartyPostTask = new PaymentResponseThirdPartyPostTask(response);
				mPaymentResponseThirdPartyPostTask.execute();
			});
		}
	}
}
