/*
 * Fetches the payment configuration for the signed-in resident and exposes it through getters.
 * getPaymentConfig posts a GetPayConfig request with the credentials added by setUsernamePassword.
 * It then runs a SAX parse with this object as the handler, so startElement and endElement fill
 * the fields as elements open and close. Any element the reply omits leaves its field at the
 * constructor default (false, empty or zero), so the getters should be read only after
 * getPaymentConfig returns.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PaymentConfigGetWs extends WebServiceUtil {

	private boolean mIsPartialPaymentAllowed;
	private boolean mIsPrepayAllowed;
	private boolean mIsMasterpassEnabled;
	private String mPrepayAccountId;
	private String mPrepayChargeCodeId;
	private int mRoommateCount;
	private String mMasterpassCheckoutId;
	private boolean mShouldShowPaymentChargeSelectInApp;
	/**
	 * Holds the text of each CustomNarrative element in reply order, URL-decoded as UTF-8 and
	 * passed through Common.fromHtml; the getter returns this same list object.
	 */
	private ArrayList<String> mCustomNarratives;
	
	public PaymentConfigGetWs() {
		mIsPartialPaymentAllowed = false;
		mIsPrepayAllowed = false;
		mIsMasterpassEnabled = false;
		mPrepayAccountId = "";
		mPrepayChargeCodeId = "";
		mRoommateCount = 0;
		mMasterpassCheckoutId = "";
		mShouldShowPaymentChargeSelectInApp = false;
		mCustomNarratives = new ArrayList<String>();
	}
	
	public boolean isPartialPaymentAllowed() {
		return mIsPartialPaymentAllowed;
	}
	
	public boolean isPrepayAllowed() {
		return mIsPrepayAllowed;
	}
	
	public boolean isMasterpassEnabled() {
		return mIsMasterpassEnabled;
	}
	
	public String getPrepayAccountId() {
		return mPrepayAccountId;
	}
	
	public String getPrepayChargeCodeId() {
		return mPrepayChargeCodeId;
	}
	
	public int getRoommateCount() {
		return mRoommateCount;
	}
	
	public String getMasterpassCheckoutId() {
		return mMasterpassCheckoutId;
	}
	
	public boolean shouldShowPaymentChargeSelectInApp() {
		return mShouldShowPaymentChargeSelectInApp;
	}

	public ArrayList<String> getCustomNarratives() {
		return mCustomNarratives;
	}
	
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// Clearing at the opening CustomNarratives tag stops entries from an earlier parse on the
		// same instance from piling up with the new ones.
		if (localName.equalsIgnoreCase("CustomNarratives")) {
			mCustomNarratives.clear();
		}
		
	}
	
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		super.endElement(namespaceURI, localName, qName);
		if (localName.equalsIgnoreCase("PrepayAllowed")) {
			// Boolean.parseBoolean gives true only for "true" in any letter case, so "1" or "yes"
			// leave prepay off; the same holds for the other flag elements.
			mIsPrepayAllowed = Boolean.parseBoolean(mCurrentValue);
		} else if (localName.equalsIgnoreCase("PrepayAccountId")) {
			mPrepayAccountId = mCurrentValue;
		} else if (localName.equalsIgnoreCase("PrepayChargeCodeId")) {
			mPrepayChargeCodeId = mCurrentValue;
		} else if (localName.equalsIgnoreCase("PartialAllowed")) {
			mIsPartialPaymentAllowed = Boolean.parseBoolean(mCurrentValue);
		} else if (localName.equalsIgnoreCase("IsMasterpassSupported")) {
			// Masterpass is never enabled for white label apps
			mIsMasterpassEnabled = (Common.getWhiteLabelCompany() > 0 || Common.getWhiteLabelProperty() > 0) ? false : Boolean.parseBoolean(mCurrentValue);
		} else if (localName.equalsIgnoreCase("RoommateCount")) {
			// A value such as "3" gives 3; an empty or non-numeric value throws
			// NumberFormatException and falls back to 0.
			try {
				mRoommateCount = Integer.parseInt(mCurrentValue);
			} catch (NumberFormatException e) {
				mRoommateCount = 0;
			}
		} else if (localName.equalsIgnoreCase("MasterpassCheckoutIdAndroid")) {
			mMasterpassCheckoutId = mCurrentValue;
		} else if (localName.equalsIgnoreCase("ShowPaymentChargeSelectInApp")) {
			mShouldShowPaymentChargeSelectInApp = Boolean.parseBoolean(mCurrentValue);
		} else if (localName.equalsIgnoreCase("CustomNarrative")) {
			try {
				// A value that fails to decode, for example one with a stray %-escape, is skipped
				// and its stack trace printed, so the list holds only the entries that decoded.
				mCustomNarratives.add(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void getPaymentConfig(Activity a) throws Exception {
		List<NameValuePair> pairs = new ArrayList<>();
		pairs.add(new NameValuePair("requestType", "GetPayConfig"));
		
		pairs = setUsernamePassword(a, pairs);
		
		// Perform the WebService call to get the data back
		String sRetVal = httpPost(a, pairs);

		// Parse the data that was returned
		if (sRetVal.length() > 0) {
			// Create SAX parser and parse the XML data returned
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser pass element names in localName, which every
			// check in endElement compares against; without it localName may be empty.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			
			// Specify all of the XML data to parse
			InputSource inputSource = new InputSource(new StringReader(sRetVal));
			sp.parse(inputSource, this);
		}
	}
}
