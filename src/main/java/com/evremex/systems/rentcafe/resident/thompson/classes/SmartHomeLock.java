/*
 * Holds the state of one smart lock: ids, gateway, owning user, battery level, lock status, access
 * code and keyholder, plus flags for loading and for whether the code is being shown. Each method
 * is a one-line accessor with no checks, so fields can be set in any order and no field is derived
 * from another. Status starts as Unknown and every string as "".
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.Serializable;

public class SmartHomeLock implements Serializable {

    private String mLockId = "";
    private String mLockName = "";
    private String mLockGateway = "";
    private String mLockVoyagerId = "";
    private String mUserId = "";
    private double mBatteryStatus = 0.0;
    private Common.SmartHomeLockStatus mLockStatus = Common.SmartHomeLockStatus.Unknown;
    /**
     * getLockCode returns this value whatever isShowingCode says; the class does not link the two,
     * so hiding the code is up to whoever reads both.
     */
    private String mLockCode = "";
    /**
     * These two flags change only through their setters and are never derived from the lock
     * status.
     */
    private boolean mIsLoading = false;
    private boolean mIsShowingCode = false;
    private boolean mCanRemoteUnlock = false;
    private String mKeyholderId = "";

    public void setLockId(String value) { mLockId = value; }
    public String getLockId() { return mLockId; }

    public void setLockName(String value) { mLockName = value; }
    public String getLockName() { return mLockName; }

    public void setLockGateway(String value) { mLockGateway = value; }
    public String getLockGateway() { return mLockGateway; }

    public void setLockVoyagerId(String value) { mLockVoyagerId = value; }
    public String getLockVoyagerId() { return mLockVoyagerId; }

    public void setUserId(String value) { mUserId = value; }
    public String getUserId() { return mUserId; }

    public void setBatteryStatus(double value) { mBatteryStatus = value; }
    public double getBatteryStatus() { return mBatteryStatus; }

    public void setLockStatus(Common.SmartHomeLockStatus value) { mLockStatus = value; }
    public Common.SmartHomeLockStatus getLockStatus() { return mLockStatus; }

    public void setLockCode(String value) { mLockCode = value; }
    public String getLockCode() { return mLockCode; }

    public void setLoading(boolean value) { mIsLoading = value; }
    public boolean isLoading() { return mIsLoading; }

    public void setShowingCode(boolean value) { mIsShowingCode = value; }
    public boolean isShowingCode() { return mIsShowingCode; }

    public void setCanRemoteUnlock(boolean value) { mCanRemoteUnlock = value; }
    public boolean canRemoteUnlock() { return mCanRemoteUnlock; }

    public void setKeyholderId(String value) { mKeyholderId = value; }
    public String getKeyholderId() { return mKeyholderId; }
}
