/*
 * Serializable record of one lease charge: amount, several related ids, a numeric type,
 * descriptive strings, a from–to date range, notes and a charge code. clone copies every field
 * into a new instance. No equals is defined, so a clone and its source are equal only as the same
 * object.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;
import java.util.Calendar;

public class LeaseCharge implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Stored as a double, so amounts are binary floating point and not exact decimal values.
	 */
	private double mAmount = 0;
	private long mChargeId = 0;
	private long mCamRulePropId = 0;
	private long mTermId = 0;
	private long mSpecialId = 0;
	private int mType = 0;
	private String mChargeDescription = "";
	private long mRentableItemId = 0;
	private String mRentableItem = "";
	private String mRentableItemType = "";
	private String mCode = "";
	/**
	 * Null until set; the charge period is open at either end until a date is given.
	 */
	private Calendar mFromDate = null;
	private Calendar mToDate = null;
	private String mNotes = "";
	private long mNewCamRuleId = 0;
	private long mChargeCode = 0;

	public double getAmount(){
		return mAmount;
	}

	public void setAmount(double value){
		mAmount = value;
	}

	public long getChargeId(){
		return mChargeId;
	}

	public void setChargeId(long value){
		mChargeId = value;
	}

	public long getCamRulePropId(){
		return mCamRulePropId;
	}

	public void setCamRulePropId(long value){
		mCamRulePropId = value;
	}

	public long getTermId(){
		return mTermId;
	}

	public void setTermId(long value){
		mTermId = value;
	}

	public long getSpecialId(){
		return mSpecialId;
	}

	public void setSpecialId(long value){
		mSpecialId = value;
	}

	public int getType(){
		return mType;
	}

	public void setType(int value){
		mType = value;
	}

	public String getChargeDescription(){
		return mChargeDescription;
	}

	public void setChargeDescription(String value){
		mChargeDescription = value;
	}

	public long getRentableItemId(){
		return mRentableItemId;
	}

	public void setRentableItemId(long value){
		mRentableItemId = value;
	}

	public String getRentableItem(){
		return mRentableItem;
	}

	public void setRentableItem(String value){
		mRentableItem = value;
	}

	public String getRentableItemType(){
		return mRentableItemType;
	}

	public void setRentableItemType(String value){
		mRentableItemType = value;
	}

	public String getCode(){
		return mCode;
	}

	public void setCode(String value){
		mCode = value;
	}

	public Calendar getFromDate(){
		return mFromDate;
	}

	public void setFromDate(Calendar value){
		mFromDate = value;
	}

	public Calendar getToDate(){
		return mToDate;
	}

	public void setToDate(Calendar value){
		mToDate = value;
	}

	public String getNotes(){
		return mNotes;
	}

	public void setNotes(String value){
		mNotes = value;
	}

	public long getNewCamRuleId(){
		return mNewCamRuleId;
	}

	public void setNewCamRuleId(long value){
		mNewCamRuleId = value;
	}

	public long getChargeCode(){
		return mChargeCode;
	}

	public void setChargeCode(long value){
		mChargeCode = value;
	}

	/**
	 * Built through setters, with no Cloneable or Object.clone involved. The Calendar fields are
	 * shared: calling set on the copy's from date also moves the original's, while setFromDate on
	 * the copy replaces only its own reference.
	 */
	public LeaseCharge clone(){
		LeaseCharge clone = new LeaseCharge();

		clone.setAmount(mAmount);
		clone.setChargeId(mChargeId);
		clone.setCamRulePropId(mCamRulePropId);
		clone.setTermId(mTermId);
		clone.setSpecialId(mSpecialId);
		clone.setType(mType);
		clone.setChargeDescription(mChargeDescription);
		clone.setRentableItemId(mRentableItemId);
		clone.setRentableItem(mRentableItem);
		clone.setRentableItemType(mRentableItemType);
		clone.setCode(mCode);
		// Passes the same Calendar objects, not copies, to the new charge.
		clone.setFromDate(mFromDate);
		clone.setToDate(mToDate);
		clone.setNotes(mNotes);
		clone.setNewCamRuleId(mNewCamRuleId);
		clone.setChargeCode(mChargeCode);

		return clone;
	}
}
