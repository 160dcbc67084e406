/*
 * Holds one question and answer with an ordering number as a serializable bean, with a
 * field-by-field copy in clone and a null-aware field comparison in equals.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;

public class BankAccountVerifyFAQ implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Integer position that defaults to 0; nothing in this class sorts by it, so callers must
     * order a list of these themselves.
     */
    private int mOrder;
    private String mQuestion;
    private String mAnswer;

    public BankAccountVerifyFAQ()
    {
        mOrder = 0;
        mQuestion = "";
        mAnswer = "";
    }

    public int getOrder()
    {
        return mOrder;
    }

    public void setOrder(int order)
    {
        mOrder = order;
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

    @Override
    public BankAccountVerifyFAQ clone()
    {
        // Creates a new instance and fills it through the setters; the strings are shared, which
        // is harmless because String is immutable.
        BankAccountVerifyFAQ copy = new BankAccountVerifyFAQ();
        copy.setOrder(mOrder);
        copy.setQuestion(mQuestion);
        copy.setAnswer(mAnswer);
        return copy;
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other)
            return true;

        if (other instanceof BankAccountVerifyFAQ)
        {
            BankAccountVerifyFAQ faq = (BankAccountVerifyFAQ)other;

            // Two entries are equal when the order numbers match and the question and the answer
            // are each both null or equal by String.equals.
            return (faq.getOrder() == mOrder &&
                    ((faq.getQuestion() == null && mQuestion == null) ||
                            (faq.getQuestion() != null && faq.getQuestion().equals(mQuestion))) &&
                    ((faq.getAnswer() == null && mAnswer == null) ||
                            (faq.getAnswer() != null && faq.getAnswer().equals(mAnswer))));
        }

        return false;
    }
}
