/*
 * Plain serializable record for one team member: id, name, title, biography, thumbnail URL and a
 * display order number. String fields start empty and numeric ones at zero, and clone copies all
 * six fields into a new instance.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;

public class TeamMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private long mMemberId = 0;

    public long getMemberId() {
        return mMemberId;
    }

    public void setMemberId(long value) {
        mMemberId = value;
    }

    private String mName = "";

    public String getName() {
        return mName;
    }

    public void setName(String value) {
        mName = value;
    }

    private String mTitle = "";

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String value) {
        mTitle = value;
    }

    private String mBiography = "";

    public String getBiography() {
        return mBiography;
    }

    public void setBiography(String value) {
        mBiography = value;
    }

    private String mThumbnailUrl = "";

    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    public void setThumbnailUrl(String value) {
        mThumbnailUrl = value;
    }

    /**
     * Stored as given; this class neither sorts by it nor checks it for duplicates.
     */
    private int mOrder = 0;

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int value) {
        mOrder = value;
    }

    /**
     * Builds the copy through the public setters rather than super.clone, so Cloneable is not
     * needed. The strings are shared between the two objects, which cannot matter because String
     * is immutable.
     */
    public TeamMember clone() {
        TeamMember clone = new TeamMember();
        clone.setMemberId(this.mMemberId);
        clone.setName(this.mName);
        clone.setTitle(this.mTitle);
        clone.setBiography(this.mBiography);
        clone.setThumbnailUrl(this.mThumbnailUrl);
        clone.setOrder(this.mOrder);
        return clone;
    }

}
