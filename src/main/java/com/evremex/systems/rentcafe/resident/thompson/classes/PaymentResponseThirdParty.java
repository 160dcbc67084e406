/*
 * Holds the outcome of a payment sent to an outside processor, all as strings: a status,
 * transaction, log and cart identifiers, the provider, and fee and total amounts. The accessors
 * store and return values without checks, and getTranStatus and setTranStatus use the status
 * field.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;

public class PaymentResponseThirdParty implements Serializable
{
	private String mStatus = "";
	private String mTransId = "";
	private String mLogId = "";
	private String mCartId = "";
	private String mProvider = "";
	/**
	 * Amounts are kept as text and start as "0" rather than empty, so an amount that was never set
	 * still reads as zero.
	 */
	private String mFeeAmt = "0";
	private String mTotAmt = "0";
	
	public PaymentResponseThirdParty()
	{
		super();
	}
	
	public String getTranStatus()
	{
		return mStatus;
	}
	
	public void setTranStatus(String s)
	{
		mStatus = s;
	}
	
	public String getTransId()
	{
		return mTransId;
	}
	
	public void setTransId(String s)
	{
		mTransId = s;
	}
	
	public String getLogId()
	{
		return mLogId;
	}
	
	public void setLogId(String s)
	{
		mLogId = s;
	}
	
	public String getCartId()
	{
		return mCartId;
	}
	
	public void setCartId(String s)
	{
		mCartId = s;
	}
	
	public String getProvider()
	{
		return mProvider;
	}
	
	public void setProvider(String s)
	{
		mProvider = s;
	}
	
	public String getTotAmt()
	{
		return mTotAmt;
	}
	
	public void setTotAmt(String s)
	{
		mTotAmt = s;
	}
	
	public String getFeeAmt()
	{
		return mFeeAmt;
	}
	
	public void setFeeAmt(String fee)
	{
		mFeeAmt = fee;
	}
}
