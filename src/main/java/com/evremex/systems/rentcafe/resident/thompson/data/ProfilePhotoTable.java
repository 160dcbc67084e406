/*
 * Stores one photo-data string per email in the "profilePhoto" table. updateProfilePhoto first
 * calls getHmy to find the row already held for the email. It then hands that row id to replace,
 * so the existing row is overwritten instead of a second row being added. getProfilePhoto returns
 * the stored string, or "" when no single row matches. open() must be called first.
 */
package com.evremex.systems.rentcafe.resident.thompson.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteDatabase;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

public class ProfilePhotoTable {

    //
    // There is nothing to upgrade or downgrade here
    static void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    private static final String TABLE_NAME = "profilePhoto";

    private static final String COLUMN_PROFILE_PHOTO_HMY = "hmy";
    private static final String COLUMN_PROFILE_PHOTO_EMAIL = "email";
    private static final String COLUMN_PROFILE_PHOTO_DATA = "photoData";

    static void onCreate(SQLiteDatabase database) {

        database.execSQL(
            "create table if not exists " + TABLE_NAME + " (" +
                COLUMN_PROFILE_PHOTO_HMY + " integer primary key autoincrement, " +
                COLUMN_PROFILE_PHOTO_EMAIL + " text, " +
                COLUMN_PROFILE_PHOTO_DATA + " text) ");
    }

    /**
     * Null until open() is called. updateProfilePhoto does not catch exceptions, so a call made
     * before open() throws to the caller.
     */
    private SQLiteDatabase mDatabase;
    private final RentCafeResidentDbHelper mDatabaseHelper;

    public ProfilePhotoTable(Context context) {

        mDatabaseHelper = new RentCafeResidentDbHelper(context);
    }

    public void open() throws SQLException {

        mDatabase = mDatabaseHelper.getWritableDatabase();
    }

    public void close() {

        mDatabaseHelper.close();
    }

    /**
     * Example: for a new email, getHmy returns 0, no id is put, and replace inserts a row with an
     * id from SQLite, say 5. On the next call getHmy returns 5, hmy is set to 5, and replace swaps
     * out row 5 with the new data. Returns true when replace gives a row id of 0 or more. replace
     * returns -1 on failure.
     */
    public boolean updateProfilePhoto(String email, String photoData) {

        int hmy = getHmy(email);
        ContentValues values = new ContentValues();

        if (hmy > 0) {

            values.put(COLUMN_PROFILE_PHOTO_HMY, hmy);
        }

        values.put(COLUMN_PROFILE_PHOTO_EMAIL, email);
        values.put(COLUMN_PROFILE_PHOTO_DATA, photoData);

        long rowId = mDatabase.replace(TABLE_NAME, null, values);

        return (rowId >= 0);
    }

    public String getProfilePhoto(String email) {

        // "" is returned when there is no row, when there are several rows, or when the query
        // fails, so callers cannot tell these cases apart.
        String photoData = "";
        Cursor cursor = null;

        try {
            String whereClause = COLUMN_PROFILE_PHOTO_EMAIL + " = ?";

            cursor = mDatabase.query(TABLE_NAME, null, whereClause, new String[]{email}, null, null, null);

            if (cursor == null) {

                throw new SQLiteAbortException();
            }

            // Requires exactly one match. If the same email had two rows, this would return ""
            // instead of choosing one of them.
            if (cursor.getCount() == 1 && cursor.moveToFirst()) {

                photoData = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PROFILE_PHOTO_DATA));
            }

        } catch (Exception exception) {

            Common.logException(exception);

        } finally {

            if (cursor != null) {

                cursor.close();
            }
        }

        return photoData;
    }

    /**
     * Returns the row id for the email, or 0 when there is no single match or the query fails.
     * Autoincrement ids start at 1, so 0 safely means no row, and updateProfilePhoto then inserts.
     */
    private int getHmy(String email) {

        int hmy = 0;
        Cursor cursor = null;

        try {
            String whereClause = COLUMN_PROFILE_PHOTO_EMAIL + " = ?";

            cursor = mDatabase.query(TABLE_NAME, null, whereClause, new String[]{email}, null, null, null);

            if (cursor == null) {

                throw new SQLiteAbortException();
            }

            if (cursor.getCount() == 1 && cursor.moveToFirst()) {

                hmy = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PROFILE_PHOTO_HMY));
            }

        } catch (Exception exception) {

            Common.logException(exception);

        } finally {

            if (cursor != null) {

                cursor.close();
            }
        }

        return hmy;
    }
}
