// Stand-in for the card-wallet checkout SDK (Mastercard Commerce Web SDK, com.mastercard.commerce), which Maven
// Central does not serve. Only the members appclasses/WalletPay and the payment screens call.
package com.mastercard.commerce;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class CommerceConfig {

    private final Locale mLocale;
    private final String mCheckoutId;
    private final String mCheckoutUrl;
    private final Set<CardType> mAllowedCardTypes;

    public CommerceConfig(Locale locale, String checkoutId, String checkoutUrl, Set<CardType> allowedCardTypes) {
        mLocale = locale;
        mCheckoutId = checkoutId;
        mCheckoutUrl = checkoutUrl;
        mAllowedCardTypes = Collections.unmodifiableSet(new HashSet<>(allowedCardTypes));
    }

    public Locale getLocale() {
        return mLocale;
    }

    public String getCheckoutId() {
        return mCheckoutId;
    }

    public String getCheckoutUrl() {
        return mCheckoutUrl;
    }

    public Set<CardType> getAllowedCardTypes() {
        return mAllowedCardTypes;
    }
}
