package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.BankAccount;

import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Sends a bank account verification amount and reads back the remaining attempts and whether a
 * reset may be requested.
 */
public class PaymentBankAccountVerifyWs extends WebServiceUtil {

	private int mAttemptsRemaining;
	private boolean mCanRequestReset;
	private BankAccount mBankAccount;
	
	public int getAttemptsRemaining() {
		return mAttemptsRemaining;
	}
	
	public boolean canRequestReset() {
		return mCanRequestReset;
	}
	
	public BankAccount getBankAccount() {
		return this.mBankAccount;
	}
	
	public PaymentBankAccountVerifyWs() {
		
	}
	
	/**
	 * Attempts are zeroed first, so a reply without an AttemptsRemaining element reads as zero
	 * attempts left.
	 */
	public void verifyBankAccount(Activity a, BankAccount b, double amount) throws Exception {
		mAttemptsRemaining = 0;
		mBankAccount = b;
		
		// The US number format keeps a '.' as decimal separator on any device locale; "#.##" gives
		// at most two decimals and no grouping, e.g. 0.1 -> "0.1", 1234.5 -> "1234.5".
		DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
		df.applyPattern("#.##");
		
		// Build the request parameters
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new NameValuePair("requestType", "VerifyBankAccount"));
		pairs.add(new NameValuePair("AccountId", Integer.toString(b.getAccountId())));
		pairs.add(new NameValuePair("Amount", df.format(amount)));

		pairs = setUsernamePassword(a, pairs);

		// Perform the WebService call to get the data back
		String sRetVal = httpPost(a, pairs);

		if (sRetVal != null && sRetVal.length() > 0) {
			if (sRetVal.startsWith("<Error>")) {
				// Wrap a bare error response in a <Verify> tag so it parses like a normal reply
				sRetVal = String.format("<Verify>%s</Verify>", sRetVal);
			}
		}
		
		// Parse the data in the XML parser
		if (sRetVal.length() > 0) {
			// Create SAX parser and parse the XML data returned
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			
			// Specify all of the XML data to parse
			InputSource inputSource = new InputSource(new StringReader(sRetVal));
			sp.parse(inputSource, this);
		}
	}

	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		super.endElement(namespaceURI, localName, qName);
		// An unparsable count is only logged and leaves the previous value, which is zero from the
		// start of the call.
		if (localName.equalsIgnoreCase("AttemptsRemaining")) {
			// Parse the number of attempts remaining
			try {
				mAttemptsRemaining = Integer.parseInt(mCurrentValue);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (localName.equalsIgnoreCase("CanRequestReset")) {
			// Get whether we can request a reset or not.
			mCanRequestReset = Boolean.parseBoolean(mCurrentValue);
		}
	}

}
