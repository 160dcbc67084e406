/*
 * Supplies search suggestions that combine the platform's stored recent queries with property
 * names fetched from RegistrationPropertyNameSearchWs. For query text longer than three
 * characters, it builds one row per remote name using the history cursor's own columns and returns
 * those rows ahead of the history rows in a MergeCursor. Shorter text or a failed lookup returns
 * the history alone. The constructor registers AUTHORITY and MODE with the base class.
 */
package com.evremex.systems.rentcafe.resident.thompson.utils;

import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;

import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.webservices.RegistrationPropertyNameSearchWs;

import java.util.ArrayList;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {

    /**
     * The threshold is exclusive: "Par" (length 3) stays on history alone, while "Park" (length 4)
     * triggers the remote search.
     */
    private static final int SWITCH_PROVIDER_QUERY_LENGTH = 3;

    public static final String AUTHORITY = "com.evremex.systems.rentcafe.resident.thompson.utils.SearchSuggestionProvider";

    public static final int MODE = DATABASE_MODE_QUERIES;

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor historyCursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
        // The typed text arrives as the first selection argument; when there are no arguments, the
        // query is treated as empty.
        String andQuery = selectionArgs.length > 0 ? selectionArgs[0] : "";
        if (andQuery.length() > SWITCH_PROVIDER_QUERY_LENGTH) {
            try {
                //we need ID bigger, than history items
                int id = 0;
                // Scans every history row for the largest _id, e.g. ids 2, 5 and 9 give 9, and
                // each remote row is then given id 10.
                if (historyCursor.moveToFirst()) {
                    do {
                        int historyId = historyCursor.getInt(historyCursor.getColumnIndexOrThrow("_id"));
                        if (id < historyId) {
                            id = historyId;
                        }
                    } while (historyCursor.moveToNext());
                }

                RegistrationPropertyNameSearchWs webService = new RegistrationPropertyNameSearchWs();
                webService.setSearchText(andQuery);
                // The lookup takes the context and the country from Common; the resulting names
                // are then read back from the same service object.
                webService.getPropertyNames(getContext(), Common.getCountry(getContext()));
                ArrayList<String> propertyNameList = webService.getPropertyNames();

                // Reusing the history column names lets the two cursors merge. Columns not set in
                // a row, such as the query-time column, stay null.
                MatrixCursor matrixCursor = new MatrixCursor(historyCursor.getColumnNames());

                for (String propertyName : propertyNameList) {
                    Object[] row = new Object[historyCursor.getColumnCount()];
                    row[historyCursor.getColumnIndexOrThrow("_id")] = id + 1;
                    row[historyCursor.getColumnIndexOrThrow("suggest_text_1")] = propertyName;
                    row[historyCursor.getColumnIndexOrThrow("suggest_intent_query")] = propertyName;

                    matrixCursor.addRow(row);
                }

                // Remote property names come first in the merged result, followed by the stored
                // history.
                Cursor[] cursors = {matrixCursor, historyCursor};
                MergeCursor mergeCursor = new MergeCursor(cursors);
                return mergeCursor;

            } catch (RentCafeResidentException e) {
                // fall back to history suggestions only
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        // Reached for short text and after either catch, so the caller always gets at least the
        // history cursor.
        return historyCursor;
    }

    /**
     * The base class is given the provider's authority and query-saving mode before any query
     * runs.
     */
    public SearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
