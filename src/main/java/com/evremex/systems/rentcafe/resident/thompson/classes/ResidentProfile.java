/*
 * Holds one resident's profile as a mutable Serializable bean. It carries identity and property
 * details, balances, and a large set of feature flags, labels and links that a loader fills
 * through setters and screens read through getters. Most accessors read or write a single field. A
 * few derive their result: the name getters trim and guard against null, getFullName and
 * getInitials combine the two names, getAutopayLabel cleans the label before passing it to
 * Formatter, and getPropertyTimeZone turns a stored ID into a TimeZone with fallbacks. The list
 * setters copy into lists the profile owns, while the list getters return those same lists, so
 * callers share the profile's state.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * There is no explicit constructor, so a new instance starts with the field defaults below until
 * setters run. No setter validates its input or updates any other field; each flag, amount and
 * string is an independent value.
 */
public class ResidentProfile implements Serializable
{
    /**
     * Fixed at 1L, so a stream written when the field set was different is still accepted. During
     * deserialization field initializers do not run, so a field missing from the stream comes back
     * as false, 0 or null rather than its default here. For example, a concierge hide flag would
     * read false instead of true.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The numeric ids default to 0 and the cross-reference id defaults to empty. Nothing in the
     * class treats 0 as special, so telling an unloaded profile from a real id is up to callers.
     */
    private long mPrimaryResId = 0;
    private String mPmUserExResXRefId = "";
    private long mPmUserExId = 0;
    /**
     * Name and property strings start empty rather than null, but their setters store whatever
     * they receive. A null can therefore reach callers of every getter here except the first-name
     * and last-name getters, which guard against it.
     */
    private String mFirstName = "";
    private String mLastName = "";
    private String mCompanyName = "";
    private String mPropertyName = "";
    private String mPropertyAddress = "";
    private String mPropertyCity = "";
    private String mPropertyState = "";
    private String mPropertyImageUrl = "";
    private String mPropertyPhoneNumber = "";
    private String mUnitCode = "";
    /**
     * Currency and country codes are held as separate text values; no getter here combines either
     * of them with an amount.
     */
    private String mCurrencyCode = "";
    private String mCountryCode = "";
    /**
     * The Voyager version is kept as text, while the three versions below are doubles. No one of
     * these values is derived from another.
     */
    private String mVoyagerVersion = "";
    /**
     * URL fields start empty and are returned exactly as stored; nothing here parses, trims or
     * checks them, so an empty string is the only sign of "unset".
     */
    private String mPortalLoginUrl = "";
    private String mDocumentSigningUrl = "";
    private String mMyDocumentsUrl = "";
    private String mLeaseRenewalURL = "";
    private String mReservationSignatureURL = "";

    /**
     * Connection and resident-role flags start false, like most capability flags in this class.
     */
    private boolean mIsUsingConnectPlus = false;
    private boolean mIsPP2 = false;
    private boolean mIsPrimaryResident = false;
    /**
     * Version numbers read 0d on a profile whose versions were never set.
     */
    private double mVoyagerConnectVersion = 0d;
    private double mConciergeConnectVersion = 0d;
    private double mRentCafeVersion = 0d;

    /**
     * Zero is both the default and a possible loaded value; this class never compares a payment
     * amount against it.
     */
    private double mMaxPaymentAmount = 0d;

    /**
     * Amounts are plain doubles with no currency attached, and no sign convention is enforced.
     * Rounding, formatting and pairing with mCurrencyCode are left to callers.
     */
    private double mAccountBalance = 0d;
    private double mBalanceDue = 0d;
    private double mPrepaymentAmount = 0d;
    private double mPendingPaymentAmount = 0d;
    private double mMonthlyChargeAmount = 0d;
    private double mMonthlyAutoPayment = 0d;
    /**
     * Per-screen narrative texts start empty and are returned unchanged.
     */
    private String mPrePayCustomNarrative = "";
    private String mPayAccountCustomNarrative = "";
    private String mPaymentCustomNarrative = "";
    private String mMaintenanceCustomNarrative = "";

    /**
     * Every payment-method flag starts false, so a profile that was never loaded offers no way to
     * pay. Each setter changes only its own flag; for example, enabling one-time ACH does not set
     * mIsAchPaymentEnabled.
     */
    private boolean mIsInactive = false;
    private boolean mIsOneTimeAchEnabled = false;
    private boolean mIsOneTimeCreditCardEnabled = false;
    private boolean mIsOneTimeDebitCardEnabled = false;
    private boolean mIsRecurringAchEnabled = false;
    private boolean mIsRecurringCreditCardEnabled = false;
    private boolean mIsRecurringDebitCardEnabled = false;
    private boolean mIsThirdPartyPaymentEnabled = false;
    private boolean mIsWorldPayPaymentEnabled = false;
    private boolean mIsSagePayPaymentEnabled = false;
    private boolean mIsPayPalPaymentEnabled = false;
    private boolean mIsCCAvenuePaymentEnabled = false;
    private boolean mIsEMSPaymentEnabled = false;
    private boolean mIsUAEPGSPaymentEnabled = false;
    private boolean mIsMPGSPaymentEnabled = false;
    /**
     * The can-add flags are kept apart from the payment-enabled flags, so adding an account can be
     * allowed or blocked independently of paying with that method.
     */
    private boolean mCanAddBankAccount = false;
    private boolean mIsAchPaymentEnabled = false;
    private boolean mIsCreditCardPaymentEnabled = false;
    private boolean mIsDebitCardPaymentEnabled = false;
    private boolean mCanAddCreditCardAccount = false;
    private boolean mCanAddDebitCardAccount = false;
    private boolean mIsUsingPaymentManager = false;
    private boolean mIsUsingPWIO = false;
    private boolean mIsCheckScanEnabled = false;
    private boolean mShouldShowPaymentRecentActivity = false;

    /**
     * All nine concierge hide flags start true, so each concierge feature stays hidden until a
     * loader sets its flag to false. The autopay and maintenance-request hide flags start false.
     */
    private boolean mShouldHideConcierge = true;
    private boolean mShouldHideConciergeReservation = true;
    private boolean mShouldHideConciergeNoneReservationMenu = true;
    private boolean mShouldHideConciergeAuthorizedGuest = true;
    private boolean mShouldHideConciergePackageDelivery = true;
    private boolean mShouldHideConciergeAwayNotice = true;
    private boolean mShouldHideConciergeKeyTracking = true;
    private boolean mShouldHideConciergePreference = true;
    private boolean mShouldHideConciergeInHomeDelivery = true;
    private boolean mShouldDisableAutopay = false;
    private boolean mShouldHideAutopay = false;
    private boolean mShouldHideMaintenanceRequest = false;
    /**
     * The bulletin board is shown by default (true), while RSVP and image upload start off.
     */
    private boolean mShowBulletinBoard = true;
    private boolean mShowRSVP = false;
    private boolean mCanUploadBulletinBoardImage = false;
    /**
     * Work-order permissions and display options start false except access instructions.
     */
    private boolean mCanAddWorkOrder = false;
    private boolean mCanAddWorkOrderAttachment = false;
    private boolean mShouldShowPriority = false;
    private boolean mShouldShowWorkOrderVendor = false;
    private boolean mShouldShowWorkOrderFullDescription = false;
    private boolean mShouldShowWorkOrderPetQuestion = false;
    private boolean mShouldShowWorkOrderTechnicianNotes = false;
    /**
     * This is the only work-order display flag that starts true, so access instructions show
     * unless a loader turns them off.
     */
    private boolean mShouldShowWorkOrderAccessInstruction = true;
    private boolean mShouldShowWorkOrderFollowUp = false;
    /**
     * The default permission-to-enter choice starts at No. The setter stores any value unchanged,
     * including null.
     */
    private Common.WorkOrderPermissionToEnter mWorkOrderPermissionToEnterDefault = Common.WorkOrderPermissionToEnter.No;

    /**
     * Task-completion markers start false and change only through their setters. Nothing in the
     * class resets them, so a reused profile keeps earlier values until they are set again.
     */
    private boolean mIsPaymentAccountGetTaskCompleted = false;
    private boolean mIsPaymentInfoTaskCompleted = false;
    private boolean mIsCustomPageTaskCompleted = false;
    private boolean mIsResidentContactTaskCompleted = false;
    private boolean mIsWorkOrderHistoryTaskCompleted = false;

    /**
     * Service-request flags are independent of the work-order flags above.
     */
    private boolean mCanAddServiceRequest = false;
    private boolean mShowServiceRequestHistory = false;

    private boolean mIsNYLeaseRenewal = false;

    /**
     * Flags that decide whether optional features appear; all start false.
     */
    private boolean mShouldShowPreferredMoC = false;
    private boolean mShouldShowLeaseRenewal = false;
    private boolean mShouldShowDocumentSigning = false;
    private boolean mShouldShowSmartHome = false;
    private boolean mShouldShowPaymentPercentageBox = false;
    private boolean mShouldShowPaymentChargeSelect = false;
    private boolean mShouldShowPaymentChargeSelectInApp = false;
    /**
     * The payment-only and maintenance-only portal flags are separate booleans. No check here
     * stops both from being true at once.
     */
    private boolean mIsPaymentOnlyPortal = false;
    private boolean mIsMaintenanceOnlyPortal = false;

    /**
     * Lease dates start null, meaning unknown. The setters keep the caller's Calendar object
     * itself, so later changes to that object are seen through the getters.
     */
    private Calendar mLeaseStartDate = null;
    private Calendar mLeaseEndDate = null;

    /**
     * Legal links and their narratives start empty.
     */
    private String mTermOfServiceURL = "";
    private String mPrivacyPolicyURL = "";
    private String mTermOfServiceNarrative = "";
    private String mPrivacyPolicyNarrative = "";

    /**
     * The referral link is stored whether or not referrals are shown; the flag and the URL are set
     * separately.
     */
    private boolean mShowInspectionForm = false;
    private boolean mShowResidentReferrals = false;
    private String mResidentReferralsUrl = "";

    private boolean mHidePaymentSection = false;

    private boolean mIsRequestSubcategoryRequired = false;

    /**
     * The tenant code is kept even when mShowTenantCode is false; hiding it depends on callers
     * reading the flag.
     */
    private String mTenantCode = "";
    private boolean mShowTenantCode = false;

    /**
     * Bank-verification settings. The error message is stored independently of whether that
     * verification path is on.
     */
    private boolean mIsUsingAchVerification = false;
    private boolean mIsUsingFinicity = false;
    private String mFinicityErrorMessage = "";

    private boolean mIsUsingDualVerification = false;
    private String mDualVerificationInstantMessage = "";
    private String mDualVerificationManualMessage = "";
    /**
     * Zero is the default; no range is enforced on the attempt limit.
     */
    private int mMaxAchVerifyAttempts = 0;

    private boolean mIsUsingWorkOrderRating = false;
    private boolean mIsUsingWorkOrderSignature = false;
    /**
     * The rating period defaults to 0; this class attaches no unit to it and does no arithmetic
     * with it.
     */
    private int mWorkOrderRatingPeriod = 0;
    private String mWorkOrderRatingNarrative = "";

    private boolean mShowTextToPay = false;

    private boolean mHideAutopayEndDate = false;

    private boolean mShowPropertyReview = false;
    private boolean mHasSubmittedPropertyReview = false;
    /**
     * Created once here. setPropertyReviewCategories refills this same list rather than replacing
     * it, so callers that keep the reference see updates.
     */
    private ArrayList<String> mPropertyReviewCategories = new ArrayList<>();

    private String mRentPeriod = "";
    /**
     * Rent is a plain double and mRentPeriod is free text; no conversion between periods happens
     * here.
     */
    private double mRent = 0d;
    private String mCountry = "";
    private boolean mIsPaymentDeferralEnabled = false;
    private String mPaymentDeferralUrl = "";
    private String mPaymentDeferralNarrative = "";
    /**
     * Starts at Unknown; the setter accepts any value, including null.
     */
    private Common.PaymentDeferralStatus mPaymentDeferralStatus = Common.PaymentDeferralStatus.Unknown;
    private boolean mIsInternational = false;

    /**
     * Holds the raw time-zone ID text. getPropertyTimeZone converts it on every call, and
     * getPropertyTimeZoneString returns it untouched.
     */
    private String mPropertyTimeZone = "";
    /**
     * Stored raw. The getter trims it and passes it through Formatter before returning it.
     */
    private String mAutopayLabel = "";

    /**
     * The ACH fee is held only as text; no number is parsed from it here.
     */
    private String mAchFeeFormatted = "";
    private String mAchFeeMessage = "";

    private boolean mIsStudentGuarantor = false;
    private String mGuarantorProfileUrl = "";

    private String mPortalName = "";

    /**
     * Starts true, unlike most flags in this class, so contactless pickup authorization is on
     * unless a loader turns it off.
     */
    private boolean mEnableConciergeContactlessPickupAuth = true;
    private boolean mIs3DSPaymentSupported = false;

    private boolean mIsUsingOnlineBanking = false;

    private boolean mIsChatIQEnabled = false;

    private boolean mShowMeetTheTeam = false;
    private String mChatIQURL = "";

    /**
     * Final list. The reference never changes, so code holding the result of getBankVerifyFAQs
     * keeps seeing what setBankVerifyFAQs loads later.
     */
    private final ArrayList<BankAccountVerifyFAQ> mBankVerifyFAQs = new ArrayList<>();
    private String mBankVerifyFAQTutorialVideoUrl = "";
    /**
     * These five messages have no initializer and read null until they are set, unlike the other
     * strings in this class, which start empty.
     */
    private String mBankVerifyMaxAttemptsHitAlert;
    private String mBankVerifyMaxAttemptsHitWithResetAlert;
    private String mBankVerifyResetRequestSuccess;
    private String mBankVerifyResetAlreadyRequested;
    private String mBankVerifyAttemptsNotes;

    private String mSMSDisclosureURL = "";

    private boolean mIsRentersInsuranceEnabled = false;
    private String mRentersInsuranceURL = "";

    private String mAccountDeleteURL = "";

    private boolean mShowResAdvocacy = false;

    private boolean mShowResAdvocacyAnnouncement = false;
    private String mResAdvocacyAnnouncementMessage = "";

    private boolean mIsVPUnderMaintenance = false;
    private String mVPMaintenanceMessage = "";

    /**
     * General and card-only payment maintenance are separate flags with separate messages. Setting
     * one does not set the other.
     */
    private boolean mIsPaymentUnderMaintenance = false;
    private boolean mIsCardPaymentUnderMaintenance = false;
    private String mPaymentMaintenanceMessage = "";
    private String mCardPaymentMaintenanceMessage = "";

    private boolean mIsAccessInstructionRequired = false;

    private boolean mHideChargeDetails = false;
    private boolean mHideAverageMonthlyCharges = false;

    private boolean mCanRequestWIPS = false;

    private boolean mCanAddBankAccountForRefund = false;
    /**
     * Not final, but its setter only refills it in place, so the same list object is kept for the
     * life of the profile.
     */
    private ArrayList<String> mYppRedirectBankNames = new ArrayList<>();

    private boolean mIsFortnightlyPaymentEnabled = false;

    private boolean mIsAutopayEndDateEditDisabled = false;
    private boolean mIsAutopayPayOnDayEditDisabled = false;

    /**
     * The lease-to date starts null and is shared by reference like the other Calendar fields. A
     * move-in day of 0 means unset; no check keeps it within 1 to 31.
     */
    private Calendar mLeaseToDate = null;
    private int mMoveInDayOfMonth = 0;
    private String mInstallmentText = "";

    private boolean mShowBalanceDue = false;

    private boolean mShowRsPower = false;
    private String mRsPowerUrl = "";
    private boolean mShowRsPowerBanner = false;

    private boolean mIsParkingManagerEnabled = false;

    private boolean mShowPhoneCountryPicker = false;
    
    private boolean mShowThirdPartyLinkWarning = false;
    private String mThirdPartyLinkIFrameMessage = "";
    private String mThirdPartyLinkDialogTitle = "";
    private String mThirdPartyLinkDialogMessage = "";
    private String mThirdPartyLinkContinueButtonText = "";
    private String mThirdPartyLinkCancelButtonText = "";
    /**
     * The comma-separated text and the list below are set independently; neither setter splits or
     * joins text to keep the other in step.
     */
    private String mThirdPartyLinkDomainsCommaSeparated = "";
    /**
     * Final list, refilled in place by setThirdPartyLinkDomains.
     */
    private final ArrayList<String> mThirdPartyLinkDomains = new ArrayList<>();

    private String mResPortalUrl = "";

    private boolean mEnableY1OptIn = false;

    private boolean mIsUsingVirtuosoForWo = false;

    private boolean mIsPropertyOnCaffeine = false;

    private String mWelcomeMessage = "";

    /**
     * Final list, refilled in place by setServices and shared with callers through getServices.
     */
    private final ArrayList<ResidentService> mServices = new ArrayList<>();
    private boolean mShowAlternativePayOptions = false;
    private String mAlternativePayOptionsUrl = "";
    private String mCaffeineResPortalUrl = "";
    private boolean mShowMoveInTracker = false;
    private String mRentableItemAddOnsUrl = "";
    private boolean mShowHighTrafficWorkflow = false;

    private String mRebookNarrative = "";
    private String mRebookAcceptPageUrl = "";
    private String mRebookDeclinePageUrl = "";
    private String mRebookImageUrl = "";
    private boolean mShowRebookContactUs = false;

    private String mLiui = "";
    private String mServiceMenuCaption = "";
    private boolean mHasLimitedAccess = false;

    private boolean mShowRSMarketingConsent = false;
    
    private boolean mIsAppLoginDisabled = false;
    
    private boolean mIsPropertyInMaintenanceMode = false;
    private String mPropertyMaintenanceModeNarrative = "";
    
    /**
     * Has no initializer and its setter stores the caller's map itself. getTranslations can
     * therefore return null, and later changes to the caller's map show up here.
     */
    private HashMap<String, String> mTranslations;
    
    public long getPrimaryResId()
    {
        return mPrimaryResId;
    }

    public void setPrimaryResId(long primaryResId)
    {
        this.mPrimaryResId = primaryResId;
    }

    public long getPmUserExId()
    {
        return mPmUserExId;
    }

    public void setPmUserExId(long pmUserExId)
    {
        this.mPmUserExId = pmUserExId;
    }

    public String getPmUserExResXRefId()
    {
        return mPmUserExResXRefId;
    }

    public void setPmUserExResXRefId(String pmUserExResXRefId)
    {
        this.mPmUserExResXRefId = pmUserExResXRefId;
    }

    /**
     * Never returns null. A null field gives "", and any other value is trimmed, so "  Ann " gives
     * "Ann". The stored value itself stays untrimmed.
     */
    public String getFirstName()
    {
        return mFirstName != null ? mFirstName.trim() : "";
    }

    /**
     * Stores the value raw, including null; trimming happens only on read.
     */
    public void setFirstName(String FirstName)
    {
        this.mFirstName = FirstName;
    }

    public String getLastName()
    {
        return mLastName != null ? mLastName.trim() : "";
    }

    public void setLastName(String LastName)
    {
        this.mLastName = LastName;
    }

    /**
     * Joins the trimmed first and last names with one space. Examples: "Ann" and "Lee" give "Ann
     * Lee"; "" and "Lee" give "Lee"; "Ann" and null give "Ann"; two empty names give "".
     */
    public String getFullName()
    {
        StringBuilder fullName = new StringBuilder();

        fullName.append(getFirstName());
        // Testing the builder's length, not the last name, means the space is added only after a
        // non-empty first name, so a lone last name gets no leading space.
        fullName.append(fullName.length() > 0 ? " " : "");
        fullName.append(getLastName());

        // This final trim removes the trailing space left when a first name was added but the last
        // name is empty.
        return fullName.toString().trim();
    }

    /**
     * Unlike the name getters, this and the other plain string getters return the field exactly as
     * stored, so a null given to the setter comes back as null.
     */
    public String getCompanyName()
    {
        return mCompanyName;
    }

    public void setCompanyName(String CompanyName)
    {
        this.mCompanyName = CompanyName;
    }

    public String getPropertyName()
    {
        return mPropertyName;
    }

    public void setPropertyName(String PropertyName)
    {
        this.mPropertyName = PropertyName;
    }

    public String getPropertyImageUrl()
    {
        return mPropertyImageUrl;
    }

    public void setPropertyImageUrl(String PropertyImageUrl)
    {
        this.mPropertyImageUrl = PropertyImageUrl;
    }

    public String getPropertyAddress()
    {
        return mPropertyAddress;
    }

    public void setPropertyAddress(String PropertyAddress)
    {
        this.mPropertyAddress = PropertyAddress;
    }

    public String getPropertyCity()
    {
        return mPropertyCity;
    }

    public void setPropertyCity(String PropertyCity)
    {
        this.mPropertyCity = PropertyCity;
    }

    public String getPropertyState()
    {
        return mPropertyState;
    }

    public void setPropertyState(String propertyState)
    {
        this.mPropertyState = propertyState;
    }

    public String getPropertyPhoneNumber()
    {
        return mPropertyPhoneNumber;
    }

    public void setPropertyPhoneNumber(String PropertyPhoneNumber)
    {
        this.mPropertyPhoneNumber = PropertyPhoneNumber;
    }

    public String getUnitCode()
    {
        return mUnitCode;
    }

    public void setUnitCode(String UnitCode)
    {
        this.mUnitCode = UnitCode;
    }

    public String getCurrencyCode()
    {
        return mCurrencyCode;
    }

    public void setCurrencyCode(String CurrencyCode)
    {
        this.mCurrencyCode = CurrencyCode;
    }

    public String getCountryCode()
    {
        return mCountryCode;
    }

    public void setCountryCode(String CountryCode)
    {
        this.mCountryCode = CountryCode;
    }

    public double getVoyagerConnectVersion()
    {
        return mVoyagerConnectVersion;
    }

    public void setVoyagerConnectVersion(double voyagerConnectVersion)
    {
        this.mVoyagerConnectVersion = voyagerConnectVersion;
    }

    public double getConciergeConnectVersion()
    {
        return mConciergeConnectVersion;
    }

    public void setConciergeConnectVersion(double conciergeConnectVersion)
    {
        this.mConciergeConnectVersion = conciergeConnectVersion;
    }

    public double getRentCafeVersion()
    {
        return mRentCafeVersion;
    }

    public void setRentCafeVersion(double rentCafeVersion)
    {
        this.mRentCafeVersion = rentCafeVersion;
    }

    /**
     * The two getters here use the is prefix, while their setters are named setIs.
     */
    public boolean isUsingConnectPlus()
    {
        return mIsUsingConnectPlus;
    }

    public void setIsUsingConnectPlus(boolean isUsingConnectPlus)
    {
        this.mIsUsingConnectPlus = isUsingConnectPlus;
    }

    public boolean isPP2() {
        return mIsPP2;
    }

    public void setIsPP2(boolean IsPP2) {
        this.mIsPP2 = IsPP2;
    }

    public String getVoyagerVersion()
    {
        return mVoyagerVersion;
    }

    public void setVoyagerVersion(String voyagerVersion)
    {
        this.mVoyagerVersion = voyagerVersion;
    }

    public String getPortalLoginUrl()
    {
        return mPortalLoginUrl;
    }

    public void setPortalLoginUrl(String PortalLoginUrl)
    {
        this.mPortalLoginUrl = PortalLoginUrl;
    }

    public String getDocumentSigningUrl()
    {
        return mDocumentSigningUrl;
    }

    public void setDocumentSigningUrl(String DocumentSigningUrl)
    {
        this.mDocumentSigningUrl = DocumentSigningUrl;
    }

    public String getMyDocumentsUrl()
    {
        return mMyDocumentsUrl;
    }

    public void setMyDocumentsUrl(String MyDocumentsUrl)
    {
        this.mMyDocumentsUrl = MyDocumentsUrl;
    }

    /**
     * Reads mLeaseRenewalURL; the accessor pair writes Url where the field writes URL.
     */
    public String getLeaseRenewalUrl()
    {
        return mLeaseRenewalURL;
    }

    public void setLeaseRenewalUrl(String LeaseRenewalUrl)
    {
        this.mLeaseRenewalURL = LeaseRenewalUrl;
    }

    public String getReservationSignatureURL()
    {
        return mReservationSignatureURL;
    }

    public void setReservationSignatureURL(String reservationSignatureURL)
    {
        this.mReservationSignatureURL = reservationSignatureURL;
    }

    public double getMaxPaymentAmount()
    {
        return mMaxPaymentAmount;
    }

    public void setMaxPaymentAmount(double MaxPaymentAmount)
    {
        this.mMaxPaymentAmount = MaxPaymentAmount;
    }

    /**
     * Returns whatever the loader set, including negative values.
     */
    public double getAccountBalance()
    {
        return mAccountBalance;
    }

    public void setAccountBalance(double AccountBalance)
    {
        this.mAccountBalance = AccountBalance;
    }

    /**
     * The prepayment and pending amounts are stored separately from the balance; no getter here
     * adds or subtracts them.
     */
    public double getPrepaymentAmount()
    {
        return mPrepaymentAmount;
    }

    public void setPrepaymentAmount(double PrepaymentAmount)
    {
        this.mPrepaymentAmount = PrepaymentAmount;
    }

    public double getPendingPaymentAmount()
    {
        return mPendingPaymentAmount;
    }

    public void setPendingPaymentAmount(double pendingPaymentAmount)
    {
        this.mPendingPaymentAmount = pendingPaymentAmount;
    }

    public double getMonthlyChargeAmount()
    {
        return mMonthlyChargeAmount;
    }

    public void setMonthlyChargeAmount(double MonthlyChargeAmount)
    {
        this.mMonthlyChargeAmount = MonthlyChargeAmount;
    }

    public double getMonthlyAutoPayment()
    {
        return mMonthlyAutoPayment;
    }

    public void setMonthlyAutoPayment(double MonthlyAutoPayment)
    {
        this.mMonthlyAutoPayment = MonthlyAutoPayment;
    }

    public String getPrePayCustomNarrative()
    {
        return mPrePayCustomNarrative;
    }

    public void setPrePayCustomNarrative(String PrePayCustomNarrative)
    {
        this.mPrePayCustomNarrative = PrePayCustomNarrative;
    }

    public String getPayAccountCustomNarrative()
    {
        return mPayAccountCustomNarrative;
    }

    public void setPayAccountCustomNarrative(String PayAccountCustomNarrative)
    {
        this.mPayAccountCustomNarrative = PayAccountCustomNarrative;
    }

    public String getPaymentCustomNarrative()
    {
        return mPaymentCustomNarrative;
    }

    public void setPaymentCustomNarrative(String paymentCustomNarrative)
    {
        this.mPaymentCustomNarrative = paymentCustomNarrative;
    }

    public String getMaintenanceCustomNarrative()
    {
        return mMaintenanceCustomNarrative;
    }

    public void setMaintenanceCustomNarrative(String maintenanceCustomNarrative)
    {
        this.mMaintenanceCustomNarrative = maintenanceCustomNarrative;
    }

    public boolean isPrimaryResident()
    {
        return mIsPrimaryResident;
    }

    public void setIsPrimaryResident(boolean IsPrimaryResident)
    {
        this.mIsPrimaryResident = IsPrimaryResident;
    }

    public boolean isInactive()
    {
        return mIsInactive;
    }

    public void setIsInactive(boolean IsInactive)
    {
        this.mIsInactive = IsInactive;
    }

    /**
     * Each one-time and recurring flag has its own field; none of these getters looks at
     * mIsAchPaymentEnabled or the other per-method enabled flags.
     */
    public boolean isOneTimeAchEnabled()
    {
        return mIsOneTimeAchEnabled;
    }

    public void setIsOneTimeAchEnabled(boolean IsOneTimeAchEnabled)
    {
        this.mIsOneTimeAchEnabled = IsOneTimeAchEnabled;
    }

    public boolean isOneTimeCreditCardEnabled()
    {
        return mIsOneTimeCreditCardEnabled;
    }

    public void setIsOneTimeCreditCardEnabled(boolean IsOneTimeCreditCardEnabled)
    {
        this.mIsOneTimeCreditCardEnabled = IsOneTimeCreditCardEnabled;
    }

    public boolean isOneTimeDebitCardEnabled()
    {
        return mIsOneTimeDebitCardEnabled;
    }

    public void setIsOneTimeDebitCardEnabled(boolean IsOneTimeDebitCardEnabled)
    {
        this.mIsOneTimeDebitCardEnabled = IsOneTimeDebitCardEnabled;
    }

    public boolean isRecurringAchEnabled()
    {
        return mIsRecurringAchEnabled;
    }

    public void setIsRecurringAchEnabled(boolean IsRecurringAchEnabled)
    {
        this.mIsRecurringAchEnabled = IsRecurringAchEnabled;
    }

    public boolean isRecurringCreditCardEnabled()
    {
        return mIsRecurringCreditCardEnabled;
    }

    public void setIsRecurringCreditCardEnabled(boolean IsRecurringCreditCardEnabled)
    {
        this.mIsRecurringCreditCardEnabled = IsRecurringCreditCardEnabled;
    }

    public boolean isRecurringDebitCardEnabled()
    {
        return mIsRecurringDebitCardEnabled;
    }

    public void setIsRecurringDebitCardEnabled(boolean IsRecurringDebitCardEnabled)
    {
        this.mIsRecurringDebitCardEnabled = IsRecurringDebitCardEnabled;
    }

    /**
     * Processor-specific flags. Their setters drop the Is used by the earlier setters, but they
     * still write the mIs fields.
     */
    public boolean isThirdPartyPaymentEnabled() {
        return mIsThirdPartyPaymentEnabled;
    }

    public void setThirdPartyPaymentEnabled(boolean ThirdPartyPaymentEnabled) {
        this.mIsThirdPartyPaymentEnabled = ThirdPartyPaymentEnabled;
    }

    public boolean isWorldPayPaymentEnabled() {
        return mIsWorldPayPaymentEnabled;
    }

    public void setWorldPayPaymentEnabled(boolean WorldPayPaymentEnabled) {
        this.mIsWorldPayPaymentEnabled = WorldPayPaymentEnabled;
    }

    public boolean isSagePayPaymentEnabled() {
        return mIsSagePayPaymentEnabled;
    }

    public void setSagePayPaymentEnabled(boolean SagePayPaymentEnabled) {
        this.mIsSagePayPaymentEnabled = SagePayPaymentEnabled;
    }

    public boolean isPayPalPaymentEnabled() {
        return mIsPayPalPaymentEnabled;
    }

    public void setPayPalPaymentEnabled(boolean PayPalPaymentEnabled) {
        this.mIsPayPalPaymentEnabled = PayPalPaymentEnabled;
    }

    public boolean isCCAvenuePaymentEnabled() {
        return mIsCCAvenuePaymentEnabled;
    }

    public void setCCAvenuePaymentEnabled(boolean CCAvenuePaymentEnabled) {
        this.mIsCCAvenuePaymentEnabled = CCAvenuePaymentEnabled;
    }

    /**
     * Named for EMSPay but reads mIsEMSPaymentEnabled; its setter below writes the same field.
     */
    public boolean isEMSPayPaymentEnabled() {
        return mIsEMSPaymentEnabled;
    }

    public void setEMSPayPaymentEnabled(boolean EMSPaymentEnabled) {
        this.mIsEMSPaymentEnabled = EMSPaymentEnabled;
    }

    public boolean isUAEPGSPaymentEnabled() {
        return mIsUAEPGSPaymentEnabled;
    }

    public void setUAEPGSPaymentEnabled(boolean UAEPGSPaymentEnabled) {
        this.mIsUAEPGSPaymentEnabled = UAEPGSPaymentEnabled;
    }

    public boolean isMPGSPaymentEnabled() {
        return mIsMPGSPaymentEnabled;
    }

    public void setMPGSPaymentEnabled(boolean MPGSPaymentEnabled) {
        this.mIsMPGSPaymentEnabled = MPGSPaymentEnabled;
    }

    public boolean isAchPaymentEnabled() {
        return mIsAchPaymentEnabled;
    }

    public void setAchPaymentEnabled(boolean AchPaymentEnabled) {
        this.mIsAchPaymentEnabled = AchPaymentEnabled;
    }

    public boolean isCreditCardPaymentEnabled() {
        return mIsCreditCardPaymentEnabled;
    }

    public void setCreditCardPaymentEnabled(boolean CreditCardPaymentEnabled) {
        this.mIsCreditCardPaymentEnabled = CreditCardPaymentEnabled;
    }

    public boolean isDebitCardPaymentEnabled() {
        return mIsDebitCardPaymentEnabled;
    }

    public void setDebitCardPaymentEnabled(boolean DebitCardPaymentEnabled) {
        this.mIsDebitCardPaymentEnabled = DebitCardPaymentEnabled;
    }

    public boolean shouldShowPaymentRecentActivity() {
        return mShouldShowPaymentRecentActivity;
    }

    public void setShouldShowPaymentRecentActivity(boolean showPaymentRecentActivity) {
        this.mShouldShowPaymentRecentActivity = showPaymentRecentActivity;
    }

    public boolean isUsingPaymentManager() {
        return mIsUsingPaymentManager;
    }

    public void setIsUsingPaymentManager(boolean IsUsingPaymentManager) {
        this.mIsUsingPaymentManager = IsUsingPaymentManager;
    }

    public boolean isUsingPWIO() {
        return mIsUsingPWIO;
    }

    public void setIsUsingPWIO(boolean IsUsingPWIO) {
        this.mIsUsingPWIO = IsUsingPWIO;
    }
    
    /**
     * Paired with setEnableCheckScan, not a setIs name; both use mIsCheckScanEnabled.
     */
    public boolean isCheckScanEnabled() {
        return mIsCheckScanEnabled;
    }

    public void setEnableCheckScan(boolean EnableCheckScan) {
        this.mIsCheckScanEnabled = EnableCheckScan;
    }

    /**
     * The can-add flags below are read with a can prefix and written with setCan.
     */
    public boolean canAddBankAccount() {
        return mCanAddBankAccount;
    }

    public void setCanAddBankAccount(boolean CanAddBankAccount) {
        this.mCanAddBankAccount = CanAddBankAccount;
    }

    public boolean canAddCreditCardAccount() {
        return mCanAddCreditCardAccount;
    }

    public void setCanAddCreditCardAccount(boolean CanAddCreditCardAccount) {
        this.mCanAddCreditCardAccount = CanAddCreditCardAccount;
    }

    public boolean canAddDebitCardAccount() {
        return mCanAddDebitCardAccount;
    }

    public void setCanAddDebitCardAccount(boolean CanAddDebitCardAccount) {
        this.mCanAddDebitCardAccount = CanAddDebitCardAccount;
    }

    /**
     * Returns true on a fresh profile, because the field defaults to true.
     */
    public boolean shouldHideConcierge() {
        return mShouldHideConcierge;
    }

    public void setShouldHideConcierge(boolean hideConcierge) {
        this.mShouldHideConcierge = hideConcierge;
    }

    public boolean shouldHideConciergeReservation() {
        return mShouldHideConciergeReservation;
    }

    public void setShouldHideConciergeReservation(boolean hideConciergeReservation) {
        this.mShouldHideConciergeReservation = hideConciergeReservation;
    }
    
    public boolean shouldHideConciergeNoneReservationMenu() {
        return mShouldHideConciergeNoneReservationMenu;
    }

    public void setShouldHideConciergeNoneReservationMenu(boolean hideConciergeNoneReservationMenu) {
        this.mShouldHideConciergeNoneReservationMenu = hideConciergeNoneReservationMenu;
    }

    public boolean shouldHideConciergeAuthorizedGuest() {
        return mShouldHideConciergeAuthorizedGuest;
    }

    public void setShouldHideConciergeAuthorizedGuest(boolean hideConciergeAuthorizedGuest) {
        this.mShouldHideConciergeAuthorizedGuest = hideConciergeAuthorizedGuest;
    }

    public boolean shouldHideConciergePackageDelivery() {
        return mShouldHideConciergePackageDelivery;
    }

    public void setShouldHideConciergePackageDelivery(boolean hideConciergePackageDelivery) {
        this.mShouldHideConciergePackageDelivery = hideConciergePackageDelivery;
    }

    public boolean shouldHideConciergeAwayNotice() {
        return mShouldHideConciergeAwayNotice;
    }

    public void setShouldHideConciergeAwayNotice(boolean hideConciergeAwayNotice) {
        this.mShouldHideConciergeAwayNotice = hideConciergeAwayNotice;
    }

    public boolean shouldHideConciergeKeyTracking() {
        return mShouldHideConciergeKeyTracking;
    }

    public void setShouldHideConciergeKeyTracking(boolean hideConciergeKeyTracking) {
        this.mShouldHideConciergeKeyTracking = hideConciergeKeyTracking;
    }

    /**
     * The getter's name is plural but it reads the singular field mShouldHideConciergePreference,
     * which setShouldHideConciergePreference writes.
     */
    public boolean shouldHideConciergePreferences() {
        return mShouldHideConciergePreference;
    }

    public void setShouldHideConciergePreference(boolean hideConciergePreference) {
        this.mShouldHideConciergePreference = hideConciergePreference;
    }

    public boolean shouldHideConciergeInHomeDelivery() {
        return mShouldHideConciergeInHomeDelivery;
    }

    public void setShouldHideConciergeInHomeDelivery(boolean hideConciergeInHomeDelivery) {
        this.mShouldHideConciergeInHomeDelivery = hideConciergeInHomeDelivery;
    }

    /**
     * Disabling autopay and hiding autopay are separate flags, both false by default, so one can
     * be set without the other.
     */
    public boolean shouldDisableAutopay() {
        return mShouldDisableAutopay;
    }

    public void setShouldDisableAutopay(boolean disableAutopay) {
        this.mShouldDisableAutopay = disableAutopay;
    }

    public boolean shouldHideAutopay() {
        return mShouldHideAutopay;
    }

    public void setShouldHideAutopay(boolean hideAutopay) {
        this.mShouldHideAutopay = hideAutopay;
    }

    public boolean shouldHideMaintenanceRequest() {
        return mShouldHideMaintenanceRequest;
    }

    public void setShouldHideMaintenanceRequest(boolean hideMaintenanceRequest) {
        this.mShouldHideMaintenanceRequest = hideMaintenanceRequest;
    }

    /**
     * True on a fresh profile, because the field defaults to true.
     */
    public boolean showBulletinBoard() {
        return mShowBulletinBoard;
    }

    public void setShowBulletinBoard(boolean showBulletinBoard) {
        this.mShowBulletinBoard = showBulletinBoard;
    }

    public boolean showRSVP() {
        return mShowRSVP;
    }

    public void setShowRSVP(boolean showRSVP) {
        this.mShowRSVP = showRSVP;
    }

    public boolean canUploadBulletinBoardImage() {
        return mCanUploadBulletinBoardImage;
    }

    public void setCanUploadBulletinBoardImage(boolean canUploadBulletinBoardImage) {
        this.mCanUploadBulletinBoardImage = canUploadBulletinBoardImage;
    }

    /**
     * The setter's parameter name differs from the field name, but it writes
     * mIsPaymentAccountGetTaskCompleted.
     */
    public boolean isPaymentAccountGetTaskCompleted()
    {
        return mIsPaymentAccountGetTaskCompleted;
    }

    public void setIsPaymentAccountGetTaskCompleted(boolean payAccounTaskCompleted)
    {
        this.mIsPaymentAccountGetTaskCompleted = payAccounTaskCompleted;
    }

    public boolean isPaymentInfoTaskCompleted() {
        return mIsPaymentInfoTaskCompleted;
    }

    public void setIsPaymentInfoTaskCompleted(boolean payInfoTaskCompleted) {
        this.mIsPaymentInfoTaskCompleted = payInfoTaskCompleted;
    }

    public boolean isCustomPageTaskCompleted() {
        return mIsCustomPageTaskCompleted;
    }

    public void setIsCustomPageTaskCompleted(boolean customPageTaskCompleted) {
        this.mIsCustomPageTaskCompleted = customPageTaskCompleted;
    }

    public boolean isResidentContactTaskCompleted() {
        return mIsResidentContactTaskCompleted;
    }

    public void setIsResidentContactTaskCompleted(boolean residentContactTaskCompleted) {
        this.mIsResidentContactTaskCompleted = residentContactTaskCompleted;
    }

    public boolean isWorkOrderHistoryTaskCompleted() {
        return mIsWorkOrderHistoryTaskCompleted;
    }

    public void setIsWorkOrderHistoryTaskCompleted(boolean workOrderHistoryTaskCompleted) {
        this.mIsWorkOrderHistoryTaskCompleted = workOrderHistoryTaskCompleted;
    }

    /**
     * Work-order and attachment permissions are checked separately; allowing attachments does not
     * allow adding work orders.
     */
    public boolean canAddWorkOrder()
    {
        return mCanAddWorkOrder;
    }

    public void setCanAddWorkOrder(boolean CanAddWorkOrder)
    {
        this.mCanAddWorkOrder = CanAddWorkOrder;
    }

    public boolean canAddWorkOrderAttachment()
    {
        return mCanAddWorkOrderAttachment;
    }

    public void setCanAddWorkOrderAttachment(boolean CanAddWorkOrderAttachment)
    {
        this.mCanAddWorkOrderAttachment = CanAddWorkOrderAttachment;
    }

    /**
     * Reads mShouldShowPriority; the work-order accessor names are longer than the field's name.
     */
    public boolean shouldShowWorkOrderPriority()
    {
        return mShouldShowPriority;
    }

    public void setShouldShowWorkOrderPriority(boolean ShouldShowPriority)
    {
        this.mShouldShowPriority = ShouldShowPriority;
    }

    public boolean shouldShowWorkOrderFollowUp()
    {
        return mShouldShowWorkOrderFollowUp;
    }

    public void setShouldShowWorkOrderFollowUp(boolean ShouldShowWorkOrderFollowUp)
    {
        this.mShouldShowWorkOrderFollowUp = ShouldShowWorkOrderFollowUp;
    }

    public boolean shouldShowWorkOrderVendor()
    {
        return mShouldShowWorkOrderVendor;
    }

    public void setShouldShowWorkOrderVendor(boolean ShouldShowWorkOrderVendor)
    {
        this.mShouldShowWorkOrderVendor = ShouldShowWorkOrderVendor;
    }

    public boolean shouldShowWorkOrderFullDescription()
    {
        return mShouldShowWorkOrderFullDescription;
    }

    public void setShouldShowWorkOrderFullDescription(boolean ShouldShowWorkOrderFullDescription)
    {
        this.mShouldShowWorkOrderFullDescription = ShouldShowWorkOrderFullDescription;
    }

    public boolean shouldShowWorkOrderTechnicianNotes()
    {
        return mShouldShowWorkOrderTechnicianNotes;
    }

    public void setShouldShowWorkOrderTechnicianNotes(boolean ShouldShowWorkOrderTechnicianNotes)
    {
        this.mShouldShowWorkOrderTechnicianNotes = ShouldShowWorkOrderTechnicianNotes;
    }

    public boolean shouldShowWorkOrderPetQuestion()
    {
        return mShouldShowWorkOrderPetQuestion;
    }

    public void setShouldShowWorkOrderPetQuestion(boolean ShouldShowPetQuestion)
    {
        this.mShouldShowWorkOrderPetQuestion = ShouldShowPetQuestion;
    }

    /**
     * True on a fresh profile, because the field defaults to true.
     */
    public boolean shouldShowWorkOrderAccessInstruction()
    {
        return mShouldShowWorkOrderAccessInstruction;
    }

    public void setShouldShowWorkOrderAccessInstruction(boolean ShouldShowWorkOrderAccessInstruction)
    {
        this.mShouldShowWorkOrderAccessInstruction = ShouldShowWorkOrderAccessInstruction;
    }

    /**
     * Starts as No; it is null only if a caller stored null.
     */
    public Common.WorkOrderPermissionToEnter getWorkOrderPermissionToEnterDefault()
    {
        return mWorkOrderPermissionToEnterDefault;
    }

    public void setWorkOrderPermissionToEnterDefault(Common.WorkOrderPermissionToEnter workOrderPermissionToEnterDefault)
    {
        this.mWorkOrderPermissionToEnterDefault = workOrderPermissionToEnterDefault;
    }

    public boolean canAddServiceRequest() {
        return mCanAddServiceRequest;
    }

    public void setCanAddServiceRequest(boolean CanAddServiceRequest) {
        this.mCanAddServiceRequest = CanAddServiceRequest;
    }

    public boolean showServiceRequestHistory() {
        return mShowServiceRequestHistory;
    }

    public void setShowServiceRequestHistory(boolean ShowServiceRequestHistory) {
        this.mShowServiceRequestHistory = ShowServiceRequestHistory;
    }

    /**
     * The setter drops the Is prefix but writes mIsNYLeaseRenewal.
     */
    public boolean isNYLeaseRenewal() {
        return mIsNYLeaseRenewal;
    }

    public void setNYLeaseRenewal(boolean NYLeaseRenewal) {
        this.mIsNYLeaseRenewal = NYLeaseRenewal;
    }

    public boolean shouldShowPreferredMoC() {
        return mShouldShowPreferredMoC;
    }

    public void setShouldShowPreferredMoC(boolean showPreferredMoC) {
        this.mShouldShowPreferredMoC = showPreferredMoC;
    }

    public boolean shouldShowLeaseRenewal()
    {
        return mShouldShowLeaseRenewal;
    }

    public void setShouldShowLeaseRenewal(boolean showLeaseRenewal)
    {
        this.mShouldShowLeaseRenewal = showLeaseRenewal;
    }

    public boolean shouldShowDocumentSigning()
    {
        return mShouldShowDocumentSigning;
    }

    public void setShouldShowDocumentSigning(boolean showDocumentSigning)
    {
        this.mShouldShowDocumentSigning = showDocumentSigning;
    }

    public boolean shouldShowSmartHome()
    {
        return mShouldShowSmartHome;
    }

    public void setShouldShowSmartHome(boolean showSmartHome)
    {
        this.mShouldShowSmartHome = showSmartHome;
    }

    public boolean shouldShowPaymentPercentageBox() {
        return mShouldShowPaymentPercentageBox;
    }

    public void setShouldShowPaymentPercentageBox(boolean showPaymentPercentageBox) {
        this.mShouldShowPaymentPercentageBox = showPaymentPercentageBox;
    }

    public boolean shouldShowPaymentChargeSelect()
    {
        return mShouldShowPaymentChargeSelect;
    }

    public void setShouldShowPaymentChargeSelect(boolean showPaymentChargeSelect)
    {
        this.mShouldShowPaymentChargeSelect = showPaymentChargeSelect;
    }

    public boolean shouldShowPaymentChargeSelectInApp()
    {
        return mShouldShowPaymentChargeSelectInApp;
    }

    public void setShouldShowPaymentChargeSelectInApp(boolean showPaymentChargeSelectInApp)
    {
        this.mShouldShowPaymentChargeSelectInApp = showPaymentChargeSelectInApp;
    }

    /**
     * Returns the stored Calendar object itself, or null when none was set, so edits by a caller
     * change the lease date held here.
     */
    public Calendar getLeaseStartDate() {
        return mLeaseStartDate;
    }

    /**
     * Keeps the caller's Calendar reference rather than a copy.
     */
    public void setLeaseStartDate(Calendar mLeaseStartDate) {
        this.mLeaseStartDate = mLeaseStartDate;
    }

    public Calendar getLeaseEndDate() {
        return mLeaseEndDate;
    }

    public void setLeaseEndDate(Calendar mLeaseEndDate) {
        this.mLeaseEndDate = mLeaseEndDate;
    }

    /**
     * Independent of isMaintenanceOnlyPortal; no check here stops both from returning true.
     */
    public boolean isPaymentOnlyPortal() {
        return mIsPaymentOnlyPortal;
    }

    public void setIsPaymentOnlyPortal(boolean IsPaymentOnlyPortal) {
        this.mIsPaymentOnlyPortal = IsPaymentOnlyPortal;
    }

    public boolean isMaintenanceOnlyPortal() {
        return mIsMaintenanceOnlyPortal;
    }

    public void setIsMaintenanceOnlyPortal(boolean IsMaintenanceOnlyPortal) {
        this.mIsMaintenanceOnlyPortal = IsMaintenanceOnlyPortal;
    }

    public String getTermOfServiceURL() {
        return mTermOfServiceURL;
    }

    public void setTermOfServiceURL(String mTermOfServiceURL) {
        this.mTermOfServiceURL = mTermOfServiceURL;
    }

    public String getPrivacyPolicyURL() {
        return mPrivacyPolicyURL;
    }

    public void setPrivacyPolicyURL(String mPrivacyPolicyURL) {
        this.mPrivacyPolicyURL = mPrivacyPolicyURL;
    }

    public String getTermOfServiceNarrative() {
        return mTermOfServiceNarrative;
    }

    public void setTermOfServiceNarrative(String mTermOfServiceNarrative) {
        this.mTermOfServiceNarrative = mTermOfServiceNarrative;
    }

    public String getPrivacyPolicyNarrative() {
        return mPrivacyPolicyNarrative;
    }

    public void setPrivacyPolicyNarrative(String mPrivacyPolicyNarrative) {
        this.mPrivacyPolicyNarrative = mPrivacyPolicyNarrative;
    }

    public boolean showInspectionForm() {
        return mShowInspectionForm;
    }

    public void setShowInspectionForm(boolean showInspectionForm) {
        this.mShowInspectionForm = showInspectionForm;
    }

    public boolean showResidentReferrals() {
        return mShowResidentReferrals;
    }

    public void setShowResidentReferrals(boolean ShowResidentReferrals) {
        this.mShowResidentReferrals = ShowResidentReferrals;
    }

    public String getResidentReferralsUrl() {
        return mResidentReferralsUrl;
    }

    public void setResidentReferralsUrl(String ResidentReferralsUrl) {
        this.mResidentReferralsUrl = ResidentReferralsUrl;
    }

    /**
     * Independent of the per-method payment flags, which keep their values when the section is
     * hidden.
     */
    public boolean hidePaymentSection() {
        return mHidePaymentSection;
    }

    public void setHidePaymentSection(boolean hidePaymentSection) {
        this.mHidePaymentSection = hidePaymentSection;
    }

    public boolean isRequestSubcategoryRequired() {
        return mIsRequestSubcategoryRequired;
    }

    public void setRequestSubcategoryRequired(boolean RequestSubcategoryRequired) {
        this.mIsRequestSubcategoryRequired = RequestSubcategoryRequired;
    }

    public String getTenantCode() {
        return mTenantCode;
    }

    public void setTenantCode(String TenantCode) {
        this.mTenantCode = TenantCode;
    }

    public boolean showTenantCode() {
        return mShowTenantCode;
    }

    public void setShowTenantCode(boolean ShowTenantCode) {
        this.mShowTenantCode = ShowTenantCode;
    }

    /**
     * The ACH verification and Finicity flags are separate switches, and the error message is
     * stored whichever one is on.
     */
    public boolean isUsingAchVerification() {
        return mIsUsingAchVerification;
    }

    public void setIsUsingAchVerification(boolean IsUsingAchVerification) {
        this.mIsUsingAchVerification = IsUsingAchVerification;
    }

    public boolean isUsingFinicity() {
        return mIsUsingFinicity;
    }

    public void setIsUsingFinicity(boolean IsUsingFinicity) {
        this.mIsUsingFinicity = IsUsingFinicity;
    }

    public String getFinicityErrorMessage() {
        return mFinicityErrorMessage;
    }

    public void setFinicityErrorMessage(String FinicityErrorMessage) {
        this.mFinicityErrorMessage = FinicityErrorMessage;
    }
    
    /**
     * The instant and manual messages are stored whether or not dual verification is on.
     */
    public boolean isUsingDualVerification() {
        return mIsUsingDualVerification;
    }

    public void setUsingDualVerification(boolean UsingDualVerification) {
        this.mIsUsingDualVerification = UsingDualVerification;
    }

    public String getDualVerificationInstantMessage() {
        return mDualVerificationInstantMessage;
    }

    public void setDualVerificationInstantMessage(String DualVerificationInstantMessage) {
        this.mDualVerificationInstantMessage = DualVerificationInstantMessage;
    }
    
    public String getDualVerificationManualMessage() {
        return mDualVerificationManualMessage;
    }

    public void setDualVerificationManualMessage(String DualVerificationManualMessage) {
        this.mDualVerificationManualMessage = DualVerificationManualMessage;
    }

    /**
     * Returns 0 for a profile that was never loaded; there is no range check.
     */
    public int getMaxAchVerifyAttempts() {
        return mMaxAchVerifyAttempts;
    }

    public void setMaxAchVerifyAttempts(int MaxAchVerifyAttempts) {
        this.mMaxAchVerifyAttempts = MaxAchVerifyAttempts;
    }

    /**
     * Rating and signature flags are separate; the rating period and narrative are kept even when
     * ratings are off.
     */
    public boolean isUsingWorkOrderRating() {
        return mIsUsingWorkOrderRating;
    }

    public void setIsUsingWorkOrderRating(boolean IsUsingWorkOrderRating) {
        this.mIsUsingWorkOrderRating = IsUsingWorkOrderRating;
    }

    public int getWorkOrderRatingPeriod() {
        return mWorkOrderRatingPeriod;
    }

    public void setWorkOrderRatingPeriod(int WorkOrderRatingPeriod) {
        this.mWorkOrderRatingPeriod = WorkOrderRatingPeriod;
    }

    public String getWorkOrderRatingNarrative() {
        return mWorkOrderRatingNarrative;
    }

    public void setWorkOrderRatingNarrative(String WorkOrderRatingNarrative) {
        this.mWorkOrderRatingNarrative = WorkOrderRatingNarrative;
    }

    public boolean isUsingWorkOrderSignature() {
        return mIsUsingWorkOrderSignature;
    }

    public void setIsUsingWorkOrderSignature(boolean IsUsingWorkOrderSignature) {
        this.mIsUsingWorkOrderSignature = IsUsingWorkOrderSignature;
    }

    public boolean showTextToPay() {
        return mShowTextToPay;
    }

    public void setShowTextToPay(boolean ShowTextToPay) {
        this.mShowTextToPay = ShowTextToPay;
    }

    public boolean hideAutopayEndDate() {
        return mHideAutopayEndDate;
    }

    public void setHideAutopayEndDate(boolean HideAutopayEndDate) {
        this.mHideAutopayEndDate = HideAutopayEndDate;
    }

    public boolean showPropertyReview() {
        return mShowPropertyReview;
    }

    public void setShowPropertyReview(boolean ShowPropertyReview) {
        this.mShowPropertyReview = ShowPropertyReview;
    }

    public boolean hasSubmittedPropertyReview() {
        return mHasSubmittedPropertyReview;
    }

    public void setHasSubmittedPropertyReview(boolean HasSubmittedPropertyReview) {
        this.mHasSubmittedPropertyReview = HasSubmittedPropertyReview;
    }

    /**
     * Never null, and it is the profile's own list: adding to or removing from the result changes
     * this profile.
     */
    public ArrayList<String> getPropertyReviewCategories()
    {
        return mPropertyReviewCategories;
    }

    /**
     * Clears the owned list, then copies the given elements into it. A null or empty argument
     * leaves no categories, duplicates are kept, and later changes to the caller's list do not
     * reach this profile.
     */
    public void setPropertyReviewCategories(ArrayList<String> PropertyReviewCategories)
    {
        // Clearing first makes the call a full replacement; without it, categories from an earlier
        // load would stay.
        this.mPropertyReviewCategories.clear();

        // The null test prevents a NullPointerException from addAll. An empty argument already
        // ends in an empty list because of the clear above.
        if (PropertyReviewCategories != null)
            if (PropertyReviewCategories.size() > 0)
                this.mPropertyReviewCategories.addAll(PropertyReviewCategories);
    }

    public String getRentPeriod() {
        return mRentPeriod;
    }

    public void setRentPeriod(String mRentPeriod) {
        this.mRentPeriod = mRentPeriod;
    }

    public double getRent() {
        return mRent;
    }

    public void setRent(double mRent) {
        this.mRent = mRent;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String mCountry) {
        this.mCountry = mCountry;
    }

    /**
     * The deferral flag, URL, narrative and status are set separately; none of these setters
     * updates the others.
     */
    public boolean isPaymentDeferralEnabled() {
        return mIsPaymentDeferralEnabled;
    }

    public void setPaymentDeferralEnabled(boolean IsPaymentDeferralEnabled) {
        this.mIsPaymentDeferralEnabled = IsPaymentDeferralEnabled;
    }

    public boolean isInternational() {
        return mIsInternational;
    }

    public void setIsInternational(boolean IsInternational) {
        this.mIsInternational = IsInternational;
    }

    public String getPaymentDeferralUrl() {
        return mPaymentDeferralUrl;
    }

    public void setPaymentDeferralUrl(String PaymentDeferralUrl) {
        this.mPaymentDeferralUrl = PaymentDeferralUrl;
    }

    public String getPaymentDeferralNarrative() {
        return mPaymentDeferralNarrative;
    }
    
    public void setPaymentDeferralNarrative(String PaymentDeferralNarrative) {
        this.mPaymentDeferralNarrative = PaymentDeferralNarrative;
    }
    
    public Common.PaymentDeferralStatus getPaymentDeferralStatus() {
        return mPaymentDeferralStatus;
    }

    public void setPaymentDeferralStatus(Common.PaymentDeferralStatus mPaymentDeferralStatus) {
        this.mPaymentDeferralStatus = mPaymentDeferralStatus;
    }

    /**
     * Converts the stored ID on every call and never returns null. A null or empty ID, or any
     * exception from the lookup, gives TimeZone.getDefault(). An unrecognized ID is not caught
     * here, because TimeZone.getTimeZone returns GMT for it. Examples: "America/Chicago" gives
     * that zone, "" gives the JVM default, and "Not/AZone" gives GMT.
     */
    public TimeZone getPropertyTimeZone() {
        TimeZone timeZone = null;

        try {
            // Keeping an empty ID away from getTimeZone matters, because that call would map it to
            // GMT instead of the default zone.
            if (mPropertyTimeZone != null && mPropertyTimeZone.length() > 0)
                timeZone = TimeZone.getTimeZone(mPropertyTimeZone);
        } catch (Exception ex) {
            // Any failure during the lookup falls back to the JVM's default zone, not to GMT.
            timeZone = TimeZone.getDefault();
        }

        // Handles the case where the lookup was skipped and timeZone is still null.
        return timeZone != null ? timeZone : TimeZone.getDefault();
    }

    public void setPropertyTimeZone(String mPropertyTimeZone) {
        this.mPropertyTimeZone = mPropertyTimeZone;
    }

    /**
     * Returns the raw text, which can be empty, or null if a caller stored null; use it when the
     * original ID is needed rather than the resolved zone.
     */
    public String getPropertyTimeZoneString() {
        return mPropertyTimeZone;
    }

    /**
     * Turns null into "" and trims surrounding spaces, then passes the result to
     * Formatter.capitalizeFirstLetter. Callers therefore get the processed label, not the raw text
     * the setter stored.
     */
    public String getAutopayLabel()
    {
        String autopayLabel = mAutopayLabel != null ? mAutopayLabel.trim() : "";

        return Formatter.capitalizeFirstLetter(autopayLabel);
    }

    public void setAutopayLabel(String mAutopayLabel)
    {
        this.mAutopayLabel = mAutopayLabel;
    }

    public String getAchFeeFormatted() {
        return mAchFeeFormatted;
    }

    public void setAchFeeFormatted(String mAchFeeFormatted) {
        this.mAchFeeFormatted = mAchFeeFormatted;
    }

    public String getAchFeeMessage() {
        return mAchFeeMessage;
    }

    public void setAchFeeMessage(String mAchFeeMessage) {
        this.mAchFeeMessage = mAchFeeMessage;
    }

    /**
     * The setter drops the Is prefix but writes mIsStudentGuarantor.
     */
    public boolean isStudentGuarantor() {
        return mIsStudentGuarantor;
    }

    public void setStudentGuarantor(boolean IsStudentGuarantor) {
        this.mIsStudentGuarantor = IsStudentGuarantor;
    }

    public String getGuarantorProfileUrl() {
        return mGuarantorProfileUrl;
    }

    public void setGuarantorProfileUrl(String GuarantorProfileUrl) {
        this.mGuarantorProfileUrl = GuarantorProfileUrl;
    }

    public String getPortalName() {
        return mPortalName;
    }

    public void setPortalName(String portalName) {
        this.mPortalName = portalName;
    }

    /**
     * True on a fresh profile, because the field defaults to true.
     */
    public boolean isEnableConciergeContactlessPickupAuth() {
        return mEnableConciergeContactlessPickupAuth;
    }

    public void setEnableConciergeContactlessPickupAuth(boolean enableConciergeContactlessPickupAuth) {
        this.mEnableConciergeContactlessPickupAuth = enableConciergeContactlessPickupAuth;
    }

    public boolean is3DSPaymentSupported() {
        return mIs3DSPaymentSupported;
    }

    public void setIs3DSPaymentSupported(boolean Is3DSPaymentSupported) {
        this.mIs3DSPaymentSupported = Is3DSPaymentSupported;
    }

    public boolean isUsingOnlineBanking() {
        return mIsUsingOnlineBanking;
    }

    public void setIsUsingOnlineBanking(boolean IsUsingOnlineBanking) {
        this.mIsUsingOnlineBanking = IsUsingOnlineBanking;
    }

    public boolean showMeetTheTeam()
    {
        return mShowMeetTheTeam;
    }

    public void setShowMeetTheTeam(boolean showMeetTheTeam)
    {
        this.mShowMeetTheTeam = showMeetTheTeam;
    }

    public boolean isChatIQEnabled() {
        return mIsChatIQEnabled;
    }

    public void setIsChatIQEnabled(boolean IsChatIQEnabled) {
        this.mIsChatIQEnabled = IsChatIQEnabled;
    }

    public String getChatIQURL() {
        return mChatIQURL;
    }

    public void setChatIQURL(String chatIQURL) {
        mChatIQURL = chatIQURL;
    }

    /**
     * Never null, and it is the profile's own final list: changes made by a caller change this
     * profile.
     */
    public ArrayList<BankAccountVerifyFAQ> getBankVerifyFAQs() {
        return mBankVerifyFAQs;
    }

    /**
     * Replaces the contents in place. Null clears the list, and an empty argument has the same
     * effect through clear() even without the size check that the other list setters use.
     */
    public void setBankVerifyFAQs(ArrayList<BankAccountVerifyFAQ> BankVerifyFAQs) {
        mBankVerifyFAQs.clear();
        if(BankVerifyFAQs != null) {
            mBankVerifyFAQs.addAll(BankVerifyFAQs);
        }
    }

    public String getBankVerifyFAQTutorialVideoUrl() {
        return mBankVerifyFAQTutorialVideoUrl;
    }

    public void setBankVerifyFAQTutorialVideoUrl(String BankVerifyFAQTutorialVideoUrl) {
        mBankVerifyFAQTutorialVideoUrl = BankVerifyFAQTutorialVideoUrl;
    }

    /**
     * This and the other bank-verification message getters return null until their setters run,
     * because the fields have no initializer.
     */
    public String getBankVerifyMaxAttemptsHitAlert() {
        return mBankVerifyMaxAttemptsHitAlert;
    }

    public void setBankVerifyMaxAttemptsHitAlert(String BankVerifyMaxAttemptsHitAlert) {
        mBankVerifyMaxAttemptsHitAlert = BankVerifyMaxAttemptsHitAlert;
    }

    public String getBankVerifyMaxAttemptsHitWithResetAlert() {
        return mBankVerifyMaxAttemptsHitWithResetAlert;
    }

    public void setBankVerifyMaxAttemptsHitWithResetAlert(String BankVerifyMaxAttemptsHitWithResetAlert) {
        mBankVerifyMaxAttemptsHitWithResetAlert = BankVerifyMaxAttemptsHitWithResetAlert;
    }

    public String getBankVerifyResetRequestSuccess() {
        return mBankVerifyResetRequestSuccess;
    }

    public void setBankVerifyResetRequestSuccess(String bankVerifyResetRequestSuccess) {
        mBankVerifyResetRequestSuccess = bankVerifyResetRequestSuccess;
    }

    public String getBankVerifyResetAlreadyRequested() {
        return mBankVerifyResetAlreadyRequested;
    }

    public void setBankVerifyResetAlreadyRequested(String bankVerifyResetAlreadyRequested) {
        mBankVerifyResetAlreadyRequested = bankVerifyResetAlreadyRequested;
    }

    public String getBankVerifyAttemptsNotes() {
        return mBankVerifyAttemptsNotes;
    }

    public void setBankVerifyAttemptsNotes(String BankVerifyAttemptsNotes) {
        mBankVerifyAttemptsNotes = BankVerifyAttemptsNotes;
    }

    public String getSMSDisclosureURL() {
        return mSMSDisclosureURL;
    }

    public void setSMSDisclosureURL(String SMSDisclosureURL) {
        this.mSMSDisclosureURL = SMSDisclosureURL;
    }

    /**
     * The renters-insurance flag and URL are set separately; the URL is kept even when the feature
     * is off.
     */
    public boolean isRentersInsuranceEnabled() {
        return mIsRentersInsuranceEnabled;
    }

    public void setIsRentersInsuranceEnabled(boolean IsRentersInsuranceEnabled) {
        this.mIsRentersInsuranceEnabled = IsRentersInsuranceEnabled;
    }

    public String getRentersInsuranceURL() {
        return mRentersInsuranceURL;
    }

    public void setRentersInsuranceURL(String RentersInsuranceURL) {
        this.mRentersInsuranceURL = RentersInsuranceURL;
    }

    public String getAccountDeleteURL() {
        return mAccountDeleteURL;
    }

    public void setAccountDeleteURL(String AccountDeleteURL) {
        this.mAccountDeleteURL = AccountDeleteURL;
    }

    public boolean showResAdvocacy() {
        return mShowResAdvocacy;
    }

    public void setShowResAdvocacy(boolean ShowResAdvocacy) {
        this.mShowResAdvocacy = ShowResAdvocacy;
    }

    public boolean showResAdvocacyAnnouncement() {
        return mShowResAdvocacyAnnouncement;
    }

    public void setShowResAdvocacyAnnouncement(boolean ShowResAdvocacyAnnouncement) {
        this.mShowResAdvocacyAnnouncement = ShowResAdvocacyAnnouncement;
    }

    public String getResAdvocacyAnnouncementMessage() {
        return mResAdvocacyAnnouncementMessage;
    }

    public void setResAdvocacyAnnouncementMessage(String ResAdvocacyAnnouncementMessage) {
        this.mResAdvocacyAnnouncementMessage = ResAdvocacyAnnouncementMessage;
    }

    /**
     * The VP maintenance flag and message are separate from the payment and property maintenance
     * states below.
     */
    public boolean isVPUnderMaintenance()
    {
        return mIsVPUnderMaintenance;
    }

    public void setVPUnderMaintenance(boolean VPUnderMaintenance)
    {
        this.mIsVPUnderMaintenance = VPUnderMaintenance;
    }

    public String getVPMaintenanceMessage()
    {
        return mVPMaintenanceMessage;
    }

    public void setVPMaintenanceMessage(String VPMaintenanceMessage)
    {
        this.mVPMaintenanceMessage = VPMaintenanceMessage;
    }

    /**
     * General payment maintenance; card-only maintenance has its own flag and message.
     */
    public boolean isPaymentUnderMaintenance() {
        return mIsPaymentUnderMaintenance;
    }

    public void setPaymentUnderMaintenance(boolean IsPaymentUnderMaintenance) {
        this.mIsPaymentUnderMaintenance = IsPaymentUnderMaintenance;
    }

    public boolean isCardPaymentUnderMaintenance() {
        return mIsCardPaymentUnderMaintenance;
    }

    public void setCardPaymentUnderMaintenance(boolean IsCardPaymentUnderMaintenance) {
        this.mIsCardPaymentUnderMaintenance = IsCardPaymentUnderMaintenance;
    }

    public String getPaymentMaintenanceMessage() {
        return mPaymentMaintenanceMessage;
    }

    public void setPaymentMaintenanceMessage(String PaymentMaintenanceMessage) {
        this.mPaymentMaintenanceMessage = PaymentMaintenanceMessage;
    }

    public String getCardPaymentMaintenanceMessage() {
        return mCardPaymentMaintenanceMessage;
    }

    public void setCardPaymentMaintenanceMessage(String CardPaymentMaintenanceMessage) {
        this.mCardPaymentMaintenanceMessage = CardPaymentMaintenanceMessage;
    }

    public boolean isAccessInstructionRequired()
    {
        return mIsAccessInstructionRequired;
    }

    public void setAccessInstructionRequired(boolean accessInstructionRequired)
    {
        this.mIsAccessInstructionRequired = accessInstructionRequired;
    }

    /**
     * The charge-details and average-monthly-charges hide flags are independent and both start
     * false.
     */
    public boolean hideChargeDetails()
    {
        return mHideChargeDetails;
    }

    public void setHideChargeDetails(boolean hideChargeDetails)
    {
        this.mHideChargeDetails = hideChargeDetails;
    }

    public boolean hideAverageMonthlyCharges()
    {
        return mHideAverageMonthlyCharges;
    }

    public void setHideAverageMonthlyCharges(boolean hideAverageMonthlyCharges)
    {
        this.mHideAverageMonthlyCharges = hideAverageMonthlyCharges;
    }

    public boolean canRequestWIPS() {
        return mCanRequestWIPS;
    }

    public void setCanRequestWIPS(boolean CanRequestWIPS) {
        this.mCanRequestWIPS = CanRequestWIPS;
    }

    public boolean canAddBankAccountForRefund() {
        return mCanAddBankAccountForRefund;
    }

    public void setCanAddBankAccountForRefund(boolean CanAddBankAccountForRefund) {
        this.mCanAddBankAccountForRefund = CanAddBankAccountForRefund;
    }

    /**
     * Never null, and it is the profile's own list, shared with callers.
     */
    public ArrayList<String> getYppRedirectBankNames() {
        return mYppRedirectBankNames;
    }

    /**
     * Replaces the contents in place. Null or empty leaves the list empty, duplicates are kept,
     * and the caller's list is not held.
     */
    public void setYppRedirectBankNames(ArrayList<String> YppRedirectBankNames) {
        mYppRedirectBankNames.clear();

        if (YppRedirectBankNames != null) {
            if (YppRedirectBankNames.size() > 0) {
                mYppRedirectBankNames.addAll(YppRedirectBankNames);
            }
        }
    }

    /**
     * Starts false; nothing here links it to the recurring payment flags.
     */
    public boolean isFortnightlyPaymentEnabled()
    {
        return mIsFortnightlyPaymentEnabled;
    }

    public void setFortnightlyPaymentEnabled(boolean Fortnightly)
    {
        this.mIsFortnightlyPaymentEnabled = Fortnightly;
    }

    /**
     * The end-date and pay-on-day edit locks are separate flags, and neither depends on
     * mShouldDisableAutopay.
     */
    public boolean isAutopayEndDateEditDisabled() {
        return mIsAutopayEndDateEditDisabled;
    }

    public void setAutopayEndDateEditDisabled(boolean isAutopayEndDateEditDisabled) {
        this.mIsAutopayEndDateEditDisabled = isAutopayEndDateEditDisabled;
    }

    public boolean isAutopayPayOnDayEditDisabled() {
        return mIsAutopayPayOnDayEditDisabled;
    }

    public void setAutopayPayOnDayEditDisabled(boolean isAutopayPayOnDayEditDisabled) {
        this.mIsAutopayPayOnDayEditDisabled = isAutopayPayOnDayEditDisabled;
    }

    /**
     * Returns the stored Calendar itself, or null when unset, like the other lease dates.
     */
    public Calendar getLeaseToDate() {
        return mLeaseToDate;
    }

    public void setLeaseToDate(Calendar mLeaseToDate) {
        this.mLeaseToDate = mLeaseToDate;
    }

    /**
     * Returns 0 when unset; no range is enforced.
     */
    public int getMoveInDayOfMonth() {
        return mMoveInDayOfMonth;
    }

    public void setMoveInDayOfMonth(int mMoveInDayOfMonth) {
        this.mMoveInDayOfMonth = mMoveInDayOfMonth;
    }

    public String getInstallmentText() {
        return mInstallmentText;
    }

    public void setInstallmentText(String mInstallmentText) {
        this.mInstallmentText = mInstallmentText;
    }

    /**
     * The balance due is stored apart from mAccountBalance, and showBalanceDue is a separate flag;
     * no getter derives one from another.
     */
    public double getBalanceDue() {
        return mBalanceDue;
    }

    public void setBalanceDue(double balanceDue) {
        this.mBalanceDue = balanceDue;
    }

    public boolean showBalanceDue() {
        return mShowBalanceDue;
    }

    public void setShowBalanceDue(boolean showBalanceDue) {
        this.mShowBalanceDue = showBalanceDue;
    }

    public boolean showRsPower()
    {
        return mShowRsPower;
    }

    public void setShowRsPower(boolean showRsPower)
    {
        this.mShowRsPower = showRsPower;
    }

    public String getRsPowerUrl()
    {
        return mRsPowerUrl;
    }

    public void setRsPowerUrl(String RsPowerUrl)
    {
        this.mRsPowerUrl = RsPowerUrl;
    }

    public boolean showRsPowerBanner()
    {
        return mShowRsPowerBanner;
    }

    public void setShowRsPowerBanner(boolean showRsPowerBanner)
    {
        this.mShowRsPowerBanner = showRsPowerBanner;
    }

    public boolean isParkingManagerEnabled()
    {
        return mIsParkingManagerEnabled;
    }

    public void setIsParkingManagerEnabled(boolean IsParkingManagerEnabled)
    {
        this.mIsParkingManagerEnabled = IsParkingManagerEnabled;
    }

    public boolean showPhoneCountryPicker()
    {
        return mShowPhoneCountryPicker;
    }

    public void setShowPhoneCountryPicker(boolean showPhoneCountryPicker)
    {
        this.mShowPhoneCountryPicker = showPhoneCountryPicker;
    }

    /**
     * The warning texts below and the domain list are kept whether or not the warning is on.
     */
    public boolean showThirdPartyLinkWarning()
    {
        return mShowThirdPartyLinkWarning;
    }

    public void setShowThirdPartyLinkWarning(boolean showThirdPartyLinkWarning)
    {
        this.mShowThirdPartyLinkWarning = showThirdPartyLinkWarning;
    }

    public String getThirdPartyLinkIFrameMessage()
    {
        return mThirdPartyLinkIFrameMessage;
    }

    public void setThirdPartyLinkIFrameMessage(String thirdPartyLinkIFrameMessage)
    {
        this.mThirdPartyLinkIFrameMessage = thirdPartyLinkIFrameMessage;
    }

    public String getThirdPartyLinkDialogTitle()
    {
        return mThirdPartyLinkDialogTitle;
    }

    public void setThirdPartyLinkDialogTitle(String thirdPartyLinkDialogTitle)
    {
        this.mThirdPartyLinkDialogTitle = thirdPartyLinkDialogTitle;
    }

    public String getThirdPartyLinkDialogMessage()
    {
        return mThirdPartyLinkDialogMessage;
    }

    public void setThirdPartyLinkDialogMessage(String thirdPartyLinkDialogMessage)
    {
        this.mThirdPartyLinkDialogMessage = thirdPartyLinkDialogMessage;
    }

    public String getThirdPartyLinkContinueButtonText()
    {
        return mThirdPartyLinkContinueButtonText;
    }

    public void setThirdPartyLinkContinueButtonText(String thirdPartyLinkContinueButtonText)
    {
        this.mThirdPartyLinkContinueButtonText = thirdPartyLinkContinueButtonText;
    }

    public String getThirdPartyLinkCancelButtonText()
    {
        return mThirdPartyLinkCancelButtonText;
    }

    public void setThirdPartyLinkCancelButtonText(String thirdPartyLinkCancelButtonText)
    {
        this.mThirdPartyLinkCancelButtonText = thirdPartyLinkCancelButtonText;
    }

    public String getThirdPartyLinkDomainsCommaSeparated()
    {
        return mThirdPartyLinkDomainsCommaSeparated;
    }

    public void setThirdPartyLinkDomainsCommaSeparated(String thirdPartyLinkDomainsCommaSeparated)
    {
        this.mThirdPartyLinkDomainsCommaSeparated = thirdPartyLinkDomainsCommaSeparated;
    }

    /**
     * Never null, and it is the owned final list, so caller edits change this profile. It is not
     * rebuilt from the comma-separated text.
     */
    public ArrayList<String> getThirdPartyLinkDomains()
    {
        return mThirdPartyLinkDomains;
    }

    /**
     * Accepts any List and copies its elements into the owned ArrayList after clearing it. Null or
     * empty clears the list. The comma-separated text is left as it is.
     */
    public void setThirdPartyLinkDomains(List<String> thirdPartyLinkDomains)
    {
        mThirdPartyLinkDomains.clear();

        if(thirdPartyLinkDomains != null) {
            if(thirdPartyLinkDomains.size() > 0) {
                mThirdPartyLinkDomains.addAll(thirdPartyLinkDomains);
            }
        }
    }

    public String getResPortalUrl() {
        return mResPortalUrl;
    }

    public void setResPortalUrl(String mResPortalUrl) {
        this.mResPortalUrl = mResPortalUrl;
    }

    public boolean isUsingVirtuosoForWo() {
        return mIsUsingVirtuosoForWo;
    }

    public void setUsingVirtuosoForWo(boolean UsingVirtuosoForWo) {
        this.mIsUsingVirtuosoForWo = UsingVirtuosoForWo;
    }

    /**
     * The setter drops the Is prefix but writes mIsPropertyOnCaffeine.
     */
    public boolean isPropertyOnCaffeine() {
        return mIsPropertyOnCaffeine;
    }

    public void setPropertyOnCaffeine(boolean PropertyOnCaffeine) {
        this.mIsPropertyOnCaffeine = PropertyOnCaffeine;
    }

    public String getWelcomeMessage() {
        return mWelcomeMessage;
    }

    public void setWelcomeMessage(String WelcomeMessage) {
        this.mWelcomeMessage = WelcomeMessage;
    }

    public String getCaffeineResPortalUrl() {
        return mCaffeineResPortalUrl;
    }

    public void setCaffeineResPortalUrl(String mCaffeineResPortalUrl) {
        this.mCaffeineResPortalUrl = mCaffeineResPortalUrl;
    }

    public String getAlternativePayOptionsUrl() {
        return mAlternativePayOptionsUrl;
    }

    public void setAlternativePayOptionsUrl(String mAlternativePayOptionsUrl) {
        this.mAlternativePayOptionsUrl = mAlternativePayOptionsUrl;
    }

    public boolean showAlternativePayOptions() {
        return mShowAlternativePayOptions;
    }

    public void setShowAlternativePayOptions(boolean ShowAlternativePayOptions) {
        this.mShowAlternativePayOptions = ShowAlternativePayOptions;
    }

    /**
     * Never null, and it is the owned final list, so caller edits change this profile.
     */
    public ArrayList<ResidentService> getServices() {  return mServices; }

    /**
     * Replaces the contents in place. Null or empty clears the list, duplicates are kept, and the
     * caller's list is not held.
     */
    public void setServices(ArrayList<ResidentService> Services) {
        mServices.clear();

        if (Services != null && !Services.isEmpty()) {
            mServices.addAll(Services);
        }
    }

    /**
     * Can return null, because the field has no initializer and the setter stores whatever it is
     * given.
     */
    public HashMap<String, String> getTranslations() {
        return mTranslations;
    }

    /**
     * Stores the caller's map reference; later changes to that map are visible here.
     */
    public void setTranslations(HashMap<String, String> mTranslations) {
        this.mTranslations = mTranslations;
    }

    /**
     * Starts false, like the other move-in and rebook display flags.
     */
    public boolean showMoveInTracker() {
        return mShowMoveInTracker;
    }

    public void setShowMoveInTracker(boolean mShowMoveInTracker) {
        this.mShowMoveInTracker = mShowMoveInTracker;
    }

    public String getRentableItemAddOnsUrl() {
        return mRentableItemAddOnsUrl;
    }

    public void setRentableItemAddOnsUrl(String mRentableItemAddOnsUrl) {
        this.mRentableItemAddOnsUrl = mRentableItemAddOnsUrl;
    }

    public boolean showHighTrafficWorkflow() {
        return mShowHighTrafficWorkflow;
    }

    public void setShowHighTrafficWorkflow(boolean ShowHighTrafficWorkflow) {
        this.mShowHighTrafficWorkflow = ShowHighTrafficWorkflow;
    }

    /**
     * Uses an isShow getter name, unlike the show getters elsewhere in this class.
     */
    public boolean isShowRebookContactUs()
    {
        return mShowRebookContactUs;
    }

    public void setShowRebookContactUs(boolean mShowRebookContactUs)
    {
        this.mShowRebookContactUs = mShowRebookContactUs;
    }

    public String getRebookImageUrl()
    {
        return mRebookImageUrl;
    }

    public void setRebookImageUrl(String ImageUrl)
    {
        this.mRebookImageUrl = ImageUrl;
    }

    public String getRebookDeclinePageUrl()
    {
        return mRebookDeclinePageUrl;
    }

    public void setRebookDeclinePageUrl(String DeclinePageUrl)
    {
        this.mRebookDeclinePageUrl = DeclinePageUrl;
    }

    public String getRebookAcceptPageUrl()
    {
        return mRebookAcceptPageUrl;
    }

    public void setRebookAcceptPageUrl(String AcceptPageUrl)
    {
        this.mRebookAcceptPageUrl = AcceptPageUrl;
    }

    public String getRebookNarrative()
    {
        return mRebookNarrative;
    }

    public void setRebookNarrative(String RebookNarrative)
    {
        this.mRebookNarrative = RebookNarrative;
    }

    public String getLiui()
    {
        return mLiui;
    }

    public void setLiui(String mLiui)
    {
        this.mLiui = mLiui;
    }

    public String getServiceMenuCaption() {
        return mServiceMenuCaption;
    }

    public void setServiceMenuCaption(String serviceMenuCaption) {
        this.mServiceMenuCaption = serviceMenuCaption;
    }

    /**
     * Starts false; it is a standalone flag and no other getter here reads it.
     */
    public boolean hasLimitedAccess() {
        return mHasLimitedAccess;
    }

    public void setHasLimitedAccess(boolean hasLimitedAccess) {
        this.mHasLimitedAccess = hasLimitedAccess;
    }

    public boolean isShowRSMarketingConsent() {
        return mShowRSMarketingConsent;
    }

    public void setShowRSMarketingConsent(boolean mShowRSMarketingConsent) {
        this.mShowRSMarketingConsent = mShowRSMarketingConsent;
    }

    public String getPropertyMaintenanceModeNarrative()
    {
        return mPropertyMaintenanceModeNarrative;
    }

    public void setPropertyMaintenanceModeNarrative(String PropertyMaintenanceModeNarrative)
    {
        mPropertyMaintenanceModeNarrative = PropertyMaintenanceModeNarrative;
    }
    
    /**
     * The property maintenance flag and narrative are set separately, so the narrative may hold
     * text while the flag is false.
     */
    public boolean isPropertyInMaintenanceMode()
    {
        return mIsPropertyInMaintenanceMode;
    }

    public void setIsPropertyInMaintenanceMode(boolean IsPropertyInMaintenanceMode)
    {
        mIsPropertyInMaintenanceMode = IsPropertyInMaintenanceMode;
    }

    /**
     * Starts false; the setter's parameter shares the field's name, so the this. prefix is
     * required to write the field.
     */
    public boolean isAppLoginDisabled() {
        return mIsAppLoginDisabled;
    }

    public void setIsAppLoginDisabled(boolean mIsAppLoginDisabled) {
        this.mIsAppLoginDisabled = mIsAppLoginDisabled;
    }

    /**
     * Reads the fields directly and applies the same trim and null handling as the name getters,
     * then keeps only the first character of each name, uppercased in the default locale.
     * Examples: "ann" and " lee" give "AL", null and "lee" give "L", and two empty or null names
     * give "".
     */
    public String getInitials() {

        String firstName = mFirstName != null ? mFirstName.trim() : "";
        // The emptiness check guards charAt(0), which would throw StringIndexOutOfBoundsException
        // on a name that is empty after trimming.
        if (firstName != null && !firstName.isEmpty())
            firstName = Character.toString(firstName.charAt(0)).toUpperCase();

        String lastName = mLastName != null ? mLastName.trim() : "";
        // The last name follows the same steps as the first: trimmed, checked for emptiness, then
        // reduced to its uppercased first character.
        if (lastName != null && !lastName.isEmpty())
            lastName = Character.toString(lastName.charAt(0)).toUpperCase();

        // A missing name contributes "", so the result is just the other initial, or empty when
        // both names are missing.
        return firstName + lastName;
    }
}
