/*
 * Submits a new password with a password reset key and reads back whether the change worked.
 * saveNewPassword posts the key and the new password for the country that Common.getCountry
 * returns, and it does not call setUsernamePassword as the other requests do. It then parses any
 * non-empty reply with this object as the SAX handler. endElement picks up the success flag,
 * message and username, which the getters return afterwards.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ForgotPasswordSaveNewPasswordWs extends WebServiceUtil {
	/**
	 * The defaults are failure, an empty message and an empty username, and they stand until a
	 * reply supplies the matching elements. They are not reset between calls.
	 */
	private boolean mIsSuccessful = false;
	private String mMessage = "";
	private String mUserName = "";

	public boolean isSuccessful() {
		return mIsSuccessful;
	}

	public String getMessage() {
		return mMessage;
	}

	public String getUserName() {
		return mUserName;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);

		if (localName.equalsIgnoreCase("Success")) {
			// Only "true", in any case, counts as success; "1" or any other text gives false.
			mIsSuccessful = Boolean.parseBoolean(mCurrentValue);
		} else if (localName.equalsIgnoreCase("Message")) {
			mMessage = mCurrentValue;
		} else if (localName.equalsIgnoreCase("UserName")) {
			mUserName = mCurrentValue;
		}
	}

	public void saveNewPassword(Context context, String passwordResetKey, String newPassword) throws Exception {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		NameValuePair nameValuePair = null;
		nameValuePair = new NameValuePair("requestType", "SaveNewPassword");
		nameValuePairs.add(nameValuePair);
		nameValuePair = new NameValuePair("PasswordResetKey", passwordResetKey);
		nameValuePairs.add(nameValuePair);
		nameValuePair = new NameValuePair("NewPassword", newPassword);
		nameValuePairs.add(nameValuePair);
		
		// Uses the overload that takes a country code, so the request is routed by country.
		String response = httpPost(context, Common.getCountry(context), nameValuePairs);
		
		// An empty reply skips parsing, leaving isSuccessful false on a fresh instance.
		if (response.length() > 0) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();

			StringReader stringReader = new StringReader(response);
			InputSource inputSource = new InputSource(stringReader);
			saxParser.parse(inputSource, this);
		}
	}
}
