/*
 * Serializable record of one key pickup and return: property and unit codes, tenant details, key
 * details, the two dates and an elapsed-time label. It only stores values set by callers.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;
import java.util.Calendar;

public class KeyActivity implements Serializable {
	private static final long serialVersionUID = 1L;

	private int mKeyActivityId = 0;
	private String mPropertyCode = "";
	private String mUnitCode = "";
	private String mTenantName = "";
	private String mTenantEmail = "";
	private int mTenantId = 0;
	private int mKeyId = 0;
	private String mKeyCode = "";
	private String mKeyDescription = "";
	private String mKeyType = "";
	/**
	 * Both dates stay null until set, so readers must check for null before using them.
	 */
	private Calendar mPickUpDate = null;
	private Calendar mReturnDate = null;
	private String mElapsedTime = "";

	public int getKeyActivityId(){
		return mKeyActivityId;
	}

	public void setKeyActivityId(int value){
		mKeyActivityId = value;
	}

	public String getPropertyCode(){
		return mPropertyCode;
	}

	public void setPropertyCode(String value){
		mPropertyCode = value;
	}

	public String getUnitCode(){
		return mUnitCode;
	}

	public void setUnitCode(String value){
		mUnitCode = value;
	}

	public String getTenantName(){
		return mTenantName;
	}

	public void setTenantName(String value){
		mTenantName = value;
	}

	public String getTenantEmail(){
		return mTenantEmail;
	}

	public void setTenantEmail(String value){
		mTenantEmail = value;
	}

	public int getTenantId(){
		return mTenantId;
	}

	public void setTenantId(int value){
		mTenantId = value;
	}

	public int getKeyId(){
		return mKeyId;
	}

	public void setKeyId(int value){
		mKeyId = value;
	}

	public String getKeyCode(){
		return mKeyCode;
	}

	public void setKeyCode(String value){
		mKeyCode = value;
	}

	public String getKeyDescription(){
		return mKeyDescription;
	}

	public void setKeyDescription(String value){
		mKeyDescription = value;
	}

	public String getKeyType(){
		return mKeyType;
	}

	public void setKeyType(String value){
		mKeyType = value;
	}

	/**
	 * Returns the stored Calendar itself, so calling set on the result changes this record's
	 * pickup date.
	 */
	public Calendar getPickUpDate(){
		return mPickUpDate;
	}

	public void setPickUpDate(Calendar value){
		mPickUpDate = value;
	}

	public Calendar getReturnDate(){
		return mReturnDate;
	}

	public void setReturnDate(Calendar value){
		mReturnDate = value;
	}

	public String getElapsedTime(){
		return mElapsedTime;
	}

	public void setElapsedTime(String value){
		mElapsedTime = value;
	}
}
