/*
 * Retrieves the resident's RSVP events and builds an RSVP object for each Event element in the
 * reply. getRSVPEvents(Activity) clears the list, posts a GetRSVPEvents request and parses the XML
 * with this object as handler. startElement opens an RSVP, and endElement fills its fields from
 * each child and appends it when Event closes. getRSVPs() orders the list before handing it out.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.RSVP;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PropertyRSVPGetWs extends WebServiceUtil
{
	private final ArrayList<RSVP> mRSVPs;
	private RSVP mRSVP;

	public PropertyRSVPGetWs()
	{
		super();

		mRSVP = new RSVP();
		mRSVPs = new ArrayList<>();
	}

	public ArrayList<RSVP> getRSVPs()
	{
		// sort events by start date
		Collections.sort(mRSVPs, (rsvp, t1) -> rsvp.getStartDate().compareTo(t1.getStartDate()));

		return mRSVPs;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		// Event and Events are matched case-insensitively; a new Events element discards anything
		// collected before it.
		if( localName.equalsIgnoreCase("Events") )
		{
			mRSVPs.clear();
		}
		else if( localName.equalsIgnoreCase("Event") )
		{
			mRSVP = new RSVP();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		super.endElement(uri, localName, qName);

		if( localName.equalsIgnoreCase("Event") )
		{
			if( mRSVP != null )
				mRSVPs.add(mRSVP);

			// Nulling the current event makes stray child elements between events skip the checked
			// fields.
			mRSVP = null;
		}
		else if( localName.equalsIgnoreCase("InvitationId") )
		{
			if( mRSVP != null )
			{
				try
				{
					// Non-numeric ids fall back to 0 instead of stopping the parse; EventId below
					// does the same.
					mRSVP.setInvitationId(Long.parseLong(mCurrentValue));
				}
				catch( Exception e )
				{
					mRSVP.setInvitationId(0L);
				}
			}
		}
		else if( localName.equalsIgnoreCase("EventId") )
		{
			if( mRSVP != null )
			{
				try
				{
					mRSVP.setEventId(Long.parseLong(mCurrentValue));
				}
				catch( Exception e )
				{
					mRSVP.setEventId(0L);
				}
			}
		}
		else if( localName.equalsIgnoreCase("Name") )
		{
			if( mRSVP != null )
				mRSVP.setName(mCurrentValue);
		}
		else if( localName.equalsIgnoreCase("Description") )
		{
			if( mRSVP != null )
			{
				try
				{
					// The description arrives URL-encoded. It is decoded and passed through
					// Common.fromHtml twice, each pass taking the string form of the previous
					// result. Literal break tags that remain are then turned into newlines. If any
					// step throws, the stack trace is printed and the description stays unset.
					String desc = URLDecoder.decode(mCurrentValue, "UTF-8");
					desc = Common.fromHtml(desc).toString();
					desc = Common.fromHtml(desc).toString();
					desc = desc.replace("<br />", "\n");
					desc = desc.replace("<br/>", "\n");
					mRSVP.setDescription(desc);
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
			}
		}
		else if( localName.equalsIgnoreCase("Location") )
		{
			if( mRSVP != null )
				mRSVP.setLocation(mCurrentValue);
		}
		else if( localName.equalsIgnoreCase("StartDate") )
		{
			// Dates are parsed with the pattern "yyyy-MM-dd hh:mm:ss a", for example "2020-01-31
			// 09:30:00 AM".
			mRSVP.setStartDate(Formatter.fromStringToCalendar(mCurrentValue, "yyyy-MM-dd hh:mm:ss a", null));
		}
		else if( localName.equalsIgnoreCase("EndDate") )
		{
			// Uses the same pattern as StartDate.
			mRSVP.setEndDate(Formatter.fromStringToCalendar(mCurrentValue, "yyyy-MM-dd hh:mm:ss a", null));
		}
		else if( localName.equalsIgnoreCase("HasRSVP") )
		{
			if( mRSVP != null )
				mRSVP.setHasRSVP(Boolean.parseBoolean(mCurrentValue));
		}
		else if( localName.equalsIgnoreCase("MaxGuests") )
		{
			if( mRSVP != null )
			{
				try
				{
					mRSVP.setMaxGuest(Integer.parseInt(mCurrentValue));
				}
				catch( Exception e )
				{
					mRSVP.setMaxGuest(0);
				}
			}
		}
		else if( localName.equalsIgnoreCase("NumOfGuests") )
		{
			if( mRSVP != null )
			{
				try
				{
					// Falls back to 1 guest when the count is missing or not an integer, whereas
					// MaxGuests falls back to 0.
					mRSVP.setNumOfGuest(Integer.parseInt(mCurrentValue));
				}
				catch( Exception e )
				{
					mRSVP.setNumOfGuest(1);
				}
			}
		}
	}

	public void getRSVPEvents(Activity activity) throws Exception
	{
		// clear current buffer
		mRSVPs.clear();

		// build request parameters
		List<NameValuePair> nameValuePairs = new ArrayList<>(1);
		nameValuePairs.add(new NameValuePair("requestType", "GetRSVPEvents"));
		nameValuePairs = WebServiceUtil.setUsernamePassword(activity, nameValuePairs);

		// make web service request
		String xml = httpPost(activity, nameValuePairs);

		// parse XML
		if( xml.length() > 0 )
		{
			// process XML file
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// localName is only filled when the parser is namespace-aware, and every check in the
			// handler methods reads it.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			InputSource inSource = new InputSource(new StringReader(xml));
			sp.parse(inSource, this);
		}
	}
}
