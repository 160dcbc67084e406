/*
 * Serializable model of one request. It holds scalar fields such as code, status, priority,
 * category, dates, and property or unit identity. It also holds lists of choices (priorities,
 * categories, a map of string keys to subcategory lists, locations, properties) and attached
 * photos, recordings and user-defined fields. Every list and the map is a final field created
 * once: setters clear it and copy in the argument, and getters hand back that same live object, so
 * a caller who adds to a returned list changes the request. clone copies values through the
 * setters, equals checks a chain of field conditions, and hashCode uses only reverse order and
 * code, both of which equals compares.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class Request implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Compared in equals and mixed into hashCode together with the code, so changing either after
	 * storing the request in a hash-based collection leaves it under a stale hash.
	 */
	private int mReverseOrder=0;
	/**
	 * Null until set; equals treats two null call dates as equal and otherwise compares instants
	 * with getTimeInMillis, so a time zone difference alone does not make them unequal.
	 */
	private Calendar mCallDate=null;
	/**
	 * Starts empty, but setCode accepts null, which is why hashCode and equals guard against a
	 * null code.
	 */
	private String mCode="";
	private String mStatus="";
	private String mVoyagerStatus="";
	private String mPriority="";
	private String mCategory="";
	private String mSubcategory="";
	private String mLocation="";
	private String mAccessNotes="";
	private String mProblemDescription="";
	private String mFullDescription="";
	private String mTechnicianNotes="";
	private boolean mIsOkToEnter=false;
	private boolean mHasPet=false;
	/**
	 * These collections are final and never replaced: setters clear them and refill them from the
	 * argument, so a reference a caller got from a getter stays valid and sees later changes.
	 */
	private final ArrayList<String> mPriorities=new ArrayList<String>();
	private final ArrayList<String> mCategories=new ArrayList<String>();
	/**
	 * setAllSubcategories copies only the map's entries; the ArrayList values inside remain the
	 * caller's own objects and stay shared.
	 */
	private final HashMap<String, ArrayList<String>> mAllSubcategories=new HashMap<String, ArrayList<String>>();
	private final ArrayList<String> mSubcategories=new ArrayList<String>();
	private final ArrayList<String> mLocations=new ArrayList<String>();
	private final ArrayList<Photo> mPhotos=new ArrayList<Photo>();
	private final ArrayList<RequestRecording> mRecordings=new ArrayList<RequestRecording>();
	private final ArrayList<RequestUserDefinedField> mUDFs=new ArrayList<RequestUserDefinedField>();
	private int mTenantRating=0;
	/**
	 * Null until set; equals compares it by instant, in the same way as the call date.
	 */
	private Calendar mCompletionDate=null;
	private String mVendor="";
	private String mSignerName="";
	/**
	 * Null until set; equals compares it with Calendar.equals rather than by instant.
	 */
	private Calendar mSignDate=null;
	private String mCallerName="";
	private String mOccupantId="";
	private String mOccupantName="";
	/**
	 * Object form of the property, kept alongside separate id and name strings; equals compares
	 * all three, the object through its own equals, and the unit follows the same pattern.
	 */
	private RequestProperty mProperty;
	private String mPropertyId="";
	private String mPropertyName="";
	private RequestUnit mUnit;
	private String mUnitId="";
	private String mUnitName="";
	private final ArrayList<RequestProperty> mProperties=new ArrayList<RequestProperty>();
	private boolean mIsUsingVirtuoso=false;
	private String mRecommendations="";
	private String mSuggestedCategory="";
	private String mSuggestedPriority="";

	public int getReverseOrder() {
		return mReverseOrder;
	}
	public void setReverseOrder(int reverseOrder) {
		mReverseOrder = reverseOrder;
	}
	public Calendar getCallDate() {
		return mCallDate;
	}
	public void setCallDate(Calendar callDate) {
		mCallDate = callDate;
	}
	public String getCode() {
		return mCode;
	}
	public void setCode(String code) {
		mCode = code;
	}
	public String getProblemDescription() {
		return mProblemDescription;
	}
	public void setProblemDescription(String description) {
		mProblemDescription = description;
	}
	public String getFullDescription() {
		return mFullDescription;
	}
	public void setFullDescription(String fullDescription) {
		mFullDescription = fullDescription;
	}
	public String getTechnicianNotes() {
		return mTechnicianNotes;
	}
	public void setTechnicianNotes(String technicianNotes) {
		mTechnicianNotes = technicianNotes;
	}
	public String getStatus() {
		return mStatus;
	}
	public void setStatus(String status) {
		mStatus = status;
	}
	public String getVoyagerStatus() {
		return mVoyagerStatus;
	}
	public void setVoyagerStatus(String voyagerStatus) {
		mVoyagerStatus = voyagerStatus;
	}
	public String getPriority() {
		return mPriority;
	}
	public void setPriority(String priority) {
		mPriority = priority;
	}
	public String getCategory() {
		return mCategory;
	}
	public void setCategory(String category) {
		mCategory = category;
	}
	public String getSubcategory() {
		return mSubcategory;
	}
	public void setSubcategory(String subcategory) {
		mSubcategory = subcategory;
	}
	/**
	 * Maps a null location to an empty string for readers, while equals reads the raw field, so a
	 * null location and an empty one read alike here but make two requests unequal.
	 */
	public String getLocation() {
		return mLocation==null?"":mLocation;
	}
	public void setLocation(String location) {
		mLocation = location;
	}
	public String getAccessNotes() {
		return mAccessNotes;
	}
	public void setAccessNotes(String accessNotes) {
		mAccessNotes = accessNotes;
	}
	public boolean isOkToEnter() {
		return mIsOkToEnter;
	}
	public void setIsOkToEnter(boolean isOK) {
		mIsOkToEnter = isOK;
	}
	public boolean hasPet() {
		return mHasPet;
	}
	public void setHasPet(boolean hasPet) {
		mHasPet = hasPet;
	}
	public ArrayList<String> getCategories() {
		return mCategories;
	}
	/**
	 * A null or empty argument leaves the list cleared rather than null, so getCategories never
	 * returns null; the other list and map setters follow the same clear-then-copy pattern.
	 */
	public void setCategories(ArrayList<String> categories) {
		mCategories.clear();
		if(categories!=null&&categories.size()>0)
		{
			mCategories.addAll(categories);
		}
	}
	public ArrayList<String> getPriorities() {
		return mPriorities;
	}
	public void setPriorities(ArrayList<String> priorities) {
		mPriorities.clear();
		if(priorities!=null&&priorities.size()>0)
		{
			mPriorities.addAll(priorities);
		}
	}
	public ArrayList<String> getLocations() {
		return mLocations;
	}
	public void setLocations(ArrayList<String> locations) {
		mLocations.clear();
		if(locations!=null&&locations.size()>0)
		{
			mLocations.addAll(locations);
		}
	}
	public HashMap<String, ArrayList<String>> getAllSubcategories() {
		return mAllSubcategories;
	}
	public void setAllSubcategories(HashMap<String, ArrayList<String>> allSubcategories) {
		mAllSubcategories.clear();
		if(allSubcategories!=null&&allSubcategories.size()>0)
		{
			mAllSubcategories.putAll(allSubcategories);
		}
	}
	public ArrayList<String> getSubcategories() {
		return mSubcategories;
	}
	public void setSubcategories(ArrayList<String> subcategories) {
		mSubcategories.clear();
		if(subcategories!=null&&subcategories.size()>0)
		{
			mSubcategories.addAll(subcategories);
		}
	}
	public ArrayList<RequestUserDefinedField> getUserDefinedFields() {
		return mUDFs;
	}
	public void setUserDefinedFields(ArrayList<RequestUserDefinedField> udfs) {
		mUDFs.clear();
		if(udfs!=null&&udfs.size()>0)
		{
			mUDFs.addAll(udfs);
		}
	}
	/**
	 * Returns the live list, not a copy; equals compares only its size against the other request's
	 * list.
	 */
	public ArrayList<Photo> getPhotos() {
		return mPhotos;
	}
	/**
	 * Unlike the other list setters there is no size check, but the outcome is the same: null
	 * leaves an empty list, and any other list is copied element by element, with the Photo
	 * objects themselves shared.
	 */
	public void setPhotos(ArrayList<Photo> photos) {
		mPhotos.clear();
		if(photos!=null)
		{
			mPhotos.addAll(photos);
		}
	}
	/**
	 * There is no setter; clone fills the copy's recordings by clearing and adding to the list
	 * this returns.
	 */
	public ArrayList<RequestRecording> getRecordings() {
		return mRecordings;
	}
	public int getTenantRating() {
		return mTenantRating;
	}
	public void setTenantRating(int tenantRating) {
		mTenantRating = tenantRating;
	}
	public Calendar getCompletionDate() {
		return mCompletionDate;
	}
	public void setCompletionDate(Calendar completionDate) {
		mCompletionDate = completionDate;
	}
	public String getVendor() {
		return mVendor;
	}
	public void setVendor(String vendor) {
		mVendor = vendor;
	}
	public String getSignerName() {
		return mSignerName;
	}
	public void setSignerName(String signerName) {
		mSignerName = signerName;
	}
	public Calendar getSignDate() {
		return mSignDate;
	}
	public void setSignDate(Calendar signDate) {
		mSignDate = signDate;
	}
	public String getCallerName() {
		return mCallerName;
	}
	public void setCallerName(String callerName) {
		mCallerName = callerName;
	}
	public String getOccupantId() {
		return mOccupantId;
	}
	public void setOccupantId(String occupantId) {
		mOccupantId = occupantId;
	}
	public String getOccupantName() {
		return mOccupantName;
	}
	public void setOccupantName(String occupantName) {
		mOccupantName = occupantName;
	}
	public RequestProperty getProperty() {
		return mProperty;
	}
	public void setProperty(RequestProperty property) {
		mProperty = property;
	}
	public String getPropertyId() {
		return mPropertyId;
	}
	public void setPropertyId(String propertyId) {
		mPropertyId = propertyId;
	}
	public String getPropertyName() {
		return mPropertyName;
	}
	public void setPropertyName(String propertyName) {
		mPropertyName = propertyName;
	}
	public RequestUnit getUnit() {
		return mUnit;
	}
	public void setUnit(RequestUnit unit) {
		mUnit = unit;
	}
	public String getUnitId() {
		return mUnitId;
	}
	public void setUnitId(String unitId) {
		mUnitId = unitId;
	}
	public String getUnitName() {
		return mUnitName;
	}
	public void setUnitName(String unitName) {
		mUnitName = unitName;
	}
	/**
	 * Returns the live list that getPropertyNames reads; equals compares only its size.
	 */
	public ArrayList<RequestProperty> getProperties() {
		return mProperties;
	}
	public void setProperties(ArrayList<RequestProperty> properties) {
		mProperties.clear();
		if(properties!=null&&properties.size()>0)
		{
			mProperties.addAll(properties);
		}
	}
	/**
	 * Builds a new list on each call from mProperties in order, skipping null entries and names
	 * that are null or empty; for three properties named "A", "" and "B" it returns ["A", "B"].
	 */
	public ArrayList<String> getPropertyNames()
	{
		ArrayList<String> propertyNames=new ArrayList<String>();
		for(RequestProperty aProperty:mProperties)
		{
			if(aProperty!=null&&aProperty.getPropertyName()!=null&&aProperty.getPropertyName().length()>0)
			{
				propertyNames.add(aProperty.getPropertyName());
			}
		}
		return propertyNames;
	}
	public boolean isUsingVirtuoso() {
		return mIsUsingVirtuoso;
	}
	public void setUsingVirtuoso(boolean usingVirtuoso) {
		mIsUsingVirtuoso = usingVirtuoso;
	}
	public String getRecommendations() {
		return mRecommendations;
	}
	public void setRecommendations(String recommendations) {
		mRecommendations = recommendations;
	}
	public String getSuggestedCategory() {
		return mSuggestedCategory;
	}
	public void setSuggestedCategory(String suggestedCategory) {
		mSuggestedCategory = suggestedCategory;
	}
	public String getSuggestedPriority() {
		return mSuggestedPriority;
	}
	public void setSuggestedPriority(String suggestedPriority) {
		mSuggestedPriority = suggestedPriority;
	}
	@Override
	public Request clone()
	{
		// The new request's own final lists receive copies of the photo, recording and property
		// lists, so adding to the copy's lists leaves this request's lists unchanged. The
		// elements, the Calendars, and the property and unit objects remain the same instances as
		// here.
		Request aRequest=new Request();
		aRequest.setReverseOrder(mReverseOrder);
		aRequest.setCallDate(mCallDate);
		aRequest.setCode(mCode);
		aRequest.setStatus(mStatus);
		aRequest.setPriority(mPriority);
		aRequest.setCategory(mCategory);
		aRequest.setSubcategory(mSubcategory);
		aRequest.setLocation(mLocation);
		aRequest.setAccessNotes(mAccessNotes);
		aRequest.setProblemDescription(mProblemDescription);
		aRequest.setFullDescription(mFullDescription);
		aRequest.setIsOkToEnter(mIsOkToEnter);
		// setPhotos copies the element references into the copy's own list rather than sharing
		// this list.
		aRequest.setPhotos(mPhotos);
		// Because recordings have no setter, the copy's list is cleared and filled in place
		// through its getter.
		aRequest.getRecordings().clear();
		aRequest.getRecordings().addAll(mRecordings);
		aRequest.setCompletionDate(mCompletionDate);
		aRequest.setVendor(mVendor);
		aRequest.setSignerName(mSignerName);
		aRequest.setSignDate(mSignDate);
		aRequest.setOccupantId(mOccupantId);
		aRequest.setOccupantName(mOccupantName);
		aRequest.setProperty(mProperty);
		aRequest.setPropertyId(mPropertyId);
		aRequest.setPropertyName(mPropertyName);
		aRequest.setUnit(mUnit);
		aRequest.setUnitId(mUnitId);
		aRequest.setUnitName(mUnitName);
		// setProperties copies into the copy's own mProperties; an empty source leaves that list
		// empty.
		aRequest.setProperties(mProperties);
		aRequest.setCallerName(mCallerName);
		aRequest.setUsingVirtuoso(mIsUsingVirtuoso);
		aRequest.setRecommendations(mRecommendations);
		aRequest.setSuggestedCategory(mSuggestedCategory);
		aRequest.setSuggestedPriority(mSuggestedPriority);
		return aRequest;
	}
	/**
	 * A same reference is equal at once, and anything that is not a Request, null included, is
	 * unequal; otherwise every condition in the chain must hold.
	 */
	@Override
	public boolean equals(Object someObject) {
		boolean isEqual=true;
		if(this!=someObject)
		{
			if(someObject instanceof Request)
			{
				Request aRequest=(Request) someObject;
				// Strings and the property and unit objects match when both are null or when the
				// other side's value equals ours. Call and completion dates match on
				// getTimeInMillis, while the sign date uses Calendar.equals, which also compares
				// calendar settings such as time zone. The photo and property lists are compared
				// by size only, so two requests with different photos of the same count can still
				// be equal.
				if((aRequest.getReverseOrder()==mReverseOrder)&&
				    (aRequest.isOkToEnter()==mIsOkToEnter)&&
				    (aRequest.isUsingVirtuoso()==mIsUsingVirtuoso)&&
				    ((aRequest.getCallDate()==null&&mCallDate==null)||(aRequest.getCallDate()!=null&&mCallDate!=null&&aRequest.getCallDate().getTimeInMillis()==mCallDate.getTimeInMillis()))&&
				    ((aRequest.getCode()==null&&mCode==null)||(aRequest.getCode()!=null&&aRequest.getCode().equals(mCode)))&&
				    ((aRequest.getStatus()==null&&mStatus==null)||(aRequest.getStatus()!=null&&aRequest.getStatus().equals(mStatus)))&&
				    ((aRequest.getPriority()==null&&mPriority==null)||(aRequest.getPriority()!=null&&aRequest.getPriority().equals(mPriority)))&&
				    ((aRequest.getCategory()==null&&mCategory==null)||(aRequest.getCategory()!=null&&aRequest.getCategory().equals(mCategory)))&&
				    ((aRequest.getSubcategory()==null&&mSubcategory==null)||(aRequest.getSubcategory()!=null&&aRequest.getSubcategory().equals(mSubcategory)))&&
				    ((aRequest.mLocation==null&&mLocation==null)||(aRequest.mLocation!=null&&aRequest.mLocation.equals(mLocation)))&&
				    ((aRequest.getAccessNotes()==null&&mAccessNotes==null)||(aRequest.getAccessNotes()!=null&&aRequest.getAccessNotes().equals(mAccessNotes)))&&
				    ((aRequest.getProblemDescription()==null&&mProblemDescription==null)||(aRequest.getProblemDescription()!=null&&aRequest.getProblemDescription().equals(mProblemDescription)))&&
				    ((aRequest.getFullDescription()==null&&mFullDescription==null)||(aRequest.getFullDescription()!=null&&aRequest.getFullDescription().equals(mFullDescription)))&&
				    ((aRequest.getCompletionDate()==null&&mCompletionDate==null)||(aRequest.getCompletionDate()!=null&&mCompletionDate!=null&&aRequest.getCompletionDate().getTimeInMillis()==mCompletionDate.getTimeInMillis()))&&
				    ((aRequest.getVendor()==null&&mVendor==null)||(aRequest.getVendor()!=null&&aRequest.getVendor().equals(mVendor)))&&
				    aRequest.getPhotos()!=null&&
				    aRequest.getPhotos().size()==mPhotos.size()&&
				    aRequest.getPhotos()!=null&&
				    aRequest.getPhotos().size()==mPhotos.size()&&
				    ((aRequest.getOccupantId()==null&&mOccupantId==null)||(aRequest.getOccupantId()!=null&&aRequest.getOccupantId().equals(mOccupantId)))&&
				    ((aRequest.getOccupantName()==null&&mOccupantName==null)||(aRequest.getOccupantName()!=null&&aRequest.getOccupantName().equals(mOccupantName)))&&
				    ((aRequest.getProperty()==null&&mProperty==null)||(aRequest.getProperty()!=null&&aRequest.getProperty().equals(mProperty)))&&
				    ((aRequest.getPropertyId()==null&&mPropertyId==null)||(aRequest.getPropertyId()!=null&&aRequest.getPropertyId().equals(mPropertyId)))&&
				    ((aRequest.getPropertyName()==null&&mPropertyName==null)||(aRequest.getPropertyName()!=null&&aRequest.getPropertyName().equals(mPropertyName)))&&
				    ((aRequest.getUnit()==null&&mUnit==null)||(aRequest.getUnit()!=null&&aRequest.getUnit().equals(mUnit)))&&
				    ((aRequest.getUnitId()==null&&mUnitId==null)||(aRequest.getUnitId()!=null&&aRequest.getUnitId().equals(mUnitId)))&&
				    ((aRequest.getUnitName()==null&&mUnitName==null)||(aRequest.getUnitName()!=null&&aRequest.getUnitName().equals(mUnitName)))&&
				    ((aRequest.getSignerName()==null&&mSignerName==null)||(aRequest.getSignerName()!=null&&aRequest.getSignerName().equals(mSignerName)))&&
				    ((aRequest.getSignDate()==null&&mSignDate==null)||(aRequest.getSignDate()!=null&&aRequest.getSignDate().equals(mSignDate)))&&
				    ((aRequest.getCallerName()==null&&mCallerName==null)||(aRequest.getCallerName()!=null&&aRequest.getCallerName().equals(mCallerName)))&&
				    ((aRequest.getRecommendations()==null&&mRecommendations==null)||(aRequest.getRecommendations()!=null&&aRequest.getRecommendations().equals(mRecommendations)))&&
				    ((aRequest.getSuggestedPriority()==null&&mSuggestedPriority==null)||(aRequest.getSuggestedPriority()!=null&&aRequest.getSuggestedPriority().equals(mSuggestedPriority)))&&
				    ((aRequest.getSuggestedCategory()==null&&mSuggestedCategory==null)||(aRequest.getSuggestedCategory()!=null&&aRequest.getSuggestedCategory().equals(mSuggestedCategory)))&&
				    aRequest.getProperties()!=null&&
				    aRequest.getProperties().size()==mProperties.size())
				{
					isEqual=true;
				}
				else
				{
					isEqual=false;
				}
			}
			else
			{
				isEqual=false;
			}
		}
		return isEqual;
	}
	@Override
	public int hashCode() {
		// Built from two fields that equals also checks, so equal requests share a hash; for
		// example, reverse order 2 with a null code gives 31*2+0 = 62.
		return 31*mReverseOrder+(mCode==null?0:mCode.hashCode());
	}
}
