package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeLock;

/**
 * Asks for a new access code for one lock and reads the new code back (getLockCode()).
 */
public class SmartHomeLockCodeResetWs extends SmartHomeLockCodeGetWs {

	public void resetLockCode(Activity activity, SmartHomeLock smartLock) throws Exception {
		postForLockCode(activity, smartLock, "ResetLockCode");
	}
}
