/*
 * Sends a LockDoor request for one smart lock and writes the lock state reported in the reply back
 * onto that same lock object. lockDoor stores the caller's lock in mLock before posting, so
 * endElement can update it during the SAX parse, and getLock returns that instance afterwards.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeLock;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SmartHomeLockDoorWs extends WebServiceUtil {

	private SmartHomeLock mLock;

	public SmartHomeLock getLock() {
		return mLock;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Only delegates to the base handler; no element here sets up any state.
		super.startElement(uri, localName, qName, attributes);

	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		if (localName.equalsIgnoreCase("LockState")) {
			// Matched case-insensitively: "Locked" and "Unlocked" map to their statuses, and any
			// other text, including an empty string, sets Unknown.
			if (mCurrentValue.equalsIgnoreCase("Locked")) {
				mLock.setLockStatus(Common.SmartHomeLockStatus.Locked);
			} else if (mCurrentValue.equalsIgnoreCase("Unlocked")) {
				mLock.setLockStatus(Common.SmartHomeLockStatus.Unlocked);
			} else {
				mLock.setLockStatus(Common.SmartHomeLockStatus.Unknown);
			}
		}
	}

	public void lockDoor(Activity activity, SmartHomeLock smartLock) throws Exception {

		// With a null activity or lock nothing is sent, and mLock keeps its previous value.
		if (activity != null && smartLock != null) {
			mLock = smartLock;

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new NameValuePair("UserId", smartLock.getUserId()));
			params.add(new NameValuePair("GatewayId", smartLock.getLockGateway()));
			params.add(new NameValuePair("DeviceId", smartLock.getLockId()));
			params.add(new NameValuePair("requestType", "LockDoor"));
			String returnString = httpPost(activity, setUsernamePassword(activity, params));

			// An empty reply skips parsing, so the lock's status is left as it was.
			if (returnString.length() > 0) {
				// handle response
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				SAXParser parser = spf.newSAXParser();
				parser.parse(new InputSource(new StringReader(returnString)), this);
			}
		}
	}

}
