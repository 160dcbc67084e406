/*
 * Asks the portal to send a password-reset e-mail for an address and reads back a success flag and
 * a message. sendForgotPasswordEmail posts to the server of the given country without login
 * credentials. It parses the reply with this object as the SAX handler, whose endElement stores
 * Success and Message, and isSuccess and getMessage are read after the call.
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

/**
 * Asks the portal to mail a password-reset link to an e-mail address and reads back a success
 * flag and the confirmation message.
 */
public class ForgotPasswordSendEmailWs extends WebServiceUtil {
	/**
	 * Not reset before a request, so an empty reply leaves the previous result in place.
	 */
	private boolean mIsSuccess = false;
	private String mMessage = "";

	public boolean isSuccess() {
		return mIsSuccess;
	}

	public String getMessage() {
		return mMessage;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		if (localName.equalsIgnoreCase("Success")) {
			// Boolean.parseBoolean gives true only for "true" in any case; "1", "yes" or null all
			// give false.
			mIsSuccess = Boolean.parseBoolean(mCurrentValue);
		} else if (localName.equalsIgnoreCase("Message")) {
			mMessage = mCurrentValue;
		}
	}

	/**
	 * Like SaveNewPassword, the request carries no login credentials.
	 */
	public void sendForgotPasswordEmail(Activity activity, Common.WebServiceServerCountry country, String email) throws Exception {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new NameValuePair("requestType", "SendForgotPasswordEmail"));
		nameValuePairs.add(new NameValuePair("Email", email));

		String response = httpPost(activity, country, nameValuePairs);

		if (response.length() > 0) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// Turning off external general and parameter entities stops the parser from loading
			// outside content named in the reply's DOCTYPE.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(new InputSource(new StringReader(response)), this);
		}
	}
}
