/*
 * Holds one resident service entry: a type, active flag, URL, caption and two integer settings,
 * each behind a plain getter and setter with no validation. Strings start as "" and the numbers as
 * 0.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;

public class ResidentService implements Serializable {
	
	/**
	 * A fixed serial id keeps earlier serialized instances readable after compatible changes,
	 * instead of Java deriving an id from the class shape.
	 */
	private static final long serialVersionUID = 1L;
	
	private String mType = "";
	private Boolean mIsActive = false;
	private String mUrl = "";
	private String mCaption = "";
	private int mDisplayMethod = 0;
	private int mMenuOption = 0;
	
	public String getType() { return mType; }
	public void setType(String value) { mType = value; }
	
	public Boolean getActive() { return mIsActive; }
	public void setActive(Boolean value) { mIsActive = value; }
	
	public String getUrl() { return mUrl; }
	public void setUrl(String value) { mUrl = value; }
	
	public String getCaption() { return mCaption; }
	public void setCaption(String value) { mCaption = value; }
	
	public int getDisplayMethod() { return mDisplayMethod; }
	public void setDisplayMethod(int value) { mDisplayMethod = value; }
	
	public int getMenuOption() { return mMenuOption; }
	public void setMenuOption(int value) { mMenuOption = value; }
	
}
