/*
 * Asks the server for the convenience fee and payment totals of one reservation, then reads the
 * fee, its description, a flag, the cost, the deposit and the total from the XML reply. Call
 * setReservation first, then getReservationConvenienceFees, then the getters. That method builds
 * name/value pairs from the stored Reservation and posts them through the inherited httpPost. It
 * then parses the reply with this object as the SAX handler, so endElement fills the result fields
 * as each element closes.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.Reservation;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConciergeReservationConvenienceFeesGetWs extends WebServiceUtil
{
	/**
	 * Source of every request parameter; getReservationConvenienceFees dereferences it, so it must
	 * be set before that call.
	 */
	private Reservation mReservation = null;
	
	/**
	 * Result fields written only by endElement; getReservationConvenienceFees does not reset them,
	 * so a value the reply omits keeps what it held before.
	 */
	private double mConvenienceFee = 0; 
	private String mConvenienceFeeDescription = ""; 
	private boolean mIsPP2Fee = false; 
	private double mCost = 0; 
	private double mDeposit = 0; 
	private double mTotalPaymentAmount = 0; 
	
	
	public void setReservation(Reservation reservation)
	{
		mReservation = reservation;
	}
	
	public double getConvenienceFee()
	{
		return mConvenienceFee;
	}
	
	public String getConvenienceFeeDescription()
	{
		return mConvenienceFeeDescription;
	}
	
	public boolean isPP2Fee()
	{
		return mIsPP2Fee;
	}
	
	public double getCost()
	{
		return mCost;
	}
	
	public double getDeposit()
	{
		return mDeposit;
	}
	
	public double getTotalPaymentAmount()
	{
		return mTotalPaymentAmount;
	}

	
	/**
	 * Element names match case-insensitively, so ConvFeeAmt and convfeeamt both land here; the
	 * text read is taken from the inherited mCurrentValue, and numeric text that fails to parse,
	 * such as "n/a", stores 0.
	 */
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException 
	{
		super.endElement(uri, localName, name);
		
    	if (localName.equalsIgnoreCase("ConvFeeAmt"))
    	{
    		try
    		{
    			mConvenienceFee = Double.parseDouble(mCurrentValue);
    		}
    		catch (NumberFormatException ex)
    		{
    			mConvenienceFee = 0;
    		}
    	}

    	else if (localName.equalsIgnoreCase("ConvFeeDesc"))
    	{
    		mConvenienceFeeDescription = mCurrentValue;
    	}

    	else if (localName.equalsIgnoreCase("IsPP2Fee"))
    	{
    		mIsPP2Fee = Formatter.fromStringToBoolean(mCurrentValue);
    	}

    	else if (localName.equalsIgnoreCase("Cost"))
    	{
    		try
    		{
    			mCost = Double.parseDouble(mCurrentValue);
    		}
    		catch (NumberFormatException ex)
    		{
    			mCost = 0;
    		}
    	}

    	else if (localName.equalsIgnoreCase("Deposit"))
    	{
    		try
    		{
    			mDeposit = Double.parseDouble(mCurrentValue);
    		}
    		catch (NumberFormatException ex)
    		{
    			mDeposit = 0;
    		}
    	}

    	else if (localName.equalsIgnoreCase("TotalPayAmt"))
    	{
    		try
    		{
    			mTotalPaymentAmount = Double.parseDouble(mCurrentValue);
    		}
    		catch (NumberFormatException ex)
    		{
    			mTotalPaymentAmount = 0;
    		}
    	}
   	}

	

	public void getReservationConvenienceFees(Activity activity) throws Exception
	{
		String paymentType = "";
		// Any payment type outside the three cases below leaves paymentType empty, so an empty
		// PaymentType value is sent.
		if (mReservation != null)
		{
			switch (mReservation.getPaymentType())
			{
				case ACH:
					paymentType = "ACH";
					break;
				case CreditCard:
					paymentType = "CreditCard";
					break;
				case DebitCard:
					paymentType = "DebitCard";
					break;
			}
		}
		
		// If CardType = MC, we need to pass mastercard
		String paymentCardType = mReservation.getCardType().toLowerCase(Locale.US);
		// The lowercased card type is compared, so "MC" becomes "mastercard" while "Visa" is sent
		// as "visa".
		if (paymentCardType.compareToIgnoreCase("mc") == 0) 	paymentCardType = "mastercard";

		
		String parameter = "";
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		// IS RESERVE AND PAY
		parameter = (mReservation.getReservationMode() == Reservation.ReservationMode.ReserveAndPay) ? "true" : "false";
		// This flag goes as "true"/"false", while the required and held flags further down go as
		// "1"/"0".
		nameValuePairs.add(new NameValuePair("IsReserveAndPay", parameter));

		// ReserveAndPay takes the resource id from the amenity object; other modes use the stored
		// amenity id and also send the existing ReservationId.
		if (mReservation.getReservationMode() == Reservation.ReservationMode.ReserveAndPay)
		{
			// Reserve and Pay mode
			// RESOURCE ID
			parameter = Integer.toString(mReservation.getAmenity().getResourceId());
			nameValuePairs.add(new NameValuePair("ResourceId", parameter));
		}
		else
		{
			// Reserve Only mode
			// RESOURCE ID
			parameter = Integer.toString(mReservation.getAmenityId());
			nameValuePairs.add(new NameValuePair("ResourceId", parameter));
			
			// RESERVATION ID
			parameter = Long.toString(mReservation.getReservationId());
			nameValuePairs.add(new NameValuePair("ReservationId", parameter));

		}

		// START DATE AND TIME
		parameter = Formatter.fromCalendarToString(mReservation.getStartDate(), "M/d/yyyy hh:mm:ss aa", Locale.US);
		// The M/d/yyyy pattern gives an unpadded month and day and a 12-hour clock with seconds
		// and an AM/PM marker; Locale.US fixes the marker text.
		nameValuePairs.add(new NameValuePair("StartDateAndTime", parameter));
		
		// END DATE AND TIME
		parameter = Formatter.fromCalendarToString(mReservation.getEndDate(), "M/d/yyyy hh:mm:ss aa", Locale.US);
		nameValuePairs.add(new NameValuePair("EndDateAndTime", parameter));

		// PAYMENT ACCOUNT ID
		parameter = mReservation.getPaymentAccountId();
		nameValuePairs.add(new NameValuePair("PaymentAccountId", parameter));

		// PAYMENT ACCOUNT (ACCOUNT #)
		parameter = mReservation.getPaymentAccount();
		nameValuePairs.add(new NameValuePair("PaymentAccount", parameter));

		// PAYMENT TYPE (ACH,CreditCard,DebitCard...)
		parameter = paymentType.toLowerCase(Locale.US);
		// The switch labels are lowercased here, so CreditCard is sent as "creditcard" and ACH as
		// "ach".
		nameValuePairs.add(new NameValuePair("PaymentType", parameter));

		// PAYMENT CARD TYPE
		parameter = paymentCardType;
		nameValuePairs.add(new NameValuePair("PaymentCardType", parameter));

		// IS COST REQUIRED
		parameter = mReservation.isCostRequired() ? "1" : "0";
		nameValuePairs.add(new NameValuePair("IsCostRequired", parameter));

		// IS DEPOSIT REQUIRED
		parameter = mReservation.isDepositRequired() ? "1" : "0";
		nameValuePairs.add(new NameValuePair("IsDepositRequired", parameter));

		// IS DEPOSIT HELD
		parameter = mReservation.isDepositHeld() ? "1" : "0";
		nameValuePairs.add(new NameValuePair("IsDepositHeld", parameter));

		// COST
		parameter = String.format(Locale.US, "%.2f", mReservation.getCost());
		// Locale.US keeps a period as the decimal separator, so a cost of 12.5 is sent as "12.50"
		// whatever the device locale.
		nameValuePairs.add(new NameValuePair("Cost", parameter));

		// DEPOSIT
		parameter = String.format(Locale.US, "%.2f", mReservation.getDeposit());
		nameValuePairs.add(new NameValuePair("Deposit", parameter));

		// GUEST COUNT
		parameter = Integer.toString(mReservation.getGuestCount());
		nameValuePairs.add(new NameValuePair("GuestCount", parameter));



		// REQUEST TYPE
		parameter = "GetReservationConvenienceFee";
		nameValuePairs.add(new NameValuePair("requestType", parameter));

		
		// The pairs pass through setUsernamePassword before posting, and the reply comes back as
		// one XML string.
		String doc = httpPost(activity, setUsernamePassword(activity, nameValuePairs));
		
    	StringReader sr = null;
    	InputSource is = null;
    	SAXParser saxParser = null;

    	try
    	{
    		// An empty reply skips parsing and leaves the result fields as they were.
    		if (doc.length() > 0)
    		{
    			SAXParserFactory factory = SAXParserFactory.newInstance();
    			// With namespace awareness on, SAX fills the localName argument that endElement
    			// matches on.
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
