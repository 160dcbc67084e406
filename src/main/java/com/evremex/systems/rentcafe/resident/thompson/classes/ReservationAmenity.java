/*
 * Holds an amenity's settings as serializable properties: id, code and name, a list of allowed
 * durations, instructions, daily info and start and end time strings, and flags for daily,
 * waitlist, overbooking and guest-based pricing. Getters and setters read and write fields
 * directly without validation, and the durations list is stored and returned by reference. clone
 * copies every field into a new instance that gets its own durations list.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;
import java.util.ArrayList;

public class ReservationAmenity implements Serializable {

	private static final long serialVersionUID = 1L;

	private int mAmenityId = 0;
	private String mAmenityCode = "";
	private String mAmenityName = "";
	private ArrayList<Integer> mDurations = new ArrayList<Integer>();
	private String mInstructions = "";
	private String mDailyInfo = "";
	/**
	 * Times are kept as strings exactly as set; nothing here parses or compares them.
	 */
	private String mDailyStartTime = "";
	private String mDailyEndTime = "";
	private boolean mIsDaily = false;
	private boolean mIsWaitlist = false;
	private boolean mIsOverbookable = false;
	private boolean mIsGuestBasedPricing = false;
	
	
	/**
	 * Returns the value written by setAmenityId and copied by clone; the class has no separate
	 * resource id field.
	 */
	public int getResourceId() {
		return mAmenityId;
	}

	public void setAmenityId(int pAmenityId) {
		mAmenityId = pAmenityId;
	}
	
	public String getAmenityCode() {
		return mAmenityCode;
	}

	public void setAmenityCode(String pAmenityCode) {
		mAmenityCode = pAmenityCode;
	}

	public String getAmenityName() {
		return mAmenityName;
	}

	public void setAmenityName(String pAmenityName) {
		mAmenityName = pAmenityName;
	}

	public ArrayList<Integer> getDurations() {
		return mDurations;
	}

	/**
	 * Keeps the caller's list itself, so later changes to that list show here; only clone makes a
	 * separate list.
	 */
	public void setDurations(ArrayList<Integer> pDurations) {
		mDurations = pDurations;
	}
	
	public String getInstructions() {
		return mInstructions;
	}

	public void setInstructions(String pInstructions) {
		mInstructions = pInstructions;
	}
	
	public String getDailyInfo() {
		return mDailyInfo;
	}

	public void setDailyInfo(String pDailyInfo) {
		mDailyInfo = pDailyInfo;
	}
	
	public String getDailyStartTime() {
		return mDailyStartTime;
	}

	public void setDailyStartTime(String pDailyStartTime) {
		mDailyStartTime = pDailyStartTime;
	}	
	
	public String getDailyEndTime() {
		return mDailyEndTime;
	}

	public void setDailyEndTime(String pDailyEndTime) {
		mDailyEndTime = pDailyEndTime;
	}
	
	public boolean isDaily() {
		return mIsDaily;
	}

	public void setIsDaily(boolean pIsDaily) {
		mIsDaily = pIsDaily;
	}	
	
	public boolean isWaitlist() {
		return mIsWaitlist;
	}

	public void setIsWaitlist(boolean pIsWaitlist) {
		mIsWaitlist = pIsWaitlist;
	}
	
	public boolean isOverbookable() {
		return mIsOverbookable;
	}

	public void setIsOverbookable(boolean pIsOverbookable) {
		mIsOverbookable = pIsOverbookable;
	}
	
	public boolean isGuestBasedPricing() {
		return mIsGuestBasedPricing;
	}

	public void setIsGuestBasedPricing(boolean pIsGuestBasedPricing) {
		mIsGuestBasedPricing = pIsGuestBasedPricing;
	}
	
	
	public ReservationAmenity clone() {
		ReservationAmenity amenity = new ReservationAmenity();
		amenity.setAmenityId(mAmenityId);
		amenity.setAmenityCode(mAmenityCode);
		amenity.setAmenityName(mAmenityName);
		amenity.setInstructions(mInstructions);
		amenity.setDailyInfo(mDailyInfo);
		amenity.setDailyStartTime(mDailyStartTime);
		amenity.setDailyEndTime(mDailyEndTime);
		amenity.setIsDaily(mIsDaily);
		amenity.setIsWaitlist(mIsWaitlist);
		amenity.setIsOverbookable(mIsOverbookable);
		amenity.setIsGuestBasedPricing(mIsGuestBasedPricing);
		// Each value is unboxed and added to the new instance's own list, so changing either
		// durations list afterwards leaves the other as it was.
		for (int duration : mDurations) {
			amenity.getDurations().add(duration);
		}
		return amenity;
	}

}
