/*
 * Models an inspection form: type, id, title and description, historical flag, object type and
 * pointer, submission date, signature image, narrative, in-progress id, and its ordered headers
 * and image ids. The constructor sets type MoveIn, zero ids, empty strings and a null date, and
 * creates the two lists, which are final and reached through their getters. clone copies the
 * single fields and fills new lists with the same headers and ids, and equals compares every field
 * and both lists in order.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The InspectionForm class.
 */
public class InspectionForm implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private Common.InspectionType mType;
	private long mFormId;
	private String mFormTitle;
	private String mFormDescription;
	private boolean mIsHistorical;
	private long mObjectType;
	private long mObjectPointer;
	/**
	 * Null until set; setDateSubmitted stores the caller's Calendar object itself, so later
	 * changes to that object show up here.
	 */
	private Calendar mDateSubmitted;
	/**
	 * Held as a plain string; no format is checked here.
	 */
	private String mSignatureImage;
	private String mCustomNarrative;
	private long mInProgressInspectionId;
	/**
	 * Headers keep list order, and equals depends on that order.
	 */
	private final ArrayList<InspectionHeader> mHeaders;
	private final ArrayList<Long> mImageIds;
	
	public InspectionForm() {
		mType = Common.InspectionType.MoveIn;
		mFormId = 0;
		mFormTitle = "";
		mFormDescription = "";
		mIsHistorical = false;
		mObjectType = 0;
		mObjectPointer = 0;
		mDateSubmitted = null;
		mSignatureImage = "";
		mCustomNarrative = "";
		mInProgressInspectionId = 0;
		mHeaders = new ArrayList<InspectionHeader>();
		mImageIds = new ArrayList<Long>();
	}
	
	public Common.InspectionType getType() {
		return mType;
	}
	
	public void setType(Common.InspectionType type) {
		mType = type;
	}
	
	public long getFormId() {
		return mFormId;
	}
	
	public void setFormId(long formId) {
		mFormId = formId;
	}
	
	public String getFormTitle() {
		return mFormTitle;
	}
	
	public void setFormTitle(String formTitle) {
		mFormTitle = formTitle;
	}
	
	public String getFormDescription() {
		return mFormDescription;
	}
	
	public void setFormDescription(String formDescription) {
		mFormDescription = formDescription;
	}
	
	public boolean isHistorical() {
		return mIsHistorical;
	}
	
	public void setHistorical(boolean isHistorical) {
		mIsHistorical = isHistorical;
	}
	
	public long getObjectType() {
		return mObjectType;
	}
	
	public void setObjectType(long objectType) {
		mObjectType = objectType;
	}
	
	public long getObjectPointer() {
		return mObjectPointer;
	}
	
	public void setObjectPointer(long objectPointer) {
		mObjectPointer = objectPointer;
	}
	
	public Calendar getDateSubmitted() {
		return mDateSubmitted;
	}
	
	public void setSignatureImage(String signatureImage) {
		mSignatureImage = signatureImage;
	}
	
	public String getSignatureImage() {
		return mSignatureImage;
	}
	
	public void setCustomNarrative(String customNarrative) {
		mCustomNarrative = customNarrative;
	}
	
	public String getCustomNarrative() {
		return mCustomNarrative;
	}
	
	public void setInProgressInspectionId(long inProgressInspectionId) {
		mInProgressInspectionId = inProgressInspectionId;
	}
	
	public long getInProgressInspectionId() {
		return mInProgressInspectionId;
	}
	
	public void setDateSubmitted(Calendar date) {
		mDateSubmitted = date;
	}
	
	/**
	 * Returns the live list, so callers add or remove headers on this form directly.
	 */
	public ArrayList<InspectionHeader> getHeaders() {
		return mHeaders;
	}
	
	public void addImageId(long imageId) {
		mImageIds.add(imageId);
	}
	
	/**
	 * Empties the list in place; getImageIds keeps returning this same list.
	 */
	public void clearImageIds() {
		mImageIds.clear();
	}
	
	public ArrayList<Long> getImageIds() {
		return mImageIds;
	}
	
	@Override
	@SuppressWarnings("CloneDoesntCallSuperClone")
    public InspectionForm clone() {
		// The new form starts with its own empty lists, so neither list object is shared with this
		// one.
		final InspectionForm clonedData = new InspectionForm();
		clonedData.setType(this.mType);
		clonedData.setFormId(this.mFormId);
		clonedData.setFormTitle(this.mFormTitle);
		clonedData.setFormDescription(this.mFormDescription);
		clonedData.setHistorical(this.mIsHistorical);
		clonedData.setObjectType(this.mObjectType);
		clonedData.setObjectPointer(this.mObjectPointer);
		// Passes the same Calendar object, so both forms share it and a change made through either
		// one is seen by the other.
		clonedData.setDateSubmitted(this.mDateSubmitted);
		clonedData.setSignatureImage(this.mSignatureImage);
		clonedData.setCustomNarrative(this.mCustomNarrative);
		clonedData.setInProgressInspectionId(this.mInProgressInspectionId);
		clonedData.getHeaders().clear();
		// New list holding the same InspectionHeader objects: adding or removing on one form's
		// list does not reach the other, but edits inside a header do.
		clonedData.getHeaders().addAll(this.mHeaders);
		// Copies the image ids one by one in order, so the clone compares equal on this list.
		for (long imageId: this.mImageIds) {
			clonedData.addImageId(imageId);
		}
		return clonedData;
    }

	@Override
	public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof InspectionForm)) return false;
        
        final InspectionForm data = (InspectionForm)o;
        // Scalar fields are checked first so a mismatch returns before the string and list
        // comparisons run.
        if (data.getType() != this.mType) return false;
        if (data.getFormId() != this.mFormId) return false;
        if (data.isHistorical() != this.mIsHistorical) return false;
        if (data.getObjectType() != this.mObjectType) return false;
        if (data.getObjectPointer() != this.mObjectPointer) return false;
        if (data.getInProgressInspectionId() != this.mInProgressInspectionId) return false;
        // Each string passes only when both are null or both hold equal text.
        if (!((data.getFormTitle() == null && this.mFormTitle == null)
        || ((data.getFormTitle() != null) && data.getFormTitle().equals(this.mFormTitle)))) return false;
        if (!((data.getFormDescription() == null && this.mFormDescription == null)
        || ((data.getFormDescription() != null) && data.getFormDescription().equals(this.mFormDescription)))) return false;
        if (!((data.getSignatureImage() == null && this.mSignatureImage == null)
        || ((data.getSignatureImage() != null) && data.getSignatureImage().equals(this.mSignatureImage)))) return false;
        if (!((data.getCustomNarrative() == null && this.mCustomNarrative == null)
        || ((data.getCustomNarrative() != null) && data.getCustomNarrative().equals(this.mCustomNarrative)))) return false;
        // Calendar.equals also compares calendar settings such as the time zone, so the same
        // instant in two zones counts as different.
        if (!((data.getDateSubmitted() == null && this.mDateSubmitted == null)
        || ((data.getDateSubmitted() != null) && data.getDateSubmitted().equals(this.mDateSubmitted)))) return false;

        // Sizes are compared first so the index loop below stays within both lists.
        if (data.getHeaders().size() != this.mHeaders.size()) return false;
        for (int i = 0; i < data.getHeaders().size(); i++) {
        	// Each pair is compared with InspectionHeader.equals, so header order matters as well
        	// as content.
        	if (!data.getHeaders().get(i).equals(this.mHeaders.get(i))) return false;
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
