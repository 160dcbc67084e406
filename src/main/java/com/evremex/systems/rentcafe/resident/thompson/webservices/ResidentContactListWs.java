/*
 * Requests the resident's contact list from the web service and turns the XML reply into
 * ResidentContact objects plus one narrative string. getResidentContacts resets the parse state,
 * keeps the activity as a context, posts the request and then parses the reply with this object as
 * the SAX handler. startElement opens a new contact at each Contact element, and endElement fills
 * that contact's fields and appends it to the list when the Contact element closes. Callers read
 * getContacts and getCustomNarrative after getResidentContacts returns.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;
import android.content.Context;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentContact;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@SuppressWarnings("unused")
public class ResidentContactListWs extends WebServiceUtil {
	/**
	 * Contact being filled between a Contact start tag and its end tag; it is null outside one.
	 */
	private ResidentContact mContact;
	/**
	 * The list itself is handed out by getContacts and cleared at the start of each request, so a
	 * reference held by a caller is refilled by later calls.
	 */
	private final ArrayList<ResidentContact> mContacts = new ArrayList<>();
	private String mCustomNarrative;
	/**
	 * Set by getResidentContacts; while it is null, names are stored but the translated name is
	 * left unset.
	 */
	private Context mContext;
	
	public ArrayList<ResidentContact> getContacts() {
		return mContacts;
	}
	
	public String getCustomNarrative() {
		return mCustomNarrative;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// Element names are matched without regard to case, on the local name that the
		// namespace-aware parser supplies.
		if (localName.equalsIgnoreCase("Contact")) {
			mContact = new ResidentContact();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName.equalsIgnoreCase("Contact")) {
			if (mContact != null) {
				mContacts.add(mContact);
			}
			mContact = null;
		} else if (localName.equalsIgnoreCase("Id")) {
			// An empty, null or non-numeric id such as "abc" makes Long.parseLong throw, so the
			// contact gets id 0.
			try {
				mContact.setContactId(Long.parseLong(mCurrentValue));
			} catch (Exception e) {
				mContact.setContactId(0L);
			}
		} else if (localName.equalsIgnoreCase("Name")) {
			mContact.setName(mCurrentValue);
			// Five known English labels are replaced by localized string resources, matched
			// without regard to case; any other name, such as "Leasing Office", is copied
			// unchanged as the translated name.
			if ((mCurrentValue != null) && (mContext != null)) {
				if (mCurrentValue.equalsIgnoreCase("Email Us")) {
					mContact.setNameTranslated(mContext.getString(R.string.contact_us_email_us));
				} else if (mCurrentValue.equalsIgnoreCase("Property")) {
					mContact.setNameTranslated(mContext.getString(R.string.contact_us_property));
				} else if (mCurrentValue.equalsIgnoreCase("Call Us")) {
					mContact.setNameTranslated(mContext.getString(R.string.contact_us_call_us));
				} else if (mCurrentValue.equalsIgnoreCase("Property Manager")) {
					mContact.setNameTranslated(mContext.getString(R.string.property_manager));
				} else if (mCurrentValue.equalsIgnoreCase("Maintenance Manager")) {
					mContact.setNameTranslated(mContext.getString(R.string.maintenance_manager));
				} else {
					mContact.setNameTranslated(mCurrentValue);
				}
			}
		} else if (localName.equalsIgnoreCase("Title")) {
			mContact.setTitle(mCurrentValue);
		} else if (localName.equalsIgnoreCase("Email")) {
			mContact.setEmail(mCurrentValue);
		} else if (localName.equalsIgnoreCase("Phone")) {
			mContact.setPhoneNumber(mCurrentValue);
		} else if (localName.equalsIgnoreCase("CustomNarrative")) {
			try {
				// The value is URL-decoded as UTF-8 and then passed through Common.fromHtml; URL
				// decoding turns "%20" and "+" into spaces. A null value or a malformed escape
				// throws, which leaves an empty narrative.
				mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
			} catch (Exception e) {
				mCustomNarrative = "";
			}
		}
	}
	
	public void getResidentContacts(Activity activity) throws Exception {
		// Clearing the state before the request keeps contacts from an earlier call out of this
		// result; the narrative is not reset here.
		mContact = null;
		mContacts.clear();
		mContext = activity;

		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new NameValuePair("requestType", "GetResidentContacts"));
		nameValuePairs = WebServiceUtil.setUsernamePassword(activity, nameValuePairs);
		
		String response = httpPost(activity, nameValuePairs);
		
		String xmlResponse = "";
		// On an empty reply nothing is parsed and the contact list stays empty.
		if (response.length() > 0) {
			// Keep only the contacts document; anything after its closing tag is dropped
			int stopIndex = response.indexOf("</Contacts>");
			xmlResponse = response.substring(0, stopIndex) + "</Contacts>";
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			sp.parse(new InputSource(new StringReader(xmlResponse)), this);
		}
	}
}
