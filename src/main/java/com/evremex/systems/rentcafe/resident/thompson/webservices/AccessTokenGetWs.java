/*
 * Asks the web service for an access token, using the username saved in the app's shared
 * preferences and the password from Common.getPassword. The XML reply is parsed with this object
 * as the SAX handler, so endElement captures the Token element. Callers read the result through
 * getToken once getAccessToken returns.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.content.Context;
import android.content.SharedPreferences;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AccessTokenGetWs extends WebServiceUtil {
	/**
	 * Starts empty and stays empty when the reply is empty or carries no Token element.
	 */
	private String mToken = "";

	String getToken() {
		return mToken;
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);

		// The element name is matched ignoring case, and if several Token elements arrive, the
		// last one wins.
		if (localName.equalsIgnoreCase("Token")) {
			mToken = mCurrentValue;
		}
	}

	void getAccessToken(Context context) throws Exception {
		List<NameValuePair> nameValuePairs;

		SharedPreferences sp = context.getSharedPreferences(
				context.getString(R.string.pref_key), Context.MODE_PRIVATE);
		String username = sp.getString(
				context.getString(R.string.pref_key_username), "");
		String password = Common.getPassword(context);

		// Add name value pairs
		nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new NameValuePair("requestType", "GetAccessToken"));
		nameValuePairs.add(new NameValuePair("Email", username));
		nameValuePairs.add(new NameValuePair("Password", password));

		String response = httpPost(context, nameValuePairs);
		// An empty reply skips parsing, so mToken keeps whatever it held before.
		if (response.length() > 0) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness makes SAX fill localName, which endElement compares against;
			// without it localName can arrive empty and no token would ever match.
			factory.setNamespaceAware(true);

			SAXParser saxParser = factory.newSAXParser();

			StringReader sr = new StringReader(response);
			InputSource input = new InputSource(sr);

			saxParser.parse(input, this); // handler
		}
	}

}
