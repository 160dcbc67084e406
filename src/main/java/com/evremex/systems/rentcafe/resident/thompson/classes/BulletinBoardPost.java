/*
 * Represents one bulletin board post as a serializable bean: its message, poster identity,
 * category, creation time, photos and comments. The post owns its photo and comment lists. The
 * constructor creates them empty, the setters replace their contents rather than the list objects,
 * and the getters hand out those same lists. The poster's first and last names are write-only and
 * are read back only through getPosterName.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common.BulletinBoardStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class BulletinBoardPost implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Stored as an int, while BulletinBoardComment keeps its post id as a long.
     */
    private int mPostId;
    private BulletinBoardStatus mStatus;
    private String mMessage;
    private long mPosterPmUserExId;
    private String mPosterPmUserExIdEncrypted;
    private String mPosterFirstName;
    private String mPosterLastName;
    private Calendar mCreatedDate;
    /**
     * Never null after construction, because setPhotos refills this list rather than replacing it.
     */
    private ArrayList<Photo> mPhotos;
    private ArrayList<BulletinBoardComment> mComments;
    private String mCategoryId;
    private String mCategoryName;
    private boolean mAllowDirectMessage;

    public BulletinBoardPost()
    {
        mPostId = 0;
        mStatus = BulletinBoardStatus.APPROVED;
        mMessage = "";
        mPosterPmUserExId = 0;
        mPosterPmUserExIdEncrypted = "";
        mPosterFirstName = "";
        mPosterLastName = "";
        mCreatedDate = null;
        mPhotos = new ArrayList<>();
        mComments = new ArrayList<>();
        mCategoryId = "";
        mCategoryName = "";
        mAllowDirectMessage = false;
    }

    public int getPostId()
    {
        return mPostId;
    }

    public void setPostId(int postId)
    {
        mPostId = postId;
    }

    public BulletinBoardStatus getStatus()
    {
        return mStatus;
    }

    public void setStatus(BulletinBoardStatus status)
    {
        mStatus = status;
    }

    public String getMessage()
    {
        return mMessage;
    }

    public void setMessage(String message)
    {
        mMessage = message;
    }

    public long getPosterPmUserExId()
    {
        return mPosterPmUserExId;
    }

    public void setPosterPmUserExId(long posterPmUserExId)
    {
        mPosterPmUserExId = posterPmUserExId;
    }

    public String getPosterPmUserExIdEncrypted()
    {
        return mPosterPmUserExIdEncrypted;
    }

    public void setPosterPmUserExIdEncrypted(String posterPmUserExIdEncrypted)
    {
        mPosterPmUserExIdEncrypted = posterPmUserExIdEncrypted;
    }

    public void setPosterFirstName(String firstName)
    {
        mPosterFirstName = firstName;
    }

    public void setPosterLastName(String lastName)
    {
        mPosterLastName = lastName;
    }

    /**
     * Joins the names the same way as BulletinBoardComment.getCommenterName: the first name and a
     * space only when the first name is non-empty, then the last name. So "First" and "Last" give
     * "First Last", and "" and "Last" give "Last".
     */
    public String getPosterName()
    {
        StringBuilder name = new StringBuilder();

        if (mPosterFirstName != null && mPosterFirstName.length() > 0)
            name.append(mPosterFirstName);

        if (name.length() > 0)
            name.append(" ");

        name.append(mPosterLastName);

        return name.toString();
    }

    public Calendar getCreatedDate()
    {
        return mCreatedDate;
    }

    public void setCreatedDate(Calendar createDate)
    {
        mCreatedDate = createDate;
    }

    public ArrayList<Photo> getPhotos()
    {
        return mPhotos;
    }

    /**
     * Clears and then copies, so later changes to the passed list do not reach the post, and a
     * null or empty argument leaves the post with no photos. Changes made to the list returned by
     * getPhotos do reach the post.
     */
    public void setPhotos(ArrayList<Photo> photos)
    {
        mPhotos.clear();

        if (photos != null && photos.size() > 0)
            mPhotos.addAll(photos);
    }

    public ArrayList<BulletinBoardComment> getComments()
    {
        return mComments;
    }

    /**
     * Follows the same pattern as setPhotos: the comment list is emptied, then filled from the
     * argument when it has entries, so null means no comments.
     */
    public void setComments(ArrayList<BulletinBoardComment> comments)
    {
        mComments.clear();

        if (comments != null && comments.size() > 0)
            mComments.addAll(comments);
    }

    public String getCategoryId()
    {
        return mCategoryId;
    }

    public void setCategoryId(String categoryId)
    {
        mCategoryId = categoryId;
    }

    public String getCategoryName()
    {
        return mCategoryName;
    }

    public void setCategoryName(String categoryName)
    {
        mCategoryName = categoryName;
    }

    public boolean isAllowDirectMessage()
    {
        return mAllowDirectMessage;
    }

    public void setAllowDirectMessage(boolean allowDirectMessage)
    {
        mAllowDirectMessage = allowDirectMessage;
    }
}
