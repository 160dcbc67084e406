/*
 * Serializable record of an invitation to an event, holding ids, name, description, location,
 * start and end calendars, a response flag and guest counts. Fields start at zero, empty strings,
 * false or null, and change only through plain setters that store what they are given without
 * checks. clone makes a new object with the same values; the Calendar fields end up as the same
 * instances, so changing a date in place on the copy also changes it on the original.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;
import java.util.Calendar;

public class RSVP implements Serializable {
	private static final long serialVersionUID = 1L;
	private long mInvitationId=0;
	private long mEventId=0;
	private String mName="";
	private String mDescription="";
	private String mLocation="";
	/**
	 * Both dates stay null until set, so callers reading them must handle null.
	 */
	private Calendar mStartDate=null;
	private Calendar mEndDate=null;
	private boolean mHasRSVP=false;
	private int mMaxGuest=0;
	private int mNumOfGuest=0;
	
	public long getInvitationId() {
		return mInvitationId;
	}
	public void setInvitationId(long invitationId) {
		mInvitationId = invitationId;
	}
	public long getEventId() {
		return mEventId;
	}
	public void setEventId(long eventId) {
		mEventId = eventId;
	}
	public String getName() {
		return mName;
	}
	public void setName(String name) {
		mName = name;
	}
	public String getDescription() {
		return mDescription;
	}
	public void setDescription(String description) {
		mDescription = description;
	}
	public String getLocation() {
		return mLocation;
	}
	public void setLocation(String location) {
		mLocation = location;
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
	public boolean hasRSVP() {
		return mHasRSVP;
	}
	public void setHasRSVP(boolean hasRSVP) {
		mHasRSVP = hasRSVP;
	}
	public int getMaxGuest() {
		return mMaxGuest;
	}
	public void setMaxGuest(int maxGuest) {
		mMaxGuest = maxGuest;
	}
	public int getNumOfGuest() {
		return mNumOfGuest;
	}
	public void setNumOfGuest(int numOfGuest) {
		mNumOfGuest = numOfGuest;
	}
	@Override
	public RSVP clone()
	{
		// Strings are immutable, so sharing them is harmless, but the two Calendar references
		// below are passed on as they are rather than duplicated.
		RSVP aRSVP=new RSVP();
		aRSVP.setInvitationId(mInvitationId);
		aRSVP.setEventId(mEventId);
		aRSVP.setName(mName);
		aRSVP.setDescription(mDescription);
		aRSVP.setLocation(mLocation);
		aRSVP.setStartDate(mStartDate);
		aRSVP.setEndDate(mEndDate);
		aRSVP.setHasRSVP(mHasRSVP);
		aRSVP.setMaxGuest(mMaxGuest);
		aRSVP.setNumOfGuest(mNumOfGuest);
		return aRSVP;
	}
}
