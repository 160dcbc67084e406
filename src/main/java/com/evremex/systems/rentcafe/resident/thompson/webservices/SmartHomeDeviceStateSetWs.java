/*
 * Sends the desired state of a smart-home device to the web service. updateDeviceInfo maps the
 * device type to a request code and builds a request holding the state as On or Off and the device
 * identifiers, plus a brightness for dimmers. The reply is parsed by the base handler, since this
 * class overrides none of its methods. getDevice returns the object that was passed in, which
 * nothing here changes.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeDevice;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.StringReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

@SuppressWarnings("unused")
public class SmartHomeDeviceStateSetWs extends WebServiceUtil {
	private SmartHomeDevice mDevice;
	
	public SmartHomeDevice getDevice() {
		return mDevice;
	}
	
	public void updateDeviceInfo(Activity activity, SmartHomeDevice device) throws Exception {
		mDevice = device;
		String deviceType;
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
		// Only dimmers send DeviceBrightness, and it goes first in the list.
		if (mDevice.getDeviceType() == Common.SmartHomeDeviceType.Dimmer) {
			// Brightness is sent as a whole number, e.g. 37.6 becomes "38". The format follows the
			// US locale, so large values may include grouping separators.
			NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
			numberFormat.setMinimumFractionDigits(0);
			numberFormat.setMaximumFractionDigits(0);
			// NumberFormat rounds half to even by default, so 2.5 gives "2" and 3.5 gives "4".
			nameValuePairs.add(new NameValuePair("DeviceBrightness", numberFormat.format(mDevice.getBrightnessLevel())));
		}
		nameValuePairs.add(new NameValuePair("DeviceType", deviceType));
		// Every status other than On is sent as "Off", so Open and Unknown both give "Off".
		nameValuePairs.add(new NameValuePair("DeviceState", mDevice.getDeviceStatus() == Common.SmartHomeDeviceStatus.On ? "On" : "Off"));
		nameValuePairs.add(new NameValuePair("GatewayId", mDevice.getGatewayId()));
		nameValuePairs.add(new NameValuePair("DeviceId", mDevice.getDeviceId()));
		nameValuePairs.add(new NameValuePair("UserId", mDevice.getUserId()));
		nameValuePairs.add(new NameValuePair("requestType", "SetDeviceState"));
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
