package com.evremex.systems.rentcafe.resident.thompson.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteDatabase;

import com.evremex.systems.rentcafe.resident.thompson.classes.Photo;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.util.ArrayList;

/**
 * Encoded photo strings, each stored as one row keyed by detail id.
 */
public class InspectionPhotoTable {
    private static final String TABLE_NAME = "inspectionPhoto";

    private static final String COLUMN_INSPECTION_PHOTO_HMY = "hmy";
    private static final String COLUMN_INSPECTION_PHOTO_DETAIL_ID = "detailId";
    private static final String COLUMN_INSPECTION_PHOTO_DATA = "photo";

    private final RentCafeResidentDbHelper mDatabaseHelper;
    private SQLiteDatabase mDatabase;

    /**
     * Database creation SQL statement
     */
    static void onCreate(SQLiteDatabase database) {
        database.execSQL("create table if not exists " + TABLE_NAME
                + " ("
                + COLUMN_INSPECTION_PHOTO_HMY + " integer primary key autoincrement, "
                + COLUMN_INSPECTION_PHOTO_DETAIL_ID + " integer, "
                + COLUMN_INSPECTION_PHOTO_DATA + " text"
                + ") ");
    }

    static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Upgrading discards every stored photo.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }

    static void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    public InspectionPhotoTable(Context context)
    {
        mDatabaseHelper = new RentCafeResidentDbHelper(context);
    }

    public void open() throws SQLException
    {
        mDatabase = mDatabaseHelper.getWritableDatabase();
    }

    public void close()
    {
        mDatabaseHelper.close();
    }

    /**
     * inserts the photos for a passed in id into the table, deletes old photos first
     * @param id long value, detail id
     * @param photos array of photos where the strings are encoded
     */
    public void insertPhotos(long id, ArrayList<Photo> photos) {

        // The delete runs before and outside the transaction, so a failed insert loses the old
        // photos.
        deletePhotos(id);

        mDatabase.beginTransaction();
        try {
            for(Photo photo : photos) {
                // Null photos and null or empty encoded strings are skipped, so the list read back
                // can be shorter than the one passed in.
                if(photo != null && photo.getEncodedPhotoString() != null && photo.getEncodedPhotoString().length() > 0) {
                    ContentValues values = new ContentValues();
                    // The row takes the detail id passed in, not any id held by the photo itself.
                    values.put(COLUMN_INSPECTION_PHOTO_DETAIL_ID, id);
                    values.put(COLUMN_INSPECTION_PHOTO_DATA, photo.getEncodedPhotoString());

                    mDatabase.insert(TABLE_NAME, null, values);
                }
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * get all photos from the table, filtered by detail id
     * @param id long value, detail id
     * @return array of photos with their encoded strings
     */
    public ArrayList<Photo> getPhotos(long id) {
        ArrayList<Photo> photos = new ArrayList<>();

        Cursor cursor = null;
        try
        {
            String query = COLUMN_INSPECTION_PHOTO_DETAIL_ID + " = " + id;
            cursor = mDatabase.query(TABLE_NAME, null, query, null, null, null, null);
            if (cursor == null) {
                throw new SQLiteAbortException();
            }
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Photo photo = new Photo();
                    // Only the encoded string is restored; a kept photo is not uploaded yet, so it is new.
                    photo.setIsNew(true);
                    photo.setEncodedPhotoString(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_PHOTO_DATA)));

                    photos.add(photo);

                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Common.logException(e);
        } finally {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return photos;
    }

    /**
     * deletes all photos for a passed in detail id
     * @param id long value, detail id
     */
    public void deletePhotos(long id) {

        try {
            // Errors are logged and swallowed, so insertPhotos goes ahead even if this delete
            // failed.
            mDatabase.execSQL("delete from " + TABLE_NAME + " where " + COLUMN_INSPECTION_PHOTO_DETAIL_ID + " = " + id);
        } catch (Exception e) {
            Common.logException(e);
        }
    }
}
