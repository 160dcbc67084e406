/*
 * Holds one lease renewal proposal as a serializable bean: its term limits, status, rent amounts,
 * charges, rentable add-on types, signing and give-notice display data, and a renewal type. Every
 * setter stores its value unchanged and every getter returns it as stored. No field is checked
 * against or computed from another, so terms, amounts and flags agree only as far as the caller
 * sets them. clone builds a new instance through the setters, copying values but sharing the
 * Calendar and list objects with the source.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class LeaseProposal implements Serializable {

	/**
	 * Kept at 1 so Java serialization accepts streams written by compatible layouts; fields added
	 * later read back as their defaults, while an incompatible type change still fails to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private long mProposalId = 0;
    /**
     * Both dates start as null, so getStartDate and getEndDate can return null and readers need a
     * null check before calling Calendar methods.
     */
    private Calendar mStartDate = null;
    private Calendar mEndDate = null;
	/**
	 * Term bounds and the chosen term are independent ints starting at 0, and nothing here keeps
	 * mSelectedTerm within mMinTerm..mMaxTerm or above mApprovedMinTerm; for example min 6, max 12
	 * and selected 18 are all stored as given.
	 */
	private int mMinTerm = 0;
	private int mMaxTerm = 0;
	private int mSelectedTerm = 0;
    private int mApprovedMinTerm = 0;
	private boolean mIsInactive = false;
	/**
	 * The numeric status and its text description are set separately and are never checked against
	 * each other.
	 */
	private int mStatus = 0;
	private String mStatusDescription = "";
	private int mPortalSelection = 0;
	/**
	 * Amounts are doubles stored as given, none derived from the others; with rent 1200 and
	 * discount 50, getRent still returns 1200.
	 */
	private double mRent = 0;
	private double mTenantRent = 0;
	private double mSpecial = 0;
	private double mOther = 0;
	private long mTier = 0;
	private double mDiscount = 0;
	
	/**
	 * Both lists start empty rather than null, but their setters accept any reference, including
	 * null, which the getters would then return.
	 */
	private ArrayList<LeaseCharge> mLeaseCharges = new ArrayList<LeaseCharge>();
	private ArrayList<LeaseRentableType> mRentableTypes = new ArrayList<LeaseRentableType>();
	
	private boolean mHasLeaseDocToSign = false;
	private String mLeaseSigningUrl = "";
	private boolean mIsBestRent = false;
    private String mGiveNoticeMessage = "";
    private boolean mShowGiveNotice = false;
    private String mGiveNoticeButtonLabel = "";
    private boolean mIsUsingYSign3 = false;
    
    /**
     * Defaults to None rather than null, so a freshly built proposal already has a usable enum
     * value.
     */
    private Common.LeaseRenewalType mLeaseRenewalType = Common.LeaseRenewalType.None;
	
	public long getProposalId() {
		return mProposalId;
	}
	public void setProposalId(long proposalId) {
		mProposalId = proposalId;
	}
    public Calendar getStartDate() {
        return mStartDate;
    }
    public void setStartDate(Calendar startDate) {
        mStartDate = startDate;
    }
    public Calendar getEndDate() {
        return mEndDate;
    }
    public void setEndDate(Calendar endDate) {
        mEndDate = endDate;
    }
    public int getMinTerm() {
		return mMinTerm;
	}
	public void setMinTerm(int minTerm) {
		mMinTerm = minTerm;
	}
	public int getMaxTerm() {
		return mMaxTerm;
	}
	public void setMaxTerm(int maxTerm) {
		mMaxTerm = maxTerm;
	}
	public int getSelectedTerm() {
		return mSelectedTerm;
	}
	public void setSelectedTerm(int selectedTerm) {
		mSelectedTerm = selectedTerm;
	}
	public int getApprovedMinTerm() {
        return mApprovedMinTerm;
    }
    public void setApprovedMinTerm(int approvedTerm) {
        mApprovedMinTerm = approvedTerm;
    }
    public boolean isInactive() {
		return mIsInactive;
	}
	public void setInactive(boolean isInactive) {
		mIsInactive = isInactive;
	}
	public int getStatus() {
		return mStatus;
	}
	public void setStatus(int status) {
		mStatus = status;
	}
	public String getStatusDescription() {
		return mStatusDescription;
	}
	public void setStatusDescription(String statusDescription) {
		mStatusDescription = statusDescription;
	}
	public int getPortalSelection() {
		return mPortalSelection;
	}
	public void setPortalSelection(int portalSelection) {
		mPortalSelection = portalSelection;
	}
	public double getRent() {
		return mRent;
	}
	public void setRent(double rent) {
		mRent = rent;
	}
	public double getTenantRent() {
		return mTenantRent;
	}
	public void setTenantRent(double tenantRent) {
		mTenantRent = tenantRent;
	}
	public double getSpecial() {
		return mSpecial;
	}
	public void setSpecial(double special) {
		mSpecial = special;
	}
	public double getOther() {
		return mOther;
	}
	public void setOther(double other) {
		mOther = other;
	}
	public long getTier() {
		return mTier;
	}
	public void setTier(long tier) {
		mTier = tier;
	}
	public double getDiscount() {
		return mDiscount;
	}
	public void setDiscount(double discount) {
		mDiscount = discount;
	}
	/**
	 * Returns the live list, so adding or removing charges through it changes this proposal and
	 * any clone that shares the list.
	 */
	public ArrayList<LeaseCharge> getLeaseCharges() {
		return mLeaseCharges;
	}
	/**
	 * Stores the given reference without copying, so the caller's list and this proposal's list
	 * are the same object.
	 */
	public void setLeaseCharges(ArrayList<LeaseCharge> leaseCharges) {
		mLeaseCharges = leaseCharges;
	}
	public ArrayList<LeaseRentableType> getRentableTypes() {
		return mRentableTypes;
	}
	public void setRentableTypes(ArrayList<LeaseRentableType> rentableTypes) {
		mRentableTypes = rentableTypes;
	}
	public boolean hasLeaseDocToSign() {
		return mHasLeaseDocToSign;
	}
	public void setHasLeaseDocToSign(boolean hasLeaseDocToSign) {
		mHasLeaseDocToSign = hasLeaseDocToSign;
	}
	/**
	 * The URL starts empty and is set independently of mHasLeaseDocToSign; a true flag with an
	 * empty URL is stored as given.
	 */
	public String getLeaseSigningUrl() {
		return mLeaseSigningUrl;
	}
	public void setLeaseSigningUrl(String leaseSigningUrl) {
		mLeaseSigningUrl = leaseSigningUrl;
	}	
	public boolean isBestRent() {
		return mIsBestRent;
	}
	public void setBestRent(boolean isBestRent) {
		mIsBestRent = isBestRent;
	}
	
	public Common.LeaseRenewalType getLeaseRenewalType() {
        return mLeaseRenewalType;
    }
    public void setLeaseRenewalType(Common.LeaseRenewalType renewalType) {
        mLeaseRenewalType = renewalType;
    }
    public boolean isUsingYSign3() {
        return mIsUsingYSign3;
    }
    public void setUsingYSign3(boolean isUsingYSign3) {
        mIsUsingYSign3 = isUsingYSign3;
    }
    
    public String getGiveNoticeMessage() {
        return mGiveNoticeMessage;
    }
    public void setGiveNoticeMessage(String giveNoticeMessage) {
        mGiveNoticeMessage = giveNoticeMessage;
    }
    /**
     * Reads only the flag; the message and button label are separate fields and can hold text
     * while this returns false.
     */
    public boolean showGiveNotice() {
        return mShowGiveNotice;
    }
    public void setShowGiveNotice(boolean showGiveNotice) {
        mShowGiveNotice = showGiveNotice;
    }
    public String getGiveNoticeButtonLabel() {
        return mGiveNoticeButtonLabel;
    }
    public void setGiveNoticeButtonLabel(String giveNoticeButtonLabel) {
        mGiveNoticeButtonLabel = giveNoticeButtonLabel;
    }
    
    /**
     * Covariant override of Object.clone built with new and setters rather than super.clone, so it
     * needs no Cloneable and throws no CloneNotSupportedException. Every field is carried over:
     * primitives, strings and the enum behave as independent values, but the two Calendars and
     * both lists are the same objects in source and copy. For example, adding a charge to the
     * clone's list also shows up in the original.
     */
    public LeaseProposal clone() { 
        final LeaseProposal leaseProposal = new LeaseProposal();
        leaseProposal.setProposalId(mProposalId);
        leaseProposal.setStartDate(mStartDate);
        leaseProposal.setEndDate(mEndDate);
        leaseProposal.setMinTerm(mMinTerm);
        leaseProposal.setMaxTerm(mMaxTerm);
        leaseProposal.setSelectedTerm(mSelectedTerm);
        leaseProposal.setApprovedMinTerm(mApprovedMinTerm);
        leaseProposal.setInactive(mIsInactive);
        leaseProposal.setStatus(mStatus);
        leaseProposal.setStatusDescription(mStatusDescription);
        leaseProposal.setPortalSelection(mPortalSelection);
        leaseProposal.setRent(mRent);
        leaseProposal.setTenantRent(mTenantRent);
        leaseProposal.setSpecial(mSpecial);
        leaseProposal.setOther(mOther);
        leaseProposal.setTier(mTier);
        leaseProposal.setDiscount(mDiscount);
        leaseProposal.setLeaseCharges(mLeaseCharges);
        leaseProposal.setRentableTypes(mRentableTypes);
        leaseProposal.setHasLeaseDocToSign(mHasLeaseDocToSign);
        leaseProposal.setLeaseSigningUrl(mLeaseSigningUrl);
        leaseProposal.setBestRent(mIsBestRent);
        leaseProposal.setUsingYSign3(mIsUsingYSign3);
        leaseProposal.setLeaseRenewalType(mLeaseRenewalType);
        leaseProposal.setGiveNoticeButtonLabel(mGiveNoticeButtonLabel);
        leaseProposal.setShowGiveNotice(mShowGiveNotice);
        leaseProposal.setGiveNoticeMessage(mGiveNoticeMessage);
        return leaseProposal;
    }
    
}
