/*
 * Thin static forwarders to Android framework calls and constructors with no logic of their own;
 * most members pass their arguments straight through and return the result unchanged.
 */
package com.evremex.systems.rentcafe.resident.thompson.utils;

import android.app.NotificationChannel;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;

import androidx.fragment.app.FragmentActivity;

import com.evremex.systems.rentcafe.resident.thompson.views.redesign.HomeActivity;

import javax.crypto.Cipher;

/**
 * Static helpers that each wrap one platform API call or constructor.
 */
public final class PlatformApiCalls {
    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED. These framework calls need
     * API 23 or later, and no wrapper here checks the API level.
     */
    public static int checkSelfPermission(FragmentActivity fragmentActivity, String str) {
        return fragmentActivity.checkSelfPermission(str);
    }

    /**
     * NotificationChannel exists only from API 26, so callers must guard on the API level.
     */
    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static FingerprintManager.CryptoObject newCryptoObject(Cipher cipher) {
        return new FingerprintManager.CryptoObject(cipher);
    }

    public static KeyGenParameterSpec.Builder newKeyGenParameterSpecBuilder(String keystoreAlias, int purposes) {
        return new KeyGenParameterSpec.Builder(keystoreAlias, purposes);
    }

    /**
     * Returns null when cls is not a supported system service class.
     */
    public static Object getSystemService(FragmentActivity fragmentActivity, Class cls) {
        return fragmentActivity.getSystemService(cls);
    }

    public static Object getSystemService(HomeActivity homeActivity, Class cls) {
        return homeActivity.getSystemService(cls);
    }

    public static void m() {}

    public static void m$1() {}

    public static void m$2() {}
}
