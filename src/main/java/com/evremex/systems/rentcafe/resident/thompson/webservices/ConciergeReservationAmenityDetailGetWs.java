/*
 * Fetches the details of one reservable resource by id and extracts its booking reasons and
 * questionnaire settings. getResourceDetails resets the stored results, posts the request and runs
 * the reply through this object's SAX callbacks. There, endElement calls super.endElement and then
 * fills the fields from mCurrentValue. The getters are meant to be read after getResourceDetails
 * returns.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConciergeReservationAmenityDetailGetWs extends WebServiceUtil {

	/**
	 * Collects every ReasonsForBooking value in document order, duplicates included. The getter
	 * returns this same list, so the next request clears what a caller holds.
	 */
	private final ArrayList<String> mOverbookReasons;
	private long mQuestionnaireId;
	private boolean mIsUsingQuestionnaire;
	
	public ConciergeReservationAmenityDetailGetWs() {
		super();
		mOverbookReasons = new ArrayList<>();
		mQuestionnaireId = 0;
		mIsUsingQuestionnaire = false;
	}

	public ArrayList<String> getOverbookReasons() {
		return mOverbookReasons;
	}

	public long getQuestionnaireId() {
		return mQuestionnaireId;
	}

	public boolean isUsingQuestionnaire() {
		return mIsUsingQuestionnaire;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes)
			throws SAXException {
		super.startElement(uri, localName, name, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		super.endElement(uri, localName, name);
		if( localName.equalsIgnoreCase("ReasonsForBooking") ) {
			mOverbookReasons.add(mCurrentValue);
		} else if( localName.equalsIgnoreCase("IsUseQuestionnaire") ) {
			// Boolean.parseBoolean is true only for "true" in any case; anything else falls
			// through to the numeric check below.
			mIsUsingQuestionnaire = Boolean.parseBoolean(mCurrentValue);
			if( !mIsUsingQuestionnaire ) {
				// The flag may also arrive as a number
				try {
					// Any non-zero integer counts as true, for example "1" or "-1". Text such as
					// "yes" fails to parse and leaves the flag false.
					mIsUsingQuestionnaire = (Integer.parseInt(mCurrentValue) != 0);
				} catch(Exception ignored) {
				}
			}
		} else if( localName.equalsIgnoreCase("QuestionnaireId") ) {
			// An id that is empty or not a valid long becomes 0.
			try {
				mQuestionnaireId = Long.parseLong(mCurrentValue);
			} catch( Exception ignored ) {
				mQuestionnaireId = 0;
			}
		}

	}

	/**
	 * Clears earlier results first, so a reply lacking an element does not inherit values from a
	 * previous call. An empty reply leaves the defaults: no reasons, no questionnaire, id 0.
	 */
	public void getResourceDetails(Activity activity, long resourceId) throws Exception {
		mOverbookReasons.clear();
		mIsUsingQuestionnaire = false;
		mQuestionnaireId = 0;

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new NameValuePair("requestType", "GetResourceDetails"));
		params.add(new NameValuePair("ResourceId", Long.toString(resourceId)));
		
		String xml = httpPost(activity, WebServiceUtil.setUsernamePassword(activity, params));
		if( xml.length() > 0 ) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.newSAXParser().parse(new InputSource(new StringReader(xml)), this);
		}
	}

}
