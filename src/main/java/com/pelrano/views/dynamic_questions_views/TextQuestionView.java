/*
 * A free-text question row whose answer field reports each edit, trimmed, to the owner's listener
 * along with the question position. Tapping the label moves focus into the field with the caret at
 * the end and asks for the soft keyboard; leaving the field trims its text in place. All three
 * listeners are this view, registered in init.
 */
package com.pelrano.views.dynamic_questions_views;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrano.R;

public class TextQuestionView extends QuestionView {

    public TextQuestionView(Context context) {
        super(context);
    }

    public TextQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    void init(Context context) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rootView = inflater != null ? inflater.inflate(R.layout.dynamic_text_question_layout, this) : null;
        if (rootView == null) return;
        questionTxt = (TextView) rootView.findViewById(R.id.dynamic_question_txt);
        answerTxt = (TextView) rootView.findViewById(R.id.dynamic_answer_txt);

        // The keyboard shows a Done action and plain text input; setRawInputType changes the
        // keyboard type without changing how the text is displayed.
        answerTxt.setImeOptions(EditorInfo.IME_ACTION_DONE);
        answerTxt.setRawInputType(InputType.TYPE_CLASS_TEXT);
        answerTxt.addTextChangedListener(this);
        answerTxt.setOnFocusChangeListener(this);
        questionTxt.setOnClickListener(this);
    }

    @Override
    public void setAnswer(String answer) {
    }

    @Override
    public void onClick(View v) {
        // The cast needs the layout's answer view to be an EditText; the caret then goes to the
        // end of the existing text.
        answerTxt.requestFocus();
        ((EditText) answerTxt).setSelection(answerTxt.length());
        InputMethodManager inputMethodManager = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(answerTxt, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Fires on every change, including the setText in onFocusChange; for example, "  Paris "
        // is reported as "Paris".
        if (answerChangedListener != null)
            answerChangedListener.manageAnswerChanged(questionPosition, s.toString().trim());
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Rewriting the field with trimmed text triggers afterTextChanged again, which reports the
        // same trimmed value.
        if (!hasFocus) {
            String text = answerTxt.getText().toString().trim();
            answerTxt.setText(text);
        }
    }
}
