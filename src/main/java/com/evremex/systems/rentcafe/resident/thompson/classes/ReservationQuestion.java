/*
 * Holds one reservation question with its id, text, the entered answer, a list of available
 * answers and a single allowed answer, all read and written through accessors.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import java.io.Serializable;
import java.util.ArrayList;

public class ReservationQuestion implements Serializable {

    private static final long serialVersionUID = 1L;

    private int mQuestionId = 0;
    private String mQuestion = "";
    private String mAnswer = "";
    /**
     * Created once and never replaced; the setter swaps the contents, not the reference, so a list
     * returned by the getter stays attached to this object and edits made through it change the
     * question.
     */
    private final ArrayList<String> mAvailableAnswers = new ArrayList<>();
    private String mAllowedAnswer = "";

    public int getQuestionId() {
        return mQuestionId;
    }

    public void setQuestionId(int questionId) {
        mQuestionId = questionId;
    }

    public String getQuestion() {
        return mQuestion;
    }

    public void setQuestion(String question) {
        mQuestion = question;
    }

    public String getAnswer() {
        return mAnswer;
    }

    public void setAnswer(String answer) {
        mAnswer = answer;
    }

    public ArrayList<String> getAvailableAnswers() {
        return mAvailableAnswers;
    }

    public void setAvailableAnswers(ArrayList<String> availableAnswers) {
        // Clears before copying, so passing the list returned by this instance's own getter leaves
        // it empty; a null argument also just empties it.
        mAvailableAnswers.clear();
        if (availableAnswers != null) {
            mAvailableAnswers.addAll(availableAnswers);
        }
    }

    public String getAllowedAnswer() {
        return mAllowedAnswer;
    }

    public void setAllowedAnswer(String allowedAnswer) {
        mAllowedAnswer = allowedAnswer;
    }

    /**
     * The copy gets its own answers list holding the same strings, so adding to or removing from
     * one list leaves the other unchanged.
     */
    @Override
    public ReservationQuestion clone() {

        ReservationQuestion question = new ReservationQuestion();

        question.setQuestionId(getQuestionId());
        question.setQuestion(getQuestion());
        question.setAnswer(getAnswer());
        question.setAvailableAnswers(getAvailableAnswers());
        question.setAllowedAnswer(getAllowedAnswer());

        return question;
    }
}
