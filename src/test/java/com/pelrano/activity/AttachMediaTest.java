/*
 * Tests the report screen's media attachments under Robolectric against a backend started for each
 * test. The four cases are a gallery photo that must be uploaded byte for byte and recorded on the
 * incident, a text file refused for its MIME type, a camera capture that survives activity
 * recreation, and an organization whose add-media button only shows an error. Each test opens the
 * form through openReport, then drives the add-media popup with pick, where HostMedia answers the
 * gallery or camera request with a prepared file. Dialog buttons go through press and RippleView
 * buttons through tap, and both settle the host so later lookups see the resulting screen.
 */
package com.pelrano.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelrano.R;
import com.pelrano.SeededUser;
import com.pelrano.api.ApiManager;
import com.pelrano.stubs.AndroidHost;
import com.pelrano.stubs.BackendServer;
import com.pelrano.stubs.HostMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import javax.imageio.ImageIO;

/** Photos picked from the gallery on a new report: checked, uploaded to the S3 stand-in, listed on the incident. */
@RunWith(RobolectricTestRunner.class)
public class AttachMediaTest {
    /**
     * Started anew in setUp and stopped in tearDown; the S3 objects and incidents the assertions
     * read come from this instance.
     */
    private BackendServer server;
    private final AndroidHost host = new AndroidHost();

    @Before
    public void setUp() throws Exception {
        server = AndroidHost.startBackend();
        ApiManager.reset();
        // Camera and storage permissions are granted before any activity starts, so the pick and
        // capture flows run without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Installed before any activity launches, because pick depends on HostMedia.answer to
        // deliver the chosen file.
        HostMedia.install();
    }

    @After
    public void tearDown() {
        host.close();
        server.stop();
    }

    @Test
    public void pickedPhotoReachesS3AndTheIncident() throws Exception {
        ReportActivity report = openReport(SeededUser.LINCOLN);
        ViewGroup questions = report.findViewById(R.id.dynamic_questions_container);
        // Form rows 1 and 7 are the questions that must be answered before a submit succeeds, and
        // each gets its first choice here.
        for (int required : new int[]{1, 7}) {
            questions.getChildAt(required).performClick();
            host.settle();
            chooseFirstAnswer();
        }
        ((EditText) report.findViewById(R.id.send_report_msg_edt)).setText("Someone is bullying in the gym");
        // A blank 16 by 16 JPEG is written to the cache directory, and its exact bytes are later
        // compared with the uploaded object.
        File photo = new File(report.getCacheDir(), "gym.jpg");
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        pick(report, R.id.options_popup_pick_photo, photo, "image/jpeg");
        // Accepts the dialog raised after the pick, whereas the rejection and capture tests answer
        // it with the negative button.
        press(DialogInterface.BUTTON_POSITIVE);
        // The submit control is a RippleView, so it goes through tap; the positive press that
        // follows dismisses the dialog that submitting raises.
        tap(report.findViewById(R.id.report_submit_ripple));
        press(DialogInterface.BUTTON_POSITIVE);
        String done = report.getString(R.string.incident_submit_success);
        // Runs at most 500 rounds, each advancing the main looper 20 ms and sleeping 20 ms of real
        // time (about 10 s), because the upload finishes on background threads that idling the
        // looper alone cannot complete.
        for (int i = 0; i < 500 && !host.describe().contains(done); i++) { // the upload runs on the SDK's threads
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(host.describe(), host.describe().contains(done));
        assertEquals(1, server.s3().objects().size());
        Map.Entry<String, byte[]> upload = server.s3().objects().entrySet().iterator().next();
        assertArrayEquals(Files.readAllBytes(photo.toPath()), upload.getValue());
        // Removing the bucket prefix from the object key leaves the path stored on the incident,
        // and that path's fourth slash-separated segment (index 3) is parsed as the incident id.
        String key = upload.getKey().substring("pelrano-attachments/".length());
        JsonArray attachments = server.incident(Long.parseLong(key.split("/")[3])).getAsJsonArray("attachments");
        assertEquals(1, attachments.size());
        JsonObject attachment = attachments.get(0).getAsJsonObject();
        assertEquals(key, attachment.get("attachment_upload_path").getAsString());
        assertEquals("image/jpeg", attachment.get("attachment_type").getAsString());
        assertEquals(1, attachment.get("media_status").getAsInt());
        assertTrue(attachment.get("is_sensitive").getAsBoolean());
    }

    @Test
    public void unsupportedMimeTypeIsRejected() throws Exception {
        ReportActivity report = openReport(SeededUser.LINCOLN);
        File notes = new File(report.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "not a photo".getBytes());
        pick(report, R.id.options_popup_pick_photo, notes, "text/plain");
        // Declining the dialog after a text file leaves the attachment error on screen, and the
        // positive press then closes that error.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(host.describe(), host.describe().contains(report.getString(R.string.attachment_err)));
        press(DialogInterface.BUTTON_POSITIVE);
        // The refused file has been deleted, and the media row holds only its add button (one
        // child, as mediaRow describes).
        assertFalse(notes.exists());
        assertEquals(1, mediaRow(report).getChildCount());
    }

    @Test
    public void capturedPhotoOutlivesARotation() throws Exception {
        ReportActivity report = openReport(SeededUser.LINCOLN);
        File photo = new File(report.getCacheDir(), "board.jpg");
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        pick(report, R.id.options_popup_take_photo, photo, "image/jpeg");
        press(DialogInterface.BUTTON_NEGATIVE);
        // The capture is written to the app's external Pictures directory, and exactly one file is
        // expected there.
        File[] captured = report.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, captured.length);
        // Recreating the activity plays the part of a rotation; the captured file must still exist
        // afterwards.
        host.recreate();
        assertTrue(captured[0].exists());
    }

    @Test
    public void organizationWithoutMediaShowsItsMessage() throws Exception {
        ReportActivity report = openReport(SeededUser.RIVERSIDE);
        // Child 0 of the media row is the add button; for this organization clicking it yields the
        // media_not_allowed_err text.
        mediaRow(report).getChildAt(0).performClick();
        host.settle();
        assertTrue(host.describe(), host.describe().contains(report.getString(R.string.media_not_allowed_err)));
    }

    /**
     * Joins the seeded user, taps Home's report button and answers the initial question with its
     * first choice, so the activity in front is the report form.
     */
    private ReportActivity openReport(String user) throws Exception {
        SeededUser.join(user);
        host.launch().findViewById(R.id.home_report_btn).performClick();
        host.settle();
        chooseFirstAnswer();
        return (ReportActivity) host.current();
    }

    private void chooseFirstAnswer() {
        RecyclerView answers = host.current().findViewById(R.id.dynamic_question_recycler_view);
        // The list is measured and laid out by hand so the RecyclerView binds rows; without it
        // getChildAt(0) would find no view to click.
        answers.measure(1000, 1000);
        answers.layout(0, 0, 1000, 2000);
        answers.getChildAt(0).performClick();
        tap(host.current().findViewById(R.id.dynamic_save_ripple));
    }

    /** The add button, then a thumbnail per attached item. */
    private static ViewGroup mediaRow(ReportActivity report) {
        // The row is the first child of send_report_media_layout, so index 0 within it is the add
        // button.
        return (ViewGroup) ((ViewGroup) report.findViewById(R.id.send_report_media_layout)).getChildAt(0);
    }

    /** Add media → the option (pick or take a photo), answered by the host's gallery or camera with the file. */
    private void pick(ReportActivity report, int option, File file, String mimeType) throws Exception {
        // Opens the add-media popup, clicks the requested option in the latest popup window, then
        // has HostMedia return the file and MIME type as the picker's result before settling.
        mediaRow(report).getChildAt(0).performClick();
        host.settle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(option).performClick();
        HostMedia.answer(report, file, mimeType);
        host.settle();
    }

    /** A touch on a RippleView, whose listener fires once its animation has been drawn. */
    private void tap(View v) {
        // Down and up events 50 ms apart at point (5,5) form the tap.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // Each of up to 100 rounds advances the looper 20 ms and draws the decor view so the
        // ripple animation can finish and fire its listener; the loop stops early once the tap has
        // made the current activity finish.
        for (int i = 0; i < 100 && !host.current().isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            host.current().getWindow().getDecorView().draw(canvas);
        }
        host.settle();
    }

    /**
     * The latest dialog is cast to AlertDialog, so a different dialog type fails with a
     * ClassCastException.
     */
    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.settle();
    }
}
