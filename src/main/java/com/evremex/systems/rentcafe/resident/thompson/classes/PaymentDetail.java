/*
 * Gathers the state of one payment in a mutable, Serializable object: the unpaid charges, the
 * chosen option, type and amount, the selected bank, card or third-party account, prepayment and
 * extra-fee values, outcome flags and per-scheme credit and debit support flags. Almost every
 * method reads or writes a single field. Only the two setPaymentAccountDescription overloads
 * derive a value, turning a bank or card account into a '#'-separated string. Most fields start at
 * 0, false, an empty string or an empty list; the option, the type and the three selected accounts
 * start null.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.Serializable;
import java.util.ArrayList;

public class PaymentDetail implements Serializable{

	private static final long serialVersionUID = 1L;

	//Payment Details
	private ArrayList<UnpaidCharge> mUnpaidCharges = new ArrayList<UnpaidCharge>(); 
	/**
	 * Neither the option nor the type has an initializer, so both are null until their setters
	 * run, and readers must allow for null.
	 */
	private Common.PaymentOption mPaymentOption;
	private Common.PaymentType mPaymentType;
	/**
	 * Starts at 0 and is stored exactly as set; nothing in this class ties it to the charges in
	 * mUnpaidCharges.
	 */
	private double mPaymentAmount = 0;
	private String mPaymentAccountId = "";
	private String mPaymentAccountType = "";
	private String mPaymentAccountNumber = "";
	private String mPaymentAccountEmail = "";	
	/**
	 * Only the setPaymentAccountDescription overloads write this field, and it holds "" until one
	 * of them runs.
	 */
	private String mPaymentAccountDescription = "";

	//PrePayment Details
	private String mPrepaymentAccountId = "";
	/**
	 * The prepayment fields are independent of mPaymentAmount, so setting one does not change the
	 * other.
	 */
	private String mPrepaymentChargeCodeId = "";
	private double mPrepaymentAmount = 0;
	/**
	 * mPrepaymentAmount and this field are stored side by side, and no code here checks one
	 * against the other.
	 */
	private double mPrepaymentAmountToPay = 0;

	//Extra fee details
	private String mExtraFeeDescription = "";
	/**
	 * The extra-fee amount and its two text fields start at 0 and empty and are set independently
	 * of each other.
	 */
	private double mExtraFeeAmount = 0;
	private String mExtraFeeText = "";	

    /**
     * Starts at 0, and the setter stores any int, including a negative one.
     */
    private int mRoommateCount = 0;
	private boolean mIsPrepaymentAllowed = false;
	private boolean mIsPartialPaymentAllowed = false;
	private boolean mIsPP2Fee = false;
	private String mReceiptId = "";

	private String mTransactionDetails = "";
	private String mSoftDescriptor = "";
    private String mConfirmationCustomNarrative = "";

    private double mMaxPrepaymentAmount = 0;
	/**
	 * In-progress, cancelled and declined are separate booleans that this class never resets
	 * against each other, so any combination of them can be set.
	 */
	private boolean mIsInProgress = false;

	private boolean mIsCancelled = false;
    private boolean mIsDeclined = false;
    private boolean mIsMasterpassEnabled = false;
    private String mMasterpassCheckoutId = "";
	private boolean mHasAutopaySetup = false;

	private boolean mIsUsingPaymentAgent = false;	
    
    private String mReferenceId = "";
	/**
	 * Defaults to 1, not 0, so a fresh object reports day 1; the setter stores any int without a
	 * range check.
	 */
	private int mRentDueDay = 1;
	/**
	 * These three flags have no link in this class, so setting one leaves the others unchanged.
	 */
	private boolean mIsFIFOReceipts = false;
	private boolean mIsPayNewestCharges = false;
	private boolean mIsOregonRents = false;

    /**
     * The support flags come in a credit and a debit pair per scheme and all start false, so a
     * scheme counts as unsupported until its setter turns the flag on.
     */
    private boolean mIsVisaCreditSupported = false;
    private boolean mIsVisaDebitSupported = false;
    private boolean mIsMasterCardCreditSupported = false;
    private boolean mIsMasterCardDebitSupported = false;
    private boolean mIsAmexCreditSupported = false;
    private boolean mIsAmexDebitSupported = false;
    private boolean mIsDiscoverCreditSupported = false;
    private boolean mIsDiscoverDebitSupported = false;
    private boolean mIsDinerCreditSupported = false;
    private boolean mIsDinerDebitSupported = false;
    private boolean mIsJcbCreditSupported = false;
    private boolean mIsJcbDebitSupported = false;
    private boolean mIsUnionPayCreditSupported = false;
    private boolean mIsUnionPayDebitSupported = false;

	private boolean mDoesSkipDistribution = false;

	private boolean mIsPayingSelectedCharges = false;
	private boolean mShouldShowPaymentChargeSelectInApp = false;
	
	/**
	 * The three selected accounts start null and are set independently. Setting one does not clear
	 * the others, so more than one may be non-null at the same time.
	 */
	private BankAccount mSelectedBankAccount = null;
	private CreditCardAccount mSelectedCardAccount = null;
    private ThirdPartyPaymentAccount mSelectedThirdPartyAccount = null;    

	//Payment Details
	public ArrayList<UnpaidCharge> getUnpaidCharges() {
		// Returns the stored list itself, so adding or removing charges through the result changes
		// this object.
		return mUnpaidCharges;
	}

	public void setUnpaidCharges(ArrayList<UnpaidCharge> mUnpaidCharges) {
		// Keeps the caller's list rather than a copy; passing null makes getUnpaidCharges return
		// null.
		this.mUnpaidCharges = mUnpaidCharges;
	}		

	public double getPaymentAmount() {
		return mPaymentAmount;
	}

	public void setPaymentAmount(double mPaymentAmount) {
		this.mPaymentAmount = mPaymentAmount;
	}

	public Common.PaymentOption getPaymentOption() {
		return mPaymentOption;
	}

	public void setPaymentOption(Common.PaymentOption mPaymentOption) {
		this.mPaymentOption = mPaymentOption;
	}

	public Common.PaymentType getPaymentType() {
		return mPaymentType;
	}

	public void setPaymentType(Common.PaymentType mPaymentType) {
		this.mPaymentType = mPaymentType;
	}	
    
	public String getPaymentAccountId() {
		return mPaymentAccountId;
	}

	public void setPaymentAccountId(String mPaymentAccountId) {
		this.mPaymentAccountId = mPaymentAccountId;
	}

	public String getPaymentAccountType() {
		return mPaymentAccountType;
	}

	public void setPaymentAccountType(String mPaymentAccountType) {
		this.mPaymentAccountType = mPaymentAccountType;
	}

	public String getPaymentAccountNumber() {
		return mPaymentAccountNumber;
	}

	public void setPaymentAccountNumber(String mPaymentAccountNumber) {
		this.mPaymentAccountNumber = mPaymentAccountNumber;
	}

	public String getPaymentAccountEmail() {
		return mPaymentAccountEmail;
	}

	public void setPaymentAccountEmail(String mPaymentAccountEmail) {
		this.mPaymentAccountEmail = mPaymentAccountEmail;
	}

    public String getPaymentAccountDescription() {
		return mPaymentAccountDescription;
	}
	/**
	 * Builds the account id, '#', the holder name and '#ACH'. For example, an account with id 12
	 * and holder name H gives "12#H#ACH". The builder starts empty, so a null account stores ""
	 * and replaces any earlier description.
	 */
	public void setPaymentAccountDescription(BankAccount bankAccount) {

        StringBuilder str = new StringBuilder();
		if (bankAccount != null) {
            str.append(bankAccount.getAccountId());
            str.append("#");
            str.append(bankAccount.getAccountHolderName());
            str.append("#ACH");
		}        
        
        mPaymentAccountDescription = str.toString();
    }
	/**
	 * Card version of the description builder; a null card likewise stores "" and replaces the
	 * previous value.
	 */
	public void setPaymentAccountDescription(CreditCardAccount cardAccount) {

        StringBuilder str = new StringBuilder();
		if (cardAccount != null) {
            // format is "AccountId#DisplayName#PaymentMethod#ImageName"
            str.append(cardAccount.getCardId());
            str.append("#");
            // The association and the card number form one display part, joined by a space. For id
            // 7, association A, number N and credit type, the result is "7#A N#CC#A".
            str.append(cardAccount.getCardAssociation());
            str.append(" ");
            str.append(cardAccount.getCardNumber());

            str.append("#");
            // Only Common.PaymentType.CreditCard yields CC; any other card type, including null,
            // yields DB.
            str.append((cardAccount.getCardType() == Common.PaymentType.CreditCard) ? "CC" : "DB");

            str.append("#");
            // The association appears twice: once inside the display part and once as the final
            // part.
            str.append(cardAccount.getCardAssociation());
		}        
        
        mPaymentAccountDescription = str.toString();
    }    
	//PrePayment Details
	public String getPrepaymentAccountId() {
		return mPrepaymentAccountId;
	}

	public void setPrepaymentAccountId(String mPrepaymentAccountId) {
		this.mPrepaymentAccountId = mPrepaymentAccountId;
	}	

	public String getPrepaymentChargeCodeId() {
		return mPrepaymentChargeCodeId;
	}

	public void setPrepaymentChargeCodeId(String mPrepaymentChargeCodeId) {
		this.mPrepaymentChargeCodeId = mPrepaymentChargeCodeId;
	}	

	public double getPrepaymentAmount() {
		return mPrepaymentAmount;
	}

	public void setPrepaymentAmount(double mPrepaymentAmount) {
		this.mPrepaymentAmount = mPrepaymentAmount;
	}	

	public double getPrepaymentAmountToPay() {
		return mPrepaymentAmountToPay;
	}

	public void setPrepaymentAmountToPay(double mPrepaymentAmountToPay) {
		this.mPrepaymentAmountToPay = mPrepaymentAmountToPay;
	}

	public String getExtraFeeDescription() {
		return mExtraFeeDescription;
	}

	public void setExtraFeeDescription(String mExtraFeeDescription) {
		this.mExtraFeeDescription = mExtraFeeDescription;
	}

	public double getExtraFeeAmount() {
		return mExtraFeeAmount;
	}

	public void setExtraFeeAmount(double mExtraFeeAmount) {
		this.mExtraFeeAmount = mExtraFeeAmount;
	}

	public String getExtraFeeText() {
		return mExtraFeeText;
	}

	public void setExtraFeeText(String mExtraFeeText) {
		this.mExtraFeeText = mExtraFeeText;
	}

	public int getRoommateCount() {
		return mRoommateCount;
	}

	public void setRoommateCount(int mRoommateCount) {
		this.mRoommateCount = mRoommateCount;
	}

	public boolean isPrepaymentAllowed() {
		return mIsPrepaymentAllowed;
	}

	public void setIsPrepaymentAllowed(boolean mIsPrepaymentAllowed) {
		this.mIsPrepaymentAllowed = mIsPrepaymentAllowed;
	}    

	public boolean isPartialPaymentAllowed() {
		return mIsPartialPaymentAllowed;
	}

	public void setIsPartialPaymentAllowed(boolean mIsPartialPaymentAllowed) {
		this.mIsPartialPaymentAllowed = mIsPartialPaymentAllowed;
	}		
	
	public boolean isPP2Fee() {
		return mIsPP2Fee;
	}

	public void setIsPP2Fee(boolean mIsPP2Fee) {
		this.mIsPP2Fee = mIsPP2Fee;
	}    
	
	/**
	 * Starts as "", which is the only sign in this class that no receipt id has been set.
	 */
	public String getReceiptId() {
		return mReceiptId;
	}

	public void setReceiptId(String mReceiptId) {
		this.mReceiptId = mReceiptId;
	}

	public String getSoftDescriptor() {
		return mSoftDescriptor;
	}

	public void setSoftDescriptor(String mSoftDescriptor) {
		this.mSoftDescriptor = mSoftDescriptor;
	}

	public String getTransactionDetails() {
		return mTransactionDetails;
	}

	public void setTransactionDetails(String transactionDetails) {
		this.mTransactionDetails = transactionDetails;
	}

	/**
	 * Kept apart from mPrepaymentAmount and mPrepaymentAmountToPay, and no method here enforces it
	 * as an upper bound.
	 */
	public double getMaxPrepaymentAmount() {
		return mMaxPrepaymentAmount;
	}

	public void setMaxPrepaymentAmount(double mMaxPrepaymentAmount) {
		this.mMaxPrepaymentAmount = mMaxPrepaymentAmount;
	}

    public String getConfirmationCustomNarrative() {
        return mConfirmationCustomNarrative;
    }

    public void setConfirmationCustomNarrative(String confirmationCustomNarrative) {
        this.mConfirmationCustomNarrative = confirmationCustomNarrative;
    }

    public boolean isInProgress() {
		return mIsInProgress;
	}

	/**
	 * The setter name drops the Is prefix that setIsCancelled and setIsDeclined use, although all
	 * three write flags of the same kind.
	 */
	public void setInProgress(boolean mIsInProgress) {
		this.mIsInProgress = mIsInProgress;
	}	
	
	public boolean isCancelled() {
		return mIsCancelled;
	}
	
	public void setIsCancelled(boolean mIsCancelled) {
		this.mIsCancelled = mIsCancelled;
	}
    
    public boolean isDeclined() {
        return mIsDeclined;
    }

    public void setIsDeclined(boolean mIsDeclined) {
        this.mIsDeclined = mIsDeclined;
    }
    
    public boolean isMasterpassEnabled() {
        return mIsMasterpassEnabled;
    }

    public void setMasterpassEnabled(boolean mIsMasterpassEnabled) {
        this.mIsMasterpassEnabled = mIsMasterpassEnabled;
    }

    /**
     * The checkout id and the enabled flag are set separately, so a non-empty id does not turn the
     * flag on.
     */
    public String getMasterpassCheckoutId() {
        return mMasterpassCheckoutId;
    }

    public void setMasterpassCheckoutId(String masterpassCheckoutId) {
        this.mMasterpassCheckoutId = masterpassCheckoutId;
    }    
	
	public boolean hasAutopaySetup() {
		return mHasAutopaySetup;
	}

	public void setHasAutopaySetup(boolean mHasAutopaySetup) {
		this.mHasAutopaySetup = mHasAutopaySetup;
	}

	public boolean isUsingPaymentAgent() {
		return mIsUsingPaymentAgent;
	}

	public void setIsUsingPaymentAgent(boolean mIsUsingPaymentAgent) {
		this.mIsUsingPaymentAgent = mIsUsingPaymentAgent;
	}

    public String getReferenceId() {
		return mReferenceId;
	}

	public void setReferenceId(String referenceId) {
		this.mReferenceId = referenceId;
	}

	/**
	 * Returns 1 for an object whose day was never set.
	 */
	public int getRentDueDay() {
		return mRentDueDay;
	}

	public void setRentDueDay(int rentDueDay) {
		this.mRentDueDay = rentDueDay;
	}
	
    public boolean isVisaCreditSupported() {
		return mIsVisaCreditSupported;
	}

	public void setIsVisaCreditSupported(boolean scheme) {
		this.mIsVisaCreditSupported = scheme;
	}

    public boolean isVisaDebitSupported() {
		return mIsVisaDebitSupported;
	}

	public void setIsVisaDebitSupported(boolean scheme) {
		this.mIsVisaDebitSupported = scheme;
	}

    public boolean isMasterCardCreditSupported() {
		return mIsMasterCardCreditSupported;
	}

	public void setIsMasterCardCreditSupported(boolean scheme) {
		this.mIsMasterCardCreditSupported = scheme;
	}

    public boolean isMasterCardDebitSupported() {
		return mIsMasterCardDebitSupported;
	}

	public void setIsMasterCardDebitSupported(boolean scheme) {
		this.mIsMasterCardDebitSupported = scheme;
	}

    public boolean isAmexCreditSupported() {
		return mIsAmexCreditSupported;
	}

	public void setIsAmexCreditSupported(boolean scheme) {
		this.mIsAmexCreditSupported = scheme;
	}

    public boolean isAmexDebitSupported() {
		return mIsAmexDebitSupported;
	}

	public void setIsAmexDebitSupported(boolean scheme) {
		this.mIsAmexDebitSupported = scheme;
	}

    public boolean isDiscoverCreditSupported() {
		return mIsDiscoverCreditSupported;
	}

	public void setIsDiscoverCreditSupported(boolean scheme) {
		this.mIsDiscoverCreditSupported = scheme;
	}

    public boolean isDiscoverDebitSupported() {
		return mIsDiscoverDebitSupported;
	}

	public void setIsDiscoverDebitSupported(boolean scheme) {
		this.mIsDiscoverDebitSupported = scheme;
	}

	public boolean isDinerCreditSupported() {
		return mIsDinerCreditSupported;
	}

	public void setIsDinerCreditSupported(boolean scheme) {
		this.mIsDinerCreditSupported = scheme;
	}

    public boolean isDinerDebitSupported() {
		return mIsDinerDebitSupported;
	}

	public void setIsDinerDebitSupported(boolean scheme) {
		this.mIsDinerDebitSupported = scheme;
	}    

    public boolean isJcbCreditSupported() {
		return mIsJcbCreditSupported;
	}

	public void setIsJcbCreditSupported(boolean scheme) {
		this.mIsJcbCreditSupported = scheme;
	}

    public boolean isJcbDebitSupported() {
		return mIsJcbDebitSupported;
	}

	public void setIsJcbDebitSupported(boolean scheme) {
		this.mIsJcbDebitSupported = scheme;
	}    

    public boolean isUnionPayCreditSupported() {
		return mIsUnionPayCreditSupported;
	}

	public void setIsUnionPayCreditSupported(boolean scheme) {
		this.mIsUnionPayCreditSupported = scheme;
	}

    public boolean isUnionPayDebitSupported() {
		return mIsUnionPayDebitSupported;
	}

	public void setIsUnionPayDebitSupported(boolean scheme) {
		this.mIsUnionPayDebitSupported = scheme;
	}

	public boolean isOregonRents() {
		return mIsOregonRents;
	}

	public void setOregonRents(boolean isOregonRents) {
		this.mIsOregonRents = isOregonRents;
	}

	public boolean isFIFOReceipts() {
		return mIsFIFOReceipts;
	}

	/**
	 * Stored as given; this class does not stop this flag and mIsPayNewestCharges from both being
	 * true.
	 */
	public void setFIFOReceipts(boolean isFIFOReceipts) {
		this.mIsFIFOReceipts = isFIFOReceipts;
	}

	public boolean isPayNewestCharges() {
		return mIsPayNewestCharges;
	}

	public void setPayNewestCharges(boolean isPayNewestCharges) {
		this.mIsPayNewestCharges = isPayNewestCharges;
	}

	public BankAccount getSelectedBankAccount() {
		return mSelectedBankAccount;
	}

	/**
	 * Replaces only the bank selection. The card and third-party selections keep their values, and
	 * mPaymentAccountDescription is not rebuilt.
	 */
	public void setSelectedBankAccount(BankAccount bankAccount) {
		this.mSelectedBankAccount = bankAccount;
	}

	public CreditCardAccount getSelectedCardAccount() {
		return mSelectedCardAccount;
	}

	/**
	 * Like the bank setter, this leaves the other selections and the description unchanged; the
	 * description changes only through setPaymentAccountDescription(CreditCardAccount).
	 */
	public void setSelectedCardAccount(CreditCardAccount cardAccount) {
		this.mSelectedCardAccount = cardAccount;
	}  

	public ThirdPartyPaymentAccount getSelectedThirdPartyAccount() {
		return mSelectedThirdPartyAccount;
	}

	/**
	 * No description overload takes a third-party account, so selecting one leaves
	 * mPaymentAccountDescription as it was.
	 */
	public void setSelectedThirdPartyAccount(ThirdPartyPaymentAccount paymentAccount) {
		this.mSelectedThirdPartyAccount = paymentAccount;
	}  
    
	/**
	 * The getter name differs from its setter, setDoesSkipDistribution, but both use
	 * mDoesSkipDistribution.
	 */
	public boolean skipDistribution() {
		return mDoesSkipDistribution;
	}

	public void setDoesSkipDistribution(boolean doesSkipDistribution) {
		this.mDoesSkipDistribution = doesSkipDistribution;
	}   

	public boolean isPayingSelectedCharges() {
		return mIsPayingSelectedCharges;
	}

	/**
	 * This is only a flag; it does not filter or change mUnpaidCharges.
	 */
	public void setPayingSelectedCharges(boolean isPayingSelectedCharges) {
		this.mIsPayingSelectedCharges = isPayingSelectedCharges;
	}

	public boolean shouldShowPaymentChargeSelectInApp() {
		return mShouldShowPaymentChargeSelectInApp;
	}

	/**
	 * Stored as given and independent of mIsPayingSelectedCharges.
	 */
	public void setShouldShowPaymentChargeSelectInApp(boolean shouldShowPaymentChargeSelectInApp) {
		this.mShouldShowPaymentChargeSelectInApp = shouldShowPaymentChargeSelectInApp;
	}

}
