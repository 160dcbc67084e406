/*
 * Serializable description of a page entry: caption, data, url, an id, a CustomPageType and two
 * flags, set and read through plain accessors.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;

public class CustomPage implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The three kinds of entry a page can be; code that switches on getType must also handle null,
     * because the type has no default.
     */
    public enum CustomPageType {
        CustomPage,
        Document,
        ItemOfInterest
    }

    private String mCaption;
    private String mData;
    private String mUrl;
    private boolean mIsDeepLink;
    private long mHmy;
    private CustomPageType mType;
    private boolean mIsCaffeineUrl;

    /**
     * Strings start as "", the id at 0 and the flags false, but mType is left null, so getType
     * returns null until setType is called.
     */
    public CustomPage() {
        mCaption = "";
        mData = "";
        mUrl = "";
        mIsDeepLink = false;
        mHmy = 0;
        mIsCaffeineUrl = false;
    }

    public String getCaption() {
        return mCaption;
    }

    public void setCaption(String caption) {
        mCaption = caption;
    }

    public String getData() {
        return mData;
    }

    public void setData(String data) {
        mData = data;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public boolean isDeepLink() {
        return mIsDeepLink;
    }

    public void setIsDeepLink(boolean isDeepLink) {
        mIsDeepLink = isDeepLink;
    }

    public long getHmy() {
        return mHmy;
    }

    public void setHmy(long hmy) {
        mHmy = hmy;
    }

    public CustomPageType getType() {
        return mType;
    }

    public void setType(CustomPageType type) {
        mType = type;
    }

    public boolean isCaffeineUrl() {
        return mIsCaffeineUrl;
    }

    public void setCaffeineUrl(boolean caffeineUrl) {
        this.mIsCaffeineUrl = caffeineUrl;
    }
}
