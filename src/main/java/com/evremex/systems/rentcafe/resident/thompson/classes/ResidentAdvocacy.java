/*
 * Holds a resident's profile settings: FAQs, available and selected interests, pet types and
 * commute types, plus profile image values, an SMS phone number, a nickname, a bed count and
 * several status and consent flags. Each list is a final field created in the constructor, and its
 * setter clears it and copies the given elements in, so the object keeps the same list instances
 * and the getters return those live lists. clone rebuilds an instance by passing every getter into
 * the matching setter. equals checks field groups in a fixed order and stops at the first
 * difference.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ResidentAdvocacy implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The seven lists are never replaced, so each getter hands out this object's own list; adding
     * to it from outside changes this object, including what equals and clone later see.
     */
    private final ArrayList<PropertyFAQ> mFAQs;
    private final ArrayList<String> mAvailableInterests;
    private final ArrayList<String> mAvailablePetTypes;
    private final ArrayList<String> mAvailableCommuteTypes;
    private final ArrayList<String> mSelectedInterests;
    private final ArrayList<String> mSelectedPetTypes;
    private final ArrayList<String> mSelectedCommuteTypes;
    private boolean mHasProfile;
    private String mProfileImageUrl;
    private String mProfileImage;
    private String mSmsPhoneNumber;
    private String mNickName;
    private int mBedCount;
    /**
     * Not set in the constructor, so it relies on the Java default of false, the same starting
     * value the flags below are given explicitly.
     */
    private boolean mIsInvited;
    private boolean mIsActive = false;
    private boolean mIsInViewMode = false;
    private boolean mHasAgreedToTerms = false;
    private boolean mHasAgreedToSMS = false;
    private boolean mHideProfilePic = false;

    /**
     * Every list gets a new empty ArrayList and every string an empty string, so a fresh instance
     * has no null lists or strings; only a setter can later store a null string.
     */
    public ResidentAdvocacy() {

        mFAQs = new ArrayList<>();
        mAvailableInterests = new ArrayList<>();
        mAvailablePetTypes = new ArrayList<>();
        mAvailableCommuteTypes = new ArrayList<>();
        mSelectedInterests = new ArrayList<>();
        mSelectedPetTypes = new ArrayList<>();
        mSelectedCommuteTypes = new ArrayList<>();

        mHasProfile = false;

        mProfileImageUrl = "";
        mProfileImage = "";
        mSmsPhoneNumber = "";
        mNickName = "";

        mBedCount = 0;
    }

    public ArrayList<PropertyFAQ> getFAQs() {

        return mFAQs;
    }

    /**
     * A null or empty argument leaves the list cleared. Because clear runs before addAll, passing
     * this object's own getFAQs() result empties the list instead of keeping it; the other list
     * setters behave the same way.
     */
    public void setFAQs(ArrayList<PropertyFAQ> faqs) {

        mFAQs.clear();

        if (faqs != null && faqs.size() > 0)
            mFAQs.addAll(faqs);
    }

    public ArrayList<String> getAvailableInterests() {

        return mAvailableInterests;
    }

    /**
     * Accepts any List but copies its elements into the owned ArrayList, so later changes to the
     * argument list do not reach this object.
     */
    public void setAvailableInterests(List<String> availableInterests) {

        mAvailableInterests.clear();

        if (availableInterests != null && availableInterests.size() > 0)
            mAvailableInterests.addAll(availableInterests);
    }

    public ArrayList<String> getAvailablePetTypes() {

        return mAvailablePetTypes;
    }

    public void setAvailablePetTypes(List<String> availablePetTypes) {

        mAvailablePetTypes.clear();

        if (availablePetTypes != null && availablePetTypes.size() > 0)
            mAvailablePetTypes.addAll(availablePetTypes);
    }

    public ArrayList<String> getAvailableCommuteTypes() {

        return mAvailableCommuteTypes;
    }

    public void setAvailableCommuteTypes(List<String> availableCommuteTypes) {

        mAvailableCommuteTypes.clear();

        if (availableCommuteTypes != null && availableCommuteTypes.size() > 0)
            mAvailableCommuteTypes.addAll(availableCommuteTypes);
    }

    public ArrayList<String> getSelectedInterests() {

        return mSelectedInterests;
    }

    public void setSelectedInterests(List<String> selectedInterests) {

        mSelectedInterests.clear();

        if (selectedInterests != null && selectedInterests.size() > 0)
            mSelectedInterests.addAll(selectedInterests);
    }

    public ArrayList<String> getSelectedPetTypes() {

        return mSelectedPetTypes;
    }

    public void setSelectedPetTypes(List<String> selectedPetTypes) {

        mSelectedPetTypes.clear();

        if (selectedPetTypes != null && selectedPetTypes.size() > 0)
            mSelectedPetTypes.addAll(selectedPetTypes);
    }

    public ArrayList<String> getSelectedCommuteTypes() {

        return mSelectedCommuteTypes;
    }

    public void setSelectedCommuteTypes(List<String> selectedCommuteTypes) {

        mSelectedCommuteTypes.clear();

        if (selectedCommuteTypes != null && selectedCommuteTypes.size() > 0)
            mSelectedCommuteTypes.addAll(selectedCommuteTypes);
    }

    public boolean hasProfile() {

        return mHasProfile;
    }

    public void setHasProfile(boolean hasProfile) {

        mHasProfile = hasProfile;
    }

    public String getProfileImageUrl() {

        return mProfileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {

        mProfileImageUrl = profileImageUrl;
    }

    public String getProfileImage() {

        return mProfileImage;
    }

    public void setProfileImage(String profileImage) {

        mProfileImage = profileImage;
    }

    public String getSmsPhoneNumber() {

        return mSmsPhoneNumber;
    }

    public void setSmsPhoneNumber(String smsPhoneNumber) {

        mSmsPhoneNumber = smsPhoneNumber;
    }

    public String getNickName() {

        return mNickName;
    }

    public void setNickName(String nickName) {

        mNickName = nickName;
    }

    public int getBedCount() {

        return mBedCount;
    }

    public void setBedCount(int bedCount) {

        mBedCount = bedCount;
    }

    public boolean isInvited() {

        return mIsInvited;
    }

    public void setInvited(boolean isInvited) {

        mIsInvited = isInvited;
    }

    public boolean isActive() {

        return mIsActive;
    }

    public void setActive(boolean isActive) {

        mIsActive = isActive;
    }

    public boolean isInViewMode() {

        return mIsInViewMode;
    }

    public void setInViewMode(boolean isInViewMode) {

        mIsInViewMode = isInViewMode;
    }

    public boolean hasAgreedToTerms() {

        return mHasAgreedToTerms;
    }

    public void setHasAgreedToTerms(boolean hasAgreedToTerms) {

        mHasAgreedToTerms = hasAgreedToTerms;
    }

    public boolean hasAgreedToSMS() {

        return mHasAgreedToSMS;
    }

    public void setHasAgreedToSMS(boolean hasAgreedToSMS) {

        mHasAgreedToSMS = hasAgreedToSMS;
    }

    public boolean hideProfilePic() {

        return mHideProfilePic;
    }

    public void setHideProfilePic(boolean hideProfilePic) {

        mHideProfilePic = hideProfilePic;
    }

    /**
     * Each list setter copies elements into the new instance's own lists, so the clone's lists are
     * separate containers, but the elements, including each PropertyFAQ object, are shared with
     * the original. Strings are shared too but cannot be changed; numbers and flags are copied as
     * values.
     */
    @Override
    public ResidentAdvocacy clone() {

        ResidentAdvocacy advocacy = new ResidentAdvocacy();

        advocacy.setFAQs(getFAQs());
        advocacy.setAvailableInterests(getAvailableInterests());
        advocacy.setAvailablePetTypes(getAvailablePetTypes());
        advocacy.setAvailableCommuteTypes(getAvailableCommuteTypes());
        advocacy.setSelectedInterests(getSelectedInterests());
        advocacy.setSelectedPetTypes(getSelectedPetTypes());
        advocacy.setSelectedCommuteTypes(getSelectedCommuteTypes());
        advocacy.setHasProfile(hasProfile());
        advocacy.setProfileImageUrl(getProfileImageUrl());
        advocacy.setProfileImage(getProfileImage());
        advocacy.setSmsPhoneNumber(getSmsPhoneNumber());
        advocacy.setNickName(getNickName());
        advocacy.setBedCount(getBedCount());
        advocacy.setInvited(isInvited());
        advocacy.setActive(isActive());
        advocacy.setInViewMode(isInViewMode());
        advocacy.setHasAgreedToTerms(hasAgreedToTerms());
        advocacy.setHasAgreedToSMS(hasAgreedToSMS());
        advocacy.setHideProfilePic(hideProfilePic());

        return advocacy;
    }

    /**
     * Returns true for the same reference and false for null or any object that is not a
     * ResidentAdvocacy, via instanceof. Otherwise it walks an else-if chain in which the first
     * mismatch sets the result to false and skips the remaining checks.
     */
    @Override
    public boolean equals(Object obj) {

        boolean returnVal = true;

        if (this == obj) {

            returnVal = true;
        }
        else if (obj instanceof ResidentAdvocacy == false) {

            returnVal = false;
        }
        else {

            ResidentAdvocacy advocacy = (ResidentAdvocacy) obj;

            // Primitive fields come first because they cannot be null and are cheap to compare:
            // the has-profile flag, the bed count and the six status and consent flags.
            if (advocacy.hasProfile() != hasProfile() ||
                advocacy.getBedCount() != getBedCount() ||
                advocacy.isInvited() != isInvited() ||
                advocacy.isActive() != isActive() ||
                advocacy.isInViewMode() != isInViewMode() ||
                advocacy.hasAgreedToTerms() != hasAgreedToTerms() ||
                advocacy.hasAgreedToSMS() != hasAgreedToSMS() ||
                advocacy.hideProfilePic() != hideProfilePic()) {
                returnVal = false;
            }
            else if((advocacy.getProfileImageUrl() == null && getProfileImageUrl() != null) ||
                     (advocacy.getProfileImageUrl() != null && !advocacy.getProfileImageUrl().equals(getProfileImageUrl()))) {
                returnVal = false;
            }
            else if((advocacy.getProfileImage() == null && getProfileImage() != null) ||
                    (advocacy.getProfileImage() != null && !advocacy.getProfileImage().equals(getProfileImage()))) {
                returnVal = false;
            }
            else if((advocacy.getSmsPhoneNumber() == null && getSmsPhoneNumber() != null) ||
                     (advocacy.getSmsPhoneNumber() != null && !advocacy.getSmsPhoneNumber().equals(getSmsPhoneNumber()))) {
                returnVal = false;
            }
            else if((advocacy.getNickName() == null && getNickName() != null) ||
                     (advocacy.getNickName() != null && !advocacy.getNickName().equals(getNickName()))) {
                returnVal = false;
            }
            // Available lists and FAQs are compared by size only
            else if((advocacy.getFAQs() == null && getFAQs() != null) ||
                     (advocacy.getFAQs() != null && getFAQs() == null) ||
                     (advocacy.getFAQs() != null && getFAQs() != null &&
                      advocacy.getFAQs().size() != getFAQs().size())) {
                returnVal = false;
            }
            else if((advocacy.getAvailableInterests() == null && getAvailableInterests() != null) ||
                     (advocacy.getAvailableInterests() != null && getAvailableInterests() == null) ||
                     (advocacy.getAvailableInterests() != null && getAvailableInterests() != null &&
                      advocacy.getAvailableInterests().size() != getAvailableInterests().size())) {
                returnVal = false;
            }
            else if((advocacy.getAvailablePetTypes() == null && getAvailablePetTypes() != null) ||
                     (advocacy.getAvailablePetTypes() != null && getAvailablePetTypes() == null) ||
                     (advocacy.getAvailablePetTypes() != null && getAvailablePetTypes() != null &&
                      advocacy.getAvailablePetTypes().size() != getAvailablePetTypes().size())) {
                returnVal = false;
            }
            else if((advocacy.getAvailableCommuteTypes() == null && getAvailableCommuteTypes() != null) ||
                     (advocacy.getAvailableCommuteTypes() != null && getAvailableCommuteTypes() == null) ||
                     (advocacy.getAvailableCommuteTypes() != null && getAvailableCommuteTypes() != null &&
                      advocacy.getAvailableCommuteTypes().size() != getAvailableCommuteTypes().size())) {
                returnVal = false;
            }
            else if((advocacy.getSelectedInterests() == null && getSelectedInterests() != null) ||
                     (advocacy.getSelectedInterests() != null && !advocacy.getSelectedInterests().equals(getSelectedInterests()))) {
                returnVal = false;
            }
            else if((advocacy.getSelectedPetTypes() == null && getSelectedPetTypes() != null) ||
                     (advocacy.getSelectedPetTypes() != null && !advocacy.getSelectedPetTypes().equals(getSelectedPetTypes()))) {
                returnVal = false;
            }
            else if((advocacy.getSelectedCommuteTypes() == null && getSelectedCommuteTypes() != null) ||
                     (advocacy.getSelectedCommuteTypes() != null && !advocacy.getSelectedCommuteTypes().equals(getSelectedCommuteTypes()))) {
                returnVal = false;
            }
        }

        return returnVal;
    }
}
