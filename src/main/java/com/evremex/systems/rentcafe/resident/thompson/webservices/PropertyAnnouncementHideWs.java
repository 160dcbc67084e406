/*
 * Asks the server to hide property announcements. It sends the ids of one current announcement
 * plus caret-joined id lists built from a separate announcement list. setAnnouncement and
 * setAnnouncements fill that state before hidePropertyAnnouncement is called. A non-empty reply is
 * parsed with this object as the SAX handler, using only the inherited handling.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.PropertyAnnouncement;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class PropertyAnnouncementHideWs extends WebServiceUtil {
	private PropertyAnnouncement mAnnouncement = new PropertyAnnouncement();
	private ArrayList<PropertyAnnouncement> mAnnouncements = new ArrayList<>();
	
	public void setAnnouncement(PropertyAnnouncement pa) {
		mAnnouncement = pa;
	}

	/**
	 * The caller's list is copied into the field, so later changes to the caller's list do not
	 * affect the request. Passing null leaves an empty list.
	 */
	public void setAnnouncements(ArrayList<PropertyAnnouncement> list) {
		mAnnouncements.clear();
		if (list != null)
			mAnnouncements.addAll(list);
	}
	
	public void hidePropertyAnnouncement(Activity activity) throws Exception {
		List<NameValuePair> params = new ArrayList<>();
		params.add(new NameValuePair("requestType", "HidePropertyAnnouncement"));
		params.add(new NameValuePair("AnnouncementId", Long.toString(mAnnouncement.getAnnouncementId())));
		params.add(new NameValuePair("MessageId", Long.toString(mAnnouncement.getMessageId())));

		// Ids are joined with "^" between items: announcements with ids 5 and 9 give "5^9", and an
		// empty list gives "". The same StringBuilder is reset and reused for the message ids, in
		// the same list order, so both lists pair up by position.
		StringBuilder sb = new StringBuilder();
		for (PropertyAnnouncement a : mAnnouncements) {
			if (sb.length() > 0)
				sb.append("^");
			sb.append(a.getAnnouncementId());
		}
		params.add(new NameValuePair("AnnouncementIds", sb.toString()));
		sb.setLength(0);
		for (PropertyAnnouncement a : mAnnouncements) {
			if (sb.length() > 0)
				sb.append("^");
			sb.append(a.getMessageId());
		}
		params.add(new NameValuePair("MessageIds", sb.toString()));

		// Parse errors are not caught here and propagate out of hidePropertyAnnouncement.
		String xml = httpPost(activity, setUsernamePassword(activity, params));
		if (xml.length() > 0) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(new InputSource(new StringReader(xml)), this);
		}
	}
}
