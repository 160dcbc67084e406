/*
 * Holds one parking zone as a numeric id and a name, Serializable, starting at id 0 and an empty
 * name. clone copies both fields into a new instance, and equals compares both.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;

public class ParkingZone implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private long mParkingZoneId;
	private String mParkingZoneName;

	public ParkingZone(){
		mParkingZoneId = 0;
		mParkingZoneName = "";
	}

	public long getParkingZoneId() {
		return mParkingZoneId;
	}

	public void setParkingZoneId(long mParkingZoneId) {
		this.mParkingZoneId = mParkingZoneId;
	}	


	public String getParkingZoneName() {
		return mParkingZoneName;
	}

	public void setParkingZoneName(String mParkingZoneName) {
		this.mParkingZoneName = mParkingZoneName;
	}	

	@Override
	public ParkingZone clone() {
		// The copy shares the same name String, which cannot change, so a later setter call on
		// either object leaves the other alone.
		ParkingZone clone = new ParkingZone();

		clone.setParkingZoneId(this.mParkingZoneId);
		clone.setParkingZoneName(this.mParkingZoneName);

		return clone;		
	}

	@Override
	public boolean equals(Object object){
		if (this == object) {
			return true;
		}else if(object instanceof ParkingZone){
			ParkingZone parkingZone = (ParkingZone)object;
			// For example, ids 3 and 3 with names "B" and "B" are equal, and ids 3 and 3 with both
			// names null are also equal.
			if((parkingZone.getParkingZoneId() == mParkingZoneId)
					&& (((parkingZone.getParkingZoneName() == null) && (mParkingZoneName == null)) 
						|| ((parkingZone.getParkingZoneName() !=null) && (parkingZone.getParkingZoneName().equals(mParkingZoneName)))))
			{
				return true;
			}
		}
		return false;
	}	
}
