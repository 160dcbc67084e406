package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A class in charge of communicating with WebServices to cancel an Reservation
 * 
 */
public class ConciergeReservationCancelWs extends WebServiceUtil
{
	// member variables
	private String mMessage = "";

	// Getters/Setters
	//

	/**
	 * Get the message sent from the web service about the actual reservation.
	 * This method should be called after parsing the web service.
	 * 
	 * @return The message.
	 */
	public String getMessage()
	{
		return mMessage;
	}

	/**
	 * Every element other than Message is ignored.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		super.endElement(uri, localName, qName);

		if (localName.equalsIgnoreCase("Message"))
		{
			// Only the text of the last Message element is kept; it stays an empty string if the
			// response has none.
			mMessage = mCurrentValue;
		}
	}

	/**
	 * Cancel a reservation for a specific reservation id passed in parameter.
	 * 
	 * @param act
	 *            The context from the caller activity.
	 * @param reservationId
	 *            The reservation id to be cancelled.
	 * @throws Exception
	 *             An unhandled exception.
	 */
	public void cancelReservation(Activity act, long reservationId) throws Exception
	{
		// init list for properties
		final List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();

		// add the request type to this list
		nameValuePairList.add(new NameValuePair("requestType", "CancelReservation"));

		// add request info
		nameValuePairList.add(new NameValuePair("ReservationId", Long.toString(reservationId)));

		// post the request
		final String responseString = super.httpPost(act, setUsernamePassword(act, nameValuePairList));

		// An empty response is not parsed, so getMessage keeps its previous value.
		if (responseString.length() > 0)
		{
			// instantiate the parser factory
			final SAXParserFactory parserFactory = SAXParserFactory.newInstance();

			// enable namespace awareness
			parserFactory.setNamespaceAware(true);

			// make an instance of the SAX parser
			final SAXParser parser = parserFactory.newSAXParser();

			// parse the response
			parser.parse(new InputSource(new StringReader(responseString)), this);
		}
	}
}
