/*
 * Records one smart home device: its identifiers, owning user, battery and brightness readings,
 * status, and remote-unlock details for devices tied to a door. Every method reads or writes a
 * single field, with no validation or derived values, so any consistency between fields is left to
 * callers. Type and status start as Unknown, strings as "" and readings as 0.0 until a setter
 * runs.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.Serializable;

public class SmartHomeDevice implements Serializable {
	
	private Common.SmartHomeDeviceType mDeviceType = Common.SmartHomeDeviceType.Unknown;
	private String mDeviceId = "";
	private String mDeviceName = "";
	private String mGatewayId = "";
	private String mDeviceVoyagerId = "";
	private String mUserId = "";
	/**
	 * Battery and brightness are raw doubles with no range or unit enforced here, so a value of
	 * 0.0 cannot tell an unset reading from a real reading of zero.
	 */
	private double mBatteryStatus = 0.0;
	private Common.SmartHomeDeviceStatus mDeviceStatus = Common.SmartHomeDeviceStatus.Unknown;
	private double mBrightnessLevel = 0.0;
	private boolean mIsLoading = false;
	private String mDoorId = "";
	private boolean mCanRemoteUnlock = false;
	/**
	 * Unlike SmartHomeAmenitySpace, which keeps its unlock window as Calendar objects, these times
	 * are plain strings that this class never parses or compares; they start as empty strings.
	 */
	private String mRemoteUnlockStartTime = "";
	private String mRemoteUnlockEndTime = "";
	
	public void setDeviceType(Common.SmartHomeDeviceType value) { mDeviceType = value; }
	public Common.SmartHomeDeviceType getDeviceType() { return mDeviceType; }
	
	public void setDeviceId(String value) { mDeviceId = value; }
	public String getDeviceId() { return mDeviceId; }
	
	public void setDeviceName(String value) { mDeviceName = value; }
	public String getDeviceName() { return mDeviceName; }
	
	public void setGatewayId(String value) { mGatewayId = value; }
	public String getGatewayId() { return mGatewayId; }
	
	public void setDeviceVoyagerId(String value) { mDeviceVoyagerId = value; }
	public String getDeviceVoyagerId() { return mDeviceVoyagerId; }
	
	public void setUserId(String value) { mUserId = value; }
	public String getUserId() { return mUserId; }
	
	public void setBatteryStatus(double value) { mBatteryStatus = value; }
	public double getBatteryStatus() { return mBatteryStatus; }
	
	public void setDeviceStatus(Common.SmartHomeDeviceStatus value) { mDeviceStatus = value; }
	public Common.SmartHomeDeviceStatus getDeviceStatus() { return mDeviceStatus; }
	
	public void setBrightnessLevel(double value) { mBrightnessLevel = value; }
	public double getBrightnessLevel() { return mBrightnessLevel; }
	
	public void setLoading(boolean value) { mIsLoading = value; }
	public boolean isLoading() { return mIsLoading; }
	
	public void setDoorId(String value) { mDoorId = value; }
	public String getDoorId() { return mDoorId; }
	
	public void setCanRemoteUnlock(boolean value) { mCanRemoteUnlock = value; }
	public boolean canRemoteUnlock() { return mCanRemoteUnlock; }
	
	public void setRemoteUnlockStartTime(String value) { mRemoteUnlockStartTime = value; }
	public String getRemoteUnlockStartTime() { return mRemoteUnlockStartTime; }
	
	public void setRemoteUnlockEndTime(String value) { mRemoteUnlockEndTime = value; }
	public String getRemoteUnlockEndTime() { return mRemoteUnlockEndTime; }
	
}
