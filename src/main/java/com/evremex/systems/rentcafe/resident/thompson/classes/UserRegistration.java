/*
 * Holds what a user enters while registering, as plain fields with one getter and one setter each,
 * plus a clone that builds a copy. Strings start empty. The property and the date of birth start
 * null, so readers of a fresh instance must expect null in those two fields. The strings are null
 * only if a setter was passed null. Serializable lets the whole object be written out, under the
 * fixed version number below.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;
import java.util.Calendar;

public class UserRegistration implements Serializable {
	/**
	 * A fixed serial version keeps serialized instances readable as long as the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Null until setProperty is called, and getProperty hands back this same instance rather than
	 * a copy.
	 */
	private Property mProperty = null;
	private String mEmail = "";
	private String mFirstName = "";
	private String mLastName = "";
	/**
	 * getDateOfBirth returns this Calendar itself, so a caller that changes it changes this
	 * registration too; only clone makes a separate one.
	 */
	private Calendar mDateOfBirth = null;
	private String mPhoneNumber = "";
	private String mRegistrationCode = "";
	private String mApartmentCode = "";
	private String mPassword = "";
	private String mSecurityQuestion = "";
	private String mSecurityAnswer = "";
	private boolean mHasExistingProfile = false;
	/**
	 * A new registration starts opted in to emails but opted out of SMS, and each stays that way
	 * until its setter is called; clone carries both values over.
	 */
	private boolean mHasAgreedToReceiveEmails = true;
	private boolean mHasAgreedToSMS = false;
	
	public Property getProperty() {
		return this.mProperty;
	}
	
	public void setProperty(Property property) {
		this.mProperty = property;
	}
	
	public String getEmail() {
		return this.mEmail;
	}
	
	public void setEmail(String email) {
		this.mEmail = email;
	}
	
	public String getFirstName() {
		return this.mFirstName;
	}
	
	public void setFirstName(String firstName) {
		this.mFirstName = firstName;
	}
	
	public String getLastName() {
		return this.mLastName;
	}
	
	public void setLastName(String lastName) {
		this.mLastName = lastName;
	}

	public Calendar getDateOfBirth() {
		return this.mDateOfBirth;
	}
	
	public void setDateOfBirth(Calendar calendar) {
		this.mDateOfBirth = calendar;
	}
	
	public String getPhoneNumber() {
		return this.mPhoneNumber;
	}
	
	public void setPhoneNumber(String phoneNumber) {
		this.mPhoneNumber = phoneNumber;
	}
	
	public String getRegistrationCode() {
		return this.mRegistrationCode;
	}
	
	public void setRegistrationCode(String registrationCode) {
		this.mRegistrationCode = registrationCode;
	}
	
	public String getApartmentCode() {
		return this.mApartmentCode;
	}
	
	public void setApartmentCode(String apartmentCode) {
		this.mApartmentCode = apartmentCode;
	}
	
	public String getPassword() {
		return this.mPassword;
	}
	
	public void setPassword(String password) {
		this.mPassword = password;
	}
	
	public String getSecurityQuestion() {
		return this.mSecurityQuestion;
	}
	
	public void setSecurityQuestion(String securityQuestion) {
		this.mSecurityQuestion = securityQuestion;
	}
	
	public String getSecurityAnswer() {
		return this.mSecurityAnswer;
	}
	
	public void setSecurityAnswer(String securityAnswer) {
		this.mSecurityAnswer = securityAnswer;
	}
	
	public boolean hasExistingProfile() {
		return this.mHasExistingProfile;
	}
	
	public void setHasExistingProfile(boolean hasExistingProfile) {
		this.mHasExistingProfile = hasExistingProfile;
	}
	
	public boolean hasAgreedToReceiveEmails() {
		return this.mHasAgreedToReceiveEmails;
	}
	
	public void setHasAgreedToReceiveEmails(boolean hasAgreedToReceiveEmails) {
		this.mHasAgreedToReceiveEmails = hasAgreedToReceiveEmails;
	}
	
	public boolean hasAgreedToSMS() {
		return this.mHasAgreedToSMS;
	}
	
	public void setHasAgreedToSMS(boolean hasAgreedToSMS) {
		this.mHasAgreedToSMS = hasAgreedToSMS;
	}

	/**
	 * Builds a copy field by field. The property and the date of birth get their own copies, so
	 * changing the copy's calendar or property leaves the original alone. If either of them is
	 * still null, which is their starting value, the copy keeps it as null.
	 */
	public UserRegistration clone() {
		// Filling a fresh instance through its setters needs no Cloneable marker and no
		// super.clone() call, and lets the return type be UserRegistration instead of Object.
		UserRegistration clone = new UserRegistration();
		// Property.clone() is only called when a property is set; otherwise the copy keeps null.
		clone.setProperty(this.mProperty == null ? null : this.mProperty.clone());
		// Strings are immutable, so the copy can share these references and an edit to one object
		// never shows in the other.
		clone.setEmail(this.mEmail);
		clone.setFirstName(this.mFirstName);
		clone.setLastName(this.mLastName);
		clone.setDateOfBirth(this.mDateOfBirth == null ? null : (Calendar)this.mDateOfBirth.clone());
		clone.setPhoneNumber(this.mPhoneNumber);
		clone.setRegistrationCode(this.mRegistrationCode);
		clone.setApartmentCode(this.mApartmentCode);
		clone.setPassword(this.mPassword);
		clone.setSecurityQuestion(this.mSecurityQuestion);
		clone.setSecurityAnswer(this.mSecurityAnswer);
		clone.setHasExistingProfile(this.mHasExistingProfile);
		clone.setHasAgreedToReceiveEmails(this.mHasAgreedToReceiveEmails);
		clone.setHasAgreedToSMS(this.mHasAgreedToSMS);
		return clone;
	}
}
