/*
 * Holds one outstanding charge and the user's choice to pay it, and presents it as a drop-down
 * item through three overridden IconActionDropDownItem methods. Total, paid and unpaid amounts are
 * stored independently; nothing here derives one from the others. Selection and amount to pay are
 * separate fields, so marking a charge selected does not set an amount. The notes become the item
 * title, and the unpaid amount, formatted in the currency from Common.getCurrencyCode, becomes the
 * subtitle.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import android.app.Activity;
import android.content.Context;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.Serializable;
import java.util.Calendar;

public class UnpaidCharge extends IconActionDropDownItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public UnpaidCharge() {

    }

    private long mChargeId = 0;

    public long getChargeId() {
        return mChargeId;
    }

    public void setChargeId(long value) {
        mChargeId = value;
    }

    /**
     * Null until set.
     */
    private Calendar mDate = null;

    public Calendar getDate() {
        return mDate;
    }

    public void setDate(Calendar value) {
        mDate = value;
    }

    private String mNotes = "";

    public String getNotes() {
        return mNotes;
    }

    public void setNotes(String value) {
        mNotes = value;
    }

    private double mTotalAmount = 0;

    public double getTotalAmount() {
        return mTotalAmount;
    }

    public void setTotalAmount(double value) {
        mTotalAmount = value;
    }

    private double mPaidAmount = 0;

    public double getPaidAmount() {
        return mPaidAmount;
    }

    public void setPaidAmount(double value) {
        mPaidAmount = value;
    }

    private double mUnpaidAmount = 0;

    public double getUnpaidAmount() {
        return mUnpaidAmount;
    }

    public void setUnpaidAmount(double value) {
        mUnpaidAmount = value;
    }

    private boolean mSelectedToPay = false;

    public boolean isSelectedToPay() {
        return mSelectedToPay;
    }

    public void setSelectedToPay(boolean value) {
        mSelectedToPay = value;
    }

    /**
     * Kept apart from mUnpaidAmount; no bound against it is applied here.
     */
    private double mAmountToPay = 0;

    public double getAmountToPay() {
        return mAmountToPay;
    }

    public void setAmountToPay(double value) {
        mAmountToPay = value;
    }

    private String mTypeId = "";

    public String getTypeId() {
        return mTypeId;
    }

    public void setTypeId(String value) {
        mTypeId = value;
    }

    private long mSequence = 0;

    public long getSequence() {
        return mSequence;
    }

    public void setSequence(long value) {
        mSequence = value;
    }

    private long mCamChargeId = 0;

    public long getCamChargeId() {
        return mCamChargeId;
    }

    public void setCamChargeId(long value) {
        mCamChargeId = value;
    }

    private String mCashAccountId = "";

    public String getCashAccountId() {
        return mCashAccountId;
    }

    public void setCashAccountId(String value) {
        mCashAccountId = value;
    }

    private long mOregonChargeSequenceWeight = 0;

    public long getOregonChargeSequenceWeight() {
        return mOregonChargeSequenceWeight;
    }

    public void setOregonChargeSequenceWeight(long value) {
        mOregonChargeSequenceWeight = value;
    }

    @Override
    public String getActionViewTitle(Context context) {
        return mNotes;
    }

    @Override
    public String getActionViewSubtitle(Activity activity) {
        if (activity != null) {
            // Formats the unpaid amount, not the amount to pay, using the currency code looked up
            // from the activity.
            return Formatter.getCurrencyFormatter(Common.getCurrencyCode(activity)).format(mUnpaidAmount);
        }
        // Without an activity no currency can be looked up, so the subtitle is empty.
        return "";
    }

    @Override
    public int getActionViewStatusImageResource() {
        // Zero is never a valid Android resource id, so this item supplies no status image.
        return 0;
    }

}
