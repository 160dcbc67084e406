/*
 * Holds one inspection header as a serializable record: ids, title, description, display order, a
 * selection flag and an ordered list of InspectionDetail entries. clone gives a separate header
 * with its own list that holds the same detail objects. equals needs every scalar field, both
 * strings and the details in list order to match.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;
import java.util.ArrayList;

public class InspectionHeader implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private long mHeaderId = 0;
	private String mHeaderTitle = "";
	private String mHeaderDescription = "";
	private long mFormId = 0;
	private int mOrder = 0;
	/**
	 * Final and without a setter, so callers change the details only through the list returned by
	 * getDetails.
	 */
	private final ArrayList<InspectionDetail> mDetails = new ArrayList<InspectionDetail>();
	private boolean mIsSelected = false;
	
	public long getHeaderId(){
		return mHeaderId;
	}
	
	public void setHeaderId(long value){
		mHeaderId = value;
	}
	
	public String getHeaderTitle(){
		return mHeaderTitle;
	}
	
	public void setHeaderTitle(String value){
		mHeaderTitle = value;
	}
	
	public String getHeaderDescription(){
		return mHeaderDescription;
	}
	
	public void setHeaderDescription(String value){
		mHeaderDescription = value;
	}
	
	public long getFormId(){
		return mFormId;
	}
	
	public void setFormId(long value){
		mFormId = value;
	}
	
	public int getOrder(){
		return mOrder;
	}
	
	public void setOrder(int value){
		mOrder = value;
	}
	
	public ArrayList<InspectionDetail> getDetails(){
		return mDetails;
	}
	
	public boolean isSelected(){
		return mIsSelected;
	}
	
	public void setSelected(boolean value){
		mIsSelected = value;
	}
	
	/**
	 * Builds the copy through the no-argument constructor and setters. Adding or removing details
	 * on the copy leaves this list alone, but both lists point at the same InspectionDetail
	 * objects.
	 */
	@Override
	public InspectionHeader clone(){
		InspectionHeader clone = new InspectionHeader();
		
		clone.setHeaderId(mHeaderId);
		clone.setHeaderTitle(mHeaderTitle);
		clone.setHeaderDescription(mHeaderDescription);
		clone.setFormId(mFormId);
		clone.setOrder(mOrder);
		clone.getDetails().clear();
		clone.getDetails().addAll(mDetails);
		clone.setSelected(mIsSelected);
		
		return clone;
	}
	
	@Override
	public boolean equals(Object o){
		boolean output = true;
		if(this != o){
			if(o instanceof InspectionHeader){
				InspectionHeader header = (InspectionHeader)o;
				// Strings match when both are null or both are equal; the fields start as empty
				// strings, but the setters accept null.
				output = header.getHeaderId() == mHeaderId &&
						header.getFormId() == mFormId && header.getOrder() == mOrder &&
						header.isSelected() == mIsSelected &&
						((header.getHeaderTitle() == null && mHeaderTitle == null) ||
								(header.getHeaderTitle() != null && header.getHeaderTitle().equals(mHeaderTitle))) &&
						((header.getHeaderDescription() == null && mHeaderDescription == null) ||
							(header.getHeaderDescription() != null && header.getHeaderDescription().equals(mHeaderDescription)));
				
				if(output){
					// Sizes are checked first so the loop can index both lists with the same i.
					// Details [a, b] against [b, a] pass this check but fail in the loop.
					if(header.getDetails().size() != mDetails.size()) output = false;
					
					if(output){
						for(int i = 0; i < header.getDetails().size(); i++){
							output = header.getDetails().get(i).equals(mDetails.get(i));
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
