/*
 * Describes a saved card payment account: number, type, association, holder, security code,
 * expiry, billing address, linked ids and two flags. It extends IconActionDropDownItem and
 * supplies the text for that item: a one-line title built from the association, a type
 * abbreviation and the stored number, with no subtitle and no status image. The constructor sets
 * strings to "", numbers and flags to zero or false, the type to CreditCard and a new Address, so
 * getBillingAddress returns null only after it is set to null.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import android.app.Activity;
import android.content.Context;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.Serializable;

public class CreditCardAccount extends IconActionDropDownItem implements Serializable{

    private static final long serialVersionUID = 1L;

    private long mCardId;
    private String mCardNumber;
    /**
     * Defaults to CreditCard; getActionViewTitle treats every other value as debit when it chooses
     * the abbreviation.
     */
    private Common.PaymentType mCardType;
    private String mCardAssociation;
    private String mCardHolderName;
    private String mCardCVV2Code;
    /**
     * Expiry month and year are kept as separate Strings and are not validated.
     */
    private String mExpirationMonth;
    private String mExpirationYear;
    private Address mBillingAddress;
    private long mPPCreditCardInfoId;
    private boolean mHasAllocations;
    private boolean mHasRecurringSetup;

    public CreditCardAccount() {
        mCardId = 0;
        mCardNumber = "";
        mCardType = Common.PaymentType.CreditCard;
        mCardAssociation = "";
        mCardHolderName = "";
        mCardCVV2Code = "";
        mExpirationMonth = "";
        mExpirationYear = "";
        mBillingAddress = new Address();
        mPPCreditCardInfoId = 0;
        mHasAllocations = false;
        mHasRecurringSetup = false;
    }

    public long getCardId() {
        return mCardId;
    }

    public void setCardId(long cardId) {
        mCardId = cardId;
    }

    public String getCardNumber() {
        return mCardNumber;
    }

    public void setCardNumber(String cardNumber) {
        mCardNumber = cardNumber;
    }

    public Common.PaymentType getCardType() {
        return mCardType;
    }

    public void setCardType(Common.PaymentType cardType) {
        mCardType = cardType;
    }

    public String getCardAssociation() {
        return mCardAssociation;
    }

    public void setCardAssociation(String cardAssociation) {
        mCardAssociation = cardAssociation;
    }

    public String getCardHolderName() {
        return mCardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        mCardHolderName = cardHolderName;
    }

    public String getCardCVV2Code() {
        return mCardCVV2Code;
    }

    public void setCardCVV2Code(String cardCVV2Code) {
        mCardCVV2Code = cardCVV2Code;
    }

    public String getExpirationMonth() {
        return mExpirationMonth;
    }

    public void setExpirationMonth(String expirationMonth) {
        mExpirationMonth = expirationMonth;
    }

    public String getExpirationYear() {
        return mExpirationYear;
    }

    public void setExpirationYear(String expirationYear) {
        mExpirationYear = expirationYear;
    }

    public Address getBillingAddress() {
        return mBillingAddress;
    }

    public void setBillingAddress(Address billingAddress) {
        mBillingAddress = billingAddress;
    }

    public long getPPCreditCardInfoId() {
        return mPPCreditCardInfoId;
    }

    public void setPPCreditCardInfoId(long pPCreditCardInfoId) {
        mPPCreditCardInfoId = pPCreditCardInfoId;
    }

    public boolean hasAllocations() {
        return mHasAllocations;
    }

    public void setHasAllocations(boolean hasAllocations) {
        mHasAllocations = hasAllocations;
    }

    public boolean hasRecurringSetup() {
        return mHasRecurringSetup;
    }

    public void setHasRecurringSetup(boolean hasRecurringSetup) {
        mHasRecurringSetup = hasRecurringSetup;
    }

    /**
     * Returns 0 instead of a drawable resource id.
     */
    @Override
    public int getActionViewStatusImageResource() {
        return 0;
    }

    /**
     * Formats "%s %s - %s" from the association, a localized abbreviation and the card number as
     * stored; e.g. association "Visa", type CreditCard and number "1234" give "Visa ", then the
     * payment_account_cc_abbr string, then " - 1234". Any type other than CreditCard picks
     * payment_account_db_abbr. A Context is needed to resolve the string resource.
     */
    @Override
    public String getActionViewTitle(Context context) {
        return String.format("%s %s - %s",
                mCardAssociation,
                context.getString(mCardType == Common.PaymentType.CreditCard ? R.string.payment_account_cc_abbr : R.string.payment_account_db_abbr),
                mCardNumber);
    }

    /**
     * No second line is supplied; callers receive null, not an empty string.
     */
    @Override
    public String getActionViewSubtitle(Activity activity) {
        return null;
    }
}
