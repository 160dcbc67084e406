/*
 * Holds one package record as a plain serializable value: property, unit and tenant identifiers
 * and codes, arrival and pickup details, and the tracking barcode. Each field is read and written
 * through its own getter and setter, with no checks. clone builds a new instance by passing every
 * field through those setters. Before any setter runs, text fields are empty strings, numbers are
 * zero, flags are false and the two dates are null, so only the dates can be null at that point.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;
import java.util.Calendar;

public class Package implements Serializable {
	/**
	 * Serialization matches stored copies to this class by this value, so older serialized
	 * packages stay readable while it is left unchanged.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Every text field defaults to an empty string, so a fresh Package returns "" rather than
	 * null; a setter called with null still stores null.
	 */
	private String mPropertyCode = "", mUnitCode = "", mTenantName = "", mSource = "", mType = "", mPriority = "", mLocation = "", mStatus = "", mBarcode = "", mBarcodeTrackingURL = "", mAuthorizedForPickupBy = "", mPickedUpBy = "";
	private int mPropertyId = 0, mUnitId = 0, mTenantId = 0, mPackageId = 0;
	/**
	 * Both dates start as null and stay null until set, so readers must check them before use.
	 */
	private Calendar mPackageDate = null, mAuthorizedForPickupDate = null;
	private int mDaysOnHand = 0, mQuantity = 0;
	private boolean mIsInbound = false, mIsAuthorizedForPickup = false;
	
	public Package() { }

	public String getPropertyCode() { return mPropertyCode; }
	public void setPropertyCode(String pPropertyCode) { mPropertyCode = pPropertyCode; }

	public int getPropertyId() { return mPropertyId; }
	public void setPropertyId(int pPropertyId) { mPropertyId = pPropertyId; }

	public String getUnitCode() { return mUnitCode; }
	public void setUnitCode(String pUnitCode) { mUnitCode = pUnitCode; }

	public int getUnitId() { return mUnitId; }
	public void setUnitId(int pUnitId) { mUnitId = pUnitId; }

	public int getTenantId() { return mTenantId; }
	public void setTenantId(int pTenantId) { mTenantId = pTenantId; }

	public int getPackageId() { return mPackageId; }
	public void setPackageId(int pPackageId) { mPackageId = pPackageId; }

	public String getTenantName() { return mTenantName; }
	public void setTenantName(String pTenantName) { mTenantName = pTenantName; }

	public String getSource() { return mSource; }
	public void setSource(String pSource) { mSource = pSource; }

	public String getType() { return mType; }
	public void setType(String pType) { mType = pType; }

	public Calendar getPackageDate() { return mPackageDate; }
	public void setPackageDate(Calendar pPackageDate) { mPackageDate = pPackageDate; }

	/**
	 * Stored exactly as given; nothing here derives it from the package date.
	 */
	public int getDaysOnHand() { return mDaysOnHand; }
	public void setDaysOnHand(int pDaysOnHand) { mDaysOnHand = pDaysOnHand; }

	public String getPriority() { return mPriority; }
	public void setPriority(String pPriority) { mPriority = pPriority; }

	public String getLocation() { return mLocation; }
	public void setLocation(String pLocation) { mLocation = pLocation; }

	public int getQuantity() { return mQuantity; }
	public void setQuantity(int pQuantity) { mQuantity = pQuantity; }

	public boolean isInbound() { return mIsInbound; }
	public void setIsInbound(boolean pIsInbound) { mIsInbound = pIsInbound; }

	public String getStatus() { return mStatus; }
	public void setStatus(String pStatus) { mStatus = pStatus; }

	public String getBarcode() { return mBarcode; }
	public void setBarcode(String pBarcode) { mBarcode = pBarcode; }
	
	public String getBarcodeTrackingURL() { return mBarcodeTrackingURL; }
	public void setBarcodeTrackingURL(String pBarcodeTrackingURL) { mBarcodeTrackingURL = pBarcodeTrackingURL; }
	
	/**
	 * Setting this flag neither fills in nor clears the authorizing name or date; callers set
	 * those separately.
	 */
	public boolean isAuthorizedForPickup() { return mIsAuthorizedForPickup; }
	public void setAuthorizedForPickup(boolean pIsAuthorizedForPickup) { mIsAuthorizedForPickup = pIsAuthorizedForPickup; }
	
	public String getAuthorizedForPickupBy() { return mAuthorizedForPickupBy; }
	public void setAuthorizedForPickupBy(String pAuthorizedForPickupBy) { mAuthorizedForPickupBy = pAuthorizedForPickupBy; }
	
	public Calendar getAuthorizedForPickupDate() { return mAuthorizedForPickupDate; }
	public void setAuthorizedForPickupDate(Calendar pAuthorizedForPickupDate) { mAuthorizedForPickupDate = pAuthorizedForPickupDate; }
	
	public String getPickedUpBy() { return mPickedUpBy; }
	public void setPickedUpBy(String pPickedUpBy) { mPickedUpBy = pPickedUpBy; }
	
	/**
	 * Copies field by field into a new Package instead of calling Object.clone, so no Cloneable
	 * contract is involved. Strings and primitives need no deeper copy. The two Calendar values
	 * are passed as the same objects, so changing a date on the copy through Calendar setters also
	 * changes it on the original.
	 */
	public Package clone() {
		Package package_ = new Package();
		
		package_.setPropertyCode(mPropertyCode);
		package_.setPropertyId(mPropertyId);
		package_.setUnitId(mUnitId);
		package_.setUnitCode(mUnitCode);
		package_.setTenantId(mTenantId);
		package_.setPackageId(mPackageId);
		package_.setTenantName(mTenantName);
		package_.setSource(mSource);
		package_.setType(mType);
		package_.setPackageDate(mPackageDate);
		package_.setDaysOnHand(mDaysOnHand);
		package_.setPriority(mPriority);
		package_.setLocation(mLocation);
		package_.setQuantity(mQuantity);
		package_.setIsInbound(mIsInbound);
		package_.setStatus(mStatus);
		package_.setBarcode(mBarcode);
		package_.setBarcodeTrackingURL(mBarcodeTrackingURL);
		package_.setAuthorizedForPickup(mIsAuthorizedForPickup);
		package_.setAuthorizedForPickupBy(mAuthorizedForPickupBy);
		package_.setAuthorizedForPickupDate(mAuthorizedForPickupDate);
		package_.setPickedUpBy(mPickedUpBy);
		
		return package_;
	}
}
