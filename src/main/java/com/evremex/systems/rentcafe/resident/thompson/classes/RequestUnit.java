package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds a request unit's id and name, along with its occupants.
 * 
 */
public class RequestUnit implements Serializable {
	
	
	// --------------------------------------------
	// ########## CLASS VARIABLE SECTION ##########
	// --------------------------------------------
	
	/**
	 * A serialVersionUID (constant) that identifies compatible objects between different versions of a class.
	 */
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * The unit id code.
	 */
	private String mUnitId = "";
	
	
	/**
	 * The unit name.
	 */
	private String mUnitName = "";
	
	
	/**
	 * A HashMap of the unit's occupants.
	 */
	private HashMap<String, String> mOccupants = new HashMap<String, String>();
	
	
	// ----------------------------------------------
	// ########## END CLASS VARIABLE SECTION ##########
	// ----------------------------------------------
	
	
	/**
	 * Gets private variable mUnitId.
	 * 
	 * @return mUnitId private variable
	 */
	public String getUnitId() {
		return mUnitId;
	} // end getUnitId() method
	
	
	/**
	 * Sets private variable mUnitId.
	 * 
	 * @param unitId sets mUnitId private variable
	 */
	public void setUnitId(String unitId) {
		this.mUnitId = unitId;
	} // end setUnitId() method
	
	
	/**
	 * Gets private variable mUnitName.
	 * 
	 * @return mUnitName private variable
	 */
	public String getUnitName() {
		return mUnitName;
	} // end getUnitName() method
	
	
	/**
	 * Sets private variable mUnitName.
	 * 
	 * @param unitName sets mUnitName private variable
	 */
	public void setUnitName(String unitName) {
		this.mUnitName = unitName;
	} // end setUnitName() method
	
	
	/**
	 * Gets private variable mOccupants.
	 * 
	 * @return mOccupants private variable
	 */
	public HashMap<String, String> getOccupants() {
		// The live map is returned, so changes made by callers go straight into this unit's
		// occupants.
		return mOccupants;
	} // end getOccupants() method
	
	
	/**
	 * Sets private variable mOccupants.
	 * 
	 * @param occupants sets mOccupants private variable
	 */
	public void setOccupants(HashMap<String, String> occupants) {
		// The same map instance is kept; a null argument leaves an empty map, never null.
		this.mOccupants.clear();
		
		if (occupants != null) {
			for (Map.Entry<String, String> entry : occupants.entrySet()) {
				// Entries are copied one by one, so later changes to the caller's map do not reach
				// this unit.
				this.mOccupants.put(entry.getKey(), entry.getValue());
			}
		}
	} // end setOccupants () method
	
	
	/**
	 * Create a new RequestUnit with the current state of this RequestUnit
	 * 
	 * @return RequestUnit with the current state of this RequestUnit
	 */
	@Override
	public RequestUnit clone() {
		RequestUnit cloneRequestUnit = new RequestUnit();
		
		cloneRequestUnit.setUnitId(this.mUnitId);
		cloneRequestUnit.setUnitName(this.mUnitName);
		// setOccupants copies into the new unit's own map, so the clone's occupants are
		// independent of this unit's.
		cloneRequestUnit.setOccupants(this.mOccupants);
		
		return cloneRequestUnit;
	}
	
	@Override
	public boolean equals(Object object) {
		boolean isEqual = false;
		
		if (this == object) {
			isEqual = true;
		}
		else if (object instanceof RequestUnit) {
			RequestUnit comparisonObject = (RequestUnit)object;
			
			// Ids and names are compared null-safely; occupant maps are equal when they hold the
			// same key and value pairs, whatever their order.
			isEqual = ((comparisonObject.getUnitId() == null && this.mUnitId == null) || (comparisonObject.getUnitId() != null && comparisonObject.getUnitId().equals(this.mUnitId)))
						&& ((comparisonObject.getUnitName() == null && this.mUnitName == null) || (comparisonObject.getUnitName() != null && comparisonObject.getUnitName().equals(this.mUnitName)))
						&& ((comparisonObject.getOccupants() == null && this.mOccupants == null) || (comparisonObject.getOccupants() != null && comparisonObject.getOccupants().equals(this.mOccupants)));
		}
		
		return isEqual;
	}
	
}
