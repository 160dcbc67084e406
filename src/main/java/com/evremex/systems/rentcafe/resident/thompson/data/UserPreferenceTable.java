/*
 * Stores one preference row per pmUserExResXRefId string in the "userPreference" table. Each row
 * holds the preferred payment account id and description, plus a last-shown date kept as "M/d/y"
 * text. updateUserPreference finds any existing row id with getHmy and writes through replace, so
 * a key is overwritten instead of being duplicated. getUserPreference never returns null: it gives
 * an empty UserPreference when no single row matches or the read fails. open() must be called
 * first.
 */
package com.evremex.systems.rentcafe.resident.thompson.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteDatabase;

import com.evremex.systems.rentcafe.resident.thompson.classes.UserPreference;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

public class UserPreferenceTable {

    /**
     * Example: upgrading from 2 to 4 adds the column, while upgrading from 3 to 4 does nothing. A
     * fresh install gets the column from onCreate, because onUpgrade is not called then.
     */
    static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        // the column came with version 3
        if (newVersion > oldVersion && oldVersion < 3) {

            // The literal table and column names must stay equal to TABLE_NAME and to the date
            // column constant. Existing rows get NULL in the new column.
            database.execSQL("ALTER TABLE userPreference ADD COLUMN woRatingLastShownDate text");
        }
    }

    //
    // There is nothing to downgrade here
    static void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    private static final String TABLE_NAME = "userPreference";

    private static final String COLUMN_USER_PREFERENCE_HMY = "hmy";
    /**
     * The key is stored as text and always matched as a bound string argument.
     */
    private static final String COLUMN_USER_PREFERENCE_PM_USER_EX_RES_XREF_ID = "pmUserExResXRefId";
    private static final String COLUMN_USER_PREFERENCE_PAYMENT_ACCOUNT_DESCRIPTION = "paymentAccountDescription";
    private static final String COLUMN_USER_PREFERENCE_PAYMENT_ACCOUNT_HMY = "paymentAccountHmy";
    private static final String COLUMN_USER_PREFERENCE_WO_RATING_LAST_SHOWN_DATE = "woRatingLastShownDate";

    static void onCreate(SQLiteDatabase database) {

        database.execSQL(
            "create table if not exists " + TABLE_NAME + " (" +
                COLUMN_USER_PREFERENCE_HMY + " integer primary key autoincrement, " +
                COLUMN_USER_PREFERENCE_PM_USER_EX_RES_XREF_ID + " text, " +
                COLUMN_USER_PREFERENCE_PAYMENT_ACCOUNT_DESCRIPTION + " text, " +
                COLUMN_USER_PREFERENCE_WO_RATING_LAST_SHOWN_DATE + " text, " +
                COLUMN_USER_PREFERENCE_PAYMENT_ACCOUNT_HMY + " integer) ");
    }

    private SQLiteDatabase mDatabase;
    private final RentCafeResidentDbHelper mDatabaseHelper;

    public UserPreferenceTable(Context context) {

        mDatabaseHelper = new RentCafeResidentDbHelper(context);
    }

    public void open() throws SQLException {

        mDatabase = mDatabaseHelper.getWritableDatabase();
    }

    public void close() {

        mDatabaseHelper.close();
    }

    /**
     * userPreference must not be null, because its getters are called outside any try. Returns
     * true when replace gives a row id of 0 or more.
     */
    public boolean updateUserPreference(String pmUserExResXRefId, UserPreference userPreference) {

        int hmy = getHmy(pmUserExResXRefId);
        ContentValues values = new ContentValues();

        if (hmy > 0) {

            values.put(COLUMN_USER_PREFERENCE_HMY, hmy);
        }

        values.put(COLUMN_USER_PREFERENCE_PM_USER_EX_RES_XREF_ID, pmUserExResXRefId);
        values.put(COLUMN_USER_PREFERENCE_PAYMENT_ACCOUNT_HMY, userPreference.getPreferredPaymentAccountHmy());
        values.put(COLUMN_USER_PREFERENCE_PAYMENT_ACCOUNT_DESCRIPTION, userPreference.getPreferredPaymentAccountDescription());
        // Only month, day and year are kept, so the time of day is lost. getUserPreference parses
        // with the same pattern.
        values.put(COLUMN_USER_PREFERENCE_WO_RATING_LAST_SHOWN_DATE, Formatter.fromCalendarToString(userPreference.getWoRatingLastShownDate(),
            "M/d/y"));

        long rowId = mDatabase.replace(TABLE_NAME, null, values);

        return (rowId >= 0);
    }

    public UserPreference getUserPreference(String pmUserExResXRefId) {

        // Created before the query so that callers get a usable object, holding whatever defaults
        // UserPreference has, even when nothing is stored.
        UserPreference userPreference = new UserPreference();
        Cursor cursor = null;

        try {
            String whereClause = COLUMN_USER_PREFERENCE_PM_USER_EX_RES_XREF_ID + " = ?";
            cursor = mDatabase.query(TABLE_NAME, null, whereClause, new String[]{pmUserExResXRefId}, null, null, null);

            if (cursor == null) {

                throw new SQLiteAbortException();
            }

            // With zero rows or with duplicate rows for the key, the defaults are returned
            // unchanged.
            if (cursor.getCount() == 1 && cursor.moveToFirst()) {

                userPreference.setPreferredPaymentAccountHmy(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_USER_PREFERENCE_PAYMENT_ACCOUNT_HMY)));
                userPreference.setPreferredPaymentAccountDescription(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_USER_PREFERENCE_PAYMENT_ACCOUNT_DESCRIPTION)));
                userPreference.setWoRatingLastShownDate(Formatter.fromStringToCalendar(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_USER_PREFERENCE_WO_RATING_LAST_SHOWN_DATE)),
                    "M/d/y", null));
            }

        } catch (Exception exception) {

            // If a setter or the date parse throws, any fields set before it keep their values, so
            // the result can be partly filled.
            Common.logException(exception);

        } finally {

            if (cursor != null) {

                cursor.close();
            }
        }

        return userPreference;
    }

    /**
     * Returns the row id for the key, or 0 when there is no single match or the query fails.
     * updateUserPreference treats 0 as a signal to insert a new row.
     */
    private int getHmy(String pmUserExResXRefId) {

        int hmy = 0;
        Cursor cursor = null;

        try {
            String whereClause = COLUMN_USER_PREFERENCE_PM_USER_EX_RES_XREF_ID + " = ?";

            cursor = mDatabase.query(TABLE_NAME, null, whereClause, new String[]{pmUserExResXRefId}, null, null, null);

            if (cursor == null) {

                throw new SQLiteAbortException();
            }

            if (cursor.getCount() == 1 && cursor.moveToFirst()) {

                hmy = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_USER_PREFERENCE_HMY));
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
