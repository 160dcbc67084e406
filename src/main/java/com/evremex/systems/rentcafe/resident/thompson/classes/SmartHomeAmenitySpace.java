/*
 * Describes an amenity space that can be opened remotely, pairing its id, name and keyholder with
 * a door id and an optional unlock time window. Every member is a direct getter or setter with no
 * checks, so callers fill it field by field. The device type starts as AmenitySpace rather than
 * Unknown, so an instance already reports itself as an amenity space before any setter runs.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.Serializable;
import java.util.Calendar;

public class SmartHomeAmenitySpace implements Serializable {
	
	private Common.SmartHomeDeviceType mDeviceType = Common.SmartHomeDeviceType.AmenitySpace;
	private String mAmenitySpaceId = "";
	private String mAmenitySpaceName = "";
	private String mKeyholderId = "";
	
	/**
	 * A plain flag that nothing in this class derives or resets; it changes only through
	 * setIsLoading.
	 */
	private boolean mIsLoading = false;
	
	private String mDoorId = "";
	private boolean mCanRemoteUnlock = false;
	/**
	 * Both window bounds stay null until set, so readers must null-check them before comparing
	 * times, and nothing here checks that the start comes before the end.
	 */
	private Calendar mRemoteUnlockStartTime = null;
	private Calendar mRemoteUnlockEndTime = null;
	
	public Common.SmartHomeDeviceType getDeviceType() { return mDeviceType; }
	public void setDeviceType(Common.SmartHomeDeviceType value) { mDeviceType = value; }
	
	public String getAmenitySpaceId() { return mAmenitySpaceId; }
	public void setAmenitySpaceId(String value) { mAmenitySpaceId = value; }
	
	public String getAmenitySpaceName() { return mAmenitySpaceName; }
	public void setAmenitySpaceName(String value) { mAmenitySpaceName = value; }
	
	public String getKeyholderId() { return mKeyholderId; }
	public void setKeyholderId(String value) { mKeyholderId = value; }
	
	public String getDoorId() { return mDoorId; }
	public void setDoorId(String value) { mDoorId = value; }
	
	public boolean canRemoteUnlock() { return mCanRemoteUnlock; }
	public void setCanRemoteUnlock(boolean value) { mCanRemoteUnlock = value; }
	
	public Calendar getRemoteUnlockStartTime() { return mRemoteUnlockStartTime; }
	public void setRemoteUnlockStartTime(Calendar value) { mRemoteUnlockStartTime = value; }
	
	public Calendar getRemoteUnlockEndTime() { return mRemoteUnlockEndTime; }
	public void setRemoteUnlockEndTime(Calendar value) { mRemoteUnlockEndTime = value; }
	
	public boolean isLoading() { return mIsLoading; }
	public void setIsLoading(boolean value) { mIsLoading = value; }
}
