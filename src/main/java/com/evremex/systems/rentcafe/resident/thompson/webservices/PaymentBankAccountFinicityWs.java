/*
 * Requests, with the resident's login, the URL of the Finicity page that links a bank account, and
 * keeps the FinicityUrl text from the reply. getFinicityUrl(Activity) posts and parses, filling
 * the field through endElement. The no-argument getFinicityUrl then returns that value.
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

/**
 * Gets the url of the bank-link (Finicity) page that adds a bank account to the resident's
 * payment accounts.
 */
public class PaymentBankAccountFinicityWs extends WebServiceUtil {
	/**
	 * Not cleared before a request, so an empty reply leaves the previous URL or the empty string.
	 */
	private String mFinicityUrl = "";

	public String getFinicityUrl() {
		return mFinicityUrl;
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		super.endElement(uri, localName, name);
		if (localName.equalsIgnoreCase("FinicityUrl")) {
			mFinicityUrl = mCurrentValue;
		}
	}

	public void getFinicityUrl(Activity activity) throws Exception {
		List<NameValuePair> postParameters = new ArrayList<>();
		postParameters.add(new NameValuePair("requestType", "GetFinicityUrl"));

		String responseString = httpPost(activity, setUsernamePassword(activity, postParameters));

		if (responseString.length() > 0) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			sp.parse(new InputSource(new StringReader(responseString)), this);
		}
	}
}
