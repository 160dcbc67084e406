/*
 * Fetches the resident's away notices from the web service and parses the XML reply into a list
 * with a SAX handler. getAwayNoticeList clears earlier results, posts the request with the
 * credentials from setUsernamePassword, and parses the reply into this object. Each
 * ResidentAwayNotice element becomes one AwayNotice, filled by the elements inside it.
 * getAwayNotices sorts that list and returns it, and getCustomNarrative returns the decoded
 * narrative text from the same reply.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.AwayNotice;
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

public class ConciergeAwayNoticeListGetWs extends WebServiceUtil {

	/**
	 * The notice being filled; it is null outside a ResidentAwayNotice element.
	 */
	private AwayNotice mAwayNotice = null;
	private final ArrayList<AwayNotice> mAwayNotices = new ArrayList<>();
	/**
	 * Stays "" until a reply contains CustomNarrative, and getAwayNoticeList does not reset it.
	 */
	private String mCustomNarrative = "";

	public ArrayList<AwayNotice> getAwayNotices() {

		// Newest start date first
		Collections.sort(mAwayNotices, (o1, o2) -> {

			// A pair where either start date is missing compares as equal; otherwise the later
			// start sorts first.
			if (o1 != null && o2 != null && o1.getStartDate() != null && o2.getStartDate() != null) {
				return o2.getStartDate().compareTo(o1.getStartDate());
			}
			return 0;
		});

		return mAwayNotices;
	}

	public String getCustomNarrative() {
		return mCustomNarrative;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

		if (localName.equalsIgnoreCase("ResidentAwayNotice")) {
			mAwayNotice = new AwayNotice();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		if (localName.equalsIgnoreCase("ResidentAwayNotice")) {
			// A notice whose Id is missing or non-numeric ends up with id 0 and is not added.
			if (mAwayNotice.getAwayNoticeId() > 0) {
				mAwayNotices.add(mAwayNotice);
			}
			mAwayNotice = null;
		}
		else if (localName.equalsIgnoreCase("Id")) {
			try {
				mAwayNotice.setAwayNoticeId(Integer.parseInt(mCurrentValue));
			}
			catch(NumberFormatException ignored) {
				mAwayNotice.setAwayNoticeId(0);
			}
		}
		else if (localName.equalsIgnoreCase("dtStart")) {
			try {
				mAwayNotice.setStartDate(Formatter.fromStringToCalendar(mCurrentValue, "yyyy-MM-dd HH:mm:ss.S", null));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (localName.equalsIgnoreCase("dtEnd")) {
			try {
				mAwayNotice.setEndDate(Formatter.fromStringToCalendar(mCurrentValue, "yyyy-MM-dd HH:mm:ss.S", null));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (localName.equalsIgnoreCase("sName")) {
			mAwayNotice.setName(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("CustomNarrative")) {
			try {
				// The narrative is URL-decoded as UTF-8 and then converted from HTML to plain
				// text; if either step fails, it falls back to an empty string.
				mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
			}
			catch(Exception ex) {
				mCustomNarrative = "";
			}
		}
	}

	public void getAwayNoticeList(Activity context) throws Exception {

		mAwayNotice = null;
		mAwayNotices.clear();

		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new NameValuePair("requestType", "GetResidentAwayNoticeList"));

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
