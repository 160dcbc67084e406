/*
 * Holds one charge tied to a reservation as a plain mutable record: numeric ids, a charge code and
 * description, an amount with two separate tax values, deposit and deposit-held flags, a duration,
 * charge and paid dates, a transaction id and a control number. Every setter stores its value as
 * given and every getter returns it unchanged, with no validation and no derived values. clone
 * copies all fifteen fields into a new instance through those same setters.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;
import java.util.Calendar;

public class ReservationCharge implements Serializable {

    /**
     * Explicit serial version, so Java serialization does not compute one from the class shape; it
     * should change only when the stored field layout becomes incompatible.
     */
    private static final long serialVersionUID = 1L;

    private int mReservationId = 0;
    private int mPricingId = 0;
    private int mChargeId = 0;
    private String mChargeCode = "";
    private String mChargeDescription = "";
    /**
     * Amount and the two tax values are separate doubles and nothing here sums them, so any total
     * is left to the caller.
     */
    private double mAmount = 0D;
    private double mTax1 = 0D;
    private double mTax2 = 0D;
    private boolean mIsDeposit = false;
    private boolean mIsDepositHeld = false;
    private double mDuration = 0D;
    /**
     * Both dates start as null, so callers must check for null before formatting or comparing
     * them; every other field starts at zero, false or an empty string.
     */
    private Calendar mChargeDate = null;
    private Calendar mPaidDate = null;
    private long mTransactionId = 0L;
    private String mControlNumber = "";

    public int getReservationId() {
        return mReservationId;
    }

    public void setReservationId(int reservationId) {
        mReservationId = reservationId;
    }

    public int getPricingId() {
        return mPricingId;
    }

    public void setPricingId(int pricingId) {
        mPricingId = pricingId;
    }

    public int getChargeId() {
        return mChargeId;
    }

    public void setChargeId(int chargeId) {
        mChargeId = chargeId;
    }

    public String getChargeCode() {
        return mChargeCode;
    }

    public void setChargeCode(String chargeCode) {
        mChargeCode = chargeCode;
    }

    public String getChargeDescription() {
        return mChargeDescription;
    }

    public void setChargeDescription(String chargeDescription) {
        mChargeDescription = chargeDescription;
    }

    public double getAmount() {
        return mAmount;
    }

    public void setAmount(double amount) {
        mAmount = amount;
    }

    public double getTax1() {
        return mTax1;
    }

    public void setTax1(double tax1) {
        mTax1 = tax1;
    }

    public double getTax2() {
        return mTax2;
    }

    public void setTax2(double tax2) {
        mTax2 = tax2;
    }

    public boolean isDeposit() {
        return mIsDeposit;
    }

    public void setIsDeposit(boolean isDeposit) {
        mIsDeposit = isDeposit;
    }

    public boolean isDepositHeld() {
        return mIsDepositHeld;
    }

    public void setIsDepositHeld(boolean isDepositHeld) {
        mIsDepositHeld = isDepositHeld;
    }

    public double getDuration() {
        return mDuration;
    }

    public void setDuration(double duration) {
        mDuration = duration;
    }

    public Calendar getChargeDate() {
        return mChargeDate;
    }

    public void setChargeDate(Calendar chargeDate) {
        mChargeDate = chargeDate;
    }

    public Calendar getPaidDate() {
        return mPaidDate;
    }

    public void setPaidDate(Calendar paidDate) {
        mPaidDate = paidDate;
    }

    public long getTransactionId() {
        return mTransactionId;
    }

    public void setTransactionId(long transactionId) {
        mTransactionId = transactionId;
    }

    public String getControlNumber() {
        return mControlNumber;
    }

    public void setControlNumber(String controlNumber) {
        mControlNumber = controlNumber;
    }

    /**
     * Builds the copy with the no-arg constructor and setters rather than Object.clone, so it
     * needs no Cloneable and cannot throw CloneNotSupportedException. Numbers, flags and strings
     * are independent afterwards, but the charge and paid dates are the same Calendar objects as
     * in the original, so calling set or add on one copy's date also changes the other's.
     */
    @Override
    public ReservationCharge clone() {

        ReservationCharge charge = new ReservationCharge();

        charge.setReservationId(getReservationId());
        charge.setPricingId(getPricingId());
        charge.setChargeId(getChargeId());
        charge.setChargeCode(getChargeCode());
        charge.setChargeDescription(getChargeDescription());
        charge.setAmount(getAmount());
        charge.setTax1(getTax1());
        charge.setTax2(getTax2());
        charge.setIsDeposit(isDeposit());
        charge.setIsDepositHeld(isDepositHeld());
        charge.setDuration(getDuration());
        charge.setChargeDate(getChargeDate());
        charge.setPaidDate(getPaidDate());
        charge.setTransactionId(getTransactionId());
        charge.setControlNumber(getControlNumber());

        return charge;
    }
}
