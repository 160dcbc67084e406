/*
 * Describes one AutoPay variable charge as a serializable mutable bean: payment type, charge and
 * payment ids, description, the selected account in three string forms, an optional date range
 * with lease-date flags, a pay day, a whole-number percentage, maximum and total payment amounts,
 * edit flags and convenience-fee details. Setters store their arguments directly and getters
 * return the stored objects. clone copies all 20 fields into a new instance, and equals compares
 * all 20 through a cascade of nested checks. A copy therefore equals its source until a setter
 * changes a field on one of them.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Contains information about AutoPay setup details.
 */
public class AutoPayVariableCharge implements Serializable {

    /**
     * A fixed value keeps the serialization version from being recomputed from the class shape, so
     * adding fields does not on its own break reading older serialized instances.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Defaults to ACH, whereas AutoPayPwio leaves its payment type null; equals compares this
     * field by reference.
     */
    private Common.PaymentType mPaymentType = Common.PaymentType.ACH;
    private long mChargeId = 0;
    private long mPaymentId = 0;
    private String mDescription = "";
    private String mSelectedAccountMasked = "";
    private String mSelectedAccountUnmasked = "";
    private String mSelectedAccountUnmaskedForDisplay = "";
    private Calendar mStartDate = null;
    private Calendar mEndDate = null;
    /**
     * Pay-on day starts at -1 rather than the 0 used by AutoPayPwio and AutoPayPendingSetup, so a
     * fresh instance and one given setPayOnDay(0) are unequal.
     */
    private int mPayOnDay = -1;
    /**
     * The percentage is an int here, while the other AutoPay classes hold a double, so a value
     * such as 12.5 cannot be stored. equals compares it with plain integer ==.
     */
    private int mPercentage = 0;
    private double mMaxAmount = 0.00;
    private double mTotalPaymentAmount = 0.00;
    /**
     * canBeEdited and wasEdited are independent flags: this class never sets one from the other,
     * and both take part in clone and equals.
     */
    private boolean mCanBeEdited = false;
    private boolean mWasEdited = false;
    private double mConvenienceFeeAmount = 0.00;
    private String mConvenienceFeeInfo = "";
    private String mConvenienceFeeDescription ="";
    private boolean mHasSelectedLeaseStartDate = false;
    private boolean mHasSelectedLeaseEndDate = false;

    public AutoPayVariableCharge() {
    }

    public Common.PaymentType getPaymentType() {
        return mPaymentType;
    }

    public void setPaymentType(Common.PaymentType paymentType) {
        mPaymentType = paymentType;
    }

    public long getChargeId() {
        return mChargeId;
    }

    public void setChargeId(long chargeId) {
        mChargeId = chargeId;
    }

    public long getPaymentId() {
        return mPaymentId;
    }

    public void setPaymentId(long paymentId) {
        mPaymentId = paymentId;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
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

    public void setSelectedAccountUnmaskedForDisplay(String selectedAccountUnmaskedForDisplay) {
        mSelectedAccountUnmaskedForDisplay = selectedAccountUnmaskedForDisplay;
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

    public int getPercentage() {
        return mPercentage;
    }

    public void setPercentage(int percentage) {
        mPercentage = percentage;
    }

    public double getMaxAmount() {
        return mMaxAmount;
    }

    public void setMaxAmount(double maxAmount) {
        mMaxAmount = maxAmount;
    }

    public double getTotalPaymentAmount() {
        return mTotalPaymentAmount;
    }

    public void setTotalPaymentAmount(double totalPaymentAmount) {
        mTotalPaymentAmount = totalPaymentAmount;
    }

    public boolean canBeEdited() {
        return mCanBeEdited;
    }

    public void setCanBeEdited(boolean canBeEdited) {
        mCanBeEdited = canBeEdited;
    }

    public boolean wasEdited() {
        return mWasEdited;
    }

    public void setWasEdited(boolean wasEdited) {
        mWasEdited = wasEdited;
    }

    public double getConvenienceFeeAmount() {
        return mConvenienceFeeAmount;
    }

    public void setConvenienceFeeAmount(double convenienceFeeAmount) {
        mConvenienceFeeAmount = convenienceFeeAmount;
    }

    public String getConvenienceFeeInfo() {
        return mConvenienceFeeInfo;
    }

    public void setConvenienceFeeInfo(String convenienceFeeInfo) {
        mConvenienceFeeInfo = convenienceFeeInfo;
    }

    public String getConvenienceFeeDescription() {
        return mConvenienceFeeDescription;
    }

    public void setConvenienceFeeDescription(String convenienceFeeDescription) {
        mConvenienceFeeDescription = convenienceFeeDescription;
    }

    public boolean hasSelectedLeaseStartDate() {
        return mHasSelectedLeaseStartDate;
    }

    public void setHasSelectedLeaseStartDate(boolean hasSelectedLeaseStartDate) {
        mHasSelectedLeaseStartDate = hasSelectedLeaseStartDate;
    }

    public boolean hasSelectedLeaseEndDate() {
        return mHasSelectedLeaseEndDate;
    }

    public void setHasSelectedLeaseEndDate(boolean hasSelectedLeaseEndDate) {
        mHasSelectedLeaseEndDate = hasSelectedLeaseEndDate;
    }

    /**
     * Builds a new instance through the setters, carrying over every one of the 20 fields. Strings
     * are immutable and primitives are copied, so those are independent in the clone. super.clone
     * is not used, so the class does not need to be Cloneable.
     */
    public AutoPayVariableCharge clone() {
        AutoPayVariableCharge autoPayVariableCharge = new AutoPayVariableCharge();
        autoPayVariableCharge.setPaymentType(mPaymentType);
        autoPayVariableCharge.setChargeId(mChargeId);
        autoPayVariableCharge.setPaymentId(mPaymentId);
        autoPayVariableCharge.setDescription(mDescription);
        autoPayVariableCharge.setSelectedAccountMasked(mSelectedAccountMasked);
        autoPayVariableCharge.setSelectedAccountUnmasked(mSelectedAccountUnmasked);
        autoPayVariableCharge.setSelectedAccountUnmaskedForDisplay(mSelectedAccountUnmaskedForDisplay);
        // The start and end Calendar objects are shared, not duplicated, so calling set on a date
        // from either instance changes both.
        autoPayVariableCharge.setStartDate(mStartDate);
        autoPayVariableCharge.setEndDate(mEndDate);
        autoPayVariableCharge.setPayOnDay(mPayOnDay);
        autoPayVariableCharge.setPercentage(mPercentage);
        autoPayVariableCharge.setMaxAmount(mMaxAmount);
        autoPayVariableCharge.setTotalPaymentAmount(mTotalPaymentAmount);
        autoPayVariableCharge.setCanBeEdited(mCanBeEdited);
        autoPayVariableCharge.setWasEdited(mWasEdited);
        autoPayVariableCharge.setConvenienceFeeAmount(mConvenienceFeeAmount);
        autoPayVariableCharge.setConvenienceFeeInfo(mConvenienceFeeInfo);
        autoPayVariableCharge.setConvenienceFeeDescription(mConvenienceFeeDescription);
        autoPayVariableCharge.setHasSelectedLeaseStartDate(mHasSelectedLeaseStartDate);
        autoPayVariableCharge.setHasSelectedLeaseEndDate(mHasSelectedLeaseEndDate);

        return autoPayVariableCharge;
    }

    /**
     * Compares in two stages. First the ids, pay day, percentage, amounts and flags are compared
     * with ==, and the payment type by reference. Only when all of these match do the nested
     * blocks test eight string and date fields in turn, each in a null-safe way. result is set to
     * true only at the innermost level, so the first mismatch at any level leaves it false.
     * Doubles are compared exactly, so 10.0 and 10.000000001 differ.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        // this comparison is completed by comparing the individual fields of the object
        if (this == o) {
            result = true;
        } else if (o != null && o instanceof AutoPayVariableCharge) {
            AutoPayVariableCharge otherVariableCharge = (AutoPayVariableCharge) o;
            // chargeId and paymentId are longs compared exactly. The maximum, total and
            // convenience-fee amounts are doubles compared with ==, so any rounding difference
            // makes two charges unequal.
            if (otherVariableCharge.getPaymentType() == mPaymentType && otherVariableCharge.getChargeId() == mChargeId &&
                    otherVariableCharge.getPaymentId() == mPaymentId && otherVariableCharge.getPayOnDay() == mPayOnDay &&
                    otherVariableCharge.getPercentage() == mPercentage && otherVariableCharge.getMaxAmount() == mMaxAmount &&
                    otherVariableCharge.getTotalPaymentAmount() == mTotalPaymentAmount &&
                    otherVariableCharge.canBeEdited() == mCanBeEdited && otherVariableCharge.wasEdited() == mWasEdited &&
                    otherVariableCharge.hasSelectedLeaseStartDate() == mHasSelectedLeaseStartDate &&
                    otherVariableCharge.hasSelectedLeaseEndDate() == mHasSelectedLeaseEndDate &&
                    otherVariableCharge.getConvenienceFeeAmount() == mConvenienceFeeAmount) {
                // Each nested test accepts two nulls, or an other value that is non-null and equal
                // to ours. When our value is non-null and the other's is null, both branches fail.
                // For example, a description of "" on one side and null on the other makes the
                // charges unequal.
                if ((otherVariableCharge.getDescription() == null && mDescription == null) || (otherVariableCharge.getDescription() != null &&
                        otherVariableCharge.getDescription().equals(mDescription))) {
                    if ((otherVariableCharge.getSelectedAccountMasked() == null && mSelectedAccountMasked == null)
                            || (otherVariableCharge.getSelectedAccountMasked() != null &&
                            otherVariableCharge.getSelectedAccountMasked().equals(mSelectedAccountMasked))) {
                        if ((otherVariableCharge.getSelectedAccountUnmasked() == null && mSelectedAccountUnmasked == null)
                                || (otherVariableCharge.getSelectedAccountUnmasked() != null &&
                                otherVariableCharge.getSelectedAccountUnmasked().equals(mSelectedAccountUnmasked))) {
                            if ((otherVariableCharge.getSelectedAccountUnmaskedForDisplay() == null && mSelectedAccountUnmaskedForDisplay == null)
                                    || (otherVariableCharge.getSelectedAccountUnmaskedForDisplay() != null &&
                                    otherVariableCharge.getSelectedAccountUnmaskedForDisplay().equals(mSelectedAccountUnmaskedForDisplay))) {
                                // Calendar.equals compares the instant and also calendar settings
                                // such as time zone and leniency, so the same moment held in two
                                // zones fails this step.
                                if ((otherVariableCharge.getStartDate() == null && mStartDate == null) || (otherVariableCharge.getStartDate() != null &&
                                        otherVariableCharge.getStartDate().equals(mStartDate))) {
                                    if ((otherVariableCharge.getEndDate() == null && mEndDate == null) || (otherVariableCharge.getEndDate() != null &&
                                            otherVariableCharge.getEndDate().equals(mEndDate))) {
                                        if ((otherVariableCharge.getConvenienceFeeDescription() == null && mConvenienceFeeDescription == null)
                                                || (otherVariableCharge.getConvenienceFeeDescription() != null &&
                                                    otherVariableCharge.getConvenienceFeeDescription().equals(mConvenienceFeeDescription))) {
                                            // The last nested test covers the convenience-fee
                                            // info. Together with the first gate and the earlier
                                            // nested tests it accounts for all 20 fields, so a
                                            // field added later must be added to this chain and to
                                            // clone, or copies will not reflect it.
                                            if ((otherVariableCharge.getConvenienceFeeInfo() == null && mConvenienceFeeInfo == null)
                                                    || (otherVariableCharge.getConvenienceFeeInfo() != null &&
                                                    otherVariableCharge.getConvenienceFeeInfo().equals(mConvenienceFeeInfo))) {
                                                // Reached only when every earlier test passed. Any
                                                // failure leaves result at its initial false.
                                                result = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }
}
