/*
 * Lets the user pick answers to one question and returns the question, with its updated
 * selections, to the caller. The question arrives as a serialized intent extra and is restored
 * from saved state. Its answer list is shared by reference with the list adapter, so taps change
 * those answer objects directly. After each tap, Save is enabled only if the selection differs
 * from a snapshot taken at launch, and Clear only if the question holds a user answer. Save or
 * Clear returns RESULT_OK with the question; Clear first deselects every answer.
 */
package com.pelrano.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.andexert.library.RippleView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.pelrano.R;
import com.pelrano.adapter.DynamicAnswersListAdapter;
import com.pelrano.app.Constants;
import com.pelrano.db.DBHelper;
import com.pelrano.models.DynamicAnswer;
import com.pelrano.models.DynamicQuestion;
import com.pelrano.models.Organization;
import com.pelrano.views.StopitTextView;
import com.pelrano.views.StopitToolbar;
import com.pelrano.views.brandable.RippleWithBackground;

import java.util.List;

/**
 * Activity to answer a dynamic question
 *
 */
@SuppressWarnings("unchecked")
public class DynamicQuestionActivity extends StopitActivity implements BaseQuickAdapter.OnItemClickListener, RippleView.OnRippleCompleteListener {

	/** Chad list adapter instance. */
	private DynamicAnswersListAdapter adapter;

	/** Holds question instance which is selected to display contents on this activity. */
	private DynamicQuestion question;

	/** Holds model-array for contents of the list. */
	private List<DynamicAnswer> answers;
	private RecyclerView recyclerView;

	/** Header text view to display the dynamic question header text. */
	private StopitTextView headerTxt;

	/**
	 * Label inside saveRipple; manageSaveBtn keeps its enabled state in step with the ripple.
	 */
	private StopitTextView saveBtn;

	/**
	 * Label inside clearRipple; manageClearBtn keeps its enabled state in step with the ripple.
	 */
	private StopitTextView clearBtn;

	/** Instance variable to save list selection string when activity on initial load and save it for further reference. */
	private String initialAnswersSelectionString;
	
	/** Clear button parent-view. */
    private RippleWithBackground clearRipple;

    /** Save button parent-view. */
    private RippleWithBackground saveRipple;

    /** Flag to identify if current question is initial question. If yes, then HIDE CLEAR. */
    private boolean isInitialQuestion = false;

    /** The toolbar. */
    private StopitToolbar toolbar;

    /** View draws the test banner at top of the screen. */
    private View testBanner;

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // The launch snapshot is saved too, so after recreation Save is still judged against the
        // original selection, not the current one.
        savedInstanceState.putSerializable("dynamicQuestion", question);
        savedInstanceState.putString("dynamicQuestionInitialAnswers", initialAnswersSelectionString);
        savedInstanceState.putBoolean("isInitialQuestion", isInitialQuestion);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        question = (DynamicQuestion) savedInstanceState.getSerializable("dynamicQuestion");
        isInitialQuestion = savedInstanceState.getBoolean("isInitialQuestion", false);
        if (question != null) {
        	// The answer list is taken from the restored question so that taps edit the same
        	// object that is later returned.
        	answers = question.getAnswers();
        }
        initialAnswersSelectionString = savedInstanceState.getString("dynamicQuestionInitialAnswers");
    }

    @Override
    protected boolean isIntentTransactionSuccessful(Intent activityIntent) {
        if (activityIntent != null && activityIntent.hasExtra("dynamicQuestion")) {
        	question = (DynamicQuestion) activityIntent.getSerializableExtra("dynamicQuestion");
			isInitialQuestion = activityIntent.getBooleanExtra("isInitialQuestion", false);
            answers = question.getAnswers();
            // A question with no answers is rejected, since there would be nothing to choose.
            if (answers.size() == 0) {
                return false;
            }
            // Snapshot of the selection before any taps; manageSaveBtn compares against it.
            initialAnswersSelectionString = question.getSelectionString();
            return true;
        }
        return false;
    }

    @Override
    void initUI() {
        toolbar = initToolbar();
        initOrgSelectorView();
        headerTxt = findViewById(R.id.dynamic_question_header_txt);
        recyclerView = findViewById(R.id.dynamic_question_recycler_view);
        saveBtn = findViewById(R.id.activity_dynamic_question_save_btn);
        clearBtn = findViewById(R.id.activity_dynamic_question_clear_btn);
        clearRipple = findViewById(R.id.dynamic_clear_ripple);
        saveRipple = findViewById(R.id.dynamic_save_ripple);
        testBanner = findViewById(R.id.dynamic_question_test_banner);

        // For an initial question the Clear control is removed from the layout, not just disabled.
        if (isInitialQuestion) {
        	clearRipple.setVisibility(View.GONE);
        }
    }

    @Override
    void setUI(Bundle savedInstanceState) {
        toolbar.setBackButton(this);
        orgSelector.setTitleActive(this);
        headerTxt.setText(question.getRequiredLabel(this));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Only checklist questions use the one-argument adapter constructor; every other type
        // passes true.
        if (question.getTypeId() == Constants.DYNAMIC_QUESTION_TYPE_CHK_LIST_ID) {
            adapter = new DynamicAnswersListAdapter(answers);
        } else {
            adapter = new DynamicAnswersListAdapter(answers, true);
        }
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        clearRipple.setOnRippleCompleteListener(this);
        saveRipple.setOnRippleCompleteListener(this);

        Organization org = DBHelper.getCurrentOrganization();
        if (org != null && org.isTestingEnabled()) {
            testBanner.setVisibility(View.VISIBLE);
        }

        // Save starts disabled because nothing has changed yet, while Clear depends on whether an
        // answer has already been stored.
        manageSaveBtn(false);
        manageClearBtn();
    }

    @Override
    int getContentView() {
        return R.layout.activity_dynamic_question;
    }

    @Override
    String getScreenName() {
        return "Answer_Option_Detail";
    }

    /**
     * Gives the same result as onComplete: the clear button deselects every answer first, so the
     * caller gets the question back with nothing selected.
     */
    @Override
    public void onClick(View view) {
        if (view == clearBtn) {
            for (DynamicAnswer answer: answers) {
                answer.setSelected(false);
            }
        }

        Intent intent = new Intent();
		intent.putExtra("dynamicQuestion", question);
		setResult(RESULT_OK, intent);
		finish();
    }

    /**
     * Enables/disable save button by checking if any changes made from initial selected answer.
     */
    private void manageSaveBtn() {
    	// Enabled whenever the current selection differs from the snapshot; undoing a change by
    	// hand disables Save again.
    	manageSaveBtn(question.isAnyChanges(initialAnswersSelectionString));
    }

    /**
     * Enables/disable save button.
     * @param enabled Enable/Disable flag indicator.
     */
    private void manageSaveBtn(boolean enabled) {
        saveRipple.setEnabled(enabled);
        // The listener is removed while Save is disabled, so a completed ripple on it cannot reach
        // onComplete. This also overrides the registration made in setUI.
        saveRipple.setOnRippleCompleteListener(enabled ? this : null);
        saveBtn.setEnabled(enabled);
    }

    /**
     * Enables/disable Clear Button by checking if this question is already saved at least once or not.
     */
    private void manageClearBtn() {
    	manageClearBtn(question.isUserAnswer());
    }

    /**
     * Enables/disable clear button.
     * @param enabled Enable/Disable flag indicator.
     */
    private void manageClearBtn(boolean enabled) {
        clearRipple.setEnabled(enabled);
        // Same pattern as Save: the ripple listener is only attached while Clear is enabled.
        clearRipple.setOnRippleCompleteListener(enabled ? this : null);
        clearBtn.setEnabled(enabled);
    }

	@Override
	public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {

		DynamicAnswer clickedAnswer = answers.get(position);
        if (clickedAnswer == null) return;

		// Types 2, 3 and 8 allow only one selected answer.
		if (question.getTypeId() == Constants.DYNAMIC_QUESTION_TYPE_RADIO_ID
				|| question.getTypeId() == Constants.DYNAMIC_QUESTION_TYPE_DROPDOWN_ID
				|| question.getTypeId() == Constants.DYNAMIC_QUESTION_TYPE_RATING_ID) {
			// Tapping the already selected answer of a single-choice question does nothing, so
			// once an answer is chosen it cannot be deselected.
			if (clickedAnswer.isSelected()) {
				return;
			} else {
				// Selects the tapped answer and deselects all others. For example, with A selected
				// and B and C not, tapping C leaves only C selected.
				for (DynamicAnswer answer: answers) {
                    if (clickedAnswer.equals(answer)) {
                        clickedAnswer.setSelected(!clickedAnswer.isSelected());
                    } else {
                        answer.setSelected(false);
                    }
                }
			}
		} else {
			// Multi-choice types toggle the tapped answer without touching the others.
			clickedAnswer.setSelected(!clickedAnswer.isSelected());
		}

		// The whole list is refreshed because a single-choice tap can change several rows.
		baseQuickAdapter.notifyDataSetChanged();

		// Both buttons are checked again after every change to the selection.
		manageSaveBtn();
		manageClearBtn();
	}
	
	@Override
    public void onComplete(RippleView rippleView) {
        // Clear deselects every answer before the question is returned; Save returns it as it is.
        if (rippleView == clearRipple) {
            for (DynamicAnswer answer: answers) {
                answer.setSelected(false);
            }
        }

        // The result carries the question whose answers were edited in place, so the caller reads
        // the new selections from it.
        Intent intent = new Intent();
		intent.putExtra("dynamicQuestion", question);
		setResult(RESULT_OK, intent);
		finish();
    }
}
