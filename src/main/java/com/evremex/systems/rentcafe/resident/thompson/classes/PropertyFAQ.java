/*
 * Holds one FAQ entry as a question and an answer string, Serializable with a fixed
 * serialVersionUID.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;

/**
 * One question of the property's FAQ; the answer holds HTML.
 */
public class PropertyFAQ implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String mQuestion;
    private String mAnswer;

    public PropertyFAQ()
    {
        // Both start empty, but the setters store null as given.
        mQuestion = "";
        mAnswer = "";
    }

    public String getQuestion()
    {
        return mQuestion;
    }

    public void setQuestion(String question)
    {
        mQuestion = question;
    }

    public String getAnswer()
    {
        return mAnswer;
    }

    public void setAnswer(String answer)
    {
        mAnswer = answer;
    }
}
