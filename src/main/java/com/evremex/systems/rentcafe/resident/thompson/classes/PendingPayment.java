/*
 * Carries one pending payment: identifiers for the payment, the person and the record, a date,
 * notes and an amount, each set and read through plain accessors. clone builds a copy field by
 * field.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;
import java.util.Calendar;

public class PendingPayment implements Serializable
{
	private String mPaymentId = "";
	private String mPersonId = "";
	private String mRecordId = "";
	/**
	 * Stays null until setPaymentDate is called, so callers must check it before using the date.
	 */
	private Calendar mPaymentDate = null;
	private String mNotes = "";
	private double mAmount = 0.00;
	
	public PendingPayment()
	{
		super();
	}
	
	public String getPaymentId()
	{
		return mPaymentId;
	}
	public void setPaymentId(String paymentId)
	{
		mPaymentId = paymentId;
	}
	
	public String getPersonId()
	{
		return mPersonId;
	}
	public void setPersonId(String personId)
	{
		mPersonId = personId;
	}
	
	public String getRecordId()
	{
		return mRecordId;
	}
	public void setRecordId(String recordId)
	{
		mRecordId = recordId;
	}
	
	public Calendar getPaymentDate()
	{
		return mPaymentDate;
	}
	public void setPaymentDate(Calendar paymentDate)
	{
		mPaymentDate = paymentDate;
	}
	
	public String getNotes()
	{
		return mNotes;
	}
	public void setNotes(String notes)
	{
		mNotes = notes;
	}
	
	public double getAmount()
	{
		return mAmount;
	}
	public void setAmount(double amount)
	{
		mAmount = amount;
	}

	/**
	 * Builds the copy with the no-arg constructor and the setters rather than Object.clone, so
	 * Cloneable is not needed. The Calendar is passed by reference, so both objects share one date
	 * instance, and a change made through either one is seen by both.
	 */
	public PendingPayment clone()
	{
		PendingPayment pp = new PendingPayment();
		pp.setPaymentId(this.mPaymentId);
		pp.setPersonId(this.mPersonId);
		pp.setRecordId(this.mRecordId);
		pp.setPaymentDate(this.mPaymentDate);
		pp.setNotes(this.mNotes);
		pp.setAmount(this.mAmount);
		return pp;
	}
}
