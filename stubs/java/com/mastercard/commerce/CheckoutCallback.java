// Stand-in for the card-wallet checkout SDK (Mastercard Commerce Web SDK, com.mastercard.commerce), which Maven
// Central does not serve. Only the members appclasses/WalletPay and the payment screens call.
package com.mastercard.commerce;

public interface CheckoutCallback {

    /** Asked when the user presses the checkout button; the app answers through the listener. */
    void getCheckoutRequest(CheckoutRequestListener listener);

    interface CheckoutRequestListener {
        void setRequest(CheckoutRequest request);
    }
}
