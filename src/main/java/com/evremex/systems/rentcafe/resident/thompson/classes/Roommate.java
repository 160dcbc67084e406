package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;

/**
 * Serializable roommate record. equals compares id, percentage, name and email, and hashCode is
 * computed from the same fields, so equal roommates land in the same hash bucket.
 */
public class Roommate implements Serializable {
	
	private long mRoommateId = 0;
	private String mName = "";
	private String mEmail = "";
	/**
	 * Compared with == in equals, so two shares differing only by rounding, such as 0.1+0.2
	 * against 0.3, are not equal.
	 */
	private double mPercentage = 0.0;
	
	public long getRoommateId() { return mRoommateId; }
	public void setRoommateId(long value) { mRoommateId = value; }
	
	public String getName() { return mName; }
	public void setName(String value) { mName = value; }
	
	public String getEmail() { return mEmail; }
	public void setEmail(String value) { mEmail = value; }
	
	public double getPercentage() { return mPercentage; }
	public void setPercentage(double value) { mPercentage = value; }
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// The instanceof check already rejects null, so the explicit null test only adds clarity.
		if (o == null || !(o instanceof Roommate)) return false;
		Roommate r = (Roommate)o;
		return (r.getRoommateId() == mRoommateId &&
				r.getPercentage() == mPercentage &&
				((r.getName() == null && mName == null) || (r.getName() != null && r.getName().equals(mName))) &&
				((r.getEmail() == null && mEmail == null) || (r.getEmail() != null && r.getEmail().equals(mEmail)))
		);
	}
	
	@Override
	public int hashCode() {
		// 0.0 and -0.0 are equal under ==, so both hash alike.
		long bits = (mPercentage == 0.0) ? 0L : Double.doubleToLongBits(mPercentage);
		int result = (int)(mRoommateId ^ (mRoommateId >>> 32));
		result = 31 * result + (int)(bits ^ (bits >>> 32));
		result = 31 * result + (mName == null ? 0 : mName.hashCode());
		result = 31 * result + (mEmail == null ? 0 : mEmail.hashCode());
		return result;
	}
	
}
