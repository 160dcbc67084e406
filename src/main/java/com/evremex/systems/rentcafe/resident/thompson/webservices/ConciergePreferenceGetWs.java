/*
 * Fetches the resident's notification and in-home delivery preferences from the web service and
 * parses the XML reply with SAX into one ConciergePreference plus a custom narrative string.
 * getPreference(Activity) clears the previous result, posts the request and hands the reply to
 * this handler. startElement creates the ConciergePreference at ResidentPreference, and endElement
 * copies each child element's text into it, mostly as booleans through
 * Formatter.fromStringToBoolean or as plain strings. A resident profile given to
 * setResidentProfile beforehand decides whether SMS fields are shown, and the getPreference() and
 * getCustomNarrative() getters read the results once the fetch returns.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.ConciergePreference;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConciergePreferenceGetWs extends WebServiceUtil {
	/**
	 * Null until a ResidentPreference element opens and reset to null at the start of each fetch,
	 * so it stays null when the reply is empty or has no such element.
	 */
	private ConciergePreference mPreference;
	/**
	 * Read only while parsing SMSPhone; when it is null the SMS fields are hidden.
	 */
	private ResidentProfile mResidentProfile;
	/**
	 * Not reset by getPreference(Activity), so it keeps an earlier value unless the new reply
	 * carries CustomNarrative.
	 */
	private String mCustomNarrative = "";	

	/**
	 * Has to be called before getPreference(Activity) for the profile's version to affect the SMS
	 * field flag.
	 */
	public void setResidentProfile(ResidentProfile value) {
		mResidentProfile = value;
	}

	/**
	 * Returns the parsed result, or null when no ResidentPreference element was parsed; the
	 * overload taking an Activity is the one that fetches.
	 */
	public ConciergePreference getPreference() {
		return mPreference;
	}

	public String getCustomNarrative() {
		return mCustomNarrative;
	}

	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
		if (localName.equalsIgnoreCase("ResidentPreference")) {
			// The field branches in endElement all write into the object created here.
			mPreference = new ConciergePreference();
		} // end if ResidentPreference		
	} // end startElement
	
	@Override
	public void endElement(final String uri, final String localName, final String qName) throws SAXException {
		// super.endElement runs first; the branches below then read mCurrentValue, inherited from
		// WebServiceUtil.
		super.endElement(uri, localName, qName);

		// get the data, based off of endElements
		if (localName.equalsIgnoreCase("Id")) {
			// Empty or non-integer text gives 0; Id fills the preference id and PersonId fills the
			// tenant id.
			try {
				mPreference.setPreferenceId(Integer.parseInt(mCurrentValue));
			} catch (NumberFormatException e) {
				mPreference.setPreferenceId(0);
			}
		} else if (localName.equalsIgnoreCase("PersonId")) {
			try {
				mPreference.setTenantId(Integer.parseInt(mCurrentValue));
			} catch (NumberFormatException e) {
				mPreference.setTenantId(0);
			}
		} else if (localName.equalsIgnoreCase("DeliveryCreationFlag")) {
			mPreference.setShouldNotifyDeliveryCreation(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("DeliveryPickupFlag")) {
			mPreference.setShouldNotifyDeliveryPickUp(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("DeliveryRevisionFlag")) {
			mPreference.setShouldNotifyDeliveryRevisions(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("DeliveryEmailAddr")) {
			// Email addresses are stored as the raw element text, with no trimming or checks.
			mPreference.setDeliveryNotificationEmail(mCurrentValue);
		} else if (localName.equalsIgnoreCase("DeliverySMSFlag")) {
			mPreference.setShouldNotifyDeliveryBySMS(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("DropoffCreationFlag")) {
			mPreference.setShouldNotifyOutsidePartyCreation(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("DropoffPickupFlag")) {
			mPreference.setShouldNotifyOutsidePartyPickUp(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("DropoffRevisionFlag")) {
			mPreference.setShouldNotifyOutsidePartyRevisions(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("DropoffEmailAddr")) {
			mPreference.setOutsidePartyNotificationEmail(mCurrentValue);
		} else if (localName.equalsIgnoreCase("DropoffSMSFlag")) {
			mPreference.setShouldNotifyOutsidePartyBySMS(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("KeyPickupFlag")) {
			mPreference.setShouldNotifyKeyPickUp(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("KeyReturnFlag")) {
			mPreference.setShouldNotifyKeyReturn(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("KeyPickupBulkFlag")) {
			mPreference.setShouldNotifyKeyPickUpInBulk(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("KeyReturnBulkFlag")) {
			mPreference.setShouldNotifyKeyReturnInBulk(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("KeyEmailAddr")) {
			mPreference.setKeyNotificationEmail(mCurrentValue);
		} else if (localName.equalsIgnoreCase("KeySMSFlag")) {
			mPreference.setShouldNotifyKeyReturnBySMS(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("InHomeDeliveryFlag")) {
			mPreference.setIsInHomeDeliveryApproved(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("InHomeRefrigerate")) {
			mPreference.setShouldRefrigeratePerishables(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("InHomeLoc1")) {
			// The InHomeLoc elements set each in-home service's value, while the matching Source
			// elements below set its list of options.
			mPreference.setInHomeService1Value(mCurrentValue);
		} else if (localName.equalsIgnoreCase("InHomeLoc2")) {
			mPreference.setInHomeService2Value(mCurrentValue);
		} else if (localName.equalsIgnoreCase("InHomeLoc1Source")) {
			// split takes a regex, so the caret is escaped to split on a literal '^': "A^B^C"
			// gives three options, trailing empty parts are dropped so "A^B^" gives two, and empty
			// text gives one empty option.
			mPreference.setInHomeService1Options(mCurrentValue.split("\\^"));
		} else if (localName.equalsIgnoreCase("InHomeLoc2Source")) {
			mPreference.setInHomeService2Options(mCurrentValue.split("\\^"));
		} else if (localName.equalsIgnoreCase("SMSPhone")) {
			try {
				// Every non-digit character is stripped, e.g. "12 34-56" becomes "123456", and the
				// stripped text also replaces mCurrentValue.
				if (mCurrentValue != null && mCurrentValue.length() > 0) {
					mCurrentValue = mCurrentValue.replaceAll("[^\\d]", "");
					mCurrentValue = mCurrentValue.replaceAll(" ", "");
				}
				// A null value leaves the stored number untouched. The SMS flag set next is true
				// only with a profile whose getConciergeConnectVersion is at least 9.4, e.g. 9.3
				// hides the fields and 9.5 shows them; without a profile it is false.
				if (mCurrentValue != null) {
					mPreference.setSMSPhoneNumber(mCurrentValue);
				}
				// SMS fields are shown only from Concierge version 9.4 on
				mPreference.setShouldShowSMSFields(mResidentProfile != null && mResidentProfile.getConciergeConnectVersion() >= 9.4);
			} catch (Exception e) {
				// Any exception in this branch clears the number and hides the SMS fields
				// together.
				mPreference.setSMSPhoneNumber("");
				mPreference.setShouldShowSMSFields(false);
			}
		} else if (localName.equalsIgnoreCase("GuestSignInFlag")) {
			mPreference.setShouldNotifyGuestSignIn(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("GuestSignOutFlag")) {
			mPreference.setShouldNotifyGuestSignOut(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("GuestSMSFlag")) {
			mPreference.setShouldNotifyGuestBySMS(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("GuestEmailAddr")) {
			mPreference.setGuestNotificationEmail(mCurrentValue);
		} else if (localName.equalsIgnoreCase("ReservationCreationFlag")) {
			mPreference.setShouldNotifyReservationCreation(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("ReservationConfirmFlag")) {
			mPreference.setShouldNotifyReservationConfirm(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("ReservationCompleteFlag")) {
			mPreference.setShouldNotifyReservationComplete(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("ReservationCancelFlag")) {
			mPreference.setShouldNotifyReservationCancel(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("ReservationApprovalFlag")) {
			mPreference.setShouldNotifyReservationApproval(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("ReservationDenyFlag")) {
			mPreference.setShouldNotifyReservationDeny(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("ReservationSMSFlag")) {
			mPreference.setShouldNotifyReservationBySMS(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("ReservationEmailAddr")) {
			mPreference.setReservationNotificationEmail(mCurrentValue);
		} else if (localName.equalsIgnoreCase("ReservationRescheduleFlag")) {
			mPreference.setShouldNotifyReservationReschedule(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("CustomNarrative")) {
			try {
				// URL-decoded as UTF-8, so "+" becomes a space, then passed through
				// Common.fromHtml; any exception, such as a malformed percent escape, leaves the
				// narrative empty.
				mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
			} catch (Exception e) {
				mCustomNarrative = "";
			}
		} else if (localName.equalsIgnoreCase("DeliveryReminderFlag")) {
			mPreference.setDeliveryReminderFlag(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("InHomeDeliveryPickupFlag")) {
			mPreference.setInHomeDeliveryPickup(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("InHomeDeliverySMSFlag")) { 
			mPreference.setShouldNotifyInHomeBySMS(Formatter.fromStringToBoolean(mCurrentValue));
		} else if(localName.equalsIgnoreCase("InHomeDeliveryEmailAddr")) {
			mPreference.setInHomeNotificationEmail(mCurrentValue);
		} else if(localName.equalsIgnoreCase("EmergencyBlastFlag")) {
			mPreference.setEmergencyBlastFlag(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("RegularBlastFlag")) {
			mPreference.setRegularBlastFlag(Formatter.fromStringToBoolean(mCurrentValue));
		}  else if (localName.equalsIgnoreCase("EmergencyOrRegularEmailAddr")) {
			mPreference.setEmergencyOrRegularEmailAddr(mCurrentValue);
		} else if (localName.equalsIgnoreCase("EmergencyOrRegularSMSFlag")) {
			mPreference.setEmergencyOrRegularSMSFlag(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("AwayServiceCompleteFlag")) {
			mPreference.setAwayServiceCompleteFlag(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("AwayServiceEmailAddr")) {
			mPreference.setAwayServiceEmailAddr(mCurrentValue);
		} else if (localName.equalsIgnoreCase("AwayServiceSMSFlag")) {
			mPreference.setAwayServiceSMSFlag(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("ConciergeServiceCompleteFlag")) {
			mPreference.setConciergeServiceCompleteFlag(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("ConciergeServiceEmailAddr")) {
			mPreference.setConciergeServiceEmailAddr(mCurrentValue);
		} else if (localName.equalsIgnoreCase("ConciergeServiceSMSFlag")) {
			mPreference.setConciergeServiceSMSFlag(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("ReservationWaitlistFlag")) {
			mPreference.setReservationWaitlistFlag(Formatter.fromStringToBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("ReservationEndedFlag")) {
			mPreference.setReservationEndedFlag(Formatter.fromStringToBoolean(mCurrentValue));
		}

	} // end endElement
	
	/**
	 * Clears mPreference first so that an empty reply leaves no earlier result readable, then
	 * posts requestType getResidentPreference with credentials and parses the reply; request and
	 * parser exceptions propagate to the caller.
	 */
	public void getPreference(Activity activity) throws Exception {
		mPreference = null;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// method
		params.add(new NameValuePair("requestType", "getResidentPreference"));

		// The list returned by setUsernamePassword replaces params and is what httpPost sends.
		params = setUsernamePassword(activity, params);

		String xmlResponse = httpPost(activity, params);
		
		// With an empty reply nothing is parsed, so getPreference() then returns null.
		if (xmlResponse.length() > 0) {
			// parse the response xml
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Every branch of the handlers matches on localName, which SAX leaves empty unless
			// namespace processing is on.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			sp.parse(new InputSource(new StringReader(xmlResponse)), this);
		}

	} // end getPreference
	
} // end class
