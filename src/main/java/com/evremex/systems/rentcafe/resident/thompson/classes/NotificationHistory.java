/*
 * Holds one sent notification, its message and its send date, as a serializable bean. It has a
 * copying clone and a value equality that compares the date only down to the day.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;
import java.util.Calendar;

public class NotificationHistory implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String mMessage = "";
	private Calendar mDateSent = null;
	
	public String getMessage() {
		return mMessage;
	}
	public void setMessage(String message) {
		mMessage = message;
	}
	public Calendar getDateSent() {
		return mDateSent;
	}
	public void setDateSent(Calendar dateSent) {
		mDateSent = dateSent;
	}
	
	/**
	 * Copies both fields into a new instance; the date Calendar is shared between the two, not
	 * duplicated.
	 */
	public NotificationHistory clone() { 
        NotificationHistory notificationHistory = new NotificationHistory();
        notificationHistory.setMessage(mMessage);
        notificationHistory.setDateSent(mDateSent);
        return notificationHistory;
    }
	
	/**
	 * Two histories are equal only when both conditions hold. Their dates must both be null or
	 * share year, month and day of month; time of day is ignored, and fields are read in each
	 * Calendar's own time zone. Their messages must both be null or be equal as strings. For
	 * example, the same text sent at 09:00 and 17:30 on one day compares equal, while a null date
	 * never matches a set one.
	 */
	@Override
    public boolean equals(Object o)
    {
        boolean match = true;
        
        if (this == o)
        {
            return true;
        }
        else if (o instanceof NotificationHistory)
        {
            NotificationHistory notificationHistory = (NotificationHistory)o;

            if (notificationHistory.getDateSent() == null && mDateSent == null ||
                    notificationHistory.getDateSent() != null && mDateSent != null &&
                    notificationHistory.getDateSent().get(Calendar.YEAR) == mDateSent.get(Calendar.YEAR) &&
                    notificationHistory.getDateSent().get(Calendar.MONTH) == mDateSent.get(Calendar.MONTH) && 
                    notificationHistory.getDateSent().get(Calendar.DAY_OF_MONTH) == mDateSent.get(Calendar.DAY_OF_MONTH))
            {
                if (!(notificationHistory.getMessage() == null && mMessage == null ||
                        notificationHistory.getMessage() != null && notificationHistory.getMessage().equals(mMessage)))
                {
                    match = false;
                }
            }
            else
            {
                match = false;
            }
        }
        else
        {
            match = false;
        }

        return match;
    }
	
}
