/*
 * Represents one announcement for a property: ids, a title and a description, whether opt-out is
 * disabled, a read flag, a type, an event type and an RSVP invite id. Both type fields use enums
 * nested in this class, and each starts at None.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;

public class PropertyAnnouncement implements Serializable
{
	private static final long serialVersionUID = 1L;
	private long mAnnouncementId = 0;
	private long mMessageId = 0;
	private String mTitle = "";
	private String mDescription = "";
	/**
	 * Starts true, unlike the read flag, so a new announcement reports opt-out as disabled until
	 * setIsOptOutDisabled(false) is called.
	 */
	private boolean mIsOptOutDisabled = true;
	private AnnouncementType mAnnouncementType = AnnouncementType.None;
	private AnnouncementEventType mEventType = AnnouncementEventType.None;
	private long mRSVPInviteId = 0;
	
	/**
	 * Starts false and changes only through setBeenRead.
	 */
	private boolean mBeenRead = false;
	
	public PropertyAnnouncement()
	{
		super();
	}
	
	public long getAnnouncementId()
	{
		return mAnnouncementId;
	}
	
	public void setAnnouncementId(long announcementId)
	{
		mAnnouncementId = announcementId;
	}
	
	public long getMessageId()
	{
		return mMessageId;
	}
	
	public void setMessageId(long messageId)
	{
		mMessageId = messageId;
	}
	
	public String getTitle()
	{
		// Trims surrounding whitespace and maps null to "". For example, "  Pool closed " comes
		// back as "Pool closed", whereas getDescription returns its text unchanged.
		return mTitle != null ? mTitle.trim() : "";
	}
	
	public void setTitle(String title)
	{
		mTitle = title;
	}
	
	public String getDescription()
	{
		return mDescription;
	}
	
	public void setDescription(String description)
	{
		mDescription = description;
	}
	
	public boolean isOptOutDisabled()
	{
		return mIsOptOutDisabled;
	}
	
	public void setIsOptOutDisabled(boolean b)
	{
		mIsOptOutDisabled = b;
	}
	
	public void setBeenRead(boolean beenRead)
	{
		mBeenRead = beenRead;
	}
	
	public boolean getBeenRead()
	{
		return mBeenRead;
	}
	
	public AnnouncementType getAnnouncementType()
	{
		return mAnnouncementType;
	}
	
	public void setAnnouncementType(AnnouncementType postType)
	{
		mAnnouncementType = postType;
	}
	
	public AnnouncementEventType getEventType()
	{
		return mEventType;
	}
	
	public void setEventType(AnnouncementEventType eventType)
	{
		mEventType = eventType;
	}
	
	public long getRSVPInviteId()
	{
		return mRSVPInviteId;
	}
	
	public void setRSVPInviteId(long rsvpInviteId)
	{
		mRSVPInviteId = rsvpInviteId;
	}
	
	/**
	 * None is the value a new announcement holds until setAnnouncementType is called.
	 */
	public enum AnnouncementType
	{
		None,
		Adhoc,
		EventBased;
	}
	
	public enum AnnouncementEventType
	{
		/**
		 * None is the event type a new announcement holds until setEventType is called.
		 */
		None,
		PendingRenewalOffer,
		AutopaySetupAfterRenewal,
		PendingAddendum,
		RegenerateRenewalLease,
		RSVP,
		NYLeaseRenewal,
		RefundPaymentSetup,
		UtilityBillDeliveryOptionChanged,
		PaymentAccountSubmission,
		Inspection,
		WoRating,
		PropertyReview,
		ResidentAdvocacy
	}
}
