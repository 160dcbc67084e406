/*
 * Pairs one Calendar time with a waitlist flag as a serializable value; clone makes a new instance
 * holding the same Calendar object and flag, so changing the time through either instance affects
 * both.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;
import java.util.Calendar;

public class ReservationAvailableTime implements Serializable {

	private static final long serialVersionUID = 1L;

	private Calendar mTime = null;
	private boolean mIsWaitlist = false;
	
	
	public Calendar getTime() {
		return mTime;
	}

	public void setTime(Calendar pTime) {
		mTime = pTime;
	}

	public boolean isIsWaitlist() {
		return mIsWaitlist;
	}

	public void setIsWaitlist(boolean pIsWaitlist) {
		mIsWaitlist = pIsWaitlist;
	}


	public ReservationAvailableTime clone() {
		ReservationAvailableTime time = new ReservationAvailableTime();
		time.setTime(mTime);
		time.setIsWaitlist(mIsWaitlist);
		return time;
	}
}
