/*
 * Holds five on/off push-notification subscription flags, each defaulting to true, with a getter
 * and setter per flag. clone builds a fresh instance and copies the flags through the setters, so
 * the copy can be changed without touching the original. equals and hashCode both read exactly the
 * same five flags, so equal settings always hash alike and instances can serve as hash keys.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;

public class PushNotificationSetting implements Serializable {
	/**
	 * All flags start true, so a newly built setting is subscribed to everything until a setter
	 * turns a flag off.
	 */
	private boolean mIsSubscribedToEvents = true;
	private boolean mIsSubscribedToAnnouncements = true;
	private boolean mIsSubscribedToWallPosts = true;
	private boolean mIsSubscribedToConcierge = true;
	private boolean mIsSubscribedToSmartHome = true;
	
	public boolean isSubscribedToEvents() {
		return mIsSubscribedToEvents;
	}
	public void setSubscribedToEvents(boolean subscribedToEvents) {
		mIsSubscribedToEvents = subscribedToEvents;
	}
	public boolean isSubscribedToAnnouncements() {
		return mIsSubscribedToAnnouncements;
	}
	public void setSubscribedToAnnouncements(boolean subscribedToAnnouncements) {
		mIsSubscribedToAnnouncements = subscribedToAnnouncements;
	}
	public boolean isSubscribedToWallPosts() {
		return mIsSubscribedToWallPosts;
	}
	public void setSubscribedToWallPosts(boolean subscribedToWallPosts) {
		mIsSubscribedToWallPosts = subscribedToWallPosts;
	}
	public boolean isSubscribedToConcierge() {
		return mIsSubscribedToConcierge;
	}
	public void setSubscribedToConcierge(boolean subscribedToConcierge) {
		mIsSubscribedToConcierge = subscribedToConcierge;
	}
	public boolean isSubscribedToSmartHome() {
		return mIsSubscribedToSmartHome;
	}
	public void setSubscribedToSmartHome(boolean subscribedToSmartHome) {
		mIsSubscribedToSmartHome = subscribedToSmartHome;
	}
	@Override
	public PushNotificationSetting clone()
	{
		// The new instance starts all-true and each setter below overwrites one flag, so the copy
		// holds no state shared with this object.
		PushNotificationSetting aSetting=new PushNotificationSetting();
		aSetting.setSubscribedToEvents(mIsSubscribedToEvents);
		aSetting.setSubscribedToAnnouncements(mIsSubscribedToAnnouncements);
		aSetting.setSubscribedToWallPosts(mIsSubscribedToWallPosts);
		aSetting.setSubscribedToConcierge(mIsSubscribedToConcierge);
		aSetting.setSubscribedToSmartHome(mIsSubscribedToSmartHome);
		return aSetting;
	}
	/**
	 * Two settings are equal when all five flags match. A null argument fails instanceof, so it
	 * gives false. hashCode is built from the same five flags.
	 */
	@Override
	public boolean equals(Object someObject) {
		// Starts true so that the same-reference case returns without comparing any field.
		boolean isEqual=true;
		if(this!=someObject)
		{
			if(someObject instanceof PushNotificationSetting)
			{
				PushNotificationSetting aPushNotificationSetting=(PushNotificationSetting) someObject;
				if(aPushNotificationSetting.isSubscribedToEvents()!=mIsSubscribedToEvents||
				   aPushNotificationSetting.isSubscribedToAnnouncements()!=mIsSubscribedToAnnouncements||
				   aPushNotificationSetting.isSubscribedToWallPosts()!=mIsSubscribedToWallPosts||
				   aPushNotificationSetting.isSubscribedToConcierge()!=mIsSubscribedToConcierge||
				   aPushNotificationSetting.isSubscribedToSmartHome()!=mIsSubscribedToSmartHome)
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
		// Packs the flags as bits, events highest: all true gives 31, only events true gives 16,
		// and all false gives 0. The result lies in 0 to 31, and two different flag sets never
		// share a value.
		int aHash=(mIsSubscribedToEvents?1:0);
		aHash=aHash*2+(mIsSubscribedToAnnouncements?1:0);
		aHash=aHash*2+(mIsSubscribedToWallPosts?1:0);
		aHash=aHash*2+(mIsSubscribedToConcierge?1:0);
		aHash=aHash*2+(mIsSubscribedToSmartHome?1:0);
		return aHash;
	}
}
