/*
 * Saves the resident's answer to an RSVP invitation. saveRSVP sends the given RSVP's invitation
 * id, event id and guest count, with the login, in a SaveRSVPEvent request. It then parses any
 * reply with this object as the SAX handler. The class stores nothing itself, so the outcome is
 * left to what WebServiceUtil's handler keeps.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.RSVP;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Answers an RSVP invitation with the number of guests; an error comes back in the Error element.
 */
public class PropertyRSVPSaveWs extends WebServiceUtil
{
	public void saveRSVP(Activity activity, RSVP rsvp) throws Exception
	{
		// build request parameters
		List<NameValuePair> nameValuePairs = new ArrayList<>(4);
		nameValuePairs.add(new NameValuePair("requestType", "SaveRSVPEvent"));
		nameValuePairs.add(new NameValuePair("InvitationId", Long.toString(rsvp.getInvitationId())));
		nameValuePairs.add(new NameValuePair("EventId", Long.toString(rsvp.getEventId())));
		// The guest count is sent as given, with no range check; 0 goes as "0".
		nameValuePairs.add(new NameValuePair("NumOfGuests", Integer.toString(rsvp.getNumOfGuest())));
		nameValuePairs = WebServiceUtil.setUsernamePassword(activity, nameValuePairs);

		// make web service request
		String xml = httpPost(activity, nameValuePairs);

		// parse XML
		if( xml.length() > 0 )
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			InputSource inSource = new InputSource(new StringReader(xml));
			sp.parse(inSource, this);
		}
	}
}
