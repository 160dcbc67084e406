/*
 * Bundles one property's listing details (company, address, contact, rent, and bedroom and bath
 * ranges) with per-property switches that say which sign-up fields to show and which to validate.
 * It also holds security questions, legal texts, and SMS, email and feature settings. Every value
 * is stored and returned by accessors that enforce no rules between fields. clone copies each
 * field into a new instance, and the security question list is the only state it copies by
 * contents rather than by reference.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;
import java.util.ArrayList;

public class Property implements Serializable
{
	/**
	 * Fixed at 1 so serialization uses this value instead of one computed from the class shape,
	 * and adding fields does not by itself break reading older serialized forms.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Numeric ids start at 0, so a fresh instance reports 0 until setId or setCompanyId is called.
	 */
	private int mId = 0;
	private int mCompanyId = 0;
	private String mCompanyName = "";
	private String mImageUrl = "";
	private String mName = "";
	/**
	 * Rent is held as a minimum and maximum pair of doubles. The setters accept the two
	 * independently, with no check that the minimum is at most the maximum.
	 */
	private double mRentMin = 0.00;
	private double mRentMax = 0.00;
	private String mAddress = "";
	private String mCity = "";
	private String mState = "";
	private String mZipCode = "";
	private String mPhoneNumber = "";
	/**
	 * Bedroom and bath bounds are doubles, so fractional values such as 1.5 can be stored. Like
	 * rent, each bound is set on its own.
	 */
	private double mBedMin = 0.00;
	private double mBedMax = 0.00;
	private double mBathMin = 0.00;
	private double mBathMax = 0.00;
	/**
	 * Display flags for sign-up fields, all off by default. Each has a matching validate flag
	 * below, and the class sets and returns the two separately without relating them.
	 */
	private boolean mShowFirstName = false;
	private boolean mShowLastName = false;
	private boolean mShowPhoneNumber = false;
	private boolean mShowEmail = false;
	private boolean mShowDateOfBirth = false;
	private boolean mShowRegistrationCode = false;
	private boolean mShowApartmentNumber = false;
	private boolean mValidateFirstName = false;
	private boolean mValidateLastName = false;
	private boolean mValidatePhoneNumber = false;
	private boolean mValidateEmail = false;
	private boolean mValidateDateOfBirth = false;
	private boolean mValidateRegistrationCode = false;
	private boolean mValidateApartmentNumber = false;
	/**
	 * Kept apart from the single-field validate flags for registration code and phone number. The
	 * class stores all three values independently.
	 */
	private boolean mValidateEitherRegistrationCodeOrPhoneNumber = false;
	/**
	 * Final, so the list object itself never changes; setSecurityQuestions replaces only its
	 * contents.
	 */
	private final ArrayList<String> mSecurityQuestions = new ArrayList<String>();
	private boolean mShowEmailSignUpOption = false;
	private String mEmailSignUpNarrative = "";
	private String mTermsAndConditions = "";
	private String mPrivacyPolicy = "";
	/**
	 * Unlike the show flags, true here means the option is hidden. It defaults to false.
	 */
	private boolean mHideSmsOptInOption = false;
	private String mSmsOptInNarrative = "";
	private boolean mIsY1Enabled = false;
	private boolean mIsMFAEnabled = false;
	private boolean mShowPhoneCountryPicker = false;
	
	public Property()
	{
		super();
	}
	
	public int getId()
	{
		return mId;
	}
	
	public void setId(int id)
	{
		mId = id;
	}
	
	public int getCompanyId()
	{
		return mCompanyId;
	}
	
	public void setCompanyId(int companyId)
	{
		mCompanyId = companyId;
	}
	
	public String getCompanyName()
	{
		return mCompanyName;
	}
	
	public void setCompanyName(String name)
	{
		mCompanyName = name;
	}
	
	public String getImageUrl()
	{
		return mImageUrl;
	}
	
	public void setImageUrl(String imageUrl)
	{
		mImageUrl = imageUrl;
	}
	
	public String getName()
	{
		return mName;
	}
	
	public void setName(String name)
	{
		mName = name;
	}
	
	public double getRentMin()
	{
		return mRentMin;
	}
	
	public void setRentMin(double rentMin)
	{
		mRentMin = rentMin;
	}
	
	public double getRentMax()
	{
		return mRentMax;
	}
	
	public void setRentMax(double rentMax)
	{
		mRentMax = rentMax;
	}
	
	public String getAddress()
	{
		return mAddress;
	}
	
	public void setAddress(String address)
	{
		mAddress = address;
	}
	
	public String getCity()
	{
		return mCity;
	}
	
	public void setCity(String city)
	{
		mCity = city;
	}
	
	public String getState()
	{
		return mState;
	}
	
	public void setState(String state)
	{
		mState = state;
	}
	
	public String getZipCode()
	{
		return mZipCode;
	}
	
	public void setZipCode(String zipCode)
	{
		mZipCode = zipCode;
	}
	
	public String getPhoneNumber()
	{
		return mPhoneNumber;
	}
	
	public void setPhoneNumber(String phoneNumber)
	{
		mPhoneNumber = phoneNumber;
	}
	
	public double getBedMin()
	{
		return mBedMin;
	}
	
	public void setBedMin(double bedMin)
	{
		mBedMin = bedMin;
	}
	
	public double getBedMax()
	{
		return mBedMax;
	}
	
	public void setBedMax(double bedMax)
	{
		mBedMax = bedMax;
	}
	
	public double getBathMin()
	{
		return mBathMin;
	}
	
	public void setBathMin(double bathMin)
	{
		mBathMin = bathMin;
	}
	
	public double getBathMax()
	{
		return mBathMax;
	}
	
	public void setBathMax(double bathMax)
	{
		mBathMax = bathMax;
	}
	
	/**
	 * Returns the stored flag and displays nothing. The other show and validate methods without a
	 * set prefix work the same way.
	 */
	public boolean showFirstName()
	{
		return mShowFirstName;
	}
	
	public void setShowFirstName(boolean show)
	{
		mShowFirstName = show;
	}
	
	public boolean showLastName()
	{
		return mShowLastName;
	}
	
	public void setShowLastName(boolean show)
	{
		mShowLastName = show;
	}
	
	public boolean showPhoneNumber()
	{
		return mShowPhoneNumber;
	}
	
	public void setShowPhoneNumber(boolean show)
	{
		mShowPhoneNumber = show;
	}
	
	public boolean showEmail()
	{
		return mShowEmail;
	}
	
	public void setShowEmail(boolean show)
	{
		mShowEmail = show;
	}
	
	public boolean showDateOfBirth()
	{
		return mShowDateOfBirth;
	}
	
	public void setShowDateOfBirth(boolean show)
	{
		mShowDateOfBirth = show;
	}
	
	public boolean showRegistrationCode()
	{
		return mShowRegistrationCode;
	}
	
	public void setShowRegistrationCode(boolean show)
	{
		mShowRegistrationCode = show;
	}
	
	public boolean showApartmentNumber()
	{
		return mShowApartmentNumber;
	}
	
	public void setShowApartmentNumber(boolean show)
	{
		mShowApartmentNumber = show;
	}
	
	/**
	 * Reports the stored flag only; no validation runs here.
	 */
	public boolean validateFirstName()
	{
		return mValidateFirstName;
	}
	
	public void setValidateFirstName(boolean validate)
	{
		mValidateFirstName = validate;
	}
	
	public boolean validateLastName()
	{
		return mValidateLastName;
	}
	
	public void setValidateLastName(boolean validate)
	{
		mValidateLastName = validate;
	}
	
	public boolean validatePhoneNumber()
	{
		return mValidatePhoneNumber;
	}
	
	public void setValidatePhoneNumber(boolean validate)
	{
		mValidatePhoneNumber = validate;
	}
	
	public boolean validateEmail()
	{
		return mValidateEmail;
	}
	
	public void setValidateEmail(boolean validate)
	{
		mValidateEmail = validate;
	}
	
	public boolean validateDateOfBirth()
	{
		return mValidateDateOfBirth;
	}
	
	public void setValidateDateOfBirth(boolean validate)
	{
		mValidateDateOfBirth = validate;
	}
	
	public boolean validateRegistrationCode()
	{
		return mValidateRegistrationCode;
	}
	
	public void setValidateRegistrationCode(boolean validate)
	{
		mValidateRegistrationCode = validate;
	}
	
	public boolean validateApartmentNumber()
	{
		return mValidateApartmentNumber;
	}
	
	public void setValidateApartmentNumber(boolean validate)
	{
		mValidateApartmentNumber = validate;
	}
	
	/**
	 * Returns the combined registration-code-or-phone flag, which is independent of
	 * validateRegistrationCode and validatePhoneNumber.
	 */
	public boolean validateEitherRegistrationCodeOrPhoneNumber()
	{
		return mValidateEitherRegistrationCodeOrPhoneNumber;
	}
	
	public void setValidateEitherRegistrationCodeOrPhoneNumber(boolean validate)
	{
		mValidateEitherRegistrationCodeOrPhoneNumber = validate;
	}
	
	/**
	 * Returns the live list, not a copy, so a caller that adds or removes entries changes this
	 * Property directly.
	 */
	public ArrayList<String> getSecurityQuestions()
	{
		return mSecurityQuestions;
	}
	
	/**
	 * Replaces the contents in place rather than the reference, so a list obtained earlier from
	 * getSecurityQuestions stays attached and shows the new entries. The argument's entries are
	 * copied across, so later changes to the caller's list do not reach this object.
	 */
	public void setSecurityQuestions(ArrayList<String> questions)
	{
		mSecurityQuestions.clear();
		mSecurityQuestions.addAll(questions);
	}
	
	/**
	 * Uses a get prefix, unlike the other show flags, but likewise only returns the stored value.
	 */
	public boolean getShowEmailSignUpOption()
	{
		return mShowEmailSignUpOption;
	}
	
	public void setShowEmailSignUpOption(boolean show)
	{
		mShowEmailSignUpOption = show;
	}
	
	public String getEmailSignUpNarrative()
	{
		return mEmailSignUpNarrative;
	}
	
	public void setEmailSignUpNarrative(String narrative)
	{
		mEmailSignUpNarrative = narrative;
	}
	
	public String getTermsAndConditions()
	{
		return mTermsAndConditions;
	}
	
	public void setTermsAndConditions(String termsAndConditions)
	{
		mTermsAndConditions = termsAndConditions;
	}
	
	public String getPrivacyPolicy()
	{
		return mPrivacyPolicy;
	}
	
	public void setPrivacyPolicy(String privacyPolicy)
	{
		mPrivacyPolicy = privacyPolicy;
	}
	
	/**
	 * Returns true when the SMS opt-in option is to be hidden, the reverse of how the show flags
	 * read.
	 */
	public boolean hideSmsOptInOption()
	{
		return mHideSmsOptInOption;
	}
	
	public void setHideSmsOptInOption(boolean hide)
	{
		mHideSmsOptInOption = hide;
	}
	
	public String getSmsOptInNarrative()
	{
		return mSmsOptInNarrative;
	}
	
	public void setSmsOptInNarrative(String smsOptInNarrative)
	{
		mSmsOptInNarrative = smsOptInNarrative;
	}
	
	public boolean isY1Enabled()
	{
		return mIsY1Enabled;
	}
	
	public void setY1Enabled(boolean y1Enabled)
	{
		mIsY1Enabled = y1Enabled;
	}
	
	public boolean isMFAEnabled()
	{
		return mIsMFAEnabled;
	}
	
	public void setMFAEnabled(boolean mfaEnabled)
	{
		mIsMFAEnabled = mfaEnabled;
	}
	
	public boolean showPhoneCountryPicker()
	{
		return mShowPhoneCountryPicker;
	}
	
	public void setShowPhoneCountryPicker(boolean showPhoneCountryPicker)
	{
		mShowPhoneCountryPicker = showPhoneCountryPicker;
	}
	
	/**
	 * Builds the copy through the constructor and the setters rather than Object.clone, so
	 * Cloneable is not needed. Primitives are copied as values, and strings are shared as
	 * immutable references.
	 */
	public Property clone()
	{
		Property p = new Property();
		p.setId(mId);
		p.setCompanyId(mCompanyId);
		p.setCompanyName(mCompanyName);
		p.setImageUrl(mImageUrl);
		p.setName(mName);
		p.setRentMin(mRentMin);
		p.setRentMax(mRentMax);
		p.setAddress(mAddress);
		p.setCity(mCity);
		p.setState(mState);
		p.setZipCode(mZipCode);
		p.setPhoneNumber(mPhoneNumber);
		p.setBedMin(mBedMin);
		p.setBedMax(mBedMax);
		p.setBathMin(mBathMin);
		p.setBathMax(mBathMax);
		p.setShowFirstName(mShowFirstName);
		p.setShowLastName(mShowLastName);
		p.setShowPhoneNumber(mShowPhoneNumber);
		p.setShowEmail(mShowEmail);
		p.setShowDateOfBirth(mShowDateOfBirth);
		p.setShowRegistrationCode(mShowRegistrationCode);
		p.setShowApartmentNumber(mShowApartmentNumber);
		p.setValidateFirstName(mValidateFirstName);
		p.setValidateLastName(mValidateLastName);
		p.setValidatePhoneNumber(mValidatePhoneNumber);
		p.setValidateEmail(mValidateEmail);
		p.setValidateDateOfBirth(mValidateDateOfBirth);
		p.setValidateRegistrationCode(mValidateRegistrationCode);
		p.setValidateApartmentNumber(mValidateApartmentNumber);
		p.setValidateEitherRegistrationCodeOrPhoneNumber(mValidateEitherRegistrationCodeOrPhoneNumber);
		// The clone's own list is cleared and filled with this list's entries. The two objects
		// therefore hold separate lists of the same strings, and adding a question to one leaves
		// the other unchanged.
		p.setSecurityQuestions(mSecurityQuestions);
		p.setShowEmailSignUpOption(mShowEmailSignUpOption);
		p.setEmailSignUpNarrative(mEmailSignUpNarrative);
		p.setTermsAndConditions(mTermsAndConditions);
		p.setPrivacyPolicy(mPrivacyPolicy);
		p.setHideSmsOptInOption(mHideSmsOptInOption);
		p.setSmsOptInNarrative(mSmsOptInNarrative);
		p.setY1Enabled(mIsY1Enabled);
		p.setMFAEnabled(mIsMFAEnabled);
		p.setShowPhoneCountryPicker(mShowPhoneCountryPicker);
		return p;
	}
}
