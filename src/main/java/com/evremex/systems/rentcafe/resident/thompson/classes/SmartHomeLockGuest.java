/*
 * Represents a guest with access to a smart lock: contact details, a type, an access window, an
 * access flag, and an access id, action and status. clone builds a field-by-field copy, and equals
 * compares two guests field by field.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.Serializable;
import java.util.Calendar;

public class SmartHomeLockGuest implements Serializable {
	
	private int mGuestId = 0;
	private String mUserId = "";
	private String mName = "";
	/**
	 * Unlike the other fields, the type has no initializer and is null until setType runs; equals
	 * compares it with ==, which works for enum constants and treats two nulls as equal.
	 */
	private Common.SmartHomeLockGuestType mType;
	private String mEmail = "";
	private String mPhone = "";
	private Calendar mStartDate = null;
	private Calendar mEndDate = null;
	private boolean mHasAccess = false;
	
	private String mAccessId = "";
	private String mAction = "";
	private String mStatus = "";
	
	private boolean mIsInactive = false;
	
	public void setGuestId(int value) { mGuestId = value; }
	public int getGuestId() { return mGuestId; }
	
	public void setUserId(String value) { mUserId = value; }
	public String getUserId() { return mUserId; }
	
	public void setName(String value) { mName = value; }
	/**
	 * Returns "" in place of a null name, though the field itself still holds null after
	 * setName(null).
	 */
	public String getName() {
		return (mName == null ? "" : mName);
	}
	
	public void setType(Common.SmartHomeLockGuestType value) { mType = value; }
	public Common.SmartHomeLockGuestType getType() { return mType; }
	
	public void setEmail(String value) { mEmail = value; }
	public String getEmail() { return mEmail; }
	
	public void setPhone(String value) { mPhone = value; }
	public String getPhone() { return mPhone; }
	
	public void setStartDate(Calendar value) { mStartDate = value; }
	public Calendar getStartDate() { return mStartDate; }
	
	public void setEndDate(Calendar value) { mEndDate = value; }
	public Calendar getEndDate() { return mEndDate; }
	
	public void setHasAccess(boolean value) { mHasAccess = value; }
	public boolean hasAccess() { return mHasAccess; }
	
	public void setAccessId(String value) { mAccessId = value; }
	public String getAccessId() { return mAccessId; }
	
	public void setAction(String value) { mAction = value; }
	public String getAction() { return mAction; }
	
	public void setStatus(String value) { mStatus = value; }
	public String getStatus() { return mStatus; }
	
	public void setIsInactive(boolean value) { mIsInactive = value; }
	public boolean isInactive() { return mIsInactive; }
	
	/**
	 * Copies every field through the setters. The Calendar dates are passed by reference, so the
	 * copy and the original share the same Calendar instances, and changing a date in place shows
	 * in both. This is a public method of its own, not a call to Object.clone.
	 */
	public SmartHomeLockGuest clone() {
		SmartHomeLockGuest newGuest = new SmartHomeLockGuest();
		newGuest.setGuestId(mGuestId);
		newGuest.setUserId(mUserId);
		newGuest.setName(mName);
		newGuest.setType(mType);
		newGuest.setEmail(mEmail);
		newGuest.setPhone(mPhone);
		newGuest.setStartDate(mStartDate);
		newGuest.setEndDate(mEndDate);
		newGuest.setHasAccess(mHasAccess);
		newGuest.setAccessId(mAccessId);
		newGuest.setAction(mAction);
		newGuest.setStatus(mStatus);
		newGuest.setIsInactive(mIsInactive);
		return newGuest;
	}
	
	/**
	 * Takes a SmartHomeLockGuest, so calls through an Object reference use the inherited identity
	 * test instead. Id, type and inactive flag must match first. Each nullable field then matches
	 * only when both sides are null or this side is non-null and equals the other: "a" against
	 * null fails, null against null passes. Access id, action and status are checked only once the
	 * access flags match; differing flags leave the result false.
	 */
	public boolean equals(SmartHomeLockGuest g) {
		boolean equal = false;
		try {
			if (mGuestId == g.getGuestId() && mType == g.getType() && mIsInactive == g.isInactive()) {
				
				if (!(mUserId == null && g.getUserId() == null) && !(mUserId != null && mUserId.equals(g.getUserId()))) {
					return false;
				}
				
				// getName() turns a null name into "", so the raw fields are compared here.
				// Two guests that both have null names compare as equal.
				if (!(mName == null && g.mName == null) && !(mName != null && mName.equals(g.mName))) {
					return false;
				}
				
				if (!(mEmail == null && g.getEmail() == null) && !(mEmail != null && mEmail.equals(g.getEmail()))) {
					return false;
				}
				
				if (!(mPhone == null && g.getPhone() == null) && !(mPhone != null && mPhone.equals(g.getPhone()))) {
					return false;
				}

				if (!(mStartDate == null && g.getStartDate() == null) && !(mStartDate != null && mStartDate.equals(g.getStartDate()))) {
					return false;
				}
				
				if (!(mEndDate == null && g.getEndDate() == null) && !(mEndDate != null && mEndDate.equals(g.getEndDate()))) {
					return false;
				}
				
				if (mHasAccess == g.hasAccess()) {
					
					if (!(mAccessId == null && g.getAccessId() == null) && !(mAccessId != null && mAccessId.equals(g.getAccessId()))) {
						return false;
					}
					
					if (!(mAction == null && g.getAction() == null) && !(mAction != null && mAction.equals(g.getAction()))) {
						return false;
					}
					
					if (!(mStatus == null && g.getStatus() == null) && !(mStatus != null && mStatus.equals(g.getStatus()))) {
						return false;
					}
					
					equal = true;
				}
			}
		} catch (Exception e) {
			// A null argument throws on g.getGuestId() and lands here, so the method prints the
			// trace and returns false.
			e.printStackTrace();
		}
		return equal;
	}
}
