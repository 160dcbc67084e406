/*
 * Holds one away notice as mutable fields, together with the lookup lists (services, states,
 * countries) offered with it, and compares and copies notices by value. Every String setter turns
 * null into an empty string, so the string fields are never null and equals can call equals on
 * them directly; the two Calendar fields and the chosen state and country may be null. Services,
 * states and countries are inner classes, so each instance belongs to an AwayNotice, and clone
 * builds services bound to the copy. With clone and equals, a caller can keep an untouched
 * original and test whether a copy was changed.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

/**
 * A resident's away notice: the dates away, where to reach the resident, the concierge services
 * asked for while away, and the states and countries the address may take.
 */
public class AwayNotice {

	private int mAwayNoticeId = 0;
	/**
	 * Empty-string defaults and the null-coalescing setters keep every String field non-null,
	 * which equals relies on.
	 */
	private String mName = "";
	/**
	 * Both dates stay null until set; equals treats two nulls as equal and compares non-null dates
	 * by instant only.
	 */
	private Calendar mStartDate = null;
	private Calendar mEndDate = null;
	private String mEmail = "";
	private String mPhone = "";
	private String mAddress1 = "";
	private String mAddress2 = "";
	private String mAddress3 = "";
	private String mCity = "";
	private String mStateName = "";
	private String mZipCode = "";
	private String mNotes = "";
	/**
	 * Kept beside mCountry; nothing here keeps the id and the object in step.
	 */
	private int mCountryId = 0;
	private AwayNoticeState mState = null;
	private AwayNoticeCountry mCountry = null;
	/**
	 * setServices and setStates turn null into a fresh empty list, so these are never null and
	 * clone can iterate without a check.
	 */
	private ArrayList<AwayNoticeService> mServices = new ArrayList<>();
	private ArrayList<AwayNoticeState> mStates = new ArrayList<>();
	/**
	 * Final and without a setter: the same list lives as long as the notice, and callers fill it
	 * through getCountries.
	 */
	private final ArrayList<AwayNoticeCountry> mCountries = new ArrayList<>();

	public int getAwayNoticeId() {
		return mAwayNoticeId;
	}

	public void setAwayNoticeId(int value) {
		mAwayNoticeId = value;
	}

	public String getName() {
		return mName;
	}

	public void setName(String value) {
		mName = value != null ? value : "";
	}

	public Calendar getStartDate() {
		return mStartDate;
	}

	public void setStartDate(Calendar value) {
		mStartDate = value;
	}

	public Calendar getEndDate() {
		return mEndDate;
	}

	public void setEndDate(Calendar value) {
		mEndDate = value;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String value) {
		mEmail = value != null ? value : "";
	}

	public String getPhone() {
		return mPhone;
	}

	public void setPhone(String value) {
		mPhone = value != null ? value : "";
	}

	public String getAddress1() {
		return mAddress1;
	}

	public void setAddress1(String value) {
		mAddress1 = value != null ? value : "";
	}

	public String getAddress2() {
		return mAddress2;
	}

	public void setAddress2(String value) {
		mAddress2 = value != null ? value : "";
	}

	public String getAddress3() {
		return mAddress3;
	}

	public void setAddress3(String value) {
		mAddress3 = value != null ? value : "";
	}

	public String getCity() {
		return mCity;
	}

	public void setCity(String value) {
		mCity = value != null ? value : "";
	}

	public String getStateName() {
		return mStateName;
	}

	public void setStateName(String value) {
		mStateName = value != null ? value : "";
	}

	public String getZipCode() {
		return mZipCode;
	}

	public void setZipCode(String value) {
		mZipCode = value != null ? value : "";
	}

	public String getNotes() {
		return mNotes;
	}

	public void setNotes(String value) {
		mNotes = value != null ? value : "";
	}

	public int getCountryId() {
		return mCountryId;
	}

	public void setCountryId(int value) {
		mCountryId = value;
	}

	public AwayNoticeState getState() {
		return mState;
	}

	public void setState(AwayNoticeState value) {
		mState = value;
	}

	public AwayNoticeCountry getCountry() {
		return mCountry;
	}

	public void setCountry(AwayNoticeCountry value) {
		mCountry = value;
	}

	public ArrayList<AwayNoticeService> getServices() {
		return mServices;
	}

	public void setServices(ArrayList<AwayNoticeService> value) {
		// Stores the caller's list itself, so later changes to that list show in this notice.
		mServices = value != null ? value : new ArrayList<>();
	}

	public ArrayList<AwayNoticeState> getStates() {
		return mStates;
	}

	public void setStates(ArrayList<AwayNoticeState> value) {
		mStates = value != null ? value : new ArrayList<>();
	}

	/** The live list of countries: the parser adds to it. */
	public ArrayList<AwayNoticeCountry> getCountries() {
		return mCountries;
	}

	/**
	 * A copy whose services are copied one by one, so that toggling a service on the copy leaves
	 * the original as it was; states and countries are shared.
	 */
	@Override
	public AwayNotice clone() {
		// Strings are shared because they are immutable; Calendars are cloned so changing the
		// copy's dates leaves the original's alone.
		AwayNotice copy = new AwayNotice();
		copy.mAwayNoticeId = mAwayNoticeId;
		copy.mName = mName;
		copy.mStartDate = mStartDate != null ? (Calendar) mStartDate.clone() : null;
		copy.mEndDate = mEndDate != null ? (Calendar) mEndDate.clone() : null;
		copy.mEmail = mEmail;
		copy.mPhone = mPhone;
		copy.mAddress1 = mAddress1;
		copy.mAddress2 = mAddress2;
		copy.mAddress3 = mAddress3;
		copy.mCity = mCity;
		copy.mStateName = mStateName;
		copy.mZipCode = mZipCode;
		copy.mNotes = mNotes;
		copy.mCountryId = mCountryId;
		// The chosen state and country are the same objects as in the original.
		copy.mState = mState;
		copy.mCountry = mCountry;
		for (AwayNoticeService service : mServices) {
			// copy.new binds each new service to the copy as its outer instance; since each is a
			// new object, setIsSelected on the copy does not touch the original's service.
			AwayNoticeService s = copy.new AwayNoticeService();
			s.setServiceId(service.getServiceId());
			s.setServiceName(service.getServiceName());
			s.setIsSelected(service.isSelected());
			copy.mServices.add(s);
		}
		// The very same states list: adding to it through either notice shows in both.
		copy.mStates = mStates;
		// The copy's own final list gets the same elements, so adding a country to one notice does
		// not add it to the other.
		copy.mCountries.addAll(mCountries);
		return copy;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AwayNotice)) {
			return false;
		}
		AwayNotice other = (AwayNotice) o;
		// Compares each scalar field, the dates by instant, state and country through their own
		// equals (null-safe), and services in order through List.equals; the states and countries
		// lists are left out. Example: two notices that differ only in one service's selected flag
		// are unequal.
		return mAwayNoticeId == other.mAwayNoticeId
				&& mCountryId == other.mCountryId
				&& mName.equals(other.mName)
				&& sameInstant(mStartDate, other.mStartDate)
				&& sameInstant(mEndDate, other.mEndDate)
				&& mEmail.equals(other.mEmail)
				&& mPhone.equals(other.mPhone)
				&& mAddress1.equals(other.mAddress1)
				&& mAddress2.equals(other.mAddress2)
				&& mAddress3.equals(other.mAddress3)
				&& mCity.equals(other.mCity)
				&& mStateName.equals(other.mStateName)
				&& mZipCode.equals(other.mZipCode)
				&& mNotes.equals(other.mNotes)
				&& Objects.equals(mState, other.mState)
				&& Objects.equals(mCountry, other.mCountry)
				&& mServices.equals(other.mServices);
	}

	@Override
	public int hashCode() {
		// Hashes only fields that equals also compares, so equal notices always hash alike;
		// notices differing only in dates, address lines, state, country or services may share a
		// hash.
		return Objects.hash(mAwayNoticeId, mName, mEmail, mPhone, mCity, mZipCode, mNotes);
	}

	private static boolean sameInstant(Calendar a, Calendar b) {
		// Two nulls count as equal, one null against a date as unequal.
		if (a == null || b == null) {
			return a == b;
		}
		// Only the moment counts, so the same instant held in two time zones matches here.
		return a.getTimeInMillis() == b.getTimeInMillis();
	}

	/** A concierge service that may be asked for while the resident is away. */
	public class AwayNoticeService {
		private int mServiceId = 0;
		private String mServiceName = "";
		private boolean mIsSelected = false;

		public int getServiceId() {
			return mServiceId;
		}

		public void setServiceId(int value) {
			mServiceId = value;
		}

		public String getServiceName() {
			return mServiceName;
		}

		public void setServiceName(String value) {
			mServiceName = value != null ? value : "";
		}

		public boolean isSelected() {
			return mIsSelected;
		}

		public void setIsSelected(boolean value) {
			mIsSelected = value;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof AwayNoticeService)) {
				return false;
			}
			AwayNoticeService other = (AwayNoticeService) o;
			// The same service selected and unselected are different values; the outer notice
			// plays no part.
			return mServiceId == other.mServiceId && mIsSelected == other.mIsSelected && mServiceName.equals(other.mServiceName);
		}

		@Override
		public int hashCode() {
			return Objects.hash(mServiceId, mServiceName, mIsSelected);
		}
	}

	/** A state the address may be in. */
	public class AwayNoticeState {
		private String mStateId = "";
		private String mCode = "";

		public String getStateId() {
			return mStateId;
		}

		public void setStateId(String value) {
			mStateId = value != null ? value : "";
		}

		public String getCode() {
			return mCode;
		}

		public void setCode(String value) {
			mCode = value != null ? value : "";
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof AwayNoticeState)) {
				return false;
			}
			AwayNoticeState other = (AwayNoticeState) o;
			// Both id and code must match; the outer notice plays no part.
			return mStateId.equals(other.mStateId) && mCode.equals(other.mCode);
		}

		@Override
		public int hashCode() {
			return Objects.hash(mStateId, mCode);
		}
	}

	/** A country the address may be in. */
	public class AwayNoticeCountry {
		private int mCountryId = 0;
		private String mCode = "";

		public int getCountryId() {
			return mCountryId;
		}

		public void setCountryId(int value) {
			mCountryId = value;
		}

		public String getCode() {
			return mCode;
		}

		public void setCode(String value) {
			mCode = value != null ? value : "";
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof AwayNoticeCountry)) {
				return false;
			}
			AwayNoticeCountry other = (AwayNoticeCountry) o;
			// Both id and code must match; the outer notice plays no part.
			return mCountryId == other.mCountryId && mCode.equals(other.mCode);
		}

		@Override
		public int hashCode() {
			return Objects.hash(mCountryId, mCode);
		}
	}
}
