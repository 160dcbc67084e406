/*
 * Carries one monthly charge for a resident: its period, the amounts owed, paid and payable, and
 * the electronic payments recorded against it. It also holds the amounts chosen to pay now by
 * credit card or ACH, split between the user and a roommate. Unlike the lease classes it is not
 * Serializable and has no clone. Every amount is stored exactly as set, and none is computed from
 * another.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.util.ArrayList;
import java.util.Calendar;

public class MonthlyCharge {

	private String mMonthlyChargeId = "";
	private String mResidentName = "";
	private String mDescription = "";
	private String mChargeCode = "";
	/**
	 * The two method flags are independent, so a charge can be marked for both ACH and credit
	 * card, or for neither.
	 */
	private boolean mIsAch = false;
	private boolean mIsCreditCard = false;
	private Calendar mFromDate = null;
	private Calendar mToDate = null;
	/**
	 * Totals are not reconciled here. With a total of 100 and 40 paid, getRemainingAmount returns
	 * whatever was last set, not 60, until a caller sets it.
	 */
	private double mTotalAmount = 0;
	private double mTaxRate = 0;
	private double mPaidAmount = 0;
	private double mRemainingAmount = 0;
	private double mCanPayAmount = 0;
	private double mEPayByRoommate = 0;
	private double mEPayByUser = 0;
	/**
	 * Final, so the list can be added to through addEPay but never replaced. getEPays exposes the
	 * live list, so any removal or clearing happens through that reference.
	 */
	private final ArrayList<EPay> mEPays = new ArrayList<EPay>();
	
	/**
	 * Selection state for the current payment, split by card or ACH and by user or roommate. The
	 * four amounts are separate fields, and their sum is not checked against mCanPayAmount or
	 * mRemainingAmount.
	 */
	private String mPaySelected = "";
	private double mPayAmountCc = 0;
	private double mPayAmountAch = 0;
	private double mPayAmountCcRoommate = 0;
	private double mPayAmountAchRoommate = 0;
	
	public String getMonthlyChargeId() {
		return mMonthlyChargeId;
	}
	public void setMonthlyChargeId(String id) {
		mMonthlyChargeId = id;
	}
	public String getResidentName() {
		return mResidentName;
	}
	public void setResidentName(String residentName) {
		mResidentName = residentName;
	}
	public String getDescription() {
		return mDescription;
	}
	public void setDescription(String description) {
		mDescription = description;
	}
	public String getChargeCode() {
		return mChargeCode;
	}
	public void setChargeCode(String chargeCode) {
		mChargeCode = chargeCode;
	}
	public boolean isAch() {
		return mIsAch;
	}
	public void setAch(boolean isAch) {
		mIsAch = isAch;
	}
	public boolean isCreditCard() {
		return mIsCreditCard;
	}
	public void setCreditCard(boolean isCreditCard) {
		mIsCreditCard = isCreditCard;
	}
	public Calendar getFromDate() {
		return mFromDate;
	}
	public void setFromDate(Calendar fromDate) {
		mFromDate = fromDate;
	}
	public Calendar getToDate() {
		return mToDate;
	}
	public void setToDate(Calendar toDate) {
		mToDate = toDate;
	}
	public double getTotalAmount() {
		return mTotalAmount;
	}
	public void setTotalAmount(double totalAmount) {
		mTotalAmount = totalAmount;
	}
	public double getTaxRate() {
		return mTaxRate;
	}
	public void setTaxRate(double taxRate) {
		mTaxRate = taxRate;
	}
	public double getPaidAmount() {
		return mPaidAmount;
	}
	public void setPaidAmount(double paidAmount) {
		mPaidAmount = paidAmount;
	}
	public double getRemainingAmount() {
		return mRemainingAmount;
	}
	public void setRemainingAmount(double remainingAmount) {
		mRemainingAmount = remainingAmount;
	}
	public double getCanPayAmount() {
		return mCanPayAmount;
	}
	public void setCanPayAmount(double canPayAmount) {
		mCanPayAmount = canPayAmount;
	}
	public double getEPayByRoommate() {
		return mEPayByRoommate;
	}
	public void setEPayByRoommate(double ePayByRoommate) {
		mEPayByRoommate = ePayByRoommate;
	}
	public double getEPayByUser() {
		return mEPayByUser;
	}
	public void setEPayByUser(double ePayByUser) {
		mEPayByUser = ePayByUser;
	}
	public ArrayList<EPay> getEPays() {
		return mEPays;
	}
	/**
	 * Appends without checking for null or duplicates, so the same EPay added twice appears twice
	 * in getEPays.
	 */
	public void addEPay(EPay ePay) {
		mEPays.add(ePay);
	}
	public String getPaySelected() {
		return mPaySelected;
	}
	public void setPaySelected(String paySelected) {
		mPaySelected = paySelected;
	}
	public double getPayAmountCc() {
		return mPayAmountCc;
	}
	public void setPayAmountCc(double payAmountCc) {
		mPayAmountCc = payAmountCc;
	}
	public double getPayAmountAch() {
		return mPayAmountAch;
	}
	public void setPayAmountAch(double payAmountAch) {
		mPayAmountAch = payAmountAch;
	}
	public double getPayAmountCcRoommate() {
		return mPayAmountCcRoommate;
	}
	public void setPayAmountCcRoommate(double payAmountCcRoommate) {
		mPayAmountCcRoommate = payAmountCcRoommate;
	}
	public double getPayAmountAchRoommate() {
		return mPayAmountAchRoommate;
	}
	public void setPayAmountAchRoommate(double payAmountAchRoommate) {
		mPayAmountAchRoommate = payAmountAchRoommate;
	}
}
