/*
 * Holds a property event's description, date, and start and end times. The three times are
 * Calendar objects that stay null until they are set, and the getters return the same objects that
 * were stored.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;
import java.util.Calendar;

public class PropertyEvent implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String mDescription = "";
	private Calendar mEventDate = null;
	private Calendar mStartTime = null;
	private Calendar mEndTime = null;
	
	public PropertyEvent()
	{
		super();
	}
	
	public String getDescription()
	{
		// Trims the text and turns null into "", so callers never receive null from this getter.
		return mDescription != null ? mDescription.trim() : "";
	}
	
	public void setDescription(String description)
	{
		mDescription = description;
	}
	
	public Calendar getEventDate()
	{
		return mEventDate;
	}
	
	public void setEventDate(Calendar calendar)
	{
		mEventDate = calendar;
	}
	
	public Calendar getStartTime()
	{
		return mStartTime;
	}
	
	public void setStartTime(Calendar calendar)
	{
		mStartTime = calendar;
	}
	
	public Calendar getEndTime()
	{
		return mEndTime;
	}
	
	public void setEndTime(Calendar calendar)
	{
		mEndTime = calendar;
	}
}
