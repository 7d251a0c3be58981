/*
 * Shows one reported incident: a header with id, date and status, a list of question answers,
 * counters for attachments and messages, and buttons to add media or open the messenger. The
 * incident comes from the launching intent, either as a whole object or only as an id that is
 * requested from the server, and both paths end in onRequestIncidentByIdSuccess, which fills the
 * views. The optional looked-up user and messenger decide whether later messenger and upload calls
 * act for the active account or for that other user. After each upload succeeds, the stored
 * incident and the media counter are refreshed, and a result message appears once all pending
 * uploads have finished.
 */
package com.pelrano.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.andexert.library.RippleView;
import com.pelrano.R;
import com.pelrano.api.adapters.ApiError;
import com.pelrano.db.DBHelper;
import com.pelrano.event.AppOnForegroundEvent;
import com.pelrano.models.DynamicQuestionResult;
import com.pelrano.models.Incident;
import com.pelrano.models.MediaItem;
import com.pelrano.models.Organization;
import com.pelrano.models.User;
import com.pelrano.models.messenger.Messenger;
import com.pelrano.views.StopitTextView;
import com.pelrano.views.StopitToolbar;
import com.pelrano.views.brandable.RippleWithBackground;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

public class ReportDetailsActivity extends StopitActivity implements RippleView.OnRippleCompleteListener {

    /**
     * Zero means no id was passed. A nonzero value is then taken from the passed incident, if
     * there is one.
     */
    private long incidentId;
    private Incident incident;
    /**
     * Only set when the incident was looked up for another account. When present, its intellicode
     * is compared with the active one.
     */
    private User user;
    private Messenger messenger;
    private LinearLayout detailsContainer;
    private StopitTextView orgNameView;
    private StopitTextView incidentIdTxt;
    private StopitTextView incidentDateTxt;
    private StopitTextView statusTxt;
    private StopitTextView mediaCounterTxt;
    private RippleView addMediaRipple;
    private RippleWithBackground messengerRipple;
    private StopitTextView messengerBtn;
    private StopitToolbar toolbar;
    private View testBanner;


    @Override
    protected boolean isIntentTransactionSuccessful(Intent intent) {
        if (intent == null) return false;

        // The id extra takes priority. The serialized incident is read only when no id, or an id
        // of 0, was given.
        incidentId = intent.getLongExtra("incidentId", 0L);

        if (incidentId == 0L) {
            incident = (Incident) intent.getSerializableExtra("incident");
            if (incident != null) incidentId = incident.getId();
        }

        user = (User) intent.getSerializableExtra("lookupIncidentUser");
        messenger = (Messenger) intent.getSerializableExtra("lookupIncidentMessenger");

        // The screen is accepted with an id alone or with an incident alone. An incident whose
        // getId() is 0 still passes because the incident itself is non-null.
        return incidentId != 0L || incident != null;
    }


    @Override
    void initUI() {

        toolbar = initToolbar();
        initOrgSelectorView();

        incidentIdTxt = (StopitTextView) findViewById(R.id.details_incident_id);
        incidentDateTxt = (StopitTextView) findViewById(R.id.details_incident_date);
        statusTxt = (StopitTextView) findViewById(R.id.details_incident_status_txt);
        detailsContainer = (LinearLayout) findViewById(R.id.details_questions_container);
        mediaCounterTxt = (StopitTextView) findViewById(R.id.details_media_counter);
        addMediaRipple = (RippleView) findViewById(R.id.details_add_media_ripple);
        messengerBtn = (StopitTextView) findViewById(R.id.incident_details_messenger_btn);
        messengerRipple = (RippleWithBackground) findViewById(R.id.incident_details_messenger_ripple);
        orgNameView = (StopitTextView) findViewById(R.id.details_organization_name);
        testBanner = findViewById(R.id.details_test_banner);

    }


    @Override
    void initData() {
        // A passed incident is shown at once with no network call. Otherwise it is fetched by id,
        // and the result returns through onRequestIncidentByIdSuccess or onFailure/onError.
        if (incident == null) {
            requestIncidentById(incidentId);
        } else {
            onRequestIncidentByIdSuccess(incident);
        }
    }


    @Override
    void onRequestIncidentByIdSuccess(Incident incident) {
        // A null result leaves the screen unchanged, and the views keep their layout defaults.
        if (incident != null) {
            this.incident = incident;
            populateIncidentDetails();
        }
    }


    @Override
    public void onFailure(Call call, Throwable t) {
        // A transport failure shows its message, and confirming the dialog closes the screen,
        // since there is no incident to show.
        showAlertDialog("", t.getMessage(), false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ReportDetailsActivity.this.finish();
            }
        });
    }


    @Override
    public void onError(Call call, ApiError apiError) {
        // The dialog and the close happen only when isAccountValid accepts the error. Otherwise
        // this method shows nothing.
        if (isAccountValid(apiError)) {
            showAlertDialog("", apiError.getMessage(), false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ReportDetailsActivity.this.finish();
                }
            });
        }
    }


    @Override
    void setUI(Bundle savedInstanceState) {

        // Uses the toolbar assigned in initUI, so initUI must run before this method.
        toolbar.setBackButton(this);

        Organization organization = DBHelper.getCurrentOrganization();
        if (organization != null && organization.isTestingEnabled()) testBanner.setVisibility(View.VISIBLE);
    }


    private void populateIncidentDetails() {
        orgSelector.setTitleActive(this);

        // The organization name is shown only for incidents from another organization that have a
        // non-empty name. Otherwise the view keeps its layout visibility.
        if (!incident.isCurrentOrgIncident()) {
            String orgName = incident.getOrgName();
            if (!TextUtils.isEmpty(orgName)) {
                orgNameView.setVisibility(View.VISIBLE);
                orgNameView.setText(orgName);
            }
        }

        setMediaCounter();

        // On a closed incident the add-media button is hidden with INVISIBLE, so it keeps its
        // space, and its listener is removed so taps do nothing. Open incidents get both back.
        if (incident.isClosed()) {
            addMediaRipple.setVisibility(View.INVISIBLE);
            addMediaRipple.setOnRippleCompleteListener(null);
        } else {
            addMediaRipple.setVisibility(View.VISIBLE);
            addMediaRipple.setOnRippleCompleteListener(this);
            addMediaRipple.setEnabled(true);
        }

        int messagesCount = incident.getMessagesCount();
        // A count of 0 shows the plain label. Any other count, for example 3, is formatted into
        // messenger_btn_format.
        messengerBtn.setText(messagesCount == 0 ? getString(R.string.messages_btn_label) : getString(R.string.messenger_btn_format, messagesCount));
        messengerRipple.setOnRippleCompleteListener(this);
        messengerRipple.setEnabled(true);

        setIncidentHeader();
        populateDetailsContainer();
    }


    private void setIncidentHeader() {
        incidentIdTxt.setText(incident.getIdFormatted());
        incidentDateTxt.setText(incident.getDateFormatted(incident.getCreationDate()));
        String statusTxtValue = getString(incident.getStatusTxtResource());
        // An empty status string collapses the status view with GONE, so no empty coloured badge
        // is drawn.
        if (TextUtils.isEmpty(statusTxtValue)) {
            statusTxt.setVisibility(View.GONE);
        } else {
            statusTxt.setVisibility(View.VISIBLE);
            statusTxt.setBackgroundResource(incident.getStatusBackground());
            statusTxt.setText(statusTxtValue);
        }
    }


    /**
     * Rows are appended to the container, so calling this twice would show duplicate rows.
     */
    private void populateDetailsContainer() {
        String reportMessage = incident.getReportMessage();
        if (!TextUtils.isEmpty(reportMessage)) {
            detailsContainer.addView(getIncidentDescriptionView(reportMessage));
        }

        List<DynamicQuestionResult> answers = incident.getQuestionsResults();
        // Merges answers that share a label into one row, in the order each label first appears.
        // For example, [Grade:9, Where:Gym, Grade:10] gives "Grade: 9, 10" and then "Where: Gym".
        // Answers with an empty label are dropped.
        if (answers != null && answers.size() > 0) {

            List<DynamicQuestionResult> sortedAnswers = new ArrayList<>();

            // A LinkedHashSet keeps the answer order, and each label appears once.
            Set<String> sortedQuestionsLabels = new LinkedHashSet<>();

            for (DynamicQuestionResult dqa : answers) {
                String readOnlyLabel = dqa.getReadOnlyLabel();
                if (!TextUtils.isEmpty(readOnlyLabel)) {
                    sortedQuestionsLabels.add(readOnlyLabel);
                }
            }

            for (String sortedLabel : sortedQuestionsLabels) {
                StringBuilder answer = new StringBuilder("");
                for (DynamicQuestionResult dqa : answers) {
                    if (TextUtils.equals(sortedLabel, dqa.getReadOnlyLabel())) {
                        if (answer.length() > 0) {
                            answer.append(", ");
                        }
                        answer.append(dqa.getReadOnlyAnswer());
                    }
                }
                DynamicQuestionResult newAnswer = new DynamicQuestionResult(sortedLabel, answer.toString());
                sortedAnswers.add(newAnswer);
            }

            for (DynamicQuestionResult answer : sortedAnswers) {
                detailsContainer.addView(getIncidentDetailsView(answer));
            }
        }
    }


    private void setMediaCounter() {
        int mediaCount = incident.getAttachmentsCount();
        // The count comes from the incident's own attachment count, so it changes only when a
        // newer incident replaces this one in onUpdateIncidentSuccess.
        mediaCounterTxt.setText(getString(R.string.media_counter_format, mediaCount));
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onComplete(RippleView rippleView) {
        if (rippleView == messengerRipple) {
            startMessengerActivity();
        } else if (rippleView == addMediaRipple) {
            // Adding media needs a stored current organization. Without one a generic error is
            // shown, and with reporting disabled an out-of-session alert is shown instead of the
            // media options.
            Organization organization = DBHelper.getCurrentOrganization();
            if (organization == null) {
                showAlertDialog(R.string.unknown_err_msg);
            } else if (organization.isReportingEnabled()) {
                showOptionsPopup(incident);
            } else {
                showOutOfSessionAlert();
            }
        }
    }


    public void startMessengerActivity() {
        String activeIntelliCode = DBHelper.getIntellicode();

        Intent intent = new Intent(ReportDetailsActivity.this, MessengerActivity.class);

        // For an incident looked up under a different intellicode, the messenger gets the full
        // incident together with that user and messenger. Otherwise, including when no user was
        // passed, only the id is sent.
        if (user != null && !TextUtils.equals(activeIntelliCode, user.getIntelliCode())) {
            intent.putExtra("incident", incident);
            intent.putExtra("lookupIncidentUser", user);
            intent.putExtra("lookupIncidentMessenger", messenger);
        } else {
            intent.putExtra("incidentId", incidentId);
        }

        startActivity(intent);
    }


    private View getIncidentDescriptionView(String description) {
        // Reuses the question-answer row layout, using the new-incident hint text as the question
        // label for the free-text report message.
        View incidentDetailsView = getLayoutInflater().inflate(R.layout.item_incident_details, null);

        StopitTextView questionTxt = (StopitTextView) incidentDetailsView.findViewById(R.id.details_question_txt);
        StopitTextView answerTxt = (StopitTextView) incidentDetailsView.findViewById(R.id.details_answer_txt);

        questionTxt.setText(R.string.new_incident_txt_hint);
        answerTxt.setText(description);

        return incidentDetailsView;
    }


    private View getIncidentDetailsView(DynamicQuestionResult dqa) {
        View incidentDetailsView = getLayoutInflater().inflate(R.layout.item_incident_details, null);

        StopitTextView questionTxt = (StopitTextView) incidentDetailsView.findViewById(R.id.details_question_txt);
        StopitTextView answerTxt = (StopitTextView) incidentDetailsView.findViewById(R.id.details_answer_txt);

        String question = dqa.getReadOnlyLabel();
        questionTxt.setText(question);

        String answer = dqa.getReadOnlyAnswer();
        // An empty merged answer shows the no-answer label in place of a blank row.
        answerTxt.setText(TextUtils.isEmpty(answer) ? getString(R.string.no_answer_label) : answer);

        return incidentDetailsView;
    }


    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AppOnForegroundEvent event) {
    }


    @Override
    void addMediaItem(String path, boolean isCaptured, boolean isSensitive) {

        File f = new File(path);

        // A missing or unreadable file is ignored without any message, and no upload is started.
        if (f.exists() && f.canRead()) {
            MediaItem mediaItem = new MediaItem(path, isCaptured);
            mediaItem.setSensitive(isSensitive);
            List<MediaItem> attachmentsList = new ArrayList<>();
            attachmentsList.add(mediaItem);

            String activeIntelliCode = DBHelper.getIntellicode();
            // Uses the same account check as startMessengerActivity. For another user's incident,
            // that user's intellicode and salt and the incident's org id go with the upload.
            if (user != null && !TextUtils.equals(activeIntelliCode, user.getIntelliCode())) {
                requestIncidentUpdateInitial(incidentId, attachmentsList, user.getIntelliCode(), user.getSalt(), incident.getOrgId());
            } else {
                requestIncidentUpdateInitial(incidentId, attachmentsList);
            }
        }
    }


    @Override
    void onUpdateIncidentFinished(String resultMessage) {
        showAlertDialog(resultMessage);
    }


    @Override
    void onUpdateIncidentSuccess(Incident incident, String resultMessage) {
        // A success that arrives before any incident was shown is ignored. The returned incident
        // is saved locally and replaces the shown one, so the media counter reflects the new
        // attachments.
        if (this.incident != null) {
            DBHelper.save(incident);
            this.incident = incident;
            setMediaCounter();
            // The shared upload counter drops by one per finished file. The progress view is
            // hidden and the message shown only when it reaches 0, so with 2 files the second
            // success ends the upload. An empty server message falls back to the default success
            // text.
            if (uploadFilesCount.decrementAndGet() == 0) {
                hideUploadInProgressView();
                onUpdateIncidentFinished(TextUtils.isEmpty(resultMessage) ? getString(R.string.incident_update_success) : resultMessage);
            }
        }
    }


    @Override
    int getContentView() {
        return R.layout.activity_report_details;
    }


    @Override
    String getScreenName() {
        return "Incident_Detail";
    }

}
