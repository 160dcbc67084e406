/*
 * Requests an authentication token for a wallet payment and stores the reply's identifiers and
 * tokens in a WalletPayInfo that the caller passes in. initWalletPay formats the payment amounts,
 * posts them with the credentials added by setUsernamePassword, and SAX-parses the XML reply with
 * this object as the handler. The Key and Value of each Token element are gathered in mTokenName
 * and mTokenValue; startElement clears them and the end of the Token stores them. A PPURL token
 * also yields the wallet pay URL that PaymentWalletPayConfigGetWs posts to.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.PaymentDetail;
import com.evremex.systems.rentcafe.resident.thompson.classes.UnpaidCharge;
import com.evremex.systems.rentcafe.resident.thompson.classes.WalletPayInfo;

import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PaymentWalletPayInitWs extends WebServiceUtil {

	// parser results
	private WalletPayInfo mWalletPayInfo;
	// temp variables
	private String mTokenName = "";
	/**
	 * Hold the Key and Value of the Token being parsed; they are cleared at each Token start, so a
	 * Token missing one child cannot reuse the previous Token's text.
	 */
	private String mTokenValue = "";

	public PaymentWalletPayInitWs() {
	}

	// return Wallet Pay Initialization data
	public WalletPayInfo getWalletPayInfo() {
		return mWalletPayInfo;
	}

	// start element received from parser
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attribs)
			throws SAXException {
		super.startElement(namespaceURI, localName, qName, attribs);
		// app specific functionality
		if (localName.equalsIgnoreCase("Token")) {
			// init private data
			mTokenName = "";
			mTokenValue = "";
		}
	}

	// end element received from parser
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		super.endElement(namespaceURI, localName, qName);

		// app specific functionality
		if (localName.equalsIgnoreCase("ResPayLogId"))
			mWalletPayInfo.setResPayLogId(mCurrentValue);
		else if (localName.equalsIgnoreCase("TrackingId"))
			mWalletPayInfo.setTrackingId(mCurrentValue);
		else if (localName.equalsIgnoreCase("AuthenticationToken"))
			mWalletPayInfo.setAuthenticationToken(mCurrentValue);
		else if (localName.equalsIgnoreCase("Key"))
			mTokenName = mCurrentValue;
		else if (localName.equalsIgnoreCase("Value"))
			mTokenValue = mCurrentValue;
		else if (localName.equalsIgnoreCase("Token")) {
			// A Token with an empty key or value is dropped; the return only ends this callback,
			// and parsing goes on.
			if (mTokenName == null || mTokenName.length() <= 0)
				return;
			if (mTokenValue == null || mTokenValue.length() <= 0)
				return;
			// trim and remove any remaining spaces
			mTokenName = mTokenName.trim();
			// All whitespace is removed, not just trimmed, so ' Request Token ' becomes
			// 'RequestToken' and then matches below.
			mTokenName = mTokenName.replaceAll("\\s+", "");
			mTokenValue = mTokenValue.trim();
			mTokenValue = mTokenValue.replaceAll("\\s+", "");
			// app specific functionality
			if (mTokenName.equalsIgnoreCase("RequestToken")) {
				// The RequestToken is kept both as the authentication token and in the token list,
				// which PaymentWalletPayConfigGetWs forwards.
				mWalletPayInfo.setAuthenticationToken(mTokenValue);
				mWalletPayInfo.getTokenList().put(mTokenName, mTokenValue);
			}
			else if (mTokenName.equalsIgnoreCase("PPURL")) {
				mWalletPayInfo.setPaymentProcessorUrl(mTokenValue);
				// walletPayUrl is derived from the PPURL
				int index = mTokenValue.lastIndexOf("/");
				// The wallet pay URL replaces the last path segment: 'a/b/Post.aspx' gives
				// 'a/b/HttpPostApplePay'. With no slash the suffix is added to the whole value, so
				// 'abc' gives 'abc/HttpPostApplePay'. PPURL is not added to the token list.
				if (index >= 0 && index < mTokenValue.length())
					mTokenValue = mTokenValue.substring(0, index);
				mTokenValue = mTokenValue + "/HttpPostApplePay";
				mWalletPayInfo.setPaymentProcessorWalletPayUrl(mTokenValue);
			}
			else
				mWalletPayInfo.getTokenList().put(mTokenName, mTokenValue);
		}
	}
	
	/*
	 * receives wallet pay init data
	 * Parameters:
	 *		activity - Android activity
	 *		paymentDetail - payment information
	 *		walletPayInfo - wallet pay information
	 */
	public void initWalletPay(Activity activity, PaymentDetail paymentDetail, WalletPayInfo walletPayInfo) throws Exception {
		
		// initialize web service variables
		mTokenName = "";
		mTokenValue = "";
		mWalletPayInfo = walletPayInfo;

		// create a list of namevaluepairs and add the required parameters for interacting with the web service
		List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
		// The US locale fixes the decimal point, and '#.##' gives at most two decimals with no
		// grouping: 1234.567 formats as '1234.57' and 5.0 as '5'.
		DecimalFormat df = (DecimalFormat)NumberFormat.getNumberInstance(Locale.US);
		df.applyPattern("#.##");

		String strWalletPayType = "";
		// Only Masterpass maps to a name; any other payment type sends an empty walletPayType.
		switch (paymentDetail.getPaymentType()) {
		case Masterpass:
			strWalletPayType = "masterpass";
			break;
		default:
			break;
		}

		// add walletpay ws web method
		nameValuePairList.add(new NameValuePair("requestType", "GetApplePayAuthenticationToken"));
		nameValuePairList.add(new NameValuePair("prePayAmount", df.format(paymentDetail.getPrepaymentAmountToPay())));
		nameValuePairList.add(new NameValuePair("prePayAccountId", paymentDetail.getPrepaymentAccountId())); // account ID
		nameValuePairList.add(new NameValuePair("prePayChargeCodeId", paymentDetail.getPrepaymentChargeCodeId()));
		nameValuePairList.add(new NameValuePair("walletPayType", strWalletPayType));
		
		StringBuilder strAmounts = new StringBuilder();
		StringBuilder strCharges = new StringBuilder();
		// Amounts and charge ids are joined with '^' in the same order. For example, charges 12
		// and 34 paying 100 and 25.5 give '100^25.5' and '12^34'. With no unpaid charges, both
		// fields are sent as empty strings.
		for (UnpaidCharge unpaidCharge : paymentDetail.getUnpaidCharges()) {
			if (strAmounts.length() > 0)
				strAmounts.append("^");
			strAmounts.append(df.format(unpaidCharge.getAmountToPay()));
			if (strCharges.length() > 0)
				strCharges.append("^");
			strCharges.append(Long.toString(unpaidCharge.getChargeId())); // charge ID
		}
		nameValuePairList.add(new NameValuePair("payAmounts", strAmounts.toString()));
		nameValuePairList.add(new NameValuePair("payCharges", strCharges.toString()));
		// The total adds the extra fee to the payment amount, so 100 plus 2.5 sends '102.5'.
		double payTotal = paymentDetail.getPaymentAmount() + paymentDetail.getExtraFeeAmount();
		nameValuePairList.add(new NameValuePair("payTotal", df.format(payTotal)));

		// add credentials to name value pair list and execute web method to initialize wallet pay
		String walletPaymentInitXml = httpPost(activity, setUsernamePassword(activity, nameValuePairList));

		// define parser
		if (walletPaymentInitXml.length() > 0) {
			// Reached only for a non-empty reply; an empty reply leaves walletPayInfo as it was
			// passed in. The parser setup matches the one in PaymentWalletPayConfigGetWs.
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			// do not resolve external entities
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser sp = spf.newSAXParser();
			sp.parse(new InputSource(new StringReader(walletPaymentInitXml)), this);
		}
	}
}
