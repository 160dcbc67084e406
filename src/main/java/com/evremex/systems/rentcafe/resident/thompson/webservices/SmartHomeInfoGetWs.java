/*
 * Fetches the resident's smart home inventory with one GetSmartHomeInfo request. It turns the XML
 * reply into lists of locks, thermostats, generic devices, amenity spaces and maintenance
 * messages, plus an FAQ link and a hub-offline flag. getSmartHomeInfo clears the device lists,
 * posts the request and runs the SAX parse with this object as the handler. startElement opens a
 * new object for each device element, and endElement copies child values into whichever object is
 * open and appends it to its list when its closing tag arrives. The getters are meant to be read
 * after getSmartHomeInfo returns.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeAmenitySpace;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeDevice;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeLock;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeThermostat;
import com.evremex.systems.rentcafe.resident.thompson.classes.SystemMaintenanceMessage;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SmartHomeInfoGetWs extends WebServiceUtil {

	private Activity mActivity;
	/**
	 * These hold the lock, thermostat, generic device, amenity space and maintenance message being
	 * built. Each is null outside its own element, which lets the shared UserId tag fill only the
	 * device that is currently open.
	 */
	private SmartHomeLock mLock;
	private SmartHomeThermostat mThermostat;
	private SmartHomeDevice mGenericDevice;
	private SmartHomeAmenitySpace mAmenitySpace;
	private SystemMaintenanceMessage mMaintenanceMessage;
	private String mFaqUrl;

	/**
	 * These final lists are cleared in place by getSmartHomeInfo, not replaced, so a list taken
	 * from a getter earlier is emptied and refilled by the next request.
	 */
	private final ArrayList<SmartHomeLock> mLocks = new ArrayList<SmartHomeLock>();
	private final ArrayList<SmartHomeThermostat> mThermostats = new ArrayList<SmartHomeThermostat>();
	private final ArrayList<SmartHomeDevice> mGenericDevices = new ArrayList<SmartHomeDevice>();
	private final ArrayList<SmartHomeAmenitySpace> mAmenitySpaces = new ArrayList<SmartHomeAmenitySpace>();
	private final ArrayList<SystemMaintenanceMessage> mMaintenanceMessages = new ArrayList<SystemMaintenanceMessage>();
	private boolean mIsHubOffline = false;

	public ArrayList<SmartHomeLock> getLocks() {
		return mLocks;
	}

	public ArrayList<SmartHomeThermostat> getThermostats() {
		return mThermostats;
	}

	public ArrayList<SmartHomeDevice> getGenericDevices() {
		return mGenericDevices;
	}

	public ArrayList<SmartHomeAmenitySpace> getAmenitySpaces() {
		return mAmenitySpaces;
	}

	/**
	 * Never returns null: before any FaqUrl element is parsed, or if decoding it failed, callers
	 * get an empty string.
	 */
	public String getFaqUrl() {
		return mFaqUrl == null ? "" : mFaqUrl;
	}

	public ArrayList<SystemMaintenanceMessage> getMaintenanceMessages() {
		return mMaintenanceMessages;
	}

	public boolean isHubOffline() {
		return mIsHubOffline;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		if (localName.equalsIgnoreCase("Lock")) {
			mLock = new SmartHomeLock();
		} else if (localName.equalsIgnoreCase("Thermostat")) {
			mThermostat = new SmartHomeThermostat();
		} else if (localName.equalsIgnoreCase("GenericDevice")) {
			mGenericDevice = new SmartHomeDevice();
		} else if (localName.equalsIgnoreCase("AmenitySpace")) {
			mAmenitySpace = new SmartHomeAmenitySpace();
			// Amenity spaces get their device type when created, so one is typed even if the reply
			// has no AmenitySpaceType element.
			mAmenitySpace.setDeviceType(Common.SmartHomeDeviceType.AmenitySpace);
		} else if (localName.equalsIgnoreCase("MaintenanceMessages")) {
			// Opening the MaintenanceMessages container is the only place the message list is
			// reset, so a reply without it keeps the messages from the previous request.
			mMaintenanceMessages.clear();
		} else if (localName.equalsIgnoreCase("MaintenanceMessage")) {
			mMaintenanceMessage = new SystemMaintenanceMessage();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		// The value is copied into each of the lock, thermostat and generic device that is open;
		// amenity spaces and maintenance messages never receive it.
		if (localName.equalsIgnoreCase("UserId")) {
			if (mLock != null)
				mLock.setUserId(mCurrentValue);
			if (mThermostat != null)
				mThermostat.setUserId(mCurrentValue);
			if (mGenericDevice != null)
				mGenericDevice.setUserId(mCurrentValue);
		} else if (localName.equalsIgnoreCase("LockId")) {
			// Expects LockId, like the other lock tags below, only inside a Lock element, where
			// mLock has been set.
			mLock.setLockId(mCurrentValue);
		} else if (localName.equalsIgnoreCase("LockGateway")) {
			mLock.setLockGateway(mCurrentValue);
		} else if (localName.equalsIgnoreCase("LockVoyagerId")) {
			mLock.setLockVoyagerId(mCurrentValue);
		} else if (localName.equalsIgnoreCase("LockCanRemoteUnlock")) {
			// Boolean.parseBoolean yields true only for "true" in any letter case; "1" or "yes"
			// give false.
			mLock.setCanRemoteUnlock(Boolean.parseBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("LockKeyholderId")) {
			mLock.setKeyholderId(mCurrentValue);
		} else if (localName.equalsIgnoreCase("Lock")) {
			// Appending on the closing tag and then nulling the field means a later UserId outside
			// this element cannot change this lock.
			if (mLock != null)
				mLocks.add(mLock);
			mLock = null;
		} else if (localName.equalsIgnoreCase("ThermostatId")) {
			mThermostat.setThermostatId(mCurrentValue);
		} else if (localName.equalsIgnoreCase("ThermostatGateway")) {
			mThermostat.setThermostatGateway(mCurrentValue);
		} else if (localName.equalsIgnoreCase("ThermostatVoyagerId")) {
			mThermostat.setThermostatVoyagerId(mCurrentValue);
		} else if (localName.equalsIgnoreCase("Thermostat")) {
			if (mThermostat != null)
				mThermostats.add(mThermostat);
			mThermostat = null;
		} else if (localName.equalsIgnoreCase("DeviceType")) {
			// Known type names are matched case-insensitively; any other value leaves the device's
			// type unchanged.
			if (mCurrentValue.equalsIgnoreCase("ContactSensor")) {
				mGenericDevice.setDeviceType(Common.SmartHomeDeviceType.ContactSensor);
			} else if (mCurrentValue.equalsIgnoreCase("Dimmer")) {
				mGenericDevice.setDeviceType(Common.SmartHomeDeviceType.Dimmer);
			} else if (mCurrentValue.equalsIgnoreCase("Outlet")) {
				mGenericDevice.setDeviceType(Common.SmartHomeDeviceType.Outlet);
			} else if (mCurrentValue.equalsIgnoreCase("Switch")) {
				mGenericDevice.setDeviceType(Common.SmartHomeDeviceType.Switch);
			} else if (mCurrentValue.equalsIgnoreCase("MotionSensor")) {
				mGenericDevice.setDeviceType(Common.SmartHomeDeviceType.MotionSensor);
			} else if (mCurrentValue.equalsIgnoreCase("WaterSensor")) {
				mGenericDevice.setDeviceType(Common.SmartHomeDeviceType.WaterSensor);
			}
		} else if (localName.equalsIgnoreCase("DeviceId")) {
			mGenericDevice.setDeviceId(mCurrentValue);
		} else if (localName.equalsIgnoreCase("DeviceName")) {
			mGenericDevice.setDeviceName(mCurrentValue);
		} else if (localName.equalsIgnoreCase("DeviceGateway")) {
			mGenericDevice.setGatewayId(mCurrentValue);
		} else if (localName.equalsIgnoreCase("DeviceVoyagerId")) {
			mGenericDevice.setDeviceVoyagerId(mCurrentValue);
		} else if (localName.equalsIgnoreCase("GenericDevice")) {
			if (mGenericDevice != null)
				mGenericDevices.add(mGenericDevice);
			mGenericDevice = null;
		} else if (localName.equalsIgnoreCase("AmenitySpaceType")) {
			// The type is set to AmenitySpace whatever the element's text says.
			if (mAmenitySpace != null)
				mAmenitySpace.setDeviceType(Common.SmartHomeDeviceType.AmenitySpace);
		} else if (localName.equalsIgnoreCase("AmenitySpaceId")) {
			if (mAmenitySpace != null)
				mAmenitySpace.setAmenitySpaceId(mCurrentValue);
		} else if (localName.equalsIgnoreCase("AmenityName")) {
			if (mAmenitySpace != null)
				mAmenitySpace.setAmenitySpaceName(mCurrentValue);
		} else if (localName.equalsIgnoreCase("DoorId")) {
			if (mAmenitySpace != null)
				mAmenitySpace.setDoorId(mCurrentValue);
		} else if (localName.equalsIgnoreCase("AmenityCanRemoteUnlock")) {
			// Uses Formatter.fromStringToBoolean rather than the Boolean.parseBoolean used for
			// locks, so the accepted true values follow that helper.
			if (mAmenitySpace != null)
				mAmenitySpace.setCanRemoteUnlock(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("RemoteUnlockStartTime")) {
			// The "H:m" pattern reads a 24-hour time of day, so "19:05" means 7:05 PM; no time
			// zone is passed.
			if (mAmenitySpace != null)
				mAmenitySpace.setRemoteUnlockStartTime(Formatter.fromStringToCalendar(mCurrentValue, "H:m", null));
		} else if (localName.equalsIgnoreCase("RemoteUnlockEndTime")) {
			if (mAmenitySpace != null)
				mAmenitySpace.setRemoteUnlockEndTime(Formatter.fromStringToCalendar(mCurrentValue, "H:m", null));
		} else if (localName.equalsIgnoreCase("AmenitySpaceKeyholderId")) {
			if (mAmenitySpace != null)
				mAmenitySpace.setKeyholderId(mCurrentValue);
		} else if (localName.equalsIgnoreCase("AmenitySpace")) {
			if (mAmenitySpace != null)
				mAmenitySpaces.add(mAmenitySpace);
			mAmenitySpace = null;
		} else if (localName.equalsIgnoreCase("FaqUrl")) {
			try {
				// The value is URL-decoded as UTF-8, so "%3A" becomes ":", then passed through
				// Common.fromHtml and turned back into plain text. On any exception the stack
				// trace is printed and mFaqUrl keeps its earlier value.
				mFaqUrl = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (localName.equalsIgnoreCase("MaintenanceMessage")) {
			if (mMaintenanceMessage != null)
				mMaintenanceMessages.add(mMaintenanceMessage);
			mMaintenanceMessage = null;
		} else if (localName.equalsIgnoreCase("Message")) {
			if (mMaintenanceMessage != null)
				mMaintenanceMessage.setMessage(mCurrentValue);
		} else if (localName.equalsIgnoreCase("StartDate")) {
			// Start and end dates use a month/day/year, 12-hour pattern with seconds and an am/pm
			// marker, read in the EST time zone.
			if (mMaintenanceMessage != null)
				mMaintenanceMessage.setStartDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y h:m:s aa",
						TimeZone.getTimeZone("EST")));
		} else if (localName.equalsIgnoreCase("EndDate")) {
			if (mMaintenanceMessage != null)
				mMaintenanceMessage.setEndDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y h:m:s aa",
						TimeZone.getTimeZone("EST")));
		} else if (localName.equalsIgnoreCase("IsHubOffline")) {
			// Boolean.parseBoolean gives true only for "true" in any letter case, so any other
			// text, including an empty string, marks the hub as online.
			mIsHubOffline = Boolean.parseBoolean(mCurrentValue);
		}
	}

	/**
	 * Runs the request and fills the result lists. Amenity spaces are cleared here, and the hub
	 * flag is reset to false before each request.
	 */
	public void getSmartHomeInfo(Activity activity) throws Exception {
		this.mActivity = activity;

		// Clearing before the post keeps results from an earlier request out of this one, even
		// when this reply is empty and nothing is parsed.
		mLocks.clear();
		mThermostats.clear();
		mGenericDevices.clear();
		mAmenitySpaces.clear();
		mIsHubOffline = false;

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new NameValuePair("requestType", "GetSmartHomeInfo"));
		String returnString = httpPost(activity, setUsernamePassword(activity, params));

		// An empty reply skips parsing, which leaves the cleared lists empty and the hub flag
		// false.
		if (returnString.length() > 0) {
			// handle response
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser parser = spf.newSAXParser();
			parser.parse(new InputSource(new StringReader(returnString)), this);
		}
	}
}
