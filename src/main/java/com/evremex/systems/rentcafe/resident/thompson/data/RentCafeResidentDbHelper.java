/*
 * Opens the single "RentCafeResident" database at version 4. It forwards each SQLiteOpenHelper
 * lifecycle callback to every table's static hook, in one fixed order. On a fresh file,
 * SQLiteOpenHelper calls onCreate. When the stored version is lower than 4 it calls onUpgrade, and
 * when it is higher it calls onDowngrade. Each table decides for itself what a version change
 * means.
 */
package com.evremex.systems.rentcafe.resident.thompson.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class RentCafeResidentDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "RentCafeResident";
    /**
     * Raising this runs onUpgrade for every table. For example, going from 4 to 5 would wipe
     * InspectionTable's rows, while UserPreferenceTable would add its column only when the old
     * version is below 3.
     */
    private static final int DATABASE_VERSION = 4;

    @Override
    public void onCreate(SQLiteDatabase db) {

        ProfilePhotoTable.onCreate(db);
        UserPreferenceTable.onCreate(db);
        AppInfoTable.onCreate(db);
        InspectionTable.onCreate(db);
        InspectionHeaderTable.onCreate(db);
        InspectionDetailTable.onCreate(db);
        InspectionPhotoTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        ProfilePhotoTable.onUpgrade(db, oldVersion, newVersion);
        UserPreferenceTable.onUpgrade(db, oldVersion, newVersion);
        AppInfoTable.onUpgrade(db, oldVersion, newVersion);
        InspectionTable.onUpgrade(db, oldVersion, newVersion);
        InspectionHeaderTable.onUpgrade(db, oldVersion, newVersion);
        InspectionDetailTable.onUpgrade(db, oldVersion, newVersion);
        InspectionPhotoTable.onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        ProfilePhotoTable.onDowngrade(db, oldVersion, newVersion);
        UserPreferenceTable.onDowngrade(db, oldVersion, newVersion);
        AppInfoTable.onDowngrade(db, oldVersion, newVersion);
        InspectionTable.onDowngrade(db, oldVersion, newVersion);
        InspectionHeaderTable.onDowngrade(db, oldVersion, newVersion);
        InspectionDetailTable.onDowngrade(db, oldVersion, newVersion);
        InspectionPhotoTable.onDowngrade(db, oldVersion, newVersion);
    }

    /**
     * Every table class builds its own instance. All of them share the same file name and version,
     * so they open the same database.
     */
    RentCafeResidentDbHelper(Context context) {

        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
}
