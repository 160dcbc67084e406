/*
 * Fetches property events and builds PropertyEvent objects from the XML reply with a SAX handler.
 * getPropertyEvents clears the list, posts the request and parses a non-empty reply with this
 * object as the handler. startElement starts a new event for each Event element, and endElement
 * fills the date, times and description and appends the event when its element closes. Start and
 * end times are built on a clone of the event's date, so EventDate must come before StartTime and
 * EndTime within each Event.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.PropertyEvent;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PropertyEventsGetWs extends WebServiceUtil {
	private PropertyEvent mEvent = new PropertyEvent();
	/**
	 * getEvents returns this instance directly. It is cleared by each request and by each Events
	 * element.
	 */
	private final ArrayList<PropertyEvent> mEvents;
	
	public PropertyEventsGetWs() {
		mEvents = new ArrayList<>();
	}
	
	public ArrayList<PropertyEvent> getEvents() {
		return mEvents;
	}
	
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		if (localName.equalsIgnoreCase("Events"))
			mEvents.clear();
		else if (localName.equalsIgnoreCase("Event"))
			mEvent = new PropertyEvent();
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		super.endElement(namespaceURI, localName, qName);
		if (localName.equalsIgnoreCase("Event"))
			mEvents.add(mEvent);
		else if (localName.equalsIgnoreCase("Description"))
			mEvent.setDescription(Common.decodeXmlString(mCurrentValue));
		else if (localName.equalsIgnoreCase("EventDate"))
			mEvent.setEventDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
		else if (localName.equalsIgnoreCase("StartTime")) {
			if (mCurrentValue != null) {
				// The trimmed text is written back to mCurrentValue, which is the value the length
				// check below measures.
				mCurrentValue = mCurrentValue.trim();
				// Text longer than two characters is read as a clock time such as "07:30 PM". The
				// parsed hour of day (19) is set into the HOUR field of a clone of the event date,
				// minute 30 is copied, and the seconds are copied too.
				if (mCurrentValue.length() > 2) {
					Calendar hourMinuteCal = Formatter.fromStringToCalendar(mCurrentValue, "hh:mm aa", null);
					Calendar cal = (Calendar) mEvent.getEventDate().clone();
					cal.set(Calendar.HOUR, hourMinuteCal.get(Calendar.HOUR_OF_DAY));
					cal.set(Calendar.MINUTE, hourMinuteCal.get(Calendar.MINUTE));
					cal.set(Calendar.SECOND, hourMinuteCal.get(Calendar.SECOND));
					mEvent.setStartTime(cal);
				} else {
					// Shorter text is taken as a bare hour, for example "9", which gives 9:00:00
					// on the event date. Values 0 to 24 are accepted. Non-numeric or out-of-range
					// text keeps the -1 sentinel and leaves the start time unset.
					int hour = -1;
					try {
						hour = Integer.parseInt(mCurrentValue);
					} catch (Exception ignore) {		}
					if (hour >= 0 && hour < 25) {
						Calendar cal = (Calendar) mEvent.getEventDate().clone();
						cal.set(Calendar.HOUR, hour);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 0);
						mEvent.setStartTime(cal);
					}
				}
			}
		} else if (localName.equalsIgnoreCase("EndTime")) {
			// EndTime follows exactly the same two paths as StartTime, but writes the end time.
			if (mCurrentValue != null) {
				mCurrentValue = mCurrentValue.trim();
				if (mCurrentValue.length() > 2) {
					Calendar hourMinuteCal = Formatter.fromStringToCalendar(mCurrentValue, "hh:mm aa", null);
					Calendar cal = (Calendar) mEvent.getEventDate().clone();
					cal.set(Calendar.HOUR, hourMinuteCal.get(Calendar.HOUR_OF_DAY));
					cal.set(Calendar.MINUTE, hourMinuteCal.get(Calendar.MINUTE));
					cal.set(Calendar.SECOND, hourMinuteCal.get(Calendar.SECOND));
					mEvent.setEndTime(cal);
				} else {
					int hour = -1;
					try {
						hour = Integer.parseInt(mCurrentValue);
					} catch (Exception ignore) {		}
					if (hour >= 0 && hour < 25) {
						Calendar cal = (Calendar) mEvent.getEventDate().clone();
						cal.set(Calendar.HOUR, hour);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 0);
						mEvent.setEndTime(cal);
					}
				}
			}
		} 
	}
	
	public void getPropertyEvents(Activity activity) throws Exception {
		// Clearing first means a failed request or an empty reply leaves no stale events in the
		// list.
		mEvents.clear();
		List<NameValuePair> params = new ArrayList<>();
		params.add(new NameValuePair("requestType", "GetPropertyEvents"));
		String xml = httpPost(activity, setUsernamePassword(activity, params));
		if (xml.length() > 0) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(new InputSource(new StringReader(xml)), this);
		}
	}
}
