/*
 * Holds the details of a pending AutoPay setup as a plain mutable bean: an account string,
 * optional start and end Calendar values, an amount, a maximum amount, a percentage, a pay-on day
 * and a description. It has no logic of its own: callers fill it through the setters, read it back
 * through the getters, and can pass it through Java serialization.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Contains information about pending AutoPay setup details.
 */
public class AutoPayPendingSetup implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mAccount = "";
    /**
     * Both dates start as null while the strings start empty, so readers must null-check the
     * Calendar getters, and the String getters only if a setter stored null.
     */
    private Calendar mStartDate = null;
    private Calendar mEndDate = null;
    private double mAmount = 0.00;
    private double mMaxAmount = 0.00;
    private double mPercentage = 0.00;
    private int mPayOnDay = 0;
    private String mDescription = "";

    public AutoPayPendingSetup ()
    {

    }

    public String getAccount() {
        return mAccount;
    }

    public void setAccount(String account) {
        mAccount = account;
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

    public double getAmount() {
        return mAmount;
    }

    public void setAmount(double amount) {
        mAmount = amount;
    }

    public double getMaxAmount() {
        return mMaxAmount;
    }

    public void setMaxAmount(double maxAmount) {
        mMaxAmount = maxAmount;
    }

    public double getPercentage() {
        return mPercentage;
    }

    public void setPercentage(double percentage) {
        mPercentage = percentage;
    }

    public int getPayOnDay() {
        return mPayOnDay;
    }

    public void setPayOnDay(int payOnDay) {
        mPayOnDay = payOnDay;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }
}
