/*
 * Holds one lock notification: who it concerns and their type, what kind of notification it is, an
 * agent code, when it was sent and the access window it carries. Each method is a one-line
 * accessor with no checks.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.Serializable;
import java.util.Calendar;

public class SmartHomeLockNotification implements Serializable {
	
	private String mPersonName = "";
	private String mPersonType = "";
	/**
	 * The type starts as Unknown, so it is non-null before setNotificationType runs, while the
	 * three dates stay null until set and need null checks.
	 */
	private Common.SmartHomeLockNotificationType mNotificationType = Common.SmartHomeLockNotificationType.Unknown;
	private String mAgentCode = "";
	private Calendar mSendDate = null;
	private Calendar mAccessStartDate = null;
	private Calendar mAccessEndDate = null;
	
	public void setPersonName(String value) { mPersonName = value; }
	public String getPersonName() { return mPersonName; }
	
	public void setPersonType(String value) { mPersonType = value; }
	public String getPersonType() { return mPersonType; }

    public void setNotificationType(Common.SmartHomeLockNotificationType value) { mNotificationType = value; }
    public Common.SmartHomeLockNotificationType getNotificationType() {return mNotificationType; }

    public void setAgentCode(String value) { mAgentCode = value; }
    public String getAgentCode() { return mAgentCode; }

    public void setSendDate(Calendar value) { mSendDate = value; }
    public Calendar getSendDate() { return mSendDate; }

    public void setAccessStartDate(Calendar value) { mAccessStartDate = value; }
    public Calendar getAccessStartDate() { return mAccessStartDate; }
    
    public void setAccessEndDate(Calendar value) { mAccessEndDate = value; }
    public Calendar getAccessEndDate() { return mAccessEndDate; }
}
