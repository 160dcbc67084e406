/*
 * Asks the server for one smart lock's current state and battery level with a GetLockInformation
 * request, and writes both onto the caller's lock object during the SAX parse. getLockInfo must
 * run first to set mSmartLock; getSmartLock then clears that lock's loading flag and returns the
 * same instance.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeLock;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SmartHomeLockInfoWs extends WebServiceUtil {

	private SmartHomeLock mSmartLock;

	/**
	 * Clears the loading flag on every call, so reading the lock also marks it as no longer
	 * loading.
	 */
	public SmartHomeLock getSmartLock() {
		mSmartLock.setLoading(false);
		return mSmartLock;
	}

	/**
	 * Event Handler: Element enclosing character data.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		if (localName.equalsIgnoreCase("LockState")) {
			if (mCurrentValue.equalsIgnoreCase("Locked")) {
				mSmartLock.setLockStatus(Common.SmartHomeLockStatus.Locked);
			} else if (mCurrentValue.equalsIgnoreCase("Unlocked")) {
				mSmartLock.setLockStatus(Common.SmartHomeLockStatus.Unlocked);
			} else {
				mSmartLock.setLockStatus(Common.SmartHomeLockStatus.Unknown);
			}
		} else if (localName.equalsIgnoreCase("LockBatteryStatus")) {
			try {
				// A numeric value such as "87.5" is stored as 87.5; text that Double.parseDouble
				// rejects, such as "N/A", stores 0.0 instead of failing the parse.
				mSmartLock.setBatteryStatus(Double.parseDouble(mCurrentValue));
			} catch (Exception ex) {
				mSmartLock.setBatteryStatus(0.0);
			}
		}
	}

	public void getLockInfo(Context context, SmartHomeLock smartLock) throws Exception {
		// Kept before the post because endElement writes into this object while the reply is
		// parsed.
		mSmartLock = smartLock;

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new NameValuePair("UserId", mSmartLock.getUserId()));
		params.add(new NameValuePair("GatewayId", mSmartLock.getLockGateway()));
		params.add(new NameValuePair("DeviceId", mSmartLock.getLockId()));
		params.add(new NameValuePair("requestType", "GetLockInformation"));
		String returnString = httpPost(context, setUsernamePassword(context, params));

		if (returnString.length() > 0) {
			// handle response
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser parser = spf.newSAXParser();
			parser.parse(new InputSource(new StringReader(returnString)), this);
		}
	}
}
