// Stand-in for the card-wallet checkout SDK (Mastercard Commerce Web SDK, com.mastercard.commerce), which Maven
// Central does not serve. Only the members appclasses/WalletPay and the payment screens call.
// The wallet's checkout is not rebuilt: a press asks the app for its CheckoutRequest, and the checkout then ends
// unpaid. As the SDK does, it returns to the activity that initialised it with an Intent holding a TransactionId and
// a status, here "cancel"; no wallet ever pays.
package com.mastercard.commerce;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import java.util.UUID;

public class CheckoutButton extends Button {

    CheckoutButton(Activity activity, CheckoutCallback callback) {
        super(activity);
        setText("Checkout with wallet");
        setOnClickListener(v -> callback.getCheckoutRequest(request -> {
            Intent result = new Intent(activity, activity.getClass())
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("TransactionId", UUID.randomUUID().toString())
                    .putExtra("status", "cancel");
            activity.startActivity(result);
        }));
    }
}
