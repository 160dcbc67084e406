/*
 * Sends a resident's concierge notification preferences to the web service and parses any reply
 * that is not a success message. setPreference reads the ConciergePreference stored by
 * setConciergePreference and flattens it into name/value pairs. Every boolean is written as "1" or
 * "0", and text fields such as email addresses and the SMS phone are passed through as the getters
 * return them. It then adds the request type and posts the pairs. A reply recognised as success is
 * dropped; any other non-empty reply is fed to the SAX callbacks this class inherits from
 * WebServiceUtil.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.ConciergePreference;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class ConciergePreferenceSetWs extends WebServiceUtil {
	/**
	 * Preference to send. It stays null until setConciergePreference is called, so calling
	 * setPreference first fails with a NullPointerException at the first getter.
	 */
	private ConciergePreference mPreference;
	
	public ConciergePreferenceSetWs() {
		super();
		mPreference = null;
	}
	
	/**
	 * Stores the reference itself, so changes made to the object before setPreference runs are
	 * what get sent.
	 */
	public void setConciergePreference(ConciergePreference preference) {
		mPreference = preference;
	}
	
	/**
	 * Builds one parameter per preference field, then appends the requestType pair last. Each
	 * boolean maps true to "1" and false to "0", so SMS delivery notices switched on send
	 * DeliverySMS=1. Exceptions from the post or the parser propagate to the caller.
	 */
	public void setPreference(Activity activity) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new NameValuePair("PreferenceId", Integer.toString(mPreference.getPreferenceId())));
		params.add(new NameValuePair("DeliveryCreationFlag", mPreference.shouldNotifyDeliveryCreation() ? "1" : "0"));
		params.add(new NameValuePair("DeliveryPickupFlag", mPreference.shouldNotifyDeliveryPickUp() ? "1" : "0"));
		params.add(new NameValuePair("DeliveryRevisionFlag", mPreference.shouldNotifyDeliveryRevisions() ? "1" : "0"));
		params.add(new NameValuePair("DeliveryEmailAddr", mPreference.getDeliveryNotificationEmail()));
		params.add(new NameValuePair("DeliverySMS", mPreference.shouldNotifyDeliveryBySMS() ? "1" : "0"));
		params.add(new NameValuePair("DropoffCreationFlag", mPreference.shouldNotifyOutsidePartyCreation() ? "1" : "0"));
		params.add(new NameValuePair("DropoffPickupFlag", mPreference.shouldNotifyOutsidePartyPickUp() ? "1" : "0"));
		params.add(new NameValuePair("DropoffRevisionFlag", mPreference.shouldNotifyOutsidePartyRevisions() ? "1" : "0"));
		params.add(new NameValuePair("DropoffEmailAddr", mPreference.getOutsidePartyNotificationEmail()));
		params.add(new NameValuePair("DropoffSMS", mPreference.shouldNotifyOutsidePartyBySMS() ? "1" : "0"));
		params.add(new NameValuePair("KeyPickupFlag", mPreference.shouldNotifyKeyPickUp() ? "1" : "0"));
		params.add(new NameValuePair("KeyReturnFlag", mPreference.shouldNotifyKeyReturn() ? "1" : "0"));
		params.add(new NameValuePair("KeyPickupBulkFlag", mPreference.shouldNotifyKeyPickUpInBulk() ? "1" : "0"));
		params.add(new NameValuePair("KeyReturnBulkFlag", mPreference.shouldNotifyKeyReturnInBulk() ? "1" : "0"));
		params.add(new NameValuePair("KeyEmailAddr", mPreference.getKeyNotificationEmail()));
		params.add(new NameValuePair("KeySMS", mPreference.shouldNotifyKeyBySMS() ? "1" : "0"));
		params.add(new NameValuePair("InHomeDeliveryFlag", mPreference.isInHomeDeliveryApproved() ? "1" : "0"));
		params.add(new NameValuePair("InHomeRefrigerate", mPreference.shouldRefrigeratePerishables() ? "1" : "0"));
		params.add(new NameValuePair("InHomeLoc1", mPreference.getInHomeService1Value()));
		params.add(new NameValuePair("InHomeLoc2", mPreference.getInHomeService2Value()));
		params.add(new NameValuePair("SMSPhone", mPreference.getSMSPhoneNumber()));
		params.add(new NameValuePair("GuestSignInFlag", mPreference.shouldNotifyGuestSignIn() ? "1" : "0"));
		params.add(new NameValuePair("GuestSignOutFlag", mPreference.shouldNotifyGuestSignOut() ? "1" : "0"));
		params.add(new NameValuePair("GuestSMSFlag", mPreference.shouldNotifyGuestBySMS() ? "1" : "0"));
		params.add(new NameValuePair("GuestEmailAddr", mPreference.getGuestNotificationEmail()));
		params.add(new NameValuePair("ReservationCreationFlag", mPreference.shouldNotifyReservationCreation() ? "1" : "0"));
		params.add(new NameValuePair("ReservationConfirmFlag", mPreference.shouldNotifyReservationConfirm() ? "1" : "0"));
		params.add(new NameValuePair("ReservationCompleteFlag", mPreference.shouldNotifyReservationComplete() ? "1" : "0"));
		params.add(new NameValuePair("ReservationCancelFlag", mPreference.shouldNotifyReservationCancel() ? "1" : "0"));
		params.add(new NameValuePair("ReservationApprovalFlag", mPreference.shouldNotifyReservationApproval() ? "1" : "0"));
		params.add(new NameValuePair("ReservationDenyFlag", mPreference.shouldNotifyReservationDeny() ? "1" : "0"));
		params.add(new NameValuePair("ReservationSMSFlag", mPreference.shouldNotifyReservationBySMS() ? "1" : "0"));
		params.add(new NameValuePair("ReservationRescheduleFlag", mPreference.shouldNotifyReservationReschedule() ? "1" : "0"));
		params.add(new NameValuePair("ReservationEmailAddr", mPreference.getReservationNotificationEmail()));
		params.add(new NameValuePair("DeliveryReminderFlag", mPreference.getDeliveryReminderFlag()? "1" : "0"));
		params.add(new NameValuePair("InHomeDeliveryPickupFlag", mPreference.isInHomeDeliveryPickup()? "1" : "0"));
		params.add(new NameValuePair("InHomeDeliverySMSFlag", mPreference.shouldNotifyInHomeBySMS()? "1" : "0"));
		params.add(new NameValuePair("InHomeDeliveryEmailAddr", mPreference.getInHomeNotificationEmail()));
		params.add(new NameValuePair("EmergencyBlastFlag", mPreference.getEmergencyBlastFlag()? "1" : "0"));
		params.add(new NameValuePair("RegularBlastFlag", mPreference.getRegularBlastFlag()? "1" : "0"));
		params.add(new NameValuePair("EmergencyOrRegularEmailAddr",mPreference.getEmergencyOrRegularEmailAddr()));
		params.add(new NameValuePair("EmergencyOrRegularSMSFlag",mPreference.getEmergencyOrRegularSMSFlag()? "1" : "0"));
        params.add(new NameValuePair("AwayServiceCompleteFlag",mPreference.getAwayServiceCompleteFlag()? "1" : "0"));
        params.add(new NameValuePair("AwayServiceEmailAddr",mPreference.getAwayServiceEmailAddr()));
        params.add(new NameValuePair("AwayServiceSMSFlag",mPreference.getAwayServiceSMSFlag()? "1" : "0"));
        params.add(new NameValuePair("ConciergeServiceCompleteFlag",mPreference.getConciergeServiceCompleteFlag()? "1" : "0"));
        params.add(new NameValuePair("ConciergeServiceEmailAddr",mPreference.getConciergeServiceEmailAddr()));
        params.add(new NameValuePair("ConciergeServiceSMSFlag",mPreference.getConciergeServiceSMSFlag()? "1" : "0"));

        params.add(new NameValuePair("ReservationWaitlistFlag",mPreference.getReservationWaitlistFlag()? "1" : "0"));
        params.add(new NameValuePair("ReservationEndedFlag",mPreference.getReservationEndedFlag()? "1" : "0"));

		params.add(new NameValuePair("requestType", "SetResidentPreference"));
		// The pair list goes through WebServiceUtil.setUsernamePassword with the activity before
		// httpPost, and the reply body is kept as a string for the checks below.
		String xml = httpPost(activity, WebServiceUtil.setUsernamePassword(activity, params));
		// A reply containing "Success" anywhere (case-sensitive), or equal to it ignoring case
		// such as "success", is blanked so it is not parsed. The second test catches whole-reply
		// lowercase or mixed-case forms that the first misses.
		if( xml.contains("Success") || xml.compareToIgnoreCase("Success") == 0 )
			xml = "";
		// Only a non-empty reply that is not a success message reaches the parser; an empty reply
		// ends the call with no further action.
		if( xml.length() > 0 ) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			// Both external entity features are switched off, so entity references in the reply
			// are not loaded from outside the document. setFeature throws if the parser does not
			// recognise or support a feature.
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Parses with this object as the handler, so the inherited callbacks receive the
			// reply; this class overrides none of them and stores nothing from the parse.
			spf.newSAXParser().parse(new InputSource(new StringReader(xml)), this);
		}
	}
}
