/*
 * Reads the current state and brightness of one smart-home device into the caller's
 * SmartHomeDevice object. getDeviceState stores the device, maps its type to a request code, posts
 * the request and parses the reply with this handler. endElement converts the State text into a
 * SmartHomeDeviceStatus value and the Brightness text into a number. getDevice then clears the
 * loading flag and returns that same object.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeDevice;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@SuppressWarnings("unused")
public class SmartHomeDeviceStateGetWs extends WebServiceUtil {
	/**
	 * The caller's own device object, changed in place while the reply is parsed.
	 */
	private SmartHomeDevice mDevice;
	
	public SmartHomeDevice getDevice() {
		// The loading flag is cleared on every read, whether or not the reply changed anything.
		mDevice.setLoading(false);
		return mDevice;
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		
		// Each comparison covers the whole string without regard to case, so "no motion" gives
		// NoMotion and "Motion" never matches it. Text that matches none of the eight, such as
		// "Half Open", gives Unknown.
		if (localName.equalsIgnoreCase("State")) {
			if (mCurrentValue.equalsIgnoreCase("Closed")) {
				mDevice.setDeviceStatus(Common.SmartHomeDeviceStatus.Closed);
			} else if (mCurrentValue.equalsIgnoreCase("Open")) {
				mDevice.setDeviceStatus(Common.SmartHomeDeviceStatus.Open);
			} else if (mCurrentValue.equalsIgnoreCase("On")) {
				mDevice.setDeviceStatus(Common.SmartHomeDeviceStatus.On);
			} else if (mCurrentValue.equalsIgnoreCase("Off")) {
				mDevice.setDeviceStatus(Common.SmartHomeDeviceStatus.Off);
			} else if (mCurrentValue.equalsIgnoreCase("Motion")) {
				mDevice.setDeviceStatus(Common.SmartHomeDeviceStatus.Motion);
			} else if (mCurrentValue.equalsIgnoreCase("No Motion")) {
				mDevice.setDeviceStatus(Common.SmartHomeDeviceStatus.NoMotion);
			} else if (mCurrentValue.equalsIgnoreCase("Leak")) {
				mDevice.setDeviceStatus(Common.SmartHomeDeviceStatus.Leak);
			} else if (mCurrentValue.equalsIgnoreCase("No Leak")) {
				mDevice.setDeviceStatus(Common.SmartHomeDeviceStatus.NoLeak);
			} else {
				mDevice.setDeviceStatus(Common.SmartHomeDeviceStatus.Unknown);
			}
		} else if (localName.equalsIgnoreCase("Brightness")) {
			// "40" gives 40.0; an empty or non-numeric value gives 0.
			try {
				mDevice.setBrightnessLevel(Double.parseDouble(mCurrentValue));
			} catch (Exception e) {
				mDevice.setBrightnessLevel(0);
			}
		}
	}
	
	public void getDeviceState(Activity activity, SmartHomeDevice device) throws Exception {
		mDevice = device;
		String deviceType;
		// Six device types map to fixed code strings; any other type sends an empty DeviceType.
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
		nameValuePairs.add(new NameValuePair("requestType", "GetDeviceState"));
		nameValuePairs = WebServiceUtil.setUsernamePassword(activity, nameValuePairs);

		String response = httpPost(activity, nameValuePairs);

		// On an empty reply the device keeps its earlier status and brightness.
		if (response.length() > 0) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			sp.parse(new InputSource(new StringReader(response)), this);
		}
	}
}
