/*
 * Groups the rentable items of one type offered with a lease, as a serializable bean. It holds a
 * charge code id, a service-charge flag, per-unit prices, the chosen quantity with its totals, a
 * tier and the list of items. The quantity totals are stored apart from the unit prices and the
 * quantity, and nothing here multiplies them, so callers set all three to keep them aligned. clone
 * makes a new instance that shares the same item list.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;
import java.util.ArrayList;

public class LeaseRentableType implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private long mTypeId = 0;
	private String mTypeDescription = "";
	private long mChargeCodeId = 0;
	private boolean mIsServiceCharge = false;
	private double mPriceOriginal = 0;
	private double mPriceDiscounted = 0;
    /**
     * The selected quantity and its two totals are independent fields. With a unit price of 25 and
     * a quantity of 3, getSelectedQuantityPriceOriginal returns 75 only if a caller stored 75.
     */
    private int mSelectedQuantity = 0;
    private double mSelectedQuantityPriceOriginal = 0;
    private double mSelectedQuantityPriceDiscounted = 0; 
	private long mTier = 0;
	/**
	 * Starts empty; getItems returns this live list, and setItems stores the given reference
	 * without copying.
	 */
	private ArrayList<LeaseRentableItem> mItems = new ArrayList<LeaseRentableItem>();
	
	public long getTypeId() {
		return mTypeId;
	}
	public void setTypeId(long typeId) {
		mTypeId = typeId;
	}
	public String getTypeDescription() {
		return mTypeDescription;
	}
	public void setTypeDescription(String typeDescription) {
		mTypeDescription = typeDescription;
	}
	public long getChargeCodeId() {
		return mChargeCodeId;
	}
	public void setChargeCodeId(long chargeCodeId) {
		mChargeCodeId = chargeCodeId;
	}
	public boolean isServiceCharge() {
		return mIsServiceCharge;
	}
	public void setServiceCharge(boolean isServiceCharge) {
		mIsServiceCharge = isServiceCharge;
	}
	public double getPriceOriginal() {
		return mPriceOriginal;
	}
	public void setPriceOriginal(double priceOriginal) {
		mPriceOriginal = priceOriginal;
	}
	public double getPriceDiscounted() {
		return mPriceDiscounted;
	}
	public void setPriceDiscounted(double priceDiscounted) {
		mPriceDiscounted = priceDiscounted;
	}
	public int getSelectedQuantity() {
		return mSelectedQuantity;
	}
	public void setSelectedQuantity(int selectedQuantity) {
	    mSelectedQuantity = selectedQuantity;
    }
    public double getSelectedQuantityPriceOriginal() {
        return mSelectedQuantityPriceOriginal;
    }
    public void setSelectedQuantityPriceOriginal(double selectedQuantityPriceOriginal) {
        mSelectedQuantityPriceOriginal = selectedQuantityPriceOriginal;
    }
	public double getSelectedQuantityPriceDiscounted() {
		return mSelectedQuantityPriceDiscounted;
	}
	public void setSelectedQuantityPriceDiscounted(double selectedQuantityPriceDiscounted) {
		mSelectedQuantityPriceDiscounted = selectedQuantityPriceDiscounted;
	}
	
	public long getTier() {
        return mTier;
    }
    public void setTier(long tier) {
        mTier = tier;
    }
    public ArrayList<LeaseRentableItem> getItems() {
		return mItems;
	}
	public void setItems(ArrayList<LeaseRentableItem> items) {
		mItems = items;
	}
	
	/**
	 * Copies every field through the setters, but the item list is passed by reference and its
	 * LeaseRentableItem entries are not cloned. Toggling an item's selection through the copy
	 * therefore also changes it in the original.
	 */
	public LeaseRentableType clone() { 
        LeaseRentableType leaseRentableType = new LeaseRentableType();
        leaseRentableType.setTypeId(mTypeId);
        leaseRentableType.setTypeDescription(mTypeDescription);
        leaseRentableType.setChargeCodeId(mChargeCodeId);
        leaseRentableType.setServiceCharge(mIsServiceCharge);
        leaseRentableType.setPriceOriginal(mPriceOriginal);
        leaseRentableType.setPriceDiscounted(mPriceDiscounted);
        leaseRentableType.setSelectedQuantity(mSelectedQuantity);
        leaseRentableType.setSelectedQuantityPriceOriginal(mSelectedQuantityPriceOriginal);
        leaseRentableType.setSelectedQuantityPriceDiscounted(mSelectedQuantityPriceDiscounted);
        leaseRentableType.setTier(mTier);
        leaseRentableType.setItems(mItems);
        return leaseRentableType;
    }
	
}
