/*
 * Checks, without credentials and on the server of the given country, whether an e-mail address
 * already has a portal login. Call setEmail first, since getAccountUserName sends whatever mEmail
 * holds, or "" if it was never set. getAccountUserName clears the previous answer, posts
 * GetAccountUserName, and parses the reply with this object as the SAX handler, whose endElement
 * stores FirstName and IsAdmin.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Looks up whether an e-mail address already has a web login: the first name of that login
 * ("" when there is none) and whether it belongs to an admin user.
 */
public class RegistrationAccountUserNameGetWs extends WebServiceUtil {
	private String mEmail = "";
	private String mUserFirstName = "";
	private boolean mIsAdminUser = false;

	public void setEmail(String email) {
		// A null is stored as "", so mEmail is never null when sent.
		mEmail = email == null ? "" : email;
	}

	public String getUserFirstName() {
		return mUserFirstName;
	}

	public boolean isAdminUser() {
		return mIsAdminUser;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		if (localName.equalsIgnoreCase("FirstName")) {
			// A null value becomes "", so an empty name means no login was found.
			mUserFirstName = mCurrentValue == null ? "" : mCurrentValue;
		} else if (localName.equalsIgnoreCase("IsAdmin")) {
			mIsAdminUser = Formatter.fromStringToBoolean(mCurrentValue);
		}
	}

	public void getAccountUserName(Activity activity, Common.WebServiceServerCountry country) throws Exception {
		// Reset so that an empty reply reports no name and no admin, not the previous address's
		// answer.
		mUserFirstName = "";
		mIsAdminUser = false;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new NameValuePair("requestType", "GetAccountUserName"));
		params.add(new NameValuePair("Email", mEmail));

		String response = httpPost(activity, country, params);

		if (response.length() > 0) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			parser.parse(new InputSource(new StringReader(response)), this);
		}
	}
}
