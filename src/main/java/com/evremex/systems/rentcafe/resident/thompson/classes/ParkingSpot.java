/*
 * Holds one parking spot's id, name, cost and rentable item id. clone copies all four into a new
 * instance, and equals compares all four by value.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;

public class ParkingSpot implements Serializable {
	private static final long serialVersionUID = 1L;

	private long mParkingSpotId = 0;
	private String mParkingSpotName = "";
	private double mCost = 0;
	private long mRentableItemId = 0;

	public ParkingSpot() {}

	public long getParkingSpotId() { return mParkingSpotId; }
	public void setParkingSpotId(long pParkingSpotId) { mParkingSpotId = pParkingSpotId; }
	
	public String getParkingSpotName() { return mParkingSpotName; }
	public void setParkingSpotName(String pParkingSpotName) { mParkingSpotName = pParkingSpotName; }
	
	public double getCost() { return mCost; }
	public void setCost(double pCost) { mCost = pCost; }
	
	public long getRentableItemId() { return mRentableItemId; }
	public void setRentableItemId(long pRentableItemId) { mRentableItemId = pRentableItemId; }
	
	/**
	 * Every field is a primitive or an immutable String, so this field-by-field copy shares no
	 * mutable state with the original.
	 */
	public ParkingSpot clone() {
		ParkingSpot spot = new ParkingSpot();
		
		spot.setParkingSpotId(mParkingSpotId);
		spot.setParkingSpotName(mParkingSpotName);
		spot.setCost(mCost);
		spot.setRentableItemId(mRentableItemId);
		
		return spot;
	}
	
	/**
	 * Equal when it is the same object, or a ParkingSpot whose id, cost, rentable item id and name
	 * all match. Cost uses exact double comparison, so 10.0 against 9.999999 is unequal. Names
	 * match when both are null or the strings are equal.
	 */
	public boolean equals(Object pObject) {
		boolean isEqual = true;
		
		if (this == pObject)
		{
			// same objects are equal
		}
		else if (pObject instanceof ParkingSpot == false)
		{
			isEqual = false;
		}
		else // compare values in each object
		{
			ParkingSpot spot = (ParkingSpot)pObject;
			
			if ((spot.getParkingSpotId() != mParkingSpotId) || (spot.getCost() != mCost) || (spot.getRentableItemId() != mRentableItemId) || (spot.getParkingSpotName() == null && mParkingSpotName != null || spot.getParkingSpotName() != null && spot.getParkingSpotName().equals(mParkingSpotName) == false))
			{
				isEqual = false;
			}
		}
		
		return isEqual;
	}
}
