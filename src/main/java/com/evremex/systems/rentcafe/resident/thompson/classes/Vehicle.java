/*
 * Describes one vehicle record as plain fields with getters and setters, plus a field-by-field
 * clone and an equals that compares every field. All fields are primitives or Strings, so the copy
 * made by clone shares nothing mutable with its source and compares equal to it. The deleted flag
 * is one of the compared fields, so a record and the same record marked deleted are not equal.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;

public class Vehicle implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Numeric fields start at 0 and strings start empty, so a fresh Vehicle has no null fields
	 * until a setter is passed null.
	 */
	private long mVehicleId = 0;
	private String mMake = "";
	private String mModel = "";
	private String mColor = "";
	private int mYear = 0;
	private String mLicensePlateState = "";
	private String mLicensePlateNumber = "";
	private String mPermit = "";
	private String mVIN = "";
	private String mType = "";
	private String mOwnerName = "";
	private long mCountryId = 0;
	private String mCountry = "";
	/**
	 * Only a flag: setting it removes nothing, and equals treats it like any other field.
	 */
	private boolean mIsDeleted = false;

	public long getVehicleId() {
		return this.mVehicleId;
	}

	public void setVehicleId(long vehicleId) {
		this.mVehicleId = vehicleId;
	}

	public String getMake() {
		return this.mMake;
	}

	public void setMake(String make) {
		this.mMake = make;
	}

	public String getModel() {
		return this.mModel;
	}

	public void setModel(String model) {
		this.mModel = model;
	}

	public String getColor() {
		return this.mColor;
	}

	public void setColor(String color) {
		this.mColor = color;
	}

	public int getYear() {
		return this.mYear;
	}

	public void setYear(int year) {
		this.mYear = year;
	}

	public String getLicensePlateState() {
		return this.mLicensePlateState;
	}

	public void setLicensePlateState(String licensePlateState) {
		this.mLicensePlateState = licensePlateState;
	}

	public String getLicensePlateNumber() {
		return this.mLicensePlateNumber;
	}

	public void setLicensePlateNumber(String licensePlateNumber) {
		this.mLicensePlateNumber = licensePlateNumber;
	}

	public String getPermit() {
		return this.mPermit;
	}

	public void setPermit(String permit) {
		this.mPermit = permit;
	}

	public String getVIN() {
		return this.mVIN;
	}

	public void setVIN(String vIN) {
		this.mVIN = vIN;
	}

	public String getType() {
		return this.mType;
	}

	public void setType(String type) {
		this.mType = type;
	}

	public String getOwnerName() {
		return this.mOwnerName;
	}

	public void setOwnerName(String ownerName) {
		this.mOwnerName = ownerName;
	}

	public long getCountryId() {
		return this.mCountryId;
	}

	public void setCountryId(long countryId) {
		this.mCountryId = countryId;
	}

	public String getCountry() {
		return this.mCountry;
	}

	public void setCountry(String country) {
		this.mCountry = country;
	}

	public boolean isDeleted() {
		return this.mIsDeleted;
	}

	public void setDeleted(boolean isDeleted) {
		this.mIsDeleted = isDeleted;
	}

	/**
	 * Copies all fourteen fields, so for any Vehicle v, v.clone().equals(v) holds; a field added
	 * later must also be added here and in equals to keep that true.
	 */
	public Vehicle clone() {
		Vehicle clone = new Vehicle();
		clone.setVehicleId(this.mVehicleId);
		clone.setMake(this.mMake);
		clone.setModel(this.mModel);
		clone.setColor(this.mColor);
		clone.setYear(this.mYear);
		clone.setLicensePlateState(this.mLicensePlateState);
		clone.setLicensePlateNumber(this.mLicensePlateNumber);
		clone.setPermit(this.mPermit);
		clone.setVIN(this.mVIN);
		// The order of these calls does not matter, because each setter writes a separate field.
		clone.setOwnerName(this.mOwnerName);
		clone.setType(this.mType);
		clone.setCountryId(this.mCountryId);
		clone.setCountry(this.mCountry);
		clone.setDeleted(this.mIsDeleted);
		return clone;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;

		// The same instance counts as equal without comparing any fields.
		if (this == o) {
			result = true;
		}
		else if (o instanceof Vehicle) {
			Vehicle v = (Vehicle)o;

			// Primitive fields compare with ==. Each String pair matches when both are null, or
			// when the argument's value equals this one. Example: the argument's make is null and
			// this make is "", so both branches fail and the two vehicles differ, even though
			// neither has a make. The checks run in order and stop at the first mismatch.
			if (
				(v.getVehicleId() == this.mVehicleId) &&
				(v.getYear() == this.mYear) &&
				(v.isDeleted() == this.mIsDeleted) &&
				(v.getCountryId() == this.mCountryId) &&
				(((v.getMake() == null) && (this.mMake == null)) || ((v.getMake() != null) && (v.getMake().equals(this.mMake)))) &&
				(((v.getModel() == null) && (this.mModel == null)) || ((v.getModel() != null) && (v.getModel().equals(this.mModel)))) &&
				(((v.getColor() == null) && (this.mColor == null)) || ((v.getColor() != null) && (v.getColor().equals(this.mColor)))) &&
				(((v.getLicensePlateState() == null) && (this.mLicensePlateState == null)) || ((v.getLicensePlateState() != null) && (v.getLicensePlateState().equals(this.mLicensePlateState)))) &&
				(((v.getLicensePlateNumber() == null) && (this.mLicensePlateNumber == null)) || ((v.getLicensePlateNumber() != null) && (v.getLicensePlateNumber().equals(this.mLicensePlateNumber)))) &&
				(((v.getPermit() == null) && (this.mPermit == null)) || ((v.getPermit() != null) && (v.getPermit().equals(this.mPermit)))) &&
				(((v.getVIN() == null) && (this.mVIN == null)) || ((v.getVIN() != null) && (v.getVIN().equals(this.mVIN)))) &&
				(((v.getOwnerName() == null) && (this.mOwnerName == null)) || ((v.getOwnerName() != null) && (v.getOwnerName().equals(this.mOwnerName)))) &&
				(((v.getType() == null) && (this.mType == null)) || ((v.getType() != null) && (v.getType().equals(this.mType)))) &&
				(((v.getCountry() == null) && (this.mCountry == null)) || ((v.getCountry() != null) && (v.getCountry().equals(this.mCountry))))
			) {
				result = true;
			}
		}
		
		return result;
	}
}
