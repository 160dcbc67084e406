package com.evremex.systems.rentcafe.resident.thompson.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evremex.systems.rentcafe.resident.thompson.views.PropertyBulletinBoardFragment;

/**
 * Broadcast receiver for use with Bulletin Board category change, used
 * to notify the Bulletin Board fragment that the category has been changed via a new Intent
 */

public class BulletinBoardBroadcastReceiver extends BroadcastReceiver
{
    public static final String INTENT_FILTER = "bulletin_board_broadcast";
    public static final String BUNDLE_KEY_CATEGORY = "bundle_key_bulletin_board_category";

    private final PropertyBulletinBoardFragment mFragment;


    public BulletinBoardBroadcastReceiver(PropertyBulletinBoardFragment fragment)
    {
        this.mFragment = fragment;
    }


    /**
     * onReceive does the main work, retrieving the category supplied within the Intent extras
     * and passing it to the fragment.
     *
     * @param context The application context
     * @param intent The received intent
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The category defaults to an empty string, so the fragment is still notified when the
        // extra is missing or cannot be read as a string.
        String category = "";

        if (intent.getExtras() != null && intent.getExtras().containsKey(BUNDLE_KEY_CATEGORY))
        {
            try
            {
                category = intent.getExtras().getString(BUNDLE_KEY_CATEGORY);
            }

            catch (Exception e)
            {
                category = "";
            }
        }

        // A receiver built with a null fragment consumes the broadcast without effect.
        if (mFragment != null)
            mFragment.onCategoryUpdated(category);
     }
}
