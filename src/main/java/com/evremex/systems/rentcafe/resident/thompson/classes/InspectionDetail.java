/*
 * Models one inspection item: title, description, parent and order, answer value and input type,
 * note, attached photos and image ids, and flags for required, selected, expanded and N/A. The
 * three lists are created once in the constructor and handed out by reference, so callers change
 * photos and photo ids through the getters and image ids through addImageId and clearImageIds.
 * clone builds a separate object with new lists holding the same elements, and equals compares
 * fields and list contents in order while leaving the selected and expanded flags and the photo
 * count out.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The InspectionDetail class.
 */
public class InspectionDetail implements Serializable {
	private static final long serialVersionUID = 1L;

	private long mDetailId;
	private String mDetailTitle;
	private String mDetailDescription;
	private long mParentId;
	private long mOrder;
	private String mValue;
	/**
	 * Defaults to YesNo in the constructor.
	 */
	private Common.InspectionInputType mType;
	private String mNote;
	/**
	 * Final and never replaced, so a list obtained from getPhotos stays the one this detail uses.
	 */
	private final ArrayList<Photo> mPhotos;
	private final ArrayList<String> mPhotoIds;
	/**
	 * Kept apart from mPhotos and not derived from its size; it changes only through
	 * setPhotoCount.
	 */
	private int mPhotoCount;
	private boolean mIsRequired;
	private boolean mIsSelected;
	private boolean mIsExpanded;
	private boolean mHasNA;
	private ArrayList<Long> mImageIds;
	
	public InspectionDetail() {
		mDetailId = 0;
		mDetailTitle = "";
		mDetailDescription = "";
		mParentId = 0;
		mOrder = 0;
		mValue = "";
		mType = Common.InspectionInputType.YesNo;
		mNote = "";
		mPhotos = new ArrayList<Photo>();
		mPhotoIds = new ArrayList<String>();
		mPhotoCount = 0;
		mIsRequired = false;
		mIsSelected = false;
		mIsExpanded = false;
		mHasNA = false;
		mImageIds = new ArrayList<Long>();
	}
	
	public long getDetailId() {
		return mDetailId;
	}
	
	public void setDetailId(long detailId) {
		mDetailId = detailId;
	}
	
	public String getDetailTitle() {
		return mDetailTitle;
	}
	
	public void setDetailTitle(String detailTitle) {
		mDetailTitle = detailTitle;
	}
	
	public String getDetailDescription() {
		return mDetailDescription;
	}
	
	public void setDetailDescription(String detailDescription) {
		mDetailDescription = detailDescription;
	}
	
	public long getParentId() {
		return mParentId;
	}
	
	public void setParentId(long parentId) {
		mParentId = parentId;
	}
	
	public long getOrder() {
		return mOrder;
	}

	public void setOrder(long order) {
		mOrder = order;
	}
	
	public String getValue() {
		return mValue;
	}
	
	public void setValue(String value) {
		mValue = value;
	}
	
	public Common.InspectionInputType getType() {
		return mType;
	}
	
	public void setType(Common.InspectionInputType type) {
		mType = type;
	}
	
	public String getNote() {
		return mNote;
	}
	
	public void setNote(String note) {
		mNote = note;
	}
	
	/**
	 * Returns the live list rather than a copy, so adds or removes by the caller change this
	 * detail.
	 */
	public ArrayList<Photo> getPhotos() {
		return mPhotos;
	}
	
	public ArrayList<String> getPhotoIds() {
		return mPhotoIds;
	}
	
	public int getPhotoCount() {
		return mPhotoCount;
	}
	
	public void setPhotoCount(int photoCount) {
		mPhotoCount = photoCount;
	}
	
	public boolean isRequired() {
		return mIsRequired;
	}

	public void setRequired(boolean required) {
		mIsRequired = required;
	}
	
	public boolean isSelected() {
		return mIsSelected;
	}
	
	public void setSelected(boolean isSelected) {
		mIsSelected = isSelected;
	}
	
	public boolean isExpanded() {
		return mIsExpanded;
	}
	
	public void setExpanded(boolean isExpanded) {
		mIsExpanded = isExpanded;
	}
	
	public boolean hasNA() {
		return mHasNA;
	}
	
	public void setHasNA(boolean hasNA) {
		mHasNA = hasNA;
	}
	
	/**
	 * The long is boxed into a Long when added; duplicates are allowed and kept in insertion
	 * order.
	 */
	public void addImageId(long imageId) {
		mImageIds.add(imageId);
	}
	
	public void clearImageIds() {
		mImageIds.clear();
	}
	
	public ArrayList<Long> getImageIds() {
		return mImageIds;
	}
	
	@Override
	@SuppressWarnings("CloneDoesntCallSuperClone")
    public InspectionDetail clone() {
		// The new instance starts with its own empty lists, so the copies below never share a list
		// object with this one.
		final InspectionDetail clonedData = new InspectionDetail();
		clonedData.setDetailId(this.mDetailId);
		clonedData.setDetailTitle(this.mDetailTitle);
		clonedData.setDetailDescription(this.mDetailDescription);
		clonedData.setParentId(this.mParentId);
		clonedData.setOrder(this.mOrder);
		clonedData.setValue(this.mValue);
		clonedData.setType(this.mType);
		clonedData.setNote(this.mNote);
		// addAll puts the same Photo objects into the new list, so later adds or removes on either
		// list do not affect the other, but a change inside a Photo is seen by both.
		clonedData.getPhotos().clear();
		clonedData.getPhotos().addAll(this.mPhotos);
		clonedData.getPhotoIds().clear();
		clonedData.getPhotoIds().addAll(this.mPhotoIds);
		clonedData.setPhotoCount(this.mPhotoCount);
		clonedData.setRequired(this.mIsRequired);
		clonedData.setSelected(this.mIsSelected);
		clonedData.setExpanded(this.mIsExpanded);
		clonedData.setHasNA(this.mHasNA);
		// Copies the image ids one by one through addImageId, keeping their order so equals still
		// matches.
		for (long imageId: this.mImageIds) {
			clonedData.addImageId(imageId);
		}
		return clonedData;
    }

	/**
	 * Two details are equal when ids, parent, order, type, the required and N/A flags, the four
	 * strings and all three lists match element by element in order; selection, expansion and
	 * photo count are not compared, so a clone stays equal after those are toggled.
	 */
	@Override
	public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof InspectionDetail)) return false;
        
        final InspectionDetail data = (InspectionDetail)o;
        if (data.getDetailId() != this.mDetailId) return false;
        if (data.getParentId() != this.mParentId) return false;
        if (data.getOrder() != this.mOrder) return false;
        // Enum constants are single instances, so comparing by identity is enough.
        if (data.getType() != this.mType) return false;
        if (data.isRequired() != this.mIsRequired) return false;
        if (data.hasNA() != this.mHasNA) return false;
        // Passes only when both titles are null or both hold equal text; a null title never equals
        // "".
        if (!((data.getDetailTitle() == null && this.mDetailTitle == null)
        || ((data.getDetailTitle() != null) && data.getDetailTitle().equals(this.mDetailTitle)))) return false;
        if (!((data.getDetailDescription() == null && this.mDetailDescription == null)
        || ((data.getDetailDescription() != null) && data.getDetailDescription().equals(this.mDetailDescription)))) return false;
        if (!((data.getValue() == null && this.mValue == null)
        || ((data.getValue() != null) && data.getValue().equals(this.mValue)))) return false;
        if (!((data.getNote() == null && this.mNote == null)
        || ((data.getNote() != null) && data.getNote().equals(this.mNote)))) return false;
        
        // Sizes are compared first so the index loop below stays within both lists.
        if (data.getPhotos().size() != this.mPhotos.size()) return false;
        for (int i = 0; i < data.getPhotos().size(); i++) {
        	// Each pair is compared with Photo.equals, so list order matters as well as content.
        	if (!data.getPhotos().get(i).equals(this.mPhotos.get(i))) return false;
        }
        
        if (data.getPhotoIds().size() != this.mPhotoIds.size()) return false;
        for (int i = 0; i < data.getPhotoIds().size(); i++) {
        	if (!data.getPhotoIds().get(i).equals(this.mPhotoIds.get(i))) return false;
        }
        
        if (data.getImageIds().size() != this.mImageIds.size()) return false;
        for (int i = 0; i < data.getImageIds().size(); i++) {
        	// Compares unboxed values, because == on two Long objects would compare references
        	// rather than numbers.
        	if (data.getImageIds().get(i).longValue() != this.mImageIds.get(i).longValue()) return false;
        }
        
        return true;
    }
}
