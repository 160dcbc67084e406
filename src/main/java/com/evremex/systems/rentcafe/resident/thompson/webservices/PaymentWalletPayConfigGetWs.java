/*
 * Fetches the per-card fee settings for a wallet payment and writes them from the XML reply into a
 * WalletPayInfo that the caller passes in. getWalletPayConfig builds the request from fixed codes
 * and selected entries of that object's token list. It posts the request to the object's wallet
 * pay URL, then runs a SAX parse with this object as the handler. The parser callbacks share
 * boolean section flags: startElement opens the ServiceFee, Type and CardType sections, and the
 * Code inside a CardType chooses which card's Fee, PaymentAmount and TotalPayAmount setters the
 * later elements reach. The token list and URL are filled by PaymentWalletPayInitWs.initWalletPay,
 * so that call runs first on the same WalletPayInfo.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.thompson.classes.WalletPayInfo;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Keeps no result of its own; each parsed value goes straight into mWalletPayInfo, so the caller
 * reads it from the object it passed in or from getWalletPayInfo.
 */
public class PaymentWalletPayConfigGetWs extends WebServiceUtil {

	// parser results
	private WalletPayInfo mWalletPayInfo;
	// temp variables
	private boolean mIsServiceFeeSection = false;
	/**
	 * Stays true from the start to the end of a Type element, so a Code inside that element is not
	 * read as a card code.
	 */
	private boolean mIsPaymentTypeSection = false;
	private boolean mIsCardTypeSection = false;
	/**
	 * Only one card flag is meant to be true at a time: the amount branches test them in the order
	 * Visa, MC, Amex, Discover, Jcb, UnionPay and use the first true one; the end of CardType
	 * clears them all.
	 */
	private boolean mIsVisaSection = false;
	private boolean mIsMcSection = false;
	private boolean mIsAmexSection = false;
	private boolean mIsDiscoverSection = false;
	private boolean mIsJcbSection = false;
	private boolean mIsUnionPaySection = false;

	public PaymentWalletPayConfigGetWs() {
	}

	// return Wallet Pay data
	public WalletPayInfo getWalletPayInfo() {
		// Null until getWalletPayConfig has run.
		return mWalletPayInfo;
	}

	// start element received from parser
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attribs)
			throws SAXException {
		// Matching uses localName, which the namespace-aware factory in getWalletPayConfig
		// supplies, and ignores case.
		super.startElement(namespaceURI, localName, qName, attribs);
		// app specific functionality
		if (localName.equalsIgnoreCase("ServiceFee"))
			mIsServiceFeeSection = true;
		else if (localName.equalsIgnoreCase("Type"))
			mIsPaymentTypeSection = true;
		else if (localName.equalsIgnoreCase("CardType"))
			mIsCardTypeSection = true;
	}

	// end element received from parser
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		// Runs before any branch reads mCurrentValue, which each branch below treats as the text
		// of the element that just closed.
		super.endElement(namespaceURI, localName, qName);

		// app specific functionality
		if (localName.equalsIgnoreCase("RequestId"))
			mWalletPayInfo.setPpRequestId(mCurrentValue);
		else if (localName.equalsIgnoreCase("CompanyCode"))
			mWalletPayInfo.setPpCompanyCode(mCurrentValue);
		else if (localName.equalsIgnoreCase("KeyVersion"))
			mWalletPayInfo.setPpKeyVersion(mCurrentValue);
		else if (localName.equalsIgnoreCase("RequestToken"))
			mWalletPayInfo.setPpRequestToken(mCurrentValue);
		else if (localName.equalsIgnoreCase("Applicable"))
			mWalletPayInfo.setServiceFeeRequired(Boolean.parseBoolean(mCurrentValue));
		else if (localName.equalsIgnoreCase("Description")) {
			// Description is only taken inside ServiceFee, so a Description elsewhere in the reply
			// leaves the fee description unchanged.
			if (mIsServiceFeeSection)
				mWalletPayInfo.setServiceFeeDescription(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("ServiceFee"))
			mIsServiceFeeSection = false;
		else if (localName.equalsIgnoreCase("Code")) {
			// Type is tested before CardType, so a Code inside a Type element never sets a card
			// flag.
			if (mIsPaymentTypeSection) {
				if (mCurrentValue.equalsIgnoreCase("Credit"))
					; // nothing to do
			}
			else if (mIsCardTypeSection) {
				// A known card code marks the card as supported and opens its section. For
				// example, Code 'MC' sends the next Fee, PaymentAmount and TotalPayAmount to the
				// MC setters until CardType closes. An unknown code sets no flag, so the amounts
				// after it are dropped.
				if (mCurrentValue.equalsIgnoreCase("Visa")) {
					mWalletPayInfo.setVisaSupported(true);
					mIsVisaSection = true;
				}
				else if (mCurrentValue.equalsIgnoreCase("MC")) {
					mWalletPayInfo.setMCSupported(true);
					mIsMcSection = true;
				}
				else if (mCurrentValue.equalsIgnoreCase("Amex")) {
					mWalletPayInfo.setAmexSupported(true);
					mIsAmexSection = true;
				}
				else if (mCurrentValue.equalsIgnoreCase("Discover")) {
					mWalletPayInfo.setDiscoverSupported(true);
					mIsDiscoverSection = true;
				}
				else if (mCurrentValue.equalsIgnoreCase("Jcb")) {
					mWalletPayInfo.setJcbSupported(true);
					mIsJcbSection = true;
				}
				else if (mCurrentValue.equalsIgnoreCase("UnionPay")) {
					mWalletPayInfo.setUnionPaySupported(true);
					mIsUnionPaySection = true;
				}
			}
		}
		else if (localName.equalsIgnoreCase("Type"))
			mIsPaymentTypeSection = false;
		else if (localName.equalsIgnoreCase("PaymentType"))
			; // do nothing
		else if (localName.equalsIgnoreCase("Fee")) {
			// Each amount falls back to 0 when the text is missing or not a number: '2.95' stores
			// 2.95, while '' or 'n/a' stores 0. Catching Throwable also covers a null
			// mCurrentValue.
			if (mIsVisaSection) {
				try {
					mWalletPayInfo.setFeeVisa(Double.parseDouble(mCurrentValue));
				}
				catch (Throwable t) {
					mWalletPayInfo.setFeeVisa(0);
				}
			}
			else if (mIsMcSection) {
				try {
					mWalletPayInfo.setFeeMC(Double.parseDouble(mCurrentValue));
				}
				catch (Throwable t) {
					mWalletPayInfo.setFeeMC(0);
				}
			}
			else if (mIsAmexSection) {
				try {
					mWalletPayInfo.setFeeAmex(Double.parseDouble(mCurrentValue));
				}
				catch (Throwable t) {
					mWalletPayInfo.setFeeAmex(0);
				}
			}
			else if (mIsDiscoverSection) {
				try {
					mWalletPayInfo.setFeeDiscover(Double.parseDouble(mCurrentValue));
				}
				catch (Throwable t) {
					mWalletPayInfo.setFeeDiscover(0);
				}
			}
			else if (mIsJcbSection) {
				try {
					mWalletPayInfo.setFeeJcb(Double.parseDouble(mCurrentValue));
				}
				catch (Throwable t) {
					mWalletPayInfo.setFeeJcb(0);
				}
			}
			else if (mIsUnionPaySection) {
				try {
					mWalletPayInfo.setFeeUnionPay(Double.parseDouble(mCurrentValue));
				}
				catch (Throwable t) {
					mWalletPayInfo.setFeeUnionPay(0);
				}
			}
		}
		else if (localName.equalsIgnoreCase("PaymentAmount")) {
			// Uses the same card routing and 0 fallback as Fee, here for the base payment amount.
			if (mIsVisaSection) {
				try {
					mWalletPayInfo.setPaymentAmountVisa(Double.parseDouble(mCurrentValue));
				}
				catch (Throwable t) {
					mWalletPayInfo.setPaymentAmountVisa(0);
				}
			}
			else if (mIsMcSection) {
				try {
					mWalletPayInfo.setPaymentAmountMC(Double.parseDouble(mCurrentValue));
				}
				catch (Throwable t) {
					mWalletPayInfo.setPaymentAmountMC(0);
				}
			}
			else if (mIsAmexSection) {
				try {
					mWalletPayInfo.setPaymentAmountAmex(Double.parseDouble(mCurrentValue));
				}
				catch (Throwable t) {
					mWalletPayInfo.setPaymentAmountAmex(0);
				}
			}
			else if (mIsDiscoverSection) {
				try {
					mWalletPayInfo.setPaymentAmountDiscover(Double.parseDouble(mCurrentValue));
				}
				catch (Throwable t) {
					mWalletPayInfo.setPaymentAmountDiscover(0);
				}
			}
			else if (mIsJcbSection) {
				try {
					mWalletPayInfo.setPaymentAmountJcb(Double.parseDouble(mCurrentValue));
				}
				catch (Throwable t) {
					mWalletPayInfo.setPaymentAmountJcb(0);
				}
			}
			else if (mIsUnionPaySection) {
				try {
					mWalletPayInfo.setPaymentAmountUnionPay(Double.parseDouble(mCurrentValue));
				}
				catch (Throwable t) {
					mWalletPayInfo.setPaymentAmountUnionPay(0);
				}
			}
		}
		else if (localName.equalsIgnoreCase("TotalPayAmount")) {
			// Uses the same routing for the total; the three amounts are stored as given and not
			// checked against one another.
			if (mIsVisaSection) {
				try {
					mWalletPayInfo.setTotalVisa(Double.parseDouble(mCurrentValue));
				}
				catch (Throwable t) {
					mWalletPayInfo.setTotalVisa(0);
				}
			}
			else if (mIsMcSection) {
				try {
					mWalletPayInfo.setTotalMC(Double.parseDouble(mCurrentValue));
				}
				catch (Throwable t) {
					mWalletPayInfo.setTotalMC(0);
				}
			}
			else if (mIsAmexSection) {
				try {
					mWalletPayInfo.setTotalAmex(Double.parseDouble(mCurrentValue));
				}
				catch (Throwable t) {
					mWalletPayInfo.setTotalAmex(0);
				}
			}
			else if (mIsDiscoverSection) {
				try {
					mWalletPayInfo.setTotalDiscover(Double.parseDouble(mCurrentValue));
				}
				catch (Throwable t) {
					mWalletPayInfo.setTotalDiscover(0);
				}
			}
			else if (mIsJcbSection) {
				try {
					mWalletPayInfo.setTotalJcb(Double.parseDouble(mCurrentValue));
				}
				catch (Throwable t) {
					mWalletPayInfo.setTotalJcb(0);
				}
			}
			else if (mIsUnionPaySection) {
				try {
					mWalletPayInfo.setTotalUnionPay(Double.parseDouble(mCurrentValue));
				}
				catch (Throwable t) {
					mWalletPayInfo.setTotalUnionPay(0);
				}
			}
		}
		else if (localName.equalsIgnoreCase("CardType")) {
			// Clearing every card flag here keeps one card's amounts from spilling into the next
			// CardType block.
			mIsCardTypeSection = false;
			mIsVisaSection = false;
			mIsMcSection = false;
			mIsAmexSection = false;
			mIsDiscoverSection = false;
			mIsJcbSection = false;
			mIsUnionPaySection = false;
		}
		else if (localName.equalsIgnoreCase("CheckoutId"))
			mWalletPayInfo.setMasterpassCheckoutId(mCurrentValue);
		else if (localName.equalsIgnoreCase("Currency"))
			mWalletPayInfo.setMasterpassCurrency(mCurrentValue);
		else if (localName.equalsIgnoreCase("CartId"))
			mWalletPayInfo.setMasterpassCartId(mCurrentValue);
		else if (localName.equalsIgnoreCase("ShippingLocationProfile"))
			mWalletPayInfo.setMasterpassShippingLocationProfile(mCurrentValue);
		else if (localName.equalsIgnoreCase("Suppress3Ds"))
			mWalletPayInfo.setMasterpassSuppress3Ds(Boolean.parseBoolean(mCurrentValue));
		else if (localName.equalsIgnoreCase("SuppressShippingAddress"))
			mWalletPayInfo.setMasterpassSuppressShippingAddress(Boolean.parseBoolean(mCurrentValue));
		else if (localName.equalsIgnoreCase("AllowedCardTypes")) {
			// The list is split on commas without trimming, so 'visa,master' sets two flags but '
			// master' with a leading space matches nothing; unknown names are ignored.
			String [] listCardTypes = mCurrentValue.split(",");
			for (String cardType : listCardTypes) {
				if (cardType.equalsIgnoreCase("visa"))
					mWalletPayInfo.setMasterpassVisaSupported(true);
				else if (cardType.equalsIgnoreCase("master"))
					mWalletPayInfo.setMasterpassMcSupported(true);
				else if (cardType.equalsIgnoreCase("amex"))
					mWalletPayInfo.setMasterpassAmexSupported(true);
				else if (cardType.equalsIgnoreCase("discover"))
					mWalletPayInfo.setMasterpassDiscoverSupported(true);
				else if (cardType.equalsIgnoreCase("diners"))
					mWalletPayInfo.setMasterpassDinersSupported(true);
				else if (cardType.equalsIgnoreCase("jcb"))
					mWalletPayInfo.setMasterpassJcbSupported(true);
				else if (cardType.equalsIgnoreCase("unionpay"))
					mWalletPayInfo.setMasterpassUnionPaySupported(true);
			}
		}
	}

	/*
	 * receives wallet pay config data
	 * Parameters:
	 *		context - Android context
	 *		walletPayInfo - wallet pay information saved with initialization call
	 */
	public void getWalletPayConfig(Context context, WalletPayInfo walletPayInfo) throws Exception {

		// initialize web service variables
		mWalletPayInfo = walletPayInfo;
		// The flags are reset so that a handler used for an earlier parse starts with no section
		// open.
		mIsServiceFeeSection = false;
		mIsPaymentTypeSection = false;
		mIsCardTypeSection = false;
		mIsVisaSection = false;
		mIsMcSection = false;
		mIsAmexSection = false;
		mIsDiscoverSection = false;
		mIsJcbSection = false;
		mIsUnionPaySection = false;

		// create a list of namevaluepairs and add the required parameters for interacting with the web service
		List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
		// These fixed fields name the operation; walletType is added only for Masterpass.
		nameValuePairList.add(new NameValuePair("RequestType", "PAYMENT"));
		nameValuePairList.add(new NameValuePair("RequestCode", "PAYMENT_GET_TRANSACTION_FEEDETAILS"));
		nameValuePairList.add(new NameValuePair("RequestVersion", "1"));
		nameValuePairList.add(new NameValuePair("Platform", "android"));
		nameValuePairList.add(new NameValuePair("AppName", Common.getMasterpassAppName(context)));
		if (mWalletPayInfo.getWalletPayType() == Common.WalletPayType.Masterpass)
			nameValuePairList.add(new NameValuePair("walletType", "MasterPass"));

		// add TokenList data fields to name value pair list
		for (String key: mWalletPayInfo.getTokenList().keySet()) {
			// Only a fixed set of token keys is forwarded, matched ignoring case; entries whose
			// key or value is null or empty are skipped.
			if (key == null || key.length() <= 0)
				continue;
			String value = mWalletPayInfo.getTokenList().get(key);
			if (value == null || value.length() <= 0)
				continue;
			if (key.equalsIgnoreCase("CompanyCode")
					|| key.equalsIgnoreCase("KeyVersion")
					|| key.equalsIgnoreCase("RequestToken")
					|| key.equalsIgnoreCase("CheckoutResourceURL")
					|| key.equalsIgnoreCase("TransactionID")
					|| key.equalsIgnoreCase("CartID")
					|| key.equalsIgnoreCase("PairingTransactionID")
					|| key.equalsIgnoreCase("PairingUserID"))
				nameValuePairList.add(new NameValuePair(key, value));
		}

		// get transaction fee configuration data
		String transactionFeeXml = httpPost(context, mWalletPayInfo.getPaymentProcessorWalletPayUrl(), nameValuePairList, false);

		// define parser
		if (transactionFeeXml.length() > 0) {
			// Reached only for a non-empty reply; an empty reply leaves mWalletPayInfo unchanged.
			// Namespace awareness is what gives the callbacks a usable localName.
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			// do not resolve external entities
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser sp = spf.newSAXParser();
			// The parse calls startElement and endElement on this object, so its results land in
			// the WalletPayInfo that was passed in.
			sp.parse(new InputSource(new StringReader(transactionFeeXml)), this);
		}
	}
}
