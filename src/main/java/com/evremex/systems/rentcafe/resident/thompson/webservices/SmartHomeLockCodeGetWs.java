/*
 * Fetches the resident's access code for one smart lock and keeps the LockCode text from the
 * reply. getLockCode(Activity, SmartHomeLock) delegates to postForLockCode with the request type
 * GetLockCode. postForLockCode sends the lock's user, gateway and device ids with the login, then
 * parses the reply with this object as the SAX handler, so endElement fills mLockCode.
 * SmartHomeLockCodeResetWs reuses postForLockCode with ResetLockCode and reads the result through
 * the same getter.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeLock;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Fetches the resident's own access code for one lock.
 */
public class SmartHomeLockCodeGetWs extends WebServiceUtil {

	/**
	 * Not reset before a post, so an empty reply leaves the previous code.
	 */
	private String mLockCode = "";

	public String getLockCode() {
		return mLockCode;
	}

	/**
	 * Event Handler: Element enclosing character data.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		if (localName.equalsIgnoreCase("LockCode")) {
			mLockCode = mCurrentValue;
		}
	}

	public void getLockCode(Activity activity, SmartHomeLock smartLock) throws Exception {
		postForLockCode(activity, smartLock, "GetLockCode");
	}

	/**
	 * Posts the request for one lock and reads the LockCode of the answer.
	 */
	protected void postForLockCode(Activity activity, SmartHomeLock smartLock, String requestType) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new NameValuePair("UserId", smartLock.getUserId()));
		params.add(new NameValuePair("GatewayId", smartLock.getLockGateway()));
		params.add(new NameValuePair("DeviceId", smartLock.getLockId()));
		// requestType is the only parameter that differs between the get and the reset requests.
		params.add(new NameValuePair("requestType", requestType));
		String returnString = httpPost(activity, setUsernamePassword(activity, params));

		if (returnString.length() > 0) {
			// handle response
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser parser = spf.newSAXParser();
			parser.parse(new InputSource(new StringReader(returnString)), this);
		}
	}
}
