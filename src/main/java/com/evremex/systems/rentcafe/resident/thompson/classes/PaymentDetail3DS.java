/*
 * Holds the values for one payment as plain mutable fields: a numeric card info id, debit and
 * online-banking flags, two response strings, log and tracking ids, a service fee, a total and a
 * payment method. Unlike PaymentDetail, it does not implement Serializable. Each field starts at
 * 0, false or an empty string, and each setter stores its argument as given.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

public class PaymentDetail3DS {
	
	/**
	 * Starts at 0 until setPpCardInfoId stores an id.
	 */
	private long mPpCardInfoId = 0;
	private boolean mIsDebitCard = false; 
    private boolean mIsOnlineBanking = false; 
	private String mCmpiResponse = "";
    private String mPpResponse = "";
    private String mResPayLogId = "";
	private String mTrackingId = "";
	private double mServiceFee = 0.0;
	/**
	 * The total is stored apart from mServiceFee, and no method here adds the fee to it, so both
	 * must be set.
	 */
	private double mTotalPayAmount = 0.0;
	private String mPaymentMethod = "";
            
	public long getPpCardInfoId() {
		return mPpCardInfoId;
	}

	public void setPpCardInfoId(long ppCardInfoId) {
		this.mPpCardInfoId = ppCardInfoId;
	}

    public boolean isDebitCard() {
		return mIsDebitCard;
	}

	public void setIsDebitCard(boolean isDebitCard) {
		this.mIsDebitCard = isDebitCard;
	}
		

    public boolean isOnlineBanking() {
		return mIsOnlineBanking;
	}

	public void setIsOnlineBanking(boolean isOnlineBanking) {
		this.mIsOnlineBanking = isOnlineBanking;
	}

    public String getCmpiResponse() {
		return mCmpiResponse;
	}

	public void setCmpiResponse(String cmpiResponse) {
		this.mCmpiResponse = cmpiResponse;
	}
   
    public String getPpResponse() {
		return mPpResponse;
	}

	public void setPpResponse(String ppResponse) {
		this.mPpResponse = ppResponse;
	}

    public String getResPayLogId() {
		return mResPayLogId;
	}

	public void setResPayLogId(String resPayLogId) {
		this.mResPayLogId = resPayLogId;
	}

	public String getTrackingId() {
		return mTrackingId;
	}

	public void setTrackingId(String trackingId) {
		this.mTrackingId = trackingId;
	}
	
	public double getServiceFee() {
		return mServiceFee;
	}

	public void setServiceFee(double serviceFee) {
		this.mServiceFee = serviceFee;
	}
	
	public double getTotalPayAmount() {
		return mTotalPayAmount;
	}

	public void setTotalPayAmount(double totalPayAmount) {
		this.mTotalPayAmount = totalPayAmount;
	}

	public String getPaymentMethod() {
		return mPaymentMethod;
	}

	public void setPaymentMethod(String paymentMethod) {
		this.mPaymentMethod = paymentMethod;
	}

}
