/*
 * Requests the reservation list (requestType ReviewReservations) and builds Reservation objects
 * from the XML reply. getReservationList clears the stored state, posts the request and parses the
 * reply with this object as the SAX handler. startElement opens a fresh Reservation at each
 * Reservation element. endElement copies child values into it and appends it to the list when
 * Reservation closes. A CustomNarrative element is decoded into a separate string, and
 * getReservations hands back the list sorted by reservation start, newest first.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.Reservation;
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

public class ConciergeReservationListGetWs extends WebServiceUtil
{

	
	/**
	 * The reservation being filled between the start and end of a Reservation element; it is null
	 * outside one.
	 */
	private Reservation mReservation = null;
	
	/**
	 * Cleared when a Reservations element opens and again before each request, so one parse never
	 * mixes with an earlier one.
	 */
	private final ArrayList<Reservation> mReservations = new ArrayList<>();
	private String mCustomNarrative = "";
	
	/**
	 * Sorts the stored list in place each time and returns that same list; comparing rhs to lhs
	 * orders it descending, so a 14:00 start comes before a 9:00 start on the same day.
	 */
	public ArrayList<Reservation> getReservations()
	{
		Collections.sort(mReservations, (lhs, rhs) -> rhs.getReservationStartDate().compareTo(lhs.getReservationStartDate()));
		return mReservations;
	}
	
	public String getCustomNarrative()
	{
		return mCustomNarrative;
	}
	
	

	/**
	 * Does not call the inherited startElement; it only resets the list or creates the next
	 * Reservation.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
	{
		if (localName.equalsIgnoreCase("Reservations"))
			mReservations.clear();
		else if (localName.equalsIgnoreCase("Reservation"))
			mReservation = new Reservation();
	}
	
	/**
	 * Names match case-insensitively, and each value is read from the inherited mCurrentValue text
	 * after the inherited end handling runs.
	 */
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException 
	{
		super.endElement(uri, localName, name);
		
		if (localName.equalsIgnoreCase("ReservationId"))
		{
			try
			{
				// Integer fields that fail to parse, such as "abc", are stored as 0 rather than
				// stopping the parse.
				mReservation.setReservationId(Integer.parseInt(mCurrentValue));
			}
			catch (NumberFormatException ex)
			{
				mReservation.setReservationId(0);
			}
		}
		else if (localName.equalsIgnoreCase("Status"))
		{
			mReservation.setStatus(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("PropertyId"))
		{
			try
			{
				mReservation.setPropertyId(Integer.parseInt(mCurrentValue));
			}
			catch (NumberFormatException ex)
			{
				mReservation.setPropertyId(0);
			}
		}
		else if (localName.equalsIgnoreCase("PropertyCode"))
		{
			mReservation.setPropertyCode(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("UnitId"))
		{
			try
			{
				mReservation.setUnitId(Integer.parseInt(mCurrentValue));
			}
			catch (NumberFormatException ex)
			{
				mReservation.setUnitId(0);
			}
		}
		else if (localName.equalsIgnoreCase("UnitCode"))
		{
			mReservation.setUnitCode(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("TenantId"))
		{
			try
			{
				mReservation.setTenantId(Integer.parseInt(mCurrentValue));
			}
			catch (NumberFormatException ex)
			{
				mReservation.setTenantId(0);
			}
		}
		else if (localName.equalsIgnoreCase("TenantCode"))
		{
			mReservation.setTenantCode(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("CreatedDate"))
		{
			// The reply pattern uses a two-digit month and day, a 12-hour clock and no seconds,
			// unlike the M/d/yyyy pattern with seconds used in outgoing requests.
			mReservation.setCreatedDate(Formatter.fromStringToCalendar(mCurrentValue,"MM/dd/yyyy hh:mm aa", null));
		}
		else if (localName.equalsIgnoreCase("StartDate"))
		{
			mReservation.setStartDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy hh:mm aa", null));
		}
		else if (localName.equalsIgnoreCase("EndDate"))
		{
			mReservation.setEndDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy hh:mm aa", null));
		}
		else if (localName.equalsIgnoreCase("RsvStart"))
		{
			// Unlike the other dates, which pass null, RsvStart and RsvEnd are parsed with the
			// device default time zone; getReservations sorts on RsvStart.
			mReservation.setReservationStartDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy hh:mm aa", TimeZone.getDefault()));
		}
		else if (localName.equalsIgnoreCase("RsvEnd"))
		{
			mReservation.setReservationEndDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy hh:mm aa", TimeZone.getDefault()));
		}
		else if (localName.equalsIgnoreCase("ApprovalDate"))
		{
			mReservation.setApprovalDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy hh:mm aa", null));
		}
		else if (localName.equalsIgnoreCase("ConfirmedDate"))
		{
			mReservation.setConfirmedDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy hh:mm aa", null));
		}
		else if (localName.equalsIgnoreCase("CompletedDate"))
		{
			mReservation.setCompletedDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy hh:mm aa", null));
		}
		else if (localName.equalsIgnoreCase("CanceledDate"))
		{
			mReservation.setCanceledDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy hh:mm aa", null));
		}
		else if (localName.equalsIgnoreCase("DeniedDate"))
		{
			mReservation.setDeniedDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy hh:mm aa", null));
		}
		else if (localName.equalsIgnoreCase("PayByDate"))
		{
			mReservation.setPayByDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy hh:mm aa", null));
		}
		else if (localName.equalsIgnoreCase("CancelByDate"))
		{
			mReservation.setCancelByDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy hh:mm aa", null));
		}

		else if (localName.equalsIgnoreCase("RsvCost"))
		{
			// Cost and deposit text that cannot be parsed becomes 0.
			try
			{
				mReservation.setCost(Double.parseDouble(mCurrentValue));
			}
			catch (NumberFormatException ex)
			{
				mReservation.setCost(0);
			}
		}
		else if (localName.equalsIgnoreCase("RsvDeposit"))
		{
			try
			{
				mReservation.setDeposit(Double.parseDouble(mCurrentValue));
			}
			catch (NumberFormatException ex)
			{
				mReservation.setDeposit(0);
			}
		}
		else if (localName.equalsIgnoreCase("OpenCharges"))
		{
			mReservation.setHasOpenCharges(Formatter.fromStringToBoolean(mCurrentValue));
		}

		else if (localName.equalsIgnoreCase("ResourceTypeId"))
		{
			try
			{
				mReservation.setAmenityTypeId(Integer.parseInt(mCurrentValue));
			}
			catch (NumberFormatException ex)
			{
				mReservation.setAmenityTypeId(0);
			}
		}
		else if (localName.equalsIgnoreCase("ResourceType"))
		{
			mReservation.setAmenityType(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("ResourceId"))
		{
			try
			{
				mReservation.setAmenityId(Integer.parseInt(mCurrentValue));
			}
			catch (NumberFormatException ex)
			{
				mReservation.setAmenityId(0);
			}
		}
		else if (localName.equalsIgnoreCase("Resource"))
		{
			mReservation.setAmenityName(mCurrentValue);
		}

		else if (localName.equalsIgnoreCase("ChargesPosted"))
		{
			mReservation.setAreChargesPosted(Formatter.fromStringToBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("CanReschedule"))
		{
			// Boolean.parseBoolean yields true only for "true" in any case, whereas ChargesPosted
			// and OpenCharges go through Formatter.fromStringToBoolean.
			mReservation.setCanReschedule(Boolean.parseBoolean(mCurrentValue));
		}
		
		else if (localName.equalsIgnoreCase("Reservation"))
		{
			// Closing a Reservation element commits the object to the list and clears the
			// reference, so the next Reservation start begins a new object.
			mReservations.add(mReservation);
			mReservation = null;
		}
		else if (localName.equalsIgnoreCase("isSignatureRequired"))
		{
			mReservation.setSignatureRequired(Boolean.parseBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("UserNotes"))
		{
			mReservation.setNotes(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("Reason"))
		{
			mReservation.setReason(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("CustomNarrative"))
		{
			try
			{
				// The text is URL-decoded as UTF-8 and then passed through Common.fromHtml; for
				// example "%3Cb%3EHi%3C%2Fb%3E" decodes to "<b>Hi</b>" and "+" becomes a space,
				// and any failure leaves an empty narrative.
				mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
			}
			catch (Exception ex)
			{
				mCustomNarrative = "";
			}
		}
		
		
	}



	/**
	 * Blocks on the post and the parse, then leaves the results for getReservations and
	 * getCustomNarrative.
	 */
	public void getReservationList(Activity activity) throws Exception
	{
		// Resetting first means an empty reply leaves an empty list rather than the previous
		// results.
		mReservation = null;
		mReservations.clear();
		
		
        StringReader sr = null;
        InputSource is = null;
        SAXParser saxParser = null;
        
		String parameter = "";

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		// REQUEST TYPE
		parameter = "ReviewReservations";
		// The request type is the only pair added here; the credentials come from
		// setUsernamePassword.
		nameValuePairs.add(new NameValuePair("requestType", parameter));

		String doc = httpPost(activity, setUsernamePassword(activity, nameValuePairs));
		
		try
		{
			// An empty reply is not parsed, and any parse exception reaches the caller.
			if (doc.length() > 0)
			{
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				saxParser = factory.newSAXParser();
				sr = new StringReader(doc);
				is = new InputSource(sr);
				saxParser.parse(is, this);
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}

	}


}
