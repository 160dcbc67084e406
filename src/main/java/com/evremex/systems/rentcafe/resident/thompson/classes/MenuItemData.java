/*
 * Represents a menu entry that may contain child entries, forming a tree through the sub-item
 * list. Each entry carries a parent id, a display order, a caption, a key, a link, an icon, a tile
 * flag and a kind from MenuItemType. Fields are stored as given, with no sorting of children and
 * no linking between a parent and its children.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;
import java.util.ArrayList;

public class MenuItemData implements Serializable {

    public enum MenuItemType {
        Standard,
        CustomPage,
        ItemOfInterest,
        NewSection
    }

    private String mCaption = "";
    private String mKey = "";
    private String mUrl = "";
    private String mIcon = "";
    /**
     * Unlike the string fields, mHmy, mIsTile and mType have no initializer, so they default to 0,
     * false and null; getType on an entry built without setType returns null.
     */
    private long mHmy;
    private int mOrder = 0;
    private long mObjectPointer = 0;
    private long mParentId = 0;
    private boolean mIsTile;
    private MenuItemType mType;

    /**
     * Starts empty and is returned live by getSubItems. Adding a child to it does not set that
     * child's parent id, which is a separate field.
     */
    private ArrayList<MenuItemData> mSubItems = new ArrayList<MenuItemData>();

    public MenuItemData() {
    }

    /**
     * Sets only the id, caption, key and link; order, parent id, object pointer, icon, tile flag
     * and type keep their defaults.
     */
    public MenuItemData(long hmy, String caption, String key, String url) {
        mHmy = hmy;
        mCaption = caption;
        mKey = key;
        mUrl = url;
    }

    public ArrayList<MenuItemData> getSubItems() {
        return mSubItems;
    }

    public void setSubItems(ArrayList<MenuItemData> subItems) {
        mSubItems = subItems;
    }

    public String getCaption() {
        return mCaption;
    }

    public void setCaption(String caption) {
        mCaption = caption;
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public long getHmy() {
        return mHmy;
    }

    public void setHmy(long hmy) {
        mHmy = hmy;
    }

    public long getParentId() {
        return mParentId;
    }

    public void setParentId(long parentId) {
        mParentId = parentId;
    }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int order) {
        mOrder = order;
    }

    public long getObjectPointer() {
        return mObjectPointer;
    }

    public void setObjectPointer(long mObjectPointer) {
        this.mObjectPointer = mObjectPointer;
    }

    public boolean isTile() {
        return mIsTile;
    }

    public void setIsTile(boolean isTile) {
        this.mIsTile = isTile;
    }

    public MenuItemType getType() {
        return mType;
    }

    public void setType(MenuItemType type) {
        this.mType = type;
    }

    public String getIcon() {
        return mIcon;
    }

    public void setIcon(String mIcon) {
        this.mIcon = mIcon;
    }
}
