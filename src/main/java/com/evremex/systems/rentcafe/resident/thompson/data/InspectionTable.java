/*
 * Caches one inspection form per numeric pmUserExResXRef key in the "inspection" SQLite table.
 * insertForm clears the key's rows with deleteForms and then writes one row from an
 * InspectionForm. getForm rebuilds an InspectionForm from the first matching row. The type is
 * stored as its enum name and the submitted date as text, and both use the same pattern on write
 * and read. open() must run before the other instance methods, because mDatabase is assigned only
 * there. A schema upgrade drops the table and rebuilds it empty.
 */
package com.evremex.systems.rentcafe.resident.thompson.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteDatabase;

import com.evremex.systems.rentcafe.resident.thompson.classes.InspectionForm;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.util.Locale;

public class InspectionTable {

    /**
     * The same name is used by the DROP in onUpgrade and by every query, so all of them must
     * change together.
     */
    private static final String TABLE_NAME = "inspection";
    private static final String COLUMN_INSPECTION_HMY = "hmy";
    private static final String COLUMN_INSPECTION_FORM_ID = "formId";
    private static final String COLUMN_INSPECTION_FORM_TITLE = "formTitle";
    private static final String COLUMN_INSPECTION_FORM_DESCRIPTION = "formDescription";
    private static final String COLUMN_INSPECTION_FORM_TYPE = "formType";
    private static final String COLUMN_INSPECTION_FORM_DATE_SUBMITTED = "dateSubmitted";
    private static final String COLUMN_INSPECTION_FORM_IS_HISTORICAL = "isHistorical";
    private static final String COLUMN_INSPECTION_FORM_OBJECT_TYPE = "objectType";
    private static final String COLUMN_INSPECTION_FORM_OBJECT_POINTER = "objectPointer";
    private static final String COLUMN_INSPECTION_FORM_PMUSEREXRESXREF = "pmUserExResXRef";
    private static final String COLUMN_INSPECTION_FORM_IN_PROGRESS_ID = "inProgressId";

    /**
     * Left empty, so a version decrease keeps the table and its rows as they are.
     */
    static void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        //
        // The table is dropped and created again on every upgrade
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // Without this call the table would be missing after the drop, and every later query would
        // fail into its method's catch block. Stored forms are lost, so they have to be written
        // again after an upgrade.
        onCreate(database);
    }

    /**
     * "if not exists" makes a repeat call harmless, whether it comes from the helper's first-time
     * onCreate or after the drop in onUpgrade.
     */
    static void onCreate(SQLiteDatabase database) {

        database.execSQL(
            "create table if not exists " + TABLE_NAME + " (" +
                COLUMN_INSPECTION_HMY + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_INSPECTION_FORM_ID + " INTEGER, " +
                COLUMN_INSPECTION_FORM_TITLE + " TEXT, " +
                COLUMN_INSPECTION_FORM_DESCRIPTION + " TEXT, " +
                COLUMN_INSPECTION_FORM_TYPE + " TEXT, " +
                COLUMN_INSPECTION_FORM_DATE_SUBMITTED + " TEXT, " +
                COLUMN_INSPECTION_FORM_IS_HISTORICAL + " INTEGER DEFAULT 0, " +
                COLUMN_INSPECTION_FORM_OBJECT_TYPE + " INTEGER, " +
                COLUMN_INSPECTION_FORM_OBJECT_POINTER + " INTEGER, " +
                COLUMN_INSPECTION_FORM_PMUSEREXRESXREF + " INTEGER, " +
                COLUMN_INSPECTION_FORM_IN_PROGRESS_ID + " INTEGER) ");
    }

    /**
     * Null until open() runs. Each method here catches Exception, so a call made before open()
     * fails with a NullPointerException that is logged, and the call has no other effect.
     */
    private SQLiteDatabase mDatabase;
    /**
     * Each table object builds its own helper, and every helper opens the same database file.
     */
    private final RentCafeResidentDbHelper mDatabaseHelper;

    public InspectionTable(Context context) {

        mDatabaseHelper = new RentCafeResidentDbHelper(context);
    }

    public void open() throws SQLException {

        // The first getWritableDatabase call can create or upgrade the file, which runs the
        // helper's onCreate or onUpgrade before this returns.
        mDatabase = mDatabaseHelper.getWritableDatabase();
    }

    public void close() {

        // The helper's database is closed but mDatabase still refers to it, so open() must be
        // called again before further use.
        mDatabaseHelper.close();
    }

    public void insertForm(long pmUserExResXRef, InspectionForm inspectionForm) {

        // The delete runs even when inspectionForm is null, so insertForm(key, null) simply clears
        // the stored form for that key.
        deleteForms(pmUserExResXRef);

        if (inspectionForm != null) {

            try {
                ContentValues values = new ContentValues();

                values.put(COLUMN_INSPECTION_FORM_ID, inspectionForm.getFormId());
                values.put(COLUMN_INSPECTION_FORM_TITLE, inspectionForm.getFormTitle());
                values.put(COLUMN_INSPECTION_FORM_DESCRIPTION, inspectionForm.getFormDescription());
                // The enum name is stored so that getForm can turn it back with valueOf. Renaming
                // a constant would make getForm return null for rows saved under the old name.
                values.put(COLUMN_INSPECTION_FORM_TYPE, inspectionForm.getType().name());
                // The pattern includes a zone offset and has to match the one getForm parses with.
                // A stored date that does not match its pattern cannot be read back.
                values.put(COLUMN_INSPECTION_FORM_DATE_SUBMITTED, Formatter.fromCalendarToString(inspectionForm.getDateSubmitted(),
                    "yyyy-MM-dd'T'HH:mm:ssZ", Locale.US));
                values.put(COLUMN_INSPECTION_FORM_IS_HISTORICAL, inspectionForm.isHistorical() ? 1 : 0);
                values.put(COLUMN_INSPECTION_FORM_OBJECT_TYPE, inspectionForm.getObjectType());
                values.put(COLUMN_INSPECTION_FORM_OBJECT_POINTER, inspectionForm.getObjectPointer());
                values.put(COLUMN_INSPECTION_FORM_PMUSEREXRESXREF, pmUserExResXRef);
                values.put(COLUMN_INSPECTION_FORM_IN_PROGRESS_ID, inspectionForm.getInProgressInspectionId());

                // insert reports a failure by returning -1 instead of throwing, and the result is
                // not read here. In that case the key is left with no row, because the earlier
                // delete already ran.
                mDatabase.insert(TABLE_NAME, null, values);

            } catch (Exception exception) {

                // Any exception here, for example from a null getType(), is handed to
                // Common.logException. The delete has already happened, so the key ends up with no
                // stored form.
                Common.logException(exception);
            }
        }
    }

    /**
     * Returns null when no row exists for the key or when any step of the read throws. Otherwise
     * it returns a new form filled from the first row.
     */
    public InspectionForm getForm(long pmUserExResXRef) {

        InspectionForm inspectionForm = null;
        Cursor cursor = null;

        try {
            // The key is a long, so it is joined into the clause as a number instead of being
            // passed as a bound argument.
            String whereClause = COLUMN_INSPECTION_FORM_PMUSEREXRESXREF + " = " + pmUserExResXRef;

            cursor = mDatabase.query(TABLE_NAME, null, whereClause, null, null, null, null);

            // A null cursor is turned into an exception, so it takes the same catch path as any
            // other query failure.
            if (cursor == null) {

                throw new SQLiteAbortException();
            }
            // Only the first row is read. insertForm deletes before each insert, which keeps each
            // key to one row.
            if (cursor.moveToFirst()) {

                inspectionForm = new InspectionForm();

                inspectionForm.setFormId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_FORM_ID)));
                inspectionForm.setFormTitle(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_FORM_TITLE)));
                inspectionForm.setFormDescription(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_FORM_DESCRIPTION)));
                inspectionForm.setObjectType(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_FORM_OBJECT_TYPE)));
                inspectionForm.setObjectPointer(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_FORM_OBJECT_POINTER)));
                // Any non-zero stored value reads as true. insertForm writes 1 or 0.
                inspectionForm.setHistorical(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_FORM_IS_HISTORICAL)) != 0);
                // valueOf throws on a null or unknown name; the catch then returns null.
                inspectionForm.setType(Common.InspectionType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_FORM_TYPE))));
                inspectionForm.setInProgressInspectionId(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_FORM_IN_PROGRESS_ID)));
                // The parse uses the same pattern that insertForm writes with. The third argument
                // is passed as null.
                inspectionForm.setDateSubmitted(Formatter.fromStringToCalendar(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_INSPECTION_FORM_DATE_SUBMITTED)),
                    "yyyy-MM-dd'T'HH:mm:ssZ", null));
            }
        } catch (Exception exception) {

            Common.logException(exception);
            // Resets the result so that a form filled only partly before the failure is never
            // returned.
            inspectionForm = null;

        } finally {

            // The cursor is closed in finally, so it is released on the success path and on the
            // exception path alike.
            if (cursor != null) {

                cursor.close();
            }
        }

        return inspectionForm;
    }

    /**
     * Removes every row for the key. A key with no rows is simply a no-op.
     */
    public void deleteForms(long pmUserExResXRef) {

        String sql = "delete from " + TABLE_NAME + " where " + COLUMN_INSPECTION_FORM_PMUSEREXRESXREF + " = "  + pmUserExResXRef;

        try {
            mDatabase.execSQL(sql);

        } catch (Exception exception) {

            // A failed delete is only logged. insertForm still goes on to insert, so the key can
            // then hold more than one row.
            Common.logException(exception);
        }
    }
}
