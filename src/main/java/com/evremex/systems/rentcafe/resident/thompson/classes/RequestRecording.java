package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;

/**
 * Holds an encoded recording string, along with the IsNew boolean
 * that specifies whether the recording is newly added.
 * 
 */
public class RequestRecording implements Serializable {
	
	
	// --------------------------------------------
	// ########## CLASS VARIABLE SECTION ##########
	// --------------------------------------------
	
	/**
	 * A serialVersionUID (constant) that identifies compatible objects between different versions of a class.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Holds the encoded recording string.
	 */
	private String mEncodedRecordingString = "";
	
	/**
	 * Whether this recording is newly added or not.
	 */
	private boolean mIsNew = false;
	
	
	// ----------------------------------------------
	// ########## END CLASS VARIABLE SECTION ##########
	// ----------------------------------------------
	
	
	/**
	 * Gets private variable mEncodedRecordingString.
	 * 
	 * @return mEncodedRecordingString private variable
	 */
	public String getEncodedRecordingString() {
		// Trimmed on read as well as on write; a value that came back from deserialization is
		// still trimmed here.
		return mEncodedRecordingString.trim();
	} // end getEncodedRecordingString() method
	
	
	/**
	 * Sets private variable mEncodedRecordingString.
	 * 
	 * @param encodedRecordingString sets mEncodedRecordingString private variable
	 */
	public void setEncodedRecordingString(String encodedRecordingString) {
		// A null argument throws a NullPointerException here, so the stored string is never null
		// once set through this method.
		this.mEncodedRecordingString = encodedRecordingString.trim();
	} // end setEncodedRecordingString() method
	
	
	/**
	 * Gets private variable mIsNew.
	 * 
	 * @return mIsNew private variable
	 */
	public boolean isNew() {
		return mIsNew;
	} // end isNew() method
	
	
	/**
	 * Sets private variable mIsNew.
	 * 
	 * @param isNew sets mIsNew private variable
	 */
	public void setIsNew(boolean isNew) {
		this.mIsNew = isNew;
	} // end setIsNew() method
	
	
	/**
	 * Create a new RequestRecording with the current state of this RequestRecording
	 * 
	 * @return RequestRecording with the current state of this RequestRecording
	 */
	@Override
	public RequestRecording clone() {
		RequestRecording cloneRequestRecording = new RequestRecording();
		
		// Passing through the setter trims again, so the clone's string is already trimmed.
		cloneRequestRecording.setEncodedRecordingString(this.mEncodedRecordingString);
		cloneRequestRecording.setIsNew(this.mIsNew);
		
		return cloneRequestRecording;
	}
	
	
	@Override
	public boolean equals(Object object) {
		boolean isEqual = false;
		
		if (this == object) {
			isEqual = true;
		}
		else if (object != null && object instanceof RequestRecording) {
			RequestRecording compareObject = (RequestRecording)object;
			
			// Both the flag and the trimmed string must match; the getter's trim means "abc "
			// stored in another object still compares equal to "abc".
			isEqual = (compareObject.isNew() == this.mIsNew) && ((compareObject.getEncodedRecordingString() == null && this.mEncodedRecordingString == null) || (compareObject.getEncodedRecordingString() != null && compareObject.getEncodedRecordingString().equals(this.mEncodedRecordingString)));
		}
		
		return isEqual;
	}
	
}
