/*
 * Carries the text and author details of a bulletin board message as a serializable bean; every
 * field starts as an empty string and is read and written only through plain getters and setters.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;

public class BulletinBoardMessage implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String mSubject;
    private String mMessage;
    private String mAuthorFirstName;
    private String mAuthorLastName;
    /**
     * Encrypted form of the author's id, kept as an opaque string; this class never decodes it.
     */
    private String mAuthorPmUserExIdEncrypted;

    public BulletinBoardMessage()
    {
        // Non-null defaults, so getters return "" rather than null until a setter stores null.
        mSubject = "";
        mMessage = "";
        mAuthorFirstName = "";
        mAuthorLastName = "";
        mAuthorPmUserExIdEncrypted = "";
    }

    public String getSubject()
    {
        return mSubject;
    }

    public void setSubject(String subject)
    {
        mSubject = subject;
    }

    public String getMessage()
    {
        return mMessage;
    }

    public void setMessage(String message)
    {
        mMessage = message;
    }

    public String getAuthorFirstName()
    {
        return mAuthorFirstName;
    }

    public void setAuthorFirstName(String firstName)
    {
        mAuthorFirstName = firstName;
    }

    public String getAuthorLastName()
    {
        return mAuthorLastName;
    }

    public void setAuthorLastName(String lastName)
    {
        mAuthorLastName = lastName;
    }

    public String getAuthorPmUserExIdEncrypted()
    {
        return mAuthorPmUserExIdEncrypted;
    }

    public void setAuthorPmUserExIdEncrypted(String pmUserExIdEncrypted)
    {
        mAuthorPmUserExIdEncrypted = pmUserExIdEncrypted;
    }
}
