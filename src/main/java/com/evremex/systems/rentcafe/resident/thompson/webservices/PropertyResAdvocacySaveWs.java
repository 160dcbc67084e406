/*
 * Sends the resident's edited advocacy profile to the web service as a SaveAdvocacyInfo request.
 * updateResAdvocacy flattens the three selected-option lists into caret-separated strings and adds
 * the profile fields and credentials to the request. It then posts the request and runs the reply
 * through the SAX handler methods. Those methods only defer to WebServiceUtil, so nothing from the
 * reply is kept here.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentAdvocacy;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PropertyResAdvocacySaveWs extends WebServiceUtil
{
	public PropertyResAdvocacySaveWs()
	{
		super();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		super.endElement(uri, localName, qName);
	}

	public void updateResAdvocacy(Activity activity, ResidentAdvocacy resAdvocacy) throws Exception
	{
		// With a null activity or profile the method returns without sending anything and without
		// throwing.
		if( activity == null || resAdvocacy == null )
			return;

		StringBuilder interests = new StringBuilder();
		for( String interest : resAdvocacy.getSelectedInterests() )
		{
			// A caret goes before every item except the first, and each item is trimmed. For
			// example, [" Yoga", "Hiking "] becomes "Yoga^Hiking", which matches the split in
			// PropertyResAdvocacyGetWs. An empty list sends an empty string.
			if( interests.length() > 0 )
				interests.append("^");
			interests.append(interest.trim());
		}

		StringBuilder pets = new StringBuilder();
		for( String pet : resAdvocacy.getSelectedPetTypes() )
		{
			if( pets.length() > 0 )
				pets.append("^");
			pets.append(pet.trim());
		}

		StringBuilder commute = new StringBuilder();
		for( String comm : resAdvocacy.getSelectedCommuteTypes() )
		{
			if( commute.length() > 0 )
				commute.append("^");
			commute.append(comm.trim());
		}

		// build request parameters
		List<NameValuePair> nameValuePairs = new ArrayList<>(1);
		nameValuePairs.add(new NameValuePair("requestType", "SaveAdvocacyInfo"));
		// The photo parameter is included only when the image string is non-null and non-empty;
		// otherwise it is left out of the request entirely.
		if( resAdvocacy.getProfileImage() != null && resAdvocacy.getProfileImage().length() > 0 )
			nameValuePairs.add(new NameValuePair("ProfilePhoto", resAdvocacy.getProfileImage()));
		nameValuePairs.add(new NameValuePair("DisplayName", resAdvocacy.getNickName()));
		nameValuePairs.add(new NameValuePair("SMSPhoneNumber", resAdvocacy.getSmsPhoneNumber()));
		nameValuePairs.add(new NameValuePair("CommuteInfo", commute.toString()));
		nameValuePairs.add(new NameValuePair("PetInfo", pets.toString()));
		nameValuePairs.add(new NameValuePair("Interests", interests.toString()));
		// The active flag is sent as "1" or "0", not as true or false.
		nameValuePairs.add(new NameValuePair("IsActive", resAdvocacy.isActive() ? "1" : "0"));
		// setUsernamePassword returns the list to send, and its result replaces the local one.
		nameValuePairs = WebServiceUtil.setUsernamePassword(activity, nameValuePairs);

		// make web service request
		String xml = httpPost(activity, nameValuePairs);

		// parse XML
		if( xml.length() > 0 )
		{
			// process XML file
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			InputSource inSource = new InputSource(new StringReader(xml));
			sp.parse(inSource, this);
		}
	}
}
