/*
 * Sends a reservation payment request and reads the server's reply. A caller first passes in the
 * reservation with setReservation and then calls payReservation. That method turns the
 * reservation's ids, amounts, flags, times, guest count and payment details into name-value pairs,
 * adds the user credentials and posts them. If the reply is not empty, it runs the reply through a
 * SAX parser with this object as the handler. endElement keeps the text of the error and
 * confirmation message elements, and the two getters return it afterwards.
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

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConciergeReservationPayWs extends WebServiceUtil {
	/**
	 * Starts null, so setReservation must be called before payReservation, or the first getter
	 * call on it throws.
	 */
	private Reservation mReservation = null;
	/**
	 * Both messages start empty and are only ever assigned in endElement. They are not reset at
	 * the start of payReservation, so a second call keeps values from the first unless the new
	 * reply overwrites them.
	 */
	private String mPaymentErrorMessage = "";
	private String mPaymentConfirmationMessage = "";

	public void setReservation(Reservation reservation) {
		mReservation = reservation;
	}

	public String getPaymentErrorMessage() {
		return mPaymentErrorMessage;
	}

	public String getPaymentConfirmationMessage() {
		return mPaymentConfirmationMessage;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);

		// Element names are matched ignoring case. The value is read after the superclass's
		// endElement has run.
		if (localName.equalsIgnoreCase("PaymentErrorMessage")) {
			mPaymentErrorMessage = mCurrentValue;
		} else if (localName.equalsIgnoreCase("PaymentConfirmationMessage")) {
			mPaymentConfirmationMessage = mCurrentValue;
		}
	}

	public void payReservation(Activity activity) throws Exception {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		NameValuePair nameValuePair = null;

		nameValuePair = new NameValuePair("requestType", "PayReservationCharges");
		nameValuePairs.add(nameValuePair);

		String reservationId = Long.toString(mReservation.getReservationId());
		nameValuePair = new NameValuePair("ReservationId", reservationId);
		nameValuePairs.add(nameValuePair);
		String amenityId = Integer.toString(mReservation.getAmenityId());
		nameValuePair = new NameValuePair("ResourceId", amenityId);
		nameValuePairs.add(nameValuePair);
		// Locale.US with two decimals always gives a dot separator, whatever the device locale.
		// For example, a cost of 12.5 is sent as "12.50" and 7 as "7.00".
		String cost = String.format(Locale.US, "%.2f",
				mReservation.getCost());
		nameValuePair = new NameValuePair("Cost", cost);
		nameValuePairs.add(nameValuePair);
		String deposit = String.format(Locale.US, "%.2f",
				mReservation.getDeposit());
		nameValuePair = new NameValuePair("Deposit", deposit);
		nameValuePairs.add(nameValuePair);
		// Each boolean flag is sent as "1" for true and "0" for false.
		String isCostRequired = mReservation.isCostRequired() ? "1" : "0";
		nameValuePair = new NameValuePair("IsCostRequired", isCostRequired); // 1
																				// or
																				// 0
		nameValuePairs.add(nameValuePair);
		String isDepositRequired = mReservation.isDepositRequired() ? "1" : "0";
		nameValuePair = new NameValuePair("IsDepositRequired", isDepositRequired); // 1
																						// or
																						// 0
		nameValuePairs.add(nameValuePair);
		String isDepositHeld = mReservation.isDepositHeld() ? "1" : "0";
		nameValuePair = new NameValuePair("IsDepositHeld", isDepositHeld); // 1
																				// or
																				// 0
		nameValuePairs.add(nameValuePair);

		// Start and end times are formatted with a 12-hour clock and an AM/PM marker in the US
		// locale.
		String startDateTime = Formatter.fromCalendarToString(mReservation.getStartDate(), "M/d/yyyy hh:mm:ss aa", Locale.US);
		nameValuePair = new NameValuePair("StartDateAndTime", startDateTime);
		nameValuePairs.add(nameValuePair);
		String endDateTime = Formatter.fromCalendarToString(mReservation.getEndDate(), "M/d/yyyy hh:mm:ss aa", Locale.US);
		nameValuePair = new NameValuePair("EndDateAndTime", endDateTime);
		nameValuePairs.add(nameValuePair);

		String guestCount = Integer.toString(mReservation.getGuestCount());
		nameValuePair = new NameValuePair("GuestCount", guestCount);
		nameValuePairs.add(nameValuePair);

		String paymentType = "";
		// Each of the three listed payment types maps to its own name. Any other value leaves the
		// empty string, which is still sent.
		switch (mReservation.getPaymentType()) {
		case CreditCard:
			paymentType = "CreditCard";
			break;
		case DebitCard:
			paymentType = "DebitCard";
			break;
		case ACH:
			paymentType = "ACH";
			break;
		}

		// The card type is lowercased, and "mc" becomes "mastercard", so "MC" turns into
		// "mastercard" and "Visa" into "visa". getCardType must not return null, or toLowerCase
		// throws.
		String paymentCardType = mReservation.getCardType().toLowerCase(Locale.US);
		if (paymentCardType.compareToIgnoreCase("mc") == 0)
			paymentCardType = "mastercard";
		String paymentAccountId = mReservation.getPaymentAccountId();
		nameValuePair = new NameValuePair("PaymentAccountId", paymentAccountId);
		nameValuePairs.add(nameValuePair);
		String paymentAccount = mReservation.getPaymentAccount();
		nameValuePair = new NameValuePair("PaymentAccount", paymentAccount);
		nameValuePairs.add(nameValuePair);
		nameValuePair = new NameValuePair("PaymentCardType", paymentCardType);
		nameValuePairs.add(nameValuePair);
		// The payment type is sent lowercased, so CreditCard goes out as "creditcard".
		paymentType = paymentType.toLowerCase(Locale.US);
		nameValuePair = new NameValuePair("PaymentType", paymentType);
		nameValuePairs.add(nameValuePair);

		// Credentials are added after all the request fields by the shared helper, and the list it
		// returns is the one posted.
		nameValuePairs = WebServiceUtil.setUsernamePassword(activity,
				nameValuePairs);

		String response = httpPost(activity, nameValuePairs);

		// An empty reply skips parsing and leaves both messages as they were.
		if (response.length() > 0) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser fill localName, which endElement matches on.
			// External general and parameter entities are switched off, so the parser does not
			// pull in outside content that the reply references.
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			StringReader stringReader = new StringReader(response);
			InputSource inputSource = new InputSource(stringReader);
			saxParser.parse(inputSource, this);
		}
	}
}
