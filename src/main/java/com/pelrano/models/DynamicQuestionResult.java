package com.pelrano.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An answer sent with a report (question and answer ids with their labels); incidents read back
 * from the server carry the labels only.
 */
public class DynamicQuestionResult implements Serializable {
    @SerializedName("question_id")
    private long questionId;
    @SerializedName("question_label")
    private String questionLabel;
    @SerializedName("answer_id")
    private long answerId;
    @SerializedName("answer_value")
    private String answerValue;

    public DynamicQuestionResult() {
    }

    /**
     * The full form, with ids, built when sending a report.
     */
    public DynamicQuestionResult(long questionId, String questionLabel, long answerId, String answerValue) {
        this.questionId = questionId;
        this.questionLabel = questionLabel;
        this.answerId = answerId;
        this.answerValue = answerValue;
    }

    /**
     * Ids stay 0 here; this form only carries labels for display.
     */
    public DynamicQuestionResult(String readOnlyLabel, String readOnlyAnswer) {
        this.questionLabel = readOnlyLabel;
        this.answerValue = readOnlyAnswer;
    }

    /**
     * The question label, whichever constructor set it.
     */
    public String getReadOnlyLabel() {
        return questionLabel;
    }

    public String getReadOnlyAnswer() {
        return answerValue;
    }
}
