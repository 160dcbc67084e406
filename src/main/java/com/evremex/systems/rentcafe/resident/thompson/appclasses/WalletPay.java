/*
 * Runs a Masterpass wallet payment for a payment screen. It checks eligibility and initializes the
 * Mastercard commerce web SDK. When the SDK's checkout button asks for a request, it runs an init
 * web service and then a config web service, and only then hands the SDK a CheckoutRequest. After
 * checkout it posts the tokens to a payment processor page in a WebView; a JavaScript bridge reads
 * the processor response from the postback page, and a receipt-update web service fills in the
 * payment detail. The host owns the PaymentDetail and hears every outcome through
 * WalletPayCallback. Shared state is the WalletPayInfo, the stored SDK request listener and one
 * ProgressDialog that the tasks reuse.
 */
package com.evremex.systems.rentcafe.resident.thompson.appclasses;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.material.snackbar.Snackbar;
import com.mastercard.commerce.CardType;
import com.mastercard.commerce.CheckoutButton;
import com.mastercard.commerce.CheckoutCallback;
import com.mastercard.commerce.CheckoutRequest;
import com.mastercard.commerce.CommerceConfig;
import com.mastercard.commerce.CommerceWebSdk;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.PaymentDetail;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.classes.WalletPayInfo;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentWalletPayCancelWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentWalletPayConfigGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentWalletPayInitWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentWalletPayRedirectWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentWalletPayUpdateReceiptWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.WebServiceUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The suppressions cover enabling JavaScript and adding the bridge in
 * onMasterpassCheckoutComplete. Implementing CheckoutCallback lets the SDK checkout button,
 * obtained through getMasterpassButton, call getCheckoutRequest.
 */
@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
public class WalletPay implements CheckoutCallback {

	// Each task field holds the latest instance of its task, so starting a new one can cancel the
	// previous one. The init and config tasks also compare against these fields in onCancelled, so
	// a superseded instance stays silent.
	private WalletPayUpdateReceiptTask mWalletPayUpdateReceiptTask;
	private WalletPayCancelTask mWalletPayCancelTask;
	private WalletPayRedirectTask mWalletPayRedirectTask;
	private WalletPayGetConfigTask mWalletPayGetConfigTask;
	private WalletPayInitTask mWalletPayInitTask;
	// The host owns the PaymentDetail. Reads and writes go through the getPaymentDetail and
	// setPaymentDetail wrappers below, which stop contacting the host once the activity is
	// finishing.
	private final WalletPayCallback mCallback;
	private final Activity mActivity;
	// A single dialog is shared by the tasks that use it. Each of them dismisses it and then shows
	// it again with a loading message, so only this one dialog is up at a time; onPageFinished
	// also dismisses it.
	private ProgressDialog mProgressDialog;
	// Shared by every task and by the WebView flow. initWalletPay and the init and config tasks
	// replace it wholesale, so code must not keep a reference to an older instance.
	private WalletPayInfo mWalletPayInfo = new WalletPayInfo();
	// Set true only in the SDK "already initialized" branch of initWalletPay. Once true, later
	// calls skip the eligibility checks and SDK setup but still reset mWalletPayInfo.
	private boolean mIsWalletPayInitialized = false;
	// Saved by getCheckoutRequest and read only by WalletPayGetConfigTask. That task gives it the
	// finished CheckoutRequest after both web services succeed.
	private CheckoutCallback.CheckoutRequestListener mMasterpassCheckoutRequestListener;

	/**
	 * References to the calling class and calling activity
	 * @param activity Calling activity
	 * @param caller Calling class
	 */
	public WalletPay(Activity activity, WalletPayCallback caller) {

		this.mActivity = activity;
		this.mCallback = caller;
		this.mProgressDialog = new ProgressDialog(this.mActivity, R.style.RedesignBaseTheme_AlertDialog);

	}

	private PaymentDetail getPaymentDetail() {

		PaymentDetail paymentDetail = null;
		// This never returns null. While the activity is finishing the host is not asked, and
		// otherwise a null from the host is replaced, so callers can use the result without null
		// checks.
		if (!mActivity.isFinishing()) {
			paymentDetail = mCallback.getPaymentDetail();
		}

		//make sure we always have a valid payment detail class to pass to the web services
		if (paymentDetail == null) {
			paymentDetail = new PaymentDetail();
		}

		return paymentDetail;

	}
	private void setPaymentDetail(PaymentDetail paymentDetail) {
		// Writes are dropped while the activity is finishing, so a task that completes after the
		// screen closes does not push data into the host.
		if (!this.mActivity.isFinishing()) {
			this.mCallback.setPaymentDetail(paymentDetail);
		}
	}

	/**
	 * Initializes a wallet payment (Masterpass) after reviewing they are eligible to use it
	 * @param walletPayType The type of wallet pay
	 */
	public void initWalletPay(Common.WalletPayType walletPayType) {

		try {
			// Every call starts with fresh info, even when the SDK is already set up. The new
			// wallet pay type is kept, and tokens from an earlier attempt are discarded.
			this.mWalletPayInfo = new WalletPayInfo();
			this.mWalletPayInfo.setWalletPayType(walletPayType);

			if (!this.mIsWalletPayInitialized) {

				ResidentProfile residentProfile = Common.getResidentProfile(this.mActivity);
				PaymentDetail paymentDetail = getPaymentDetail();
				// True when at least one credit brand is supported. For example, only Discover
				// supported gives true; no brand supported gives false, and the button is never
				// shown.
				boolean creditAccepted = false;
				if (paymentDetail != null && (paymentDetail.isVisaCreditSupported() ||
						paymentDetail.isMasterCardCreditSupported() || paymentDetail.isAmexCreditSupported() ||
						paymentDetail.isDiscoverCreditSupported() || paymentDetail.isDinerCreditSupported() ||
						paymentDetail.isJcbCreditSupported() || paymentDetail.isUnionPayCreditSupported())) {
					creditAccepted = true;
				}

				// Every condition must hold: Masterpass type, a live activity, Masterpass enabled
				// with a non-empty checkout id, the US server country, one-time credit or debit
				// card payments enabled, both profile version checks, and at least one accepted
				// credit brand. If any condition fails, nothing is initialized and
				// showMasterpassButton is not called.
				if (this.mWalletPayInfo.getWalletPayType() == Common.WalletPayType.Masterpass && this.mActivity != null &&
						!this.mActivity.isFinishing() && paymentDetail != null && paymentDetail.isMasterpassEnabled() && paymentDetail.getMasterpassCheckoutId() != null && paymentDetail.getMasterpassCheckoutId().length() > 0 &&
						Common.getCountry(this.mActivity) == Common.WebServiceServerCountry.US && (residentProfile.isOneTimeCreditCardEnabled() || residentProfile.isOneTimeDebitCardEnabled()) && residentProfile.getVoyagerConnectVersion() >= 11.2 &&
						residentProfile.getVoyagerVersion() != null && residentProfile.getVoyagerVersion().contains("70") && creditAccepted) {

					// Each supported brand maps to an SDK CardType. For example, Visa and Amex
					// supported gives {VISA, AMEX}.
					Set<CardType> acceptedCards = new HashSet<>();

					if (paymentDetail.isVisaCreditSupported()) {
						acceptedCards.add(CardType.VISA);
					}
					if (paymentDetail.isMasterCardCreditSupported()) {
						acceptedCards.add(CardType.MASTER);
					}
					if (paymentDetail.isAmexCreditSupported()) {
						acceptedCards.add(CardType.AMEX);
					}
					if (paymentDetail.isDiscoverCreditSupported()) {
						acceptedCards.add(CardType.DISCOVER);
					}
					if (paymentDetail.isDinerCreditSupported()) {
						acceptedCards.add(CardType.DINERS);
					}
					if (paymentDetail.isJcbCreditSupported()) {
						acceptedCards.add(CardType.JCB);
					}
					if (paymentDetail.isUnionPayCreditSupported()) {
						//UnionPay is not added to the accepted card set
					}

					// The config uses the US locale, the checkout id and the sandbox or production
					// checkout url that getMasterpassCheckoutUrl picks from the server urls.
					CommerceConfig config = new CommerceConfig(Locale.US, getPaymentDetail().getMasterpassCheckoutId(), getMasterpassCheckoutUrl(this.mActivity),
							acceptedCards);

					try {
						// A successful initialize shows the button but leaves
						// mIsWalletPayInitialized false. A later call therefore runs the checks
						// and initialize again, and the SDK's IllegalStateException is handled
						// below.
						CommerceWebSdk.getInstance().initialize(this.mActivity, config);
						this.mCallback.showMasterpassButton();
					}
					catch (IllegalStateException e) {
						// An "already" message from the SDK means an earlier setup is still in
						// place, so the button is shown and the flag is set. Any other
						// IllegalStateException is swallowed, and no button appears.
						if (e != null && e.getMessage() != null && e.getMessage().contains("SDK is already")) {
							this.mCallback.showMasterpassButton();
							this.mIsWalletPayInitialized = true;
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					catch (Throwable e) {
						e.printStackTrace();
					}


				}
			}
		}
		catch (Exception e) {
			// The outer catches mean this method never throws to the host; a failure only leaves
			// the button hidden.
			e.printStackTrace();
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels the current wallet pay through the web service
	 */
	public void cancelWalletPay() {

		// While the activity is finishing, no cancel web service call is made and no callback
		// follows.
		if (!this.mActivity.isFinishing()) {

			// A cancelled earlier instance goes to its onCancelled. There, while the activity is
			// live, it reports a general error to the host.
			if (this.mWalletPayCancelTask != null) {
				this.mWalletPayCancelTask.cancel(true);
			}

			// The payment detail is read now, on the UI thread, and the task keeps that object for
			// its whole run.
			this.mWalletPayCancelTask = this.new WalletPayCancelTask(getPaymentDetail());
			this.mWalletPayCancelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}

	}

	public CheckoutButton getMasterpassButton() {

		// Passing this makes WalletPay the button's CheckoutCallback, so the SDK calls
		// getCheckoutRequest on it.
		CheckoutButton button = CommerceWebSdk.getInstance().getCheckoutButton(this);
		return button;

	}

	// The request is not produced here. It is set later and asynchronously by
	// WalletPayGetConfigTask, after the init and config web services finish. If validation fails
	// or the host refuses, the listener is stored but never receives a request.
	@Override
	public void getCheckoutRequest(CheckoutCallback.CheckoutRequestListener listener) {

		this.mMasterpassCheckoutRequestListener = listener;

		//the wallet pay init web service is called first

		PaymentDetail paymentDetail = getPaymentDetail();
		// Marks the payment as Masterpass and clears the fee fields. The fee later worked out by
		// the config task, or by the bridge's service-fee parsing, then starts from zero.
		paymentDetail.setPaymentType(Common.PaymentType.Masterpass);

		//reset any previous extra fee info
		paymentDetail.setExtraFeeAmount(0);
		paymentDetail.setExtraFeeDescription("");
		paymentDetail.setExtraFeeText("");

		// The host returns null or an empty string for a valid amount, and otherwise the message
		// to show.
		String errorMessage = this.mCallback.validatePaymentAmount(paymentDetail.getPaymentAmount());

		if (errorMessage != null && errorMessage.length() > 0) {
			//show failure message
			Snackbar s = Snackbar.make(this.mActivity.findViewById(R.id.activity_payment_make_one_time_container), errorMessage, Snackbar.LENGTH_INDEFINITE);
			s.setAction(this.mActivity.getString(android.R.string.ok), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					s.dismiss();
				}
			});
			s.show();
		}
		else {

			// A false from the host stops the flow silently: no message is shown and no task
			// starts.
			if (!this.mCallback.canInitializeWalletPay()) {
				return;
			}

			//save the updated payment detail to the attached class
			paymentDetail = this.mCallback.configurePaymentAmountDistribution(paymentDetail);
			setPaymentDetail(paymentDetail);

			// The old init task's onCancelled runs later on the UI thread. By then
			// mWalletPayInitTask points to the new task, so the old one returns without reporting.
			if (this.mWalletPayInitTask != null) {
				this.mWalletPayInitTask.cancel(true);
			}

			this.mWalletPayInitTask = this.new WalletPayInitTask();
			this.mWalletPayInitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

	}


	/**
	 * Called when the Masterpass SDK checkout succeeds; posts the tokens to the payment processor in the web view
	 * @param transactionId Masterpass transaction id
	 */
	public void onMasterpassCheckoutComplete(String transactionId) {

		// The host is told first; then the tokens are added and the WebView is prepared. If the
		// host returns no WebView, nothing is posted and no further callback follows from here.
		this.mCallback.onMasterpassSdkCheckoutSucceeded();

		// These keys join the tokens filled in by the init and config web services. Only the names
		// matched in the loop below are posted, so CartId is kept in the info but left out of the
		// post. TransactionID matches "TransactionId" there because the comparison ignores case.
		this.mWalletPayInfo.getTokenList().put("TransactionID", transactionId);
		this.mWalletPayInfo.getTokenList().put("CartId", this.mWalletPayInfo.getMasterpassCartId());

		WebView v = this.mCallback.initializeMasterpassPpCheckout();

		if (v != null) {

			v.setVisibility(WebView.VISIBLE);

			// Cookies, including third-party ones for this WebView, are accepted, so cookies from
			// pages on other sites during the processor flow are kept.
			CookieManager.getInstance().setAcceptCookie(true);
			CookieManager cookieManager = CookieManager.getInstance();
			if (cookieManager != null) {
				cookieManager.setAcceptThirdPartyCookies(v, true);
			}


			// Clearing the cache and history stops the new session from reusing, or navigating
			// back to, pages from an earlier attempt.
			v.clearCache(true);
			v.clearHistory();

			// JavaScript is needed for the postback read and the bridge. Automatic window opening
			// and multiple windows let processor pages open pop-ups, while universal access from
			// file urls stays off.
			v.getSettings().setJavaScriptEnabled(true);
			v.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			v.getSettings().setDomStorageEnabled(true);
			v.getSettings().setDatabaseEnabled(true);
			v.getSettings().setPluginState(WebSettings.PluginState.ON);
			v.getSettings().setSupportMultipleWindows(true);
			v.getSettings().setAllowUniversalAccessFromFileURLs(false);


			// Wide pages are fitted to the screen, and pinch zoom works without on-screen zoom
			// controls.
			v.getSettings().setLoadWithOverviewMode(true);
			v.getSettings().setUseWideViewPort(true);
			v.getSettings().setBuiltInZoomControls(true);
			v.getSettings().setDisplayZoomControls(false);
			v.getSettings().setSupportZoom(true);
			v.getSettings().setDefaultTextEncodingName("utf-8");
			v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

			//add a javascript interface to capture a HTML5 postback
			v.addJavascriptInterface(this.new PaymentResponseWalletPayJavaScriptInterface(v), "paymentResponse");

			v.setWebChromeClient(new WebChromeClient());

			//watch page loads for the postback page
			v.setWebViewClient(new WebViewClient() {

				// This flag belongs to this client instance and becomes true once any page whose
				// url contains the Masterpass host has finished loading.
				boolean hasHitMasterpassSite = false;

				@Override
				public void onPageFinished(WebView view, String url) {

					try {

						// Every finished page dismisses the shared dialog, including one left
						// showing by a task before the post.
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}

						//make sure the view is still in context before interacting with it
						if (mActivity != null && !mActivity.isFinishing() && url != null && url.length() > 0) {

							// For example, a Masterpass page finishes and sets the flag; when the
							// next processor page finishes, the history is cleared, so back cannot
							// return to the Masterpass page.
							if (url.toLowerCase(Locale.US).contains("masterpass.com")) {
								this.hasHitMasterpassSite = true;
							}
							else if (this.hasHitMasterpassSite) {
								//we are leaving masterpass.com - clear the webview history so that they can't hit the back button and get back to that page
								view.clearHistory();
							}

							// Here the postback page is found by substring over the whole url. The
							// script reads the hidden field by its element id and passes its value
							// to processResponse, which checks the path again with isPostbackPage.
							if (url.toLowerCase().contains("mobileresidentcashmanagementpostback.aspx")) {
								v.loadUrl("javascript:window.paymentResponse.processResponse(" + "document.getElementById('MobileResidentCashManagementResponseMessage').value" + ");");
							}

						}

					}
					catch (Exception e) {
						Common.logException(e);
					}

				}

			});

			//post all the tokens to the payment processor url
			List<WebServiceUtil.NameValuePair> postParams = new ArrayList<WebServiceUtil.NameValuePair>();

			// Three fixed fields always lead the body, ahead of the tokens.
			postParams.add(new WebServiceUtil.NameValuePair("PAYMENT_TYPE_FORCE", "MASTERPASSPAYMENT"));
			postParams.add(new WebServiceUtil.NameValuePair("Platform", "android"));
			postParams.add(new WebServiceUtil.NameValuePair("AppName", Common.getMasterpassAppName(mActivity)));

			//get token list and loop through adding it to the postParams
			for (String key : this.mWalletPayInfo.getTokenList().keySet()) {

				if (key == null || key.length() <= 0) {
					continue;
				}

				String tokenValue = this.mWalletPayInfo.getTokenList().get(key);

				if (tokenValue != null && tokenValue.length() > 0) {

					if (key.equalsIgnoreCase("CompanyCode") || key.equalsIgnoreCase("KeyVersion") || key.equalsIgnoreCase("RequestToken"))   {

						postParams.add(new WebServiceUtil.NameValuePair(key, tokenValue));
					}

					if (key.equalsIgnoreCase("CARD_INFO_KEY") || key.equalsIgnoreCase("CARD_INFO_KEY_VERSION")) {

						postParams.add(new WebServiceUtil.NameValuePair(key, tokenValue));
					}

					//pass the Masterpass transaction id
					if (key.equalsIgnoreCase("TransactionId")) {

						postParams.add(new WebServiceUtil.NameValuePair(key, tokenValue));
					}

				}

			}

			// Builds a form-encoded body: names are added as they are, values are UTF-8 encoded,
			// and pairs are joined with "&". For example:
			// PAYMENT_TYPE_FORCE=MASTERPASSPAYMENT&Platform=android&AppName=…, where a space in a
			// value becomes "+".
			StringBuilder entityString = new StringBuilder();
			for (WebServiceUtil.NameValuePair nvp : postParams) {
				try {
					entityString.append((entityString.length() > 0) ? "&" : "");
					entityString.append(nvp.getName()).append("=").append(URLEncoder.encode(nvp.getValue(), "UTF-8"));
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}

			//hit the payment processor url to start the Masterpass process
			v.postUrl(this.mWalletPayInfo.getPaymentProcessorUrl(), entityString.toString().getBytes());

		}


	}

	/**
	 * Called when the Masterpass SDK checkout fails
	 */
	public void onMasterpassCheckoutFailed() {
		// A failed SDK checkout takes the same cancel web service path. The host then hears
		// through onMasterpassCancelled or onMasterpassErrorOccurred.
		cancelWalletPay();
	}

	/**
	 * RENTCAFE when the US url is a rentcafe.co or www.securecafe.co url, otherwise YARDIWALLET
	 */
	public static String getWalletPayAppName(Context ctx) {
		// Matching is by substring on the lowercased US url, so any longer host that contains
		// either fragment also matches. The assignment inside the if only repeats the default.
		String appName = "YARDIWALLET";
		if (!WebServiceUtil.getUSUrl(ctx).toLowerCase().contains("rentcafe.co")
				&& !WebServiceUtil.getUSUrl(ctx).toLowerCase().contains("www.securecafe.co")) {
			appName = "YARDIWALLET";
		}
		else {
			appName = "RENTCAFE";
		}
		return appName;
	}

	private static String getMasterpassCheckoutUrl(Context ctx) {
		// Sandbox is the default. The production url is used when the UK url contains its host
		// fragment, which is checked first, or when the US url contains the other fragment; ctx is
		// needed only for the US lookup.
		String checkoutUrl = "https://sandbox.src.mastercard.com/srci/";

		if (WebServiceUtil.getUKUrl().toLowerCase().contains("rentcafe.co.uk")) {

			checkoutUrl = "https://src.mastercard.com/srci/";

		}
		else if (WebServiceUtil.getUSUrl(ctx).toLowerCase().contains("securecafe.com")) {

			checkoutUrl = "https://src.mastercard.com/srci/";

		}

		return checkoutUrl;
	}

	private static boolean isPostbackPage(String url) {
		if (url == null) {
			return false;
		}
		// Only the path is tested, so the page name appearing in a query string or host does not
		// count. A null url or null path gives false.
		String path = Uri.parse(url).getPath();
		return path != null && path.toLowerCase(Locale.US).contains("mobileresidentcashmanagementpostback.aspx");
	}

	private class PaymentResponseWalletPayJavaScriptInterface {

		/**
		 * The WebView is kept so its current url can be read when a response arrives.
		 */
		private final WebView mWebView;

		PaymentResponseWalletPayJavaScriptInterface(WebView webView) {
			this.mWebView = webView;
		}

		/**
		 * JavascriptInterface methods run on a WebView background thread. The work therefore moves
		 * to the UI thread, where WebView.getUrl, the host callbacks and starting the AsyncTask
		 * must run.
		 */
		@JavascriptInterface
		public void processResponse(final String tempResponse) {

			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					//only the postback page may report the payment processor response
					if (!isPostbackPage(mWebView.getUrl())) {
						return;
					}

					// The raw response is stored first; the isPP2 branch below may replace it with
					// a version that has the fee removed.
					mWalletPayInfo.setPpResponse(tempResponse);

					// The host hears that the payment completed before the cancel or receipt
					// decision, so this callback also fires for a cancelled response.
					mCallback.onMasterpassPaymentCompleted();

					String response = tempResponse;

					String decodedResponse = response;
					try {
						// The decoded copy is used only for inspection. If decoding fails,
						// decodedResponse stays equal to the raw response.
						decodedResponse = URLDecoder.decode(response, "UTF-8");
					}
					catch (UnsupportedEncodingException e) {

					}

					// A cancelled status, matched without regard to case, leads to the cancel web
					// service instead of a receipt update.
					if (response != null && decodedResponse.toLowerCase(Locale.US).contains("<status>cancelled</status>")) {
						cancelWalletPay();
					}
					else {

						//PP2 service fee parsing - need to pull out the service fee and keep it separate
						double serviceFee = 0.0;
						if (Common.getResidentProfile(mActivity).isPP2()) {

							if (response != null && decodedResponse.contains("<ServiceFee>")) {

								// 12 and 13 are the lengths of the opening and closing tags. For
								// example, "<a>1</a><ServiceFee>3.25</ServiceFee><b>2</b>" gives
								// startInd 8 and endInd 24, so the value is substring(20, 24) =
								// "3.25".
								int startInd = decodedResponse.indexOf("<ServiceFee>");
								int endInd = decodedResponse.indexOf("</ServiceFee>");

								//get the fee amount
								String serviceFeeStr = "";
								if (startInd >= 0 && startInd < decodedResponse.length() && endInd >= 0 && endInd < decodedResponse.length()) {
									serviceFeeStr = decodedResponse.substring(startInd + 12, endInd);
								}

								//remove the extra field in the XML and update the PP response string for the processor
								decodedResponse = decodedResponse.substring(0, startInd) + decodedResponse.substring(endInd + 13, decodedResponse.length());

								//save the modified string
								try {
									response = URLEncoder.encode(decodedResponse, "UTF-8");
								}
								catch (UnsupportedEncodingException e) {

								}
								mWalletPayInfo.setPpResponse(response);

								if (serviceFeeStr != null && serviceFeeStr.length() > 0) {
									try {
										// An unparseable fee falls back to 0, so the extra fee is
										// cleared rather than left stale.
										serviceFee = Double.parseDouble(serviceFeeStr);
									}
									catch (Throwable e) {
										e.printStackTrace();
										serviceFee = 0.0;
									}
								}
							}

							// For isPP2 the fee is saved into the host's detail before the receipt
							// task below reads it.
							PaymentDetail paymentDetail = getPaymentDetail();
							paymentDetail.setExtraFeeAmount(serviceFee);
							setPaymentDetail(paymentDetail);
						}

						//update the receipt with the payment processor response
						if (mWalletPayUpdateReceiptTask != null) {
							mWalletPayUpdateReceiptTask.cancel(true);
						}

						PaymentDetail paymentDetail = getPaymentDetail();
						mWalletPayUpdateReceiptTask = new WalletPayUpdateReceiptTask(paymentDetail);
						mWalletPayUpdateReceiptTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}

				}

			});

		}

	}

	// *************************************************************************
	// ********************** START OF ASYNCTASKS ******************************
	// *************************************************************************

	/**
	 * Cancels the current wallet pay through the web service
	 */
	private class WalletPayCancelTask extends AsyncTask<Void, Void, Void> {

		private final PaymentDetail mPaymentDetail;
		private final PaymentWalletPayCancelWs mWebService;

		WalletPayCancelTask(PaymentDetail paymentDetail) {
			this.mWebService = new PaymentWalletPayCancelWs();
			this.mPaymentDetail = paymentDetail;
		}

		@Override
		protected void onPreExecute() {

			// The shared dialog is shown with a loading message and cannot be cancelled, so the
			// user cannot dismiss it while the call runs.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mProgressDialog.setMessage(mActivity.getString(R.string.loading));
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();

		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				this.mWebService.cancelWalletPay(mActivity, this.mPaymentDetail, mWalletPayInfo);
			}
			catch (RentCafeResidentException e) {
				this.mWebService.setErrorMessage(e.getMessage());
				cancel(true);
			}
			catch (RentCafeCertificateException e) {
				this.mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			}
			catch (Exception e) {
				Common.logException(e);
				cancel(true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			try {
				if (!mActivity.isFinishing() && mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				// A timeout logs the user out, and no Masterpass callback follows.
				if (this.mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
					Common.timeoutLogout(mActivity);
				}
				else {

					// An error the web service recorded without throwing is rethrown, so the catch
					// below passes its text to the host.
					if (this.mWebService.getErrorMessage().length() > 0) {
						throw new RentCafeResidentException(this.mWebService.getErrorMessage());
					}

					// On success the detail is marked cancelled and saved before the host is told.
					this.mPaymentDetail.setIsCancelled(true);
					setPaymentDetail(this.mPaymentDetail);
					mCallback.onMasterpassCancelled();

				}

			}
			catch (RentCafeResidentException e) {
				if (!mActivity.isFinishing()) {
					mCallback.onMasterpassErrorOccurred(e.getMessage());
				}
			}
			catch (Exception e) {
				if (!mActivity.isFinishing()) {
					mCallback.onMasterpassErrorOccurred(mActivity.getString(R.string.err_msg_general));
				}

				Common.logException(e);
			}

		}

		@Override
		protected void onCancelled() {
			try {
				if (!mActivity.isFinishing()) {

					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}

					mCallback.onMasterpassErrorOccurred(mActivity.getString(R.string.err_msg_general));

				}
			}
			catch (Exception e) {
				Common.logException(e);
			}
		}

	}

	/**
	 * This will submit the payment details entered by the resident and gather the initialization information
	 * needed to complete the Masterpass infrastructure
	 */
	private class WalletPayInitTask extends AsyncTask<Void, Void, Void> {

		private final PaymentWalletPayInitWs mWebService;
		private final PaymentDetail mPaymentDetail;

		/**
		 * Built in getCheckoutRequest just after the configured detail was saved, so this snapshot
		 * reflects the host's amount distribution.
		 */
		WalletPayInitTask() {
			this.mWebService = new PaymentWalletPayInitWs();
			this.mPaymentDetail = getPaymentDetail();
		}

		@Override
		protected void onPreExecute() {

			// cancel(true) here does not stop the dialog from showing. onCancelled then runs
			// instead of onPostExecute and dismisses it.
			if (this.mPaymentDetail == null || this.mPaymentDetail.getPaymentAmount() <= 0) {
				cancel(true);
			}

			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mProgressDialog.setMessage(mActivity.getString(R.string.loading));
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();

		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				// On success the shared info is replaced by the web service's copy. Any exception
				// marks the info as cancelled, except the certificate case, and then goes through
				// onCancelled.
				this.mWebService.initWalletPay(mActivity, this.mPaymentDetail, mWalletPayInfo);
				mWalletPayInfo = this.mWebService.getWalletPayInfo();
				mWalletPayInfo.setWalletPayInitCompleted(true);
			}
			catch (RentCafeResidentException e) {
				mWalletPayInfo.setWalletPayCancelled(true);
				cancel(true);
			}
			catch (RentCafeCertificateException e) {
				this.mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			}
			catch (Exception e) {
				mWalletPayInfo.setWalletPayCancelled(true);
				Common.logException(e);
				cancel(true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			try {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				// Timeout logs out. Otherwise an error recorded without throwing becomes the
				// host's message, and the amount is checked again before moving on.
				if (this.mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
					Common.timeoutLogout(mActivity);
				}
				else {

					if (this.mWebService.getErrorMessage().length() > 0) {
						throw new RentCafeResidentException(this.mWebService.getErrorMessage());
					}

					// A zero or negative amount stops the chain with the invalid-amount message,
					// and the config task never starts.
					if (this.mPaymentDetail.getPaymentAmount() <= 0) {
						mCallback.onMasterpassErrorOccurred(mActivity.getString(R.string.payment_amount_invalid));
					}
					else {
						// The info is taken again on the UI thread, and the config task, the next
						// link in the chain, is started.
						mWalletPayInfo = this.mWebService.getWalletPayInfo();
						mWalletPayInfo.setWalletPayInitCompleted(true);

						if (mWalletPayGetConfigTask != null) {
							mWalletPayGetConfigTask.cancel(true);
						}

						mWalletPayGetConfigTask = new WalletPayGetConfigTask();
						mWalletPayGetConfigTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}

				}

			}
			catch (RentCafeResidentException e) {
				// A failure here marks the info as not completed and cancelled and reports to the
				// host, but it does not call the cancel web service.
				mWalletPayInfo.setWalletPayInitCompleted(false);
				mWalletPayInfo.setWalletPayCancelled(true);
				mCallback.onMasterpassErrorOccurred(e.getMessage()); }
			catch (Exception e) {
				mWalletPayInfo.setWalletPayInitCompleted(false);
				mWalletPayInfo.setWalletPayCancelled(true);
				mCallback.onMasterpassErrorOccurred(mActivity.getString(R.string.err_msg_general));
				Common.logException(e);
			}

		}

		@Override
		protected void onCancelled() {
			try {
				// An instance replaced by a newer init task exits without touching the dialog or
				// the host.
				if (mWalletPayInitTask != this) {
					return;
				}

				if (!mActivity.isFinishing()) {

					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}

					mCallback.onMasterpassErrorOccurred(mActivity.getString(R.string.err_msg_general));

				}
			}
			catch (Exception e) {
				Common.logException(e);
			}
		}

	}

	private class WalletPayGetConfigTask extends AsyncTask<Void, Void, Void> {

		private final PaymentWalletPayConfigGetWs mWebService;
		private final PaymentDetail mPaymentDetail;

		WalletPayGetConfigTask() {
			this.mWebService = new PaymentWalletPayConfigGetWs();
			// This detail is read once here. Both the amount check and the fee below use this
			// object.
			this.mPaymentDetail = getPaymentDetail();
		}

		@Override
		protected void onPreExecute() {

			if (this.mPaymentDetail == null || this.mPaymentDetail.getPaymentAmount() <= 0) {
				cancel(true);
			}

			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mProgressDialog.setMessage(mActivity.getString(R.string.loading));
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();

		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				// The config web service takes only the activity and the shared info; the amount
				// check happens later, in onPostExecute.
				this.mWebService.getWalletPayConfig(mActivity, mWalletPayInfo);
				mWalletPayInfo = this.mWebService.getWalletPayInfo();
				mWalletPayInfo.setWalletPayConfigRetrieved(true);
			}
			catch (RentCafeResidentException e) {
				this.mWebService.setErrorMessage(e.getMessage());
				cancel(true);
			}
			catch (RentCafeCertificateException e) {
				this.mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			}
			catch (Exception e) {
				Common.logException(e);
				cancel(true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			try {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				if (this.mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
					Common.timeoutLogout(mActivity);
				}
				else {

					if (this.mWebService.getErrorMessage().length() > 0) {
						throw new RentCafeResidentException(this.mWebService.getErrorMessage());
					}

					// The amount is validated by the host again just before the SDK is involved,
					// in case it changed while the web services ran.
					String error = mCallback.validatePaymentAmount(this.mPaymentDetail.getPaymentAmount());

					if (error != null && error.length() > 0) {
						mCallback.onMasterpassErrorOccurred(error);
					}
					else {
						mWalletPayInfo = this.mWebService.getWalletPayInfo();
						mWalletPayInfo.setWalletPayConfigRetrieved(true);

						// The checkout request is only built for the Masterpass type; for any
						// other type the chain ends here without a callback.
						if (mWalletPayInfo.getWalletPayType() == Common.WalletPayType.Masterpass) {

							// For example, with a payment of 100.00, a Visa total of 100.00 and an
							// MC total of 102.95, Visa is not greater, so the fee becomes 2.95
							// from MC. If no total exceeds the amount, the fee is left unchanged.
							if (!Common.getResidentProfile(mActivity).isPP2()) {
								//the first card total above the payment amount gives the extra fee amount
								if (mWalletPayInfo.getTotalVisa() > this.mPaymentDetail.getPaymentAmount()) {
									double feeAmount = mWalletPayInfo.getTotalVisa() - this.mPaymentDetail.getPaymentAmount();
									this.mPaymentDetail.setExtraFeeAmount(feeAmount);
								}
								else if (mWalletPayInfo.getTotalMC() > this.mPaymentDetail.getPaymentAmount()) {
									double feeAmount = mWalletPayInfo.getTotalMC() - this.mPaymentDetail.getPaymentAmount();
									this.mPaymentDetail.setExtraFeeAmount(feeAmount);
								}
								else if (mWalletPayInfo.getTotalAmex() > this.mPaymentDetail.getPaymentAmount()) {
									double feeAmount = mWalletPayInfo.getTotalAmex() - this.mPaymentDetail.getPaymentAmount();
									this.mPaymentDetail.setExtraFeeAmount(feeAmount);
								}
								else if (mWalletPayInfo.getTotalDiscover() > this.mPaymentDetail.getPaymentAmount()) {
									double feeAmount = mWalletPayInfo.getTotalDiscover() - this.mPaymentDetail.getPaymentAmount();
									this.mPaymentDetail.setExtraFeeAmount(feeAmount);
								}
								else if (mWalletPayInfo.getTotalDiners() > this.mPaymentDetail.getPaymentAmount()) {
									double feeAmount = mWalletPayInfo.getTotalDiners() - this.mPaymentDetail.getPaymentAmount();
									this.mPaymentDetail.setExtraFeeAmount(feeAmount);
								}
								else if (mWalletPayInfo.getTotalJcb() > this.mPaymentDetail.getPaymentAmount()) {
									double feeAmount = mWalletPayInfo.getTotalJcb() - this.mPaymentDetail.getPaymentAmount();
									this.mPaymentDetail.setExtraFeeAmount(feeAmount);
								}
								else if (mWalletPayInfo.getTotalUnionPay() > this.mPaymentDetail.getPaymentAmount()) {
									double feeAmount = mWalletPayInfo.getTotalUnionPay() - this.mPaymentDetail.getPaymentAmount();
									this.mPaymentDetail.setExtraFeeAmount(feeAmount);
								}
							}

							//hand the checkout request to the Masterpass SDK
							if (mMasterpassCheckoutRequestListener != null && this.mPaymentDetail.getMasterpassCheckoutId() != null && this.mPaymentDetail.getMasterpassCheckoutId().length() > 0 &&
									mWalletPayInfo.getMasterpassCurrency() != null && mWalletPayInfo.getMasterpassCurrency().length() > 0 && mWalletPayInfo.getMasterpassCartId() != null &&
									mWalletPayInfo.getMasterpassCartId().length() > 0) {

								// The host is told that checkout is starting before the SDK
								// receives the request.
								mCallback.onMasterpassStarted();
								CheckoutRequest request = new CheckoutRequest.Builder()
										.amount(this.mPaymentDetail.getPaymentAmount())
										.cartId(mWalletPayInfo.getMasterpassCartId())
										.currency(mWalletPayInfo.getMasterpassCurrency())
										.build();
								mMasterpassCheckoutRequestListener.setRequest(request);
							}

						}

					}

				}

			}
			catch (Exception e) {
				// Any failure while handling the result marks the info and starts the cancel web
				// service, so the host ends up with onMasterpassCancelled or an error.
				mWalletPayInfo.setWalletPayConfigRetrieved(false);
				mWalletPayInfo.setWalletPayCancelled(true);
				cancelWalletPay();
				Common.logException(e);
			}
			catch (Throwable e) {
				mWalletPayInfo.setWalletPayConfigRetrieved(false);
				mWalletPayInfo.setWalletPayCancelled(true);
				cancelWalletPay();
				Common.logException(e);
			}

		}

		@Override
		protected void onCancelled() {
			try {
				// A superseded instance returns quietly. Otherwise a cancelled config step also
				// cancels the wallet pay on the server.
				if (mWalletPayGetConfigTask != this) {
					return;
				}
				mWalletPayInfo.setWalletPayConfigRetrieved(false);
				mWalletPayInfo.setWalletPayCancelled(true);
                cancelWalletPay();
			}
			catch (Exception e) {
				Common.logException(e);
			}
		}

	}

	/**
	 * Gets the wallet pay redirect page and loads it into the web view
	 */
	private class WalletPayRedirectTask extends AsyncTask<Void, Void, Void> {

		private final WebView mWebView;
		private final PaymentWalletPayRedirectWs mWebService;

		public WalletPayRedirectTask(WebView webview) {
			this.mWebService = new PaymentWalletPayRedirectWs();
			this.mWebView = webview;
		}

		@Override
		protected void onPreExecute() {
			// This task uses Common's progress helpers instead of the shared dialog.
			Common.showProgressDialog(mActivity);
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				this.mWebService.getWalletPayRedirect(mActivity, mWalletPayInfo);
			}
			catch (RentCafeResidentException e) {
				this.mWebService.setErrorMessage(e.getMessage());
				cancel(true);
			}
			catch (RentCafeCertificateException e) {
				this.mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			}
			catch (Exception e) {
				Common.logException(e);
				cancel(true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			try {
				Common.hideProgressDialog(mActivity);

				if (this.mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
					Common.timeoutLogout(mActivity);
				}
				else {

					if (this.mWebService.getErrorMessage().length() > 0) {
						throw new RentCafeResidentException(this.mWebService.getErrorMessage());
					}

					// A null response loads an empty page.
					String html = (this.mWebService.getPpResponse() != null) ? this.mWebService.getPpResponse().trim() : "";
					html = html.trim();
					// Base64 encoding keeps characters such as '#' or '%' in the markup from being
					// read as URL syntax by loadData.
					mWebView.loadData(android.util.Base64.encodeToString(html.getBytes(), android.util.Base64.DEFAULT), "text/html; charset=UTF-8", "base64");
				}

			}
			catch (RentCafeResidentException e) {
				if (!mActivity.isFinishing()) {
					mCallback.onMasterpassErrorOccurred(e.getMessage());
				}
			}
			catch (Exception e) {
				if (!mActivity.isFinishing()) {
					mCallback.onMasterpassErrorOccurred(mActivity.getString(R.string.err_msg_general));
				}

				Common.logException(e);
			}

		}

		@Override
		protected void onCancelled() {
			try {
				if (!mActivity.isFinishing()) {

					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}

					mCallback.onMasterpassErrorOccurred(mActivity.getString(R.string.err_msg_general));

				}
			}
			catch (Exception e) {
				Common.logException(e);
			}
		}

	}

	/**
	 * This task is triggered by the javascript interface defined above
	 * It sends the payment processor response to the receipt update web service
	 * and saves the receipt result to the payment detail
	 */
	private class WalletPayUpdateReceiptTask extends AsyncTask<Void, Void, Void> {

		private final PaymentWalletPayUpdateReceiptWs mWebService;
		private final PaymentDetail mPaymentDetail;

		WalletPayUpdateReceiptTask(PaymentDetail paymentDetail) {
			// The web service is built with the current shared info and this detail, so it sees
			// any isPP2 fee-stripped response and the saved extra fee.
			this.mWebService = new PaymentWalletPayUpdateReceiptWs(mWalletPayInfo, paymentDetail);
			this.mPaymentDetail = paymentDetail;
		}

		@Override
		protected void onPreExecute() {

			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mProgressDialog.setMessage(mActivity.getString(R.string.loading));
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				this.mWebService.updateReceipt(mActivity);
			}
			catch (RentCafeResidentException e) {
				this.mWebService.setErrorMessage(e.getMessage());
				cancel(true);
			}
			catch (RentCafeCertificateException e) {
				this.mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
				cancel(true);
			}
			catch (Exception e) {
				Common.logException(e);
				cancel(true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			try {
				if (!mActivity.isFinishing() && mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				if (this.mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
					Common.timeoutLogout(mActivity);
				}
				else {

					if (this.mWebService.getErrorMessage().length() > 0) {
						throw new RentCafeResidentException(this.mWebService.getErrorMessage());
					}

					// The web service's receipt results are copied into the detail that was passed
					// in at construction.
					this.mPaymentDetail.setReceiptId(this.mWebService.getPaymentReceiptId());
					this.mPaymentDetail.setConfirmationCustomNarrative(this.mWebService.getCustomNarrative());
					this.mPaymentDetail.setInProgress(this.mWebService.isInProgress());
					this.mPaymentDetail.setIsDeclined(this.mWebService.wasPaymentDeclined());
					this.mPaymentDetail.setSoftDescriptor(this.mWebService.getSoftDescription());
					this.mPaymentDetail.setHasAutopaySetup(this.mWebService.hasAutopaySetup());
					this.mPaymentDetail.setRentDueDay(this.mWebService.getRentDueDay());

					//save out the update to the hosting activity
					setPaymentDetail(this.mPaymentDetail);
					mCallback.onMasterpassReceiptUpdated();

				}

			}
			catch (RentCafeResidentException e) {
				if (!mActivity.isFinishing()) {
					mCallback.onMasterpassErrorOccurred(e.getMessage());
				}
			}
			catch (Exception e) {
				if (!mActivity.isFinishing()) {
					mCallback.onMasterpassErrorOccurred(mActivity.getString(R.string.err_msg_general));
				}

				Common.logException(e);
			}

		}

		@Override
		protected void onCancelled() {
			try {
				if (!mActivity.isFinishing()) {

					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}

					mCallback.onMasterpassErrorOccurred(mActivity.getString(R.string.err_msg_general));

				}
			}
			catch (Exception e) {
				Common.logException(e);
			}
		}

	}

	// ***********************************************************************
	// ********************** END OF ASYNCTASKS ******************************
	// ***********************************************************************

	/**
	 * Interface for the WalletPay class - the calling class and calling activity must implement this
	 * interface to use this feature
	 */
	public interface WalletPayCallback {

		/**
		 * May return null; the getPaymentDetail wrapper swaps in a blank detail.
		 */
		PaymentDetail getPaymentDetail();
		void setPaymentDetail(PaymentDetail paymentDetail);
		/**
		 * Return null or an empty string for a valid amount, and otherwise the message to show.
		 */
		String validatePaymentAmount(double amount);
		/**
		 * The returned object replaces the detail and is saved back before the init web service
		 * runs.
		 */
		PaymentDetail configurePaymentAmountDistribution(PaymentDetail paymentDetail);
		/**
		 * Returning false makes getCheckoutRequest stop without any message.
		 */
		boolean canInitializeWalletPay();
		void showMasterpassButton();
		/**
		 * Receives either a web service message or the general error text, from many steps of the
		 * flow.
		 */
		void onMasterpassErrorOccurred(String message);
		void onMasterpassSdkCheckoutFailed();
		void onMasterpassSdkCheckoutSucceeded();
		/**
		 * Called after the cancel web service succeeds and the detail has been saved as cancelled.
		 */
		void onMasterpassCancelled();
		CheckoutButton getMasterpassButton();
		/**
		 * Returns the WebView that will host the processor pages, or null to skip posting.
		 */
		WebView initializeMasterpassPpCheckout();
		void onMasterpassStarted();
		void onMasterpassReceiptUpdated();
		void onMasterpassPaymentCompleted();

	}
}
