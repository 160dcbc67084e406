/*
 * Mutable record of a named table row: table name, display name, record id and an ordered list of
 * CustomTableColumn. setColumns copies entries into the list the object owns, so the list returned
 * by getColumns stays the same object for the table's life, and clone and equals build on that
 * list.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.util.ArrayList;

public class CustomTable
{
   private String mTableName;
   private String mTableDisplayName;
   private long mRecordId;
   /**
    * Never replaced after construction; setColumns only clears and refills it, so it is never
    * null.
    */
   private ArrayList<CustomTableColumn> mColumns;

    public CustomTable() {
        mTableName = "";
        mTableDisplayName = "";
        mRecordId = 0;
        mColumns = new ArrayList<>();
    }

    public String getTableName() {
        return mTableName;
    }

    public void setTableName(String tableName) {
        mTableName = tableName;
    }

    public String getTableDisplayName() {
        return mTableDisplayName;
    }

    public void setTableDisplayName(String tableDisplayName) {
        mTableDisplayName = tableDisplayName;
    }

    public long getRecordId() {
        return mRecordId;
    }

    public void setRecordId(long recordId) {
        mRecordId = recordId;
    }

    public ArrayList<CustomTableColumn> getColumns() {
        return mColumns;
    }

    /**
     * Clears first, so a null argument leaves an empty list rather than the old columns; the
     * entries of the caller's list are copied, and the list itself is not kept.
     */
    public void setColumns(ArrayList<CustomTableColumn> columns) {
        mColumns.clear();
        if (columns != null) {
            mColumns.addAll(columns);
        }
    }


    /**
     * Copies the names and id and gives the copy its own list, but the column objects themselves
     * are shared, so editing a column through one table changes it in the other.
     */
    @Override
    public CustomTable clone() {
        CustomTable customTable = new CustomTable();
        customTable.setTableName(mTableName);
        customTable.setTableDisplayName(mTableDisplayName);
        customTable.setRecordId(mRecordId);
        ArrayList<CustomTableColumn> columns = new ArrayList<>(mColumns.size());
        columns.addAll(mColumns);
        customTable.setColumns(columns);
        return customTable;
    }

    /**
     * Order matters: column lists [A, B] and [B, A] compare unequal. The non-short-circuit & keeps
     * the loop running after a mismatch, but the result stays false. A null column at any position
     * makes the result false.
     */
    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        if (this == obj) {
            isEqual = true;
        } else {
            if (obj instanceof CustomTable) {
                CustomTable customTable = (CustomTable)obj;
                isEqual = customTable.getRecordId() == mRecordId &&
                        (customTable.getTableName() == null && mTableName == null || customTable.getTableName() != null && customTable.getTableName().equals(mTableName)) &&
                        (customTable.getTableDisplayName() == null && mTableDisplayName == null || customTable.getTableDisplayName() != null && customTable.getTableDisplayName().equals(mTableDisplayName));
                if (isEqual && customTable.getColumns() != null && mColumns != null) {
                    if (mColumns.size() != customTable.getColumns().size()) {
                        isEqual = false;
                    } else {
                        for (int i = 0; i < mColumns.size(); ++i) {
                            isEqual = isEqual & (mColumns.get(i) != null && mColumns.get(i).equals(customTable.getColumns().get(i)));
                        }
                    }
                }
            }
        }
        return isEqual;
    }
}
