/*
 * Fetches the battery level of one smart-home device and writes it into the caller's
 * SmartHomeDevice object. getBatteryStatus stores the device, maps its type to a request code,
 * posts the request and parses the reply with this handler. endElement sets the battery value when
 * a Battery element closes, and getDevice then clears the loading flag and returns that same
 * object.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeDevice;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@SuppressWarnings("unused")
public class SmartHomeDeviceBatteryGetWs extends WebServiceUtil {
	/**
	 * The caller's own device object, updated in place during parsing; getDevice needs a prior
	 * getBatteryStatus call.
	 */
	private SmartHomeDevice mDevice;
	
	public SmartHomeDevice getDevice() {
		// The loading flag is cleared whenever the device is read, even when the reply was empty
		// and nothing was parsed.
		mDevice.setLoading(false);
		return mDevice;
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		
		if (localName.equalsIgnoreCase("Battery")) {
			// A value of "75.5" gives 75.5; an unparseable value such as "n/a" gives 0.
			try {
				mDevice.setBatteryStatus(Double.parseDouble(this.mCurrentValue));
			} catch (Exception e) {
				mDevice.setBatteryStatus(0);
			}
		}
	}
	
	public void getBatteryStatus(Activity activity, SmartHomeDevice device) throws Exception {
		mDevice = device;
		String deviceType;
		// Six device types map to fixed code strings; any other type sends an empty DeviceType.
		// The same table appears in the other smart-home request classes.
		switch (mDevice.getDeviceType()) {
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
		nameValuePairs.add(new NameValuePair("GatewayId", mDevice.getGatewayId()));
		nameValuePairs.add(new NameValuePair("DeviceId", mDevice.getDeviceId()));
		nameValuePairs.add(new NameValuePair("UserId", mDevice.getUserId()));
		nameValuePairs.add(new NameValuePair("requestType", "GetDeviceBatteryStatus"));
		nameValuePairs = WebServiceUtil.setUsernamePassword(activity, nameValuePairs);

		String response = httpPost(activity, nameValuePairs);

		if (response.length() > 0) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			sp.parse(new InputSource(new StringReader(response)), this);
		}
	}
}
