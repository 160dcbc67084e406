/*
 * Describes a link inside a piece of text, holding its shown text, its URL and its start and end
 * positions, and offers a field-by-field clone.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;

/**
 * The HTMLLink class.
 */
public class HTMLLink implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String mDisplayText;
	private String mUrl;
	private int mStartIndex;
	private int mEndIndex;
	
	public HTMLLink() {
        mDisplayText = "";
        mUrl = "";
        // Both positions start at -1 so an unset position cannot be mistaken for a real index,
        // since string indices are never negative.
        mStartIndex = -1;
        mEndIndex = -1;
    }

    public String getDisplayText() {
        return mDisplayText;
    }

    public void setDisplayText(String displayText) {
        mDisplayText = displayText;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public int getStartIndex() {
        return mStartIndex;
    }

    public void setStartIndex(int startIndex) {
        mStartIndex = startIndex;
    }

    public int getEndIndex() {
        return mEndIndex;
    }

    public void setEndIndex(int endIndex) {
        mEndIndex = endIndex;
    }
    
    @Override
    @SuppressWarnings("CloneDoesntCallSuperClone")
    public HTMLLink clone() {
    	// Builds the copy through a new instance and the setters instead of Object.clone, so no
    	// Cloneable support is needed; the strings are shared, which is harmless because Java
    	// strings are immutable.
    	final HTMLLink clonedData = new HTMLLink();
    	clonedData.setDisplayText(this.mDisplayText);
    	clonedData.setUrl(this.mUrl);
    	clonedData.setStartIndex(this.mStartIndex);
    	clonedData.setEndIndex(this.mEndIndex);
    	return clonedData;
    }
}
