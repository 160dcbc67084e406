/*
 * Holds the auto-pay data for one resident as plain state: flags that decide which setup, edit,
 * PWIO and fixed or variable charge options are shown or editable, warning and narrative texts,
 * and the lists of allowed days, payment accounts, fixed charges, variable charges and pending
 * setups. Callers fill it through the setters and read it through the getters. The only logic
 * beyond storing values is in the list setters, addPaymentAccount and
 * hasExistingVariableChargePayment. The four lists and the account map are final, so their setters
 * empty and refill the same objects, and their getters hand out that live collection rather than a
 * copy.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Implements Serializable, so serializing it also writes every element in its lists and the PWIO
 * payment; an element type that cannot be serialized makes writing fail with
 * NotSerializableException.
 */
public class AutoPay implements Serializable {
    /**
     * The version id is fixed, so adding a field does not by itself stop older serialized copies
     * from loading. Fields missing from such a copy get Java defaults (false, 0, null) rather than
     * the initial values written below, so a text field would come back null instead of "".
     */
    private static final long serialVersionUID = 1L;
    // Auto-Pay Setup Data
    private String mLateFeeWarning = "";
    private boolean mHasPaymentAccount = false;
    /**
     * Only setAllowedPaymentDays replaces its contents, and because the field is final it refills
     * this same list, so a reference taken earlier from getAllowedPaymentDays sees the new days.
     */
    private final ArrayList<Integer> mAllowedPaymentDays = new ArrayList<>();
    /**
     * Maps an account key to its description. Entries arrive only through addPaymentAccount, and
     * this class never clears the map, so they persist across calls unless a caller edits the map
     * from getPaymentAccounts. HashMap keeps no insertion order.
     */
    private final HashMap<String, String> mPaymentAccounts = new HashMap<>();
    private boolean mIsPartialPaymentEnabled = false;
    private boolean mIsMaxAmountEnabled = false;
    private boolean mShowLeaseDates = false;
    private boolean mIsFortnightlyPaymentEnabled = false;

    // Auto-Pay Edit Data
    private boolean mIsAutopayEndDateEditDisabled = false;
    private boolean mIsAutopayPayOnDayEditDisabled = false;
    /**
     * Stays null until setLeaseToDate is called, so readers of getLeaseToDate must allow for null.
     */
    private Calendar mLeaseToDate = null;
    /**
     * 0 until set; setMoveInDayOfMonth stores any int without a range check.
     */
    private int mMoveInDayOfMonth = 0;
    private String mInstallmentText = "";

    // International Add ACH
    private boolean mIsInternationalAddACHWorkflow = false;

    // PWIO Data
    private boolean mIsPWIOMaxAmountEnabled = false;
    private boolean mShowPWIOPayment = false;
    private boolean mShowPWIOAdd = false;
    private boolean mShowPWIODelete = false;
    private boolean mHasPWIOPayment = false;
    private boolean mRoommateHasPWIOPayment = false;
    private String mPWIOWarningMessage = "";
    private String mPWIOCustomNarrative = "";
    /**
     * Starts as an empty AutoPayPwio, so getPWIOPayment is non-null by default, but setPWIOPayment
     * stores whatever it is given, null included.
     */
    private AutoPayPwio mPwioPayment = new AutoPayPwio();

    // Fixed And Variable Charges Data
    private boolean mShowFixedAndVariableCharges = false;
    private boolean mShowFixedAndVariableAdd = false;
    private String mFixedAndVariableWarningMessage = "";
    private boolean mHasLeaseChargesForFixedPayment = false;
    private boolean mHasExistingFixedPayments = false;

    // Fixed Charges
    private boolean mShowFixedAdd = false;
    private double mFixedChargesAmount = 0.0;
    private double mFixedChargesAmountFuture = 0.0;
    private String mFixedChargesCustomNarrative = "";
    /**
     * Holds references to the AutoPayFixedCharge objects passed to setFixedCharges, not copies, so
     * changing one of those objects elsewhere changes what getFixedCharges returns.
     */
    private final ArrayList<AutoPayFixedCharge> mFixedCharges = new ArrayList<>();

    // Variable Charges
    private boolean mHasVariableCharges = false;
    private boolean mCanEditVariableCharges = false;
    private boolean mShowVariableAdd = false;
    private String mVariableChargesCustomNarrative = "";
    /**
     * Besides its getter, hasExistingVariableChargePayment reads this list.
     */
    private final ArrayList<AutoPayVariableCharge> mVariableCharges = new ArrayList<>();

    // Upcoming Payments
    private final ArrayList<AutoPayPendingSetup> mPendingSetups = new ArrayList<>();

    // Getters & Setters
    public String getLateFeeWarning() { return mLateFeeWarning; }
    public void setLateFeeWarning(String lateFeeWarning) { mLateFeeWarning = lateFeeWarning; }
    public void setHasPaymentAccount(boolean hasPaymentAccount) { mHasPaymentAccount = hasPaymentAccount; }
    /**
     * Returns the internal list itself; adding or removing through it changes this object's state
     * directly.
     */
    public ArrayList<Integer> getAllowedPaymentDays() { return mAllowedPaymentDays; }
    /**
     * Clears first, so null or an empty list leaves no allowed days; otherwise the given days are
     * appended in their order, duplicates included. Example: after [5, 15], a call with null
     * leaves an empty list.
     */
    public void setAllowedPaymentDays(List<Integer> allowedPaymentDays) { mAllowedPaymentDays.clear(); if (allowedPaymentDays != null && allowedPaymentDays.size() > 0) { mAllowedPaymentDays.addAll(allowedPaymentDays); } }
    /**
     * Live map, not a copy.
     */
    public HashMap<String, String> getPaymentAccounts() { return mPaymentAccounts; }
    /**
     * Ignores the call when the key or description is null or empty. A repeated key replaces the
     * earlier description: adding ("k1", "Checking") then ("k1", "Savings") leaves one entry, k1
     * mapped to Savings.
     */
    public void addPaymentAccount(String accountKey, String accountDescription) { if (accountKey != null && accountKey.length() > 0 && accountDescription != null && accountDescription.length() > 0) { mPaymentAccounts.put(accountKey, accountDescription); } }
    public boolean isPartialPaymentEnabled() { return mIsPartialPaymentEnabled; }
    public void setIsPartialPaymentEnabled(boolean isPartialPaymentEnabled) { mIsPartialPaymentEnabled = isPartialPaymentEnabled; }
    public boolean isMaxAmountEnabled() { return mIsMaxAmountEnabled; }
    public void setIsMaxAmountEnabled(boolean isMaxAmountEnabled) { mIsMaxAmountEnabled = isMaxAmountEnabled; }
    public boolean showLeaseDates() { return mShowLeaseDates; }
    public void setShowLeaseDates(boolean showLeaseDates) { mShowLeaseDates = showLeaseDates; }
    public boolean isFortnightlyPaymentEnabled() { return mIsFortnightlyPaymentEnabled; }
    public void setFortnightlyPaymentEnabled(boolean isFortnightlyPaymentEnabled) { mIsFortnightlyPaymentEnabled = isFortnightlyPaymentEnabled; }
    public boolean isAutopayEndDateEditDisabled() { return mIsAutopayEndDateEditDisabled;  }
    public void setAutopayEndDateEditDisabled(boolean isAutopayEndDateEditDisabled) { mIsAutopayEndDateEditDisabled = isAutopayEndDateEditDisabled; }
    public boolean isAutopayPayOnDayEditDisabled() { return mIsAutopayPayOnDayEditDisabled; }
    public void setAutopayPayOnDayEditDisabled(boolean isAutopayPayOnDayEditDisabled) { mIsAutopayPayOnDayEditDisabled = isAutopayPayOnDayEditDisabled; }
    public Calendar getLeaseToDate() { return mLeaseToDate; }
    /**
     * Stores the given Calendar object itself, so a later set call on the caller's reference also
     * changes this lease date.
     */
    public void setLeaseToDate(Calendar leaseToDate) { mLeaseToDate = leaseToDate; }
    public int getMoveInDayOfMonth() { return mMoveInDayOfMonth; }
    public void setMoveInDayOfMonth(int moveInDayOfMonth) { mMoveInDayOfMonth = moveInDayOfMonth; }
    public String getInstallmentText() { return mInstallmentText; }
    public void setInstallmentText(String installmentText) { mInstallmentText = installmentText; }
    public boolean isInternationalAddACHWorkflow() { return mIsInternationalAddACHWorkflow; }
    public void setInternationalAddACHWorkflow(boolean isInternationalAddACHWorkflow) { mIsInternationalAddACHWorkflow = isInternationalAddACHWorkflow; }
    public boolean isPWIOMaxAmountEnabled() { return mIsPWIOMaxAmountEnabled; }
    public void setIsPWIOMaxAmountEnabled(boolean isPWIOMaxAmountEnabled) { mIsPWIOMaxAmountEnabled = isPWIOMaxAmountEnabled; }
    public boolean showPWIOPayment() { return mShowPWIOPayment; }
    public void setShowPWIOPayment(boolean showPWIOPayment) { mShowPWIOPayment = showPWIOPayment; }
    public boolean showPWIOAdd() { return mShowPWIOAdd; }
    public void setShowPWIOAdd(boolean showPWIOAdd) { mShowPWIOAdd = showPWIOAdd; }
    public boolean showPWIODelete() { return mShowPWIODelete; }
    public void setShowPWIODelete(boolean showPWIODelete) { mShowPWIODelete = showPWIODelete; }
    public boolean hasPWIOPayment() { return mHasPWIOPayment; }
    public void setHasPWIOPayment(boolean hasPWIOPayment) { mHasPWIOPayment = hasPWIOPayment; }
    public boolean roommateHasPWIOPayment() { return mRoommateHasPWIOPayment; }
    public void setRoommateHasPWIOPayment(boolean roommateHasPWIOPayment) { mRoommateHasPWIOPayment = roommateHasPWIOPayment; }
    public String getPWIOCustomNarrative() { return mPWIOCustomNarrative; }
    public void setPWIOCustomNarrative(String PWIOCustomNarrative) { mPWIOCustomNarrative = PWIOCustomNarrative; }
    public String getPWIOWarningMessage() { return mPWIOWarningMessage; }
    public void setPWIOWarningMessage(String PWIOWarningMessage) { mPWIOWarningMessage = PWIOWarningMessage; }
    public AutoPayPwio getPWIOPayment() { return mPwioPayment; }
    public void setPWIOPayment(AutoPayPwio pwio) { mPwioPayment = pwio; }
    public boolean showFixedAndVariableCharges() { return mShowFixedAndVariableCharges; }
    public void setShowFixedAndVariableCharges(boolean showFixedAndVariableCharges) { mShowFixedAndVariableCharges = showFixedAndVariableCharges; }
    public boolean showFixedAndVariableAdd() { return mShowFixedAndVariableAdd; }
    public void setShowFixedAndVariableAdd(boolean showFixedAndVariableAdd) { mShowFixedAndVariableAdd = showFixedAndVariableAdd; }
    public String getFixedAndVariableWarningMessage() { return mFixedAndVariableWarningMessage; }
    public void setFixedAndVariableWarningMessage(String fixedAndVariableWarningMessage) { mFixedAndVariableWarningMessage = fixedAndVariableWarningMessage; }
    public boolean hasLeaseChargesForFixedPayment() { return mHasLeaseChargesForFixedPayment; }
    public void setHasLeaseChargesForFixedPayment(boolean hasLeaseChargesForFixedPayment) { mHasLeaseChargesForFixedPayment = hasLeaseChargesForFixedPayment; }
    public boolean hasExistingFixedPayments() { return mHasExistingFixedPayments; }
    public void setHasExistingFixedPayments(boolean hasExistingFixedPayments) { mHasExistingFixedPayments = hasExistingFixedPayments; }
    public boolean showFixedAdd() { return mShowFixedAdd; }
    public void setShowFixedAdd(boolean showFixedAdd) { mShowFixedAdd = showFixedAdd; }
    public double getFixedChargesAmount() { return mFixedChargesAmount; }
    public void setFixedChargesAmount(double fixedChargesAmount) { mFixedChargesAmount = fixedChargesAmount; }
    public double getFixedChargesAmountFuture() { return mFixedChargesAmountFuture; }
    public void setFixedChargesAmountFuture(double fixedChargesAmountFuture) { mFixedChargesAmountFuture = fixedChargesAmountFuture; }
    public String getFixedChargesCustomNarrative() { return mFixedChargesCustomNarrative; }
    public void setFixedChargesCustomNarrative(String fixedChargesCustomNarrative) { mFixedChargesCustomNarrative = fixedChargesCustomNarrative; }
    /**
     * Live list, not a copy.
     */
    public ArrayList<AutoPayFixedCharge> getFixedCharges() { return mFixedCharges; }
    /**
     * Clears, then copies the element references from the given list; null leaves it empty. There
     * is no size check as in the other list setters, but adding an empty list adds nothing, so the
     * result is the same.
     */
    public void setFixedCharges(ArrayList<AutoPayFixedCharge> fixedCharges) { mFixedCharges.clear(); if (fixedCharges != null) { mFixedCharges.addAll(fixedCharges); } }
    public boolean hasVariableCharges() { return mHasVariableCharges; }
    public void setHasVariableCharges(boolean hasVariableCharges) { mHasVariableCharges = hasVariableCharges; }
    public boolean canEditVariableCharges() { return mCanEditVariableCharges; }
    public void setCanEditVariableCharges(boolean canEditVariableCharges) { mCanEditVariableCharges = canEditVariableCharges; }
    public boolean showVariableAdd() { return mShowVariableAdd; }
    public void setShowVariableAdd(boolean showVariableAdd) { mShowVariableAdd = showVariableAdd; }
    public String getVariableChargesCustomNarrative() { return mVariableChargesCustomNarrative; }
    public void setVariableChargesCustomNarrative(String variableChargesCustomNarrative) { mVariableChargesCustomNarrative = variableChargesCustomNarrative; }
    public ArrayList<AutoPayVariableCharge> getVariableCharges() { return mVariableCharges; }
    /**
     * Same clear-then-copy as setFixedCharges; null or empty leaves no variable charges.
     */
    public void setVariableCharges(ArrayList<AutoPayVariableCharge> variableCharges) { mVariableCharges.clear(); if (variableCharges != null && variableCharges.size() > 0) { mVariableCharges.addAll(variableCharges); } }
    /**
     * Walks the variable charges in order and returns true at the first whose payment id is above
     * zero. An empty list, or one where every id is 0 or less, gives false. Example: ids 0, 0, 57
     * return true on the third element; ids 0 and -1 return false.
     */
    public boolean hasExistingVariableChargePayment() { boolean has = false; for (AutoPayVariableCharge variableCharge : mVariableCharges) { if (variableCharge.getPaymentId() > 0) { has = true; break; } } return has; }
    /**
     * Live list, not a copy.
     */
    public ArrayList<AutoPayPendingSetup> getPendingSetups() { return mPendingSetups; }
    /**
     * Clear-then-copy as above; null or empty leaves no pending setups.
     */
    public void setPendingSetups(ArrayList<AutoPayPendingSetup> pendingSetups) { mPendingSetups.clear(); if (pendingSetups != null && pendingSetups.size() > 0) { mPendingSetups.addAll(pendingSetups); } }
}
