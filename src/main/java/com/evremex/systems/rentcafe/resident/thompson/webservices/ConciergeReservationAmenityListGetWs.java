/*
 * Downloads the property's list of reservable amenities and builds a ReservationAmenity for each
 * Resource element in the reply. getReservationAmenityList resets the state, posts the request and
 * runs the reply through the SAX callbacks. startElement opens a new amenity or clears its
 * durations. endElement fills the amenity held in mResource and, at the closing Resource tag, adds
 * it to mResources. The custom narrative and overbook reasons are kept at list level, and the
 * getters are read after parsing.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.ReservationAmenity;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConciergeReservationAmenityListGetWs extends WebServiceUtil {
	/**
	 * Amenity being built between a Resource start tag and its end tag; null outside one, so
	 * per-amenity elements are handled only inside a Resource.
	 */
	private ReservationAmenity mResource;
	private final ArrayList<ReservationAmenity> mResources;
	private final ArrayList<String> mOverbookReasons;
	private String mCustomNarrative;

	public ConciergeReservationAmenityListGetWs() {
		super();
		mResource = null;
		mResources = new ArrayList<>();
		mOverbookReasons = new ArrayList<>();
		mCustomNarrative = "";
	}

	public ArrayList<ReservationAmenity> getAmenities() {
		// Sorts the shared list in place by amenity name, ignoring case, on every call ("pool"
		// comes before "Spa"), and returns the list itself rather than a copy.
		Collections.sort(mResources, (lhs, rhs) -> lhs.getAmenityName().compareToIgnoreCase(rhs.getAmenityName()) );
		return mResources;
	}

	public String getCustomNarrative() {
		return mCustomNarrative;
	}

	public ArrayList<String> getOverbookReasons() {
		return mOverbookReasons;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes)
			throws SAXException {
		// A Resources element drops any amenities already collected, so only the last such list in
		// a reply is kept.
		if( localName.equalsIgnoreCase("Resources") ) {
			mResources.clear();
		} else if( localName.equalsIgnoreCase("Resource") ) {
			mResource = new ReservationAmenity();
		} else if( localName.equalsIgnoreCase("Durations") ) {
			// A Durations element outside a Resource is ignored here.
			if( mResource != null )
				mResource.getDurations().clear();
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		super.endElement(uri, localName, name);
		if( localName.equalsIgnoreCase("ResourceId") ) {
			try {
				// A non-numeric ResourceId becomes 0.
				mResource.setAmenityId(Integer.parseInt(mCurrentValue));
			} catch( NumberFormatException nfe ) {
				mResource.setAmenityId(0);
			}
		} else if( localName.equalsIgnoreCase("ResourceName") ) {
			mResource.setAmenityCode(mCurrentValue);
		} else if( localName.equalsIgnoreCase("ResourceDescription") ) {
			mResource.setAmenityName(mCurrentValue);
		} else if( localName.equalsIgnoreCase("Duration") ) {
			try {
				// Example: "2 Days" is stripped to "2", and 2*60*24 gives 2880. A decimal such as
				// "1.5 Days" leaves "1.5", which parseInt rejects, so that duration is logged and
				// skipped.
				if(mCurrentValue != null && mCurrentValue.contains("Days")){
					// Durations given in days are converted to minutes
					mCurrentValue = mCurrentValue.replaceAll("[^\\d.]","");
					int durDays = Integer.parseInt(mCurrentValue);
					durDays = durDays * 60 * 24;
					mResource.getDurations().add(durDays);
				} else {
					// Any other value is parsed as a plain integer. A non-numeric value is logged
					// and dropped rather than ending the parse.
					mResource.getDurations().add(Integer.parseInt(mCurrentValue));
                }
			} catch( NumberFormatException nfe ) {
				Common.logException(nfe);
			}
		} else if( localName.equalsIgnoreCase("Resource") ) {
			// Amenities whose getResourceId() is not positive are dropped. A blank name falls back
			// to the ResourceName code, so the sort and display always have text when a code
			// exists.
			if( mResource.getResourceId() > 0 ) {
				if( (mResource.getAmenityName() == null || mResource.getAmenityName().length() == 0) && mResource.getAmenityCode() != null && mResource.getAmenityCode().length() > 0 )
					mResource.setAmenityName(mResource.getAmenityCode());
				mResources.add(mResource);
			}
			// Cleared so that later elements are not written into an amenity already added to the
			// list.
			mResource = null;
		} else if( localName.equalsIgnoreCase("CustomNarrative") ) {
			try {
				// URL-decoded as UTF-8 (so "+" becomes a space), then rendered from HTML to plain
				// text. Any exception gives an empty narrative.
				mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
			} catch( Exception ignored ) {
				mCustomNarrative = "";
			}
		} else if( localName.equalsIgnoreCase("isDaily") ) {
			mResource.setIsDaily(Formatter.fromStringToBoolean(mCurrentValue));
		} else if( localName.equalsIgnoreCase("DailyInfo")) {
			try {
				// Daily info and the daily start and end times get the same decode-then-render
				// handling, each falling back to an empty string on failure.
				mResource.setDailyInfo(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
			} catch( Exception ignored ) {
				mResource.setDailyInfo("");
			}
		} else if( localName.equalsIgnoreCase("DailyStartTime")) {
			try {
				mResource.setDailyStartTime(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
			} catch( Exception ignored ) {
				mResource.setDailyStartTime("");
			}
		} else if( localName.equalsIgnoreCase("DailyEndTime")) {
			try {
				mResource.setDailyEndTime(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
			} catch( Exception ignored ) {
				mResource.setDailyEndTime("");
			}
		} else if( localName.equalsIgnoreCase("isOverbookable") ) {
			// Only "-1", "1" or "true" (any case) mark an amenity as overbookable. "0", "false" or
			// any other text leave it not overbookable.
			mResource.setIsOverbookable(mCurrentValue.equalsIgnoreCase("-1") || mCurrentValue.equalsIgnoreCase("1") || mCurrentValue.equalsIgnoreCase("true"));
		} else if( localName.equalsIgnoreCase("isWaitlist") ) {
			mResource.setIsWaitlist(Formatter.fromStringToBoolean(mCurrentValue));
		} else if( localName.equalsIgnoreCase("Instructions")) {
			try {
				mResource.setInstructions(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
			} catch( Exception ignored ) {
				mResource.setInstructions("");
			}
		} else if( localName.equalsIgnoreCase("ReasonsForBooking") ) {
			// Reasons are collected for the whole reply, not per amenity, in document order.
			mOverbookReasons.add(mCurrentValue);
		}
		else if( localName.equalsIgnoreCase("isGuestBasedPricing") ) {
			mResource.setIsGuestBasedPricing(Formatter.fromStringToBoolean(mCurrentValue));
		}
	}

	/**
	 * Resets all results before the request so nothing carries over from an earlier call. An empty
	 * reply leaves an empty list, no reasons and an empty narrative.
	 */
	public void getReservationAmenityList(Activity activity) throws Exception {
		mResource = null;
		mResources.clear();
		mOverbookReasons.clear();
		mCustomNarrative = "";
		List<NameValuePair> params = new ArrayList<>();
		params.add(new NameValuePair("requestType", "GetAvailableResourcesByProperty"));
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
