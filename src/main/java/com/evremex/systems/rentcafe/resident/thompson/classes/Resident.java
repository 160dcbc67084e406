/*
 * Holds one resident's profile as a serializable bag of values: identifiers, name, due day, lease
 * dates, an address, three phones with their labels, SMS settings, four vehicle slots, contact and
 * notification preferences, utility billing (UB) settings and display flags. The getters and
 * setters store and return references directly, with no checks or side effects, so any value, null
 * included, can be set. clone builds a separate Resident through the setters, giving it its own
 * Address and Vehicle copies while sharing the lease Calendar objects. equals compares every field
 * except the concierge-email and UB-changed flags.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common.ProfilePMEmailDigest;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common.ProfilePreferredMethodOfContact;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common.ProfileUBRefundType;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common.ProfileUBStatementType;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Every instance field is non-transient, so serializing a Resident also serializes its Address,
 * its Vehicles and its Calendars, and Address and Vehicle must be Serializable for that to
 * succeed.
 */
public class Resident implements Serializable {

	/**
	 * Held at a fixed value, so streams written before compatible field additions still
	 * deserialize; any field added after a stream was written reads back as its type's zero value,
	 * not its initializer.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The identifier and name strings start as empty strings rather than null. Their setters do
	 * accept null, and equals treats null and "" as different values.
	 */
	private String mResidentId = "";
	private String mPropertyId = "";
	private String mUnitId = "";
	private String mUnitCode = "";
	
	/**
	 * Defaults to 0 until set. setDueDay stores any int without a range check.
	 */
	private int mDueDay = 0;
	
	private String mFirstName = "";
	private String mLastName = "";
	
	/**
	 * Both lease dates stay null until set. clone hands the same Calendar objects to the copy, so
	 * changing one through a getter changes both residents.
	 */
	private Calendar mLeaseFromDate = null;
	private Calendar mLeaseToDate = null;
	
	/**
	 * Created eagerly, so getAddress is non-null unless setAddress(null) is called. After that,
	 * clone would throw a NullPointerException at mAddress.clone().
	 */
	private Address mAddress = new Address();
	
	/**
	 * Each phone number pairs with the label of the same index, for example mPhone2 with
	 * mPhoneLabel2.
	 */
	private String mEmail = "";
	private String mPhone1 = "";
	private String mPhone2 = "";
	private String mPhone3 = "";
	private String mPhoneLabel1 = "";
	private String mPhoneLabel2 = "";
	private String mPhoneLabel3 = "";
	
	private String mSMSPhoneNumber = "";
	
	/**
	 * Starts true, so the SMS option counts as hidden until setHideSMSOption(false) is called.
	 */
	private boolean mHideSMSOption = true;
	
	/**
	 * A plain int with no constants defined here. It starts at 0, and equals compares it with ==.
	 */
	private int mSMSOptInStatus = 0;
	
	private boolean mIsOptOutOfSMS = false;

	/**
	 * The four slots always exist on a new Resident. clone copies each one through Vehicle.clone,
	 * which throws a NullPointerException if a slot has been set to null.
	 */
	private Vehicle mVehicle1 = new Vehicle();
	private Vehicle mVehicle2 = new Vehicle();
	private Vehicle mVehicle3 = new Vehicle();
	private Vehicle mVehicle4 = new Vehicle();
	
	/**
	 * Assigned again, to the same value, by the no-argument constructor.
	 */
	private ProfilePreferredMethodOfContact mPreferredMoC = ProfilePreferredMethodOfContact.Undefine;
	
	/**
	 * These three flags have no initializer and therefore start false.
	 */
	private boolean mAllowPMsFromWall;
	
	private boolean mSubscribeToEmails;
	
	private boolean mSubscribeToVoiceCalls;
	
	/**
	 * Unlike the other strings, this one starts as null. equals handles that through its
	 * null-aware comparison.
	 */
	private String mWallDisplayName;
	
	private ProfilePMEmailDigest mPMEmailDigest = ProfilePMEmailDigest.None;
	
	private boolean mShouldUpdateConciergePreferenceEmail = false;
	
	private boolean mIsUBProperty = false;
	
	/**
	 * The current and default statement types are kept apart and both start as Unknown. Both take
	 * part in equals.
	 */
	private ProfileUBStatementType mUBStatementType = ProfileUBStatementType.Unknown;
	
	private ProfileUBStatementType mUBStatementTypeDefault = ProfileUBStatementType.Unknown;
	
	/**
	 * Set only through setHasChangedUBStatementType. equals ignores it, as it does
	 * mShouldUpdateConciergePreferenceEmail.
	 */
	private boolean mHasChangedUBStatementType = false;
	
	private boolean mShowUBRefundType = false;
	
	/**
	 * Starts as CreditToLedger, not an unknown value, even while mShowUBRefundType is false.
	 */
	private ProfileUBRefundType mUBRefundType = ProfileUBRefundType.CreditToLedger;
	
	/**
	 * The three notification subscriptions start as true, while the email and voice subscriptions
	 * above start as false.
	 */
	private boolean mSubscribeToEventsNotification = true;
	private boolean mSubscribeToAnnouncementNotification = true;
	private boolean mSubscribeToBulletinBoardNotification = true;
	
	private String mProfileUrl = "";
	
	/**
	 * These feature and display flags all start false, and each one has a plain getter and setter.
	 */
	private boolean mHideLeaseInfo = false;
	
	private boolean mHideVehicleInfo = false;
	
	private boolean mIsManageOccupantsEnabled = false;
	
	private boolean mIsWaitlistOfferEnabled = false;
	
	private boolean mIsUnitTransferEnabled = false;
	
	private boolean mIsEarlyMoveOutEnabled = false;
	
	private boolean mHideLeaseTerm = false;
	
	private boolean mShowCustomTables = false;
	
	private String mNickName = "";
	
	private boolean mEnableY1OptIn = false;
	
	private String mY1ProfileUrl = "";
	
	/**
	 * A plain int with no constants defined here. It starts at 0 and is compared with ==.
	 */
	private int mAgreeToRSMarketingEmail = 0;
	
	private int mAgreeToRSMarketingSMS = 0;
	
	/**
	 * The field initializers have already run before this body executes, so every field starts at
	 * the defaults declared above. clone relies on this and then overwrites each field.
	 */
	public Resident() {
		mPreferredMoC = ProfilePreferredMethodOfContact.Undefine;
	}
	
	public String getResidentId() {
		return mResidentId;
	}
	public void setResidentId(String mResidentId) {
		this.mResidentId = mResidentId;
	}
	public String getPropertyId() {
		return mPropertyId;
	}
	public void setPropertyId(String mPropertyId) {
		this.mPropertyId = mPropertyId;
	}
	public String getUnitId() {
		return mUnitId;
	}
	public void setUnitId(String mUnitId) {
		this.mUnitId = mUnitId;
	}
	public String getUnitCode() {
		return mUnitCode;
	}
	public void setUnitCode(String mUnitCode) {
		this.mUnitCode = mUnitCode;
	}
	public int getDueDay() {
		return mDueDay;
	}
	public void setDueDay(int mDueDay) {
		this.mDueDay = mDueDay;
	}
	public String getFirstName() {
		return mFirstName;
	}
	public void setFirstName(String mFirstName) {
		this.mFirstName = mFirstName;
	}
	public String getLastName() {
		return mLastName;
	}
	public void setLastName(String mLastName) {
		this.mLastName = mLastName;
	}
	/**
	 * Returns the stored Calendar itself, not a copy, so callers that modify it change this
	 * resident's lease start.
	 */
	public Calendar getLeaseFromDate() {
		return mLeaseFromDate;
	}
	public void setLeaseFromDate(Calendar mLeaseFromDate) {
		this.mLeaseFromDate = mLeaseFromDate;
	}
	public Calendar getLeaseToDate() {
		return mLeaseToDate;
	}
	public void setLeaseToDate(Calendar mLeaseToDate) {
		this.mLeaseToDate = mLeaseToDate;
	}
	/**
	 * Returns the live Address object, so edits made through it change this resident directly and
	 * show up in equals.
	 */
	public Address getAddress() {
		return mAddress;
	}
	public void setAddress(Address mAddress) {
		this.mAddress = mAddress;
	}
	public String getEmail() {
		return mEmail;
	}
	public void setEmail(String mEmail) {
		this.mEmail = mEmail;
	}
	public String getPhone1() {
		return mPhone1;
	}
	public void setPhone1(String mPhone1) {
		this.mPhone1 = mPhone1;
	}
	public String getPhone2() {
		return mPhone2;
	}
	public void setPhone2(String mPhone2) {
		this.mPhone2 = mPhone2;
	}
	public String getPhone3() {
		return mPhone3;
	}
	public void setPhone3(String mPhone3) {
		this.mPhone3 = mPhone3;
	}
	
	public String getPhoneLabel1() {
		return mPhoneLabel1;
	}

	public void setPhoneLabel1(String mPhoneLabel1) {
		this.mPhoneLabel1 = mPhoneLabel1;
	}

	public String getPhoneLabel2() {
		return mPhoneLabel2;
	}

	public void setPhoneLabel2(String mPhoneLabel2) {
		this.mPhoneLabel2 = mPhoneLabel2;
	}

	public String getPhoneLabel3() {
		return mPhoneLabel3;
	}

	public void setPhoneLabel3(String mPhoneLabel3) {
		this.mPhoneLabel3 = mPhoneLabel3;
	}

	public String getSMSPhoneNumber() {
		return mSMSPhoneNumber;
	}
	
	public void setSMSPhoneNumber(String mSMSPhoneNumber) {
		this.mSMSPhoneNumber = mSMSPhoneNumber;
	}
	
	public int getSMSOptInStatus() {
		return mSMSOptInStatus;
	}

	public void setSMSOptInStatus(int smsOptInStatus) {
		this.mSMSOptInStatus = smsOptInStatus;
	}
	
	public boolean isOptOutOfSMS() {
		return mIsOptOutOfSMS;
	}
	
	public void setIsOptOutOfSMS(boolean isOptOutOfSMS) {
		this.mIsOptOutOfSMS = isOptOutOfSMS;
	}
	
	/**
	 * Has no "get" or "is" prefix. equals calls it on the other resident to read that resident's
	 * flag.
	 */
	public boolean hideSMSOption() {
		return mHideSMSOption;
	}
	
	public void setHideSMSOption(boolean mHideSMSOption){
		this.mHideSMSOption = mHideSMSOption;
	}
	
	/**
	 * Returns the live Vehicle objects. Replacing a slot with a setter affects only this resident,
	 * because clone has already given the copy its own instances.
	 */
	public Vehicle getVehicle1() {
		return mVehicle1;
	}

	public void setVehicle1(Vehicle mVehicle1) {
		this.mVehicle1 = mVehicle1;
	}

	public Vehicle getVehicle2() {
		return mVehicle2;
	}

	public void setVehicle2(Vehicle mVehicle2) {
		this.mVehicle2 = mVehicle2;
	}

	public Vehicle getVehicle3() {
		return mVehicle3;
	}

	public void setVehicle3(Vehicle mVehicle3) {
		this.mVehicle3 = mVehicle3;
	}

	public Vehicle getVehicle4() {
		return mVehicle4;
	}

	public void setVehicle4(Vehicle mVehicle4) {
		this.mVehicle4 = mVehicle4;
	}

	public ProfilePreferredMethodOfContact getPreferredMoC() {
		return mPreferredMoC;
	}

	/**
	 * Accepts null. equals compares this field with ==, so two residents whose value is null still
	 * compare equal on it.
	 */
	public void setPreferredMoC(ProfilePreferredMethodOfContact MoC) {
		this.mPreferredMoC = MoC;
	}
	
	public boolean allowPMsFromWall() {
		return mAllowPMsFromWall;
	}

	public void setAllowPMsFromWall(boolean allowPMsFromWall) {
		this.mAllowPMsFromWall = allowPMsFromWall;
	}

	public boolean isSubscribeToEmails() {
		return mSubscribeToEmails;
	}
	
	public void setSubscribeToEmails(boolean IsSubscribeToEmails){
		this.mSubscribeToEmails = IsSubscribeToEmails;
	}
	
	public boolean isSubscribeToVoiceCalls() {
		return mSubscribeToVoiceCalls;
	}
	
	public void setSubscribeToVoiceCalls(boolean IsSubscribeToVoiceCalls){
		this.mSubscribeToVoiceCalls = IsSubscribeToVoiceCalls;
	}
	
	public String getWallDisplayName() {
		return mWallDisplayName;
	}

	public void setWallDisplayName(String wallDisplayName) {
		this.mWallDisplayName = wallDisplayName;
	}
	
	public ProfilePMEmailDigest getPMEmailDigest() {
		return mPMEmailDigest;
	}
	
	public void setPMEmailDigest(ProfilePMEmailDigest PMEmailDigest){
		this.mPMEmailDigest = PMEmailDigest;
	}
	
	/**
	 * Indicates whether the concierge preference email should be updated.
	 */
	public boolean shouldUpdateConciergePreferenceEmail() {
		return mShouldUpdateConciergePreferenceEmail;
	}
	
	public void setShouldUpdateConciergePreferenceEmail(boolean shouldUpdateConciergePreferenceEmail) {
		this.mShouldUpdateConciergePreferenceEmail = shouldUpdateConciergePreferenceEmail;
	}
	
	public boolean isUBProperty() {
		return mIsUBProperty;
	}
	
	public void setIsUBProperty(boolean isUBProperty){
		this.mIsUBProperty = isUBProperty;
	}
	
	public ProfileUBStatementType getUBStatementType() {
		return mUBStatementType;
	}

	public void setUBStatementType(ProfileUBStatementType UBStatementType) {
		this.mUBStatementType = UBStatementType;
	}

	public ProfileUBStatementType getUBStatementTypeDefault() {
		return mUBStatementTypeDefault;
	}

	public void setUBStatementTypeDefault(ProfileUBStatementType UBStatementTypeDefault) {
		this.mUBStatementTypeDefault = UBStatementTypeDefault;
	}

	/**
	 * Indicates whether the Utility Billing statement type has been changed.
	 */
	public boolean hasChangedUBStatementType() {
		return mHasChangedUBStatementType;
	}
	
	public void setHasChangedUBStatementType(boolean hasChangedUBStatementType) {
		this.mHasChangedUBStatementType = hasChangedUBStatementType;
	}
	
	public boolean showUBRefundType() {
		return mShowUBRefundType;
	}
	
	public void setShowUBRefundType(boolean showUBRefundType) {
		this.mShowUBRefundType = showUBRefundType;
	}
	
	public ProfileUBRefundType getUBRefundType() {
		return mUBRefundType;
	}
	
	public void setUBRefundType(ProfileUBRefundType UBRefundType) {
		this.mUBRefundType = UBRefundType;
	}
	
	public boolean isSubscribeToEventsNotification() {
		return mSubscribeToEventsNotification;
	}
	public void setSubscribeToEventsNotification(boolean SubscribeToEventsNotification){
		this.mSubscribeToEventsNotification = SubscribeToEventsNotification;
	}
	
	public boolean isSubscribeToAnnouncementNotification() {
		return mSubscribeToAnnouncementNotification;
	}
	public void setSubscribeToAnnouncementNotification(boolean SubscribeToAnnouncementNotification){
		this.mSubscribeToAnnouncementNotification = SubscribeToAnnouncementNotification;
	}
	
	public boolean isSubscribeToBulletinBoardNotification() {
		return mSubscribeToBulletinBoardNotification;
	}
	public void setSubscribeToBulletinBoardNotification(boolean SubscribeToBulletinBoardNotification){
		this.mSubscribeToBulletinBoardNotification = SubscribeToBulletinBoardNotification;
	}
	
	public String getProfileUrl() {
		return mProfileUrl;
	}
	
	public void setProfileUrl(String mProfileUrl) {
		this.mProfileUrl = mProfileUrl;
	}
	
	public boolean hideLeaseInfo() {
		return mHideLeaseInfo;
	}
	public void setHideLeaseInfo(boolean hideLeaseInfo){
		this.mHideLeaseInfo = hideLeaseInfo;
	}
	
	public boolean hideVehicleInfo() {
		return mHideVehicleInfo;
	}
	public void setHideVehicleInfo(boolean hideVehicleInfo){
		this.mHideVehicleInfo = hideVehicleInfo;
	}
	
	public boolean isManageOccupantsEnabled() {
		return mIsManageOccupantsEnabled;
	}
	public void setManageOccupantsEnabled(boolean isManageOccupantsEnabled){
		this.mIsManageOccupantsEnabled = isManageOccupantsEnabled;
	}
	
	public boolean isWaitlistOfferEnabled() {
		return mIsWaitlistOfferEnabled;
	}
	public void setWaitlistOfferEnabled(boolean isWaitlistOfferEnabled){
		this.mIsWaitlistOfferEnabled = isWaitlistOfferEnabled;
	}
	
	public boolean isUnitTransferEnabled() {
		return mIsUnitTransferEnabled;
	}
	public void setUnitTransferEnabled(boolean isUnitTransferEnabled){
		this.mIsUnitTransferEnabled = isUnitTransferEnabled;
	}
	
	public boolean isEarlyMoveOutEnabled() {
		return mIsEarlyMoveOutEnabled;
	}
	public void setEarlyMoveOutEnabled(boolean earlyMoveOutEnabled) {
		mIsEarlyMoveOutEnabled = earlyMoveOutEnabled;
	}
	
	public boolean hideLeaseTerm() {
		return mHideLeaseTerm;
	}
	public void setHideLeaseTerm(boolean hideLeaseTerm){
		this.mHideLeaseTerm = hideLeaseTerm;
	}
	
	public boolean showCustomTables() {
		return mShowCustomTables;
	}
	
	public void setShowCustomTables(boolean showCustomTables){
		this.mShowCustomTables = showCustomTables;
	}
	
	public String getNickName() {
		return mNickName;
	}

	public void setNickName(String nickName) {
		this.mNickName = nickName;
	}
	
	/**
	 * Reads mEnableY1OptIn. The getter and setter names differ, so the pair is isY1OptInEnabled
	 * and setEnableY1OptIn.
	 */
	public boolean isY1OptInEnabled() {
		return mEnableY1OptIn;
	}
	
	public void setEnableY1OptIn(boolean enableY1OptIn) {
		this.mEnableY1OptIn = enableY1OptIn;
	}
	
	public String getY1ProfileUrl() {
		return mY1ProfileUrl;
	}
	
	public void setY1ProfileUrl(String y1ProfileUrl) {
		this.mY1ProfileUrl = y1ProfileUrl;
	}
	
	/**
	 * Returns the stored int as is. Like mSMSOptInStatus, its meaning is not defined in this
	 * class.
	 */
	public int agreeToRSMarketingEmail() {
		return mAgreeToRSMarketingEmail;
	}
	
	public void setAgreeToRSMarketingEmail(int agreeToRSMarketingEmail) {
		this.mAgreeToRSMarketingEmail = agreeToRSMarketingEmail;
	}
	
	public int agreeToRSMarketingSMS() {
		return mAgreeToRSMarketingSMS;
	}
	
	public void setAgreeToRSMarketingSMS(int agreeToRSMarketingSMS) {
		this.mAgreeToRSMarketingSMS = agreeToRSMarketingSMS;
	}
	
	/**
	 * Overrides Object.clone with a covariant Resident return type but never calls super.clone, so
	 * implementing Cloneable is not needed for it to work. Each field is copied through its
	 * setter: strings, enums and primitives by value, Address and Vehicles by their own clone, and
	 * Calendars by reference.
	 */
	@Override
	public Resident clone()
	{
		// Starts from a fresh instance so the copy never shares the Address or Vehicle objects
		// created by the field initializers of this resident.
		Resident resident = new Resident();
		resident.setResidentId(mResidentId);
		resident.setPropertyId(mPropertyId);
		resident.setUnitId(mUnitId);
		resident.setUnitCode(mUnitCode);
		resident.setDueDay(mDueDay);
		resident.setFirstName(mFirstName);
		resident.setLastName(mLastName);
		// The two lease Calendars are shared with the copy rather than duplicated. Code that edits
		// a copy's dates in place therefore also changes the original.
		resident.setLeaseFromDate(mLeaseFromDate);
		resident.setLeaseToDate(mLeaseToDate);
		// Throws a NullPointerException if mAddress was set to null. Whether the copy is
		// independent below the Address level depends on Address.clone.
		resident.setAddress(mAddress.clone());
		resident.setEmail(mEmail);
		resident.setPhone1(mPhone1);
		resident.setPhone2(mPhone2);
		resident.setPhone3(mPhone3);
		resident.setPhoneLabel1(mPhoneLabel1);
		resident.setPhoneLabel2(mPhoneLabel2);
		resident.setPhoneLabel3(mPhoneLabel3);
		resident.setSMSOptInStatus(mSMSOptInStatus);
		resident.setHideSMSOption(mHideSMSOption);
		resident.setSMSPhoneNumber(mSMSPhoneNumber);
		resident.setIsOptOutOfSMS(mIsOptOutOfSMS);
		// Each of the four slots is cloned separately, so a null slot fails here at the first null
		// it meets, in slot order.
		resident.setVehicle1(mVehicle1.clone());
		resident.setVehicle2(mVehicle2.clone());
		resident.setVehicle3(mVehicle3.clone());
		resident.setVehicle4(mVehicle4.clone());
		resident.setPreferredMoC(mPreferredMoC);
		resident.setAllowPMsFromWall(mAllowPMsFromWall);
		resident.setSubscribeToEmails(mSubscribeToEmails);
		resident.setSubscribeToVoiceCalls(mSubscribeToVoiceCalls);
		resident.setWallDisplayName(mWallDisplayName);
		resident.setPMEmailDigest(mPMEmailDigest);
		// The two flags that equals ignores are still copied, so a clone also keeps the
		// concierge-email and UB-changed state.
		resident.setShouldUpdateConciergePreferenceEmail(mShouldUpdateConciergePreferenceEmail);
		resident.setIsUBProperty(mIsUBProperty);
		resident.setUBStatementType(mUBStatementType);
		resident.setUBStatementTypeDefault(mUBStatementTypeDefault);
		resident.setHasChangedUBStatementType(mHasChangedUBStatementType);
		resident.setShowUBRefundType(mShowUBRefundType);
		resident.setUBRefundType(mUBRefundType);
		resident.setSubscribeToEventsNotification(mSubscribeToEventsNotification);
		resident.setSubscribeToAnnouncementNotification(mSubscribeToAnnouncementNotification);
		resident.setSubscribeToBulletinBoardNotification(mSubscribeToBulletinBoardNotification);
		resident.setProfileUrl(mProfileUrl);
		resident.setHideLeaseInfo(mHideLeaseInfo);
		resident.setHideVehicleInfo(mHideVehicleInfo);
		resident.setManageOccupantsEnabled(mIsManageOccupantsEnabled);
		resident.setWaitlistOfferEnabled(mIsWaitlistOfferEnabled);
		resident.setUnitTransferEnabled(mIsUnitTransferEnabled);
		resident.setEarlyMoveOutEnabled(mIsEarlyMoveOutEnabled);
		resident.setHideLeaseTerm(mHideLeaseTerm);
		resident.setNickName(mNickName);
		resident.setShowCustomTables(mShowCustomTables);
		resident.setEnableY1OptIn(mEnableY1OptIn);
		resident.setY1ProfileUrl(mY1ProfileUrl);
		resident.setAgreeToRSMarketingEmail(mAgreeToRSMarketingEmail);
		resident.setAgreeToRSMarketingSMS(mAgreeToRSMarketingSMS);
		return resident;
	}
	
	
	/**
	* Indicates whether some other object is "equal to" this one.
	* @param obj the reference object with which to compare.
	* @return <code>true</code> if this object is the same as the obj
	* argument; <code>false</code> otherwise.
	*/
	@Override
	public boolean equals(Object obj) {
		// Identity shortcut: an object always equals itself, and this also skips all the field
		// work for that case.
		if (this == obj)
			return true;
		// instanceof is false for null, so equals(null) returns false here. A subclass instance
		// can pass this check.
		if (!(obj instanceof Resident))
			return false;
	
		// Reads the other resident through its getters and reads this one through its fields
		// directly.
		final Resident right = (Resident) obj;
		// Primitives and enums are compared with ==, and the object fields with a null-aware
		// pattern. A field matches when both values are null, or when the other resident's value
		// is non-null and equals this one's. For example, "" against "" matches, null against null
		// matches, but null against "" does not. Address and Vehicle equality comes from their own
		// equals. Calendar.equals also compares settings such as the time zone, so the same
		// instant in two different zones does not match.
		return (
				right.getDueDay() == this.mDueDay &&
				right.hideSMSOption() == this.mHideSMSOption &&
				right.getSMSOptInStatus() == this.mSMSOptInStatus &&
				right.isOptOutOfSMS() == this.mIsOptOutOfSMS &&
				right.getPreferredMoC() == this.mPreferredMoC &&
				right.getPMEmailDigest() == this.mPMEmailDigest &&
				right.isSubscribeToEmails() == this.mSubscribeToEmails &&
				right.isSubscribeToVoiceCalls() == this.mSubscribeToVoiceCalls &&
				right.allowPMsFromWall() == this.mAllowPMsFromWall &&
				right.isUBProperty() == this.mIsUBProperty &&
				right.getUBStatementType() == this.mUBStatementType &&
				right.getUBStatementTypeDefault() == this.mUBStatementTypeDefault &&
				right.showUBRefundType() == this.mShowUBRefundType &&
				right.getUBRefundType() == this.mUBRefundType &&
				
				right.isSubscribeToAnnouncementNotification() == this.mSubscribeToAnnouncementNotification &&
				right.isSubscribeToEventsNotification() == this.mSubscribeToEventsNotification &&
				right.isSubscribeToBulletinBoardNotification() == this.mSubscribeToBulletinBoardNotification &&
				
				right.hideLeaseInfo() == this.mHideLeaseInfo &&
				right.hideVehicleInfo() == this.mHideVehicleInfo &&
				right.isManageOccupantsEnabled() == this.mIsManageOccupantsEnabled &&
				right.isWaitlistOfferEnabled() == this.mIsWaitlistOfferEnabled &&
				right.isUnitTransferEnabled() == this.mIsUnitTransferEnabled &&
				right.isEarlyMoveOutEnabled() == this.mIsEarlyMoveOutEnabled &&
				right.hideLeaseTerm() == this.mHideLeaseTerm &&
				right.showCustomTables() == this.mShowCustomTables &&
				right.isY1OptInEnabled() == this.mEnableY1OptIn &&
				right.agreeToRSMarketingEmail() == this.mAgreeToRSMarketingEmail &&
				right.agreeToRSMarketingSMS() == this.mAgreeToRSMarketingSMS &&
				
				((right.getY1ProfileUrl() == null && this.mY1ProfileUrl == null) || (right.getY1ProfileUrl() != null && right.getY1ProfileUrl().equals(this.mY1ProfileUrl))) &&
				((right.getResidentId() == null && this.mResidentId == null) || (right.getResidentId() != null && right.getResidentId().equals(this.mResidentId))) &&
				((right.getPropertyId() == null && this.mPropertyId == null) || (right.getPropertyId() != null && right.getPropertyId().equals(this.mPropertyId))) &&
				((right.getUnitId() == null && this.mUnitId == null) || (right.getUnitId() != null && right.getUnitId().equals(this.mUnitId))) &&
				((right.getUnitCode() == null && this.mUnitCode == null) || (right.getUnitCode() != null && right.getUnitCode().equals(this.mUnitCode))) &&
				((right.getFirstName() == null && this.mFirstName == null) || (right.getFirstName() != null && right.getFirstName().equals(this.mFirstName))) &&
				((right.getLastName() == null && this.mLastName == null) || (right.getLastName() != null && right.getLastName().equals(this.mLastName))) &&
				((right.getLeaseFromDate() == null && this.mLeaseFromDate == null) || (right.getLeaseFromDate() != null && right.getLeaseFromDate().equals(this.mLeaseFromDate))) &&
				((right.getLeaseToDate() == null && this.mLeaseToDate == null) || (right.getLeaseToDate() != null && right.getLeaseToDate().equals(this.mLeaseToDate))) &&
				((right.getEmail() == null && this.mEmail == null) || (right.getEmail() != null && right.getEmail().equals(this.mEmail))) &&
				((right.getPhone1() == null && this.mPhone1 == null) || (right.getPhone1() != null && right.getPhone1().equals(this.mPhone1))) &&
				((right.getPhone2() == null && this.mPhone2 == null) || (right.getPhone2() != null && right.getPhone2().equals(this.mPhone2))) &&
				((right.getPhone3() == null && this.mPhone3 == null) || (right.getPhone3() != null && right.getPhone3().equals(this.mPhone3))) &&
				((right.getPhoneLabel1() == null && this.mPhoneLabel1 == null) || (right.getPhoneLabel1() != null && right.getPhoneLabel1().equals(this.mPhoneLabel1))) &&
				((right.getPhoneLabel2() == null && this.mPhoneLabel2 == null) || (right.getPhoneLabel2() != null && right.getPhoneLabel2().equals(this.mPhoneLabel2))) &&
				((right.getPhoneLabel3() == null && this.mPhoneLabel3 == null) || (right.getPhoneLabel3() != null && right.getPhoneLabel3().equals(this.mPhoneLabel3))) &&
				((right.getSMSPhoneNumber() == null && this.mSMSPhoneNumber == null) || (right.getSMSPhoneNumber() != null && right.getSMSPhoneNumber().equals(this.mSMSPhoneNumber))) &&
				
				((right.getAddress() == null && this.mAddress == null) || (right.getAddress() != null && right.getAddress().equals(this.mAddress))) &&
				((right.getVehicle1() == null && this.mVehicle1 == null) || (right.getVehicle1() != null && right.getVehicle1().equals(this.mVehicle1))) &&
				((right.getVehicle2() == null && this.mVehicle2 == null) || (right.getVehicle2() != null && right.getVehicle2().equals(this.mVehicle2))) &&
				((right.getVehicle3() == null && this.mVehicle3 == null) || (right.getVehicle3() != null && right.getVehicle3().equals(this.mVehicle3))) &&
				((right.getVehicle4() == null && this.mVehicle4 == null) || (right.getVehicle4() != null && right.getVehicle4().equals(this.mVehicle4))) &&
				((right.getWallDisplayName() == null && this.mWallDisplayName == null) || (right.getWallDisplayName() != null && right.getWallDisplayName().equals(this.mWallDisplayName))) &&
				((right.getProfileUrl() == null && this.mProfileUrl == null) || (right.getProfileUrl() != null && right.getProfileUrl().equals(this.mProfileUrl))) &&
				((right.getNickName() == null && this.mNickName == null) || (right.getNickName() != null && right.getNickName().equals(this.mNickName)))
			);
	}
}
