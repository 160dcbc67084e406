/*
 * Carries one authorized guest record: identity and name strings, permission and status flags,
 * property, unit and tenant references, contact details, a recurring schedule and a list of
 * vehicles. The vehicle list is the only owned mutable state; setVehicles and addVehicle change
 * its contents while the list object stays the same. clone copies every field through the setters,
 * equals compares most fields one by one and then the vehicles in order, and hashCode uses only
 * the guest id and code, both of which equals checks.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class AuthorizedGuest implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Compared by equals and mixed into hashCode together with mCode.
	 */
	private int    mGuestId                      = 0;
	private String mCode                         = "";
	private String mFirstName                    = "";
	private String mLastName                     = "";
	private String mFullName                     = "";
	private String mRelation                     = "";
	/**
	 * Left null by default, unlike the string fields; clone hands the copy the same array, and
	 * equals does not compare it.
	 */
	private String[] mRelationList;
	/**
	 * All five permission and status flags default to false and are each compared by equals.
	 */
	private boolean mShouldAnnounceGuest         = false;
	private boolean mIsAuthorizedForKey          = false;
	private boolean mIsAuthorizedForLockoutAssist = false;
	private boolean mHasKey                      = false;
	private boolean mIsBlocked                   = false;
	private boolean mIsInactive                  = false;
	/**
	 * Phone and email start empty and are compared by equals right after the primitive fields.
	 */
	private String mPhone                    = "";
	private String mEmail                    = "";
	private String mNotes                        = "";
	/**
	 * Property, unit and tenant identifiers are all kept as strings and each takes part in equals.
	 */
	private String mPropertyId                   = "";
	private String mPropertyCode                 = "";
	private String mUnitId                       = "";
	private String mUnitCode                     = "";
	private String mTenantId                     = "";
	private String mTenantName                   = "";
	private int    mRecurringScheduledId         = 0;
	/**
	 * Both dates default to null; clone shares the same Calendar objects with the copy, and equals
	 * does not compare them.
	 */
	private Calendar mStartDate                  = null;
	private Calendar mEndDate                    = null;
	/**
	 * The schedule starts as Daily with frequency 1, and zero or an empty string for the other
	 * parts; equals compares every schedule field.
	 */
	private RecurringType mRecurType             = RecurringType.Daily;
	private int    mFrequency                    = 1;
	private int    mOccurrence                   = 0;
	private int    mDayOfMonth                   = 0;
	private int    mWeekDayOfMonth               = 0;
	private String mWeekDay                      = "";
	/**
	 * The seven weekday flags are independent, so any combination of days can be selected at once.
	 */
	private boolean mIsMondaySelected            = false;
	private boolean mIsTuesdaySelected           = false;
	private boolean mIsWednesdaySelected         = false;
	private boolean mIsThursdaySelected          = false;
	private boolean mIsFridaySelected            = false;
	private boolean mIsSaturdaySelected          = false;
	private boolean mIsSundaySelected            = false;
	private int   mYearPattern                   = 0;
	private int   mYearDayOfMonth                = 0;
	private int   mYearWeekOfMonth               = 0;
	private String mYearDayOfWeek                = "";
	private int   mMonthOfYear                   = 0;
	private String mImage                        = "";
	/**
	 * clone does not set this flag, so a copy starts with false, and equals leaves it out.
	 */
	private boolean mDidUpdateImage              = false;

	/**
	 * Final, so the list object never changes; setVehicles replaces its contents and addVehicle
	 * appends to it.
	 */
	private final java.util.ArrayList<Vehicle> mVehicles = new java.util.ArrayList<Vehicle>();

	public static enum RecurringType
	{
		Daily, Weekly, Monthly, Yearly
	}
	
	public int getGuestId()
	{
		return mGuestId;
	}

	public void setGuestId(int pGuestId)
	{
		mGuestId = pGuestId;
	}

	public String getCode()
	{
		return mCode;
	}

	public void setCode(String pCode)
	{
		mCode = pCode;
	}

	public String getFirstName()
	{
		return mFirstName;
	}

	public void setFirstName(String pFirstName)
	{
		mFirstName = pFirstName;
	}

	public String getLastName()
	{
		return mLastName;
	}

	public void setLastName(String pLastName)
	{
		mLastName = pLastName;
	}

	public String getFullName()
	{
		return mFullName;
	}

	public void setFullName(String pFullName)
	{
		mFullName = pFullName;
	}

	public String getRelation()
	{
		return mRelation;
	}

	public void setRelation(String pRelation)
	{
		mRelation = pRelation;
	}

	public String[] getRelationList()
	{
		return mRelationList;
	}

	public void setRelationList(String[] pRelationList)
	{
		mRelationList = pRelationList;
	}

	public boolean shouldAnnounceGuest()
	{
		return mShouldAnnounceGuest;
	}

	public void setShouldAnnounceGuest(boolean pShouldAnnounceGuest)
	{
		mShouldAnnounceGuest = pShouldAnnounceGuest;
	}

	public boolean isAuthorizedForKey()
	{
		return mIsAuthorizedForKey;
	}

	public void setIsAuthorizedForKey(boolean pIsAuthorizedForKey)
	{
		mIsAuthorizedForKey = pIsAuthorizedForKey;
	}

	public boolean isAuthorizedForLockoutAssist()
	{
		return mIsAuthorizedForLockoutAssist;
	}

	public void setIsAuthorizedForLockoutAssist(boolean pIsAuthorizedForLockoutAssist)
	{
		mIsAuthorizedForLockoutAssist = pIsAuthorizedForLockoutAssist;
	}

	public boolean hasKey()
	{
		return mHasKey;
	}

	public void setHasKey(boolean pHasKey)
	{
		mHasKey = pHasKey;
	}

	public boolean isBlocked()
	{
		return mIsBlocked;
	}

	public void setIsBlocked(boolean pIsBlocked)
	{
		mIsBlocked = pIsBlocked;
	}

	public boolean isInactive()
	{
		return mIsInactive;
	}

	public void setIsInactive(boolean pIsInactive)
	{
		mIsInactive = pIsInactive;
	}

	public int getRecurringScheduledId()
	{
		return mRecurringScheduledId;
	}

	public void setRecurringScheduledId(int pRecurringScheduledId)
	{
		mRecurringScheduledId = pRecurringScheduledId;
	}

	public Calendar getStartDate()
	{
		return mStartDate;
	}

	public void setStartDate(Calendar pStartDate)
	{
		mStartDate = pStartDate;
	}

	public Calendar getEndDate()
	{
		return mEndDate;
	}

	public void setEndDate(Calendar pEndDate)
	{
		mEndDate = pEndDate;
	}

	public String getNotes()
	{
		return mNotes;
	}

	public void setNotes(String pNotes)
	{
		mNotes = pNotes;
	}

	public String getPropertyCode()
	{
		return mPropertyCode;
	}

	public void setPropertyCode(String pPropertyCode)
	{
		mPropertyCode = pPropertyCode;
	}

	public String getPropertyId()
	{
		return mPropertyId;
	}

	public void setPropertyId(String pPropertyId)
	{
		mPropertyId = pPropertyId;
	}

	public String getUnitCode()
	{
		return mUnitCode;
	}

	public void setUnitCode(String pUnitCode)
	{
		mUnitCode = pUnitCode;
	}

	public String getUnitId()
	{
		return mUnitId;
	}

	public void setUnitId(String pUnitId)
	{
		mUnitId = pUnitId;
	}

	public String getTenantId()
	{
		return mTenantId;
	}

	public void setTenantId(String pTenantId)
	{
		mTenantId = pTenantId;
	}

	public String getTenantName()
	{
		return mTenantName;
	}

	public void setTenantName(String pTenantName)
	{
		mTenantName = pTenantName;
	}

	public RecurringType getRecurType()
	{
		return mRecurType;
	}

	public void setRecurType(RecurringType pRecurType)
	{
		mRecurType = pRecurType;
	}

	public int getFrequency()
	{
		return mFrequency;
	}

	public void setFrequency(int pFrequency)
	{
		mFrequency = pFrequency;
	}

	public int getOccurrence()
	{
		return mOccurrence;
	}

	public void setOccurrence(int pOccurrence)
	{
		mOccurrence = pOccurrence;
	}

	public int getDayOfMonth()
	{
		return mDayOfMonth;
	}

	public void setDayOfMonth(int pDayOfMonth)
	{
		mDayOfMonth = pDayOfMonth;
	}

	public int getWeekDayOfMonth()
	{
		return mWeekDayOfMonth;
	}

	public void setWeekDayOfMonth(int pWeekDayOfMonth)
	{
		mWeekDayOfMonth = pWeekDayOfMonth;
	}

	public String getWeekDay()
	{
		return mWeekDay;
	}

	public void setWeekDay(String pWeekDay)
	{
		mWeekDay = pWeekDay;
	}

	public boolean isMondaySelected()
	{
		return mIsMondaySelected;
	}

	public void setMondaySelected(boolean pIsMondaySelected)
	{
		mIsMondaySelected = pIsMondaySelected;
	}

	public boolean isTuesdaySelected()
	{
		return mIsTuesdaySelected;
	}

	public void setTuesdaySelected(boolean pIsTuesdaySelected)
	{
		mIsTuesdaySelected = pIsTuesdaySelected;
	}

	public boolean isWednesdaySelected()
	{
		return mIsWednesdaySelected;
	}

	public void setWednesdaySelected(boolean pIsWednesdaySelected)
	{
		mIsWednesdaySelected = pIsWednesdaySelected;
	}

	public boolean isThursdaySelected()
	{
		return mIsThursdaySelected;
	}

	public void setThursdaySelected(boolean pIsThursdaySelected)
	{
		mIsThursdaySelected = pIsThursdaySelected;
	}

	public boolean isFridaySelected()
	{
		return mIsFridaySelected;
	}

	public void setFridaySelected(boolean pIsFridaySelected)
	{
		mIsFridaySelected = pIsFridaySelected;
	}

	public boolean isSaturdaySelected()
	{
		return mIsSaturdaySelected;
	}

	public void setSaturdaySelected(boolean pIsSaturdaySelected)
	{
		mIsSaturdaySelected = pIsSaturdaySelected;
	}

	public boolean isSundaySelected()
	{
		return mIsSundaySelected;
	}

	public void setSundaySelected(boolean pIsSundaySelected)
	{
		mIsSundaySelected = pIsSundaySelected;
	}

	public int getYearPattern()
	{
		return mYearPattern;
	}

	public void setYearPattern(int pYearPattern)
	{
		mYearPattern = pYearPattern;
	}

	public int getYearDayOfMonth()
	{
		return mYearDayOfMonth;
	}

	public void setYearDayOfMonth(int pYearDayOfMonth)
	{
		mYearDayOfMonth = pYearDayOfMonth;
	}

	public int getYearWeekOfMonth()
	{
		return mYearWeekOfMonth;
	}

	public void setYearWeekOfMonth(int pYearWeekOfMonth)
	{
		mYearWeekOfMonth = pYearWeekOfMonth;
	}

	public String getYearDayOfWeek()
	{
		return mYearDayOfWeek;
	}

	public void setYearDayOfWeek(String pYearDayOfWeek)
	{
		mYearDayOfWeek = pYearDayOfWeek;
	}

	public int getMonthOfYear()
	{
		return mMonthOfYear;
	}

	public void setMonthOfYear(int pMonthOfYear)
	{
		mMonthOfYear = pMonthOfYear;
	}

	public String getImage()
	{
		return mImage;
	}

	public void setImage(String pImage)
	{
		mImage = pImage;
	}

	public boolean didUpdateImage()
	{
		return mDidUpdateImage;
	}

	public void setDidUpdateImage(boolean pDidUpdateImage)
	{
		mDidUpdateImage = pDidUpdateImage;
	}

	/**
	 * Returns the internal list itself, so a caller that edits it changes this guest and what
	 * equals sees.
	 */
	public java.util.ArrayList<Vehicle> getVehicles()
	{
		return mVehicles;
	}

	/**
	 * Clears first, then copies, so a null or empty argument leaves no vehicles; the Vehicle
	 * objects are shared, not copied, and passing this guest's own list leaves it empty because
	 * the clear runs before the copy.
	 */
	public void setVehicles(java.util.ArrayList<Vehicle> pVehicles)
	{
		mVehicles.clear();

		if (pVehicles != null && pVehicles.size() > 0)
		{
			mVehicles.addAll(pVehicles);
		}
	}

	public void addVehicle(Vehicle pVehicle)
	{
		// Null is skipped, so this method never adds a null entry.
		if (pVehicle != null)
		{
			mVehicles.add(pVehicle);
		}
	}

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String pPhone) {
        mPhone = pPhone;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String pEmail) {
        mEmail = pEmail;
    }

	@Override
	public AuthorizedGuest clone()
	{
		// Strings and the enum are immutable, so sharing them is harmless, but the relation array
		// and both Calendars are shared with the original; setVehicles gives the copy its own list
		// holding the same Vehicle objects.
		AuthorizedGuest authorizedGuest = new AuthorizedGuest();

		authorizedGuest.setGuestId(this.mGuestId);
		authorizedGuest.setCode(this.mCode);
		authorizedGuest.setFirstName(this.mFirstName);
		authorizedGuest.setLastName(this.mLastName);
		authorizedGuest.setFullName(this.mFullName);
		authorizedGuest.setRelation(this.mRelation);
		authorizedGuest.setRelationList(this.mRelationList);
		authorizedGuest.setShouldAnnounceGuest(this.mShouldAnnounceGuest);
		authorizedGuest.setIsAuthorizedForKey(this.mIsAuthorizedForKey);
		authorizedGuest.setIsAuthorizedForLockoutAssist(this.mIsAuthorizedForLockoutAssist);
		authorizedGuest.setHasKey(this.mHasKey);
		authorizedGuest.setIsBlocked(this.mIsBlocked);
		authorizedGuest.setIsInactive(this.mIsInactive);
		authorizedGuest.setRecurringScheduledId(this.mRecurringScheduledId);
		authorizedGuest.setStartDate(this.mStartDate);
		authorizedGuest.setEndDate(this.mEndDate);
		authorizedGuest.setNotes(this.mNotes);
		authorizedGuest.setPropertyCode(this.mPropertyCode);
		authorizedGuest.setPropertyId(this.mPropertyId);
		authorizedGuest.setUnitCode(this.mUnitCode);
		authorizedGuest.setUnitId(this.mUnitId);
		authorizedGuest.setTenantId(this.mTenantId);
		authorizedGuest.setTenantName(this.mTenantName);
		authorizedGuest.setRecurType(this.mRecurType);
		authorizedGuest.setFrequency(this.mFrequency);
		authorizedGuest.setOccurrence(this.mOccurrence);
		authorizedGuest.setDayOfMonth(this.mDayOfMonth);
		authorizedGuest.setWeekDayOfMonth(this.mWeekDayOfMonth);
		authorizedGuest.setWeekDay(this.mWeekDay);
		authorizedGuest.setMondaySelected(this.mIsMondaySelected);
		authorizedGuest.setTuesdaySelected(this.mIsTuesdaySelected);
		authorizedGuest.setWednesdaySelected(this.mIsWednesdaySelected);
		authorizedGuest.setThursdaySelected(this.mIsThursdaySelected);
		authorizedGuest.setFridaySelected(this.mIsFridaySelected);
		authorizedGuest.setSaturdaySelected(this.mIsSaturdaySelected);
		authorizedGuest.setSundaySelected(this.mIsSundaySelected);
		authorizedGuest.setYearPattern(this.mYearPattern);
		authorizedGuest.setYearDayOfMonth(this.mYearDayOfMonth);
		authorizedGuest.setYearWeekOfMonth(this.mYearWeekOfMonth);
		authorizedGuest.setYearDayOfWeek(this.mYearDayOfWeek);
		authorizedGuest.setMonthOfYear(this.mMonthOfYear);
		authorizedGuest.setImage(this.mImage);
		authorizedGuest.setVehicles(this.mVehicles);
        // Email and phone are set last; the setters are independent, so their order does not
        // matter.
        authorizedGuest.setEmail(mEmail);
        authorizedGuest.setPhone(mPhone);

        return authorizedGuest;
	}

	@Override
	public boolean equals(Object object)
	{
		boolean areEqual = true;

		// The do-while(false) block lets each failed check break straight to the single return,
		// with areEqual already set to false.
		do
		{
			// The same instance is equal to itself without any field checks.
			if (this == object)
			{
				break;
			}

			// A null argument fails instanceof, so equals(null) returns false.
			if (!(object instanceof AuthorizedGuest))
			{
				areEqual = false;
				break;
			}

			AuthorizedGuest guest = (AuthorizedGuest) object;

			// Primitive fields and the enum are compared with !=, which is exact for enum
			// constants; checking the vehicle list sizes here also keeps the later index loop in
			// range for both lists.
			if (guest.getGuestId() != this.mGuestId
					|| guest.shouldAnnounceGuest() != this.mShouldAnnounceGuest
					|| guest.isAuthorizedForKey() != this.mIsAuthorizedForKey
					|| guest.isAuthorizedForLockoutAssist() != this.mIsAuthorizedForLockoutAssist
					|| guest.hasKey() != this.mHasKey || guest.isBlocked() != this.mIsBlocked
					|| guest.isInactive() != this.mIsInactive
					|| guest.getRecurringScheduledId() != this.mRecurringScheduledId
					|| guest.getRecurType() != this.mRecurType
					|| guest.getFrequency() != this.mFrequency
					|| guest.getOccurrence() != this.mOccurrence
					|| guest.getDayOfMonth() != this.mDayOfMonth
					|| guest.getWeekDayOfMonth() != this.mWeekDayOfMonth
					|| guest.isMondaySelected() != this.mIsMondaySelected
					|| guest.isTuesdaySelected() != this.mIsTuesdaySelected
					|| guest.isWednesdaySelected() != this.mIsWednesdaySelected
					|| guest.isThursdaySelected() != this.mIsThursdaySelected
					|| guest.isFridaySelected() != this.mIsFridaySelected
					|| guest.isSaturdaySelected() != this.mIsSaturdaySelected
					|| guest.isSundaySelected() != this.mIsSundaySelected
					|| guest.getYearPattern() != this.mYearPattern
					|| guest.getYearDayOfMonth() != this.mYearDayOfMonth
					|| guest.getYearWeekOfMonth() != this.mYearWeekOfMonth
					|| guest.getMonthOfYear() != this.mMonthOfYear
					|| guest.getVehicles().size() != this.mVehicles.size())
			{
				areEqual = false;
				break;
			}

			// Every string check follows one pattern: when both values are null it passes, and
			// otherwise it fails if the other's value is null or differs; for example, other null
			// against this "" fails, while "" against "" passes.
			if ((guest.getEmail() != null || this.mEmail != null)
                    && (guest.getEmail() == null || !guest.getEmail().equals(this.mEmail))) {
				areEqual = false;
				break;
			}

			if ((guest.getPhone() != null || this.mPhone != null)
                    && (guest.getPhone() == null || !guest.getPhone().equals(this.mPhone))) {
				areEqual = false;
                break;
            }

			if ((guest.getCode() != null || this.mCode != null)
					&& (guest.getCode() == null || !guest.getCode().equals(this.mCode)))
			{
				areEqual = false;
				break;
			}

			if ((guest.getFirstName() != null || this.mFirstName != null)
					&& (guest.getFirstName() == null || !guest.getFirstName().equals(this.mFirstName)))
			{
				areEqual = false;
				break;
			}

			if ((guest.getLastName() != null || this.mLastName != null)
					&& (guest.getLastName() == null || !guest.getLastName().equals(this.mLastName)))
			{
				areEqual = false;
				break;
			}

			if ((guest.getFullName() != null || this.mFullName != null)
					&& (guest.getFullName() == null || !guest.getFullName().equals(this.mFullName)))
			{
				areEqual = false;
				break;
			}

			if ((guest.getRelation() != null || this.mRelation != null)
					&& (guest.getRelation() == null || !guest.getRelation().equals(this.mRelation)))
			{
				areEqual = false;
				break;
			}

			if ((guest.getNotes() != null || this.mNotes != null)
					&& (guest.getNotes() == null || !guest.getNotes().equals(this.mNotes)))
			{
				areEqual = false;
				break;
			}

			if ((guest.getPropertyCode() != null || this.mPropertyCode != null)
					&& (guest.getPropertyCode() == null
							|| !guest.getPropertyCode().equals(this.mPropertyCode)))
			{
				areEqual = false;
				break;
			}

			if ((guest.getPropertyId() != null || this.mPropertyId != null)
					&& (guest.getPropertyId() == null || !guest.getPropertyId().equals(this.mPropertyId)))
			{
				areEqual = false;
				break;
			}

			if ((guest.getUnitCode() != null || this.mUnitCode != null)
					&& (guest.getUnitCode() == null || !guest.getUnitCode().equals(this.mUnitCode)))
			{
				areEqual = false;
				break;
			}

			if ((guest.getUnitId() != null || this.mUnitId != null)
					&& (guest.getUnitId() == null || !guest.getUnitId().equals(this.mUnitId)))
			{
				areEqual = false;
				break;
			}

			if ((guest.getTenantId() != null || this.mTenantId != null)
					&& (guest.getTenantId() == null || !guest.getTenantId().equals(this.mTenantId)))
			{
				areEqual = false;
				break;
			}

			if ((guest.getTenantName() != null || this.mTenantName != null)
					&& (guest.getTenantName() == null || !guest.getTenantName().equals(this.mTenantName)))
			{
				areEqual = false;
				break;
			}

			if ((guest.getWeekDay() != null || this.mWeekDay != null)
					&& (guest.getWeekDay() == null || !guest.getWeekDay().equals(this.mWeekDay)))
			{
				areEqual = false;
				break;
			}

			if ((guest.getYearDayOfWeek() != null || this.mYearDayOfWeek != null)
					&& (guest.getYearDayOfWeek() == null
							|| !guest.getYearDayOfWeek().equals(this.mYearDayOfWeek)))
			{
				areEqual = false;
				break;
			}

			if ((guest.getImage() != null || this.mImage != null)
					&& (guest.getImage() == null || !guest.getImage().equals(this.mImage)))
			{
				areEqual = false;
				break;
			}

			// Vehicles are compared in order through Vehicle.equals, so the same vehicles in a
			// different order make the guests unequal; this break leaves only the for loop, after
			// which the while(false) ends anyway.
			for (int i = 0; i < mVehicles.size(); i++)
			{
				if (!mVehicles.get(i).equals(guest.getVehicles().get(i)))
				{
					areEqual = false;
					break;
				}
			}
		}
		while (false);

		return areEqual;
	}

	/**
	 * Built only from values that equals compares, so equal guests give the same hash code.
	 */
	@Override
	public int hashCode()
	{
		// With guest id 5 and the default empty code, whose hash is 0, the result is 31 times 5,
		// which is 155; a large id simply wraps on int overflow.
		return 31 * mGuestId + (mCode == null ? 0 : mCode.hashCode());
	}
}
