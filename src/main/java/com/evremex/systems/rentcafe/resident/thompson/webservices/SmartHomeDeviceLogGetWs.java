/*
 * Loads the activity log of a smart-home device into a list of SmartHomeLockActivity entries.
 * getDeviceLog clears earlier results, posts the device identifiers and parses the reply with this
 * handler. Each ActivityLog element starts a new entry, and its child elements fill the state,
 * person, method and time. When an ActivityLog element closes, the entry is appended unless its
 * method is Cloud. getActivities returns the list itself.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeDevice;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeLockActivity;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@SuppressWarnings("unused")
public class SmartHomeDeviceLogGetWs extends WebServiceUtil {
	/**
	 * Entry being built; it is null between ActivityLog elements, so child elements outside one
	 * are ignored.
	 */
	private SmartHomeLockActivity mActivity;
	private final ArrayList<SmartHomeLockActivity> mActivities = new ArrayList<>();
	
	public ArrayList<SmartHomeLockActivity> getActivities() {
		return mActivities;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// An ActivityLogs start tag also clears the list, so if a reply holds several such blocks,
		// only the entries of the last one remain.
		if (localName.equalsIgnoreCase("ActivityLogs")) {
			mActivities.clear();
		} else if (localName.equalsIgnoreCase("ActivityLog")) {
			mActivity = new SmartHomeLockActivity();
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		
		if (localName.equalsIgnoreCase("ActivityLog")) {
			// Entries whose method is Cloud are dropped. Entries with no Method element, or with
			// an unmatched one, keep the method they were created with and are kept.
			if ((mActivity != null) && (mActivity.getMethod() != Common.SmartHomeLockActivityMethod.Cloud)) {
				mActivities.add(mActivity);
			}
			mActivity = null;
		} else if (localName.equalsIgnoreCase("State")) {
			if (mActivity != null) {
				// Numeric states are shown as percentages
				try {
					// For example "50" becomes "50%", while "Locked" fails to parse, prints a
					// stack trace and is stored unchanged.
					Double.parseDouble(mCurrentValue);
					mCurrentValue += "%";
				} catch (Exception e) {
					e.printStackTrace();
				}
				mActivity.setState(mCurrentValue);
			}
		} else if (localName.equalsIgnoreCase("PersonName")) {
			if (mActivity != null) {
				mActivity.setPerson(mCurrentValue);
			}
		} else if (localName.equalsIgnoreCase("Method")) {
			if (mActivity != null) {
				// Values are matched without regard to case; any other value leaves the entry's
				// method as it was.
				if (mCurrentValue.equalsIgnoreCase("Cloud")) {
					mActivity.setMethod(Common.SmartHomeLockActivityMethod.Cloud);
				} else if (mCurrentValue.equalsIgnoreCase("Manual")) {
					mActivity.setMethod(Common.SmartHomeLockActivityMethod.Manual);
				} else if (mCurrentValue.equalsIgnoreCase("Keypad")) {
					mActivity.setMethod(Common.SmartHomeLockActivityMethod.Keypad);
				}
			}
		} else if (localName.equalsIgnoreCase("ActivityTime")) {
			if (mActivity != null) {
				// The time is parsed with month first and a 24-hour clock, as "MM/dd/yyyy
				// HH:mm:ss".
				mActivity.setTime(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy HH:mm:ss", null));
			}
		}
	}
	
	public void getDeviceLog(Activity activity, SmartHomeDevice device) throws Exception {
		// Resetting before the request keeps entries from an earlier call out of this result.
		mActivity = null;
		mActivities.clear();
		String deviceType;
		// Each known device type maps to the same fixed code strings that the other device
		// requests use; any other type sends an empty code.
		switch (device.getDeviceType()) {
			case ContactSensor:
				deviceType = "3";
				break;
			case Dimmer:
				deviceType = "4";
				break;
			case Switch:
				deviceType = "5";
				break;
			case Outlet:
				deviceType = "6";
				break;
			case MotionSensor:
				deviceType = "7";
				break;
			case WaterSensor:
				deviceType = "8";
				break;
			default:
				deviceType = "";
				break;
		}

		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new NameValuePair("DeviceType", deviceType));
		nameValuePairs.add(new NameValuePair("UserId", device.getUserId()));
		nameValuePairs.add(new NameValuePair("GatewayId", device.getGatewayId()));
		nameValuePairs.add(new NameValuePair("DeviceId", device.getDeviceId()));
		nameValuePairs.add(new NameValuePair("requestType", "GetDeviceActivityLog"));
		nameValuePairs = WebServiceUtil.setUsernamePassword(activity, nameValuePairs);

		String response = httpPost(activity, nameValuePairs);

		// On an empty reply the parse step is skipped and the list stays empty.
		if (response.length() > 0) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			sp.parse(new InputSource(new StringReader(response)), this);
		}
	}
}
