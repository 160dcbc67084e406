package com.evremex.systems.rentcafe.resident.thompson.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteDatabase;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

/**
 * Single-row table of app branding values; every getter reads the first row only.
 */
public class AppInfoTable {
    private static final String TABLE_NAME = "appInfo";

    private static final String COLUMN_APP_INFO_HMY = "hmy";
    private static final String COLUMN_APP_INFO_PRIMARY_COLOR = "primaryColor";
    private static final String COLUMN_APP_INFO_SECONDARY_COLOR = "secondaryColor";
    private static final String COLUMN_APP_INFO_ACCENT_COLOR = "accentColor";
    private static final String COLUMN_APP_INFO_HOME_IMAGE = "homeImage";
    private static final String COLUMN_APP_INFO_LOGIN_IMAGE = "loginImage";
    private static final String COLUMN_APP_INFO_LOGO_IMAGE = "logoImage";
    private static final String COLUMN_APP_INFO_LAST_UPDATED = "lastUpdated";

    private final RentCafeResidentDbHelper mDatabaseHelper;
    private SQLiteDatabase mDatabase;

    /**
     * Database creation SQL statement
     */
    static void onCreate(SQLiteDatabase database) {
        // "if not exists" makes a repeated create call harmless on a database that already holds
        // the table.
        database.execSQL("create table if not exists " + TABLE_NAME
                + " ("
                + COLUMN_APP_INFO_HMY + " integer primary key autoincrement, "
                + COLUMN_APP_INFO_PRIMARY_COLOR + " text, "
                + COLUMN_APP_INFO_SECONDARY_COLOR + " text, "
                + COLUMN_APP_INFO_ACCENT_COLOR + " text, "
                + COLUMN_APP_INFO_LOGIN_IMAGE + " text, "
                + COLUMN_APP_INFO_HOME_IMAGE + " text, "
                + COLUMN_APP_INFO_LOGO_IMAGE + " text, "
                + COLUMN_APP_INFO_LAST_UPDATED + " text"
                + ") ");
    }

    /**
     * Left empty, so this table keeps its rows and columns across version changes, unlike the
     * inspection tables.
     */
    static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    static void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    public AppInfoTable(Context context)
    {
        mDatabaseHelper = new RentCafeResidentDbHelper(context);
    }

    public void open() throws SQLException
    {
        // open must be called before any read or write, because mDatabase stays null until then.
        mDatabase = mDatabaseHelper.getWritableDatabase();
    }

    public void close()
    {
        // Closing the helper closes the shared connection, so open must run again before the next
        // use.
        mDatabaseHelper.close();
    }

    public void updateAppInfo(long hmy, String primaryColor, String secondaryColor, String accentColor, String loginImagePath, String logoImagePath, String homeImagePath, String lastUpdated) {

        try {
            ContentValues values = new ContentValues();
            // A negative hmy leaves the key unset, so replace inserts a new autoincrement row
            // instead of overwriting one.
            if (hmy >= 0)
                values.put(COLUMN_APP_INFO_HMY, hmy);
            values.put(COLUMN_APP_INFO_PRIMARY_COLOR, primaryColor);
            values.put(COLUMN_APP_INFO_SECONDARY_COLOR, secondaryColor);
            values.put(COLUMN_APP_INFO_ACCENT_COLOR, accentColor);
            values.put(COLUMN_APP_INFO_HOME_IMAGE, homeImagePath);
            values.put(COLUMN_APP_INFO_LOGIN_IMAGE, loginImagePath);
            values.put(COLUMN_APP_INFO_LOGO_IMAGE, logoImagePath);
            values.put(COLUMN_APP_INFO_LAST_UPDATED, lastUpdated);

            // replace deletes any row with the same hmy and then inserts, so it overwrites that
            // row. Failures are printed and swallowed, and the caller gets no signal.
            mDatabase.replace(TABLE_NAME, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * gets the hmy value of the table item
     * @return long - return long value to get hmy
     */
    public long getHmy() {
        return getIntValue(COLUMN_APP_INFO_HMY);
    }

    /**
     * gets the primary color from the table
     * @return string - return color string to get the primary color
     */
    public String getPrimaryColor() {
        return getStringValue(COLUMN_APP_INFO_PRIMARY_COLOR);
    }

    /**
     * get the secondary color
     * @return string - return color string for the secondary color
     */
    public String getSecondaryColor() {
        return getStringValue(COLUMN_APP_INFO_SECONDARY_COLOR);
    }

    /**
     * get the accent color
     * @return string - return color string for the accent color
     */
    public String getAccentColor() {
        return getStringValue(COLUMN_APP_INFO_ACCENT_COLOR);
    }

    /**
     * get the last updated
     * @return string - return date string for last updated
     */
    public String getLastUpdated() {
        return getStringValue(COLUMN_APP_INFO_LAST_UPDATED);
    }

    /**
     * get the home image path
     * @return string - return image path
     */
    public String getHomeImagePath() {
        return getStringValue(COLUMN_APP_INFO_HOME_IMAGE);
    }

    /**
     * get the login image path
     * @return string - return image path
     */
    public String getLoginImagePath() {
        return getStringValue(COLUMN_APP_INFO_LOGIN_IMAGE);
    }

    /**
     * get the logo image path
     * @return string - return image path
     */
    public String getLogoImagePath() {
        return getStringValue(COLUMN_APP_INFO_LOGO_IMAGE);
    }

    /**
     * Gets the long value of a column from the first row
     * @param columnName string value of column name
     * @return long value, 0 if there is no row
     */
    private long getIntValue(String columnName) {
        long value = 0;

        Cursor cursor = null;
        try
        {
            // An empty selection means no WHERE clause. With several rows, the value comes from
            // whichever row the cursor puts first.
            cursor = mDatabase.query(TABLE_NAME, new String[] { columnName }, "", null, null, null, null);
            if (cursor == null) {
                // A null cursor is turned into an exception so it goes through the same logging
                // path and the method returns 0.
                throw new SQLiteAbortException();
            }
            else if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
            {
                value = cursor.getLong(cursor.getColumnIndexOrThrow(columnName));
            }
        } catch (Exception e) {
            Common.logException(e);
        } finally {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return value;
    }

    /**
     * Gets the string value of a column from the first row
     * @param columnName string value of column name
     * @return string value of field, empty if there is no row
     */
    private String getStringValue(String columnName) {
        // The default is "" rather than null, so a missing row or a failed query comes back as an
        // empty string. A stored SQL NULL still comes back as null.
        String value = "";

        Cursor cursor = null;
        try
        {
            cursor = mDatabase.query(TABLE_NAME, new String[] { columnName }, "", null, null, null, null);

            if (cursor == null) {
                throw new SQLiteAbortException();
            }
            else if (cursor.getCount() < 1) // empty database
            {
                return value;
            }

            if (cursor.moveToFirst()) {
                value = cursor.getString(cursor.getColumnIndexOrThrow(columnName));
            }
        }  catch (Exception e) {
            Common.logException(e);
        } finally {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return value;
    }
}
