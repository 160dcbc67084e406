/*
 * Models one fixed auto-pay charge: the payment type, id, account strings, start and end dates,
 * pay-on day and amount used when editing, the total, fees and messages for a payment summary, and
 * a description for the charge list. clone builds a new object field by field, and equals compares
 * those same fields one by one. So a fresh copy equals its source unless one of its double fields
 * is NaN. The three overrides supply the drop-down row inherited from IconActionDropDownItem: the
 * description as title, the amount formatted for the activity's currency code as subtitle, and 0
 * as the status image.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import android.app.Activity;
import android.content.Context;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.Serializable;
import java.util.Calendar;

public class AutoPayFixedCharge extends IconActionDropDownItem implements Serializable {
    private static final long serialVersionUID = 1L;
    // For Edit Auto Pay
    private Common.PaymentType mPaymentType = Common.PaymentType.ACH;
    private long mId = 0;
    private String mSelectedAccountMasked = "";
    private String mSelectedAccountUnmasked = "";
    private String mSelectedAccountUnmaskedForDisplay = "";
    /**
     * Both dates stay null until set; equals treats two null dates as equal.
     */
    private Calendar mStartDate = null;
    private Calendar mEndDate = null;
    /**
     * Starts at -1, which is not a day of the month, and setPayOnDay stores any int without
     * checking it.
     */
    private int mPayOnDay = -1;
    private double mAmount = 0.00;

    // For Payment Summary
    private double mTotalPaymentAmount = 0.00;
    private boolean mCanBeEdited = false;
    private double mConvenienceFeeAmount = 0.00;
    private String mConvenienceFeeDescription = "";
    private String mServiceFee = "";
    private String mServiceFeeInfo = "";
    private String mTermMessage = "";
    private boolean mHasSelectedLeaseStartDate = false;
    private boolean mHasSelectedLeaseEndDate = false;

    // For Fixed Charges List
    private String mDescription = "";

    // Getters & Setters
    public Common.PaymentType getPaymentType() { return mPaymentType; }
    public void setPaymentType(Common.PaymentType paymentType) { mPaymentType = paymentType; }
    public long getId() { return mId; }
    public void setId(long id) { mId = id; }
    public String getSelectedAccountMasked() { return mSelectedAccountMasked; }
    public void setSelectedAccountMasked(String selectedAccount) { mSelectedAccountMasked = selectedAccount; }
    public String getSelectedAccountUnmasked() { return mSelectedAccountUnmasked; }
    public void setSelectedAccountUnmasked(String selectedAccount) { mSelectedAccountUnmasked = selectedAccount; }
    public String getSelectedAccountUnmaskedForDisplay() { return mSelectedAccountUnmaskedForDisplay; }
    public void setSelectedAccountUnmaskedForDisplay(String selectedAccountUnmaskedForDisplay) { mSelectedAccountUnmaskedForDisplay = selectedAccountUnmaskedForDisplay; }
    public Calendar getStartDate() { return mStartDate; }
    public void setStartDate(Calendar startDate) { mStartDate = startDate; }
    public Calendar getEndDate() { return mEndDate; }
    public void setEndDate(Calendar endDate) { mEndDate = endDate; }
    public int getPayOnDay() { return mPayOnDay; }
    public void setPayOnDay(int payOnDay) { mPayOnDay = payOnDay; }
    public double getAmount() { return mAmount; }
    public void setAmount(double amount) { mAmount = amount; }
    public double getTotalPaymentAmount() { return mTotalPaymentAmount; }
    public void setTotalPaymentAmount(double totalPaymentAmount) { mTotalPaymentAmount = totalPaymentAmount; }
    public boolean canBeEdited() { return mCanBeEdited; }
    public void setCanBeEdited(boolean canBeEdited) { mCanBeEdited = canBeEdited; }
    public double getConvenienceFeeAmount() { return mConvenienceFeeAmount; }
    public void setConvenienceFeeAmount(double convenienceFeeAmount) { mConvenienceFeeAmount = convenienceFeeAmount; }
    public String getConvenienceFeeDescription() { return mConvenienceFeeDescription; }
    public void setConvenienceFeeDescription(String convenienceFeeDescription) { mConvenienceFeeDescription = convenienceFeeDescription; }
    public String getServiceFee() { return mServiceFee; }
    public void setServiceFee(String serviceFee) { mServiceFee = serviceFee; }
    public String getServiceFeeInfo() { return mServiceFeeInfo; }
    public void setServiceFeeInfo(String serviceFeeInfo) { mServiceFeeInfo = serviceFeeInfo; }
    public String getTermMessage() { return mTermMessage; }
    public void setTermMessage(String termMessage) { mTermMessage = termMessage; }
    public boolean hasSelectedLeaseStartDate() { return mHasSelectedLeaseStartDate; }
    public void setHasSelectedLeaseStartDate(boolean hasSelectedLeaseStartDate) { mHasSelectedLeaseStartDate = hasSelectedLeaseStartDate; }
    public boolean hasSelectedLeaseEndDate() { return mHasSelectedLeaseEndDate; }
    public void setHasSelectedLeaseEndDate(boolean hasSelectedLeaseEndDate) { mHasSelectedLeaseEndDate = hasSelectedLeaseEndDate; }
    public String getDescription() { return mDescription; }
    public void setDescription(String description) { mDescription = description; }

    // Clone
    public AutoPayFixedCharge clone() {
        AutoPayFixedCharge charge = new AutoPayFixedCharge();
        charge.setPaymentType(mPaymentType);
        charge.setId(mId);
        charge.setSelectedAccountMasked(mSelectedAccountMasked);
        charge.setSelectedAccountUnmasked(mSelectedAccountUnmasked);
        charge.setSelectedAccountUnmaskedForDisplay(mSelectedAccountUnmaskedForDisplay);
        // The start and end Calendar objects are shared, not copied, so calling set on the copy's
        // start date also moves the source's start date, and the reverse.
        charge.setStartDate(mStartDate);
        charge.setEndDate(mEndDate);
        charge.setPayOnDay(mPayOnDay);
        charge.setAmount(mAmount);
        charge.setTotalPaymentAmount(mTotalPaymentAmount);
        charge.setCanBeEdited(mCanBeEdited);
        charge.setConvenienceFeeAmount(mConvenienceFeeAmount);
        charge.setConvenienceFeeDescription(mConvenienceFeeDescription);
        charge.setServiceFee(mServiceFee);
        charge.setServiceFeeInfo(mServiceFeeInfo);
        charge.setTermMessage(mTermMessage);
        charge.setHasSelectedLeaseStartDate(mHasSelectedLeaseStartDate);
        charge.setHasSelectedLeaseEndDate(mHasSelectedLeaseEndDate);
        charge.setDescription(mDescription);
        return charge;
    }

    // Equals
    public boolean equals(Object obj) {
        // The same instance short-circuits to true before any field is read.
        boolean equals = this == obj;
        if (!equals) {
            // A null or non-charge argument fails instanceof and leaves the result false; a
            // subclass instance passes and is compared on these fields alone.
            if (obj instanceof AutoPayFixedCharge) {
                AutoPayFixedCharge charge = (AutoPayFixedCharge)obj;
                // Primitive fields use ==, so doubles must match exactly: an amount of 0.1 + 0.2
                // differs from 0.3, and a NaN amount never matches (only the identity check above
                // returns true then). Reference fields match when both are null or when their
                // equals says so. Calendar.equals also compares settings such as the time zone, so
                // the same instant in two zones does not match.
                equals = (charge.getPaymentType() == mPaymentType && charge.getId() == mId && charge.getPayOnDay() == mPayOnDay
                        && charge.getAmount() == mAmount && charge.getTotalPaymentAmount() == mTotalPaymentAmount && charge.canBeEdited() == mCanBeEdited
                        && charge.getConvenienceFeeAmount() == mConvenienceFeeAmount && charge.hasSelectedLeaseStartDate() == mHasSelectedLeaseStartDate
                        && charge.hasSelectedLeaseEndDate() == mHasSelectedLeaseEndDate) && (charge.getSelectedAccountMasked() == null && mSelectedAccountMasked == null || (charge.getSelectedAccountMasked() != null && charge.getSelectedAccountMasked().equals(mSelectedAccountMasked)))
                        && ((charge.getSelectedAccountUnmasked() == null && mSelectedAccountUnmasked == null) || (charge.getSelectedAccountUnmasked() != null && charge.getSelectedAccountUnmasked().equals(mSelectedAccountUnmasked)))
                        && ((charge.getSelectedAccountUnmaskedForDisplay() == null && mSelectedAccountUnmaskedForDisplay == null) || (charge.getSelectedAccountUnmaskedForDisplay() != null && charge.getSelectedAccountUnmaskedForDisplay().equals(mSelectedAccountUnmaskedForDisplay)))
                        && ((charge.getStartDate() == null && mStartDate == null) || (charge.getStartDate() != null && charge.getStartDate().equals(mStartDate)))
                        && ((charge.getEndDate() == null && mEndDate == null) || (charge.getEndDate() != null && charge.getEndDate().equals(mEndDate)))
                        && ((charge.getConvenienceFeeDescription() == null && mConvenienceFeeDescription == null) || (charge.getConvenienceFeeDescription() != null && charge.getConvenienceFeeDescription().equals(mConvenienceFeeDescription)))
                        && ((charge.getServiceFee() == null && mServiceFee == null) || (charge.getServiceFee() != null && charge.getServiceFee().equals(mServiceFee)))
                        && ((charge.getServiceFeeInfo() == null && mServiceFeeInfo == null) || (charge.getServiceFeeInfo() != null && charge.getServiceFeeInfo().equals(mServiceFeeInfo)))
                        && ((charge.getTermMessage() == null && mTermMessage == null) || (charge.getTermMessage() != null && charge.getTermMessage().equals(mTermMessage)))
                        && ((charge.getDescription() == null && mDescription == null) || (charge.getDescription() != null && charge.getDescription().equals(mDescription)));
            }
        }
        return equals;
    }

    // Main Item View
    @Override
    public String getActionViewSubtitle(Activity context) { return Formatter.getCurrencyFormatter(Common.getCurrencyCode(context)).format(mAmount); }
    @Override
    public String getActionViewTitle(Context context) { return mDescription; }
    @Override
    public int getActionViewStatusImageResource() { return 0; }
}
