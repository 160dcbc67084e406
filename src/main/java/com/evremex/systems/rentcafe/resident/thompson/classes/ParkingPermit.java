/*
 * Holds one parking permit, its vehicle and insurance details, and lists of permit types, spot
 * types, zones, spots and countries. Scalar fields use plain getters and setters. Each list field
 * is a final ArrayList whose setter empties it and copies in the given elements, so a list
 * obtained from a getter stays attached to the permit. clone builds a new permit and calls clone
 * on the zone, spot and vehicle. equals compares the scalar values and the selected zone, spot and
 * spot type, but none of the lists.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class ParkingPermit implements Serializable {
	private static final long serialVersionUID = 1L;

	private long mPermitId = 0;
	private String mPermitNumber = "", mPermitNumberAccessible = "";
	private int mPermitStatusInt = 0;
	private String mPermitStatus = "";
	private double mCost = 0.0;
	private long mPermitTypeId = 0;
	private String mPermitTypeName = "";
	/**
	 * Final and created once: setPermitTypes refills this same list and getPermitTypes hands it
	 * out directly, so a caller that adds to the returned list changes the permit.
	 */
	private final ArrayList<ParkingPermitType> mPermitTypes = new ArrayList<ParkingPermitType>();
	private long mSpotTypeId = 0;
	private String mSpotTypeName = "";
	/**
	 * The selected spot type is held both as this object and as the id and name fields above; the
	 * setters do not keep them in step, and equals compares all three.
	 */
	private ParkingSpotType mSpotType = null;
	private final ArrayList<ParkingSpotType> mSpotTypes = new ArrayList<ParkingSpotType>();
	private long mZoneId = 0;
	private String mZoneName = "";
	private ParkingZone mZone = null;
	private final ArrayList<ParkingZone> mZones = new ArrayList<ParkingZone>();
	private long mSpotId = 0;
	private String mSpotName = "";
	private ParkingSpot mSpot = null;
	private final ArrayList<ParkingSpot> mSpots = new ArrayList<ParkingSpot>();
	private long mRentableItemId = 0;
	private Calendar mStartDate = null, mEndDate = null;
	private String mNotes = "";
	private Calendar mCreatedDate = null;
	private String mCreatedBy = "";
	/**
	 * May be null; getVehicle then returns a new empty Vehicle, while clone and equals read this
	 * field directly.
	 */
	private Vehicle mVehicle = null;
	private String mInsuranceCompany = "", mInsurancePolicyNumber = "", mInsurancePhoneNumber = "";
	/**
	 * Like the other lists, it starts empty and is never null, because every setter call replaces
	 * only its contents.
	 */
	private final ArrayList<Country> mCountries = new ArrayList<Country>();

	public ParkingPermit() {}

	public long getPermitId() { return mPermitId; }
	public void setPermitId(long pPermitId) { mPermitId = pPermitId; }
	
	public String getPermitNumber() { return mPermitNumber; }
	public void setPermitNumber(String pPermitNumber) { mPermitNumber = pPermitNumber; }
	
	public String getPermitNumberAccessible() { return mPermitNumberAccessible; }
	public void setPermitNumberAccessible(String pPermitNumberAccessible) { mPermitNumberAccessible = pPermitNumberAccessible; }
	
	public int getPermitStatusInt() { return mPermitStatusInt; }
	public void setPermitStatusInt(int pPermitStatusInt) { mPermitStatusInt = pPermitStatusInt; }
	
	public String getPermitStatus() { return mPermitStatus; }
	public void setPermitStatus(String pPermitStatus) { mPermitStatus = pPermitStatus; }
	
	public double getCost() { return mCost; }
	public void setCost(double pCost) { mCost = pCost; }
	
	public long getPermitTypeId() { return mPermitTypeId; }
	public void setPermitTypeId(long pPermitTypeId) { mPermitTypeId = pPermitTypeId; }
	
	public String getPermitTypeName() { return mPermitTypeName; }
	public void setPermitTypeName(String pPermitTypeName) { mPermitTypeName = pPermitTypeName; }
	
	public ArrayList<ParkingPermitType> getPermitTypes() { return mPermitTypes; }
	/**
	 * Clears first, then copies, so null leaves the list empty. Passing the list returned by
	 * getPermitTypes clears it before the copy, so the permit ends up with no types; the other
	 * list setters behave the same way.
	 */
	public void setPermitTypes(ArrayList<ParkingPermitType> pPermitTypes) {
		mPermitTypes.clear();
		if (pPermitTypes != null)
		{
			mPermitTypes.addAll(pPermitTypes);
		}
	}
	
	public long getSpotTypeId() { return mSpotTypeId; }
	public void setSpotTypeId(long pSpotTypeId) { mSpotTypeId = pSpotTypeId; }
	
	public String getSpotTypeName() { return mSpotTypeName; }
	public void setSpotTypeName(String pSpotTypeName) { mSpotTypeName = pSpotTypeName; }
	
	public ParkingSpotType getSpotType() { return mSpotType; }
	public void setSpotType(ParkingSpotType pSpotType) { mSpotType = pSpotType; }
	
	public ArrayList<ParkingSpotType> getSpotTypes() { return mSpotTypes; }
	public void setSpotTypes(ArrayList<ParkingSpotType> pSpotTypes) {
		mSpotTypes.clear();
		if (pSpotTypes != null)
		{
			mSpotTypes.addAll(pSpotTypes);
		}
	}
	
	public long getZoneId() { return mZoneId; }
	public void setZoneId(long pZoneId) { mZoneId = pZoneId; }
	
	public String getZoneName() { return mZoneName; }
	public void setZoneName(String pZoneName) { mZoneName = pZoneName; }
	
	public ParkingZone getZone() { return mZone; }
	public void setZone(ParkingZone pZone) { mZone = pZone; }
	
	public ArrayList<ParkingZone> getZones() { return mZones; }
	public void setZones(ArrayList<ParkingZone> pZones) {
		mZones.clear();
		if (pZones != null)
		{
			mZones.addAll(pZones);
		}
	}
	
	public long getSpotId() { return mSpotId; }
	public void setSpotId(long pSpotId) { mSpotId = pSpotId; }
	
	public String getSpotName() { return mSpotName; }
	public void setSpotName(String pSpotName) { mSpotName = pSpotName; }
	
	public ParkingSpot getSpot() { return mSpot; }
	public void setSpot(ParkingSpot pSpot) { mSpot = pSpot; }
	
	public ArrayList<ParkingSpot> getSpots() { return mSpots; }
	public void setSpots(ArrayList<ParkingSpot> pSpots) {
		mSpots.clear();
		if (pSpots != null)
		{
			mSpots.addAll(pSpots);
		}
	}
	
	public long getRentableItemId() { return mRentableItemId; }
	public void setRentableItemId(long pRentableItemId) { mRentableItemId = pRentableItemId; }
	
	public Calendar getStartDate() { return mStartDate; }
	public void setStartDate(Calendar pStartDate) { mStartDate = pStartDate; }
	
	public Calendar getEndDate() { return mEndDate; }
	public void setEndDate(Calendar pEndDate) { mEndDate = pEndDate; }
	
	public String getNotes() { return mNotes; }
	public void setNotes(String pNotes) { mNotes = pNotes; }
	
	public Calendar getCreatedDate() { return mCreatedDate; }
	public void setCreatedDate(Calendar pCreatedDate) { mCreatedDate = pCreatedDate; }
	
	public String getCreatedBy() { return mCreatedBy; }
	public void setCreatedBy(String pCreatedBy) { mCreatedBy = pCreatedBy; }
	
	/**
	 * Never returns null. With no vehicle stored it returns a fresh Vehicle that is not saved, so
	 * edits made to it are lost and two calls return different objects; setVehicle is what
	 * attaches one.
	 */
	public Vehicle getVehicle() { return (mVehicle == null) ? new Vehicle() : mVehicle;	}
	public void setVehicle(Vehicle pVehicle) { mVehicle = pVehicle; }
	
	public String getInsuranceCompany() { return mInsuranceCompany; }
	public void setInsuranceCompany(String pInsuranceCompany) { mInsuranceCompany = pInsuranceCompany; }
	
	public String getInsurancePolicyNumber() { return mInsurancePolicyNumber; }
	public void setInsurancePolicyNumber(String pInsurancePolicyNumber) { mInsurancePolicyNumber = pInsurancePolicyNumber; }
	
	public String getInsurancePhoneNumber() { return mInsurancePhoneNumber; }
	public void setInsurancePhoneNumber(String pInsurancePhoneNumber) { mInsurancePhoneNumber = pInsurancePhoneNumber; }
	
	public ArrayList<Country> getCountries() { return mCountries; }
	public void setCountries(ArrayList<Country> pCountries) {
		mCountries.clear();
		if (pCountries != null)
		{
			mCountries.addAll(pCountries);
		}
	}
	
	/**
	 * Copies every field through the setters. The five lists become new lists holding the same
	 * element objects, and the zone, spot and vehicle go through their clone methods. The spot
	 * type and the Calendar dates are shared with the original, so mutating a date through
	 * Calendar setters affects both permits.
	 */
	public ParkingPermit clone() {
		ParkingPermit permit = new ParkingPermit();
		
		permit.setPermitId(mPermitId);
		permit.setPermitNumber(mPermitNumber);
		permit.setPermitNumberAccessible(mPermitNumberAccessible);
		permit.setPermitStatusInt(mPermitStatusInt);
		permit.setPermitStatus(mPermitStatus);
		permit.setCost(mCost);
		permit.setPermitTypeId(mPermitTypeId);
		permit.setPermitTypeName(mPermitTypeName);
		// The setter copies again into the new permit's own list, so later additions or removals
		// on either permit's list do not reach the other.
		permit.setPermitTypes(new ArrayList<ParkingPermitType>(mPermitTypes));
		permit.setSpotTypeId(mSpotTypeId);
		permit.setSpotTypeName(mSpotTypeName);
		permit.setSpotType(mSpotType);
		permit.setSpotTypes(new ArrayList<ParkingSpotType>(mSpotTypes));
		permit.setZoneId(mZoneId);
		permit.setZoneName(mZoneName);
		// The null check avoids calling clone on a missing zone; the same pattern guards the spot
		// and the vehicle below.
		permit.setZone(mZone == null ? null : mZone.clone());
		permit.setZones(new ArrayList<ParkingZone>(mZones));
		permit.setSpotId(mSpotId);
		permit.setSpotName(mSpotName);
		permit.setSpot(mSpot == null ? null : mSpot.clone());
		permit.setSpots(new ArrayList<ParkingSpot>(mSpots));
		permit.setRentableItemId(mRentableItemId);
		permit.setStartDate(mStartDate);
		permit.setEndDate(mEndDate);
		permit.setNotes(mNotes);
		permit.setCreatedDate(mCreatedDate);
		permit.setCreatedBy(mCreatedBy);
		permit.setVehicle(mVehicle == null ? null : mVehicle.clone());
		permit.setInsuranceCompany(mInsuranceCompany);
		permit.setInsurancePolicyNumber(mInsurancePolicyNumber);
		permit.setInsurancePhoneNumber(mInsurancePhoneNumber);
		permit.setCountries(new ArrayList<Country>(mCountries));
		
		return permit;
	}
	
	/**
	 * Returns true for the same object. Returns false for null or any non-ParkingPermit, since
	 * instanceof is false for null. Otherwise it compares field values in stages, and each later
	 * check runs only while the result is still true.
	 */
	public boolean equals(Object pObject) {
		boolean isEqual = true;
		
		if (this == pObject)
		{
			// same objects are equal
		}
		else if (pObject instanceof ParkingPermit == false)
		{
			isEqual = false;
		}
		else // compare values in each object
		{
			ParkingPermit permit = (ParkingPermit)pObject;
			
			// Numbers are compared with !=, so cost must match exactly: 12.5 and 12.50 are equal,
			// but 0.1 + 0.2 does not equal 0.3. A text or date field matches when both values are
			// null or the other permit's value equals this one's; one null and one non-null is a
			// mismatch. Dates use Calendar.equals, which also compares time zone and other
			// settings, not only the instant. The vehicle is read from the field, not getVehicle,
			// so a missing vehicle compares as null instead of as a fresh empty Vehicle.
			if ((permit.getPermitId() != mPermitId) || (permit.getPermitStatusInt() != mPermitStatusInt) || (permit.getPermitTypeId() != mPermitTypeId) || (permit.getCost() != mCost) || (permit.getSpotTypeId() != mSpotTypeId) || (permit.getZoneId() != mZoneId) || (permit.getSpotId() != mSpotId) || (permit.getRentableItemId() != mRentableItemId) || ((permit.getPermitNumber() == null && mPermitNumber != null || permit.getPermitNumber() != null && permit.getPermitNumber().equals(mPermitNumber) == false) || (permit.getPermitNumberAccessible() == null && mPermitNumberAccessible != null || permit.getPermitNumberAccessible() != null && permit.getPermitNumberAccessible().equals(mPermitNumberAccessible) == false) || (permit.getPermitStatus() == null && mPermitStatus != null || permit.getPermitStatus() != null && permit.getPermitStatus().equals(mPermitStatus) == false) || (permit.getPermitTypeName() == null && mPermitTypeName != null || permit.getPermitTypeName() != null && permit.getPermitTypeName().equals(mPermitTypeName) == false) || (permit.getSpotTypeName() == null && mSpotTypeName != null || permit.getSpotTypeName() != null && permit.getSpotTypeName().equals(mSpotTypeName) == false) || (permit.getZoneName() == null && mZoneName != null || permit.getZoneName() != null && permit.getZoneName().equals(mZoneName) == false) || (permit.getSpotName() == null && mSpotName != null || permit.getSpotName() != null && permit.getSpotName().equals(mSpotName) == false) || (permit.getStartDate() == null && mStartDate != null || permit.getStartDate() != null && permit.getStartDate().equals(mStartDate) == false) || (permit.getEndDate() == null && mEndDate != null || permit.getEndDate() != null && permit.getEndDate().equals(mEndDate) == false) || (permit.getNotes() == null && mNotes != null || permit.getNotes() != null && permit.getNotes().equals(mNotes) == false) || (permit.getCreatedDate() == null && mCreatedDate != null || permit.getCreatedDate() != null && permit.getCreatedDate().equals(mCreatedDate) == false) || (permit.getCreatedBy() == null && mCreatedBy != null || permit.getCreatedBy() != null && permit.getCreatedBy().equals(mCreatedBy) == false) || (permit.mVehicle == null && mVehicle != null || permit.mVehicle != null && permit.mVehicle.equals(mVehicle) == false) || (permit.getInsuranceCompany() == null && mInsuranceCompany != null || permit.getInsuranceCompany() != null && permit.getInsuranceCompany().equals(mInsuranceCompany) == false) || (permit.getInsurancePolicyNumber() == null && mInsurancePolicyNumber != null || permit.getInsurancePolicyNumber() != null && permit.getInsurancePolicyNumber().equals(mInsurancePolicyNumber) == false) || (permit.getInsurancePhoneNumber() == null && mInsurancePhoneNumber != null || permit.getInsurancePhoneNumber() != null && permit.getInsurancePhoneNumber().equals(mInsurancePhoneNumber) == false)))
			{
				isEqual = false;
			}
			
			// The spot, zone and spot type are compared by calling equals on the other permit's
			// object with this permit's value, after a null check on the other side; two nulls
			// count as equal.
			if (isEqual == true && (permit.getSpot() == null ? mSpot != null : permit.getSpot().equals(mSpot) == false))
			{
				isEqual = false;
			}
			
			if (isEqual == true && (permit.getZone() == null ? mZone != null : permit.getZone().equals(mZone) == false))
			{
				isEqual = false;
			}
			
			if (isEqual == true && (permit.getSpotType() == null ? mSpotType != null : permit.getSpotType().equals(mSpotType) == false))
			{
				isEqual = false;
			}
		}
		
		return isEqual;
	}
}
