/*
 * Holds one parking permit type as an id and a name. clone copies both into a new instance, and
 * equals compares both by value.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;

public class ParkingPermitType implements Serializable {
	private static final long serialVersionUID = 1L;

	private long mPermitTypeId = 0;
	private String mPermitTypeName = "";

	public ParkingPermitType() {}

	public long getPermitTypeId() { return mPermitTypeId; }
	public void setPermitTypeId(long pPermitTypeId) { mPermitTypeId = pPermitTypeId; }
	
	public String getPermitTypeName() { return mPermitTypeName; }
	public void setPermitTypeName(String pPermitTypeName) { mPermitTypeName = pPermitTypeName; }
	
	public ParkingPermitType clone() {
		ParkingPermitType permitType = new ParkingPermitType();
		
		permitType.setPermitTypeId(mPermitTypeId);
		permitType.setPermitTypeName(mPermitTypeName);
		
		return permitType;
	}
	
	/**
	 * Equal when it is the same object, or another ParkingPermitType with the same id and a
	 * matching name; two null names match, one null name does not. For example, id 3 named "A"
	 * equals another id 3 named "A", but not id 3 with a null name.
	 */
	public boolean equals(Object pObject) {
		boolean isEqual = true;
		
		if (this == pObject)
		{
			// same objects are equal
		}
		else if (pObject instanceof ParkingPermitType == false)
		{
			isEqual = false;
		}
		else // compare values in each object
		{
			ParkingPermitType permitType = (ParkingPermitType)pObject;
			
			if ((permitType.getPermitTypeId() != mPermitTypeId) || ((permitType.getPermitTypeName() == null && mPermitTypeName != null || permitType.getPermitTypeName() != null && permitType.getPermitTypeName().equals(mPermitTypeName) == false)))
			{
				isEqual = false;
			}
		}
		
		return isEqual;
	}
}
