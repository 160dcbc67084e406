/*
 * Sends a guest's updated access window and contact details for one smart lock under the
 * UpdateGuestAccessSchedule request type. Dates are formatted to a fixed US pattern and the phone
 * is cut down to digits before the parameters are posted. A non-empty reply is parsed with this
 * object as the SAX handler, and no result is returned.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeLock;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeLockGuest;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class SmartHomeGuestUpdateWs extends WebServiceUtil {

	public void updateGuest(Activity activity, SmartHomeLock smartLock, SmartHomeLockGuest smartLockGuest)
			throws Exception {

		if (activity != null && smartLock != null && smartLockGuest != null) {
			// Strips every character except digits and dots, so "(212) 555-0100" becomes
			// "2125550100"; a null phone is sent as an empty string.
			String phone = smartLockGuest.getPhone() != null ? smartLockGuest.getPhone().replaceAll("[^\\d.]", "") : "";
			// Formats as month/day/year with a 12-hour clock, seconds and an am/pm marker, always
			// in Locale.US.
			String startDate = Formatter.fromCalendarToString(smartLockGuest.getStartDate(), "M/d/yyyy h:mm:ss aa",
					Locale.US);
			// Rewrites a spaced "p. m." or "a. m." marker to "pm" or "am" and leaves text without
			// one unchanged; the end date below goes through the same steps.
			startDate = startDate.replace("p. m.", "pm");
			startDate = startDate.replace("a. m.", "am");

			String endDate = Formatter
					.fromCalendarToString(smartLockGuest.getEndDate(), "M/d/yyyy h:mm:ss aa", Locale.US);
			endDate = endDate.replace("p. m.", "pm");
			endDate = endDate.replace("a. m.", "am");

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new NameValuePair("GuestName", smartLockGuest.getName()));
			params.add(new NameValuePair("AccessFromDate", startDate));
			params.add(new NameValuePair("AccessToDate", endDate));
			params.add(new NameValuePair("GatewayId", smartLock.getLockGateway()));
			params.add(new NameValuePair("DeviceId", smartLock.getLockId()));
			params.add(new NameValuePair("UserId", smartLockGuest.getUserId()));
			params.add(new NameValuePair("GuestEmail", smartLockGuest.getEmail()));
			params.add(new NameValuePair("GuestPhone", phone));
			params.add(new NameValuePair("requestType", "UpdateGuestAccessSchedule"));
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
