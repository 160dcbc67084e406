package com.evremex.systems.rentcafe.resident.thompson.classes;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.Serializable;
import java.util.Calendar;

/**
 * BankAccount is a class used to represent a user's bank account information.
 */
public class BankAccount implements Serializable {

    /**
     * The version id is fixed at 1. Serialized instances stay loadable across field changes only
     * as far as Java default serialization allows with this id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every String field starts as "" rather than null. Code that reads a freshly built account
     * can therefore call string methods without null checks until a setter stores null.
     */
    private int mAccountId = 0;                                                         // Unique Local ID for the bank account.
    private String mAccountHolderName = "";                                             // Name on the Bank Account.
    private String mAccountNumber = "";                                                 // Bank Account Number (may be masked).
    private String mAccountNumberMasked = "";                                           // Bank Account Number Masked (only last 4 digits visible).
    private String mAccountNumberUnmasked = "";                                         // Bank Account Number (unmasked).
    private Common.PaymentBankAccountType mAccountType = Common.PaymentBankAccountType.Checking;      // Bank Account Type.
    private String mRoutingNumber = "";                                                 // Bank Routing Number (may be masked).
    private String mRoutingNumberMasked = "";                                           // Bank Routing Number Masked (only last 4 digits visible).
    private boolean mIsDefault = false;                                                 // Indicates if the bank account is the default account.
    private Common.PaymentBankVerificationStatus mVerificationStatus = Common.PaymentBankVerificationStatus.NA;   // The verification status of the bank account.
    private String mCountryCode = "";                                                   // The country code of the bank account.
    private String mBankName = "";                                                      // The name of the bank.
    private String mNotes = "";                                                         // The notes of the bank account.
    private String mInstitutionNumber = "";                                             // The institution number of the bank (might be masked)
    private String mInstitutionNumberMasked = "";                                       // The institution number of the bank (Masked, only last 2 digits visible).
    private String mTransitNumber = "";                                                 // The transit number of the bank (might be masked).
    private String mTransitNumberMasked = "";                                           // The transit number of the bank (Masked, only last 2 digits visible).
    private String mRejectReason = "";                                                  // Supplemental reason this bank account was rejected.
    private String mRejectReasonDetail = "";                                            // The reason details this bank account was rejected.
    private String mUnverifiedId = "";                                                  // The unverified bank account id used for ACH verification.
    /**
     * Date fields start as null, unlike the strings, so readers must handle null until a value is
     * set.
     */
    private Calendar mCreationDate = null;                                              // The date this unverified ACH was created.
    private Calendar mVerificationDate = null;                                          // The date this verified bank was verified.
    private String mRentCafeAccountId = "";                                             // The RentCafe account id of the bank account.
    private boolean mHasAllocations = false;                                            // Identifies if this bank account has allocations enabled (Auto-Pay Amount or Schedule).
    private boolean mHasRecurringSetup = false;                                         // Identifies if this bank account has an active recurring setup.
    private boolean mHasPendingPayments = false;                                        // Identifies if this bank account has pending payments in settlement or sent to the bank via wire.
    /**
     * A plain count with no range check. Any int, including zero or a negative number, is stored
     * as given.
     */
    private int mVerifyAttemptsRemaining = 0;                                           // The number of verification attempts remaining for an Unverified ACH.

    private boolean mCanRequestReset = false;                                           // Indicates if a reset can be requested for the account.
    private boolean mHasRequestedReset = false;                                         // Indicates if the reset was recently requested on an already unverified account.
    private Calendar mDepositDateStart = null;                                          // The first possible deposit date for random ACHes.
    private Calendar mDepositDateEnd = null;                                            // The last possible deposit date for random ACHes.
    private String mDepositDateTimeZoneString = "";                                     // The timezone code for the deposit date timezone.
    /**
     * This field is included in both clone and equals, like the other fields.
     */
    private String mMandateReferenceUrl = "";                                           // URL to the Mandate Reference

    /**
     * Constructor.
     */
    public BankAccount()
    {
     // No initialization required.
    }

    /**
     * getAccountId gets the LocalID for the bank account.
     *
     * @return An integer representing the bank account id.
     */
    public int getAccountId()
    {
        // Returns the stored id. Zero is the default for an account whose id was never set.
        return mAccountId;
    }

    /**
     * setAccountId sets the LocalID for the bank account.
     *
     * @param accountId An integer representing the bank account id.
     */
    public void setAccountId(int accountId)
    {
        mAccountId = accountId;
    }

    /**
     * getAccountHolderName gets the Account Holder Name for the bank account.
     *
     * @return String representing the account holder name for the bank account.
     */
    public String getAccountHolderName()
    {
        return mAccountHolderName;
    }

    /**
     * setAccountHolderName sets the Account Holder Name for the bank account.
     *
     * @param name String representing the account holder name for the bank account.
     */
    public void setAccountHolderName(String name)
    {
        mAccountHolderName = name;
    }

    /**
     * getAccountNumber gets the Account Number for the bank account.
     *
     * @return String representing the account number for the bank account.
     */
    public String getAccountNumber()
    {
        // May return null if null was passed to setAccountNumber; otherwise the value is trimmed.
        return mAccountNumber;
    }

    /**
     * setAccountNumber sets the Account Number for the bank account.<p>
     *
     * This method also populates the masked version for display purposes.
     *
     * @param accountNumber String representing the account number for the bank account.
     */
    public void setAccountNumber(String accountNumber)
    {

        // Populate the account number.
        mAccountNumber = accountNumber;

        // Initialize the Masked Version to empty.
        mAccountNumberMasked = "";

        // Only update the masked version if an account number is provided.
        if (accountNumber != null)
        {

            // Trim the account number.
            mAccountNumber = mAccountNumber.trim();

            // Initialize the Partial Account Number to the last 4 digits of the Account Number.
            String lstrAccountNumber = mAccountNumber.replace("*", "");
            // Asterisks are stripped before the length test, so passing an already masked number
            // gives the same mask as the full one. For example, "123456789" and "****6789" both
            // give "*****6789". Inner spaces survive, because only the ends were trimmed.
            if (lstrAccountNumber.length() > 4)
                lstrAccountNumber = lstrAccountNumber.substring(lstrAccountNumber.length() - 4);
            else
                while (lstrAccountNumber.length() < 4)
                    lstrAccountNumber = "*" + lstrAccountNumber;

            // Populate the Masked Account Number.
            mAccountNumberMasked = "*****" + lstrAccountNumber;
        }
    }

    /**
     * getAccountNumberMasked gets the Account Number masked for the bank account.<p>
     *
     * The masked version is built when the account number is set.
     *
     * @return String representing the masked account number for the bank account.
     */
    public String getAccountNumberMasked()
    {
        // This is "" before any number is set or after null is set. Otherwise it is always five
        // asterisks followed by a four-character tail.
        return mAccountNumberMasked;
    }

    /**
     * getAccountNumberUnmasked gets the Account Number (unmasked version) for the bank account.
     *
     * @return String representing the unmasked account number for the bank account.
     */
    public String getAccountNumberUnmasked()
    {
        return mAccountNumberUnmasked;
    }

    /**
     * setAccountNumberUnmasked sets the Account Number (unmasked version) for the bank account.<p>
     *
     * @param accountNumberUnmasked String representing the unmasked account number for the bank account.
     */
    public void setAccountNumberUnmasked(String accountNumberUnmasked)
    {
        // Stored without trimming or masking, unlike setAccountNumber.
        mAccountNumberUnmasked = accountNumberUnmasked;
    }

    /**
     * getAccountType gets the PaymentBankAccountType for the bank account.
     *
     * @return The bank account type.
     */
    public Common.PaymentBankAccountType getAccountType()
    {
        return mAccountType;
    }

    /**
     * setAccountType sets the PaymentBankAccountType for the bank account.
     *
     * @param accountType The bank account type.
     */
    public void setAccountType(Common.PaymentBankAccountType accountType)
    {
        // A null type is accepted. It then appears as "null" in getDescription.
        mAccountType = accountType;
    }

    /**
     * getRoutingNumber gets the Routing Number for the bank account.
     *
     * @return String representing the routing number for the bank account.
     */
    public String getRoutingNumber()
    {
        // May return null if null was set. Otherwise the value is trimmed, and any asterisks from
        // the source are kept.
        return mRoutingNumber;
    }

    /**
     * setRoutingNumber sets the Routing Number for the bank account.<p>
     *
     * This method also populates the masked version for display purposes.
     *
     * @param routingNumber String representing the routing number for the bank account.
     */
    public void setRoutingNumber(String routingNumber)
    {

        // Populate the routing number.
        mRoutingNumber = routingNumber;

        // Initialize the Masked Version to empty.
        mRoutingNumberMasked = "";

        // Only update the masked version if a routing number is provided.
        if (routingNumber != null)
        {

            // Trim the routing number.
            mRoutingNumber = mRoutingNumber.trim();

            // Initialize the Partial Routing Number to the last 4 digits of the Routing Number.
            String lstrRoutingNumber = mRoutingNumber.replace("*", "");
            // This is the same rule as the account number mask: strip asterisks, keep the last
            // four characters, and pad on the left to four. For example, "021000021" gives
            // "*****0021". A null routing number leaves the mask empty, but an empty one gives
            // nine asterisks.
            if (lstrRoutingNumber.length() > 4)
                lstrRoutingNumber = lstrRoutingNumber.substring(lstrRoutingNumber.length() - 4);
            else
                while (lstrRoutingNumber.length() < 4)
                    lstrRoutingNumber = "*" + lstrRoutingNumber;

            // Populate the Masked Routing Number.
            mRoutingNumberMasked = "*****" + lstrRoutingNumber;
        }
    }

    /**
     * getRoutingNumberMasked gets the Routing Number masked for the bank account.<p>
     *
     * The masked version is built when the routing number is set.
     *
     * @return String representing the masked routing number for the bank account.
     */
    public String getRoutingNumberMasked()
    {
        // The same shape as the account mask: five asterisks plus four characters, or "" when
        // unset or set to null.
        return mRoutingNumberMasked;
    }

    /**
     * isDefault returns true if the bank account is set to be shown/used as the default (default payment method).
     *
     * @return True if the bank account is to be shown/used as the default; otherwise false.
     */
    public boolean isDefault()
    {
        return mIsDefault;
    }

    /**
     * setIsDefault sets if the bank account is to be shown/used as the default (default payment method).
     *
     * @param isDefault True if the bank account is to be shown/used as the default; otherwise false.
     */
    public void setIsDefault(boolean isDefault)
    {
        mIsDefault = isDefault;
    }

    /**
     * getVerificationStatus gets the PaymentBankVerificationStatus for the bank account.
     *
     * @return The bank verification status.
     */
    public Common.PaymentBankVerificationStatus getVerificationStatus()
    {
        return mVerificationStatus;
    }

    /**
     * setVerificationStatus sets the PaymentBankVerificationStatus for the bank account.
     *
     * @param verificationStatus The bank verification status.
     */
    public void setVerificationStatus(Common.PaymentBankVerificationStatus verificationStatus)
    {
        // A null status is accepted and stored.
        mVerificationStatus = verificationStatus;
    }

    /**
     * getCountryCode returns the country code of the bank account.
     *
     * @return String representing the country code of the bank account.
     */
    public String getCountryCode()
    {
        // Stored as given, with no trimming and no masking.
        return mCountryCode;
    }

    /**
     * setCountryCode sets the country code of the bank account.
     *
     * @param countryCode String representing the country code of the bank account.
     */

    public void setCountryCode(String countryCode) { mCountryCode = countryCode; }

    /**
     * getBankName returns the bank name of the bank account.
     *
     * @return String representing the bank name of the bank account.
     */
    public String getBankName()
    {
        return mBankName;
    }

    /**
     * setBankName sets the bank name of the bank account.
     *
     * @param bank String representing the bank name of the bank account.
     */
    public void setBankName(String bank)
    {
        mBankName = bank;
    }

    /**
     * getNotes returns the Notes of the bank account.
     *
     * @return String representing the Notes of the bank account.
     */
    public String getNotes()
    {
        return mNotes;
    }

    /**
     * setNotes sets the Notes of the bank account.
     *
     * @param notes String representing the Notes of the bank account.
     */
    public void setNotes(String notes)
    {
        mNotes = notes;
    }

    /**
     * getInstitutionNumber returns the Institution Number of the bank account.
     *
     * @return String representing the Institution Number of the bank account, might be masked.
     */
    public String getInstitutionNumber()
    {
        return mInstitutionNumber;
    }

    /**
     * setInstitutionNumber sets the Institution Number of the bank account.<p>
     *
     * This method also populates the masked version for display purposes.
     *
     * @param institutionNumber String representing the Institution Number of the bank account.
     */
    public void setInstitutionNumber(String institutionNumber)
    {

        // Populate the Institution Number.
        mInstitutionNumber = institutionNumber;

        // Initialize the Masked Version to empty.
        mInstitutionNumberMasked = "";

        // Only update the masked version if an institution number is provided.
        if (institutionNumber != null)
        {

            // Trim the institution number.
            mInstitutionNumber = mInstitutionNumber.trim();

            // Initialize the Partial Institution Number to the last 2 digits of the Institution Number.
            String lstrInstitutionNumber = mInstitutionNumber.replace("*", "");
            // Institution numbers show only two trailing characters. For example, "003" becomes
            // "03" and the mask becomes "*****03". A single "4" is padded to "*4", giving
            // "******4".
            if (lstrInstitutionNumber.length() > 2)
                lstrInstitutionNumber = lstrInstitutionNumber.substring(lstrInstitutionNumber.length() - 2);
            else
                while (lstrInstitutionNumber.length() < 2)
                    lstrInstitutionNumber = "*" + lstrInstitutionNumber;

            // Populate the Masked Institution Number.
            mInstitutionNumberMasked = "*****" + lstrInstitutionNumber;
        }
    }

    /**
     * getInstitutionNumberMasked returns the masked Institution Number of the bank account.
     *
     * @return String representing the Institution Number of the bank (Masked).
     */
    public String getInstitutionNumberMasked()
    {
        // Five asterisks plus two characters, or "" when unset or set to null.
        return mInstitutionNumberMasked;
    }

    /**
     * getTransitNumber returns the Transit Number of the bank account.
     *
     * @return String representing the Transit Number of the bank, might be masked.
     */
    public String getTransitNumber()
    {
        return mTransitNumber;
    }

    /**
     * setTransitNumber sets the Transit Number of the bank account.<p>
     *
     * This method also populates the masked version for display purposes.
     *
     * @param transitNumber String representing the Transit Number of the bank.
     */
    public void setTransitNumber(String transitNumber)
    {

        // Populate the Transit Number.
        mTransitNumber = transitNumber;

        // Initialize the Masked Version to empty.
        mTransitNumberMasked = "";

        // Only update the masked version if a transit number is provided.
        if (transitNumber != null)
        {

            // Trim the transit number.
            mTransitNumber = mTransitNumber.trim();

            // Initialize the Partial Transit Number to the last 2 digits of the Transit Number.
            String lstrTransitNumber = mTransitNumber.replace("*", "");
            // Transit numbers also keep two trailing characters. For example, "12345" gives
            // "*****45". Because asterisks are stripped first, a masked input such as "***45"
            // produces the same result.
            if (lstrTransitNumber.length() > 2)
                lstrTransitNumber = lstrTransitNumber.substring(lstrTransitNumber.length() - 2);
            else
                while (lstrTransitNumber.length() < 2)
                    lstrTransitNumber = "*" + lstrTransitNumber;

            // Populate the Masked Transit Number.
            mTransitNumberMasked = "*****" + lstrTransitNumber;
        }
    }

    /**
     * getTransitNumberMasked returns the masked Transit Number of the bank account.
     *
     * @return String representing the Transit Number of the bank (Masked).
     */
    public String getTransitNumberMasked()
    {
        // Five asterisks plus two characters, or "" when unset or set to null.
        return mTransitNumberMasked;
    }

    /**
     * getRejectReason returns the reason this bank account was rejected.
     *
     * @return String representing the reason this bank account was rejected.
     */
    public String getRejectReason()
    {
        return mRejectReason;
    }

    /**
     * setRejectReason sets the reason this bank account was rejected.
     *
     * @param rejectReason String representing the reason this bank account was rejected.
     */
    public void setRejectReason(String rejectReason)
    {
        mRejectReason = rejectReason;
    }

    /**
     * getRejectReasonDetail returns the detail reason this bank account was rejected.
     *
     * @return String representing the detail reason this bank account was rejected.
     */
    public String getRejectReasonDetail()
    {
        return mRejectReasonDetail;
    }

    /**
     * setRejectReasonDetail sets the detail reason this bank account was rejected.
     *
     * @param rejectReasonDetail String representing the detail reason this bank account was rejected.
     */
    public void setRejectReasonDetail(String rejectReasonDetail)
    {
        mRejectReasonDetail = rejectReasonDetail;
    }

    /**
     * getUnverifiedId returns the unverified bank account id used for ACH verification.
     *
     * @return String representing the unverified bank account id used for ACH verification.
     */
    public String getUnverifiedId()
    {
        return mUnverifiedId;
    }

    /**
     * setUnverifiedId sets the unverified bank account id used for ACH verification.
     *
     * @param unverifiedId String representing the unverified bank account id used for ACH verification.
     */
    public void setUnverifiedId(String unverifiedId)
    {
        mUnverifiedId = unverifiedId;
    }

    /**
     * getCreationDate gets the date this unverified bank account was created.
     *
     * @return Calendar representing the date this unverified bank account was created.
     */
    public Calendar getCreationDate()
    {
        // May be null, because nothing here defaults it.
        return mCreationDate;
    }

    /**
     * setCreationDate sets the date this unverified bank account was created.
     *
     * @param creationDate Calendar representing the date this unverified bank account was created.
     */
    public void setCreationDate(Calendar creationDate)
    {
        mCreationDate = creationDate;
    }

    /**
     * getVerificationDate returns the date this verified bank account was verified.
     *
     * @return Calendar representing the date this verified bank account was verified.
     */
    public Calendar getVerificationDate()
    {
        return mVerificationDate;
    }

    /**
     * setVerificationDate sets the date this verified bank account was verified.
     *
     * @param verificationDate Calendar representing the date this verified bank account was verified.
     */
    public void setVerificationDate(Calendar verificationDate)
    {
        mVerificationDate = verificationDate;
    }

    /**
     * getRentCafeAccountId gets the RentCafe Account Id of the bank account.
     *
     * @return String representing the RentCafe Account Id of the bank account.
     */
    public String getRentCafeAccountId()
    {
        return mRentCafeAccountId;
    }

    /**
     * setRentCafeAccountId sets the RentCafe Account Id of the bank account.
     *
     * @param rentCafeAccountId String representing the RentCafe Account Id of the bank account.
     */
    public void setRentCafeAccountId(String rentCafeAccountId)
    {
        mRentCafeAccountId = rentCafeAccountId;
    }

    /**
     * hasAllocations identifies if this bank account has allocations enabled (Auto-Pay Amount or Schedule).
     *
     * @return True if this bank account has allocations enabled (Auto-Pay Amount or Schedule); otherwise false.
     */
    public boolean hasAllocations()
    {
        return mHasAllocations;
    }

    /**
     * setHasAllocations sets if this bank account has allocations enabled (Auto-Pay Amount or Schedule).
     *
     * @param hasAllocations True if this bank account has allocations enabled (Auto-Pay Amount or Schedule); otherwise false.
     */
    public void setHasAllocations(boolean hasAllocations)
    {
        mHasAllocations = hasAllocations;
    }

    /**
     * hasRecurringSetup identifies if this bank account has an active recurring setup.
     *
     * @return True if this bank account has an active recurring setup; otherwise false.
     */
    public boolean hasRecurringSetup()
    {
        return mHasRecurringSetup;
    }

    /**
     * setHasRecurringSetup sets if this bank account has an active recurring setup.
     *
     * @param hasRecurringSetup True if this bank account has an active recurring setup; otherwise false.
     */
    public void setHasRecurringSetup(boolean hasRecurringSetup)
    {
        mHasRecurringSetup = hasRecurringSetup;
    }

    /**
     * hasPendingPayments identifies if this bank account has pending payments in settlement or sent to the bank via wire.
     *
     * @return True if this bank account has pending payments in settlement or sent to the bank via wire; otherwise false.
     */
    public boolean hasPendingPayments()
    {
        return mHasPendingPayments;
    }

    /**
     * setHasPendingPayments sets if this bank account has pending payments in settlement or sent to the bank via wire.
     *
     * @param hasPendingPayments True if this bank account has pending payments in settlement or sent to the bank via wire; otherwise false.
     */
    public void setHasPendingPayments(boolean hasPendingPayments)
    {
        mHasPendingPayments = hasPendingPayments;
    }

    /**
     * getVerifyAttemptsRemaining gets the number of verification attempts remaining for an Unverified ACH.
     *
     * @return An integer representing the number of verification attempts remaining for an Unverified ACH.
     */
    public int getVerifyAttemptsRemaining()
    {
        return mVerifyAttemptsRemaining;
    }

    /**
     * setVerifyAttemptsRemaining sets the number of verification attempts remaining for an Unverified ACH.
     *
     * @param verifyAttemptsRemaining An integer representing the number of verification attempts remaining for an Unverified ACH.
     */
    public void setVerifyAttemptsRemaining(int verifyAttemptsRemaining)
    {
        // The value is stored unchanged. Callers decide what zero or less means.
        mVerifyAttemptsRemaining =  verifyAttemptsRemaining;
    }

    /**
     * getDescription gets a description based on the account holder name, account type and the last
     * 4 digits of the account number, for example "Name (Checking - 1234)".
     *
     * @return String representing the description of the account.
     */
    public String getDescription()
    {

        // The description is built from the current fields each time it is called and is never
        // cached.
        StringBuilder sb = new StringBuilder();

        sb.append(mAccountHolderName);

        // The separating space is added only when there is a holder name. An empty name therefore
        // yields just "(Type - 1234)", with no leading blank.
        if (sb.length() > 0)
            sb.append(" ");

        // Unlike the setters, this step only shortens the number and never pads it. A stripped
        // number under four characters is shown as it is, so "12" appears as "(Checking - 12)".
        // For example, holder "Jane", a Checking account and number "****5678" give "Jane
        // (Checking - 5678)". The account type appears in its string form.
        String lstrAccountNumber = mAccountNumber == null ? "" : mAccountNumber.replace("*", "");
        if (lstrAccountNumber.length() >= 4)
            lstrAccountNumber = lstrAccountNumber.substring(lstrAccountNumber.length() - 4);

        // The account type is appended even when it is null, in which case the text "null"
        // appears.
        sb.append("(").append(mAccountType).append(" - ").append(lstrAccountNumber).append(")");

        return sb.toString();
    }

    /**
     * hasRequestedReset identifies if the reset was recently requested on an already unverified account.
     *
     * @return True if the reset was recently requested on an already unverified account; otherwise false.
     */
    public boolean hasRequestedReset()
    {
        return mHasRequestedReset;
    }

    /**
     * setHasRequestedReset sets if the reset was recently requested on an already unverified account.
     *
     * @param hasRequestedReset True if the reset was recently requested on an already unverified account; otherwise false.
     */
    public void setHasRequestedReset(boolean hasRequestedReset)
    {
        mHasRequestedReset = hasRequestedReset;
    }

    /**
     * canRequestReset gets if a reset can be requested for the account.
     *
     * @return True if a reset can be requested for the account; otherwise false.
     */
    public boolean canRequestReset()
    {
        return mCanRequestReset;
    }

    /**
     * setCanRequestReset sets if a reset can be requested for the account.
     *
     * @param canRequestReset True if a reset can be requested for the account; otherwise false.
     */
    public void setCanRequestReset(boolean canRequestReset)
    {
        mCanRequestReset = canRequestReset;
    }

    /**
     * getDepositDateStart gets the first possible deposit date for random ACHes.
     *
     * @return A Calendar object representing the first possible deposit date for random ACHes.
     */
    public Calendar getDepositDateStart()
    {
        // May be null. No ordering against the end date is enforced.
        return mDepositDateStart;
    }

    /**
     * setDepositDateStart sets the first possible deposit date for random ACHes.
     *
     * @param depositDateStart A Calendar object representing the first possible deposit date for random ACHes.
     */
    public void setDepositDateStart(Calendar depositDateStart)
    {
        mDepositDateStart = depositDateStart;
    }

    /**
     * getDepositDateEnd gets the last possible deposit date for random ACHes.
     *
     * @return A Calendar object representing the last possible deposit date for random ACHes.
     */
    public Calendar getDepositDateEnd()
    {
        return mDepositDateEnd;
    }

    /**
     * setDepositDateEnd sets the last possible deposit date for random ACHes.
     *
     * @param depositDateEnd A Calendar object representing the last possible deposit date for random ACHes.
     */
    public void setDepositDateEnd(Calendar depositDateEnd)
    {
        // Stored as given. Nothing checks that it falls after the start date.
        mDepositDateEnd = depositDateEnd;
    }

    /**
     * getDepositDateTimeZoneString gets the timezone code for the deposit date timezone.
     *
     * @return A String representing The timezone code for the deposit date timezone.
     */
    public String getDepositDateTimeZoneString()
    {
        return mDepositDateTimeZoneString;
    }

    /**
     * setDepositDateTimeZoneString sets the timezone code for the deposit date timezone.
     *
     * @param depositDateTimeZoneString A String representing The timezone code for the deposit date timezone.
     */
    public void setDepositDateTimeZoneString(String depositDateTimeZoneString)
    {
        // The zone code is stored as text and is not applied to the deposit date Calendars here.
        mDepositDateTimeZoneString = depositDateTimeZoneString;
    }

    /**
     * getMandateReferenceUrl URL to the Mandate Reference
     * @return String representing the URL to the Mandate Reference
     */
    public String getMandateReferenceUrl() {
        return mMandateReferenceUrl;
    }

    /**
     * setMandateReferenceUrl sets the URL to the Mandate Reference
     * @param mandateReferenceUrl String representing the URL to the Mandate Reference
     */
    public void setMandateReferenceUrl(String mandateReferenceUrl) { mMandateReferenceUrl = mandateReferenceUrl; }

    /**
     * clone returns a copy of the BankAccount.
     */
     @Override
     public BankAccount clone()
     {

         // Create a new bank account object.
         BankAccount newBankAccount = new BankAccount();

         // Populate the values of the bank account.
         newBankAccount.setAccountId(mAccountId);
         newBankAccount.setAccountHolderName(mAccountHolderName);
         // The masked values are not copied directly. Calling the setters rebuilds them from the
         // raw numbers, so the copy gets masks that match its own trimmed numbers. Any change to
         // the masking rules will also change what a clone holds.
         newBankAccount.setAccountNumber(mAccountNumber);
         // The unmasked number has no derived field, so it is copied with no processing.
         newBankAccount.setAccountNumberUnmasked(mAccountNumberUnmasked);
         newBankAccount.setAccountType(mAccountType);
         // Like the account number, this rebuilds the routing mask in the copy. The same happens
         // for the institution and transit numbers below.
         newBankAccount.setRoutingNumber(mRoutingNumber);
         // Flags and enums are copied directly, because their setters have no side effects.
         newBankAccount.setIsDefault(mIsDefault);
         newBankAccount.setVerificationStatus(mVerificationStatus);
         newBankAccount.setCountryCode(mCountryCode);
         newBankAccount.setBankName(mBankName);
         newBankAccount.setNotes(mNotes);
         newBankAccount.setInstitutionNumber(mInstitutionNumber);
         newBankAccount.setTransitNumber(mTransitNumber);
         newBankAccount.setRejectReason(mRejectReason);
         newBankAccount.setRejectReasonDetail(mRejectReasonDetail);
         newBankAccount.setUnverifiedId(mUnverifiedId);
         // The Calendar references are handed to the copy, and no new Calendar is made. The copy
         // and the source therefore share these date objects, and changing one date through either
         // object is seen by both. The deposit dates below follow the same rule.
         newBankAccount.setCreationDate(mCreationDate);
         newBankAccount.setVerificationDate(mVerificationDate);
         newBankAccount.setRentCafeAccountId(mRentCafeAccountId);
         newBankAccount.setHasAllocations(mHasAllocations);
         newBankAccount.setHasRecurringSetup(mHasRecurringSetup);
         newBankAccount.setHasPendingPayments(mHasPendingPayments);
         newBankAccount.setVerifyAttemptsRemaining(mVerifyAttemptsRemaining);
         newBankAccount.setCanRequestReset(mCanRequestReset);
         newBankAccount.setHasRequestedReset(mHasRequestedReset);
         newBankAccount.setDepositDateStart(mDepositDateStart);
         newBankAccount.setDepositDateEnd(mDepositDateEnd);
         newBankAccount.setDepositDateTimeZoneString(mDepositDateTimeZoneString);
         // This is the last field copied. A field added to the class must also be added here and
         // in equals, or copies and comparisons will silently ignore it.
         newBankAccount.setMandateReferenceUrl(mMandateReferenceUrl);

         // Return the cloned bank account.
         return newBankAccount;
     }

    /**
     * Determines if this bank account is equal to another object.
     *
     * @param obj BankAccount object to be compared.
     * @return True if obj is the same as this bank account.
     */
     @Override
     public boolean equals(Object obj) {

         // Return True if obj points to this (meaning they are the same object).
         if (this == obj)
             return true;

         // Return False if obj is not a BankAccount
         if (!(obj instanceof BankAccount))
             return false;

         // Obtain the account to check equality.
         BankAccount bankAccount = (BankAccount) obj;

         // Return False if the numeric values are different.
         if ((bankAccount.getAccountId() != mAccountId) ||
             (bankAccount.isDefault() != mIsDefault) ||
             (bankAccount.getAccountType() != mAccountType) ||
             (bankAccount.getVerificationStatus() != mVerificationStatus) ||
             (bankAccount.canRequestReset() != mCanRequestReset) ||
             (bankAccount.hasRequestedReset() != mHasRequestedReset))
             return false;

         // Return False if the remaining values are different.
         if ((!(bankAccount.getAccountHolderName() == null && mAccountHolderName == null) && !(bankAccount.getAccountHolderName() != null && bankAccount.getAccountHolderName().equals(mAccountHolderName))) ||
             (!(bankAccount.getAccountNumber() == null && mAccountNumber == null) && !(bankAccount.getAccountNumber() != null && bankAccount.getAccountNumber().equals(mAccountNumber))) ||
             (!(bankAccount.getAccountNumberMasked() == null && mAccountNumberMasked == null) && !(bankAccount.getAccountNumberMasked() != null && bankAccount.getAccountNumberMasked().equals(mAccountNumberMasked))) ||
             (!(bankAccount.getAccountNumberUnmasked() == null && mAccountNumberUnmasked == null) && !(bankAccount.getAccountNumberUnmasked() != null && bankAccount.getAccountNumberUnmasked().equals(mAccountNumberUnmasked))) ||
             (!(bankAccount.getRoutingNumber() == null && mRoutingNumber == null) && !(bankAccount.getRoutingNumber() != null && bankAccount.getRoutingNumber().equals(mRoutingNumber))) ||
             (!(bankAccount.getCountryCode() == null && mCountryCode == null) && !(bankAccount.getCountryCode() != null && bankAccount.getCountryCode().equals(mCountryCode))) ||
             (!(bankAccount.getBankName() == null && mBankName == null) && !(bankAccount.getBankName() != null && bankAccount.getBankName().equals(mBankName))) ||
             (!(bankAccount.getNotes() == null && mNotes == null) && !(bankAccount.getNotes() != null && bankAccount.getNotes().equals(mNotes))) ||
             (!(bankAccount.getInstitutionNumber() == null && mInstitutionNumber == null) && !(bankAccount.getInstitutionNumber() != null && bankAccount.getInstitutionNumber().equals(mInstitutionNumber))) ||
             (!(bankAccount.getTransitNumber() == null && mTransitNumber == null) && !(bankAccount.getTransitNumber() != null && bankAccount.getTransitNumber().equals(mTransitNumber))) ||
             (!(bankAccount.getRejectReason() == null && mRejectReason == null) && !(bankAccount.getRejectReason() != null && bankAccount.getRejectReason().equals(mRejectReason))) ||
             (!(bankAccount.getRejectReasonDetail() == null && mRejectReasonDetail == null) && !(bankAccount.getRejectReasonDetail() != null && bankAccount.getRejectReasonDetail().equals(mRejectReasonDetail))) ||
             (!(bankAccount.getUnverifiedId() == null && mUnverifiedId == null) && !(bankAccount.getUnverifiedId() != null && bankAccount.getUnverifiedId().equals(mUnverifiedId))) ||
             (!(bankAccount.getCreationDate() == null && mCreationDate == null) && !(bankAccount.getCreationDate() != null && mCreationDate != null && bankAccount.getCreationDate().getTimeInMillis() == mCreationDate.getTimeInMillis())) ||
             (!(bankAccount.getVerificationDate() == null && mVerificationDate == null) && !(bankAccount.getVerificationDate() != null && mVerificationDate != null && bankAccount.getVerificationDate().getTimeInMillis() == mVerificationDate.getTimeInMillis())) ||
             (!(bankAccount.getRentCafeAccountId() == null && mRentCafeAccountId == null) && !(bankAccount.getRentCafeAccountId() != null && bankAccount.getRentCafeAccountId().equals(mRentCafeAccountId))) ||
             (bankAccount.hasAllocations() != mHasAllocations) ||
             (bankAccount.hasRecurringSetup() != mHasRecurringSetup) ||
             (bankAccount.hasPendingPayments() != mHasPendingPayments) ||
             (bankAccount.getVerifyAttemptsRemaining() != mVerifyAttemptsRemaining) ||
             (!(bankAccount.getDepositDateStart() == null && mDepositDateStart == null) && !(bankAccount.getDepositDateStart() != null && bankAccount.getDepositDateStart().equals(mDepositDateStart))) ||
             (!(bankAccount.getDepositDateEnd() == null && mDepositDateEnd == null) && !(bankAccount.getDepositDateEnd() != null && bankAccount.getDepositDateEnd().equals(mDepositDateEnd))) ||
             (!(bankAccount.getDepositDateTimeZoneString() == null && mDepositDateTimeZoneString == null) && !(bankAccount.getDepositDateTimeZoneString() != null && bankAccount.getDepositDateTimeZoneString().equals(mDepositDateTimeZoneString))) ||
             (!(bankAccount.getMandateReferenceUrl() == null && mMandateReferenceUrl == null) && !(bankAccount.getMandateReferenceUrl() != null && bankAccount.getMandateReferenceUrl().equals(mMandateReferenceUrl))))
             return false;

         // Return True since we were not able to determine they are different.
         return true;
     }

    /**
     * Returns a hash code consistent with equals.
     *
     * @return An integer hash code for this bank account.
     */
     @Override
     public int hashCode() {
         int result = mAccountId;
         result = 31 * result + (mAccountNumber != null ? mAccountNumber.hashCode() : 0);
         result = 31 * result + (mAccountHolderName != null ? mAccountHolderName.hashCode() : 0);
         return result;
     }
}
