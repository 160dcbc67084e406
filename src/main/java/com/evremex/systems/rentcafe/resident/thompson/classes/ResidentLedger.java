/*
 * Holds one resident ledger entry as a mutable record: id, row, type, date, an amount with
 * separate charge and payment amounts, a balance, a description, a reference and a
 * pending-activity flag. The constructor sets each field to zero, false or an empty string, and
 * the date to null. clone builds a field-by-field copy through the setters.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.Serializable;
import java.util.Calendar;

public class ResidentLedger implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private long mId;
    private int mRow;
    private String mType;
    private Calendar mDate;
    /**
     * The four money fields are stored independently; no setter derives amount, charge, payment or
     * balance from the others, so callers must keep them consistent.
     */
    private double mAmount;
    private double mChargeAmount;
    private double mPaymentAmount;
    private double mBalance;
    private String mDescription;
    private String mReference;
    private boolean mIsPendingActivity;

    public ResidentLedger() {

        mId = 0L;
        mRow = 0;
        mType = "";
        mDate = null;
        mAmount = 0D;
        mChargeAmount = 0D;
        mPaymentAmount = 0D;
        mBalance = 0D;
        mDescription = "";
        mReference = "";
        mIsPendingActivity = false;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public int getRow() {

        return mRow;
    }

    public void setRow(int row) {

        mRow = row;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public Calendar getDate() {
        return mDate;
    }

    public void setDate(Calendar date) {
        mDate = date;
    }

    public double getAmount() {
        return mAmount;
    }

    public void setAmount(double amount) {
        mAmount = amount;
    }

    public double getChargeAmount() {

        return mChargeAmount;
    }

    public void setChargeAmount(double chargeAmount) {

        mChargeAmount = chargeAmount;
    }

    public double getPaymentAmount() {

        return mPaymentAmount;
    }

    public void setPaymentAmount(double paymentAmount) {

        mPaymentAmount = paymentAmount;
    }

    public double getBalance() {
        return mBalance;
    }

    public void setBalance(double balance) {
        mBalance = balance;
    }

    public boolean isPendingActivity() {
        return mIsPendingActivity;
    }

    public void setIsPendingActivity(boolean isPendingActivity) {
        mIsPendingActivity = isPendingActivity;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getReference() {
        return mReference;
    }

    public void setReference(String reference) {
        mReference = reference;
    }

    /**
     * Object.clone is called only inside a try block that logs any exception through
     * Common.logException and carries on, so nothing is thrown from that call and the returned
     * copy is the one built below.
     */
    @Override
    public ResidentLedger clone() {

        try {
            super.clone();
        }
        catch (Exception e) {
            Common.logException(e);
        }

        // Copies all eleven fields through the setters; primitives and strings are independent
        // afterwards, but the date is the same Calendar object as the original's, so changing it
        // on one entry changes both.
        ResidentLedger ledger = new ResidentLedger();
        ledger.setId(getId());
        ledger.setRow(getRow());
        ledger.setType(getType());
        ledger.setDate(getDate());
        ledger.setAmount(getAmount());
        ledger.setChargeAmount(getChargeAmount());
        ledger.setPaymentAmount(getPaymentAmount());
        ledger.setBalance(getBalance());
        ledger.setDescription(getDescription());
        ledger.setReference(getReference());
        ledger.setIsPendingActivity(isPendingActivity());

        return ledger;
    }
}
