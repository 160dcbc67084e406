/*
 * Holds one person's contact details, the property, unit, room, bed and resident ids and codes,
 * lease dates and status text as a serializable value object with plain getters and setters. The
 * constructor leaves every string empty, every id and the due day zero, both flags false and both
 * Calendar dates null, so strings read back are non-null unless a setter later stores null. Only
 * the first and last name getters clean their values, and getFullName builds on those two getters,
 * so it also never returns null.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;
import java.util.Calendar;

/**
 * The GuarantorResident class.
 */
public class GuarantorResident implements Serializable {
	/**
	 * Fixed stream version; changing it makes instances serialized under the old value fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;
	
	private String mFirstName;
	private String mLastName;
	private String mEmail;
	private String mPhone;
	private String mAddress;
	private String mCity;
	private String mState;
	private long mExtHmyPerson;
	private long mTenantId;
	private long mPropertyId;
	private long mUnitId;
	private String mUnitCode;
	private long mRoomId;
	private String mRoomCode;
	private long mBedId;
	private String mBedCode;
	private long mResId;
	private String mResCode;
	private long mPrimaryResId;
	private String mPrimaryResCode;
	private boolean mIsPrimaryResident;
	private boolean mIsLessee;
	/**
	 * Lease dates are kept as raw strings and never parsed here, unlike the move-in and move-out
	 * dates, which are Calendar objects.
	 */
	private String mLeaseFromDate;
	private String mLeaseToDate;
	/**
	 * Starts at 0 and has no range check, so any int a caller sets is kept as given.
	 */
	private int mDueDay;
	/**
	 * Null until set; the getter hands back this same Calendar, so callers must handle null, and
	 * changing the returned object changes this record.
	 */
	private Calendar mMoveInDate;
	private Calendar mMoveOutDate;
	private long mPmUserExId;
	private long mPmUserExResXRefId;
	/**
	 * Free-form status text; nothing here checks its value against a fixed set.
	 */
	private String mTenantStatus;
	private String mStatus;
	private String mCurrencyCode;
	private String mAutopayLabel;

	/**
	 * Starts every string as "" rather than null so that, unless null is set later, callers can
	 * use the plain getters without null checks.
	 */
	public GuarantorResident() {
		mFirstName = "";
		mLastName = "";
		mEmail = "";
		mPhone = "";
		mAddress = "";
		mCity = "";
		mState = "";
		mExtHmyPerson = 0;
		mTenantId = 0;
		mPropertyId = 0;
		mUnitId = 0;
		mUnitCode = "";
		mRoomId = 0;
		mRoomCode = "";
		mBedId = 0;
		mBedCode = "";
		mResId = 0;
		mResCode = "";
		mPrimaryResId = 0;
		mPrimaryResCode = "";
		mIsPrimaryResident = false;
		mIsLessee = false;
		mLeaseFromDate = "";
		mLeaseToDate = "";
		mDueDay = 0;
		mMoveInDate = null;
		mMoveOutDate = null;
		mPmUserExId = 0L;
		mPmUserExResXRefId = 0L;
		mTenantStatus = "";
		mStatus = "";
		mCurrencyCode = "";
		mAutopayLabel = "";
	}
	
	public String getFirstName() {
		// Null maps to "" and surrounding whitespace is trimmed on each read, so getFullName can
		// test emptiness by length; the stored field keeps whatever text was set.
		return ((mFirstName == null) ? "" : mFirstName.trim());
	}
	
	public void setFirstName(String firstName) {
		// Stores the value as given, including null or padded text; cleaning happens only when the
		// getter reads it.
		mFirstName = firstName;
	}
	
	public String getLastName() {
		return ((mLastName == null) ? "" : mLastName.trim());
	}
	
	public void setLastName(String lastName) {
		mLastName = lastName;
	}
	
	/**
	 * Joins the trimmed first and last names with one space only when both are non-empty; for
	 * example first " Ana " with last null gives "Ana", and first "" with last "Lee" gives "Lee"
	 * with no leading space.
	 */
	public String getFullName() {
		final StringBuilder sb = new StringBuilder();
		if (this.getFirstName().length() > 0) {
			sb.append(this.getFirstName());
		}
		if (this.getLastName().length() > 0) {
			// A first name was appended only if the builder already holds text, so this check
			// keeps a lone last name free of a leading space.
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(this.getLastName());
		}
		
		return sb.toString();
	}
	
	public String getEmail() {
		// Unlike the name getters, this and the other string getters return the stored value
		// untrimmed, and null if null was set.
		return mEmail;
	}

	public void setEmail(String email) {
		mEmail = email;
	}
	
	public String getPhone() {
		return mPhone;
	}
	
	public void setPhone(String phone) {
		mPhone = phone;
	}
	
	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		mAddress = address;
	}

	public String getCity() {
		return mCity;
	}

	public void setCity(String city) {
		mCity = city;
	}

	public String getState() {
		return mState;
	}

	public void setState(String state) {
		mState = state;
	}

	public long getExtHmyPerson() {
		return mExtHmyPerson;
	}

	public void setExtHmyPerson(long extHmyPerson) {
		mExtHmyPerson = extHmyPerson;
	}

	public long getTenantId() {
		return mTenantId;
	}

	public void setTenantId(long tenantId) {
		mTenantId = tenantId;
	}

	public long getPropertyId() {
		return mPropertyId;
	}

	public void setPropertyId(long propertyId) {
		mPropertyId = propertyId;
	}
	
	public long getUnitId() {
		return mUnitId;
	}
	
	public void setUnitId(long unitId) {
		mUnitId = unitId;
	}
	
	public String getUnitCode() {
		return mUnitCode;
	}
	
	public void setUnitCode(String unitCode) {
		mUnitCode = unitCode;
	}
	
	public long getRoomId() {
		return mRoomId;
	}

	public void setRoomId(long roomId) {
		mRoomId = roomId;
	}
	
	public String getRoomCode() {
		return mRoomCode;
	}
	
	public void setRoomCode(String roomCode) {
		mRoomCode = roomCode;
	}

	public long getBedId() {
		return mBedId;
	}

	public void setBedId(long bedId) {
		mBedId = bedId;
	}
	
	public String getBedCode() {
		return mBedCode;
	}
	
	public void setBedCode(String bedCode) {
		mBedCode = bedCode;
	}
	
	public long getResId() {
		return mResId;
	}
	
	public void setResId(long resId) {
		mResId = resId;
	}
	
	public String getResCode() {
		return mResCode;
	}
	
	public void setResCode(String resCode) {
		mResCode = resCode;
	}
	
	public long getPrimaryResId() {
		return mPrimaryResId;
	}
	
	public void setPrimaryResId(long primaryResId) {
		mPrimaryResId = primaryResId;
	}
	
	public String getPrimaryResCode() {
		return mPrimaryResCode;
	}
	
	public void setPrimaryResCode(String primaryResCode) {
		mPrimaryResCode = primaryResCode;
	}
	
	/**
	 * Both flags start false and are only changed through their setters; nothing here ties them to
	 * the resident ids or codes.
	 */
	public boolean isPrimaryResident() {
		return mIsPrimaryResident;
	}

	public void setPrimaryResident(boolean isPrimaryResident) {
		mIsPrimaryResident = isPrimaryResident;
	}

	public boolean isLessee() {
		return mIsLessee;
	}

	public void setLessee(boolean isLessee) {
		mIsLessee = isLessee;
	}
	
	public String getLeaseFromDate() {
		return mLeaseFromDate;
	}
	
	public void setLeaseFromDate(String leaseFromDate) {
		mLeaseFromDate = leaseFromDate;
	}
	
	public String getLeaseToDate() {
		return mLeaseToDate;
	}
	
	public void setLeaseToDate(String leaseToDate) {
		mLeaseToDate = leaseToDate;
	}
	
	public int getDueDay() {
		return mDueDay;
	}
	
	public void setDueDay(int dueDay) {
		mDueDay = dueDay;
	}
	
	public Calendar getMoveInDate() {
		return mMoveInDate;
	}
	
	public void setMoveInDate(Calendar moveInDate) {
		mMoveInDate = moveInDate;
	}
	
	public Calendar getMoveOutDate() {
		return mMoveOutDate;
	}
	
	public void setMoveOutDate(Calendar moveOutDate) {
		mMoveOutDate = moveOutDate;
	}
	
	public long getPmUserExId() {
		return mPmUserExId;
	}
	
	public void setPmUserExId(long pmUserExId) {
		mPmUserExId = pmUserExId;
	}
	
	public long getPmUserExResXRefId() {
		return mPmUserExResXRefId;
	}
	
	public void setPmUserExResXRefId(long pmUserExResXRefId) {
		mPmUserExResXRefId = pmUserExResXRefId;
	}
	
	public String getTenantStatus() {
		return mTenantStatus;
	}
	
	public void setTenantStatus(String tenantStatus) {
		mTenantStatus = tenantStatus;
	}
	
	public String getStatus() {
		return mStatus;
	}
	
	public void setStatus(String status) {
		mStatus = status;
	}
	
	public String getCurrencyCode() {
		return mCurrencyCode;
	}
	
	public void setCurrencyCode(String currencyCode) {
		mCurrencyCode = currencyCode;
	}
	
	public String getAutopayLabel() {
		return mAutopayLabel;
	}
	
	public void setAutopayLabel(String autopayLabel) {
		mAutopayLabel = autopayLabel;
	}
}
