/*
 * Keeps inspection details in a local SQLite table grouped by a parent id, mapping rows to and
 * from InspectionDetail. A caller constructs it, calls open to put a writable database in
 * mDatabase, then uses insertDetails, getDetails and deleteDetails, and ends with close.
 * insertDetails replaces a parent's rows by deleting them and inserting the new list in one
 * transaction. The static onCreate and onUpgrade hooks build the schema, and an upgrade drops and
 * recreates the table.
 */
package com.evremex.systems.rentcafe.resident.thompson.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteDatabase;

import com.evremex.systems.rentcafe.resident.thompson.classes.InspectionDetail;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.util.ArrayList;

public class InspectionDetailTable {
    private static final String TABLE_NAME = "inspectionDetail";

    /**
     * Row key local to this table; getDetails never reads it back, so a detail is identified by
     * detailId instead.
     */
    private static final String COLUMN_INSPECTION_DETAIL_HMY = "hmy";
    private static final String COLUMN_INSPECTION_DETAIL_ID = "detailId";
    private static final String COLUMN_INSPECTION_DETAIL_TITLE = "detailTitle";
    private static final String COLUMN_INSPECTION_DETAIL_DESCRIPTION = "detailDescription";
    /**
     * Filter column for getDetails and deleteDetails; insertDetails fills it from each detail's
     * getParentId.
     */
    private static final String COLUMN_INSPECTION_DETAIL_HEADER_ID = "headerId";
    private static final String COLUMN_INSPECTION_DETAIL_IS_REQUIRED = "isRequired";
    private static final String COLUMN_INSPECTION_DETAIL_NOTE = "note";
    private static final String COLUMN_INSPECTION_DETAIL_ORDER = "detailOrder";
    /**
     * Holds the enum constant name; getDetails parses it back with valueOf, so renaming a constant
     * makes older rows fail to load.
     */
    private static final String COLUMN_INSPECTION_DETAIL_TYPE = "type";
    private static final String COLUMN_INSPECTION_DETAIL_VALUE = "value";
    private static final String COLUMN_INSPECTION_DETAIL_HAS_NA = "hasNA";

    private final RentCafeResidentDbHelper mDatabaseHelper;
    private SQLiteDatabase mDatabase;

    /**
     * Database creation SQL statement
     */
    static void onCreate(SQLiteDatabase database) {
        database.execSQL("create table if not exists " + TABLE_NAME
                + " ("
                + COLUMN_INSPECTION_DETAIL_HMY + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_INSPECTION_DETAIL_ID + " INTEGER, "
                + COLUMN_INSPECTION_DETAIL_TITLE + " TEXT, "
                + COLUMN_INSPECTION_DETAIL_DESCRIPTION + " TEXT, "
                + COLUMN_INSPECTION_DETAIL_HEADER_ID + " INTEGER, "
                + COLUMN_INSPECTION_DETAIL_IS_REQUIRED + " INTEGER DEFAULT 0, "
                + COLUMN_INSPECTION_DETAIL_NOTE + " TEXT, "
                + COLUMN_INSPECTION_DETAIL_ORDER + " INTEGER, "
                + COLUMN_INSPECTION_DETAIL_TYPE + " TEXT, "
                + COLUMN_INSPECTION_DETAIL_VALUE + " TEXT, "
                + COLUMN_INSPECTION_DETAIL_HAS_NA + " INTEGER DEFAULT 0"
                + ") ");
    }

    static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Every stored detail is lost here; the table is empty after an upgrade until details are
        // inserted again.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }

    static void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    public InspectionDetailTable(Context context)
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
     * inserts all details into the details table, first deletes the existing details of the parent
     * @param parentId long value, parent id (header/form)
     * @param details array of details
     */
    public void insertDetails(long parentId, ArrayList<InspectionDetail> details) {

        // The delete commits before the transaction begins and logs rather than throws its errors,
        // so the inserts run even if it failed.
        deleteDetails(parentId);

        // insert returns -1 on an SQL error instead of throwing, so a bad row is skipped; any
        // other exception escapes the try, rolls back every insert of this call and reaches the
        // caller.
        mDatabase.beginTransaction();
        try {
            // A null details list throws NullPointerException here, after the old rows were
            // deleted; null entries inside the list are skipped.
            for (InspectionDetail detail : details) {
                if (detail != null) {
                    ContentValues values = new ContentValues();
                    values.put(COLUMN_INSPECTION_DETAIL_ID, detail.getDetailId());
                    values.put(COLUMN_INSPECTION_DETAIL_TITLE, detail.getDetailTitle());
                    values.put(COLUMN_INSPECTION_DETAIL_DESCRIPTION, detail.getDetailDescription());
                    // Taken from the detail, not from parentId: a detail whose getParentId differs
                    // from the argument is stored under its own parent and will not show up in
                    // getDetails(parentId).
                    values.put(COLUMN_INSPECTION_DETAIL_HEADER_ID, detail.getParentId());
                    values.put(COLUMN_INSPECTION_DETAIL_IS_REQUIRED, detail.isRequired() ? 1 : 0);
                    values.put(COLUMN_INSPECTION_DETAIL_NOTE, detail.getNote());
                    values.put(COLUMN_INSPECTION_DETAIL_ORDER, detail.getOrder());
                    values.put(COLUMN_INSPECTION_DETAIL_TYPE, detail.getType().name());
                    values.put(COLUMN_INSPECTION_DETAIL_VALUE, detail.getValue());
                    values.put(COLUMN_INSPECTION_DETAIL_HAS_NA, detail.hasNA() ? 1 : 0);

                    mDatabase.insert(TABLE_NAME, null, values);
                }
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * gets all details from the table, filters down by parent id
     * @param parentId long value, parent id (header or form)
     * @return array of details
     */
    public ArrayList<InspectionDetail> getDetails(long parentId) {
        ArrayList<InspectionDetail> details = new ArrayList<>();

        Cursor cursor = null;
        try
        {
            // The long is concatenated into the where clause, e.g. parentId 42 gives headerId =
            // 42.
            String query = COLUMN_INSPECTION_DETAIL_HEADER_ID + " = " + parentId;
            // A null column list selects every column, and with no orderBy the rows are not sorted
            // by detailOrder; callers needing order must sort on getOrder.
            cursor = mDatabase.query(TABLE_NAME, null, query, null, null, null, null);
            if (cursor == null) {
                throw new SQLiteAbortException();
            }
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    InspectionDetail detail = new InspectionDetail();
                    detail.setDetailId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_DETAIL_ID)));
                    detail.setDetailTitle(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_DETAIL_TITLE)));
                    detail.setDetailDescription(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_DETAIL_DESCRIPTION)));
                    detail.setParentId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_DETAIL_HEADER_ID)));
                    detail.setRequired(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_DETAIL_IS_REQUIRED)) != 0);
                    detail.setNote(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_DETAIL_NOTE)));
                    detail.setOrder(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_DETAIL_ORDER)));
                    // valueOf throws on an unknown or null name; the catch below then ends
                    // reading, so the list keeps only the rows built before that one.
                    detail.setType(Common.InspectionInputType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_DETAIL_TYPE))));
                    detail.setValue(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_DETAIL_VALUE)));
                    detail.setHasNA(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_DETAIL_HAS_NA)) != 0);

                    details.add(detail);

                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            // Errors are logged, not thrown, so the caller always gets a list, possibly partial,
            // never null.
            Common.logException(e);
        } finally {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return details;
    }

    /**
     * delete details of a passed in parent id
     * @param parentId long value, parent id (header/form)
     */
    public void deleteDetails(long parentId) {

        try {
            // A parent with no rows deletes nothing; if open was not called, the
            // NullPointerException is logged here instead of reaching the caller.
            mDatabase.execSQL("delete from " + TABLE_NAME + " where " + COLUMN_INSPECTION_DETAIL_HEADER_ID + " = " + parentId);
        } catch (Exception e) {
            Common.logException(e);
        }
    }
}
