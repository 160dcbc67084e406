/*
 * Sends an away notice to the web service to be saved, flattening its fields and its selected
 * services into request parameters. Dates are sent as M/d/yyyy in US format, the state as its code
 * and the country as its numeric id. Services are sent as joined id and name strings, together
 * with the ids of the services passed in as existing. The reply is parsed with this object as the
 * SAX handler, and this class overrides none of the SAX callbacks.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.AwayNotice;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class ConciergeAwayNoticeSetWs extends WebServiceUtil {

	/**
	 * existingServices may be null or empty; either way, ExistingServiceIds is sent as an empty
	 * string.
	 */
	public void setAwayNotice(Activity context, AwayNotice awayNotice, ArrayList<AwayNotice.AwayNoticeService> existingServices) throws Exception {

		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new NameValuePair("requestType", "SetResidentAwayNotice"));
		nameValuePairs.add(new NameValuePair("AwayNoticeId", Integer.toString(awayNotice.getAwayNoticeId())));
		nameValuePairs.add(new NameValuePair("StartDate", Formatter.fromCalendarToString(awayNotice.getStartDate(), "M/d/yyyy", Locale.US)));
		nameValuePairs.add(new NameValuePair("EndDate", Formatter.fromCalendarToString(awayNotice.getEndDate(), "M/d/yyyy", Locale.US)));
		nameValuePairs.add(new NameValuePair("Email", awayNotice.getEmail()));
		nameValuePairs.add(new NameValuePair("Phone", awayNotice.getPhone()));
		nameValuePairs.add(new NameValuePair("Address1", awayNotice.getAddress1()));
		nameValuePairs.add(new NameValuePair("Address2", awayNotice.getAddress2()));
		nameValuePairs.add(new NameValuePair("Address3", awayNotice.getAddress3()));
		nameValuePairs.add(new NameValuePair("City", awayNotice.getCity()));
		// If no state or country object is linked, an empty string is sent in its place.
		nameValuePairs.add(new NameValuePair("State", awayNotice.getState() != null ? awayNotice.getState().getCode() : ""));
		nameValuePairs.add(new NameValuePair("ZipCode", awayNotice.getZipCode()));
		nameValuePairs.add(new NameValuePair("Country", awayNotice.getCountry() != null ? Integer.toString(awayNotice.getCountry().getCountryId()) : ""));
		nameValuePairs.add(new NameValuePair("Notes", awayNotice.getNotes()));

		// Only selected services are sent, in list order and in three forms: ids joined by ^, ids
		// joined by commas, and names joined by commas. For example, selected services 3 "Mail"
		// and 7 "Plants" give "3^7", "3,7" and "Mail,Plants".
		StringBuilder newServiceIds = new StringBuilder();
		StringBuilder newServiceDescs = new StringBuilder();
		StringBuilder serviceIds = new StringBuilder();
		for (AwayNotice.AwayNoticeService service : awayNotice.getServices()) {

			if (service.isSelected()){
				// A separator goes before every item except the first, so no string has a leading
				// or trailing separator.
				if (serviceIds.length() > 0) {
					serviceIds.append("^");
				}
				serviceIds.append(service.getServiceId());

				if (newServiceIds.length() > 0) {
					newServiceIds.append(",");
				}
				newServiceIds.append(service.getServiceId());

				if (newServiceDescs.length() > 0) {
					newServiceDescs.append(",");
				}
				newServiceDescs.append(service.getServiceName());
			}
		}
		nameValuePairs.add(new NameValuePair("ServiceId", serviceIds.toString()));
		nameValuePairs.add(new NameValuePair("NewServiceIds", newServiceIds.toString()));
		nameValuePairs.add(new NameValuePair("NewServiceNames", newServiceDescs.toString()));

		StringBuilder existingServiceIds = new StringBuilder();
		// Every existing service is sent, whether or not it is selected.
		if (existingServices != null && !existingServices.isEmpty()) {
			for (AwayNotice.AwayNoticeService serviceDetails : existingServices) {

				if (existingServiceIds.length() > 0) {
					existingServiceIds.append(",");
				}
				existingServiceIds.append(serviceDetails.getServiceId());
			}
		}
		nameValuePairs.add(new NameValuePair("ExistingServiceIds", existingServiceIds.toString()));

		nameValuePairs = setUsernamePassword(context, nameValuePairs);
		String temp = httpPost(context, nameValuePairs);

		// An empty reply is not parsed.
		if (temp.length() > 0) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			InputSource inputSource = new InputSource(new StringReader(temp));
			sp.parse(inputSource, this);
		}
	}
}
