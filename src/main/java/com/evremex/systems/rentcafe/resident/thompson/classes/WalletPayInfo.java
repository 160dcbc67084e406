/*
 * Holds the state gathered for one wallet payment as a mutable bag of values. It keeps
 * per-card-brand service fees, payment amounts and totals, and which brands are accepted both in
 * general and through Masterpass. It also keeps tokens, payment-processor request and response
 * fields with their receipts, and progress flags. Every field is reached only through a plain
 * getter and setter pair, and no method computes, validates or cross-checks anything. The
 * constructor gives every field a non-null default, so a fresh object can be read safely before
 * any setter runs. The token map and the receipt list are shared by reference with callers in both
 * directions.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class defines WalletPayInfo entity class.
 * <p/>
 * 
 * Method list:
 * <ul>
 * <li>isServiceFeeRequired</li>
 * <li>setServiceFeeRequired</li>
 * <li>getServiceFeeDescription</li>
 * <li>setServiceFeeDescription</li>
 * <li>getFeeAmex</li>
 * <li>setFeeAmex</li>
 * <li>getFeeVisa</li>
 * <li>setFeeVisa</li>
 * <li>getFeeMC</li>
 * <li>setFeeMC</li>
 * <li>getFeeDiners</li>
 * <li>setFeeDiners</li>
 * <li>getFeeDiscover</li>
 * <li>setFeeDiscover</li>
 * <li>getFeeJcb</li>
 * <li>setFeeJcb</li>
 * <li>getFeeUnionPay</li>
 * <li>setFeeUnionPay</li>
 * <li>getPaymentAmountAmex</li>
 * <li>setPaymentAmountAmex</li>
 * <li>getPaymentAmountVisa</li>
 * <li>setPaymentAmountVisa</li>
 * <li>getPaymentAmountMC</li>
 * <li>setPaymentAmountMC</li>
 * <li>getPaymentAmountDiners</li>
 * <li>setPaymentAmountDiners</li>
 * <li>getPaymentAmountDiscover</li>
 * <li>setPaymentAmountDiscover</li>
 * <li>getPaymentAmountJcb</li>
 * <li>setPaymentAmountJcb</li>
 * <li>getPaymentAmountUnionPay</li>
 * <li>setPaymentAmountUnionPay</li>
 * <li>getTotalAmex</li>
 * <li>setTotalAmex</li>
 * <li>getTotalVisa</li>
 * <li>setTotalVisa</li>
 * <li>getTotalMC</li>
 * <li>setTotalMC</li>
 * <li>getTotalDiners</li>
 * <li>setTotalDiners</li>
 * <li>getTotalDiscover</li>
 * <li>setTotalDiscover</li>
 * <li>getTotalJcb</li>
 * <li>setTotalJcb</li>
 * <li>setTotalUnionPay</li>
 * <li>getTotalUnionPay</li>
 * <li>isVisaSupported</li>
 * <li>setVisaSupported</li>
 * <li>isMCSupported</li>
 * <li>setMCSupported</li>
 * <li>isAmexSupported</li>
 * <li>setAmexSupported</li>
 * <li>isDiscoverSupported</li>
 * <li>setDiscoverSupported</li>
 * <li>isJcbSupported</li>
 * <li>setJcbSupported</li>
 * <li>isUnionPaySupported</li>
 * <li>setUnionPaySupported</li>
 * <li>getTokenList</li>
 * <li>setTokenList</li>
 * <li>getPaymentProcessorUrl</li>
 * <li>setPaymentProcessorUrl</li>
 * <li>getPaymentProcessorWalletPayUrl</li>
 * <li>setPaymentProcessorWalletPayUrl</li>
 * <li>getPpRequestId</li>
 * <li>setPpRequestId</li>
 * <li>getPpCompanyCode</li>
 * <li>setPpCompanyCode</li>
 * <li>getPpKeyVersion</li>
 * <li>setPpKeyVersion</li>
 * <li>getPpRequestToken</li>
 * <li>setPpRequestToken</li>
 * <li>getPpResponse</li>
 * <li>setPpResponse</li>
 * <li>getPpTimeStamp</li>
 * <li>setPpTimeStamp</li>
 * <li>getPpStatus</li>
 * <li>setPpStatus</li>
 * <li>getPpStatusCode</li>
 * <li>setPpStatusCode</li>
 * <li>getPpMessage</li>
 * <li>setPpMessage</li>
 * <li>getPpTransactions</li>
 * <li>setPpTransactions</li>
 * <li>getResPayLogId</li>
 * <li>setResPayLogId</li>
 * <li>getTrackingId</li>
 * <li>setTrackingId</li>
 * <li>getWalletPayType</li>
 * <li>setWalletPayType</li>
 * <li>getMasterpassCheckoutId</li>
 * <li>setMasterpassCheckoutId</li>
 * <li>getMasterpassCurrency</li>
 * <li>setMasterpassCurrency</li>
 * <li>getMasterpassCartId</li>
 * <li>setMasterpassCartId</li>
 * <li>getMasterpassShippingLocationProfile</li>
 * <li>setMasterpassShippingLocationProfile</li>
 * <li>isMasterpassSuppress3Ds</li>
 * <li>setMasterpassSuppress3Ds</li>
 * <li>isMasterpassSuppressShippingAddress</li>
 * <li>setMasterpassSuppressShippingAddress</li>
 * <li>isMasterpassVisaSupported</li>
 * <li>setMasterpassVisaSupported</li>
 * <li>isMasterpassMcSupported</li>
 * <li>setMasterpassMcSupported</li>
 * <li>isMasterpassAmexSupported</li>
 * <li>setMasterpassAmexSupported</li>
 * <li>isMasterpassDiscoverSupported</li>
 * <li>setMasterpassDiscoverSupported</li>
 * <li>isMasterpassDinersSupported</li>
 * <li>setMasterpassDinersSupported</li>
 * <li>isMasterpassJcbSupported</li>
 * <li>setMasterpassJcbSupported</li>
 * <li>isMasterpassUnionPaySupported</li>
 * <li>setMasterpassUnionPaySupported</li>
 * <li>isWalletPayInitCompleted</li>
 * <li>setWalletPayInitCompleted</li>
 * <li>isWalletPayConfigRetrieved</li>
 * <li>setWalletPayConfigRetrieved</li>
 * <li>getAuthenticationToken</li>
 * <li>setAuthenticationToken</li>
 * <li>getPaymentToken</li>
 * <li>setPaymentToken</li>
 * <li>isWalletPayCancelled</li>
 * <li>setWalletPayCancelled</li>
 * </ul>
 * <p/>
 * 
 */
public class WalletPayInfo {
private static final long serialVersionUID = 1L;

	/**
	 * The flag and the description are set separately. Turning the flag off does not clear the
	 * description, so callers must check the flag before showing the text.
	 */
	private boolean mIsServiceFeeRequired;
	private String mServiceFeeDescription;

	/**
	 * One service fee per card brand, 0.0 until set. Nothing in this class reads these values to
	 * derive another field.
	 */
	private double mFeeAmex;
	private double mFeeVisa;
	private double mFeeMC;
	private double mFeeDiners;
	private double mFeeDiscover;
	private double mFeeJcb;
	private double mFeeUnionPay;

	/**
	 * One payment amount per card brand, stored as given with no rounding or range check. Negative
	 * values are accepted as they are.
	 */
	private double mPaymentAmountAmex;
	private double mPaymentAmountVisa;
	private double mPaymentAmountMC;
	private double mPaymentAmountDiners;
	private double mPaymentAmountDiscover;
	private double mPaymentAmountJcb;
	private double mPaymentAmountUnionPay;

	/**
	 * Totals are stored, not computed. For example, after setFeeVisa(2.5) and
	 * setPaymentAmountVisa(100.0), getTotalVisa() still returns 0.0 until setTotalVisa(102.5) is
	 * called. Callers must keep fee, amount and total consistent themselves.
	 */
	private double mTotalAmex;
	private double mTotalVisa;
	private double mTotalMC;
	private double mTotalDiners;
	private double mTotalDiscover;
	private double mTotalJcb;
	private double mTotalUnionPay;

	/**
	 * General brand-acceptance flags, all false by default. There are six of them; Diners has a
	 * flag only in the Masterpass set below.
	 */
	private boolean mIsVisaSupported;
	private boolean mIsMCSupported;
	private boolean mIsAmexSupported;
	private boolean mIsDiscoverSupported;
	private boolean mIsJcbSupported;
	private boolean mIsUnionPaySupported;

	/**
	 * Token map keyed by string. It starts as an empty map, but setTokenList can replace it with
	 * any map, including null.
	 */
	private HashMap<String, String> mTokenList;
	private String mAuthenticationToken;
	private String mPaymentToken;

	/**
	 * Processor fields are kept as the raw strings handed in, and nothing here parses or checks
	 * them. An empty string means either never set or explicitly set to empty; the class cannot
	 * tell the two apart.
	 */
	private String mPaymentProcessorUrl;
	private String mPaymentProcessorWalletPayUrl;
	private String mPpRequestId;
	private String mPpCompanyCode;
	private String mPpKeyVersion;
	private String mPpRequestToken;
	private String mPpResponse;
	private String mPpTimeStamp;
	private String mPpStatus;
	private String mPpStatusCode;
	private String mPpMessage;
	/**
	 * Receipts returned by the payment processor. This list is the same object handed to or
	 * returned from the accessors, not a copy.
	 */
	private ArrayList<WalletPayPaymentProcessorReceipt> mPpTransactions;
	private String mResPayLogId;
	private String mTrackingId;

	/**
	 * Which wallet flow this payment uses; the constructor sets it to Masterpass.
	 */
	private Common.WalletPayType mWalletPayType;

	/**
	 * Masterpass checkout settings. The two suppress flags default to false, so a fresh object
	 * suppresses neither 3DS nor the shipping address.
	 */
	private String mMasterpassCheckoutId;
	private String mMasterpassCurrency;
	private String mMasterpassCartId;
	private String mMasterpassShippingLocationProfile;
	private boolean mMasterpassSuppress3Ds;
	private boolean mMasterpassSuppressShippingAddress;

	/**
	 * Masterpass brand flags are independent of the general flags above. Setting one, such as
	 * setMasterpassVisaSupported(true), leaves isVisaSupported() unchanged.
	 */
	private boolean mIsMasterpassVisaSupported;
	private boolean mIsMasterpassMcSupported;
	private boolean mIsMasterpassAmexSupported;
	private boolean mIsMasterpassDiscoverSupported;
	private boolean mIsMasterpassDinersSupported;
	private boolean mIsMasterpassJcbSupported;
	private boolean mIsMasterpassUnionPaySupported;

	/**
	 * Progress flags for the wallet flow. Nothing here enforces an order or resets one flag when
	 * another changes. For example, setWalletPayCancelled(true) leaves isWalletPayInitCompleted()
	 * at whatever it was.
	 */
	private boolean mIsWalletPayInitCompleted;
	private boolean mIsWalletPayConfigRetrieved;
	private boolean mIsWalletPayCancelled;

	/**
	 * Sets strings to empty, numbers to 0.0 and flags to false, and creates fresh collections.
	 * Getters therefore return non-null values until a setter stores null.
	 */
	public WalletPayInfo() {
		mIsServiceFeeRequired = false;
		mServiceFeeDescription = "";
		
		mFeeAmex = 0.0;
		mFeeVisa = 0.0;
		mFeeMC = 0.0;
		mFeeDiners = 0.0;
		mFeeDiscover = 0.0;
		mFeeJcb = 0.0;
		mFeeUnionPay = 0.0;

		mPaymentAmountAmex = 0.0;
		mPaymentAmountVisa = 0.0;
		mPaymentAmountMC = 0.0;
		mPaymentAmountDiners = 0.0;
		mPaymentAmountDiscover = 0.0;
		mPaymentAmountJcb = 0.0;
		mPaymentAmountUnionPay = 0.0;
		
		mTotalAmex = 0.0;
		mTotalVisa = 0.0;
		mTotalMC = 0.0;
		mTotalDiners = 0.0;
		mTotalDiscover = 0.0;
		mTotalJcb = 0.0;
		mTotalUnionPay = 0.0;

		mIsVisaSupported = false;
		mIsMCSupported = false;
		mIsAmexSupported = false;
		mIsDiscoverSupported = false;
		mIsJcbSupported = false;
		mIsUnionPaySupported = false;

		// A new map per instance, so two WalletPayInfo objects never share a token map unless a
		// caller passes the same map to both.
		mTokenList = new HashMap<String, String>();
		mAuthenticationToken = "";
		mPaymentToken = "";

		mPaymentProcessorUrl = "";
		mPaymentProcessorWalletPayUrl = "";
		mPpRequestId = "";
		mPpCompanyCode = "";
		mPpKeyVersion = "";
		mPpRequestToken = "";
		mPpResponse = "";
		mPpTimeStamp = "";
		mPpStatus = "";
		mPpStatusCode = "";
		mPpMessage = "";
		// A new list per instance, for the same reason as the token map.
		mPpTransactions = new ArrayList<WalletPayPaymentProcessorReceipt>();
		mResPayLogId = "";
		mTrackingId = "";

		// The default wallet type applies even if the caller never chooses one.
		mWalletPayType = Common.WalletPayType.Masterpass;

		mMasterpassCheckoutId = "";
		mMasterpassCurrency = "";
		mMasterpassCartId = "";
		mMasterpassShippingLocationProfile = "";
		mMasterpassSuppress3Ds = false;
		mMasterpassSuppressShippingAddress = false;

		mIsMasterpassVisaSupported = false;
		mIsMasterpassMcSupported = false;
		mIsMasterpassAmexSupported = false;
		mIsMasterpassDiscoverSupported = false;
		mIsMasterpassDinersSupported = false;
		mIsMasterpassJcbSupported = false;
		mIsMasterpassUnionPaySupported = false;

		mIsWalletPayInitCompleted = false;
		mIsWalletPayConfigRetrieved = false;
		mIsWalletPayCancelled = false;
	}

	public boolean isServiceFeeRequired() {
		return mIsServiceFeeRequired;
	}

	public void setServiceFeeRequired(boolean isServiceFeeRequired) {
		this.mIsServiceFeeRequired = isServiceFeeRequired;
	}

	public String getServiceFeeDescription() {
		return mServiceFeeDescription;
	}

	public void setServiceFeeDescription(String serviceFeeDescription) {
		this.mServiceFeeDescription = serviceFeeDescription;
	}

	public double getFeeAmex() {
		return mFeeAmex;
	}

	public void setFeeAmex(double feeAmex) {
		this.mFeeAmex = feeAmex;
	}

	public double getFeeVisa() {
		return mFeeVisa;
	}

	public void setFeeVisa(double feeVisa) {
		this.mFeeVisa = feeVisa;
	}

	public double getFeeMC() {
		return mFeeMC;
	}

	public void setFeeMC(double feeMC) {
		this.mFeeMC = feeMC;
	}

	public double getFeeDiners() {
		return mFeeDiners;
	}

	public void setFeeDiners(double feeDiners) {
		this.mFeeDiners = feeDiners;
	}

	public double getFeeDiscover() {
		return mFeeDiscover;
	}

	public void setFeeDiscover(double feeDiscover) {
		this.mFeeDiscover = feeDiscover;
	}

	public double getFeeJcb() {
		return mFeeJcb;
	}

	public void setFeeJcb(double feeJcb) {
		this.mFeeJcb = feeJcb;
	}

	public double getFeeUnionPay() {
		return mFeeUnionPay;
	}

	public void setFeeUnionPay(double feeUnionPay) {
		this.mFeeUnionPay = feeUnionPay;
	}

	public double getPaymentAmountAmex() {
		return mPaymentAmountAmex;
	}

	public void setPaymentAmountAmex(double paymentAmountAmex) {
		this.mPaymentAmountAmex = paymentAmountAmex;
	}

	public double getPaymentAmountVisa() {
		return mPaymentAmountVisa;
	}

	public void setPaymentAmountVisa(double paymentAmountVisa) {
		this.mPaymentAmountVisa = paymentAmountVisa;
	}

	public double getPaymentAmountMC() {
		return mPaymentAmountMC;
	}

	public void setPaymentAmountMC(double paymentAmountMC) {
		this.mPaymentAmountMC = paymentAmountMC;
	}

	public double getPaymentAmountDiners() {
		return mPaymentAmountDiners;
	}

	public void setPaymentAmountDiners(double paymentAmountDiners) {
		this.mPaymentAmountDiners = paymentAmountDiners;
	}

	public double getPaymentAmountDiscover() {
		return mPaymentAmountDiscover;
	}

	public void setPaymentAmountDiscover(double paymentAmountDiscover) {
		this.mPaymentAmountDiscover = paymentAmountDiscover;
	}

	public double getPaymentAmountJcb() {
		return mPaymentAmountJcb;
	}

	public void setPaymentAmountJcb(double paymentAmountJcb) {
		this.mPaymentAmountJcb = paymentAmountJcb;
	}

	public double getPaymentAmountUnionPay() {
		return mPaymentAmountUnionPay;
	}

	public void setPaymentAmountUnionPay(double paymentAmountUnionPay) {
		this.mPaymentAmountUnionPay = paymentAmountUnionPay;
	}

	/**
	 * Returns the stored value exactly as last set; it is not a sum of fee and amount.
	 */
	public double getTotalAmex() {
		return mTotalAmex;
	}

	public void setTotalAmex(double totalAmex) {
		this.mTotalAmex = totalAmex;
	}

	public double getTotalVisa() {
		return mTotalVisa;
	}

	public void setTotalVisa(double totalVisa) {
		this.mTotalVisa = totalVisa;
	}

	public double getTotalMC() {
		return mTotalMC;
	}

	public void setTotalMC(double totalMC) {
		this.mTotalMC = totalMC;
	}

	public double getTotalDiners() {
		return mTotalDiners;
	}

	public void setTotalDiners(double totalDiners) {
		this.mTotalDiners = totalDiners;
	}

	public double getTotalDiscover() {
		return mTotalDiscover;
	}

	public void setTotalDiscover(double totalDiscover) {
		this.mTotalDiscover = totalDiscover;
	}

	public double getTotalJcb() {
		return mTotalJcb;
	}

	public void setTotalJcb(double totalJcb) {
		this.mTotalJcb = totalJcb;
	}

	public void setTotalUnionPay(double totalUnionPay) {
		this.mTotalUnionPay = totalUnionPay;
	}

	public double getTotalUnionPay() {
		return mTotalUnionPay;
	}

	public boolean isVisaSupported() {
		return mIsVisaSupported;
	}

	public void setVisaSupported(boolean isVisaSupported) {
		this.mIsVisaSupported = isVisaSupported;
	}

	public boolean isMCSupported() {
		return mIsMCSupported;
	}

	public void setMCSupported(boolean isMCSupported) {
		this.mIsMCSupported = isMCSupported;
	}

	public boolean isAmexSupported() {
		return mIsAmexSupported;
	}

	public void setAmexSupported(boolean isAmexSupported) {
		this.mIsAmexSupported = isAmexSupported;
	}

	public boolean isDiscoverSupported() {
		return mIsDiscoverSupported;
	}

	public void setDiscoverSupported(boolean isDiscoverSupported) {
		this.mIsDiscoverSupported = isDiscoverSupported;
	}

	public boolean isJcbSupported() {
		return mIsJcbSupported;
	}

	public void setJcbSupported(boolean isJcbSupported) {
		this.mIsJcbSupported = isJcbSupported;
	}

	public boolean isUnionPaySupported() {
		return mIsUnionPaySupported;
	}

	public void setUnionPaySupported(boolean isUnionPaySupported) {
		this.mIsUnionPaySupported = isUnionPaySupported;
	}

	/**
	 * Returns the live map, so a put on the result changes this object's tokens directly.
	 */
	public HashMap<String, String> getTokenList() {
		return mTokenList;
	}

	/**
	 * Stores the reference without copying. Later changes to the caller's map show up here, and
	 * passing null makes getTokenList return null.
	 */
	public void setTokenList(HashMap<String, String> tokenList) {
		this.mTokenList = tokenList;
	}

	public String getAuthenticationToken() {
		return mAuthenticationToken;
	}

	public void setAuthenticationToken(String authenticationToken) {
		this.mAuthenticationToken = authenticationToken;
	}

	public String getPaymentToken() {
		return mPaymentToken;
	}

	/**
	 * Stores whatever string is passed, including null. After a null, getPaymentToken no longer
	 * returns the empty-string default.
	 */
	public void setPaymentToken(String PpPaymentToken) {
		this.mPaymentToken = PpPaymentToken;
	}

	public String getPaymentProcessorUrl() {
		return mPaymentProcessorUrl;
	}

	public void setPaymentProcessorUrl(String paymentProcessorUrl) {
		this.mPaymentProcessorUrl = paymentProcessorUrl;
	}

	public String getPaymentProcessorWalletPayUrl() {
		return mPaymentProcessorWalletPayUrl;
	}

	public void setPaymentProcessorWalletPayUrl(
			String paymentProcessorWalletPayUrl) {
		this.mPaymentProcessorWalletPayUrl = paymentProcessorWalletPayUrl;
	}

	public String getPpRequestId() {
		return mPpRequestId;
	}

	public void setPpRequestId(String ppRequestId) {
		this.mPpRequestId = ppRequestId;
	}

	public String getPpCompanyCode() {
		return mPpCompanyCode;
	}

	public void setPpCompanyCode(String ppCompanyCode) {
		this.mPpCompanyCode = ppCompanyCode;
	}

	public String getPpKeyVersion() {
		return mPpKeyVersion;
	}

	public void setPpKeyVersion(String ppKeyVersion) {
		this.mPpKeyVersion = ppKeyVersion;
	}

	public String getPpRequestToken() {
		return mPpRequestToken;
	}

	public void setPpRequestToken(String ppRequestToken) {
		this.mPpRequestToken = ppRequestToken;
	}

	public String getPpResponse() {
		return mPpResponse;
	}

	public void setPpResponse(String ppResponse) {
		this.mPpResponse = ppResponse;
	}

	public String getPpTimeStamp() {
		return mPpTimeStamp;
	}

	public void setPpTimeStamp(String ppTimeStamp) {
		this.mPpTimeStamp = ppTimeStamp;
	}

	public String getPpStatus() {
		return mPpStatus;
	}

	public void setPpStatus(String ppStatus) {
		this.mPpStatus = ppStatus;
	}

	public String getPpStatusCode() {
		return mPpStatusCode;
	}

	public void setPpStatusCode(String ppStatusCode) {
		this.mPpStatusCode = ppStatusCode;
	}

	public String getPpMessage() {
		return mPpMessage;
	}

	public void setPpMessage(String ppMessage) {
		this.mPpMessage = ppMessage;
	}

	/**
	 * Returns the live list, so adding a receipt to the result adds it to this object.
	 */
	public ArrayList<WalletPayPaymentProcessorReceipt> getPpTransactions() {
		return mPpTransactions;
	}

	/**
	 * Keeps the caller's list itself. Passing null replaces the empty default, so later
	 * getPpTransactions callers must handle null.
	 */
	public void setPpTransactions(
			ArrayList<WalletPayPaymentProcessorReceipt> ppTransactions) {
		this.mPpTransactions = ppTransactions;
	}

	public String getResPayLogId() {
		return mResPayLogId;
	}

	public void setResPayLogId(String resPayLogId) {
		this.mResPayLogId = resPayLogId;
	}

	public String getTrackingId() {
		return mTrackingId;
	}

	public void setTrackingId(String trackingId) {
		this.mTrackingId = trackingId;
	}

	public Common.WalletPayType getWalletPayType() {
		return mWalletPayType;
	}

	/**
	 * Accepts any value, including null, which replaces the Masterpass default.
	 */
	public void setWalletPayType(Common.WalletPayType walletPayType) {
		this.mWalletPayType = walletPayType;
	}

	public String getMasterpassCheckoutId() {
		return mMasterpassCheckoutId;
	}

	public void setMasterpassCheckoutId(String masterpassCheckoutId) {
		this.mMasterpassCheckoutId = masterpassCheckoutId;
	}

	public String getMasterpassCurrency() {
		return mMasterpassCurrency;
	}

	public void setMasterpassCurrency(String masterpassCurrency) {
		this.mMasterpassCurrency = masterpassCurrency;
	}

	public String getMasterpassCartId() {
		return mMasterpassCartId;
	}

	public void setMasterpassCartId(String masterpassCartId) {
		this.mMasterpassCartId = masterpassCartId;
	}

	public String getMasterpassShippingLocationProfile() {
		return mMasterpassShippingLocationProfile;
	}

	public void setMasterpassShippingLocationProfile(
			String masterpassShippingLocationProfile) {
		this.mMasterpassShippingLocationProfile = masterpassShippingLocationProfile;
	}

	public boolean isMasterpassSuppress3Ds() {
		return mMasterpassSuppress3Ds;
	}

	public void setMasterpassSuppress3Ds(boolean masterpassSuppress3Ds) {
		this.mMasterpassSuppress3Ds = masterpassSuppress3Ds;
	}

	public boolean isMasterpassSuppressShippingAddress() {
		return mMasterpassSuppressShippingAddress;
	}

	public void setMasterpassSuppressShippingAddress(
			boolean masterpassSuppressShippingAddress) {
		this.mMasterpassSuppressShippingAddress = masterpassSuppressShippingAddress;
	}

	public boolean isMasterpassVisaSupported() {
		return mIsMasterpassVisaSupported;
	}

	public void setMasterpassVisaSupported(boolean isMasterpassVisaSupported) {
		this.mIsMasterpassVisaSupported = isMasterpassVisaSupported;
	}

	public boolean isMasterpassMcSupported() {
		return mIsMasterpassMcSupported;
	}

	public void setMasterpassMcSupported(boolean isMasterpassMcSupported) {
		this.mIsMasterpassMcSupported = isMasterpassMcSupported;
	}

	public boolean isMasterpassAmexSupported() {
		return mIsMasterpassAmexSupported;
	}

	public void setMasterpassAmexSupported(boolean isMasterpassAmexSupported) {
		this.mIsMasterpassAmexSupported = isMasterpassAmexSupported;
	}

	public boolean isMasterpassDiscoverSupported() {
		return mIsMasterpassDiscoverSupported;
	}

	public void setMasterpassDiscoverSupported(
			boolean isMasterpassDiscoverSupported) {
		this.mIsMasterpassDiscoverSupported = isMasterpassDiscoverSupported;
	}

	public boolean isMasterpassDinersSupported() {
		return mIsMasterpassDinersSupported;
	}

	public void setMasterpassDinersSupported(boolean isMasterpassDinersSupported) {
		this.mIsMasterpassDinersSupported = isMasterpassDinersSupported;
	}

	public boolean isMasterpassJcbSupported() {
		return mIsMasterpassJcbSupported;
	}

	public void setMasterpassJcbSupported(boolean isMasterpassJcbSupported) {
		this.mIsMasterpassJcbSupported = isMasterpassJcbSupported;
	}

	public boolean isMasterpassUnionPaySupported() {
		return mIsMasterpassUnionPaySupported;
	}

	public void setMasterpassUnionPaySupported(
			boolean isMasterpassUnionPaySupported) {
		this.mIsMasterpassUnionPaySupported = isMasterpassUnionPaySupported;
	}

	public boolean isWalletPayInitCompleted() {
		return mIsWalletPayInitCompleted;
	}

	/**
	 * Only records the value. Setting it true does not also mark the configuration as retrieved.
	 */
	public void setWalletPayInitCompleted(boolean isInitCompleted) {
		this.mIsWalletPayInitCompleted = isInitCompleted;
	}

	public boolean isWalletPayConfigRetrieved() {
		return mIsWalletPayConfigRetrieved;
	}

	/**
	 * Independent of the init and cancel flags; callers decide the order in which these change.
	 */
	public void setWalletPayConfigRetrieved(boolean isWalletConfigRetrieved) {
		this.mIsWalletPayConfigRetrieved = isWalletConfigRetrieved;
	}

	public boolean isWalletPayCancelled() {
		return mIsWalletPayCancelled;
	}

	/**
	 * Stores the cancel state only. No other field is cleared or reset when this becomes true.
	 */
	public void setWalletPayCancelled(boolean isWalletPayCancelled) {
		this.mIsWalletPayCancelled = isWalletPayCancelled;
	}
}
