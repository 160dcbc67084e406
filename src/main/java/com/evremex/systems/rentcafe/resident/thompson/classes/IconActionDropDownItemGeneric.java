/*
 * Drop-down entry that shows no subtitle and no status image: the subtitle is "" and the image
 * resource is 0, which Android treats as no resource.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import android.app.Activity;

/***
 * The IconActionDropDownItemGeneric class.
 */
public class IconActionDropDownItemGeneric extends IconActionDropDownItem {
	public IconActionDropDownItemGeneric() {
		super();
	}
	
	@Override
	public String getActionViewSubtitle(Activity activity) {
		return "";
	}

	@Override
	public int getActionViewStatusImageResource() {
		return 0;
	}
}
