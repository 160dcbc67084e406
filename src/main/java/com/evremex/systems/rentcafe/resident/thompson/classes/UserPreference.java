/*
 * Holds the user's preferred payment account, as an id and a description, and a date stored as
 * WoRatingLastShownDate. The id starts at zero, the description empty and the date null, and clone
 * copies all three into a new instance.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.util.Calendar;

public class UserPreference {

    public UserPreference() {

    }

    private long mPreferredPaymentAccountHmy = 0;

    public long getPreferredPaymentAccountHmy() {
        return mPreferredPaymentAccountHmy;
    }

    public void setPreferredPaymentAccountHmy(long value) {
        mPreferredPaymentAccountHmy = value;
    }

    private String mPreferredPaymentAccountDescription = "";

    public String getPreferredPaymentAccountDescription() {
        return mPreferredPaymentAccountDescription;
    }

    public void setPreferredPaymentAccountDescription(String value) {
        mPreferredPaymentAccountDescription = value;
    }

    /**
     * Null until set.
     */
    private Calendar mWoRatingLastShownDate = null;

    public Calendar getWoRatingLastShownDate() {
        return mWoRatingLastShownDate;
    }

    public void setWoRatingLastShownDate(Calendar value) {
        mWoRatingLastShownDate = value;
    }

    /**
     * The Calendar is shared, not copied, so changing it through either object changes both.
     */
    public UserPreference clone() {
        UserPreference clone = new UserPreference();
        clone.setPreferredPaymentAccountHmy(this.mPreferredPaymentAccountHmy);
        clone.setPreferredPaymentAccountDescription(this.mPreferredPaymentAccountDescription);
        clone.setWoRatingLastShownDate(this.mWoRatingLastShownDate);
        return clone;
    }

}
