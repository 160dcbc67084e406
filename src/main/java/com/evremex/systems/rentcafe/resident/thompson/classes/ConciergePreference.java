/*
 * Holds one tenant's notification preferences as a mutable bean. It keeps a group of fields per
 * category (deliveries, outside parties, keys, in-home service, guests, reservations, blasts, away
 * and concierge service), and each group has event flags, an SMS flag and an email string. The
 * fields are private and exposed through getter/setter pairs whose setters store the value as
 * given, with no checks and no effect on any other field. clone builds a fresh instance by passing
 * every field through the setters. equals compares the ids, every boolean and every string field,
 * leaving out the two option arrays. hashCode mixes only the two ids, so it stays consistent with
 * equals.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

public class ConciergePreference {

	/**
	 * mPreferenceId and mTenantId start at 0 and are the only fields hashCode reads, so changing
	 * either while the object sits in a hash-based collection moves it to a different bucket.
	 */
	private int mPreferenceId = 0;
	private int mTenantId = 0;
	/**
	 * Every boolean in the class starts false, so a new instance has every notice and display flag
	 * turned off until a setter turns it on.
	 */
	private boolean mShouldNotifyDeliveryCreation = false;	
	private boolean mShouldNotifyDeliveryRevisions = false;
	private boolean mShouldNotifyDeliveryPickUp = false;
	private boolean mShouldNotifyDeliveryBySMS = false;
	/**
	 * String fields start as "" rather than null, but setters accept null, and equals treats null
	 * and "" as different values.
	 */
	private String mDeliveryNotificationEmail = "";
	private boolean mShouldNotifyOutsidePartyCreation = false;	
	private boolean mShouldNotifyOutsidePartyRevisions = false;
	private boolean mShouldNotifyOutsidePartyPickUp = false;
	private boolean mShouldNotifyOutsidePartyBySMS = false;
	private String mOutsidePartyNotificationEmail = "";
	/**
	 * Keys have separate flags for single and bulk pick-up and return, but only one SMS flag. That
	 * flag is mShouldNotifyKeyReturnBySMS, which is read through shouldNotifyKeyBySMS.
	 */
	private boolean mShouldNotifyKeyPickUp = false;
	private boolean mShouldNotifyKeyReturn = false;
	private boolean mShouldNotifyKeyPickUpInBulk = false;
	private boolean mShouldNotifyKeyReturnInBulk = false;
	private boolean mShouldNotifyKeyReturnBySMS = false;
	private String mKeyNotificationEmail = "";
	/**
	 * mIsInHomeDeliveryPickup and mInHomeDeliveryPickupFlag further down are independent fields
	 * with separate accessors. Setting one leaves the other untouched, and clone and equals handle
	 * both.
	 */
	private boolean mIsInHomeDeliveryApproved = false;
	private boolean mIsInHomeDeliveryPickup = false;
	private boolean mShouldRefrigeratePerishables = false;
	/**
	 * Each in-home service pairs a selected value string with an options array. The arrays have no
	 * initializer and so start null, unlike the strings beside them.
	 */
	private String mInHomeService1Value = "";
	private String[] mInHomeService1Options;
	private String mInHomeService2Value = "";
	private String[] mInHomeService2Options;
	/**
	 * This field and the three guest flags below have no initializer but still start false,
	 * because Java defaults boolean fields to false.
	 */
	private boolean mShouldNotifyInHomeBySMS;
	/**
	 * mInHomeNotificationEmail and mInHomeDeliveryEmailAddr further down are separate strings.
	 * Each has its own accessor pair, and neither is copied into the other.
	 */
	private String mInHomeNotificationEmail = "";
	/**
	 * The class stores a single phone number string and a display flag beside the many
	 * per-category SMS flags. The SMS flags themselves carry no number.
	 */
	private boolean mShouldShowSMSFields = false;
	private String mSMSPhoneNumber = "";
	private boolean mShouldNotifyGuestSignIn;
	private boolean mShouldNotifyGuestSignOut;
	private boolean mShouldNotifyGuestBySMS;
	private String mGuestNotificationEmail = "";
	/**
	 * Reservations have seven event flags (creation, approval, confirm, complete, cancel, deny,
	 * reschedule), one SMS flag and one email. The waitlist and ended flags at the end of the
	 * field list belong with them.
	 */
	private boolean mShouldNotifyReservationCreation = false;
	private boolean mShouldNotifyReservationApproval = false;
	private boolean mShouldNotifyReservationConfirm = false;
	private boolean mShouldNotifyReservationComplete = false;
	private boolean mShouldNotifyReservationCancel = false;
	private boolean mShouldNotifyReservationDeny = false;
	private boolean mShouldNotifyReservationBySMS = false;
	private boolean mShouldNotifyReservationReschedule = false;
	private String mReservationNotificationEmail = "";
	/**
	 * From here on the fields use Flag and EmailAddr names, and their accessors follow the get/set
	 * pattern instead of the should/is pattern used above.
	 */
	private boolean mDeliveryReminderFlag = false;
	private boolean mInHomeDeliveryPickupFlag = false;
	private String mInHomeDeliveryEmailAddr = "";
	private boolean mInHomeDeliverySMSFlag = false;
	/**
	 * Emergency and regular blasts keep separate on/off flags but share one email string and one
	 * SMS flag.
	 */
	private boolean mEmergencyBlastFlag = false;
	private boolean mRegularBlastFlag = false;
	private String mEmergencyOrRegularEmailAddr = "";
	private boolean mEmergencyOrRegularSMSFlag = false;
	/**
	 * Away service and concierge service each have a completion flag, an email string and an SMS
	 * flag.
	 */
	private boolean mAwayServiceCompleteFlag = false;
	private String mAwayServiceEmailAddr = "";
	private boolean mAwayServiceSMSFlag = false;
	private boolean mConciergeServiceCompleteFlag = false;
	private String mConciergeServiceEmailAddr = "";
	private boolean mConciergeServiceSMSFlag = false;
	private boolean mReservationWaitlistFlag = false;
	private boolean mReservationEndedFlag = false;
	
	public int getPreferenceId(){
		return mPreferenceId;
	}

	/**
	 * Any int is accepted, including 0 and negatives. Because the id feeds hashCode, set it before
	 * the object is stored in a hash-based collection.
	 */
	public void setPreferenceId(int mPreferenceId){
		this.mPreferenceId = mPreferenceId;
	}

	public int getTenantId(){
		return mTenantId;
	}

	public void setTenantId(int mTenantId){
		this.mTenantId = mTenantId;
	}

	public boolean shouldNotifyDeliveryCreation(){
		return mShouldNotifyDeliveryCreation;
	}

	public void setShouldNotifyDeliveryCreation(boolean shouldNotify){
		mShouldNotifyDeliveryCreation = shouldNotify;
	}

	public boolean shouldNotifyDeliveryRevisions(){
		return mShouldNotifyDeliveryRevisions;
	}

	public void setShouldNotifyDeliveryRevisions(boolean shouldNotify){
		mShouldNotifyDeliveryRevisions = shouldNotify;
	}

	public boolean shouldNotifyDeliveryPickUp(){
		return mShouldNotifyDeliveryPickUp;
	}

	public void setShouldNotifyDeliveryPickUp(boolean shouldNotify){
		mShouldNotifyDeliveryPickUp = shouldNotify;
	}

	public String getDeliveryNotificationEmail(){
		return mDeliveryNotificationEmail;
	}

	public void setDeliveryNotificationEmail(String emailAddr){
		mDeliveryNotificationEmail = emailAddr;
	}

	public boolean shouldNotifyOutsidePartyCreation(){
		return mShouldNotifyOutsidePartyCreation;
	}

	public void setShouldNotifyOutsidePartyCreation(boolean shouldNotify){
		mShouldNotifyOutsidePartyCreation = shouldNotify;
	}

	public boolean shouldNotifyOutsidePartyRevisions(){
		return mShouldNotifyOutsidePartyRevisions;
	}

	public void setShouldNotifyOutsidePartyRevisions(boolean shouldNotify){
		mShouldNotifyOutsidePartyRevisions = shouldNotify;
	}

	public boolean shouldNotifyOutsidePartyPickUp(){
		return mShouldNotifyOutsidePartyPickUp;
	}

	public void setShouldNotifyOutsidePartyPickUp(boolean shouldNotify){
		mShouldNotifyOutsidePartyPickUp = shouldNotify;
	}

	public String getOutsidePartyNotificationEmail(){
		return mOutsidePartyNotificationEmail;
	}

	public void setOutsidePartyNotificationEmail(String emailAddr){
		mOutsidePartyNotificationEmail = emailAddr;
	}

	public boolean shouldNotifyKeyPickUp(){
		return mShouldNotifyKeyPickUp;
	}

	public void setShouldNotifyKeyPickUp(boolean shouldNotify){
		mShouldNotifyKeyPickUp = shouldNotify;
	}

	public boolean shouldNotifyKeyReturn(){
		return mShouldNotifyKeyReturn;
	}

	public void setShouldNotifyKeyReturn(boolean shouldNotify){
		mShouldNotifyKeyReturn = shouldNotify;
	}

	public boolean shouldNotifyKeyPickUpInBulk(){
		return mShouldNotifyKeyPickUpInBulk;
	}

	public void setShouldNotifyKeyPickUpInBulk(boolean shouldNotify){
		mShouldNotifyKeyPickUpInBulk = shouldNotify;
	}

	public boolean shouldNotifyKeyReturnInBulk(){
		return mShouldNotifyKeyReturnInBulk;
	}

	public void setShouldNotifyKeyReturnInBulk(boolean shouldNotify){
		mShouldNotifyKeyReturnInBulk = shouldNotify;
	}

	public String getKeyNotificationEmail(){
		return mKeyNotificationEmail;
	}

	public void setKeyNotificationEmail(String emailAddr){
		mKeyNotificationEmail = emailAddr;
	}

	public boolean isInHomeDeliveryApproved(){
		return mIsInHomeDeliveryApproved;
	}

	public void setIsInHomeDeliveryApproved(boolean isApproved){
		mIsInHomeDeliveryApproved = isApproved;
	}

	public boolean isInHomeDeliveryPickup(){
		return mIsInHomeDeliveryPickup;
	}

	/**
	 * This writes mIsInHomeDeliveryPickup only. mInHomeDeliveryPickupFlag is changed through
	 * setInHomeDeliveryPickupFlag.
	 */
	public void setInHomeDeliveryPickup(boolean isPickup){
		mIsInHomeDeliveryPickup = isPickup;
	}

	public boolean shouldRefrigeratePerishables(){
		return mShouldRefrigeratePerishables;
	}

	public void setShouldRefrigeratePerishables(boolean shouldRefrigerate){
		mShouldRefrigeratePerishables = shouldRefrigerate;
	}

	public String getInHomeService1Value(){
		return mInHomeService1Value;
	}

	public void setInHomeService1Value(String value){
		mInHomeService1Value = value;
	}

	/**
	 * Returns the stored array itself, not a copy, so writing into its elements changes this
	 * object and any clone made from it.
	 */
	public String[] getInHomeService1Options(){
		return mInHomeService1Options;
	}

	/**
	 * Stores the caller's array reference as is, and null is accepted. Later edits by the caller
	 * to that array show through this object.
	 */
	public void setInHomeService1Options(String[] options){
		mInHomeService1Options = options;
	}

	public String getInHomeService2Value(){
		return mInHomeService2Value;
	}

	public void setInHomeService2Value(String value){
		mInHomeService2Value = value;
	}

	public String[] getInHomeService2Options(){
		return mInHomeService2Options;
	}

	/**
	 * Same reference handling as the first service's options: the array is kept as passed, null
	 * included.
	 */
	public void setInHomeService2Options(String[] options){
		mInHomeService2Options = options;
	}

	public boolean shouldNotifyInHomeBySMS(){
		return mShouldNotifyInHomeBySMS;
	}

	public void setShouldNotifyInHomeBySMS(boolean shouldNotify){
		mShouldNotifyInHomeBySMS = shouldNotify;
	}

	public String getInHomeNotificationEmail(){
		return mInHomeNotificationEmail;
	}

	public void setInHomeNotificationEmail(String emailAddr){
		mInHomeNotificationEmail = emailAddr;
	}

	public boolean shouldNotifyDeliveryBySMS(){
		return mShouldNotifyDeliveryBySMS;
	}

	public void setShouldNotifyDeliveryBySMS(boolean shouldNotify){
		mShouldNotifyDeliveryBySMS = shouldNotify;
	}

	public boolean shouldNotifyOutsidePartyBySMS(){
		return mShouldNotifyOutsidePartyBySMS;
	}

	public void setShouldNotifyOutsidePartyBySMS(boolean shouldNotify){
		mShouldNotifyOutsidePartyBySMS = shouldNotify;
	}

	/**
	 * Reads the flag written by setShouldNotifyKeyReturnBySMS. clone writes it through that
	 * setter, and equals reads it back through this getter.
	 */
	public boolean shouldNotifyKeyBySMS(){
		return mShouldNotifyKeyReturnBySMS;
	}

	public void setShouldNotifyKeyReturnBySMS(boolean shouldNotify){
		mShouldNotifyKeyReturnBySMS = shouldNotify;
	}

	public boolean shouldShowSMSFields(){
		return mShouldShowSMSFields;
	}

	public void setShouldShowSMSFields(boolean shouldShow){
		mShouldShowSMSFields = shouldShow;
	}

	/**
	 * The number is returned exactly as stored; nothing here normalizes its format or checks that
	 * it is non-empty.
	 */
	public String getSMSPhoneNumber(){
		return mSMSPhoneNumber;
	}

	public void setSMSPhoneNumber(String phoneNumber){
		mSMSPhoneNumber = phoneNumber;
	}

	public boolean shouldNotifyGuestSignIn(){
		return mShouldNotifyGuestSignIn;
	}

	public void setShouldNotifyGuestSignIn(boolean shouldNotify){
		mShouldNotifyGuestSignIn = shouldNotify;
	}

	public boolean shouldNotifyGuestSignOut(){
		return mShouldNotifyGuestSignOut;
	}

	public void setShouldNotifyGuestSignOut(boolean shouldNotify){
		mShouldNotifyGuestSignOut = shouldNotify;
	}

	public boolean shouldNotifyGuestBySMS(){
		return mShouldNotifyGuestBySMS;
	}

	public void setShouldNotifyGuestBySMS(boolean shouldNotify){
		mShouldNotifyGuestBySMS = shouldNotify;
	}

	public String getGuestNotificationEmail(){
		return mGuestNotificationEmail;
	}

	public void setGuestNotificationEmail(String emailAddress){
		mGuestNotificationEmail = emailAddress;
	}

	public boolean shouldNotifyReservationCreation(){
		return mShouldNotifyReservationCreation;
	}

	public void setShouldNotifyReservationCreation(boolean shouldNotify){
		mShouldNotifyReservationCreation = shouldNotify;
	}

	public boolean shouldNotifyReservationApproval(){
		return mShouldNotifyReservationApproval;
	}

	public void setShouldNotifyReservationApproval(boolean shouldNotify){
		mShouldNotifyReservationApproval = shouldNotify;
	}

	public boolean shouldNotifyReservationConfirm(){
		return mShouldNotifyReservationConfirm;
	}

	public void setShouldNotifyReservationConfirm(boolean shouldNotify){
		mShouldNotifyReservationConfirm = shouldNotify;
	}

	public boolean shouldNotifyReservationComplete(){
		return mShouldNotifyReservationComplete;
	}

	public void setShouldNotifyReservationComplete(boolean shouldNotify){
		mShouldNotifyReservationComplete = shouldNotify;
	}

	public boolean shouldNotifyReservationCancel(){
		return mShouldNotifyReservationCancel;
	}

	public void setShouldNotifyReservationCancel(boolean shouldNotify){
		mShouldNotifyReservationCancel = shouldNotify;
	}

	public boolean shouldNotifyReservationDeny(){
		return mShouldNotifyReservationDeny;
	}

	public void setShouldNotifyReservationDeny(boolean shouldNotify){
		mShouldNotifyReservationDeny = shouldNotify;
	}

	public boolean shouldNotifyReservationBySMS(){
		return mShouldNotifyReservationBySMS;
	}

	public void setShouldNotifyReservationBySMS(boolean shouldNotify){
		mShouldNotifyReservationBySMS = shouldNotify;
	}

	public boolean shouldNotifyReservationReschedule(){
		return mShouldNotifyReservationReschedule;
	}

	public void setShouldNotifyReservationReschedule(boolean shouldNotify){
		mShouldNotifyReservationReschedule = shouldNotify;
	}

	public String getReservationNotificationEmail(){
		return mReservationNotificationEmail;
	}

	public void setReservationNotificationEmail(String emailAddr){
		mReservationNotificationEmail = emailAddr;
	}

	/**
	 * Delivery reminders are a separate flag from the delivery creation, revision and pick-up
	 * flags above.
	 */
	public boolean getDeliveryReminderFlag(){
		return mDeliveryReminderFlag;
	}

	public void setDeliveryReminderFlag(boolean flag){
		mDeliveryReminderFlag = flag;
	}

	public boolean getInHomeDeliveryPickupFlag(){
		return mInHomeDeliveryPickupFlag;
	}

	public void setInHomeDeliveryPickupFlag(boolean flag){
		mInHomeDeliveryPickupFlag = flag;
	}

	public String getInHomeDeliveryEmailAddr(){
		return mInHomeDeliveryEmailAddr;
	}

	public void setInHomeDeliveryEmailAddr(String emailAddr){
		mInHomeDeliveryEmailAddr = emailAddr;
	}

	public boolean getInHomeDeliverySMSFlag(){
		return mInHomeDeliverySMSFlag;
	}

	public void setInHomeDeliverySMSFlag(boolean flag){
		mInHomeDeliverySMSFlag = flag;
	}

	public boolean getEmergencyBlastFlag(){
		return mEmergencyBlastFlag;
	}

	public void setEmergencyBlastFlag(boolean flag){
		mEmergencyBlastFlag = flag;
	}

	public boolean getRegularBlastFlag(){
		return mRegularBlastFlag;
	}

	public void setRegularBlastFlag(boolean flag){
		mRegularBlastFlag = flag;
	}
	
	/**
	 * One address is shared by both emergency and regular blasts, so changing it affects both
	 * kinds.
	 */
	public String getEmergencyOrRegularEmailAddr(){
		return mEmergencyOrRegularEmailAddr;
	}

	public void setEmergencyOrRegularEmailAddr(String emailAddr){
		mEmergencyOrRegularEmailAddr = emailAddr;
	}
	
	public boolean getEmergencyOrRegularSMSFlag(){
		return mEmergencyOrRegularSMSFlag;
	}

	public void setEmergencyOrRegularSMSFlag(boolean flag){
		mEmergencyOrRegularSMSFlag = flag;
	}

	public boolean getAwayServiceCompleteFlag(){
		return mAwayServiceCompleteFlag;
	}

	public void setAwayServiceCompleteFlag(boolean flag){
		mAwayServiceCompleteFlag = flag;
	}

	public String getAwayServiceEmailAddr(){
		return mAwayServiceEmailAddr;
	}

	public void setAwayServiceEmailAddr(String emailAddr){
		mAwayServiceEmailAddr = emailAddr;
	}

	public boolean getAwayServiceSMSFlag(){
		return mAwayServiceSMSFlag;
	}

	public void setAwayServiceSMSFlag(boolean flag){
		mAwayServiceSMSFlag = flag;
	}

	public boolean getConciergeServiceCompleteFlag(){
		return mConciergeServiceCompleteFlag;
	}

	public void setConciergeServiceCompleteFlag(boolean flag){
		mConciergeServiceCompleteFlag = flag;
	}

	public String getConciergeServiceEmailAddr(){
		return mConciergeServiceEmailAddr;
	}

	public void setConciergeServiceEmailAddr(String emailAddr){
		mConciergeServiceEmailAddr = emailAddr;
	}

	public boolean getConciergeServiceSMSFlag(){
		return mConciergeServiceSMSFlag;
	}

	public void setConciergeServiceSMSFlag(boolean flag){
		mConciergeServiceSMSFlag = flag;
	}

	/**
	 * The waitlist flag is independent of the seven reservation event flags, and equals compares
	 * it separately.
	 */
	public boolean getReservationWaitlistFlag(){
		return mReservationWaitlistFlag;
	}

	public void setReservationWaitlistFlag(boolean flag){
		mReservationWaitlistFlag = flag;
	}

	public boolean getReservationEndedFlag(){
		return mReservationEndedFlag;
	}

	/**
	 * This is the last field copied in clone and the last flag compared in equals.
	 */
	public void setReservationEndedFlag(boolean flag){
		mReservationEndedFlag = flag;
	}


	/**
	 * Builds the copy with the no-arg constructor and setters instead of super.clone, so the class
	 * needs no Cloneable and no CloneNotSupportedException arises. The return type narrows to
	 * ConciergePreference, so callers need no cast.
	 */
	@Override
	public ConciergePreference clone(){
		ConciergePreference clone = new ConciergePreference();

		// The order of these setter calls does not matter, because each setter writes only its own
		// field.
		clone.setPreferenceId(mPreferenceId);
		clone.setTenantId(mTenantId);
		clone.setShouldNotifyDeliveryCreation(mShouldNotifyDeliveryCreation);
		clone.setShouldNotifyDeliveryRevisions(mShouldNotifyDeliveryRevisions);
		clone.setShouldNotifyDeliveryPickUp(mShouldNotifyDeliveryPickUp);
		clone.setShouldNotifyDeliveryBySMS(mShouldNotifyDeliveryBySMS);
		clone.setDeliveryReminderFlag(mDeliveryReminderFlag);
		clone.setDeliveryNotificationEmail(mDeliveryNotificationEmail);
		clone.setShouldNotifyOutsidePartyCreation(mShouldNotifyOutsidePartyCreation);
		clone.setShouldNotifyOutsidePartyRevisions(mShouldNotifyOutsidePartyRevisions);
		clone.setShouldNotifyOutsidePartyPickUp(mShouldNotifyOutsidePartyPickUp);
		clone.setShouldNotifyOutsidePartyBySMS(mShouldNotifyOutsidePartyBySMS);
		clone.setOutsidePartyNotificationEmail(mOutsidePartyNotificationEmail);
		clone.setShouldNotifyKeyPickUp(mShouldNotifyKeyPickUp);
		clone.setShouldNotifyKeyReturn(mShouldNotifyKeyReturn);
		clone.setShouldNotifyKeyPickUpInBulk(mShouldNotifyKeyPickUpInBulk);
		clone.setShouldNotifyKeyReturnInBulk(mShouldNotifyKeyReturnInBulk);
		clone.setShouldNotifyKeyReturnBySMS(mShouldNotifyKeyReturnBySMS);
		clone.setKeyNotificationEmail(mKeyNotificationEmail);
		clone.setIsInHomeDeliveryApproved(mIsInHomeDeliveryApproved);
		clone.setInHomeDeliveryPickup(mIsInHomeDeliveryPickup);
		clone.setShouldRefrigeratePerishables(mShouldRefrigeratePerishables);
		clone.setInHomeService1Value(mInHomeService1Value);
		// The options arrays are passed by reference, so the clone and the source share the same
		// array objects. Editing an element through either one shows in both, while replacing the
		// array through a setter affects only that one object. Sharing the strings cannot leak
		// edits, since Java strings are immutable.
		clone.setInHomeService1Options(mInHomeService1Options);
		clone.setInHomeService2Value(mInHomeService2Value);
		clone.setInHomeService2Options(mInHomeService2Options);
		clone.setShouldNotifyInHomeBySMS(mShouldNotifyInHomeBySMS);
		clone.setInHomeNotificationEmail(mInHomeNotificationEmail);
		clone.setShouldShowSMSFields(mShouldShowSMSFields);
		clone.setSMSPhoneNumber(mSMSPhoneNumber);
		clone.setShouldNotifyGuestSignIn(mShouldNotifyGuestSignIn);
		clone.setShouldNotifyGuestSignOut(mShouldNotifyGuestSignOut);
		clone.setShouldNotifyGuestBySMS(mShouldNotifyGuestBySMS);
		clone.setGuestNotificationEmail(mGuestNotificationEmail);
		clone.setShouldNotifyReservationCreation(mShouldNotifyReservationCreation);
		clone.setShouldNotifyReservationApproval(mShouldNotifyReservationApproval);
		clone.setShouldNotifyReservationConfirm(mShouldNotifyReservationConfirm);
		clone.setShouldNotifyReservationComplete(mShouldNotifyReservationComplete);
		clone.setShouldNotifyReservationCancel(mShouldNotifyReservationCancel);
		clone.setShouldNotifyReservationDeny(mShouldNotifyReservationDeny);
		clone.setShouldNotifyReservationBySMS(mShouldNotifyReservationBySMS);
		clone.setReservationNotificationEmail(mReservationNotificationEmail);
		clone.setShouldNotifyReservationReschedule(mShouldNotifyReservationReschedule);
		clone.setDeliveryReminderFlag(mDeliveryReminderFlag);
		clone.setInHomeDeliveryPickupFlag(mInHomeDeliveryPickupFlag);
		clone.setInHomeDeliveryEmailAddr(mInHomeDeliveryEmailAddr);
		clone.setInHomeDeliverySMSFlag(mInHomeDeliverySMSFlag);
		clone.setEmergencyBlastFlag(mEmergencyBlastFlag);
		clone.setRegularBlastFlag(mRegularBlastFlag);
		clone.setEmergencyOrRegularEmailAddr(mEmergencyOrRegularEmailAddr);
		clone.setEmergencyOrRegularSMSFlag(mEmergencyOrRegularSMSFlag);
		clone.setAwayServiceCompleteFlag(mAwayServiceCompleteFlag);
		clone.setAwayServiceEmailAddr(mAwayServiceEmailAddr);
		clone.setAwayServiceSMSFlag(mAwayServiceSMSFlag);
		clone.setConciergeServiceCompleteFlag(mConciergeServiceCompleteFlag);
		clone.setConciergeServiceEmailAddr(mConciergeServiceEmailAddr);
		clone.setConciergeServiceSMSFlag(mConciergeServiceSMSFlag);
		clone.setReservationWaitlistFlag(mReservationWaitlistFlag);
		clone.setReservationEndedFlag(mReservationEndedFlag);

		// Every field that equals compares has been copied, so the returned clone equals this
		// object and has the same hashCode.
		return clone;
	}



	/**
	 * The instanceof test also accepts subclass instances, and those are then compared only on the
	 * fields declared here.
	 */
	@Override
	public boolean equals(Object o){
		// When both references point to the same object, equality holds at once and no field is
		// compared.
		if(this == o){
			return true;
		}
		else if(o == null || !(o instanceof ConciergePreference)){
			return false;
		}
		else{
			// The cast cannot fail, because the branch above has already rejected anything that is
			// not a ConciergePreference.
			ConciergePreference obj = (ConciergePreference)o;

			// Reads the other object through its getters and this object through its fields. Ids
			// and booleans are compared with ==, and the && chain stops at the first mismatch. The
			// in-home option arrays are not compared, so two preferences that differ only in their
			// options lists are equal.
			if( obj.getPreferenceId() == mPreferenceId &&
				obj.getTenantId() == mTenantId &&
				obj.shouldNotifyDeliveryCreation() == mShouldNotifyDeliveryCreation &&
				obj.shouldNotifyDeliveryRevisions() == mShouldNotifyDeliveryRevisions &&
				obj.shouldNotifyDeliveryPickUp() == mShouldNotifyDeliveryPickUp &&
				obj.shouldNotifyDeliveryBySMS() == mShouldNotifyDeliveryBySMS &&
				obj.getDeliveryReminderFlag() == mDeliveryReminderFlag &&
				obj.shouldNotifyOutsidePartyCreation() == mShouldNotifyOutsidePartyCreation &&
				obj.shouldNotifyOutsidePartyRevisions() == mShouldNotifyOutsidePartyRevisions &&
				obj.shouldNotifyOutsidePartyPickUp() == mShouldNotifyOutsidePartyPickUp &&
				obj.shouldNotifyOutsidePartyBySMS() == mShouldNotifyOutsidePartyBySMS &&
				obj.shouldNotifyKeyPickUp() == mShouldNotifyKeyPickUp &&
				obj.shouldNotifyKeyReturn() == mShouldNotifyKeyReturn &&
				obj.shouldNotifyKeyPickUpInBulk() == mShouldNotifyKeyPickUpInBulk &&
				obj.shouldNotifyKeyReturnInBulk() == mShouldNotifyKeyReturnInBulk &&
				obj.shouldNotifyKeyBySMS() == mShouldNotifyKeyReturnBySMS &&
				obj.isInHomeDeliveryApproved() == mIsInHomeDeliveryApproved &&
				obj.isInHomeDeliveryPickup() == mIsInHomeDeliveryPickup &&
				obj.shouldRefrigeratePerishables() == mShouldRefrigeratePerishables &&
				obj.shouldNotifyInHomeBySMS() == mShouldNotifyInHomeBySMS &&
				obj.shouldShowSMSFields() == mShouldShowSMSFields &&
				obj.shouldNotifyGuestSignIn() == mShouldNotifyGuestSignIn &&
				obj.shouldNotifyGuestSignOut() == mShouldNotifyGuestSignOut &&
				obj.shouldNotifyGuestBySMS() == mShouldNotifyGuestBySMS &&
				obj.shouldNotifyReservationCreation() == mShouldNotifyReservationCreation &&
				obj.shouldNotifyReservationApproval() == mShouldNotifyReservationApproval &&
				obj.shouldNotifyReservationConfirm() == mShouldNotifyReservationConfirm &&
				obj.shouldNotifyReservationComplete() == mShouldNotifyReservationComplete &&
				obj.shouldNotifyReservationCancel() == mShouldNotifyReservationCancel &&
				obj.shouldNotifyReservationDeny() == mShouldNotifyReservationDeny &&
				obj.shouldNotifyReservationBySMS() == mShouldNotifyReservationBySMS &&
				obj.shouldNotifyReservationReschedule() == mShouldNotifyReservationReschedule &&
				obj.getDeliveryReminderFlag() == mDeliveryReminderFlag &&
				obj.getInHomeDeliveryPickupFlag() == mInHomeDeliveryPickupFlag &&
				obj.getInHomeDeliverySMSFlag() == mInHomeDeliverySMSFlag &&
				obj.getEmergencyBlastFlag() == mEmergencyBlastFlag &&
				obj.getRegularBlastFlag() == mRegularBlastFlag &&
				obj.getEmergencyOrRegularSMSFlag() == mEmergencyOrRegularSMSFlag &&
				obj.getAwayServiceCompleteFlag() == mAwayServiceCompleteFlag &&
				obj.getAwayServiceSMSFlag() == mAwayServiceSMSFlag &&
				obj.getConciergeServiceCompleteFlag() == mConciergeServiceCompleteFlag &&
				obj.getConciergeServiceSMSFlag() == mConciergeServiceSMSFlag &&
				obj.getReservationWaitlistFlag() == mReservationWaitlistFlag &&
				obj.getReservationEndedFlag() == mReservationEndedFlag &&
				((obj.getDeliveryNotificationEmail() == null && mDeliveryNotificationEmail == null) ||
								(obj.getDeliveryNotificationEmail() != null && obj.getDeliveryNotificationEmail().equals(mDeliveryNotificationEmail))) &&
				((obj.getOutsidePartyNotificationEmail() == null && mOutsidePartyNotificationEmail == null) ||
								(obj.getOutsidePartyNotificationEmail() != null && obj.getOutsidePartyNotificationEmail().equals(mOutsidePartyNotificationEmail))) &&
				((obj.getKeyNotificationEmail() == null && mKeyNotificationEmail == null) ||
								(obj.getKeyNotificationEmail() != null && obj.getKeyNotificationEmail().equals(mKeyNotificationEmail))) &&
				((obj.getInHomeService1Value() == null && mInHomeService1Value == null) ||
								(obj.getInHomeService1Value() != null && obj.getInHomeService1Value().equals(mInHomeService1Value))) &&
				((obj.getInHomeService2Value() == null && mInHomeService2Value == null) ||
								(obj.getInHomeService2Value() != null && obj.getInHomeService2Value().equals(mInHomeService2Value))) &&
				((obj.getSMSPhoneNumber() == null && mSMSPhoneNumber == null) ||
								(obj.getSMSPhoneNumber() != null && obj.getSMSPhoneNumber().equals(mSMSPhoneNumber))) &&
				((obj.getGuestNotificationEmail() == null && mGuestNotificationEmail == null) ||
								(obj.getGuestNotificationEmail() != null && obj.getGuestNotificationEmail().equals(mGuestNotificationEmail))) &&
				((obj.getInHomeNotificationEmail() == null && mInHomeNotificationEmail == null) ||
								(obj.getInHomeNotificationEmail() != null && obj.getInHomeNotificationEmail().equals(mInHomeNotificationEmail))) &&
				((obj.getInHomeDeliveryEmailAddr() == null && mInHomeDeliveryEmailAddr == null) ||
								(obj.getInHomeDeliveryEmailAddr() != null && obj.getInHomeDeliveryEmailAddr().equals(mInHomeDeliveryEmailAddr))) &&
				((obj.getEmergencyOrRegularEmailAddr() == null && mEmergencyOrRegularEmailAddr == null) ||
								(obj.getEmergencyOrRegularEmailAddr() != null && obj.getEmergencyOrRegularEmailAddr().equals(mEmergencyOrRegularEmailAddr))) &&
				((obj.getAwayServiceEmailAddr() == null && mAwayServiceEmailAddr == null) ||
								(obj.getAwayServiceEmailAddr() != null && obj.getAwayServiceEmailAddr().equals(mAwayServiceEmailAddr))) &&
				((obj.getConciergeServiceEmailAddr() == null && mConciergeServiceEmailAddr == null) ||
								(obj.getConciergeServiceEmailAddr() != null && obj.getConciergeServiceEmailAddr().equals(mConciergeServiceEmailAddr))) &&
				((obj.getReservationNotificationEmail() == null && mReservationNotificationEmail == null) ||
								(obj.getReservationNotificationEmail() != null && obj.getReservationNotificationEmail().equals(mReservationNotificationEmail)))
			){
				// Reached only when every id, boolean and string matches. Strings match when both
				// are null, or when the other's value is non-null and equal to this one's. For
				// example, "" against null gives false, and "x" against "x" gives true.
				return true;
			}
			else{
				// A single differing field lands here. For example, tenant ids 5 and 6 with
				// everything else the same give false.
				return false;
			}
		}
	}

	/**
	 * Uses only the two ids, which equals always compares, so equal preferences share a hash.
	 */
	@Override
	public int hashCode(){
		// For example, preference id 2 and tenant id 5 give 31*2+5=67, while the swapped ids give
		// 31*5+2=157, so the order of the two ids matters. Overflow wraps silently but stays
		// deterministic. Preferences that differ only in flags or strings share a hash, which
		// equals permits.
		return 31 * mPreferenceId + mTenantId;
	}

	
}
