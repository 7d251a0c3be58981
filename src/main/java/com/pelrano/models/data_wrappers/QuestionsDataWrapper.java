/*
 * Holds the two question lists that Gson fills from the decrypted questions reply, for
 * StopitResponse.getDynamicQuestionsDecrypted.
 */
package com.pelrano.models.data_wrappers;

import com.google.gson.annotations.SerializedName;
import com.pelrano.models.DynamicQuestion;
import com.pelrano.models.InitialQuestion;

import java.util.ArrayList;
import java.util.List;

/**
 * The report's questions, and the initial ones asked before the report opens.
 */
public class QuestionsDataWrapper {
    @SerializedName("questions")
    private List<DynamicQuestion> questions;
    @SerializedName("initial_questions")
    private List<InitialQuestion> initialQuestions;

    public List<DynamicQuestion> getQuestions() {
        return questions;
    }

    /**
     * Returns a new list, so callers can change it without touching this wrapper. A null list
     * stays null. Widening into DynamicQuestion compiles only because InitialQuestion is a subtype
     * of it.
     */
    public List<DynamicQuestion> getInitialQuestions() {
        return (initialQuestions != null) ? new ArrayList<DynamicQuestion>(initialQuestions) : null;
    }
}
