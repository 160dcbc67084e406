/*
 * Describes one photo by caption, URL, encoded image text, file path and file name, plus a flag
 * that marks it as new. clone, equals and hashCode all use the same six fields, so a copy compares
 * equal to its source and equal photos hash alike.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;
import java.util.Arrays;

public class Photo implements Serializable
{
	/**
	 * Fixed at 1 so serialization uses this value instead of one computed from the class shape.
	 */
	private static final long serialVersionUID = 1L;
	private String mCaption = "";
	private String mPhotoUrl = "";
	private String mEncodedPhotoString = "";
	private String mPhotoFilePath = "";
	private String mPhotoFileName = "";
	private boolean mIsNew = false;
	
	public Photo()
	{
		super();
	}
	
	/**
	 * This getter is private, yet equals can still call it on the other Photo, because Java checks
	 * access per class, not per instance.
	 */
	private String getCaption()
	{
		return mCaption;
	}
	
	public void setCaption(String caption)
	{
		mCaption = caption;
	}
	
	public String getPhotoUrl()
	{
		return mPhotoUrl;
	}
	
	public void setPhotoUrl(String url)
	{
		mPhotoUrl = url;
	}
	
	public String getEncodedPhotoString()
	{
		return mEncodedPhotoString;
	}
	
	public void setEncodedPhotoString(String encodedString)
	{
		mEncodedPhotoString = encodedString;
	}
	
	public String getPhotoFilePath()
	{
		return mPhotoFilePath;
	}
	
	public void setPhotoFilePath(String path)
	{
		mPhotoFilePath = path;
	}
	
	public String getPhotoFileName()
	{
		return mPhotoFileName;
	}
	
	public void setPhotoFileName(String fileName)
	{
		mPhotoFileName = fileName;
	}
	
	public boolean isNew()
	{
		return mIsNew;
	}
	
	public void setIsNew(boolean isNew)
	{
		mIsNew = isNew;
	}
	
	/**
	 * Builds the copy through the constructor and the setters instead of Object.clone. Every field
	 * is a string or a boolean, so the copy shares nothing that can change.
	 */
	public Photo clone()
	{
		Photo p = new Photo();
		p.setCaption(mCaption);
		p.setPhotoUrl(mPhotoUrl);
		p.setEncodedPhotoString(mEncodedPhotoString);
		p.setPhotoFilePath(mPhotoFilePath);
		p.setIsNew(mIsNew);
		p.setPhotoFileName(mPhotoFileName);
		return p;
	}
	
	//	Overridden methods
	
	@Override
	public boolean equals(Object other)
	{
		boolean ret = false;
		if (this == other)
		{
			ret = true;
		}
		else if (other instanceof Photo)
		{
			Photo o = (Photo)other;
			// Each string field matches when both sides are null or both hold equal text. For
			// example, two null captions match, but a null caption and "" do not.
			ret = (o.isNew() == mIsNew && ((o.getCaption() == null && mCaption == null) || (o.getCaption() != null && o.getCaption().equals(mCaption))) && ((o.getPhotoUrl() == null && mPhotoUrl == null) || (o.getPhotoUrl() != null && o.getPhotoUrl().equals(mPhotoUrl))) && ((o.getEncodedPhotoString() == null && mEncodedPhotoString == null) || (o.getEncodedPhotoString() != null && o.getEncodedPhotoString().equals(mEncodedPhotoString))) && ((o.getPhotoFileName() == null && mPhotoFileName == null) || (o.getPhotoFileName() != null && o.getPhotoFileName().equals(mPhotoFileName))) && ((o.getPhotoFilePath() == null && mPhotoFilePath == null) || (o.getPhotoFilePath() != null && o.getPhotoFilePath().equals(mPhotoFilePath))));
		}
		return ret;
	}
	
	@Override
	public int hashCode()
	{
		// Boxes the boolean and hashes the same six fields that equals compares, which keeps the
		// hash consistent with equality. Inside Arrays.hashCode a null field hashes as 0.
		return Arrays.hashCode(new Object[] { mIsNew, mCaption, mPhotoUrl, mEncodedPhotoString, mPhotoFileName, mPhotoFilePath });
	}
}
