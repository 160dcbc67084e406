/*
 * Fetches property announcements and builds them into a list with a SAX handler.
 * getPropertyAnnouncements clears the list, sends the pop-up flag, the MFA-session flag from
 * shared preferences and an optional widget flag, then parses the reply with this object as the
 * handler. startElement starts a fresh PropertyAnnouncement for each Announcement element, and
 * endElement fills its fields from the element text. When the Announcement element closes, the
 * object is appended to the list unless its event type is UtilityBillDeliveryOptionChanged.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.PropertyAnnouncement;
import com.evremex.systems.rentcafe.resident.thompson.classes.PropertyAnnouncement.AnnouncementEventType;
import com.evremex.systems.rentcafe.resident.thompson.classes.PropertyAnnouncement.AnnouncementType;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PropertyAnnouncementsGetWs extends WebServiceUtil {
	private boolean mIsForPopUps = false;
	private PropertyAnnouncement mAnnouncement = new PropertyAnnouncement();
	/**
	 * getAnnouncements returns this same instance, not a copy. Every request and every
	 * Announcements element clears it, so a caller holding the reference sees its contents change.
	 */
	private final ArrayList<PropertyAnnouncement> mAnnouncements;
	
	public PropertyAnnouncementsGetWs() {
		mAnnouncements = new ArrayList<>();
	}
	
	public void setIsForPopUps(boolean isForPopUps) {
		mIsForPopUps = isForPopUps;
	}
	
	public ArrayList<PropertyAnnouncement> getAnnouncements() {
		return mAnnouncements;
	}
	
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		if (localName.equalsIgnoreCase("Announcements"))
			mAnnouncements.clear();
		else if (localName.equalsIgnoreCase("Announcement"))
			mAnnouncement = new PropertyAnnouncement();
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		super.endElement(namespaceURI, localName, qName);
		// Announcements whose event type is UtilityBillDeliveryOptionChanged (server value 8) are
		// dropped, and all others are appended. This relies on EventType appearing before the
		// Announcement element closes.
		if (localName.equalsIgnoreCase("Announcement")) {
			if (mAnnouncement.getEventType() != PropertyAnnouncement.AnnouncementEventType.UtilityBillDeliveryOptionChanged)
				mAnnouncements.add(mAnnouncement);
		} else if (localName.equalsIgnoreCase("AnnouncementId")) {
			try {
				// Long.parseLong throws on null or non-numeric text, and the catch turns either
				// case into id 0. The same rule applies to MessageId and RSVPInviteId below.
				mAnnouncement.setAnnouncementId(Long.parseLong(mCurrentValue));
			} catch (Exception exAnnouncementId) {
				mAnnouncement.setAnnouncementId(0);
			} 
		} else if (localName.equalsIgnoreCase("MessageId")) {
			try {
				mAnnouncement.setMessageId(Long.parseLong(mCurrentValue));
			} catch (Exception exMessageId) {
				mAnnouncement.setMessageId(0);
			} 
		} //  Title
		else if (localName.equalsIgnoreCase("Title"))
			mAnnouncement.setTitle(mCurrentValue); //  Description
		else if (localName.equalsIgnoreCase("Description"))
			mAnnouncement.setDescription(mCurrentValue); //  DisableOptOut
		else if (localName.equalsIgnoreCase("DisableOptOut"))
			mAnnouncement.setIsOptOutDisabled(Boolean.parseBoolean(mCurrentValue)); //  AnnouncementType
		else if (localName.equalsIgnoreCase("AnnouncementType")) {
			// Server values map as 1 to Adhoc and 2 to EventBased, and any other number to None.
			// Non-numeric text throws NumberFormatException, which is not caught here and
			// propagates out of the parse.
			AnnouncementType type = AnnouncementType.None;
			int typeValue = Integer.parseInt(mCurrentValue);
			if (typeValue == 1)
				type = AnnouncementType.Adhoc;
			else if (typeValue == 2)
				type = AnnouncementType.EventBased;
			mAnnouncement.setAnnouncementType(type);
		} //  EventType
		else if (localName.equalsIgnoreCase("EventType")) {
			AnnouncementEventType type = AnnouncementEventType.None;
			// The numbers 1 to 9 map in order to the event types below, and any other number
			// leaves None. Non-numeric text throws out of the parse, just as AnnouncementType
			// does.
			int typeValue = Integer.parseInt(mCurrentValue);
			if (typeValue == 1)
				type = AnnouncementEventType.PendingRenewalOffer;
			else if (typeValue == 2)
				type = AnnouncementEventType.AutopaySetupAfterRenewal;
			else if (typeValue == 3)
				type = AnnouncementEventType.PendingAddendum;
			else if (typeValue == 4)
				type = AnnouncementEventType.RegenerateRenewalLease;
			else if (typeValue == 5)
				type = AnnouncementEventType.RSVP;
			else if (typeValue == 6)
				type = AnnouncementEventType.NYLeaseRenewal;
			else if (typeValue == 7)
				type = AnnouncementEventType.RefundPaymentSetup;
			else if (typeValue == 8)
				type =AnnouncementEventType.UtilityBillDeliveryOptionChanged;
			else if (typeValue == 9)
				type = AnnouncementEventType.PaymentAccountSubmission;
			mAnnouncement.setEventType(type);
		}
		else if (localName.equalsIgnoreCase("RSVPInviteId")) {
			try {
				mAnnouncement.setRSVPInviteId(Long.parseLong(mCurrentValue));
			} catch (Exception exRSVPInviteId) {
				mAnnouncement.setRSVPInviteId(0L);
			}
		}
	}
	
	public void getPropertyAnnouncements(Activity activity, boolean forWidget) throws Exception {
		// The list is cleared before the request, so a failed request or an empty reply leaves it
		// empty rather than holding older results.
		mAnnouncements.clear();
		List<NameValuePair> params = new ArrayList<>();
		params.add(new NameValuePair("requestType", "GetPropertyAnnouncements"));
		params.add(new NameValuePair("IsForPopUps", mIsForPopUps ? "1" : "0"));
		SharedPreferences pref = activity.getSharedPreferences(activity.getString(R.string.pref_key), Context.MODE_PRIVATE);
		// The MFA flag is read from the app's private preferences and defaults to false when the
		// key has never been written, which sends "0".
		boolean mfaSucceedSession = pref.getBoolean(activity.getString(R.string.pref_key_mfa_session), false);
		params.add(new NameValuePair("IsMFALogin", mfaSucceedSession ? "1" : "0"));
		if (forWidget)
			params.add(new NameValuePair("isForWidget", "true"));
		String xml = httpPost(activity, setUsernamePassword(activity, params));
		if (!xml.isEmpty()) {
			// Every "<Announcements>" is prefixed with "<Content>", and one "</Content>" is
			// appended at the end, so the announcements and anything after them share a single
			// enclosing element. Replies without that tag are parsed unchanged.
			if (xml.contains("<Announcements>"))
				xml = xml.replace("<Announcements>", "<Content><Announcements>") + "</Content>";
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(new InputSource(new StringReader(xml)), this);
		}
	}
}
