/*
 * Asks the server for a payment-processor page and keeps the text of the reply's Page element as
 * HTML. paymentProcessorPageGet builds post parameters from the card id, payment type and ACH id,
 * then adds credentials through setUsernamePassword. It posts them with httpPost and parses any
 * non-empty reply with this object as the SAX handler, so endElement fills
 * mPaymentProcessorPageHtml during that call. Read getPaymentProcessorPageHtml only after the call
 * returns.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PaymentProcessorPageGetWs extends WebServiceUtil{
	/**
	 * Starts empty and is never reset, so a later reply without a Page element leaves the previous
	 * HTML in place.
	 */
	private String mPaymentProcessorPageHtml = "";
	
	public String getPaymentProcessorPageHtml() {
		return mPaymentProcessorPageHtml;
	}
	
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		// The tag match ignores case, so "page" or "PAGE" is taken too.
		if (localName.equalsIgnoreCase("Page")) {
			mPaymentProcessorPageHtml = mCurrentValue;
		}
	}
	
	public void paymentProcessorPageGet(Activity activity, long cardIdToEdit, Common.PaymentType paymentType, long achDataId) throws Exception{
	    List<NameValuePair> postParameters = new ArrayList<NameValuePair>();

	    postParameters.add(new NameValuePair("requestType", "GetPaymentProcessorPage"));
	    // A card id of zero or less means a new card. For example, 0 sends IsAddingNewCard "1" and
	    // no CardIdToEdit, while 42 sends "0" plus CardIdToEdit "42".
	    postParameters.add(new NameValuePair("IsAddingNewCard", (cardIdToEdit <= 0) ? "1" : "0"));
        // paymentType can equal only one constant, so at most one of these two flags is "1". Any
        // other type sends both as "0".
        postParameters.add(new NameValuePair("IsForDebitCard", (paymentType == Common.PaymentType.DebitCard) ? "1" : "0"));
        postParameters.add(new NameValuePair("IsForACH", (paymentType == Common.PaymentType.ACH) ? "1" : "0"));
        // AchDataId is added only when it is positive.
        if (achDataId > 0) {
            postParameters.add(new NameValuePair("AchDataId", Long.toString(achDataId)));
        }
        if (cardIdToEdit > 0) {
            postParameters.add(new NameValuePair("CardIdToEdit", Long.toString(cardIdToEdit)));
        }

	    postParameters = setUsernamePassword(activity, postParameters);
	
	    String responseString = httpPost(activity, postParameters);
	
	    // An empty reply skips parsing, so the stored HTML stays as it was.
	    if (responseString.length() > 0) {
	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        spf.setNamespaceAware(true);
	        SAXParser sp = spf.newSAXParser();
	        sp.parse(new InputSource(new StringReader(responseString)), this);
	    }
	}
}
