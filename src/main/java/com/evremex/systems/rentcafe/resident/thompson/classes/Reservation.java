/*
 * Holds one reservation as a serializable bundle of plain properties: property, unit and tenant
 * ids and codes, a set of dates, money amounts, requirement flags, payment details, notification
 * contacts and questionnaire settings. Every getter returns its field as it is, and every scalar
 * setter overwrites it without checks, so unset values stay zero, false, empty or null. The four
 * list fields are created once and never reassigned; their setters copy the argument's elements
 * into them. clone builds a new instance through the setters, cloning the amenity and copying list
 * contents, while Calendar and enum references stay shared.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class Reservation implements Serializable {

	/**
	 * Fixed at 1, so Java serialization treats differently shaped versions of this class as
	 * compatible unless this value is changed.
	 */
	private static final long serialVersionUID = 1L;
	
	private long mReservationId = 0;
	private String mStatus = "";
	private int mPropertyId = 0;
	private String mPropertyCode = "";
	private int mUnitId = 0;
	private String mUnitCode = "";
	private int mTenantId = 0;
	private String mTenantCode = "";
	/**
	 * The Calendar fields start null and are stored by reference, so the object a caller passes in
	 * is the same one this reservation and any clone hold.
	 */
	private Calendar mCreatedDate = null;
	private Calendar mStartDate = null;
	private Calendar mEndDate = null;
	private Calendar mReservationStartDate = null;
	private Calendar mReservationEndDate = null;
	private int mDuration = 0;
	private Calendar mApprovalDate = null;
	private Calendar mConfirmedDate = null;
	private Calendar mCompletedDate = null;
	private Calendar mCanceledDate = null;
	private Calendar mDeniedDate = null;
	private Calendar mPayByDate = null;
	private Calendar mCancelByDate = null;
	/**
	 * Amounts are kept as doubles exactly as given; this class never rounds them or checks them
	 * against the charge and deposit lists.
	 */
	private double mCost = 0;
	private double mDeposit = 0;
	private double mConvenienceFee = 0;
	private boolean mHasOpenCharges = false;
	private int mAmenityTypeId = 0;
	private String mAmenityType = "";
	private int mAmenityId = 0;
	private String mAmenityName = "";
	/**
	 * Kept apart from the amenity id, type and name fields above; no setter keeps them in step,
	 * and clone gives the copy its own ReservationAmenity.
	 */
	private ReservationAmenity mAmenity = null;
	private boolean mAreChargesPosted = false;
	private boolean mIsDepositRequired = false;
	private boolean mIsCostRequired = false;	
	private boolean mIsDepositHeld = false;
	private boolean mIsSignatureRequired = false;
	private boolean mIsApprovalRequired = false;
	private String mCustomStatus = "";
	private String mPaymentAccountId = "";
	private String mPaymentAccount = "";
	/**
	 * Null until setPaymentType is called, unlike the string fields, which start empty.
	 */
	private Common.PaymentType mPaymentType = null;
	private String mCardType = "";
	private boolean mCanReschedule = false;
	/**
	 * These list fields are never reassigned, so a reference taken from a getter stays tied to
	 * this object and reflects later setter calls.
	 */
	private ArrayList<ReservationCharge> mReservationCharges = new ArrayList<ReservationCharge>();
	private ArrayList<ReservationCharge> mReservationDeposits = new ArrayList<ReservationCharge>();
	private String mNotes = "";
	private String mOverbookReason = "";
	/**
	 * Stored alongside the single mOverbookReason string; nothing in this class derives one from
	 * the other.
	 */
	private ArrayList<String> mOverbookReasons = new ArrayList<String>();
	private String mReason = "";	
	private String mNotificationEmail = "";	
	private String mNotificationPhone = "";	
	private int mGuestCount = 0;	
	private boolean mShowWaitlist = false;
	private ArrayList<ReservationQuestion> mQuestionnaires = new ArrayList<ReservationQuestion>();
	private long mQuestionnaireId = 0;
	private String mQuestionnaireCode = "";
	private String mQuestionnaireDesc = "";
	private boolean mQuestionnaireAutoDeny = false;
	private boolean mQuestionnaireAutoApprove = false;
	/**
	 * Has no initializer, so it is null until setReservationMode runs; a switch on
	 * getReservationMode() throws on null.
	 */
	private ReservationMode mReservationMode;
	
	
	/**
	 * Only stored and returned here; nothing in this class branches on the mode.
	 */
	public enum ReservationMode {		
		ReserveOnly,
		PayOnly,
		ReserveAndPay
	}

	public long getReservationId() {
		return mReservationId;
	}

	public void setReservationId(long pReservationId) {
		mReservationId = pReservationId;
	}

	public String getStatus() {
		return mStatus;
	}

	public void setStatus(String pStatus) {
		mStatus = pStatus;
	}

	public int getPropertyId() {
		return mPropertyId;
	}

	public void setPropertyId(int pPropertyId) {
		mPropertyId = pPropertyId;
	}

	public String getPropertyCode() {
		return mPropertyCode;
	}

	public void setPropertyCode(String pPropertyCode) {
		mPropertyCode = pPropertyCode;
	}
	
	public int getUnitId() {
		return mUnitId;
	}

	public void setUnitId(int pUnitId) {
		mUnitId = pUnitId;
	}

	public String getUnitCode() {
		return mUnitCode;
	}

	public void setUnitCode(String pUnitCode) {
		mUnitCode = pUnitCode;
	}

	public int getTenantId() {
		return mTenantId;
	}

	public void setTenantId(int pTenantId) {
		mTenantId = pTenantId;
	}

	public String getTenantCode() {
		return mTenantCode;
	}

	public void setTenantCode(String pTenantCode) {
		mTenantCode = pTenantCode;
	}
	
	public Calendar getCreatedDate() {
		return mCreatedDate;
	}

	public void setCreatedDate(Calendar pCreatedDate) {
		mCreatedDate = pCreatedDate;
	}

	public Calendar getStartDate() {
		return mStartDate;
	}

	public void setStartDate(Calendar pStartDate) {
		mStartDate = pStartDate;
	}

	public Calendar getEndDate() {
		return mEndDate;
	}

	public void setEndDate(Calendar pEndDate) {
		mEndDate = pEndDate;
	}

	public Calendar getReservationStartDate() {
		return mReservationStartDate;
	}

	public void setReservationStartDate(Calendar pReservationStartDate) {
		mReservationStartDate = pReservationStartDate;
	}

	public Calendar getReservationEndDate() {
		return mReservationEndDate;
	}

	public void setReservationEndDate(Calendar pReservationEndDate) {
		mReservationEndDate = pReservationEndDate;
	}

	public int getDuration() {
		return mDuration;
	}

	public void setDuration(int pDuration) {
		mDuration = pDuration;
	}

	public Calendar getApprovalDate() {
		return mApprovalDate;
	}

	public void setApprovalDate(Calendar pApprovalDate) {
		mApprovalDate = pApprovalDate;
	}
	
	public Calendar getConfirmedDate() {
		return mConfirmedDate;
	}

	public void setConfirmedDate(Calendar pConfirmedDate) {
		mConfirmedDate = pConfirmedDate;
	}
	
	public Calendar getCompletedDate() {
		return mCompletedDate;
	}

	public void setCompletedDate(Calendar pCompletedDate) {
		mCompletedDate = pCompletedDate;
	}
	
	public Calendar getCanceledDate() {
		return mCanceledDate;
	}

	public void setCanceledDate(Calendar pCanceledDate) {
		mCanceledDate = pCanceledDate;
	}	

	public Calendar getDeniedDate() {
		return mDeniedDate;
	}

	public void setDeniedDate(Calendar pDeniedDate) {
		mDeniedDate = pDeniedDate;
	}

	public Calendar getPayByDate() {
		return mPayByDate;
	}

	public void setPayByDate(Calendar pPayByDate) {
		mPayByDate = pPayByDate;
	}
	
	public Calendar getCancelByDate() {
		return mCancelByDate;
	}

	public void setCancelByDate(Calendar pCancelByDate) {
		mCancelByDate = pCancelByDate;
	}	

	public double getCost() {
		return mCost;
	}

	public void setCost(double pCost) {
		mCost = pCost;
	}

	public double getDeposit() {
		return mDeposit;
	}

	public void setDeposit(double pDeposit) {
		mDeposit = pDeposit;
	}

	public double getConvenienceFee() {
		return mConvenienceFee;
	}

	public void setConvenienceFee(double pConvenienceFee) {
		mConvenienceFee = pConvenienceFee;
	}

	/**
	 * Returns the flag as set; it is not computed from the charge list.
	 */
	public boolean hasOpenCharges() {
		return mHasOpenCharges;
	}

	public void setHasOpenCharges(boolean pHasOpenCharges) {
		mHasOpenCharges = pHasOpenCharges;
	}

	public int getAmenityTypeId() {
		return mAmenityTypeId;
	}

	public void setAmenityTypeId(int pAmenityTypeId) {
		mAmenityTypeId = pAmenityTypeId;
	}

	public String getAmenityType() {
		return mAmenityType;
	}

	public void setAmenityType(String pAmenityType) {
		mAmenityType = pAmenityType;
	}

	public int getAmenityId() {
		return mAmenityId;
	}

	public void setAmenityId(int pAmenityId) {
		mAmenityId = pAmenityId;
	}

	public String getAmenityName() {
		return mAmenityName;
	}

	public void setAmenityName(String pAmenityName) {
		mAmenityName = pAmenityName;
	}
	
	public ReservationAmenity getAmenity() {
		return mAmenity;
	}

	public void setAmenity(ReservationAmenity pAmenity) {
		mAmenity = pAmenity;
	}
	
	public boolean areChargesPosted() {
		return mAreChargesPosted;
	}

	public void setAreChargesPosted(boolean pAreChargesPosted) {
		mAreChargesPosted = pAreChargesPosted;
	}

	public boolean isDepositRequired() {
		return mIsDepositRequired;
	}

	public void setIsDepositRequired(boolean pIsDepositRequired) {
		mIsDepositRequired = pIsDepositRequired;
	}

	public boolean isDepositHeld() {
		return mIsDepositHeld;
	}

	public void setIsDepositHeld(boolean pIsDepositHeld) {
		mIsDepositHeld = pIsDepositHeld;
	}	
	
	public boolean isCostRequired() {
		return mIsCostRequired;
	}

	public void setIsCostRequired(boolean pIsCostRequired) {
		mIsCostRequired = pIsCostRequired;
	}	
	
	public boolean isSignatureRequired() {
		return mIsSignatureRequired;
	}

	public void setSignatureRequired(boolean pIsSignatureRequired) {
		mIsSignatureRequired = pIsSignatureRequired;
	}

	public boolean isApprovalRequired() {
		return mIsApprovalRequired;
	}

	public void setIsApprovalRequired(boolean pIsApprovalRequired) {
		mIsApprovalRequired = pIsApprovalRequired;
	}
	
	public String getPaymentAccountId() {
		return mPaymentAccountId;
	}

	public void setPaymentAccountId(String pPaymentAccountId) {
		mPaymentAccountId = pPaymentAccountId;
	}
	
	
	public String getCustomStatus() {
		return mCustomStatus;
	}

	public void setCustomStatus(String pCustomStatus) {
		mCustomStatus = pCustomStatus;
	}
	
	public String getPaymentAccount() {
		return mPaymentAccount;
	}

	public void setPaymentAccount(String pPaymentAccount) {
		mPaymentAccount = pPaymentAccount;
	}
	
	public Common.PaymentType getPaymentType() {
		return mPaymentType;
	}

	public void setPaymentType(Common.PaymentType pPaymentType) {
		mPaymentType = pPaymentType;
	}
	
	public String getCardType() {
		return mCardType;
	}

	public void setCardType(String pCardType) {
		mCardType = pCardType;
	}
	
	public ReservationMode getReservationMode() {
		return mReservationMode;
	}

	public void setReservationMode(ReservationMode pReservationMode) {
		mReservationMode = pReservationMode;
	}

	public boolean canReschedule() {
		return mCanReschedule;
	}

	public void setCanReschedule(boolean pCanReschedule) {
		mCanReschedule = pCanReschedule;
	}
	
	/**
	 * Returns the internal list itself rather than a copy, so adding or removing elements here
	 * changes this reservation directly.
	 */
	public ArrayList<ReservationCharge> getReservationCharges() {
		return mReservationCharges;
	}

	/**
	 * Copies the elements rather than keeping the caller's list, so later changes to the argument
	 * list do not reach this reservation; the charge objects themselves are shared.
	 */
	public void setReservationCharges(ArrayList<ReservationCharge> pReservationCharges) {
		// Clearing first means the list ends up holding exactly the argument's elements, but it
		// also means passing this object's own list empties it: with two charges,
		// setReservationCharges(getReservationCharges()) clears both and then adds nothing.
		mReservationCharges.clear();
		// The null check keeps addAll from throwing on a null argument; null or an empty list
		// leaves this reservation with no charges.
		if (pReservationCharges != null && pReservationCharges.size() > 0) {		
			mReservationCharges.addAll(pReservationCharges);
		}
	}
	
	public ArrayList<ReservationCharge> getReservationDeposits() {
		return mReservationDeposits;
	}

	/**
	 * Same clear-then-copy rule as setReservationCharges: null or empty leaves the list empty, and
	 * passing the list from getReservationDeposits empties it.
	 */
	public void setReservationDeposits(ArrayList<ReservationCharge> pReservationDeposits) {
		mReservationDeposits.clear();
		if (pReservationDeposits != null && pReservationDeposits.size() > 0) {		
			mReservationDeposits.addAll(pReservationDeposits);
		}
	}	
	
	public String getNotes() {
		return mNotes;
	}

	public void setNotes(String pNotes) {
		mNotes = pNotes;
	}	
	
	public String getOverbookReason() {
		return mOverbookReason;
	}

	public void setOverbookReason(String pOverbookReason) {
		mOverbookReason = pOverbookReason;
	}
	
	public ArrayList<String> getOverbookReasons() {
		return mOverbookReasons;
	}

	/**
	 * Replaces the contents with the argument's strings; null or an empty list clears them.
	 */
	public void setOverbookReasons(ArrayList<String> pOverbookReasons) {
		mOverbookReasons.clear();
		if (pOverbookReasons != null && pOverbookReasons.size() > 0) {		
			mOverbookReasons.addAll(pOverbookReasons);
		}
	}	
	
	public String getReason() {
		return mReason;
	}

	public void setReason(String pReason) {
		mReason = pReason;
	}	
	
	public String getNotificationEmail() {
		return mNotificationEmail;
	}

	public void setNotificationEmail(String pNotificationEmail) {
		mNotificationEmail = pNotificationEmail;
	}
	
	public String getNotificationPhone() {
		return mNotificationPhone;
	}

	public void setNotificationPhone(String pNotificationPhone) {
		mNotificationPhone = pNotificationPhone;
	}

	public int getGuestCount() {
		return mGuestCount;
	}

	public void setGuestCount(int pGuestCount) {
		mGuestCount = pGuestCount;
	}
	
	public boolean showWaitlist() {
		return mShowWaitlist;
	}

	public void setShowWaitlist(boolean pShowWaitlist) {
		mShowWaitlist = pShowWaitlist;
	}	
	
	/**
	 * Same clear-then-copy rule; the ReservationQuestion objects are shared with the caller, not
	 * copied.
	 */
	public void setQuestionnaires(ArrayList<ReservationQuestion> pQuestionnaires) {
		mQuestionnaires.clear();
		if (pQuestionnaires != null && pQuestionnaires.size() > 0) {
			mQuestionnaires.addAll(pQuestionnaires);
		}
	}
	
	public ArrayList<ReservationQuestion> getQuestionnaires() {
		return mQuestionnaires;
	}		
	
	public long getQuestionnaireId() {
		return mQuestionnaireId;
	}

	public void setQuestionnaireId(long pQuestionnaireId) {
		mQuestionnaireId = pQuestionnaireId;
	}
	
	public String getQuestionnaireCode() {
		return mQuestionnaireCode;
	}

	public void setQuestionnaireCode(String pQuestionnaireCode) {
		mQuestionnaireCode = pQuestionnaireCode;
	}
	
	public String getQuestionnaireDesc() {
		return mQuestionnaireDesc;
	}

	public void setQuestionnaireDesc(String pQuestionnaireDesc) {
		mQuestionnaireDesc = pQuestionnaireDesc;
	}	
	
	public boolean isQuestionnaireAutoDeny() {
		return mQuestionnaireAutoDeny;
	}

	public void setQuestionnaireAutoDeny(boolean pQuestionnaireAutoDeny) {
		mQuestionnaireAutoDeny = pQuestionnaireAutoDeny;
	}

	public boolean isQuestionnaireAutoApprove() {
		return mQuestionnaireAutoApprove;
	}

	public void setQuestionnaireAutoApprove(boolean pQuestionnaireAutoApprove) {
		mQuestionnaireAutoApprove = pQuestionnaireAutoApprove;
	}	
	
	/**
	 * Builds the copy through the setters instead of super.clone(), so it needs no Cloneable.
	 * Primitives and strings carry over by value, the amenity is cloned, and each list gets a
	 * fresh list holding the same elements. Any new field must be added here, or the copy keeps
	 * that field's default.
	 */
	public Reservation clone() {
		Reservation res = new Reservation();
		res.setReservationId(mReservationId);
		res.setStatus(mStatus);
		res.setPropertyId(mPropertyId);
		res.setPropertyCode(mPropertyCode);
		res.setUnitId(mUnitId);
		res.setUnitCode(mUnitCode);
		res.setTenantId(mTenantId);
		res.setTenantCode(mTenantCode);
		// The copy holds the same Calendar objects as the original, so calling add or set on one
		// of these dates changes both reservations.
		res.setCreatedDate(mCreatedDate);
		res.setStartDate(mStartDate);
		res.setEndDate(mEndDate);
		res.setReservationStartDate(mReservationStartDate);
		res.setReservationEndDate(mReservationEndDate);
		res.setDuration(mDuration);
		res.setApprovalDate(mApprovalDate);
		res.setConfirmedDate(mConfirmedDate);
		res.setCompletedDate(mCompletedDate);
		res.setCanceledDate(mCanceledDate);
		res.setDeniedDate(mDeniedDate);
		res.setPayByDate(mPayByDate);
		res.setCancelByDate(mCancelByDate);
		res.setCost(mCost);
		res.setDeposit(mDeposit);
		res.setConvenienceFee(mConvenienceFee);
		res.setHasOpenCharges(mHasOpenCharges);
		res.setAmenityTypeId(mAmenityTypeId);
		res.setAmenityType(mAmenityType);	
		res.setAmenityId(mAmenityId);
		res.setAmenityName(mAmenityName);	
		// The null check lets a reservation without an amenity be cloned; otherwise the copy gets
		// a separate ReservationAmenity with its own durations list.
		res.setAmenity(mAmenity != null ? mAmenity.clone() : null);
		res.setAreChargesPosted(mAreChargesPosted);
		res.setIsDepositRequired(mIsDepositRequired);
		res.setIsCostRequired(mIsCostRequired);
		res.setIsDepositHeld(mIsDepositHeld);
		res.setSignatureRequired(mIsSignatureRequired);
		res.setIsApprovalRequired(mIsApprovalRequired);
		res.setCustomStatus(mCustomStatus);
		res.setPaymentAccountId(mPaymentAccountId);
		res.setPaymentAccount(mPaymentAccount);	
		res.setPaymentType(mPaymentType);
		res.setCanReschedule(mCanReschedule);
		res.setCardType(mCardType);	
		res.setReservationMode(mReservationMode);
		res.setNotes(mNotes);
		res.setOverbookReason(mOverbookReason);
		// The setter copies into the new object's own list, so the two lists are separate while
		// the strings inside are the same immutable objects.
		res.setOverbookReasons(mOverbookReasons);
		// The copy gets a new list holding the original ReservationCharge instances, so editing a
		// charge through either reservation shows in both.
		res.setReservationCharges(mReservationCharges);
		res.setReservationDeposits(mReservationDeposits);
		res.setReason(mReason);
		res.setNotificationEmail(mNotificationEmail);
		res.setNotificationPhone(mNotificationPhone);
		res.setGuestCount(mGuestCount);
		res.setShowWaitlist(mShowWaitlist);
		// Same shallow copy: separate list, shared ReservationQuestion entries.
		res.setQuestionnaires(mQuestionnaires);
		res.setQuestionnaireId(mQuestionnaireId);
		res.setQuestionnaireCode(mQuestionnaireCode);
		res.setQuestionnaireDesc(mQuestionnaireDesc);
		res.setQuestionnaireAutoDeny(mQuestionnaireAutoDeny);
		res.setQuestionnaireAutoApprove(mQuestionnaireAutoApprove);
		return res;
	}

}
