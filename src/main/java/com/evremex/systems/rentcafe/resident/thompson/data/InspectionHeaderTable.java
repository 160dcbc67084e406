/*
 * Keeps inspection headers in a local SQLite table grouped by form id, mapping rows to and from
 * InspectionHeader. After open stores a writable database in mDatabase, insertHeaders replaces a
 * form's headers by deleting them and inserting the new list in one transaction, getHeaders
 * rebuilds the objects for one form, and deleteHeaders removes them. The static onCreate and
 * onUpgrade hooks build the schema; an upgrade drops and recreates the table.
 */
package com.evremex.systems.rentcafe.resident.thompson.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteDatabase;

import com.evremex.systems.rentcafe.resident.thompson.classes.InspectionHeader;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.util.ArrayList;

public class InspectionHeaderTable {
    private static final String TABLE_NAME = "inspectionHeader";

    private static final String COLUMN_INSPECTION_HEADER_HMY = "hmy";
    /**
     * Header id carried by InspectionHeader, separate from the local hmy key, which getHeaders
     * never reads.
     */
    private static final String COLUMN_INSPECTION_HEADER_ID = "headerId";
    private static final String COLUMN_INSPECTION_HEADER_TITLE = "headerTitle";
    private static final String COLUMN_INSPECTION_HEADER_DESCRIPTION = "headerDescription";
    /**
     * Filter column for getHeaders and deleteHeaders; insertHeaders fills it from each header's
     * getFormId.
     */
    private static final String COLUMN_INSPECTION_HEADER_FORM_ID = "formId";
    private static final String COLUMN_INSPECTION_HEADER_ORDER = "headerOrder";

    private final RentCafeResidentDbHelper mDatabaseHelper;
    private SQLiteDatabase mDatabase;

    /**
     * Database creation SQL statement
     */
    static void onCreate(SQLiteDatabase database) {
        database.execSQL("create table if not exists " + TABLE_NAME
                + " ("
                + COLUMN_INSPECTION_HEADER_HMY + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_INSPECTION_HEADER_ID + " INTEGER, "
                + COLUMN_INSPECTION_HEADER_TITLE + " TEXT, "
                + COLUMN_INSPECTION_HEADER_DESCRIPTION + " TEXT, "
                + COLUMN_INSPECTION_HEADER_FORM_ID + " INTEGER, "
                + COLUMN_INSPECTION_HEADER_ORDER + " INTEGER"
                + ")");
    }

    static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // An upgrade discards every stored header; the table stays empty until headers are
        // inserted again.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }

    static void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    public InspectionHeaderTable(Context context)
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
     * inserts all headers into the table, deletes all headers first by form id
     * @param id long value, form id
     * @param headers array of headers
     */
    public void insertHeaders(long id, ArrayList<InspectionHeader> headers) {

        // The delete commits on its own and logs instead of throwing, so the insert loop runs even
        // if it failed.
        deleteHeaders(id);

        mDatabase.beginTransaction();
        try {
            // A null headers list throws here after the delete has run; null entries are skipped.
            for (InspectionHeader header : headers) {
                if (header != null) {
                    ContentValues values = new ContentValues();
                    values.put(COLUMN_INSPECTION_HEADER_ID, header.getHeaderId());
                    values.put(COLUMN_INSPECTION_HEADER_TITLE, header.getHeaderTitle());
                    values.put(COLUMN_INSPECTION_HEADER_DESCRIPTION, header.getHeaderDescription());
                    // Comes from the header, not from id: only headers whose getFormId equals id
                    // are returned by a later getHeaders(id).
                    values.put(COLUMN_INSPECTION_HEADER_FORM_ID, header.getFormId());
                    values.put(COLUMN_INSPECTION_HEADER_ORDER, header.getOrder());

                    // insert returns -1 on an SQL error rather than throwing, so that header is
                    // skipped while the rest still commit.
                    mDatabase.insert(TABLE_NAME, null, values);
                }
            }

            mDatabase.setTransactionSuccessful();
        } finally {
            // Commits when setTransactionSuccessful ran; any exception thrown in the loop rolls
            // back every insert of this call and propagates.
            mDatabase.endTransaction();
        }
    }

    /**
     * get all headers from the table, filtered by form id
     * @param id long value, form id
     * @return array of headers
     */
    public ArrayList<InspectionHeader> getHeaders(long id) {
        ArrayList<InspectionHeader> headers = new ArrayList<>();

        Cursor cursor = null;
        try
        {
            // The long id is concatenated into the where clause, e.g. 7 gives formId = 7.
            String query = COLUMN_INSPECTION_HEADER_FORM_ID + " = " + id;
            // No orderBy, so headers come back unsorted by headerOrder; sort on getOrder where
            // order matters.
            cursor = mDatabase.query(TABLE_NAME, null, query, null, null, null, null);
            if (cursor == null) {
                throw new SQLiteAbortException();
            }
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    InspectionHeader header = new InspectionHeader();
                    header.setHeaderId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_HEADER_ID)));
                    header.setHeaderTitle(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_HEADER_TITLE)));
                    header.setHeaderDescription(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_HEADER_DESCRIPTION)));
                    header.setFormId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_HEADER_FORM_ID)));
                    header.setOrder(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_HEADER_ORDER)));

                    headers.add(header);

                    // Advancing is what lets isAfterLast end the loop.
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            // Errors are logged, not thrown; the list is never null and holds the headers read
            // before the failure.
            Common.logException(e);
        } finally {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return headers;
    }

    /**
     * deletes all headers from a form
     * @param id long value, form id
     */
    public void deleteHeaders(long id) {

        try {
            // No matching rows deletes nothing; with mDatabase still null before open, the
            // NullPointerException is logged here.
            mDatabase.execSQL("delete from " + TABLE_NAME + " where " + COLUMN_INSPECTION_HEADER_FORM_ID + " = " + id);
        } catch (Exception e) {
            Common.logException(e);
        }
    }
}
