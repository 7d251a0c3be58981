/*
 * Walks the report flow from Home under Robolectric, with the seeded user joined and main launched
 * in setUp. One test goes through the initial question, a form answered in every question type,
 * the warning and success dialogs and the result screen, then checks what the backend stored.
 * Another submits incomplete forms and expects each validation dialog while nothing reaches the
 * backend, and the last taps the crisis button and checks the SMS intent and the server's log.
 * openForm and answer go through the choice-question screen, and form keeps the question container
 * that type and the tests index by position.
 */
package com.pelrano.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.pelrano.R;
import com.pelrano.SeededUser;
import com.pelrano.api.ApiManager;
import com.pelrano.stubs.AndroidHost;
import com.pelrano.stubs.BackendServer;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Home's Report: initial question, the form with every question type, confirm, result; the checks; CTL. */
@RunWith(RobolectricTestRunner.class)
public class ReportIncidentTest {
    private BackendServer server;
    private final AndroidHost host = new AndroidHost();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openForm, so type and the form indexes need openForm to have run first.
     */
    private ViewGroup form;

    @Before
    public void setUp() throws Exception {
        server = AndroidHost.startBackend();
        ApiManager.reset();
        SeededUser.join(SeededUser.LINCOLN);
        host.launch();
    }

    @After
    public void tearDown() {
        host.close();
        server.stop();
    }

    /** Report → the initial question answered "Bullying" → the report form. */
    private ReportActivity openForm() {
        // Row 0 of the initial question is picked; answer also clicks the Report button and saves.
        answer(host.current().findViewById(R.id.home_report_btn), 0);
        form = host.current().findViewById(R.id.dynamic_questions_container);
        return (ReportActivity) host.current();
    }

    /** Opens a choice question, ticks its rows and saves. */
    private void answer(View question, int... rows) {
        question.performClick();
        host.settle();
        RecyclerView list = host.current().findViewById(R.id.dynamic_question_recycler_view);
        for (int row : rows) {
            // Laid out before every click so getChildAt(row) finds a bound view.
            list.measure(1000, 1000);
            list.layout(0, 0, 1000, 2000);
            list.getChildAt(row).performClick();
        }
        // The save control is a RippleView, so it goes through host.tap.
        host.tap(host.current().findViewById(R.id.dynamic_save_ripple));
    }

    /**
     * Writes into the question's answer field without opening any screen.
     */
    private void type(int question, String text) {
        ((EditText) form.getChildAt(question).findViewById(R.id.dynamic_answer_txt)).setText(text);
    }

    /**
     * Returns the screen description so callers can look for the dialog text.
     */
    private String submit(ReportActivity report) {
        report.findViewById(R.id.report_submit_ripple).performClick();
        host.settle();
        return host.describe();
    }

    private void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    @Test
    public void reportWithEveryQuestionTypeLandsInTheBackendAndTheResultShowsItsId() throws Exception {
        // Location permission plus a simulated network fix at latitude 39.78, which is read back
        // from the incident's gps_coords.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(39.78);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).simulateLocation(here);
        ReportActivity report = openForm();
        // The product is 1 only when questions 5 and 6 each have exactly one child.
        assertEquals(1, ((ViewGroup) form.getChildAt(5)).getChildCount() * ((ViewGroup) form.getChildAt(6)).getChildCount());
        // The padding is dropped before sending, as the expected answer "By the gym" shows.
        type(0, " By the gym ");
        answer(form.getChildAt(1), 1);
        answer(form.getChildAt(2), 2);
        // Question 3 is answered by a click alone, with no list screen.
        form.getChildAt(3).performClick();
        // Ticking two rows gives two answer entries with the same question id.
        answer(form.getChildAt(4), 0, 2);
        form.getChildAt(5).performClick();
        host.settle();
        ((DialogFragment) report.getSupportFragmentManager().findFragmentByTag("REPORT_ACTIVITY_CALENDAR_DIALOG"))
                .getDialog().findViewById(R.id.done_button).performClick();
        // The calendar's done button leaves the date it shows, and that displayed text becomes the
        // expected answer value.
        String date = ((TextView) form.getChildAt(5).findViewById(R.id.dynamic_answer_txt)).getText().toString();
        type(6, "me@example.com");
        answer(form.getChildAt(7), 4);
        ((EditText) report.findViewById(R.id.send_report_msg_edt)).setText("Someone is bullying in the gym");
        // Submitting first raises the false-report warning; its OK sends the report, and the
        // second OK closes the success message.
        assertTrue(submit(report).contains(app.getString(R.string.false_report_warning_1)));
        pressOk();
        pressOk(); // the success message
        // The result screen's intent carries incidentId, which defaults to 0 when absent.
        long id = host.current().getIntent().getLongExtra("incidentId", 0);
        JsonObject incident = server.incident(id);
        assertEquals("Someone is bullying in the gym", incident.get("report_message").getAsString());
        assertEquals(39.78, incident.getAsJsonObject("gps_coords").get("latitude").getAsDouble(), 1e-9);
        StringBuilder answers = new StringBuilder();
        incident.getAsJsonArray("questions").forEach(r -> answers.append(((JsonObject) r).get("question_id")).append('=')
                .append(((JsonObject) r).get("answer_value").getAsString()).append(';'));
        // The initial question's answer (id 900) comes first, then the form answers in order, with
        // a multi-choice question repeated once per ticked row.
        assertEquals("900=Bullying;1=By the gym;2=A few times;3=11;4=Yes;5=In person;5=Social media;6=" + date
                + ";7=me@example.com;8=5;", answers.toString());
        String shown = host.describe();
        // The description starts with the result activity's name and must show both the incident
        // id and its retrieval code.
        assertTrue(shown, shown.startsWith("SubmitIncidentResultActivity") && shown.contains("#" + id)
                && shown.contains(incident.get("retrieval_code").getAsString()));
        host.current().findViewById(R.id.result_done_btn).performClick();
        assertEquals(MainActivity.class, host.settle().getClass());
    }

    @Test
    public void submitRequiresAMessageTheRequiredAnswersAndAValidEmail() {
        ReportActivity report = openForm();
        // The checks come in this order: empty message, then unanswered required questions (row 7
        // still open), then an email without a dot in its domain.
        assertTrue(submit(report).contains(app.getString(R.string.report_txt_empty_err)));
        pressOk();
        ((EditText) report.findViewById(R.id.send_report_msg_edt)).setText("Someone is bullying");
        answer(form.getChildAt(1), 0);
        assertTrue(submit(report).contains(app.getString(R.string.report_required_questions_error)));
        pressOk();
        answer(form.getChildAt(7), 0);
        type(6, "me@example");
        assertTrue(submit(report).contains(app.getString(R.string.report_invalid_email_error)));
        pressOk();
        assertEquals(report, host.current());
        // The backend holds no incident under this id, so nothing was stored.
        assertNull(server.incident(100202));
    }

    @Test
    public void crisisTextLineLogsTheEventAndOpensTextingWithTheCode() throws Exception {
        host.current().findViewById(R.id.home_crisis_btn).performClick();
        // The crisis button starts an SMS intent to the asserted number with HOME as its body.
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals("sms:741741", sms.getDataString());
        assertEquals("HOME", sms.getStringExtra("sms_body"));
        // Settling lets the log request complete before the stub's log is fetched.
        host.settle();
        String log = new OkHttpClient().newCall(new Request.Builder().url(server.getUrl() + "/stub/ctl_log").build())
                .execute().body().string();
        // The log must contain a JSON array whose object ends with the asserted mobile_phone and
        // code fields.
        assertTrue(log, log.matches(".*\\[\\{[^{}]*\"mobile_phone\":\"741741\",\"code\":\"HOME\"}].*"));
        // No Android log line may contain the field name mobile_phone.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse("the phone number travels only encrypted: " + item.msg, item.msg.contains("mobile_phone"));
        }
    }
}
