/*
 * A yes/no question row: it inflates its own layout with a label, an answer text and a switch, and
 * lets the caller set the switch state. The parent constructor calls the init override here, so
 * the widgets exist as soon as construction returns.
 */
package com.pelrano.views.dynamic_questions_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.pelrano.R;

public class CheckboxQuestionView extends QuestionView {
    /**
     * Assigned from init during the parent constructor; an initializer on this field would run
     * afterwards and reset it to null.
     */
    private SwitchButton answerSwitch;

    public CheckboxQuestionView(Context context) {
        super(context);
    }

    public CheckboxQuestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckboxQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater != null ? inflater.inflate(R.layout.dynamic_chk_question_layout, this) : null;

        if (rootView == null) return;
        questionTxt = (TextView) rootView.findViewById(R.id.dynamic_question_txt);
        answerTxt = (TextView) rootView.findViewById(R.id.dynamic_answer_txt);
        answerSwitch = (SwitchButton) rootView.findViewById(R.id.dynamic_answer_switch);
    }

    /**
     * Sets the switch state only; the switch is null if no layout inflater was available in init.
     */
    public void setChkAnswer(boolean isChecked) {
        answerSwitch.setChecked(isChecked);
    }
}
