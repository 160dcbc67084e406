/*
 * Base for drop-down entries that keep a selection flag and a title, while each subclass supplies
 * the subtitle and the status image resource.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import android.app.Activity;
import android.content.Context;

/**
 * The IconActionDropDownItem abstract base class.
 */
public abstract class IconActionDropDownItem {
	private boolean mIsSelected;
	private String mTitle;
	
	public IconActionDropDownItem() {
		mIsSelected = false;
		mTitle = "";
	}
	
	public void setSelected(boolean selected) {
		mIsSelected = selected;
	}
	
	public boolean isSelected() {
		return mIsSelected;
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	
	/**
	 * Ignores the context and returns the title given to setTitle, which is "" until set;
	 * subclasses may override it.
	 */
	public String getActionViewTitle(Context context) {
		return mTitle;
	}
	
	public abstract String getActionViewSubtitle(Activity activity);
	
	public abstract int getActionViewStatusImageResource();
}
