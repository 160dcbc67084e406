/*
 * Carries the state of an AutoPay form as a serializable mutable bean: the selected account in
 * three string forms, a date range with flags for whether lease dates were chosen, a pay day, a
 * percentage and maximum amount, fee texts, a payment type and a list of Roommate entries. Setters
 * store exactly what they are given and getters return the stored object, so Calendar and list
 * instances are shared with callers. clone builds a new instance field by field and equals
 * compares every field. A copy therefore compares equal to its source until a setter replaces a
 * field on one of them.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Class for holding the information for AutoPay PWIO
 */

public class AutoPayPwio  implements Serializable  {
    /**
     * The explicit value stops Java serialization from deriving the version from the class shape,
     * so adding a field does not by itself make previously serialized instances unreadable.
     */
    private static final long serialVersionUID = 1L;

    private double mAverageMonthlyCharge = 0.00;
    private String mSelectedAccountMasked = "";
    private String mSelectedAccountUnmasked = "";
    private String mSelectedAccountUnmaskedForDisplay = "";
    private Calendar mStartDate = null;
    private Calendar mEndDate = null;
    private int mPayOnDay = 0;
    private double mPercentage = 0.00;
    private double mMaxAmount = 0.00;
    private boolean mIsByPercentageEnabled = false;
    private double mConvenienceFeeAmount = 0.00;
    private String mConvenienceFeeDescription = "";
    private String mServiceFee = "";
    private String mServiceFeeInfo = "";
    private String mTermMessage = "";
    private boolean mIsPrimaryResSetupEnabled = false;
    /**
     * Starts as an empty list rather than null, but setRoommates can still store null, which is
     * why equals handles a null list.
     */
    private ArrayList<Roommate> mRoommates = new ArrayList<>();
    /**
     * The lease-date flags are kept apart from the dates themselves, and both clone and equals
     * carry them, so two instances with the same dates but different flags are unequal.
     */
    private boolean mHasSelectedLeaseStartDate = false;
    private boolean mHasSelectedLeaseEndDate = false;

    /**
     * Left null until setPaymentType is called; equals compares it with ==, so two fresh instances
     * match on this field.
     */
    private Common.PaymentType mPaymentType;

    public AutoPayPwio() {

    }

    public double getAverageMonthlyCharge() {
        return mAverageMonthlyCharge;
    }

    public void setAverageMonthlyCharge(double averageMonthlyCharge) {
        mAverageMonthlyCharge = averageMonthlyCharge;
    }

    public boolean isByPercentageEnabled() {
        return mIsByPercentageEnabled;
    }

    public void setIsByPercentageEnabled(boolean isByPercentageEnabled) {
        mIsByPercentageEnabled = isByPercentageEnabled;
    }

    public String getSelectedAccountMasked() {
        return mSelectedAccountMasked;
    }

    public void setSelectedAccountMasked(String selectedAccountMasked) {
        mSelectedAccountMasked = selectedAccountMasked;
    }

    public String getSelectedAccountUnmasked() {
        return mSelectedAccountUnmasked;
    }

    public void setSelectedAccountUnmasked(String selectedAccountUnmasked) {
        mSelectedAccountUnmasked = selectedAccountUnmasked;
    }

    public String getSelectedAccountUnmaskedForDisplay() {
        return mSelectedAccountUnmaskedForDisplay;
    }

    public void setSelectedAccountUnmaskedForDisplay(String accountUnmaskedForDisplay) {
        this.mSelectedAccountUnmaskedForDisplay = accountUnmaskedForDisplay;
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

    public int getPayOnDay() {
        return mPayOnDay;
    }

    public void setPayOnDay(int payOnDay) {
        mPayOnDay = payOnDay;
    }

    public double getPercentage() {
        return mPercentage;
    }

    public void setPercentage(double percentage) {
        mPercentage = percentage;
    }

    public double getMaxAmount() {
        return mMaxAmount;
    }

    public void setMaxAmount(double maxAmount) {
        mMaxAmount = maxAmount;
    }

    public double getConvenienceFeeAmount() {
        return mConvenienceFeeAmount;
    }

    public void setConvenienceFeeAmount(double cardServiceFee) {
        mConvenienceFeeAmount = cardServiceFee;
    }

    public String getConvenienceFeeDescription() {
        return mConvenienceFeeDescription;
    }

    public void setConvenienceFeeDescription(String cardServiceFeeMessage) {
        mConvenienceFeeDescription = cardServiceFeeMessage;
    }

    public String getServiceFee() {
        return mServiceFee;
    }

    public void setServiceFee(String serviceFee) {
        mServiceFee = serviceFee;
    }

    public String getServiceFeeInfo() {
        return mServiceFeeInfo;
    }

    public void setServiceFeeInfo(String serviceFeeInfo) {
        mServiceFeeInfo = serviceFeeInfo;
    }

    public String getTermMessage() {
        return mTermMessage;
    }

    public void setTermMessage(String termMessage) {
        mTermMessage = termMessage;
    }

    public boolean isPrimaryResSetupEnabled() {
        return mIsPrimaryResSetupEnabled;
    }

    public void setPrimaryResSetupEnabled(boolean primaryResSetupEnabled) {
        mIsPrimaryResSetupEnabled = primaryResSetupEnabled;
    }

    /**
     * Returns the stored list itself, so additions or removals by the caller change this object
     * and any clone that shares the list.
     */
    public ArrayList<Roommate> getRoommates() {
        return mRoommates;
    }

    /**
     * Keeps the caller's list reference without copying it; null is accepted, and equals treats
     * two null lists as equal.
     */
    public void setRoommates(ArrayList<Roommate> roommates) {
        mRoommates = roommates;
    }

    public boolean hasSelectedLeaseStartDate() {
        return mHasSelectedLeaseStartDate;
    }

    public void setHasSelectedLeaseStartDate(boolean hasSelectedLeaseStartDate) {
        this.mHasSelectedLeaseStartDate = hasSelectedLeaseStartDate;
    }

    public boolean hasSelectedLeaseEndDate() {
        return mHasSelectedLeaseEndDate;
    }

    public void setHasSelectedLeaseEndDate(boolean hasSelectedLeaseEndDate) {
        this.mHasSelectedLeaseEndDate = hasSelectedLeaseEndDate;
    }

    public Common.PaymentType getPaymentType() {
        return mPaymentType;
    }

    public void setPaymentType(Common.PaymentType paymentType) {
        this.mPaymentType = paymentType;
    }

    /**
     * Builds a new instance through the setters, copying each of the 20 fields. Primitives and
     * strings end up independent, but the Calendar dates and the roommate list are the same
     * objects as in the source, so changing one of them in place shows through both. super.clone
     * is not used, so the class does not need to be Cloneable.
     */
    public AutoPayPwio clone() {
        AutoPayPwio autoPayPwio = new AutoPayPwio();
        autoPayPwio.setAverageMonthlyCharge(mAverageMonthlyCharge);
        autoPayPwio.setSelectedAccountMasked(mSelectedAccountMasked);
        autoPayPwio.setSelectedAccountUnmasked(mSelectedAccountUnmasked);
        autoPayPwio.setSelectedAccountUnmaskedForDisplay(mSelectedAccountUnmaskedForDisplay);
        autoPayPwio.setStartDate(mStartDate);
        autoPayPwio.setEndDate(mEndDate);
        autoPayPwio.setPayOnDay(mPayOnDay);
        autoPayPwio.setPercentage(mPercentage);
        autoPayPwio.setMaxAmount(mMaxAmount);
        autoPayPwio.setIsByPercentageEnabled(mIsByPercentageEnabled);
        autoPayPwio.setConvenienceFeeAmount(mConvenienceFeeAmount);
        autoPayPwio.setConvenienceFeeDescription(mConvenienceFeeDescription);
        autoPayPwio.setServiceFee(mServiceFee);
        autoPayPwio.setServiceFeeInfo(mServiceFeeInfo);
        autoPayPwio.setTermMessage(mTermMessage);
        autoPayPwio.setPrimaryResSetupEnabled(mIsPrimaryResSetupEnabled);
        // The list is shared rather than copied, so a roommate added to either instance appears in
        // both, and the two still compare equal.
        autoPayPwio.setRoommates(mRoommates);
        autoPayPwio.setHasSelectedLeaseStartDate(mHasSelectedLeaseStartDate);
        autoPayPwio.setHasSelectedLeaseEndDate(mHasSelectedLeaseEndDate);
        autoPayPwio.setPaymentType(mPaymentType);

        return autoPayPwio;
    }

    /**
     * Compares all 20 fields. Numbers and booleans use ==, the payment type is compared by
     * reference, strings and dates use null-safe equals, and roommates are checked by size and
     * then element by element. Doubles are compared exactly, so a percentage of 0.1 + 0.2 does not
     * equal one of 0.3. A NaN in any double field makes an instance unequal to every other object,
     * including a field-for-field copy, and only the same reference matches it.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        // this comparison is completed by comparing the individual fields of the object
        if (this == o) {
            result = true;
        } else if (o instanceof AutoPayPwio) {
            AutoPayPwio autoPayPwio = (AutoPayPwio) o;
            // Each text or date term reads "both null, or the other's value is non-null and equal
            // to ours". If only one side is null, the term is false. Calendar.equals also requires
            // matching settings such as time zone, so the same instant held in two zones counts as
            // different. The roommate term checks only that both lists exist and have the same
            // size, and leaves their contents to the loop below.
            result = autoPayPwio.getAverageMonthlyCharge() == mAverageMonthlyCharge && autoPayPwio.getPayOnDay() == mPayOnDay
                    && autoPayPwio.getPercentage() == mPercentage && autoPayPwio.getMaxAmount() == mMaxAmount
                    && autoPayPwio.isByPercentageEnabled() == mIsByPercentageEnabled
                    && autoPayPwio.getConvenienceFeeAmount() == mConvenienceFeeAmount
                    && autoPayPwio.isPrimaryResSetupEnabled() == mIsPrimaryResSetupEnabled
                    && autoPayPwio.hasSelectedLeaseEndDate() == mHasSelectedLeaseEndDate
                    && autoPayPwio.hasSelectedLeaseStartDate() == mHasSelectedLeaseStartDate
                    && autoPayPwio.getPaymentType() == mPaymentType
                    && (autoPayPwio.getSelectedAccountMasked() == null && mSelectedAccountMasked == null
                            || autoPayPwio.getSelectedAccountMasked() != null
                            && autoPayPwio.getSelectedAccountMasked().equals(mSelectedAccountMasked))
                    && (autoPayPwio.getSelectedAccountUnmasked() == null && mSelectedAccountUnmasked == null
                            || autoPayPwio.getSelectedAccountUnmasked() != null
                            && autoPayPwio.getSelectedAccountUnmasked().equals(mSelectedAccountUnmasked))
                    && (autoPayPwio.getSelectedAccountUnmaskedForDisplay() == null && mSelectedAccountUnmaskedForDisplay == null
                            || autoPayPwio.getSelectedAccountUnmaskedForDisplay() != null
                            && autoPayPwio.getSelectedAccountUnmaskedForDisplay().equals(mSelectedAccountUnmaskedForDisplay))
                    && (autoPayPwio.getStartDate() == null && mStartDate == null
                            || autoPayPwio.getStartDate() != null
                            && autoPayPwio.getStartDate().equals(mStartDate))
                    && (autoPayPwio.getEndDate() == null && mEndDate == null
                            || autoPayPwio.getEndDate() != null
                            && autoPayPwio.getEndDate().equals(mEndDate))
                    && ((autoPayPwio.getConvenienceFeeDescription() == null && mConvenienceFeeDescription == null)
                            || (autoPayPwio.getConvenienceFeeDescription() != null &&
                            autoPayPwio.getConvenienceFeeDescription().equals(mConvenienceFeeDescription)))
                    && ((autoPayPwio.getServiceFee() == null && mServiceFee == null)
                            || (autoPayPwio.getServiceFee() != null && autoPayPwio.getServiceFee().equals(mServiceFee)))
                    && ((autoPayPwio.getServiceFeeInfo() == null && mServiceFeeInfo == null)
                            || (autoPayPwio.getServiceFeeInfo() != null && autoPayPwio.getServiceFeeInfo().equals(mServiceFeeInfo)))
                    && ((autoPayPwio.getTermMessage() == null && mTermMessage == null)
                            || (autoPayPwio.getTermMessage() != null && autoPayPwio.getTermMessage().equals(mTermMessage)))
                    && ((autoPayPwio.getRoommates() == null && mRoommates == null)
                            || (autoPayPwio.getRoommates() != null && mRoommates != null && autoPayPwio.getRoommates().size() == mRoommates.size()));

            // Check if roommates have equal content in the same order
            if (result && mRoommates != null) {
                // Runs only after the size check passed, so indexing the other list with i stays
                // in range. For example, [A, B] against [A, C] stops at index 1 when B.equals(C)
                // is false.
                for (int i = 0; i < mRoommates.size(); i++) {
                    Roommate roommate = mRoommates.get(i);
                    Roommate otherRoommate = autoPayPwio.getRoommates().get(i);
                    // A null element matches only a null at the same index, and otherwise
                    // Roommate.equals decides. Order matters, so [A, B] and [B, A] are unequal
                    // unless A equals B.
                    if (roommate == null && otherRoommate != null ||
                            roommate != null && otherRoommate == null ||
                            roommate != null && otherRoommate != null && !roommate.equals(otherRoommate)) {
                        result = false;
                        break;
                    }
                }
            }
        }
        return result;
    }
}
