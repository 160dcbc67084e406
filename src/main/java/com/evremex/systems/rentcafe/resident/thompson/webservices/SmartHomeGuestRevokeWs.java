/*
 * Revokes one guest's access to a smart lock by posting the lock's gateway and device ids, the
 * guest's user id and the RevokeGuestAccess request type. A non-empty reply is parsed with this
 * object as the handler, so only the inherited WebServiceUtil callbacks see it and no result is
 * exposed.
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

public class SmartHomeGuestRevokeWs extends WebServiceUtil {

	public void revokeGuestAccess(Activity activity, SmartHomeLock smartLock, SmartHomeLockGuest smartLockGuest)
			throws Exception {

		// A null activity, lock or guest skips the call entirely, and nothing is thrown.
		if (activity != null && smartLock != null && smartLockGuest != null) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new NameValuePair("GatewayId", smartLock.getLockGateway()));
			params.add(new NameValuePair("DeviceId", smartLock.getLockId()));
			params.add(new NameValuePair("UserId", smartLockGuest.getUserId()));
			params.add(new NameValuePair("requestType", "RevokeGuestAccess"));
			String returnString = httpPost(activity, setUsernamePassword(activity, params));

			// An empty reply skips parsing, so no handler callbacks run.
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
