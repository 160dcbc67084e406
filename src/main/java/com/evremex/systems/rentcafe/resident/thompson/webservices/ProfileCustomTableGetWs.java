/*
 * Fetches the profile's custom tables from the server and builds a list of CustomTable objects,
 * each with its CustomTableColumn entries, from the XML reply. getCustomTables(Activity) resets
 * the parser state, posts the request with credentials and runs a SAX parse with this object as
 * handler. The no-argument getCustomTables then returns the filled list. mTable and mColumn hold
 * the table and the column being built between their start and end tags, and mColumns gathers one
 * table's columns until that table closes.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.CustomTable;
import com.evremex.systems.rentcafe.resident.thompson.classes.CustomTableColumn;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ProfileCustomTableGetWs extends WebServiceUtil {
    private CustomTable mTable = null;
    private CustomTableColumn mColumn = null;
    /**
     * The same list instance is returned to callers and cleared by each fetch, so a list a caller
     * holds changes on the next call.
     */
    private final ArrayList<CustomTable> mTables = new ArrayList<>();
    /**
     * A single list reused for every table; it is cleared when a CustomTable starts and again
     * after that table is added.
     */
    private final ArrayList<CustomTableColumn> mColumns = new ArrayList<>();

    public ArrayList<CustomTable> getCustomTables() {
        return mTables;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);
        // Clearing on the root element also drops tables gathered before it within the same reply.
        if (localName.equalsIgnoreCase("CustomTables")) {
            mTables.clear();
        } else if (localName.equalsIgnoreCase("CustomTable")) {
            mTable = new CustomTable();
            mColumns.clear();
        } else if (localName.equalsIgnoreCase("Column")) {
            mColumn = new CustomTableColumn();
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        super.endElement(uri, localName, name);
        if (localName.equalsIgnoreCase("TableName")) {
            if (mTable != null) {
                mTable.setTableName(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("TableDisplayName")) {
            if (mTable != null) {
                mTable.setTableDisplayName(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("RecordId")) {
            try {
                // A RecordId that does not parse as a long falls back to 0 in the catch.
                if (mTable!= null) {
                    mTable.setRecordId(Long.parseLong(mCurrentValue));
                }
            } catch (Exception e) {
                mTable.setRecordId(0L);
            }
        } else if (localName.equalsIgnoreCase("Column")) {
            // Only a column opened by a start tag is added; resetting mColumn to null makes the
            // column-level tags below ignore values that appear outside a Column.
            if (mColumn != null) {
                mColumns.add(mColumn);
            }
            mColumn = null;
        } else if (localName.equalsIgnoreCase("CustomTable")) {
            if (mTable != null) {
                // setColumns is called only when at least one column was read for this table.
                if (mColumns != null && mColumns.size() > 0) {
                    mTable.setColumns(mColumns);
                }
                mColumns.clear();
                mTables.add(mTable);
            }
            mTable = null;
        } else if (localName.equalsIgnoreCase("Description")) {
            if (mColumn != null) {
                mColumn.setDescription(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("Name")) {
            if (mColumn != null) {
                mColumn.setName(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("Type")) {
            if (mColumn != null) {
                mColumn.setType(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("IsMandatory")) {
            if (mColumn != null) {
                mColumn.setMandatory(Formatter.fromStringToBoolean(mCurrentValue));
            }
        } else if (localName.equalsIgnoreCase("ListOptions")) {
            if (mColumn != null) {
                // The value is split on '^', and StringTokenizer skips empty pieces, so
                // "Red^^Blue^" gives [Red, Blue]; an empty value gives no options, and
                // setListOptions is not called.
                StringTokenizer tokenizer = new StringTokenizer(mCurrentValue, "^");
                ArrayList<String> listOptions = new ArrayList<>();
                while (tokenizer.hasMoreTokens()) {
                    listOptions.add(tokenizer.nextToken());
                }
                if (listOptions.size() > 0) {
                    mColumn.setListOptions(listOptions);
                }
            }
        } else if (localName.equalsIgnoreCase("TextLength")) {
            // A non-numeric TextLength is logged and skipped, leaving the column's length as it
            // was.
            try {
                if (mColumn != null) {
                    mColumn.setTextLength(Integer.parseInt(mCurrentValue));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (localName.equalsIgnoreCase("TextType")) {
            if (mColumn != null) {
                mColumn.setTextType(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("TextDecimalCount")) {
            try {
                if (mColumn != null) {
                    mColumn.setTextDecimalCount(Integer.parseInt(mCurrentValue));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (localName.equalsIgnoreCase("Data")) {
            if (mColumn != null) {
                mColumn.setData(mCurrentValue);
            }
        }
    }

    /**
     * Resetting the lists and the in-progress objects first keeps a previous fetch's partial state
     * out of this one.
     */
    public void getCustomTables(Activity activity) throws Exception {
        mTables.clear();
        mColumns.clear();
        mTable = null;
        mColumn = null;
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("requestType", "GetProfileCustomTables"));
        String data;

        if ((data = httpPost(activity, WebServiceUtil.setUsernamePassword(activity, nameValuePairs))).length() > 0) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            InputSource is = new InputSource(new StringReader(data));
            sp.parse(is, this);
        }
    }
}
