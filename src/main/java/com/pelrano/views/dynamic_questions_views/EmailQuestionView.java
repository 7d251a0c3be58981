/*
 * An email question row that inherits the text-editing behaviour of TextQuestionView (trimming on
 * blur, reporting each edit, tapping the label to focus). It inflates its own layout and shows the
 * caller's hint inside the answer field.
 */
package com.pelrano.views.dynamic_questions_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelrano.R;

public class EmailQuestionView extends TextQuestionView {
    public EmailQuestionView(Context context) {
        super(context);
    }

    public EmailQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmailQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This also registers the listeners, so edits reach afterTextChanged, leaving the field
     * reaches onFocusChange and label taps reach onClick in TextQuestionView.
     */
    void init(Context context) {
        // Replaces TextQuestionView.init rather than extending it, so the Done action and
        // plain-text input type set there are not applied here.
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rootView = inflater != null ? inflater.inflate(R.layout.dynamic_email_question_layout, this) : null;

        if (rootView == null) return;
        questionTxt = (TextView) rootView.findViewById(R.id.dynamic_question_txt);
        answerTxt = (TextView) rootView.findViewById(R.id.dynamic_answer_txt);

        answerTxt.addTextChangedListener(this);
        answerTxt.setOnFocusChangeListener(this);
        questionTxt.setOnClickListener(this);
    }

    /**
     * The base class and TextQuestionView ignore hints; only this class writes one, into the
     * answer field rather than the label.
     */
    @Override
    public void setQuestionHint(String hint) {
        answerTxt.setHint(hint);
    }
}
