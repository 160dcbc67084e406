package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.Reservation;
import com.evremex.systems.rentcafe.resident.thompson.classes.ReservationCharge;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A class in charge of communicating with WebServices to get the list of
 * Reservation Charges that belong to a selected Reservation.
 * 
 */
public class ConciergeReservationChargeListGetWs extends WebServiceUtil
{
	// member variables
	private ReservationCharge mReservationCharge = null;

	private final ArrayList<ReservationCharge> mReservationCharges = new ArrayList<ReservationCharge>();

	private final ArrayList<ReservationCharge> mReservationDeposits = new ArrayList<ReservationCharge>();

	private Reservation mReservation = null;

	//
	// Getters/Setters
	//

	/**
	 * Set the the reservation object to get charges from.
	 * 
	 * @param reservation
	 *            The object containing the amenity.
	 */
	public void setReservation(Reservation reservation)
	{
		mReservation = reservation;
	}

	/**
	 * Get the list of reservation charges available.
	 * 
	 * @return The reservation charges list.
	 */
	public ArrayList<ReservationCharge> getReservationCharges()
	{
		return mReservationCharges;
	}

	/**
	 * Get the list of reservation deposits available.
	 * 
	 * @return The reservation deposits list.
	 */
	public ArrayList<ReservationCharge> getReservationDeposits()
	{
		return mReservationDeposits;
	}

	//
	// Parsing
	//

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		// A Reservations element clears both lists, so only charges from the latest such element
		// are kept.
		if (localName.equalsIgnoreCase("Reservations"))
		{
			mReservationCharges.clear();
			mReservationDeposits.clear();
		}
		else if (localName.equalsIgnoreCase("Charge"))
		{
			// create a new charge
			mReservationCharge = new ReservationCharge();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		super.endElement(uri, localName, qName);

		// The field handlers below assume they run inside a Charge element; outside one,
		// mReservationCharge is null.
		if (localName.equalsIgnoreCase("ReservationId"))
		{
			try
			{
				mReservationCharge.setReservationId(Integer.parseInt(mCurrentValue));
			}
			catch (NumberFormatException ex)
			{
				mReservationCharge.setReservationId(0);
			}
		}
		else if (localName.equalsIgnoreCase("PricingId"))
		{
			try
			{
				mReservationCharge.setPricingId(Integer.parseInt(mCurrentValue));
			}
			catch (NumberFormatException ex)
			{
				mReservationCharge.setPricingId(0);
			}
		}
		else if (localName.equalsIgnoreCase("ChargeId"))
		{
			try
			{
				mReservationCharge.setChargeId(Integer.parseInt(mCurrentValue));
			}
			catch (NumberFormatException ex)
			{
				mReservationCharge.setChargeId(0);
			}
		}
		else if (localName.equalsIgnoreCase("ChargeCode"))
		{
			mReservationCharge.setChargeCode(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("ChargeDesc"))
		{
			mReservationCharge.setChargeDescription(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("Amount"))
		{
			try
			{
				mReservationCharge.setAmount(Double.parseDouble(mCurrentValue));
			}
			catch (NumberFormatException ex)
			{
				mReservationCharge.setAmount(0.0);
			}
		}
		else if (localName.equalsIgnoreCase("Tax1"))
		{
			try
			{
				mReservationCharge.setTax1(Double.parseDouble(mCurrentValue));
			}
			catch (NumberFormatException ex)
			{
				mReservationCharge.setTax1(0.0);
			}
		}
		else if (localName.equalsIgnoreCase("Tax2"))
		{
			try
			{
				mReservationCharge.setTax2(Double.parseDouble(mCurrentValue));
			}
			catch (NumberFormatException ex)
			{
				mReservationCharge.setTax2(0.0);
			}
		}
		else if (localName.equalsIgnoreCase("IsDeposit"))
		{
			mReservationCharge.setIsDeposit(Formatter.fromStringToBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("IsDepositHeld"))
		{
			mReservationCharge.setIsDepositHeld(Formatter.fromStringToBoolean(mCurrentValue));
		}
		else if (localName.equalsIgnoreCase("Duration"))
		{
			try
			{
				mReservationCharge.setDuration(Double.parseDouble(mCurrentValue));
			}
			catch (NumberFormatException ex)
			{
				mReservationCharge.setDuration(0.0);
			}
		}
		else if (localName.equalsIgnoreCase("ChargeDate"))
		{
			// Charge and paid dates use a two-digit month and day pattern with a 12-hour clock and
			// AM/PM marker.
			mReservationCharge.setChargeDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy hh:mm aa", null));
		}
		else if (localName.equalsIgnoreCase("PaidDate"))
		{
			mReservationCharge
				.setPaidDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy hh:mm aa", null));
		}
		else if (localName.equalsIgnoreCase("TranId"))
		{
			try
			{
				mReservationCharge.setTransactionId(Long.parseLong(mCurrentValue));
			}
			catch (NumberFormatException ex)
			{
				mReservationCharge.setTransactionId(0L);
			}
		}
		else if (localName.equalsIgnoreCase("ControlNum"))
		{
			mReservationCharge.setControlNumber(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("Charge"))
		{
			// if a date is available for this charge
			// add it to the list, otherwise
			// some data is missing.
			if (mReservationCharge != null && mReservationCharge.getChargeDate() != null)
			{
				if (mReservationCharge.isDeposit())
				{
					mReservationDeposits.add(mReservationCharge);
				}
				else
				{
					mReservationCharges.add(mReservationCharge);
				}
			}
			// The current charge is cleared after each Charge element so a later field cannot
			// change an already stored charge.
			mReservationCharge = null;
		}
	}

	/**
	 * Get the list of reservation charges from the web service.
	 * 
	 * @param act
	 *            The context of the caller activity.
	 * @throws Exception
	 *             An undetermined exception.
	 */
	public void getReservationChargesList(Activity act) throws Exception
	{
		// Clear the list before getting that
		mReservationCharges.clear();
		// Both lists are cleared before the request, so an empty response leaves them empty rather
		// than showing stale results.
		mReservationDeposits.clear();

		// init list for properties
		final List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();

		// add the request type to this list
		nameValuePairList.add(new NameValuePair("requestType", "GetReservationCharges"));

		// add reservation id
		nameValuePairList.add(new NameValuePair("ReservationId", Long.toString(mReservation.getReservationId())));

		// post the request
		final String responseString = super.httpPost(act, setUsernamePassword(act, nameValuePairList));

		// An empty response is not parsed.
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
