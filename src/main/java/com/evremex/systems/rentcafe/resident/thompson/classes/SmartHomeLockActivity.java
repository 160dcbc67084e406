/*
 * Records one lock activity entry: a state text, the person involved, when it happened and by
 * which method. The time stays null until set and the method starts as Unknown.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.Serializable;
import java.util.Calendar;

public class SmartHomeLockActivity implements Serializable {

	private String mState = "";
	private String mPerson = "";
	/**
	 * Callers must null-check the time before reading any field from it.
	 */
	private Calendar mTime = null;
	private Common.SmartHomeLockActivityMethod mMethod = Common.SmartHomeLockActivityMethod.Unknown;
	
	public void setState(String value) { mState = value; }
	public String getState() { return mState; }

    public void setPerson(String value) { mPerson = value; }
    public String getPerson() { return mPerson; }
    
    public void setTime(Calendar value) { mTime = value; }
    public Calendar getTime() { return mTime; }
    
    public void setMethod(Common.SmartHomeLockActivityMethod value) { mMethod = value; }
    public Common.SmartHomeLockActivityMethod getMethod() { return mMethod; }
}
