/*
 * Holds one inspection item as a serializable record: ids, parent id, text fields, the entered
 * value and note, photo ids, an input type and the required and NA flags. clone returns a separate
 * object whose photo list holds the same strings. equals compares every field, the strings
 * null-aware and the photo ids in order.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.Serializable;
import java.util.ArrayList;

public class InspectionObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private long mHmy = 0;
	private String mTitle = "";
	private String mDescription = "";
	private long mFormId = 0;
	private long mParentId = 0;
	private int mOrder = 0;
	private String mValue = "";
	private String mNote = "";
	/**
	 * Final with no setter; callers add or remove photo ids through getPhotoIds.
	 */
	private final ArrayList<String> mPhotoIds = new ArrayList<String>();
	/**
	 * A new object starts as the Header input type until setType changes it.
	 */
	private Common.InspectionInputType mType = Common.InspectionInputType.Header;
	private boolean mIsRequired = false;
	private boolean mHasNA = false;

	public long getHmy(){
		return mHmy;
	}

	public void setHmy(long value){
		mHmy = value;
	}

	public String getTitle(){
		return mTitle;
	}

	public void setTitle(String value){
		mTitle = value;
	}

	public String getDescription(){
		return mDescription;
	}

	public void setDescription(String value){
		mDescription = value;
	}

	public long getFormId(){
		return mFormId;
	}

	public void setFormId(long value){
		mFormId = value;
	}

	public long getParentId(){
		return mParentId;
	}

	public void setParentId(long value){
		mParentId = value;
	}

	public int getOrder(){
		return mOrder;
	}

	public void setOrder(int value){
		mOrder = value;
	}

	public String getValue(){
		return mValue;
	}

	public void setValue(String value){
		mValue = value;
	}

	public String getNote(){
		return mNote;
	}

	public void setNote(String value){
		mNote = value;
	}

	public ArrayList<String> getPhotoIds(){
		return mPhotoIds;
	}

	public Common.InspectionInputType getType(){
		return mType;
	}

	public void setType(Common.InspectionInputType value){
		mType = value;
	}

	public boolean isRequired(){
		return mIsRequired;
	}

	public void setRequired(boolean value){
		mIsRequired = value;
	}

	public boolean hasNA(){
		return mHasNA;
	}

	public void setHasNA(boolean value){
		mHasNA = value;
	}

	/**
	 * Copies field by field through setters into a fresh instance; the copy's photo list is its
	 * own ArrayList, so changing one list leaves the other alone.
	 */
	@Override
	public InspectionObject clone(){
		InspectionObject clone = new InspectionObject();

		clone.setHmy(mHmy);
		clone.setTitle(mTitle);
		clone.setDescription(mDescription);
		clone.setFormId(mFormId);
		clone.setParentId(mParentId);
		clone.setOrder(mOrder);
		clone.setValue(mValue);
		clone.setNote(mNote);
		clone.getPhotoIds().clear();
		clone.getPhotoIds().addAll(mPhotoIds);
		clone.setType(mType);
		clone.setRequired(mIsRequired);
		clone.setHasNA(mHasNA);

		return clone;
	}

	@Override
	public boolean equals(Object o){
		boolean output = true;
		if(this != o){
			if(o instanceof InspectionObject){
				InspectionObject object = (InspectionObject)o;
				// The type is compared by reference with ==. Each string pair matches when both
				// are null or both are equal, because the setters may store null over the
				// empty-string defaults.
				output = object.getHmy() == mHmy && object.getFormId() == mFormId &&
						object.getParentId() == mParentId && object.getOrder() == mOrder &&
						object.getType() == mType && object.isRequired() == mIsRequired &&
						object.hasNA() == mHasNA &&
						((object.getTitle() == null && mTitle == null) ||
							(object.getTitle() != null && object.getTitle().equals(mTitle))) &&
						((object.getDescription() == null && mDescription == null) ||
							(object.getDescription() != null && object.getDescription().equals(mDescription))) &&
						((object.getValue() == null && mValue == null) ||
							(object.getValue() != null && object.getValue().equals(mValue))) &&
						((object.getNote() == null && mNote == null) ||
							(object.getNote() != null && object.getNote().equals(mNote)));

				if(output){
					// Lists of different length are unequal, and the check keeps mPhotoIds.get(i)
					// in range below. Ids [p1, p2] against [p2, p1] pass here but fail at i = 0 in
					// the loop.
					if(object.getPhotoIds().size() != mPhotoIds.size()) output = false;

					if(output){
						for(int i = 0; i < object.getPhotoIds().size(); i++){
							output = object.getPhotoIds().get(i).equals(mPhotoIds.get(i));
							if(!output) break;
						}
					}
				}
			} else {
				output = false;
			}
		}
		return output;
	}
}
