package com.evremex.systems.rentcafe.resident.thompson.classes;

/**
 * One electronic payment set against a monthly charge (the ePay element of GetMonthlyCharges):
 * who set it up, its autopay type and the amount it pays.
 */
public class EPay {

	private String mName = "";
	private String mType = "";
	private double mPaidAmount = 0;

	public void setName(String name) {
		mName = name;
	}

	public void setType(String type) {
		mType = type;
	}

	public void setPaidAmount(double paidAmount) {
		mPaidAmount = paidAmount;
	}
}
