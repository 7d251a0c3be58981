/*
 * Builds an incident-report screen where the user types a message, answers a server-supplied list
 * of questions shown as typed views, attaches photos or videos and then submits. Questions live in
 * dynamicQuestions, and each row in questionsContainer stores its list index, so list order and
 * child order must stay aligned after the sort in populateQuestionsContainer. Answers flow back
 * through the click listeners, the date picker, manageAnswerChanged and onActivityResult.
 * Submitting runs validateIncident, then a confirmation dialog, then prepareToSendIncident, which
 * fills the Incident with the message, organization id and flattened results before
 * submitIncident. Once the submit succeeds, any media are sent in a second request, and each
 * submit or update callback ends in a dialog whose button opens the result screen.
 */
package com.pelrano.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;

import com.andexert.library.RippleView;
import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.calendardatepicker.MonthAdapter;
import com.pelrano.R;
import com.pelrano.app.Constants;
import com.pelrano.db.DBHelper;
import com.pelrano.models.DynamicAnswer;
import com.pelrano.models.DynamicQuestion;
import com.pelrano.models.DynamicQuestionResult;
import com.pelrano.models.Incident;
import com.pelrano.models.IncidentGPSCoords;
import com.pelrano.models.MediaItem;
import com.pelrano.models.Organization;
import com.pelrano.models.data_wrappers.QuestionsDataWrapper;
import com.pelrano.utils.BrandingHelper;
import com.pelrano.utils.EmailHelper;
import com.pelrano.utils.StopitPermissionsHelper;
import com.pelrano.views.MediaPreviewLayout;
import com.pelrano.views.StopitToolbar;
import com.pelrano.views.dynamic_questions_views.CheckboxQuestionView;
import com.pelrano.views.dynamic_questions_views.DateQuestionView;
import com.pelrano.views.dynamic_questions_views.EmailQuestionView;
import com.pelrano.views.dynamic_questions_views.QuestionView;
import com.pelrano.views.dynamic_questions_views.TextQuestionView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ReportActivity extends StopitActivity implements QuestionView.OnAnswerChangedListener {
    /**
     * Tag under which the date picker fragment is shown through the support fragment manager.
     */
    final String CALENDAR_DIALOG_TAG = "REPORT_ACTIVITY_CALENDAR_DIALOG";
    private StopitToolbar toolbar;
    private EditText incidentMsgTxt;
    private View incidentMsgLabel;
    private MediaPreviewLayout photoLayout;
    private RippleView submitRipple;
    /**
     * The incident built across the screen's life: setLocation may store coordinates during setUI,
     * prepareToSendIncident fills the message, organization and results, and
     * onSubmitIncidentSuccess replaces it with the returned incident, whose id and retrieval code
     * go to the result screen.
     */
    private Incident incident;
    //dynamic questions
    private DynamicQuestion initialQuestion;
    /**
     * Questions for this report, sorted before their views are built; a question's index here
     * equals its view's child index in questionsContainer, and every listener finds its question
     * by that index.
     */
    private List<DynamicQuestion> dynamicQuestions = new ArrayList<>();
    private LinearLayout questionsContainer;
    /**
     * Attachments in the order they were added; saved and restored with instance state, summed by
     * checkFileSize, and deleted on destroy when flagged shouldBeDeleted.
     */
    private ArrayList<MediaItem> mediaItems = new ArrayList<>();

    /**
     * Read from getSavedLanguage; when it is "ja", the sensitive-content prompt is skipped and
     * media are added as not sensitive.
     */
    private String selectedLang;
    /**
     * Set from the current organization in setUI; it selects which warning text the submit
     * confirmation shows.
     */
    private boolean isTestingMode;
    private View testModeBanner;

    /**
     * Turns a chosen date into the full month name, a two-digit day, a comma and a four-digit
     * year, using the device locale for the month name.
     */
    private SimpleDateFormat newIncidentDateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A null list is saved as an empty one, so the restore step always finds a list under this
        // key.
        if (dynamicQuestions == null) {
            outState.putSerializable("dynamicQuestions", new ArrayList<DynamicQuestion>());
        } else {
            // The list is copied into an ArrayList because putSerializable needs a Serializable
            // value and the List type does not guarantee one.
            ArrayList<DynamicQuestion> list = new ArrayList<>(dynamicQuestions);
            outState.putSerializable("dynamicQuestions", list);
        }
        // mediaItems is already an ArrayList, so it is stored directly.
        outState.putSerializable("mediaItems", mediaItems);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Keys match those written in onSaveInstanceState; both casts are unchecked, and each
        // restored list replaces the field object.
        dynamicQuestions = (List<DynamicQuestion>) savedInstanceState.getSerializable("dynamicQuestions");
        mediaItems = (ArrayList<MediaItem>) savedInstanceState.getSerializable("mediaItems");
    }

    @Override
    int getContentView() {
        return R.layout.activity_report;
    }

    @Override
    String getScreenName() {
        return "Incident_Create";
    }

    @Override
    void initUI() {
        toolbar = initToolbar();
        // Sets up orgSelector, which setUI later uses to set the title.
        initOrgSelectorView();
        incidentMsgLabel = findViewById(R.id.send_report_msg_title);
        incidentMsgTxt = findViewById(R.id.send_report_msg_edt);
        photoLayout = findViewById(R.id.send_report_media_layout);
        questionsContainer = findViewById(R.id.dynamic_questions_container);
        submitRipple = findViewById(R.id.report_submit_ripple);
        testModeBanner = findViewById(R.id.test_report_banner);
        // Only looks up views and the saved language here; listeners and organization state are
        // attached later in setUI.
        selectedLang = getSavedLanguage();
    }

    @Override
    void initData() {
        // Question passed in by the launching screen; may be null, and when present its selected
        // answers are sent ahead of all other results.
        initialQuestion = (DynamicQuestion) getIntent()
                .getSerializableExtra("dynamicQuestion");
        incident = new Incident();
        // With no connection the failure handler runs at once with the no-network message, which
        // ends the screen.
        if (isInternetConnection()) {
            requestDynamicQuestions();
        } else {
            onRequestDynamicQuestionsFailure(getString(R.string.no_network_err));
        }
    }

    @Override
    void onRequestDynamicQuestionsFailure(String errorMsg) {
        // Pressing the dialog's button finishes the activity, so a failed question load closes the
        // report screen.
        showAlertDialog("", errorMsg, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    @Override
    void setUI(Bundle savedInstanceState) {
        toolbar.setBackButton(this);
        orgSelector.setTitleActive(this);
        // The layout gets the same mediaItems list that addMediaItem appends to.
        photoLayout.init(mediaItems, mediaClickListener, sensitiveContentMsg);
        submitRipple.setOnClickListener(this);
        // Location is read only when GPS is enabled in the stored settings; setLocation may
        // instead ask for permission.
        if (DBHelper.isGPSEnabled()) {
            setLocation();
        }
        incidentMsgLabel.setOnClickListener(this);
        Organization org = DBHelper.getCurrentOrganization();
        // A missing organization counts as testing mode off, so the banner stays hidden.
        isTestingMode = org != null ? org.isTestingEnabled() : false;
        if (isTestingMode) {
            testModeBanner.setVisibility(View.VISIBLE);
        }
    }

    @Override
    void onRequestDynamicQuestionsSuccess(QuestionsDataWrapper dataWrapper) {
        // A null list hides the container; an empty list shows it with no rows. clear plus addAll
        // keeps the same list object that the listeners index into.
        List<DynamicQuestion> questions = dataWrapper.getQuestions();
        if (questions != null) {
            dynamicQuestions.clear();
            dynamicQuestions.addAll(questions);
            populateDynamicQuestions();
        } else {
            questionsContainer.setVisibility(View.GONE);
        }
    }

    private void populateDynamicQuestions() {
        populateQuestionsContainer();
    }

    private void populateQuestionsContainer() {
        questionsContainer.setVisibility(View.VISIBLE);
        // Sorting must happen before the views are built, because each view's stored position is
        // its index in the sorted list; order comes from DynamicQuestion's compareTo.
        Collections.sort(dynamicQuestions);
        int dqSize = dynamicQuestions.size();
        for (int i = 0; i < dqSize; i++) {
            // Views are appended, so child index i matches list index i only when the container
            // starts empty.
            questionsContainer.addView(getQuestionView(i));
        }
    }

    private View getQuestionView(int qPosition) {
        DynamicQuestion question = dynamicQuestions.get(qPosition);
        QuestionView view;
        // The type id picks the view and how its answer returns: text and email views report
        // through manageAnswerChanged, the checkbox toggles in place, date opens the picker, and
        // radio, dropdown, checklist and unknown types open DynamicQuestionActivity.
        switch (question.getTypeId()) {
            case Constants.DYNAMIC_QUESTION_TYPE_TEXTBOX_ID:
                view = new TextQuestionView(this);
                view.setOnAnswerChangedListener(this);
                break;
            case Constants.DYNAMIC_QUESTION_TYPE_CHECKBOX_ID:
                view = new CheckboxQuestionView(this);
                // The stored checkbox value is reset to false whenever its view is built.
                question.setChkValue(false);
                view.setOnClickListener(chkQuestionClickListener);
                break;
            case Constants.DYNAMIC_QUESTION_TYPE_DATE_ID:
                view = new DateQuestionView(this);
                view.setOnClickListener(dateQuestionClickListener);
                break;
            case Constants.DYNAMIC_QUESTION_TYPE_EMAIL_ID:
                view = new EmailQuestionView(this);
                view.setQuestionHint(question.getRequiredLabel(this));
                view.setOnAnswerChangedListener(this);
                break;
            case Constants.DYNAMIC_QUESTION_TYPE_RADIO_ID:
            case Constants.DYNAMIC_QUESTION_TYPE_DROPDOWN_ID:
            case Constants.DYNAMIC_QUESTION_TYPE_CHK_LIST_ID:
            default:
                view = new QuestionView(this);
                view.setOnClickListener(questionClickListener);
                break;
        }
        view.setQuestionPosition(qPosition);
        view.setQuestionLabel(question.getRequiredLabel(this));
        // Already answered questions show their selected labels joined by ", "; for example,
        // selected answers "A" and "C" display as "A, C".
        if (question.isUserAnswer()) {
            StringBuilder labels = new StringBuilder();
            for (DynamicAnswer answer : question.getAnswers()) {
                if (answer.isSelected()) {
                    if (labels.length() > 0) {
                        labels.append(", ");
                    }
                    labels.append(answer.getLabel());
                }
            }
            view.setAnswer(labels.toString());
        }
        return view;
    }

    private View.OnClickListener questionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The position stored on the view finds the question; the whole question goes to
            // DynamicQuestionActivity and comes back in onActivityResult.
            int qPosition = ((QuestionView) v).getQuestionPosition();
            DynamicQuestion question = dynamicQuestions.get(qPosition);
            Intent questionIntent = new Intent(ReportActivity.this, DynamicQuestionActivity.class);
            questionIntent.putExtra("dynamicQuestion", question);
            startActivityForResult(questionIntent, Constants.DYNAMIC_QUESTION_ACTIVITY_REQUEST_CODE);
        }
    };

    private View.OnClickListener dateQuestionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            int qPosition = ((QuestionView) v).getQuestionPosition();
            showDatePicker(qPosition);
        }
    };

    private void showDatePicker(final int qPosition) {
        // Today is both the preselected date and the upper end of the range, so future dates
        // cannot be picked; the null lower end leaves no earliest date.
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        CalendarDatePickerDialogFragment calendarDatePickerDialog = new CalendarDatePickerDialogFragment()
                .setOnDateSetListener(new CalendarDatePickerDialogFragment.OnDateSetListener() {
                    @Override
                    public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
                        setDateAnswer(qPosition, year, monthOfYear, dayOfMonth);
                    }
                })
                .setFirstDayOfWeek(Calendar.SUNDAY)
                .setPreselectedDate(year, month, day)
                .setDateRange(null, new MonthAdapter.CalendarDay(year, month, day))
                .setDoneText(getString(R.string.button_dialog_ok))
                .setCancelText(getString(R.string.button_dialog_cancel));
        // The picker theme follows whether branding colors are in use.
        if (!BrandingHelper.isBrandingColor()) {
            calendarDatePickerDialog.setThemeCustom(R.style.BetterPickersDialogDefaultStyle);
        } else {
            calendarDatePickerDialog.setThemeCustom(R.style.BetterPickersDialogStyle);
        }
        calendarDatePickerDialog.show(getSupportFragmentManager(), CALENDAR_DIALOG_TAG);
    }

    private void setDateAnswer(int qPosition, int year, int monthOfYear, int dayOfMonth) {
        // The calendar keeps the current time of day and only its date fields are overwritten;
        // monthOfYear is zero-based like Calendar.MONTH, so it passes straight through.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        DynamicQuestion dynamicQuestion = dynamicQuestions.get(qPosition);
        // An out-of-range index throws in get rather than returning null; this only guards a null
        // entry.
        if (dynamicQuestion == null) {
            return;
        }
        String dateStr = newIncidentDateFormat.format(calendar.getTimeInMillis());
        dynamicQuestion.setTextAnswer(dateStr);
        // The stored text answer is set for any question type, but the visible text is updated
        // only when the view at that index is a date view.
        QuestionView questionView = (QuestionView) questionsContainer.getChildAt(qPosition);
        if (questionView instanceof DateQuestionView) {
            questionView.setAnswer(dateStr);
        }
    }

    private View.OnClickListener chkQuestionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int qPosition = ((QuestionView) v).getQuestionPosition();
            DynamicQuestion dq = dynamicQuestions.get(qPosition);
            // The stored value is flipped and the view is updated to match, so the model and the
            // checkbox stay in step.
            boolean newChkValue = !dq.getChkValue();
            dq.setChkValue(newChkValue);
            ((CheckboxQuestionView) v).setChkAnswer(newChkValue);
        }
    };

    private View.OnClickListener mediaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Whether media may be attached comes from DBHelper; otherwise an error dialog is
            // shown instead of the picker options.
            if (DBHelper.isMediaUploadAllowed()) {
                showOptionsPopup(null);
            } else {
                showAlertDialog(R.string.media_not_allowed_err);
            }
        }
    };

    @Override
    public void manageAnswerChanged(int qPosition, String answer) {
        DynamicQuestion dq = dynamicQuestions.get(qPosition);
        dq.setTextAnswer(answer);
    }

    @Override
    public void onClick(View v) {
        // Submit hides the keyboard and validates; only a valid incident reaches the confirmation,
        // where YES sends it and NO does nothing.
        if (v == submitRipple) {
            hideKeyboardIfShown();
            /**
             * CHECK FOR TESTING MODE({@link com.pelrano.models.Organization}) before submitting an incident
             */
            if (validateIncident()) {
                showTwoBtnsAlertDialog("", getString(isTestingMode ? R.string.false_test_report_warning
                                : R.string.false_report_warning_1), R.string.YES, R.string.NO, false, (dialog, which) -> prepareToSendIncident(),
                        (dialog, which) -> {
                        });
            }
        } else if (v == incidentMsgLabel) {
            // Tapping the label focuses the message field, moves the cursor to its end and asks
            // the keyboard to appear.
            incidentMsgTxt.requestFocus();
            incidentMsgTxt.setSelection(incidentMsgTxt.length());
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(incidentMsgTxt, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK, including a cancelled picker, is ignored.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == Constants.DYNAMIC_QUESTION_ACTIVITY_REQUEST_CODE && data != null) {
            DynamicQuestion question = (DynamicQuestion) data.getSerializableExtra("dynamicQuestion");
            // Finding the returned question relies on DynamicQuestion's equality, not on it being
            // the same object that was sent.
            if (question == null || !dynamicQuestions.contains(question)) {
                return;
            }
            int qPosition = dynamicQuestions.indexOf(question);
            // The stored question is replaced so its new selections are used at submit; the view
            // label is then rebuilt the same way getQuestionView does.
            dynamicQuestions.set(qPosition, question);
            QuestionView qView = (QuestionView) questionsContainer.getChildAt(qPosition);
            // With no view at that index the model is still updated, but nothing is shown.
            if (qView == null) {
                return;
            }
            StringBuilder labels = new StringBuilder();
            for (DynamicAnswer answer : question.getAnswers()) {
                if (answer.isSelected()) {
                    if (labels.length() > 0) {
                        labels.append(", ");
                    }
                    labels.append(answer.getLabel());
                }
            }
            qView.setAnswer(labels.toString());
        } else if (requestCode == Constants.TAKE_PHOTO_REQUEST_CODE && !TextUtils.isEmpty(currentPhotoPath)) {
            // if contentLanguage is "ja" bypass alert dialog
            if (TextUtils.equals("ja", selectedLang)) {
                // A camera photo is flagged shouldBeDeleted, so its file is removed in onDestroy.
                addMediaItem(currentPhotoPath, true, false);
            } else {
                // YES marks the photo as sensitive and NO adds it as not sensitive; both add it.
                showTwoBtnsAlertDialog(null, sensitiveContentMsg, R.string.YES, R.string.NO, false,
                        (dialog, which) -> addMediaItem(currentPhotoPath, true, true),
                        (dialog, which) -> addMediaItem(currentPhotoPath, true, false));
            }
        } else if ((requestCode == Constants.GALLERY_PHOTO_PICK_REQUEST_CODE
                || requestCode == Constants.VIDEO_RECORD_REQUEST_CODE
                || requestCode == Constants.GALLERY_VIDEO_PICK_REQUEST_CODE) && data != null) {
            // Only recorded videos are flagged shouldBeDeleted; photos and videos picked from the
            // gallery are never deleted.
            Uri uri = data.getData();
            if (uri == null) {
                return;
            }
            // if contentLanguage is "ja" skip alert dialog
            if (TextUtils.equals("ja", selectedLang)) {
                addMediaItem(uri, requestCode == Constants.VIDEO_RECORD_REQUEST_CODE, false);
            } else {
                showTwoBtnsAlertDialog(null, sensitiveContentMsg, R.string.YES, R.string.NO, false,
                        (dialog, which) -> addMediaItem(uri, requestCode == Constants.VIDEO_RECORD_REQUEST_CODE, true),
                        (dialog, which) -> addMediaItem(uri, requestCode == Constants.VIDEO_RECORD_REQUEST_CODE, false));
            }
        }
    }

    private void prepareToSendIncident() {
        // The message is trimmed, and the organization id is read at submit time rather than when
        // the screen opened.
        incident.setReportMessage(incidentMsgTxt.getText().toString().trim());
        incident.setOrgId(DBHelper.getCurrentOrganizationId());
        // Results must be filled before the connection check so the incident is complete when
        // submitIncident runs.
        populateQuestionsResults();
        if (checkInternetConnectionAndInform()) {
            submitIncident(incident);
        }
    }

    private boolean validateIncident() {
        // Checks run in order, and the first failure shows its message and returns false: empty
        // message, total attachment size, required questions, then email format.
        if (TextUtils.isEmpty(incidentMsgTxt.getText().toString().trim())) {
            showAlertDialog(R.string.report_txt_empty_err);
            return false;
        }
        if (mediaItems.size() > 0 && !checkFileSize()) {
            showAlertDialog(R.string.max_attachment_size_exceeded_err);
            return false;
        }
        if (!isRequiredDynamicAnswersOk()) {
            showAlertDialog(R.string.report_required_questions_error);
            return false;
        }
        //check in case an invalid email address provided
        for (DynamicQuestion dynamicQuestion : dynamicQuestions) {
            // An empty email answer passes here; whether an email is required is handled by
            // isRequiredDynamicAnswersOk.
            if (dynamicQuestion.getTypeId() == Constants.DYNAMIC_QUESTION_TYPE_EMAIL_ID
                    && !TextUtils.isEmpty(dynamicQuestion.getTextAnswer())
                    && !EmailHelper.isValidEmail(dynamicQuestion.getTextAnswer())) {
                showAlertDialog(R.string.report_invalid_email_error);
                return false;
            }
        }
        return true;
    }


    private boolean isRequiredDynamicAnswersOk() {
        for (DynamicQuestion dr : dynamicQuestions) {
            // Whether a question counts as answered is decided by isUserAnswer alone.
            if (dr.isRequired() && !dr.isUserAnswer()) {
                return false;
            }
        }
        return true;
    }

    private void populateQuestionsResults() {
        // Results are ordered with the initial question's selections first, then dynamicQuestions
        // in sorted order.
        List<DynamicQuestionResult> questionsResults = new ArrayList<>();
        //first, get values from the initial question
        if (initialQuestion != null) {
            if (initialQuestion.getAnswers() != null) {
                for (DynamicAnswer answer : initialQuestion.getAnswers()) {
                    if (answer.isSelected()) {
                        questionsResults.add(new DynamicQuestionResult(
                                initialQuestion.getId(),
                                initialQuestion.getLabel(),
                                answer.getId(),
                                answer.getLabel()));
                    }
                }
            }
        }
        if (dynamicQuestions != null && dynamicQuestions.size() > 0) {
            for (DynamicQuestion dynamicQuestion : dynamicQuestions) {
                int typeId = dynamicQuestion.getTypeId();
                switch (typeId) {
                    case Constants.DYNAMIC_QUESTION_TYPE_TEXTBOX_ID:
                    case Constants.DYNAMIC_QUESTION_TYPE_DATE_ID:
                    case Constants.DYNAMIC_QUESTION_TYPE_EMAIL_ID:
                        // Text, date and email answers that are empty are skipped; the others are
                        // sent with answer id 0 because there is no predefined answer.
                        if (TextUtils.isEmpty(dynamicQuestion.getTextAnswer())) {
                            continue;
                        }
                        questionsResults.add(new DynamicQuestionResult(
                                dynamicQuestion.getId(),
                                dynamicQuestion.getLabel(),
                                0L,
                                dynamicQuestion.getTextAnswer()));
                        break;
                    case Constants.DYNAMIC_QUESTION_TYPE_CHECKBOX_ID:
                        // A checkbox always adds a row, and its value is the localized YES or NO
                        // string, so the text sent follows the app's language.
                        boolean chkVal = dynamicQuestion.getChkValue();
                        int chkAnswerId = chkVal ? R.string.YES : R.string.NO;
                        questionsResults.add(new DynamicQuestionResult(
                                dynamicQuestion.getId(),
                                dynamicQuestion.getLabel(),
                                0L,
                                getString(chkAnswerId)));
                        break;
                    default:
                        // Choice questions add one row per selected answer, so a multi-select
                        // question can give several rows with the same question id.
                        for (DynamicAnswer answer : dynamicQuestion.getAnswers()) {
                            if (answer.isSelected()) {
                                questionsResults.add(new DynamicQuestionResult(
                                        dynamicQuestion.getId(),
                                        dynamicQuestion.getLabel(),
                                        answer.getId(),
                                        answer.getLabel()));
                            }
                        }
                        break;
                }
            }
        }
        incident.setQuestionsResults(questionsResults);
    }

    @Override
    void onSubmitIncidentSuccess(Incident incident, String message) {
        // The returned incident, which carries the id and retrieval code, replaces the local one
        // and is saved before any media upload.
        this.incident = incident;
        DBHelper.save(this.incident);
        //START UPDATE WITH MEDIA IF MEDIA ITEMS PRESENT
        if (mediaItems.size() > 0) {
            if (isInternetConnection()) {
                requestIncidentUpdateInitial(this.incident.getId(), mediaItems);
            } else {
                handleSubmitOrUpdateResult(R.string.media_upload_err);
            }
        } else {
            // An empty server message falls back to the default success text.
            handleSubmitOrUpdateResult(TextUtils.isEmpty(message) ? getString(
                    R.string.incident_submit_success) : message);
        }
    }

    @Override
    void onSubmitIncidentFailure() {
        // The result screen still opens after a failed submit, with the local incident that was
        // never replaced.
        handleSubmitOrUpdateResult(R.string.incident_submit_err);
    }

    @Override
    void onUpdateIncidentInitialFailure(String errMsg) {
        handleSubmitOrUpdateResult(errMsg);
    }

    @Override
    void onUpdateIncidentFinished(String message) {
        // Same fallback as a submit without media: an empty message becomes the default success
        // text.
        handleSubmitOrUpdateResult(TextUtils.isEmpty(message) ? getString(
                R.string.incident_submit_success) : message);
    }

    private void handleSubmitOrUpdateResult(int messageId) {
        handleSubmitOrUpdateResult(getString(messageId));
    }

    private void handleSubmitOrUpdateResult(String message) {
        // Every path ends here; the dialog's button opens the result screen with whatever incident
        // the field holds at that moment.
        showAlertDialog("", message, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startResultActivity(incident);
            }
        });
    }

    private void startResultActivity(Incident incident) {
        // Id and retrieval code are passed on, and finish removes the report screen from the back
        // stack.
        Intent intent = new Intent(this, SubmitIncidentResultActivity.class);
        intent.putExtra("incidentId", incident.getId());
        intent.putExtra("incidentPassword", incident.getRetrievalCode());
        startActivity(intent);
        finish();
    }

    @Override
    void addMediaItem(String path, boolean shouldBeDeleted, boolean isSensitiveContent) {
        // A missing or unreadable file is dropped without notice.
        File file = new File(path);
        if (file.exists() && file.canRead()) {
            MediaItem mediaItem = new MediaItem(path, shouldBeDeleted);
            mediaItem.setSensitive(isSensitiveContent);
            mediaItems.add(mediaItem);
            photoLayout.addPhotoView(this, mediaItem);
        }
    }

    private boolean checkFileSize() {
        //no attachments
        if (mediaItems.size() == 0) return true;
        long allFilesSize = 0;
        for (MediaItem mediaItem : mediaItems) {
            File file = new File(mediaItem.getPath());
            // Missing or unreadable files count as zero bytes; the total of all attachments is
            // compared with the single limit.
            if (file.exists() && file.canRead()) {
                allFilesSize += file.length();
            }
        }
        // total attachment limit of 251 MB
        return allFilesSize <= Constants.MAX_TOTAL_ATTACHMENTS_SIZE;
    }

    @Override
    protected void onDestroy() {
        // Only files marked shouldBeDeleted and still writable are removed. User-picked originals
        // are kept, and so is every file while the screen is recreated for a configuration change,
        // as the restored media items still point to them.
        if (!isChangingConfigurations())
            clearTempMediaItems();
        super.onDestroy();
    }

    private void clearTempMediaItems() {
        if (mediaItems == null || mediaItems.size() == 0) {
            return;
        }
        for (MediaItem mediaItem : mediaItems) {
            // Only flagged items with a non-empty path are touched; a failed delete is only
            // logged.
            if (!mediaItem.isShouldBeDeleted() || TextUtils.isEmpty(mediaItem.getPath())) {
                continue;
            }
            File file = new File(mediaItem.getPath());
            if (file.exists() && file.canWrite()) {
                boolean isDeleted = file.delete();
                Log.d("ReportActivity", "deleted file " + isDeleted + " path " + mediaItem.getPath());
            }
        }
    }

    @Override
    public void setLocation() {
        //Check GPS Permissions
        //request
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission
                        .ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            StopitPermissionsHelper.requestLocationPermission(this);
        } else {

            LocationManager locationManager = (LocationManager) this
                    .getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null)
                return;

            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            Location location = null;
            // The network provider is tried first and GPS only if it gives nothing; no fresh fix
            // is requested, so both can be null and then no coordinates are set.
            if (isGPSEnabled || isNetworkEnabled) {
                if (isNetworkEnabled) {
                    Log.d("Network", "Network");
                    location = locationManager
                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }

                if (location == null) {
                    if (isGPSEnabled) {
                        Log.d("GPS Enabled", "GPS Enabled");
                        location = locationManager
                                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                }
            }

            if (location != null) {
                // IncidentGPSCoords takes longitude first, then latitude.
                incident.setGpsCoords(new IncidentGPSCoords(location.getLongitude(),
                        location.getLatitude()));
            }
        }
    }

    //LOCATION SETTINGS
    public void checkLocationPermissions() {
        //Check GPS Permissions
        //request
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission
                        .ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Same check that setLocation itself performs before reading the location.
            StopitPermissionsHelper.requestLocationPermission(this);
        } else {
            setLocation();
        }
    }
}
