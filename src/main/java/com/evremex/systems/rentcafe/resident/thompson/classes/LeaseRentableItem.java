/*
 * Describes one rentable item offered under a lease rentable type, as a serializable bean: its
 * code and description, its availability date and reservation id, its price before and after
 * discount, and a selection flag. Setters store values unchanged, and clone copies every field
 * into a new instance.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;
import java.util.Calendar;

public class LeaseRentableItem implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private long mItemId = 0;
	private String mCode = "";
	private String mItemDescription = "";
	/**
	 * Null until set, so getAvailableDate can return null.
	 */
	private Calendar mAvailableDate = null;
	private long mTenantReservedId = 0;
	/**
	 * The two prices are stored independently and the discounted one is never derived from the
	 * original; a pair such as 100 and 0 stays exactly as given.
	 */
	private double mItemPriceOriginal = 0;
	private double mItemPriceDiscounted = 0;
    private boolean mIsSelected = false;

    public long getItemId() {
		return mItemId;
	}
	public void setItemId(long itemId) {
		mItemId = itemId;
	}
	public String getCode() {
		return mCode;
	}
	public void setCode(String code) {
		mCode = code;
	}
	public String getItemDescription() {
		return mItemDescription;
	}
	public void setItemDescription(String itemDescription) {
		mItemDescription = itemDescription;
	}
	public Calendar getAvailableDate() {
		return mAvailableDate;
	}
	public void setAvailableDate(Calendar availableDate) {
		mAvailableDate = availableDate;
	}
	public long getTenantReservedId() {
		return mTenantReservedId;
	}
	public void setTenantReservedId(long tenantReservedId) {
		mTenantReservedId = tenantReservedId;
	}
	public double getItemPriceOriginal() {
        return mItemPriceOriginal;
    }
    public void setItemPriceOriginal(double itemPriceOriginal) {
        mItemPriceOriginal = itemPriceOriginal;
    }
    public double getItemPriceDiscounted() {
        return mItemPriceDiscounted;
    }
	public void setItemPriceDiscounted(double itemPriceDiscounted) {
		mItemPriceDiscounted = itemPriceDiscounted;
	}
    public boolean isSelected() {
        return mIsSelected;
    }
    public void setSelected(boolean selected) {
        this.mIsSelected = selected;
    }
    
    /**
     * Copies every field through the setters, including the selection flag. The availability
     * Calendar ends up as the same object in both instances, so changing its date through one
     * changes the other.
     */
    public LeaseRentableItem clone() { 
        LeaseRentableItem leaseRentableItem = new LeaseRentableItem();
        leaseRentableItem.setItemId(mItemId);
        leaseRentableItem.setCode(mCode);
        leaseRentableItem.setItemDescription(mItemDescription);
        leaseRentableItem.setAvailableDate(mAvailableDate);
        leaseRentableItem.setTenantReservedId(mTenantReservedId);
        leaseRentableItem.setItemPriceOriginal(mItemPriceOriginal);
        leaseRentableItem.setItemPriceDiscounted(mItemPriceDiscounted);
        leaseRentableItem.setSelected(mIsSelected);
        return leaseRentableItem;
    }
	
}
