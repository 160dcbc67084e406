package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds a single user defined field of a request:
 * its id, name, value, flags and list values.
 *
 */
public class RequestUserDefinedField implements Serializable {
	
	
	// --------------------------------------------
	// ########## CLASS VARIABLE SECTION ##########
	// --------------------------------------------
	
	/**
	 * A serialVersionUID (constant) that identifies compatible objects between different versions of a class.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * The field id code.
	 */
	private String mFieldId = "";
	
	/**
	 * The field name.
	 */
	private String mFieldName = "";
	
	/**
	 * The field value.
	 */
	private String mFieldValue = "";
	
	/**
	 * Flag indicating that this field is required.
	 */
	private boolean mIsRequired = false;
	
	/**
	 * Flag indicating that this field is a list.
	 */
	private boolean mIsList = false;
	
	/**
	 * ArrayList of this user defined field's list values.
	 */
	private ArrayList<String> mListValues = new ArrayList<String>();
	
	
	// ----------------------------------------------
	// ########## END CLASS VARIABLE SECTION ##########
	// ----------------------------------------------
	
	
	/**
	 * Gets private variable mFieldId.
	 *
	 * @return mFieldId private variable
	 */
	public String getFieldId() {
		return mFieldId;
	} // end getFieldId() method
	
	
	/**
	 * Sets private variable mFieldId.
	 *
	 * @param fieldId sets mFieldId private variable
	 */
	public void setFieldId(String fieldId) {
		this.mFieldId = fieldId;
	} // end setFieldId() method
	
	
	/**
	 * Gets private variable mFieldName.
	 *
	 * @return mFieldName private variable
	 */
	public String getFieldName() {
		return mFieldName;
	} // end getFieldName() method
	
	
	/**
	 * Sets private variable mFieldName.
	 *
	 * @param fieldName sets mFieldName private variable
	 */
	public void setFieldName(String fieldName) {
		this.mFieldName = fieldName;
	} // end setFieldName() method
	
	
	/**
	 * Gets private variable mFieldValue.
	 *
	 * @return mFieldValue private variable
	 */
	public String getFieldValue() {
		return mFieldValue;
	} // end getFieldValue() method
	
	
	/**
	 * Sets private variable mFieldValue.
	 *
	 * @param fieldValue sets mFieldValue private variable
	 */
	public void setFieldValue(String fieldValue) {
		this.mFieldValue = fieldValue;
	} // end setFieldValue() method
	
	
	/**
	 * Gets private variable mIsRequired.
	 *
	 * @return mIsRequired private variable
	 */
	public boolean isRequired() {
		return mIsRequired;
	} // end isRequired() method
	
	
	/**
	 * Sets private variable mIsRequired.
	 *
	 * @param isRequired sets mIsRequired private variable
	 */
	public void setIsRequired(boolean isRequired) {
		this.mIsRequired = isRequired;
	} // end setIsRequired() method
	
	
	/**
	 * Gets private variable mIsList.
	 * 
	 * @return mIsList private variable
	 */
	public boolean isList() {
		return mIsList;
	} // end isList() method
	
	
	/**
	 * Sets private variable mIsList.
	 * 
	 * @param isList sets mIsList private variable
	 */
	public void setIsList(boolean isList) {
		this.mIsList = isList;
	} // end setIsList() method
	
	
	/**
	 * Gets private variable mListValues.
	 * 
	 * @return ArrayList<String> this user defined field's list values.
	 */
	public ArrayList<String> getListValues() {
		// The live list is returned, so callers that edit it change this field's list values
		// directly.
		return mListValues;
	} // end getListValues() method
	
	
	/**
	 * Sets private variable mListValues.
	 * 
	 * @param listValues sets mListValues private variable.
	 */
	public void setListValues(ArrayList<String> listValues) {
		this.mListValues.clear();
		
		// An empty or null argument leaves the list empty; the list itself is never set to null.
		if (listValues != null && listValues.size() > 0) {
			// Values are copied into the existing list, so later changes to the caller's list do
			// not reach this field.
			this.mListValues.addAll(listValues);
		}
	} // end setListValues() method
	
	
	/**
	 * Create a new RequestUserDefinedField with the current state of this RequestUserDefinedField
	 *
	 * @return RequestUserDefinedField with the current state of this RequestUserDefinedField
	 */
	@Override
	public RequestUserDefinedField clone() {
		RequestUserDefinedField cloneRequestUserDefinedField = new RequestUserDefinedField();
		
		cloneRequestUserDefinedField.setFieldId(this.mFieldId);
		cloneRequestUserDefinedField.setFieldName(this.mFieldName);
		cloneRequestUserDefinedField.setFieldValue(this.mFieldValue);
		cloneRequestUserDefinedField.setIsRequired(this.mIsRequired);
		cloneRequestUserDefinedField.setIsList(this.mIsList);
		// setListValues copies into the clone's own list, so editing one object's list values does
		// not affect the other.
		cloneRequestUserDefinedField.setListValues(this.mListValues);
		
		return cloneRequestUserDefinedField;
	}
	
	@Override
	public boolean equals(Object object) {
		boolean isEqual = false;
		
		if (this == object) {
			isEqual = true;
		}
		else if (object instanceof RequestUserDefinedField) {
			RequestUserDefinedField comparisonObject = (RequestUserDefinedField)object;
			
			// Comparing the list sizes first makes the index loop below safe: get(i) on the other
			// list can't go past its end.
			isEqual = ((comparisonObject.isRequired() == this.mIsRequired) && (comparisonObject.isList() == this.mIsList) && (comparisonObject.getListValues().size() == this.mListValues.size()))
						&& ((comparisonObject.getFieldId() == null && this.mFieldId == null) || (comparisonObject.getFieldId() != null && comparisonObject.getFieldId().equals(this.mFieldId)))
						&& ((comparisonObject.getFieldName() == null && this.mFieldName == null) || (comparisonObject.getFieldName() != null && comparisonObject.getFieldName().equals(this.mFieldName)))
						&& ((comparisonObject.getFieldValue() == null && this.mFieldValue == null) || (comparisonObject.getFieldValue() != null && comparisonObject.getFieldValue().equals(this.mFieldValue)));
			
			if (isEqual) {
				for (int i = 0; i < this.mListValues.size(); i++) {
					// Values are compared in order, so ["a","b"] and ["b","a"] are not equal. A
					// null value in this list throws a NullPointerException here.
					if (!(this.mListValues.get(i).equals(comparisonObject.getListValues().get(i)))) {
						isEqual = false;
						break;
					}
				}
			}
		}
		
		return isEqual;
	}
	
}
