/*
 * Gson-mapped report question that also holds the user's answers in memory: a text, a checkbox
 * value and the selected flags on its choices. isUserAnswer and getSelectionString read that
 * state, and a caller can keep getSelectionString from before an edit and pass it to isAnyChanges
 * later. Questions sort by sortOrder and are equal by id alone.
 */
package com.pelrano.models;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.pelrano.R;
import com.pelrano.app.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A report question from the server; type ids as Constants.DYNAMIC_QUESTION_TYPE_*. The text,
 * checkbox and answer selections are the user's local state.
 */
public class DynamicQuestion implements Serializable, Comparable<DynamicQuestion> {
    @SerializedName("id")
    private long id;
    @SerializedName("label")
    private String label;
    @SerializedName("type_id")
    private int typeId;
    @SerializedName("is_required")
    private boolean isRequired;
    @SerializedName("sort_order")
    private int sortOrder;
    @SerializedName("answers")
    private List<DynamicAnswer> answers = new ArrayList<>();
    private String textAnswer;
    private boolean chkValue;

    public DynamicQuestion() {
    }

    public long getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public int getTypeId() {
        return typeId;
    }

    public boolean isRequired() {
        return isRequired;
    }

    public List<DynamicAnswer> getAnswers() {
        // Gson stores null when the JSON gives null for "answers"; it is replaced here by an empty
        // list, so callers can iterate without a check.
        if (answers == null)
            answers = new ArrayList<>();
        return answers;
    }

    public String getTextAnswer() {
        return textAnswer;
    }

    public void setTextAnswer(String textAnswer) {
        this.textAnswer = textAnswer;
    }

    public boolean getChkValue() {
        return chkValue;
    }

    public void setChkValue(boolean chkValue) {
        this.chkValue = chkValue;
    }

    public String getRequiredLabel(Context context) {
        // The format string gets the label as its one argument; optional questions show the bare
        // label.
        return isRequired ? context.getString(R.string.dynamic_question_required_format, label) : label;
    }

    /**
     * True when the user has given any answer: a text (text, date, email), the checkbox, or a
     * selected choice.
     */
    public boolean isUserAnswer() {
        // TextUtils.isEmpty counts only null or a zero-length text as no answer, so a text of
        // spaces is an answer.
        if (!TextUtils.isEmpty(textAnswer) || chkValue)
            return true;
        for (DynamicAnswer answer : getAnswers()) {
            if (answer.isSelected())
                return true;
        }
        return false;
    }

    /**
     * The ids of the selected answers joined by "#", to compare a selection before and after.
     */
    public String getSelectionString() {
        StringBuilder selection = new StringBuilder();
        for (DynamicAnswer answer : getAnswers()) {
            if (answer.isSelected()) {
                // The delimiter goes only between ids: with answers 4 and 9 selected the result is
                // 4, delimiter, 9; with none selected it is an empty string.
                if (selection.length() > 0)
                    selection.append(Constants.ST_DELIMITER);
                // Ids follow the order of the answers list, so the same choices in a reordered
                // list give a different string.
                selection.append(answer.getId());
            }
        }
        return selection.toString();
    }

    public boolean isAnyChanges(String initialSelection) {
        // With nothing selected the current string is empty, which equals an initial "" but not an
        // initial null, so null reports a change.
        return !TextUtils.equals(getSelectionString(), initialSelection);
    }

    public boolean isInitial() {
        // Always false for this class.
        return false;
    }

    @Override
    public int compareTo(DynamicQuestion question) {
        // Ascending by sortOrder; Integer.compare avoids the overflow a subtraction could give.
        return Integer.compare(sortOrder, question.sortOrder);
    }

    @Override
    public boolean equals(Object o) {
        // Label, type and answers are ignored; hashCode also uses the id alone, so the two agree.
        return o instanceof DynamicQuestion && ((DynamicQuestion) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
