// Stand-in for the card-wallet checkout SDK (Mastercard Commerce Web SDK, com.mastercard.commerce), which Maven
// Central does not serve. Only the members appclasses/WalletPay and the payment screens call.
package com.mastercard.commerce;

import android.app.Activity;

public final class CommerceWebSdk {

    private static final CommerceWebSdk INSTANCE = new CommerceWebSdk();

    private Activity mActivity;
    private CommerceConfig mConfig;

    private CommerceWebSdk() {
    }

    public static CommerceWebSdk getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(Activity activity, CommerceConfig config) {
        boolean again = mConfig != null;
        mActivity = activity; // the checkout returns to the latest activity
        mConfig = config;
        if (again) {
            throw new IllegalStateException("SDK is already initialized");
        }
    }

    public synchronized CheckoutButton getCheckoutButton(CheckoutCallback callback) {
        if (mConfig == null) {
            throw new IllegalStateException("SDK is not initialized");
        }
        return new CheckoutButton(mActivity, callback);
    }
}
