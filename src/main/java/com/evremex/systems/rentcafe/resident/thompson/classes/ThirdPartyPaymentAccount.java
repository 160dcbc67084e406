/*
 * Describes a payment option tied to a third-party processor type. Both constructors hand the type
 * to init, which sets a fixed account id, a short label in the account number and a longer label
 * in the unmasked number for each type. Only YPP_OB takes its id from the caller and its label
 * from the caller or a string resource. getDescription builds display text from these fields,
 * clone rebuilds an equal copy through the constructor, and equals compares every field except the
 * held Activity.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.Serializable;

public class ThirdPartyPaymentAccount implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Holds the Activity that was passed in, which clone reuses. The field is transient, so it is
     * not serialized and is null after deserialization.
     */
    private transient Activity mActivity = null;
    private int mAccountId = 0;

    public int getAccountId() {
        return mAccountId;
    }

    public void setAccountId(int accountId) {
        mAccountId = accountId;
    }

    private String mAccountHolderName = "";

    public String getAccountHolderName() {
        return mAccountHolderName;
    }

    public void setAccountHolderName(String accountHolderName) {
        mAccountHolderName = accountHolderName;
    }

    private String mAccountNumber = "";

    public String getAccountNumber() {
        return mAccountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        mAccountNumber = accountNumber;
    }

    private String mAccountNumberUnmasked = "";

    public String getAccountNumberUnmasked() {
        return mAccountNumberUnmasked;
    }

    public void setAccountNumberUnmasked(String accountNumberUnmasked) {
        mAccountNumberUnmasked = accountNumberUnmasked;
    }

    /**
     * Both constructors set this through init, so it is null only if setAccountType is later
     * called with null.
     */
    private Common.PaymentThirdPartyType mAccountType;

    public Common.PaymentThirdPartyType getAccountType() {
        return mAccountType;
    }

    public void setAccountType(Common.PaymentThirdPartyType type) {
        this.mAccountType = type;
    }

    private boolean mIsDefault = false;

    public boolean isDefault() {
        return mIsDefault;
    }

    public void setIsDefault(boolean isDefault) {
        mIsDefault = isDefault;
    }

    /**
     * Same as the four-argument form with an empty payment source id and zero, which for YPP_OB
     * gives account id 0 and the bank label from resources.
     */
    public ThirdPartyPaymentAccount(Activity activity, Common.PaymentThirdPartyType accountType){
        this.init(activity, accountType, "", 0);
    }

    /**
     * paymentSourceId and regionOrEasyPay are read only for YPP_OB; every other type ignores them.
     */
    public ThirdPartyPaymentAccount(Activity activity, Common.PaymentThirdPartyType accountType,
                                    String paymentSourceId, int regionOrEasyPay){
        this.init(activity, accountType, paymentSourceId, regionOrEasyPay);
    }

    /**
     * Example: holder "Home" and number "****5678" lose the stars to leave "5678", giving "Home
     * (<type text> - 5678)", where the type text is whatever the enum's toString returns. An empty
     * holder name skips the leading space, and a number shorter than four characters after
     * stripping, such as "PP", is shown whole.
     */
    public String getDescription(){
        StringBuilder builder = new StringBuilder();
        builder.append(mAccountHolderName);
        if (builder.length() > 0) builder.append(" ");
        builder.append("(");
        builder.append(mAccountType);
        builder.append(" - ");
        // A null number is treated as empty, so the length check and substring below cannot fail
        // on it.
        String accountNumber = mAccountNumber == null ? "" : mAccountNumber.replace("*", "");
        if(accountNumber.length() >= 4) {
            builder.append(accountNumber.substring(accountNumber.length() - 4));
        }else {
            builder.append(accountNumber);
        }
        builder.append(")");
        return builder.toString();
    }

    /**
     * accountType must be non-null, because toString is called on it before the switch. The holder
     * name defaults to the type's text and is blanked only for YPP_OB. A type with no case keeps
     * id 0 and empty number strings.
     */
    private void init(Activity activity, Common.PaymentThirdPartyType accountType,
                      String paymentSourceId, int regionOrEasyPay){

        mActivity = activity;
        mAccountType = accountType;
        mAccountHolderName = accountType.toString();

        switch (accountType){

            case WorldPay:
                mAccountId = 1;
                mAccountNumber = "WP";
                mAccountNumberUnmasked = "WorldPay";
                break;

            case SagePay:
                mAccountId = 2;
                mAccountNumber = "SP";
                mAccountNumberUnmasked = "SagePay";
                break;

            case PayPal:
                mAccountId = 3;
                mAccountNumber = "PP";
                mAccountNumberUnmasked = "PayPal";
                break;

            case CCAvenue:
                mAccountId = 4;
                mAccountNumber = "CCAv";
                mAccountNumberUnmasked = "CCAvenue";
                break;

            case Ideal:
                mAccountId = 5;
                mAccountNumber = "EMS-IDEAL";
                mAccountNumberUnmasked = "EMSPAY";
                break;

            case UAEPGS:
                mAccountId = 6;
                mAccountNumber = "UAE";
                mAccountNumberUnmasked = "UAEPGS";
                break;

            case MPGS:
                mAccountId = 7;
                mAccountNumber = "MPGS";
                mAccountNumberUnmasked = "MPGS";
                break;
            case YPP_CC:
                mAccountId = 8;
                mAccountNumber = "Credit Card";
                mAccountNumberUnmasked = "Make a Payment";
                break;
            case YPP_DB:
                mAccountId = 9;
                mAccountNumber = "Debit Card";
                mAccountNumberUnmasked = "Make a Payment";
                break;
            case YPP_OB:
                Common.getResidentProfile(activity);
                mAccountId = regionOrEasyPay;
                mAccountHolderName = "";
                // A null or empty source id falls back to the bank label string resource, which
                // needs a non-null activity on this path.
                mAccountNumber = (paymentSourceId == null || paymentSourceId.length() <= 0) ? activity.getString(R.string.payment_account_ypp_bank) : paymentSourceId;
                mAccountNumberUnmasked = "Make a Payment";
                break;
        }
    }

    /**
     * Goes through the two-argument constructor, which runs init again, including the resource
     * lookup for YPP_OB, so the held activity must be non-null for that type. Every field is then
     * overwritten with this instance's values, so the copy ends equal to the original and shares
     * its Activity.
     */
    public ThirdPartyPaymentAccount clone(){
        ThirdPartyPaymentAccount clone = new ThirdPartyPaymentAccount(mActivity, mAccountType);
        clone.setAccountId(mAccountId);
        clone.setAccountHolderName(mAccountHolderName);
        clone.setAccountNumber(mAccountNumber);
        clone.setAccountNumberUnmasked(mAccountNumberUnmasked);
        clone.setAccountType(mAccountType);
        clone.setIsDefault(mIsDefault);
        return clone;
    }

    /**
     * The type is compared by identity, which is how enum constants compare. The three strings are
     * compared null-safely, and the Activity is left out, so accounts built with different
     * activities can still be equal.
     */
    public boolean equals(Object otherObject) {
        if (this == otherObject) return true;
        if (otherObject instanceof ThirdPartyPaymentAccount) {
            ThirdPartyPaymentAccount that = (ThirdPartyPaymentAccount) otherObject;
            return ((that.getAccountId() == mAccountId) &&
                    (that.isDefault() == mIsDefault) &&
                    ((that.getAccountType() == mAccountType)) &&
                    ((that.getAccountHolderName() == null && mAccountHolderName == null) || (that.getAccountHolderName() != null && that.getAccountHolderName().equals(mAccountHolderName))) &&
                    ((that.getAccountNumber() == null && mAccountNumber == null) || (that.getAccountNumber() != null && that.getAccountNumber().equals(mAccountNumber))) &&
                    ((that.getAccountNumberUnmasked() == null && mAccountNumberUnmasked == null) || (that.getAccountNumberUnmasked() != null && that.getAccountNumberUnmasked().equals(mAccountNumberUnmasked))));
        }
        return false;
    }

}
