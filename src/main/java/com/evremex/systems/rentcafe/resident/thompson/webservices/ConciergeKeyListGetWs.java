/*
 * Fetches key activity records from the web service and parses the XML reply into KeyActivity
 * objects with a SAX handler. getKeyList clears earlier results, posts the GetKeyActivity request
 * with the credentials from setUsernamePassword, and parses the reply into this object. Each
 * KeyActivity element starts a new record, the elements inside it fill that record, and the record
 * is appended when the element closes. getKeys sorts the list by return date and returns it, and
 * getCustomNarrative returns the decoded narrative text from the same reply.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.KeyActivity;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConciergeKeyListGetWs extends WebServiceUtil {

	/**
	 * The record being filled; getKeyList sets it to null before each parse, and each KeyActivity
	 * start tag replaces it.
	 */
	private KeyActivity mKeyActivity = new KeyActivity();
	private final ArrayList<KeyActivity> mKeyActivities = new ArrayList<>();
	private String mCustomNarrative = "";

	/**
	 * Sorts in place, so the list held here changes order as well; for example, return times t2,
	 * none and t1, with t1 earlier, come back as t1, t2, none.
	 */
	public ArrayList<KeyActivity> getKeys() {
		// Sorts by return date, oldest first; a key not yet returned (null return date) comes last.
		Collections.sort(mKeyActivities, (o1, o2) -> o1.getReturnDate() == null ? (o2.getReturnDate() == null ? 0 : 1)
				: o2.getReturnDate() == null ? -1 : o1.getReturnDate().compareTo(o2.getReturnDate()));
		return mKeyActivities;
	}

	public String getCustomNarrative() {
		return mCustomNarrative;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

		// Each KeyActivities start tag clears the list, so only records after the last such tag
		// remain.
		if (localName.equalsIgnoreCase("KeyActivities")) {
			mKeyActivities.clear();
		}
		else if (localName.equalsIgnoreCase("KeyActivity")) {
			mKeyActivity = new KeyActivity();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		// KeyActivities
		if (localName.equalsIgnoreCase("PropCode")) {
			mKeyActivity.setPropertyCode(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("UnitCode")) {
			mKeyActivity.setUnitCode(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("TenantName")) {
			mKeyActivity.setTenantName(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("TenantEmail")) {
			mKeyActivity.setTenantEmail(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("KeyCode")) {
			mKeyActivity.setKeyCode(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("KeyDesc")) {
			mKeyActivity.setKeyDescription(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("KeyType")) {
			mKeyActivity.setKeyType(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("PickupDt")) {
			try {
				// 25 characters: ISO date with offset, parsed without the offset
				if (mCurrentValue.length() == 25) {
					// Only the first 19 characters, up to the seconds, are read, so the offset
					// after them is dropped and the time is read as UTC.
					mKeyActivity.setPickUpDate(Formatter.fromStringToCalendar(mCurrentValue.substring(0, 19), "yyyy-MM-dd'T'HH:mm:ss", TimeZone.getTimeZone("UTC")));
				}
				else {
					// Any other length is parsed as yyyy-MM-dd HH:mm:ss.S in UTC; if either form
					// fails, the error is printed and the date is left untouched.
					mKeyActivity.setPickUpDate(Formatter.fromStringToCalendar(mCurrentValue, "yyyy-MM-dd HH:mm:ss.S", TimeZone.getTimeZone("UTC")));
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (localName.equalsIgnoreCase("ReturnDt")) {
			try {
				// Uses the same length rule as PickupDt; a missing or unparseable value leaves the
				// return date as it was, and getKeys puts a null return date last.
				if (mCurrentValue.length() == 25) {
					mKeyActivity.setReturnDate(Formatter.fromStringToCalendar(mCurrentValue.substring(0, 19), "yyyy-MM-dd'T'HH:mm:ss", TimeZone.getTimeZone("UTC")));
				}
				else {
					mKeyActivity.setReturnDate(Formatter.fromStringToCalendar(mCurrentValue, "yyyy-MM-dd HH:mm:ss.S", TimeZone.getTimeZone("UTC")));
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (localName.equalsIgnoreCase("ElapsedTime")) {
			mKeyActivity.setElapsedTime(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("KeyId")) {
			try {
				// A non-numeric KeyId, KeyActivityId or ResId is stored as 0.
				mKeyActivity.setKeyId(Integer.parseInt(mCurrentValue));
			}
			catch(NumberFormatException ignored) {
				mKeyActivity.setKeyId(0);
			}
		}
		else if (localName.equalsIgnoreCase("KeyActivityId")) {
			try {
				mKeyActivity.setKeyActivityId(Integer.parseInt(mCurrentValue));
			}
			catch(NumberFormatException ignored) {
				mKeyActivity.setKeyActivityId(0);
			}
		}
		else if (localName.equalsIgnoreCase("ResId")) {
			try {
				// The ResId text is stored as the tenant id.
				mKeyActivity.setTenantId(Integer.parseInt(mCurrentValue));
			}
			catch(NumberFormatException ignored) {
				mKeyActivity.setTenantId(0);
			}
		}
		else if (localName.equalsIgnoreCase("KeyActivity")) {
			// Every record is appended with no id check, unlike away notices, which need an id
			// above 0.
			mKeyActivities.add(mKeyActivity);
			mKeyActivity = null;
		}
		else if (localName.equalsIgnoreCase("CustomNarrative")) {
			try {
				// The narrative is URL-decoded as UTF-8 and then converted from HTML to plain
				// text, falling back to an empty string on any error; it is not reset between
				// requests.
				mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
			}
			catch(Exception ex) {
				mCustomNarrative = "";
			}
		}
	}

	public void getKeyList(Activity context) throws Exception {

		mKeyActivity = null;
		mKeyActivities.clear();

		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new NameValuePair("requestType", "GetKeyActivity"));

		nameValuePairs = setUsernamePassword(context, nameValuePairs);

		String temp = httpPost(context, nameValuePairs);

		// An empty reply is not parsed, so the list stays empty.
		if (temp.length() > 0) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			InputSource inputSource = new InputSource(new StringReader(temp));
			sp.parse(inputSource, this);
		}
	}
}
