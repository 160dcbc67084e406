/*
 * Asks the server for the fee on a planned payment and keeps the fee fields from the reply. A
 * caller sets a PaymentDetail with setPaymentDetail and then calls getPaymentFee, which flattens
 * that detail and its unpaid charges into request pairs and posts them. It copies the raw
 * TRANSACTIONS section out of the reply text, then SAX-parses the whole reply with this object as
 * handler so endElement fills the fee fields. Without setPaymentDetail, the request is built from
 * the empty PaymentDetail made in the constructor.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.PaymentDetail;
import com.evremex.systems.rentcafe.resident.thompson.classes.UnpaidCharge;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.StringReader;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PaymentFeeGetWs extends WebServiceUtil {

	private PaymentDetail mPaymentDetail;
	private String mFeeDescription;
	private double mFeeAmount;
	private String mFeeText;
	private boolean mIsPP2Fee;
	/**
	 * Raw text between <TRANSACTIONS> and </TRANSACTIONS> in the last reply, kept unparsed; it is
	 * reset to empty at the start of each getPaymentFee call.
	 */
	private String mTransactionDetails;
	private String mCustomNarrative;
	
	public PaymentFeeGetWs() {
		mPaymentDetail = new PaymentDetail();
		mFeeDescription = "";
		mFeeAmount = 0;
		mFeeText = "";
		mIsPP2Fee = false;
		mTransactionDetails = "";
		mCustomNarrative = "";
	}
	
	public void setPaymentDetail(PaymentDetail pd) {
		mPaymentDetail = pd;
	}
	
	public String getFeeDescription() {
		return mFeeDescription;
	}
	
	public double getFeeAmount() {
		return mFeeAmount;
	}
	
	public String getFeeText() {
		return mFeeText;
	}
	
	public boolean isPP2Fee() {
		return mIsPP2Fee;
	}
	
	public String getTransactionDetails() {
		return mTransactionDetails;
	}

	public String getCustomNarrative() {
		return mCustomNarrative;
	}
	
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		super.endElement(namespaceURI, localName, qName);
		if (localName.equalsIgnoreCase("FeeDesc")) {
			mFeeDescription = mCurrentValue;
		} else if (localName.equalsIgnoreCase("FeeAmnt")) {
			try {
				// "2.50" parses to 2.5; an empty or malformed amount falls back to 0 instead of
				// failing the parse.
				mFeeAmount = Double.parseDouble(mCurrentValue);
			} catch (NumberFormatException e) {
				mFeeAmount = 0;
			}
		} else if (localName.equalsIgnoreCase("FeeText")) {
			mFeeText = mCurrentValue;
		} else if (localName.equalsIgnoreCase("PPBasedFee")) {
			// Any non-empty value other than exactly "0" counts as true, so "1" and even "0.00"
			// set the flag, while "" and "0" clear it.
			mIsPP2Fee = mCurrentValue.length() > 0 && !mCurrentValue.equals("0");
		} else if (localName.equalsIgnoreCase("CustomNarrative")) {
			try {
				// On a decode failure the narrative becomes empty rather than keeping a value from
				// an earlier reply.
				mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
			} catch (Exception e) {
				mCustomNarrative = "";
			}
		}
	}

	public void getPaymentFee(Activity a) throws Exception {
		mTransactionDetails = "";
		
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new NameValuePair("requestType", "GetFeeByChargeId"));
		
		// Format amounts with the US locale regardless of the device locale
		Locale oldLocale = Locale.getDefault();
		Locale newLocale = new Locale("en", "US");
		Locale.setDefault(newLocale);
		
		// The formatter takes its decimal symbols from the default locale when it is built, so it
		// keeps a '.' separator after the old default is restored below and for every later use of
		// df. With the pattern #.##, 1234.567 gives "1234.57" and 10.0 gives "10", with no
		// grouping commas.
		DecimalFormat df = new DecimalFormat("#.##");
		pairs.add(new NameValuePair("Amount", df.format(mPaymentDetail.getPaymentAmount())));
		
		Locale.setDefault(oldLocale);
		
		// Only ACH sends IsCC 0; credit, debit and any other type send 1.
		pairs.add(new NameValuePair("IsCC", mPaymentDetail.getPaymentType() == Common.PaymentType.ACH ? "0" : "1"));
		pairs.add(new NameValuePair("IsRecur", "0"));
		pairs.add(new NameValuePair("prePayAmount", df.format(mPaymentDetail
				.getPrepaymentAmountToPay())));
		pairs.add(new NameValuePair("prePayAccountId", mPaymentDetail
				.getPrepaymentAccountId()));
		pairs.add(new NameValuePair("prePayChargeCodeId", mPaymentDetail
				.getPrepaymentChargeCodeId()));
		
		StringBuilder paymentAmounts = new StringBuilder();
		StringBuilder paymentCharges = new StringBuilder();
		StringBuilder paymentTypes = new StringBuilder();
		// The three strings are joined in the same charge order with ^ between items, so position
		// n in each refers to the same charge. For example, two charges of 100 and 25.5 give
		// payAmounts "100^25.5". With no charges, all three are sent as empty strings.
		for (UnpaidCharge uc : mPaymentDetail.getUnpaidCharges()) {
			if (paymentAmounts.length() > 0) paymentAmounts.append("^");
			paymentAmounts.append(df.format(uc.getAmountToPay()));
			
			if (paymentCharges.length() > 0) paymentCharges.append("^");
			paymentCharges.append(Long.toString(uc.getChargeId()));
			
			if (paymentTypes.length() > 0) paymentTypes.append("^");
			paymentTypes.append(uc.getTypeId());
		}
		pairs.add(new NameValuePair("payAmounts", paymentAmounts.toString()));
		pairs.add(new NameValuePair("payCharges", paymentCharges.toString()));
		pairs.add(new NameValuePair("payChargeTypeIds", paymentTypes.toString()));
		
		pairs.add(new NameValuePair("accountId", mPaymentDetail.getPaymentAccountId()));
		pairs.add(new NameValuePair("accountDesc", mPaymentDetail.getPaymentAccountDescription()));
		String type = "";
		switch(mPaymentDetail.getPaymentType()) {
		case ACH:
			type = "ach";
			break;
		case CreditCard:
			type = "cc";
			break;
		case DebitCard:
			type = "db";
			break;
		// Any other payment type sends an empty payType.
		default:
			break;
		
		}
		pairs.add(new NameValuePair("payType", type));
		pairs.add(new NameValuePair("cardType", mPaymentDetail.getPaymentAccountType()));

		pairs = setUsernamePassword(a, pairs);
		
		// Perform the WebService call to get the data back
		String sRetVal = httpPost(a, pairs);
		if (sRetVal.length() > 0) {
		
			// Extract the raw transaction details from the returned data
			int startTransactions = sRetVal.indexOf("<TRANSACTIONS>");
			int endTransactions = sRetVal.indexOf("</TRANSACTIONS>");
			// The section is copied only when both tags are present; otherwise mTransactionDetails
			// stays empty from the reset above.
			if (startTransactions >= 0 && startTransactions < sRetVal.length()) {
				if (endTransactions >= 0 && endTransactions < sRetVal.length()) {
					mTransactionDetails = sRetVal.substring(startTransactions + "<TRANSACTIONS>".length(), endTransactions);
				}
			}
			
			// Create SAX parser and parse the XML data returned
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			
			// Specify all of the XML data to parse
			InputSource inputSource = new InputSource(new StringReader(sRetVal));
			sp.parse(inputSource, this);
		}
	}
}
