// Stand-in for the card-wallet checkout SDK (Mastercard Commerce Web SDK, com.mastercard.commerce), which Maven
// Central does not serve. Only the members appclasses/WalletPay and the payment screens call.
package com.mastercard.commerce;

public enum CardType {
    VISA, MASTER, AMEX, DISCOVER, DINERS, JCB
}
