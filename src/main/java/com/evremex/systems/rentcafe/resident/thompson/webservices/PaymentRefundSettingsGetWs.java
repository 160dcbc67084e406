/*
 * Reads the tenant's refund settings from the server: whether refunds are supported, the service
 * fee and the selected refund account id. getRefundSettings resets the three fields, posts a
 * GetRefundSettings request with credentials, and parses any non-empty reply with this object as
 * handler. endElement fills the fields from matching elements, and the getters are meant to be
 * read after that call.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PaymentRefundSettingsGetWs extends WebServiceUtil{
	/**
	 * Each of these keeps its default unless the reply carries the matching element.
	 */
	private boolean mIsRefundSupported = false;
	private double mServiceFee = 0;
	private long mRefundAccountId = 0;
	
	public boolean isRefundSupported() {
		return mIsRefundSupported;
	}
	
	public double getServiceFee() {
		return mServiceFee;
	}
	
	public long getRefundAccountId() {
		return mRefundAccountId;
	}
	
    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {
        super.endElement(uri, localName, name);
        
        // Only "true", in any case, gives true; any other text gives false.
        if (localName.equalsIgnoreCase("IsPushToDebitEnabled")) {
        	mIsRefundSupported = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ServiceFeeAmt")) {
        	try {
        		// A fee that does not parse becomes 0.
        		mServiceFee = Double.parseDouble(mCurrentValue);
        	} catch (NumberFormatException ex) {
        		mServiceFee = 0;
        	}
        } else if (localName.equalsIgnoreCase("SelectRefundAccountId")) {
        	try {
        		// An account id that does not parse becomes 0.
        		mRefundAccountId = Long.parseLong(mCurrentValue);
        	} catch (Exception ex) {
        		mRefundAccountId = 0;
        	}
        }
    }
	/**
	 * Get tenant settings regarding refunds
	 */
	public void getRefundSettings(Activity activity) throws Exception{
		// The fields are reset before the request, so a reply missing an element gives the default
		// rather than the last call's value.
		mIsRefundSupported = false;
		mServiceFee = 0;
		mRefundAccountId = 0;
		
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>();

		postParameters.add(new NameValuePair("requestType", "GetRefundSettings"));

		postParameters = setUsernamePassword(activity, postParameters);

		String responseString = httpPost(activity, postParameters);

		if (responseString.length() > 0) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			sp.parse(new InputSource(new StringReader(responseString)), this);
		}
	}

}
