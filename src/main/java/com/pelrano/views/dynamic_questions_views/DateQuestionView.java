/*
 * A question row that shows a date answer as text and hides the answer line when there is none. It
 * inflates its own layout in place of the base one and reuses the base label, position and
 * listener handling; it registers no input listeners.
 */
package com.pelrano.views.dynamic_questions_views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelrano.R;

public class DateQuestionView extends QuestionView {
    public DateQuestionView(Context context) {
        super(context);
    }

    public DateQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DateQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs from the parent constructor and replaces the base layout; both ids must exist in the
     * date layout.
     */
    void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater != null ? inflater.inflate(R.layout.dynamic_date_question_layout, this) : null;

        if (rootView == null) return;
        questionTxt = (TextView) rootView.findViewById(R.id.dynamic_question_txt);
        answerTxt = (TextView) rootView.findViewById(R.id.dynamic_answer_txt);
    }

    @Override
    public void setAnswer(String answer) {
        // Null or "" hides and clears the answer line, so an unset date takes no space; any other
        // text is shown as given.
        if (!TextUtils.isEmpty(answer)) {
            answerTxt.setVisibility(VISIBLE);
            answerTxt.setText(answer);
        } else {
            answerTxt.setVisibility(GONE);
            answerTxt.setText("");
        }
    }
}
