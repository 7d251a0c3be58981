package com.pelrano.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelrano.R;
import com.pelrano.app.Constants;

/**
 * Thank-you screen after a report: shows the new incident's id and password, with which the user
 * can retrieve it later. After a failed submit the id is 0 and only the thanks are shown.
 */
public class SubmitIncidentResultActivity extends StopitActivity {

    private long incidentId;
    private String incidentPassword;

    @Override
    protected boolean isIntentTransactionSuccessful(Intent intent) {
        if (intent != null) {
            // A missing extra reads as 0, the same id a failed submit gives, so the details stay
            // hidden.
            incidentId = intent.getLongExtra("incidentId", 0L);
            incidentPassword = intent.getStringExtra("incidentPassword");
        }
        // Always true: without an intent or extras the screen still opens and shows only the
        // thanks.
        return true;
    }

    @Override
    int getContentView() {
        return R.layout.activity_submit_incident_result;
    }

    @Override
    void initUI() {
        initToolbar().hideBackButton();
        ((TextView) findViewById(R.id.result_incident_id)).setText(getString(R.string.incident_id_format, incidentId));
        ((TextView) findViewById(R.id.result_incident_password)).setText(incidentPassword);
        // The id and password rows are shown or hidden together, only when an incident was
        // created.
        findViewById(R.id.result_details_layout).setVisibility(incidentId != 0L ? View.VISIBLE : View.GONE);
        findViewById(R.id.result_done_btn).setOnClickListener(this);
    }

    @Override
    void setUI(Bundle savedInstanceState) {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.result_done_btn) {
            // The report screen is finished already, so this returns to the main screen
            finish();
        }
    }

    @Override
    String getScreenName() {
        return Constants.FBA_SCREEN_SUBMIT_INCIDENT_RESULT;
    }
}
