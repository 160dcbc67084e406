/*
 * Saves the tenant's refund account choice by posting a SaveRefundSettings request with the
 * account id and credentials. A non-empty reply is parsed with this object as handler, which
 * overrides no SAX callbacks here.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class PaymentRefundSettingsSetWs extends WebServiceUtil{
    /**
     * Save tenant settings regarding refunds
     */
	public void setRefundSettings(Activity activity, long accountId) throws Exception{
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		// The account id is sent as its decimal string, for example 57 as "57", with no check on
		// its value.
		postParameters.add(new NameValuePair("AccountId", Long.toString(accountId)));
		postParameters.add(new NameValuePair("requestType", "SaveRefundSettings"));

		postParameters = setUsernamePassword(activity, postParameters);

		String responseString = httpPost(activity, postParameters);

		// Nothing is parsed when the reply is empty.
		if (responseString.length() > 0) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			sp.parse(new InputSource(new StringReader(responseString)), this);
		}
	}

}
