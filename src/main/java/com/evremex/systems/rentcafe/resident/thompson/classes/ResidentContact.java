/*
 * Represents a contact person with an id, name, translated name, email, title and phone number,
 * and also serves as an IconActionDropDownItem whose title, subtitle and status icon come from
 * these fields. clone copies the fields declared here. equals compares all of them except the
 * translated name.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import android.app.Activity;
import android.content.Context;

import com.evremex.systems.rentcafe.resident.thompson.R;

import java.io.Serializable;

public class ResidentContact extends IconActionDropDownItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private long mContactId = 0L;
    private String mName = "";
    private String mNameTranslated = "";
    private String mEmail = "";
    private String mTitle = "";
    private String mPhoneNumber = "";

    public long getContactId() {
        return mContactId;
    }

    public void setContactId(long contactId) {
        mContactId = contactId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getNameTranslated() {
        return mNameTranslated;
    }

    public void setNameTranslated(String name) {
        mNameTranslated = name;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Overrides the inherited setTitle to store the value in this class's own mTitle, which
     * getTitle, equals and the dropdown subtitle all read.
     */
    @Override
    public void setTitle(String title) {
        mTitle = title;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String phone) {
        mPhoneNumber = phone;
    }

    /**
     * Copies only the six fields declared in this class through their setters; all are strings or
     * a long, so the copy shares nothing mutable with the original.
     */
    @Override
    public ResidentContact clone() {

        ResidentContact contact = new ResidentContact();

        contact.setContactId(getContactId());
        contact.setEmail(getEmail());
        contact.setTitle(getTitle());
        contact.setName(getName());
        contact.setNameTranslated(getNameTranslated());
        contact.setPhoneNumber(getPhoneNumber());

        return contact;
    }

    /**
     * Compares the contact id first, then name, email, title and phone with a null-aware pattern
     * in which two nulls count as equal. The translated name is not compared, so two contacts that
     * differ only there are equal.
     */
    @Override
    public boolean equals(Object obj) {

        boolean returnVal = true;

        if (this == obj) {

            returnVal = true;
        }
        else if (obj instanceof ResidentContact == false) {

            returnVal = false;
        }
        else {

            ResidentContact contact = (ResidentContact) obj;

            if (contact.getContactId() != getContactId()) {
                returnVal = false;
            }
            else if ((contact.getName() == null && getName() != null) ||
                     (contact.getName() != null && !contact.getName().equals(getName()))) {
                returnVal = false;
            }
            else if ((contact.getEmail() == null && getEmail() != null) ||
                     (contact.getEmail() != null && !contact.getEmail().equals(getEmail()))) {
                returnVal = false;
            }
            else if ((contact.getTitle() == null && getTitle() != null) ||
                     (contact.getTitle() != null && !contact.getTitle().equals(getTitle()))) {
                returnVal = false;
            }
            else if ((contact.getPhoneNumber() == null && getPhoneNumber() != null) ||
                     (contact.getPhoneNumber() != null && !contact.getPhoneNumber().equals(getPhoneNumber()))) {
                returnVal = false;
            }
        }

        return returnVal;
    }

    // region IconActionDropDownItem members
    @Override
    public String getActionViewTitle(Context context) {

        // The dropdown title uses the translated name rather than mName, so a contact that only
        // had setName called shows the empty default title.
        return mNameTranslated;
    }

    @Override
    public String getActionViewSubtitle(Activity activity) {

        return mTitle;
    }

    @Override
    public int getActionViewStatusImageResource() {

        // Picks the icon from the phone field alone: a null or empty phone number such as "" gives
        // the email icon, and any non-empty value gives the phone-call icon whatever the email
        // holds.
        return mPhoneNumber != null && mPhoneNumber.length() > 0 ? R.drawable.ic_phone_call : R.drawable.ic_email;
    }

    // endregion IconActionDropDownItem members
}
