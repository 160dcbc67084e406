/*
 * Holds one payment-processor receipt as four strings: transaction id, payment reference id,
 * status and request id. Each has a plain getter and setter with no validation.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

/**
 * This class defines WalletPayPaymentProcessorReceipt entity class.
 * <p/>
 * 
 * Method list:
 * <ul>
 * <li>getTransactionId</li>
 * <li>setTransactionId</li>
 * <li>getPaymentReferenceId</li>
 * <li>setPaymentReferenceId</li>
 * <li>getStatus</li>
 * <li>setStatus</li>
 * <li>getRequestId</li>
 * <li>setRequestId</li>
 * </ul>
 * <p/>
 * 
 */
public class WalletPayPaymentProcessorReceipt {
	private static final long serialVersionUID = 1L;

	private String mTransactionId;
	private String mPaymentReferenceId;
	private String mStatus;
	private String mRequestId;

	/**
	 * Starts every field as an empty string, so getters return non-null until a setter stores
	 * null.
	 */
	public WalletPayPaymentProcessorReceipt() {
		mTransactionId = "";
		mPaymentReferenceId = "";
		mStatus = "";
		mRequestId = "";
	}

	public String getTransactionId() {
		return mTransactionId;
	}

	public void setTransactionId(String transactionId) {
		this.mTransactionId = transactionId;
	}

	public String getPaymentReferenceId() {
		return mPaymentReferenceId;
	}

	public void setPaymentReferenceId(String paymentReferenceId) {
		this.mPaymentReferenceId = paymentReferenceId;
	}

	public String getStatus() {
		return mStatus;
	}

	/**
	 * Status is free text, and nothing here limits which values are stored.
	 */
	public void setStatus(String status) {
		this.mStatus = status;
	}

	public String getRequestId() {
		return mRequestId;
	}

	public void setRequestId(String requestId) {
		this.mRequestId = requestId;
	}
}
