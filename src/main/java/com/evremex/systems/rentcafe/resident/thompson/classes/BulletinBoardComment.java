/*
 * Represents one comment on a bulletin board post as a serializable bean holding the post id,
 * status, message, commenter identity and creation time. The first and last names are write-only
 * and are read back only as one string through getCommenterName.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common.BulletinBoardStatus;

import java.io.Serializable;
import java.util.Calendar;

public class BulletinBoardComment implements Serializable
{
    private static final long serialVersionUID = 1L;

    private long mPostId;
    private BulletinBoardStatus mStatus;
    private String mMessage;
    private long mCommenterPmUserExId;
    private String mCommenterPmUserExIdEncrypted;
    private String mCommenterFirstName;
    private String mCommenterLastName;
    /**
     * Stays null until setCreatedDate is called, so callers that format the date must check for
     * null.
     */
    private Calendar mCreatedDate;
    private boolean mAllowDirectMessage;

    public BulletinBoardComment()
    {
        mPostId = 0;
        // New comments default to APPROVED until a status is set.
        mStatus = BulletinBoardStatus.APPROVED;
        mMessage = "";
        mCommenterPmUserExId = 0;
        mCommenterPmUserExIdEncrypted = "";
        mCommenterFirstName = "";
        mCommenterLastName = "";
        mCreatedDate = null;
        mAllowDirectMessage = false;
    }

    public long getPostId()
    {
        return mPostId;
    }

    public void setPostId(long postId)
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

    public long getCommenterPmUserExId()
    {
        return mCommenterPmUserExId;
    }

    public void setCommenterPmUserExId(long commenterPmUserExId)
    {
        mCommenterPmUserExId = commenterPmUserExId;
    }

    public String getCommenterPmUserExIdEncrypted()
    {
        return mCommenterPmUserExIdEncrypted;
    }

    public void setCommenterPmUserExIdEncrypted(String commenterPmUserExIdEncrypted)
    {
        mCommenterPmUserExIdEncrypted = commenterPmUserExIdEncrypted;
    }

    public void setCommenterFirstName(String firstName)
    {
        mCommenterFirstName = firstName;
    }

    public void setCommenterLastName(String lastName)
    {
        mCommenterLastName = lastName;
    }

    /**
     * Adds the first name only when it is non-null and non-empty, then a space only if something
     * was added, then the last name. For example, "First" and "Last" give "First Last", while an
     * empty first name and "Last" give "Last" with no leading space.
     */
    public String getCommenterName()
    {
        StringBuilder name = new StringBuilder();

        if (mCommenterFirstName != null && mCommenterFirstName.length() > 0)
            name.append(mCommenterFirstName);

        // The builder is non-empty here only when the first name was appended, so this test
        // repeats that earlier check.
        if (name.length() > 0)
            name.append(" ");

        name.append(mCommenterLastName);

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

    public boolean isAllowDirectMessage()
    {
        return mAllowDirectMessage;
    }

    public void setAllowDirectMessage(boolean allowDirectMessage)
    {
        mAllowDirectMessage = allowDirectMessage;
    }
}
