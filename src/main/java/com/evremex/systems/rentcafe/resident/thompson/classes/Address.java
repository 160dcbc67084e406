/*
 * Holds a postal address as five strings with value semantics. clone builds a new instance through
 * the setters, and equals compares all five fields pairwise with null-aware string equality.
 * hashCode mixes the same five fields, so two equal addresses always hash alike, and the class can
 * serve as a map key or set member.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;

public class Address implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Every field starts as an empty string rather than null, but the setters accept null, and
	 * equals and hashCode both handle a null field.
	 */
	private String mAddressLine1 = "";
	private String mAddressLine2 = "";
	private String mCity         = "";
	private String mState        = "";
	private String mZipCode      = "";

	public String getAddressLine1()
	{
		return mAddressLine1;
	}

	public void setAddressLine1(String pAddressLine1)
	{
		mAddressLine1 = pAddressLine1;
	}

	public String getAddressLine2()
	{
		return mAddressLine2;
	}

	public void setAddressLine2(String pAddressLine2)
	{
		mAddressLine2 = pAddressLine2;
	}

	public String getCity()
	{
		return mCity;
	}

	public void setCity(String pCity)
	{
		mCity = pCity;
	}

	public String getState()
	{
		return mState;
	}

	public void setState(String pState)
	{
		mState = pState;
	}

	public String getZipCode()
	{
		return mZipCode;
	}

	public void setZipCode(String pZipCode)
	{
		mZipCode = pZipCode;
	}

	@Override
	public Address clone()
	{
		// Builds the copy through the constructor and setters instead of Object.clone, so no
		// CloneNotSupportedException can arise even though the class does not implement Cloneable;
		// the strings are immutable, so sharing them is enough.
		Address address = new Address();
		address.setAddressLine1(this.mAddressLine1);
		address.setAddressLine2(this.mAddressLine2);
		address.setCity(this.mCity);
		address.setState(this.mState);
		address.setZipCode(this.mZipCode);

		return address;
	}

	@Override
	public boolean equals(Object object)
	{
		boolean areEqual = true;

		if (this != object)
		{
			// A null argument fails instanceof and lands in the else branch, so equals(null)
			// returns false.
			if (object instanceof Address)
			{
				Address addr = (Address) object;
				// Each field counts as a mismatch unless both values are null or the other's value
				// equals this one; for example, other "A" against this null gives "A".equals(null)
				// false, a mismatch.
				if ((!(addr.getAddressLine1() == null && this.mAddressLine1 == null)
						&& !(addr.getAddressLine1() != null && addr.getAddressLine1().equals(this.mAddressLine1)))
						|| (!(addr.getAddressLine2() == null && this.mAddressLine2 == null)
								&& !(addr.getAddressLine2() != null && addr.getAddressLine2().equals(this.mAddressLine2)))
						|| (!(addr.getCity() == null && this.mCity == null)
								&& !(addr.getCity() != null && addr.getCity().equals(this.mCity)))
						|| (!(addr.getState() == null && this.mState == null)
								&& !(addr.getState() != null && addr.getState().equals(this.mState)))
						|| (!(addr.getZipCode() == null && this.mZipCode == null)
								&& !(addr.getZipCode() != null && addr.getZipCode().equals(this.mZipCode))))
				{
					areEqual = false;
				}
			}
			else
			{
				areEqual = false;
			}
		}

		return areEqual;
	}

	/**
	 * Combines the five fields so that addresses equal by equals share a hash code; null fields
	 * contribute zero.
	 */
	@Override
	public int hashCode()
	{
		// With every field empty or null each term adds 0, giving 17 times 31 to the fifth,
		// 486695567, which still fits in an int.
		int result = 17;
		result = 31 * result + (mAddressLine1 == null ? 0 : mAddressLine1.hashCode());
		result = 31 * result + (mAddressLine2 == null ? 0 : mAddressLine2.hashCode());
		result = 31 * result + (mCity == null ? 0 : mCity.hashCode());
		result = 31 * result + (mState == null ? 0 : mState.hashCode());
		result = 31 * result + (mZipCode == null ? 0 : mZipCode.hashCode());

		return result;
	}
}
