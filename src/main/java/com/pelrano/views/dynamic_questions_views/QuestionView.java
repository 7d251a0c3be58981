/*
 * A base row for a dynamic form question: a label and an answer text inflated into a LinearLayout,
 * plus a position that identifies the question to an OnAnswerChangedListener. Each constructor
 * calls init, which subclasses override to inflate their own layout and look up the same two ids.
 * The text, focus and click callbacks here do nothing, so a subclass overrides the ones it needs
 * and registers this view as the listener in its init.
 */
package com.pelrano.views.dynamic_questions_views;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrano.R;

public class QuestionView extends LinearLayout implements TextWatcher, View.OnFocusChangeListener, View.OnClickListener {

    /**
     * Set by the owner and null until then; only subclasses that watch edits call it.
     */
    OnAnswerChangedListener answerChangedListener;
    TextView questionTxt, answerTxt;
    /**
     * Sent with each reported answer so one listener can tell rows apart; 0 until set.
     */
    int questionPosition;

    public QuestionView(Context context) {
        super(context);
        // init runs inside the constructor, so a subclass override executes before that subclass's
        // field initializers.
        init(context);
    }

    public QuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public QuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Inflating with this as parent attaches the layout and returns this view, so the lookups
     * below search the inflated children; without an inflater both fields stay null.
     */
    void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater != null ? inflater.inflate(R.layout.dynamic_question_layout, this) : null;

        if (rootView == null) return;
        questionTxt = (TextView) rootView.findViewById(R.id.dynamic_question_txt);
        answerTxt = (TextView) rootView.findViewById(R.id.dynamic_answer_txt);
    }

    public void setQuestionLabel(String label) {
        questionTxt.setText(label);
    }

    /**
     * No-op here; subclasses with a place for a hint override it.
     */
    public void setQuestionHint(String hint) {}

    public int getQuestionPosition() {
        return questionPosition;
    }

    public void setQuestionPosition(int questionPosition) {
        this.questionPosition = questionPosition;
    }

    public void setAnswer(String text) {
        // Null and "" both clear the text and hide the answer; for example, setAnswer(null) leaves
        // an empty line that is gone from the layout.
        if (TextUtils.isEmpty(text)) {
            answerTxt.setText("");
            answerTxt.setVisibility(GONE);
        } else {
            answerTxt.setText(text);
            answerTxt.setVisibility(VISIBLE);
        }
    }

    public interface OnAnswerChangedListener {
        /**
         * Receives the question position and the answer text.
         */
        void manageAnswerChanged(int position, String answer);
    }

    public void setOnAnswerChangedListener(OnAnswerChangedListener answerChangedListener) {
        this.answerChangedListener = answerChangedListener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

    }

    @Override
    public void onClick(View v) {

    }
}
