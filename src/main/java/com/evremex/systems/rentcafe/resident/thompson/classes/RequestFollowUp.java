/*
 * Serializable pairing of a calendar date with text content. clone makes a new object holding the
 * same date reference and string, so changing the Calendar in place affects both objects. equals
 * treats two objects as equal when each field is null on both sides or when the other object's
 * value equals ours, with dates compared through Calendar.equals.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;
import java.util.Calendar;

public class RequestFollowUp implements Serializable {
	private static final long serialVersionUID = 1L;
	private Calendar mDate;
	private String mContent;
	public Calendar getDate() {
		return mDate;
	}
	public void setDate(Calendar date) {
		mDate = date;
	}
	public String getContent() {
		return mContent;
	}
	public void setContent(String content) {
		mContent = content;
	}
	@Override
	public RequestFollowUp clone()
	{
		RequestFollowUp aRequestFollowUp=new RequestFollowUp();
		aRequestFollowUp.setDate(mDate);
		aRequestFollowUp.setContent(mContent);
		return aRequestFollowUp;
	}
	@Override
	public boolean equals(Object someObject) {
		boolean isEqual=true;
		if(this!=someObject)
		{
			if(someObject instanceof RequestFollowUp)
			{
				RequestFollowUp aRequestFollowUp=(RequestFollowUp) someObject;
				// Calendar.equals also compares settings such as time zone, so the same instant
				// held in two different zones counts as different here.
				if((aRequestFollowUp.getDate()==null&&mDate==null)||
				   (aRequestFollowUp.getDate()!=null&&aRequestFollowUp.getDate().equals(mDate)))
				{
					if((aRequestFollowUp.getContent()==null&&mContent==null)||
					   (aRequestFollowUp.getContent()!=null&&aRequestFollowUp.getContent().equals(mContent)))
					{
						isEqual=true;
					}
					else
					{
						isEqual=false;
					}
				}
				else
				{
					isEqual=false;
				}
			}
			else
			{
				isEqual=false;
			}
		}
		return isEqual;
	}
}
