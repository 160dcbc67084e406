/*
 * Checks a message addressed to a resident contact and posts it to the web service as a
 * SendEmailToContact request. When a check fails, a localized text goes into the inherited
 * mErrorMessage and nothing is sent. The checks run in the order contact, subject, body, so only
 * the first failure is reported. The reply is parsed with this object as the SAX handler, and its
 * two overrides only pass each call to the base handlers.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentContact;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@SuppressWarnings("unused")
public class ResidentContactUsEmailSendWs extends WebServiceUtil {
	/**
	 * Both handler overrides only delegate to WebServiceUtil, so reading the reply depends
	 * entirely on the base class.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		super.startElement(uri, localName, qName, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
	}
	
	/**
	 * Invalid input returns normally rather than throwing, so callers must look at the error
	 * message. Exceptions from posting or parsing propagate. The activity must not be null, since
	 * it supplies the error strings.
	 */
	public void sendEmailToContact(Activity activity, ResidentContact residentContact,
	                               String subject, String body) throws Exception {
		// The contact needs a non-null, non-empty name and email. Here " " counts as non-empty,
		// while for the subject and body whitespace alone fails.
		if ((residentContact == null) || (residentContact.getName() == null) || (residentContact.getName().length() == 0) ||
				(residentContact.getEmail() == null) || (residentContact.getEmail().length() == 0)) {
			mErrorMessage = activity.getString(R.string.contact_us_invalid);
		} else if ((subject == null) || (subject.trim().length() == 0)) {
			mErrorMessage = activity.getString(R.string.contact_us_subject_invalid);
		} else if ((body == null) || (body.trim().length() == 0)) {
			mErrorMessage = activity.getString(R.string.contact_us_message_invalid);
		} else {
			// Values are trimmed only after the emptiness checks; subject and body are checked
			// trimmed, while whitespace-only contact fields pass validation and are sent trimmed.
			// Trimming also changes the caller's contact object.
			residentContact.setName(residentContact.getName().trim());
			residentContact.setEmail(residentContact.getEmail().trim());
			subject = subject.trim();
			body = body.trim();

			List<NameValuePair> nameValuePairs = new ArrayList<>();
			// Fields come before the request type, and the credentials are added last. The list
			// returned by setUsernamePassword replaces the local one.
			nameValuePairs.add(new NameValuePair("ContactName", residentContact.getName()));
			nameValuePairs.add(new NameValuePair("ContactEmail", residentContact.getEmail()));
			nameValuePairs.add(new NameValuePair("EmailSubject", subject));
			nameValuePairs.add(new NameValuePair("EmailBody", body));
			nameValuePairs.add(new NameValuePair("requestType", "SendEmailToContact"));
			nameValuePairs = WebServiceUtil.setUsernamePassword(activity, nameValuePairs);

			String response = httpPost(activity, nameValuePairs);

			// On an empty reply the parse step is skipped.
			if (response.length() > 0) {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();
				sp.parse(new InputSource(new StringReader(response)), this);
			}
		}
	}
}
