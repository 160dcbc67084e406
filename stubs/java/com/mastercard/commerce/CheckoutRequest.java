// Stand-in for the card-wallet checkout SDK (Mastercard Commerce Web SDK, com.mastercard.commerce), which Maven
// Central does not serve. Only the members appclasses/WalletPay and the payment screens call.
package com.mastercard.commerce;

public final class CheckoutRequest {

    private final double mAmount;
    private final String mCartId;
    private final String mCurrency;

    private CheckoutRequest(Builder b) {
        mAmount = b.mAmount;
        mCartId = b.mCartId;
        mCurrency = b.mCurrency;
    }

    public double getAmount() {
        return mAmount;
    }

    public String getCartId() {
        return mCartId;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public static final class Builder {
        private double mAmount;
        private String mCartId;
        private String mCurrency;

        public Builder amount(double amount) {
            mAmount = amount;
            return this;
        }

        public Builder cartId(String cartId) {
            mCartId = cartId;
            return this;
        }

        public Builder currency(String currency) {
            mCurrency = currency;
            return this;
        }

        public CheckoutRequest build() {
            if (mCartId == null || mCurrency == null) {
                throw new IllegalStateException("cartId and currency are required");
            }
            return new CheckoutRequest(this);
        }
    }
}
