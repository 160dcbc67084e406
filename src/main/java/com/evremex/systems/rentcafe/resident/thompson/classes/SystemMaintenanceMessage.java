/*
 * Holds one maintenance notice as plain fields and is Serializable, so it can be stored or passed
 * as one object.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A system maintenance notice: its text, the time span it covers and whether it concerns the
 * payment processor.
 */
public class SystemMaintenanceMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mMessage = "";
	/**
	 * Both dates stay null until set; the flag defaults to false.
	 */
	private Calendar mStartDate;
	private Calendar mEndDate;
	private boolean mIsForPaymentProcessor;

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		// null becomes an empty string, so getMessage never returns null.
		mMessage = message == null ? "" : message;
	}

	public Calendar getStartDate() {
		return mStartDate;
	}

	public void setStartDate(Calendar startDate) {
		mStartDate = startDate;
	}

	public Calendar getEndDate() {
		return mEndDate;
	}

	public void setEndDate(Calendar endDate) {
		mEndDate = endDate;
	}

	public boolean isForPaymentProcessor() {
		return mIsForPaymentProcessor;
	}

	public void setIsForPaymentProcessor(boolean isForPaymentProcessor) {
		mIsForPaymentProcessor = isForPaymentProcessor;
	}
}
