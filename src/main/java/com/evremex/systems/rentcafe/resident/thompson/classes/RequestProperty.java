package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds a request property's id and name, along with its units.
 *
 */
public class RequestProperty implements Serializable {


	// --------------------------------------------
	// ########## CLASS VARIABLE SECTION ##########
	// --------------------------------------------
	
	/**
	 * A serialVersionUID (constant) that identifies compatible objects between different versions of a class.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * The request property id code.
	 */
	private String mPropertyId = "";
	
	/**
	 * The request property name.
	 */
	private String mPropertyName = "";
	
	/**
	 * Array of RequestUnit objects.
	 */
	private ArrayList<RequestUnit> mUnits = new ArrayList<RequestUnit>();
	
	
	// ----------------------------------------------
	// ########## END CLASS VARIABLE SECTION ##########
	// ----------------------------------------------
	
	
	/**
	 * Gets private variable mPropertyId.
	 *
	 * @return mPropertyId private variable
	 */
	public String getPropertyId() {
		return mPropertyId;
	} // end getPropertyId() method
	
	
	/**
	 * Sets private variable mPropertyId.
	 *
	 * @param propertyId sets mPropertyId private variable
	 */
	public void setPropertyId(String propertyId) {
		this.mPropertyId = propertyId;
	} // end setPropertyId() method
	
	
	/**
	 * Gets private variable mPropertyName.
	 *
	 * @return mPropertyName private variable
	 */
	public String getPropertyName() {
		return mPropertyName;
	} // end getPropertyName() method
	
	
	/**
	 * Sets private variable mPropertyName.
	 *
	 * @param propertyName sets mPropertyName private variable
	 */
	public void setPropertyName(String propertyName) {
		this.mPropertyName = propertyName;
	} // end setPropertyName() method
	
	
	/**
	 * Gets private variable mUnits.
	 *
	 * @return mUnits private variable
	 */
	public ArrayList<RequestUnit> getUnits() {
		// The live list is returned, so callers that add or remove units change this property
		// directly.
		return mUnits;
	} // end getUnits() method
	
	
	/**
	 * Sets private variable mUnits.
	 *
	 * @param units sets mUnits private variable
	 */
	public void setUnits(ArrayList<RequestUnit> units) {
		// Clearing first keeps the same list instance; a null argument leaves the property with no
		// units rather than a null list.
		this.mUnits.clear();
		
		if (units != null) {
			// Only the list is copied; the RequestUnit objects inside it are shared with the
			// caller's list.
			this.mUnits.addAll(units);
		}
	} // end setUnits () method
	
	
	/**
	 * Create a new RequestProperty with the current state of this RequestProperty
	 *
	 * @return RequestProperty with the current state of this RequestProperty
	 */
	@Override
	public RequestProperty clone() {
		RequestProperty cloneRequestProperty = new RequestProperty();
		
		cloneRequestProperty.setPropertyId(this.mPropertyId);
		cloneRequestProperty.setPropertyName(this.mPropertyName);
		// setUnits copies into the new object's own list, so the clone and this object hold
		// separate lists but share the same RequestUnit instances.
		cloneRequestProperty.setUnits(this.mUnits);
		
		return cloneRequestProperty;
	}
	
	@Override
	public boolean equals(Object object) {
		boolean isEqual = false;
		
		if (this == object) {
			isEqual = true;
		}
		else if (object instanceof RequestProperty) {
			RequestProperty comparisonObject = (RequestProperty)object;
			
			// Fields are compared null-safely; unit lists match only when they hold equal units in
			// the same order. hashCode is not overridden, so equal objects may hash differently.
			isEqual = ((comparisonObject.getPropertyId() == null && this.mPropertyId == null) || (comparisonObject.getPropertyId() != null && comparisonObject.getPropertyId().equals(this.mPropertyId)))
						&& ((comparisonObject.getPropertyName() == null && this.mPropertyName == null) || (comparisonObject.getPropertyName() != null && comparisonObject.getPropertyName().equals(this.mPropertyName)))
						&& ((comparisonObject.getUnits() == null && this.mUnits == null) || (comparisonObject.getUnits() != null && comparisonObject.getUnits().equals(this.mUnits)));
		}
		
		return isEqual;
	}
	
}
