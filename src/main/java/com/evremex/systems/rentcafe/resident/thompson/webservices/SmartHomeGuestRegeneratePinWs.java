/*
 * Asks the server to issue a new access PIN for one guest of a smart lock. It posts the lock's
 * gateway and device ids, the guest's user id and the RegenerateGuestAccessPin request type. A
 * non-empty reply is parsed with this object as the SAX handler, so any response handling comes
 * from WebServiceUtil, and nothing is read back here.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeLock;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeLockGuest;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class SmartHomeGuestRegeneratePinWs extends WebServiceUtil {

	public void regeneratePin(Activity activity, SmartHomeLock smartLock, SmartHomeLockGuest smartLockGuest)
			throws Exception {

		// If any argument is null, the method returns without sending a request.
		if (activity != null && smartLock != null && smartLockGuest != null) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new NameValuePair("GatewayId", smartLock.getLockGateway()));
			params.add(new NameValuePair("DeviceId", smartLock.getLockId()));
			params.add(new NameValuePair("UserId", smartLockGuest.getUserId()));
			params.add(new NameValuePair("requestType", "RegenerateGuestAccessPin"));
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

}
