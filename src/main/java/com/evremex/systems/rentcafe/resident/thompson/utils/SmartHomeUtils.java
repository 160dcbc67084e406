/*
 * Keeps a per-resident set of favorited amenity space ids in the app's private SharedPreferences,
 * under a key built from a prefix string resource plus the resident's id. The read method finds
 * the current resident and returns a copy of the stored set. The add and remove methods start from
 * that copy, change one id and write the whole set back, so each write replaces the resident's
 * previous set.
 */
package com.evremex.systems.rentcafe.resident.thompson.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;

import java.util.HashSet;
import java.util.Set;

public class SmartHomeUtils {

    /**
     * Returns the set of favorited amenity spaces for the current resident.
     */
    public static Set<String> getFavoritedAmenitySpaces (Activity context) {
        // Starts empty so that every early exit and the exception path return an empty, modifiable
        // set rather than null.
        HashSet<String> listToReturn = new HashSet<String>();

        if (context == null) {
            return listToReturn;
        }

        try {
            ResidentProfile residentProfile = Common.getResidentProfile(context);

            // A missing, blank or non-positive id means there is no signed-in resident. A
            // non-numeric id makes parseLong throw, and the catch below turns that into an empty
            // result.
            if (residentProfile == null || residentProfile.getPmUserExResXRefId() == null || residentProfile.getPmUserExResXRefId().length() == 0 || Long.parseLong(residentProfile.getPmUserExResXRefId()) <= 0) {
                // There is no user
                return listToReturn;
            }

            // The key is the prefix text followed by the id, so id "42" gives the prefix plus "42"
            // and each resident on the device keeps separate favorites.
            String favoritesKey = context.getString(R.string.pref_key_iot_favorites) + residentProfile.getPmUserExResXRefId();
            SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE);
            Set<String> existingSet = prefs.getStringSet(favoritesKey, new HashSet<String>());

            if (existingSet != null && existingSet.size() > 0) {
                // We have favorites
                listToReturn = new HashSet<String>(existingSet);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return listToReturn;
    }


    /**
     * Returns true if the specified Amenity Space Id is in the list of Favorites.
     * Note: This may return true if the amenity space does not still exist.
     */
    public static boolean isAmenitySpaceFavorited(Activity context, String amenitySpaceId) {
        if (context == null || amenitySpaceId == null || amenitySpaceId.length() == 0) {
            return false;
        }

        Set<String> favoritesList = getFavoritedAmenitySpaces(context);
        if (favoritesList != null && favoritesList.size() != 0) {
            return favoritesList.contains(amenitySpaceId);
        }

        return false;
    }


    /**
     * Adds an item to the list of Favorites for Smart Home.
     */
    public static void addAmenitySpaceToFavorite(Activity context, String amenitySpaceId) {
        if (context == null || amenitySpaceId == null || amenitySpaceId.length() == 0) {
            return;
        }

        // Works on a copy and then writes it back with putStringSet; commit writes synchronously
        // before returning.
        Set<String> favorites = new HashSet<String>(getFavoritedAmenitySpaces(context));

        if (favorites.size() == 0) {
            favorites = new HashSet<String>();
        }

        favorites.add(amenitySpaceId);

        // Reads the profile again to rebuild the same per-resident key the read method uses.
        ResidentProfile residentProfile = Common.getResidentProfile(context);
        String key = context.getString(R.string.pref_key_iot_favorites) + residentProfile.getPmUserExResXRefId();
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putStringSet(key, favorites);
        edit.commit();
    }


    /**
     * Removes an item from the list of Favorites for Smart Home.
     */
    public static void removeAmenitySpaceFromFavorite(Activity context, String amenitySpaceId) {
        if (context == null || amenitySpaceId == null || amenitySpaceId.length() == 0) {
            return;
        }

        Set<String> favorites = new HashSet<String>(getFavoritedAmenitySpaces(context));

        // Nothing is stored, so there is nothing to remove and no write happens.
        if (favorites.size() == 0) {
            return;
        }

        // Removing an id that is absent leaves the set unchanged, but the set is still written
        // back.
        favorites.remove(amenitySpaceId);

        ResidentProfile residentProfile = Common.getResidentProfile(context);
        String key = context.getString(R.string.pref_key_iot_favorites) + residentProfile.getPmUserExResXRefId();
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putStringSet(key, favorites);
        edit.commit();
    }
}
