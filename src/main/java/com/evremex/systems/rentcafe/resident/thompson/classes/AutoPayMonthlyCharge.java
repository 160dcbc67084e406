/*
 * Holds one monthly auto-pay charge entry as plain values: date and notes as text, an amount and a
 * posted flag.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;

public class AutoPayMonthlyCharge implements Serializable {
    private static final long serialVersionUID = 1L;
    private String mDate = "";
    private String mNotes = "";
    private double mAmount = 0.00;
    private boolean mIsPosted = false;

    // Getters & Setters
    public String getDate() { return mDate; }
    public void setDate(String date) { mDate = date; }
    public String getNotes() { return mNotes; }
    public void setNotes(String notes) { mNotes = notes; }
    public double getAmount() { return mAmount; }
    public void setAmount(double amount) { mAmount = amount; }
    public boolean isPosted() { return mIsPosted; }
    public void setIsPosted(boolean isPosted) { mIsPosted = isPosted; }

    // Clone
    public AutoPayMonthlyCharge clone() {
        AutoPayMonthlyCharge charge = new AutoPayMonthlyCharge();
        charge.setDate(mDate);
        charge.setNotes(mNotes);
        charge.setAmount(mAmount);
        charge.setIsPosted(mIsPosted);
        return charge;
    }
}
