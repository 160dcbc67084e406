/*
 * Creates guest access for a smart lock through a CreateGuest request. addNewGuest does nothing if
 * the activity, lock or guest is null. Otherwise it formats the start and end times, reduces the
 * phone number to digits and dots, posts the request and parses the reply with the base handler.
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

@SuppressWarnings("unused")
public class SmartHomeGuestAddWs extends WebServiceUtil {
	public void addNewGuest(Activity activity, SmartHomeLock lock, SmartHomeLockGuest guest) throws Exception {
		if ((activity != null) && (lock != null) && (guest != null)) {
			// The US pattern uses a 12-hour clock without leading zeros on month, day or hour. The
			// replace calls rewrite any "p. m." or "a. m." text as "pm" or "am" and leave other
			// text unchanged. Both dates go through the same steps.
			String startDate = Formatter.fromCalendarToString(guest.getStartDate(), "M/d/yyyy h:mm:ss aa", Locale.US);
			startDate = startDate.replace("p. m.", "pm");
			startDate = startDate.replace("a. m.", "am");
			String endDate = Formatter.fromCalendarToString(guest.getEndDate(), "M/d/yyyy h:mm:ss aa", Locale.US);
			endDate = endDate.replace("p. m.", "pm");
			endDate = endDate.replace("a. m.", "am");
			// A null phone number is sent as an empty string.
			String phone = "";
			if (guest.getPhone() != null) {
				// Every character except digits and dots is removed, so "+1 (212) 555-0100"
				// becomes "12125550100".
				phone = guest.getPhone().replaceAll("[^\\d.]", "");
			}

			List<NameValuePair> nameValuePairs = new ArrayList<>();
			nameValuePairs.add(new NameValuePair("GuestName", guest.getName()));
			nameValuePairs.add(new NameValuePair("GuestEmail", guest.getEmail()));
			nameValuePairs.add(new NameValuePair("GuestPhone", phone));
			nameValuePairs.add(new NameValuePair("AccessFromDate", startDate));
			nameValuePairs.add(new NameValuePair("AccessToDate", endDate));
			nameValuePairs.add(new NameValuePair("GatewayId", lock.getLockGateway()));
			nameValuePairs.add(new NameValuePair("DeviceId", lock.getLockId()));
			nameValuePairs.add(new NameValuePair("requestType", "CreateGuest"));
			nameValuePairs = WebServiceUtil.setUsernamePassword(activity, nameValuePairs);

			String response = httpPost(activity, nameValuePairs);

			// On an empty reply the parse step is skipped and no error is raised here.
			if (response.length() > 0) {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();
				sp.parse(new InputSource(new StringReader(response)), this);
			}
		}
	}
}
