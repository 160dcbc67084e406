/*
 * Describes one column of a custom table: description, name, type string, mandatory flag, option
 * list, text length, text type, decimal count and current data value. The option list is final and
 * owned by the object, and setListOptions refills it in place. clone gives the copy its own option
 * list, and equals compares every field and then the options in order.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.util.ArrayList;

public class CustomTableColumn
{
    private String mDescription;
    private String mName;
    private String mType;
    private boolean mIsMandatory;
    /**
     * Final, so getListOptions returns the same list each time; a caller that adds to that list
     * changes this column directly.
     */
    private final ArrayList<String> mListOptions;
    /**
     * Length and decimal count start at 0 and are stored without range checks, so a negative value
     * is kept as given.
     */
    private int mTextLength;
    private String mTextType;
    private int mTextDecimalCount;
    private String mData;

    public CustomTableColumn() {
        mDescription = "";
        mName = "";
        mType = "";
        mIsMandatory = false;
        mListOptions = new ArrayList<>();
        mTextLength = 0;
        mTextType = "";
        mTextDecimalCount = 0;
        mData = "";
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public boolean isMandatory() {
        return mIsMandatory;
    }

    public void setMandatory(boolean mandatory) {
        mIsMandatory = mandatory;
    }

    public ArrayList<String> getListOptions() {
        return mListOptions;
    }

    /**
     * Clears before copying, so null and an empty list both leave no options; e.g. passing
     * ["A","B"] after ["X"] leaves exactly ["A","B"].
     */
    public void setListOptions(ArrayList<String> listOptions) {
        mListOptions.clear();
        if (listOptions != null && listOptions.size() > 0) {
            mListOptions.addAll(listOptions);
        }
    }

    public int getTextLength() {
        return mTextLength;
    }

    public void setTextLength(int textLength) {
        mTextLength = textLength;
    }

    public String getTextType() {
        return mTextType;
    }

    public void setTextType(String textType) {
        mTextType = textType;
    }

    public int getTextDecimalCount() {
        return mTextDecimalCount;
    }

    public void setTextDecimalCount(int textDecimalCount) {
        mTextDecimalCount = textDecimalCount;
    }

    public String getData() {
        return mData;
    }

    public void setData(String data) {
        mData = data;
    }

    /**
     * String fields are copied by reference, and String is immutable; the options go into a fresh
     * list, so adding an option to the clone leaves the source unchanged.
     */
    @Override
    public CustomTableColumn clone() {
        CustomTableColumn column = new CustomTableColumn();
        column.setDescription(mDescription);
        column.setName(mName);
        column.setType(mType);
        column.setMandatory(mIsMandatory);
        column.setTextLength(mTextLength);
        column.setTextType(mTextType);
        column.setTextDecimalCount(mTextDecimalCount);
        column.setData(mData);
        ArrayList<String> listOptions = new ArrayList<>(mListOptions.size());
        listOptions.addAll(mListOptions);
        column.setListOptions(listOptions);
        return column;
    }

    /**
     * Compares the mandatory flag, lengths and counts with == and each String with a null-aware
     * equals, then the options by position; e.g. options ["A","B"] against ["A","C"] make the
     * result false at index 1. For two instances of this class the options branch always runs,
     * since neither list can be null.
     */
    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        if (this == obj) {
            isEqual = true;
        } else {
            if (obj instanceof CustomTableColumn) {
                CustomTableColumn column = (CustomTableColumn)obj;
                isEqual = column.isMandatory() == mIsMandatory &&
                        (column.getName() == null && mName == null || column.getName() != null && column.getName().equals(mName)) &&
                        column.getTextLength() == mTextLength &&
                        column.getTextDecimalCount() == mTextDecimalCount &&
                        (column.getDescription() == null && mDescription == null || column.getDescription() != null && column.getDescription().equals(mDescription)) &&
                        (column.getType() == null && mType == null || column.getType() != null && column.getType().equals(mType)) &&
                        (column.getTextType() == null && mTextType == null || column.getTextType() != null && column.getTextType().equals(mTextType)) &&
                        (column.getData() == null && mData == null || column.getData() != null && column.getData().equals(mData));
                if (isEqual && column.getListOptions() != null && mListOptions != null) {
                    if (mListOptions.size() != column.getListOptions().size()) {
                        isEqual = false;
                    } else {
                        for (int i = 0; i < mListOptions.size(); ++i) {
                            // A null option makes the result false even when the other list also
                            // holds null at that index.
                            isEqual = isEqual & (mListOptions.get(i) != null && mListOptions.get(i).equals(column.getListOptions().get(i)));
                        }
                    }
                }
            }
        }
        return isEqual;
    }
}
