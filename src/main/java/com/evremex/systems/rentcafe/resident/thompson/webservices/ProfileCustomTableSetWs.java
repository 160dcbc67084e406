/*
 * Saves custom tables by posting every table's name, record id and column values to the server in
 * one flat request. Tables are numbered from 0 in list order under TableName{i} and RecordId{i},
 * and TableCount gives how many there are. Column values are sent under the column's own name with
 * no index, so columns sharing a name across tables produce pairs with the same key. A non-empty
 * reply is parsed with this object as handler, which declares no element handlers of its own.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.CustomTable;
import com.evremex.systems.rentcafe.resident.thompson.classes.CustomTableColumn;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class ProfileCustomTableSetWs extends WebServiceUtil {
    public void setCustomTables(Activity activity, ArrayList<CustomTable> customTables) throws Exception {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("requestType", "SaveProfileCustomTables"));
        // Two tables, for example, give TableCount "2", then TableName0, RecordId0 and the first
        // table's columns, followed by TableName1, RecordId1 and the second table's columns.
        nameValuePairs.add(new NameValuePair("TableCount", Integer.toString(customTables.size())));
        for (int i = 0; i < customTables.size(); i++) {
            CustomTable customTable = customTables.get(i);
            nameValuePairs.add(new NameValuePair("TableName" + i, customTable.getTableName()));
            nameValuePairs.add(new NameValuePair("RecordId" + i, Long.toString(customTable.getRecordId())));
            for (CustomTableColumn column : customTable.getColumns()) {
                // A column with null data is sent as an empty string, so every column appears in
                // the request.
                nameValuePairs.add(new NameValuePair(column.getName(), column.getData() != null ? column.getData() : ""));
            }
        }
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
