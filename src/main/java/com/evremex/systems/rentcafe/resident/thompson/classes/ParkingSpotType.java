/*
 * Holds one parking spot type as a numeric id and a name, in a Serializable object whose new
 * instances start with id 0 and an empty name. clone builds a fresh instance through the two
 * setters, and equals compares id and name together.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;

public class ParkingSpotType implements Serializable {

	private static final long serialVersionUID = 1L;

	private long mParkingSpotTypeId;
	private String mParkingSpotTypeName;

	/**
	 * The name starts as "" rather than null, so the getter on a fresh object returns an empty
	 * string.
	 */
	public ParkingSpotType(){
		mParkingSpotTypeId = 0;
		mParkingSpotTypeName = "";
	}

	public long getParkingSpotTypeId() {
		return mParkingSpotTypeId;
	}

	public void setParkingSpotTypeId(long mParkingSpotTypeId) {
		this.mParkingSpotTypeId = mParkingSpotTypeId;
	}	


	public String getParkingSpotTypeName() {
		return mParkingSpotTypeName;
	}

	public void setParkingSpotTypeName(String mParkingSpotTypeName) {
		this.mParkingSpotTypeName = mParkingSpotTypeName;
	}	

	@Override
	public ParkingSpotType clone() {
		ParkingSpotType clone = new ParkingSpotType();

		clone.setParkingSpotTypeId(this.mParkingSpotTypeId);
		clone.setParkingSpotTypeName(this.mParkingSpotTypeName);

		return clone;		
	}

	@Override
	public boolean equals(Object object){
		if (this == object) {
			return true;
		}else if(object instanceof ParkingSpotType){
			ParkingSpotType parkingSpotType = (ParkingSpotType)object;
			// Two objects are equal when the ids match and the names are both null or equal by
			// String.equals. For example, ids 5 and 5 with names null and "A" compare unequal.
			if((parkingSpotType.getParkingSpotTypeId() == mParkingSpotTypeId)
					&& (((parkingSpotType.getParkingSpotTypeName() == null) && (mParkingSpotTypeName == null)) 
							|| ((parkingSpotType.getParkingSpotTypeName() !=null) && (parkingSpotType.getParkingSpotTypeName().equals(mParkingSpotTypeName)))))
			{
				return true;
			}
		}
		return false;
	}	
}
