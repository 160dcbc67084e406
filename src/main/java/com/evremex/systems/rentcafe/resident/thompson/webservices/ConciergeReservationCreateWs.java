/*
 * Creates a reservation on the server from a Reservation object and reads back payment messages,
 * an addendum flag, a URL and the new reservation id. Call setReservation, then createReservation,
 * then the getters. createReservation first decides between ReserveAndPay and ReserveOnly from the
 * cost and deposit flags. It always sends the common booking fields, adds payment account fields
 * only in pay mode and adds questionnaire answers when a questionnaire id is set. The XML reply is
 * parsed with this object as the SAX handler, and endElement stores each recognised value.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.Reservation;
import com.evremex.systems.rentcafe.resident.thompson.classes.ReservationQuestion;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConciergeReservationCreateWs extends WebServiceUtil 
{

	/**
	 * Supplies every request parameter; createReservation dereferences it without a null check, so
	 * it must be set first.
	 */
	private Reservation mReservation = null;
	
	private String mPaymentErrorMessage = "";
	private String mPaymentConfirmationMessage = "";
	
	/**
	 * Boolean.parseBoolean gives true only for "true" in any letter case, so "1" or "yes" in the
	 * reply leaves this false.
	 */
	private boolean mHasAddendumToSign = false;
	private String mSignatureUrl = "";
	private long mReservationId = 0;
	
	public void setReservation(Reservation reservation)
	{
		mReservation = reservation;
	}
	
	public String getPaymentErrorMessage()
	{
		return mPaymentErrorMessage;
	}
	
	public String getPaymentConfirmationMessage()
	{
		return mPaymentConfirmationMessage;
	}
	
	public boolean hasAddendumToSign()
	{
		return mHasAddendumToSign;
	}
	
	public String getSignatureUrl()
	{
		return mSignatureUrl;
	}
	
	public long getReservationId()
	{
		return mReservationId;
	}
	
	
	/**
	 * Adds nothing to the inherited start handling; every value is read in endElement.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
	{
		super.startElement(uri, localName, qName, attributes);

	}
	

	/**
	 * Names match case-insensitively, and each stored value is the inherited mCurrentValue text.
	 */
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException 
	{
		super.endElement(uri, localName, name);
		
    	if (localName.equalsIgnoreCase("PaymentErrorMessage"))
    		mPaymentErrorMessage = mCurrentValue;
    	else if (localName.equalsIgnoreCase("PaymentConfirmationMessage"))
    		mPaymentConfirmationMessage = mCurrentValue;
		else if (localName.equalsIgnoreCase("hasAddendumToSign"))
		{
			mHasAddendumToSign = Boolean.parseBoolean(mCurrentValue);
		}
		else if (localName.equalsIgnoreCase("ReservationsURL"))
		{
			mSignatureUrl = mCurrentValue;
		}
		else if (localName.equalsIgnoreCase("ReservationId"))
		{
			// A missing or unparsable ReservationId keeps the 0 that createReservation sets before
			// posting, so callers can test for 0.
			try
			{
				mReservationId = Long.parseLong(mCurrentValue);
			}
			catch (Exception ex)
			{
			}
		}
	}
	

	public void createReservation(Activity activity) throws Exception
	{
		// Reset so that an id left over from an earlier call is never reported for this one.
		mReservationId = 0;
		
		StringReader sr = null;
		InputSource is = null;
		SAXParser saxParser = null;

		String parameter = "";
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		// DETERMINE IF THIS REQUEST IS RESERVE AND PAY OR RESERVE ONLY
		boolean isReserveAndPay = false;
		// Pay mode is chosen when a required cost is above 0, or when a required deposit is above
		// 0 and not already held; for example, cost not required plus a held deposit of 50 gives
		// ReserveOnly.
		if (
			(mReservation.isCostRequired() && mReservation.getCost() > 0) || 
			(mReservation.isDepositRequired() && mReservation.getDeposit() > 0 && !mReservation.isDepositHeld())
		   )
		{
			// THIS IS A RESERVE AND PAY REQUEST
			isReserveAndPay = true;
		}

		// RESERVATIONMODE
		parameter = (isReserveAndPay) ? "ReserveAndPay" : "ReserveOnly";
		// The mode is sent as its name, "ReserveAndPay" or "ReserveOnly", rather than as a
		// true/false flag.
		nameValuePairs.add(new NameValuePair("ReservationMode", parameter));

		// REQUEST TYPE
		parameter = "CreateReservation";
		nameValuePairs.add(new NameValuePair("requestType", parameter));


		// *****************************************
		// ************** COMMON **************
		// *****************************************

		// RESERVATION ID
		parameter = Long.toString(mReservation.getReservationId());
		// These common fields are sent in both modes, and the resource id always comes from the
		// amenity object, so getAmenity must not return null.
		nameValuePairs.add(new NameValuePair("ReservationId", parameter));
		// RESOURCE ID
		parameter = Integer.toString(mReservation.getAmenity().getResourceId());
		nameValuePairs.add(new NameValuePair("ResourceId", parameter));

		// START DATE AND TIME
		parameter = Formatter.fromCalendarToString(mReservation.getEndDate(), "M/d/yyyy hh:mm:ss aa", Locale.US);
		parameter = Formatter.fromCalendarToString(mReservation.getStartDate(), "M/d/yyyy hh:mm:ss aa", Locale.US);
		// Only the start date value is kept for StartDateAndTime; the unpadded M/d/yyyy 12-hour
		// pattern with Locale.US matches what the fee request sends.
		nameValuePairs.add(new NameValuePair("StartDateAndTime", parameter));
		// END DATE AND TIME
		parameter = Formatter.fromCalendarToString(mReservation.getEndDate(), "M/d/yyyy hh:mm:ss aa", Locale.US);
		nameValuePairs.add(new NameValuePair("EndDateAndTime", parameter));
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
		nameValuePairs.add(new NameValuePair("Cost", parameter));
		// DEPOSIT
		parameter = String.format(Locale.US, "%.2f", mReservation.getDeposit());
		nameValuePairs.add(new NameValuePair("Deposit", parameter));
		// NOTES
		parameter = "";
		// A null note or overbook reason is sent as an empty string, so the pair is always
		// present.
		if (mReservation.getNotes() != null)
			parameter = mReservation.getNotes();
		nameValuePairs.add(new NameValuePair("Notes", parameter));
		// OVERBOOK REASON
		parameter = "";
		if (mReservation.getOverbookReason() != null)
			parameter = mReservation.getOverbookReason();
		nameValuePairs.add(new NameValuePair("OverbookReason", parameter));
		// GUEST COUNT
		parameter = Integer.toString(mReservation.getGuestCount());
		nameValuePairs.add(new NameValuePair("GuestCount", parameter));


		// *****************************************
		// ********** RESERVE AND PAY ONLY *********
		// *****************************************
		if (isReserveAndPay)
		{
			// ******************************************
			// * PAYMENT INFORMATION ( for PAYMENT )   *
			// *****************************************
			if (mReservation.getPaymentType() != null)
			{
				// Payment pairs are added only in pay mode and only when a payment type is set; a
				// type outside the three cases is sent as an empty string.
				String paymentType = "";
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
				
				// If CardType = MC, we need to pass mastercard
				String paymentCardType = mReservation.getCardType().toLowerCase(Locale.US);
				// "MC" in any case is sent as "mastercard"; other card types go lowercased, so
				// "Amex" becomes "amex".
				if (paymentCardType.compareToIgnoreCase("mc") == 0) 	paymentCardType = "mastercard";

				// PAYMENT ACCOUNT ID
				parameter = mReservation.getPaymentAccountId();
				nameValuePairs.add(new NameValuePair("PaymentAccountId", parameter));
				// PAYMENT ACCOUNT (ACCOUNT #)
				parameter = mReservation.getPaymentAccount();
				nameValuePairs.add(new NameValuePair("PaymentAccount", parameter));
				// PAYMENT TYPE (ACH,CreditCard,DebitCard...)
				parameter = paymentType.toLowerCase(Locale.US);
				// Lowercased, so CreditCard is sent as "creditcard".
				nameValuePairs.add(new NameValuePair("PaymentType", parameter));
				// PAYMENT CARD TYPE
				parameter = paymentCardType;
				nameValuePairs.add(new NameValuePair("PaymentCardType", parameter));				
			}
		}


		// *****************************************
		// *************** QUESTIONS ***************
		// *****************************************
		if (mReservation.getQuestionnaireId() > 0)
		{
			// QUESTIONNAIRE ID
			parameter = Long.toString(mReservation.getQuestionnaireId());
			// The questionnaire id and its answers are sent only when the id is above 0.
			nameValuePairs.add(new NameValuePair("QuestionnaireId", parameter));
	
			// QUESTIONS
			if (mReservation.getQuestionnaires() != null && mReservation.getQuestionnaires().size() > 0)
			{
				String name;
				// Each question becomes one pair named after its id, so question 7 is sent as
				// Question_7, and a null or empty answer is sent as an empty string.
				for (ReservationQuestion question : mReservation.getQuestionnaires())
				{
					// QUESTION ID
					name = String.format("Question_%d", question.getQuestionId());
					parameter = "";
					if (question.getAnswer() != null && question.getAnswer().length() > 0)
						parameter = question.getAnswer();
					nameValuePairs.add(new NameValuePair(name, parameter));
				}
			}
		}


		// The pairs pass through setUsernamePassword before posting, and the reply comes back as
		// one XML string.
		String doc = httpPost(activity, setUsernamePassword(activity, nameValuePairs));

		// PARSE THE RESULT
		
		try
		{
			if (doc.length() > 0)
			{
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// Namespace awareness makes SAX fill the localName argument that endElement
				// compares.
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
