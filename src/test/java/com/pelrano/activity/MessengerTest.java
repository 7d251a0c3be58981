/*
 * Tests a report's chat against the backend and a running chat server, with the seeded user joined
 * and the secure code turned off before any screen opens. open moves Main's pager to the Reports
 * tab and taps the messenger RippleView tagged with the incident id, which find locates by a
 * depth-first walk of the view tree. A receiver registered in setUp counts room-joined broadcasts,
 * and the tests combine that count with the adapter contents read by shown to know when the chat
 * is ready. await alternates virtual looper time with real sleeps because the chat work runs off
 * the main thread, and it fails only once its rounds run out.
 */
package com.pelrano.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.andexert.library.RippleView;
import com.pelrano.R;
import com.pelrano.SeededUser;
import com.pelrano.adapter.MessengerAdapter;
import com.pelrano.api.ApiManager;
import com.pelrano.app.Constants;
import com.pelrano.db.DBHelper;
import com.pelrano.models.messenger.Messenger;
import com.pelrano.stubs.AndroidHost;
import com.pelrano.stubs.BackendServer;
import com.pelrano.utils.SharedPrefsHelper;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A report's chat from the Reports list, through the real prosody (stubs/prosody/start.sh), the backend as admin. */
@RunWith(RobolectricTestRunner.class)
public class MessengerTest {
    private BackendServer server;
    private final AndroidHost host = new AndroidHost();
    /**
     * Each room join adds one, so the first chat expects 1 and the reopened chat expects 2.
     */
    private final AtomicInteger roomsJoined = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        server = AndroidHost.startBackend();
        ApiManager.reset();
        SeededUser.join(SeededUser.LINCOLN);
        SharedPrefsHelper.saveSecureCodeEnabled(RuntimeEnvironment.getApplication(), false);
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                roomsJoined.incrementAndGet();
            }
        }, new IntentFilter("stopitcyberbully.xmpproomjoined"));
    }

    @After
    public void tearDown() {
        host.close();
        server.stop();
    }

    @Test
    public void messageReachesTheRoomAndTheAdminReplyIsShown() throws Exception {
        // Incident 100101 starts with three messages, one of them from the admin, and the test
        // waits for those and the room join.
        Activity messenger = open(100101);
        await(() -> shown(messenger).size() == 3 && roomsJoined.get() == 1);
        assertTrue(shown(messenger).contains("admin: Can you tell us who posted the comments?"));

        ((EditText) messenger.findViewById(R.id.messenger_edt)).setText("It was Sam from 9B.");
        // After sending, the message must appear in the list and the input must be cleared.
        messenger.findViewById(R.id.messenger_send_btn).performClick();
        await(() -> shown(messenger).contains("It was Sam from 9B."));
        assertEquals("", ((EditText) messenger.findViewById(R.id.messenger_edt)).getText().toString());

        // The stub endpoint posts an admin message into the incident's room; its body carries a
        // link so link detection in chat rows is checked, and a non-200 reply puts the response
        // body in the failure message.
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(server.getUrl() + "/stub/chat_message")
                .post(RequestBody.create(MediaType.parse("application/json"),
                        "{\"incident_id\": 100101, \"body\": \"Thank you, we will talk to Sam. See https://lincoln.example/help\"}")).build()).execute()) {
            assertEquals(r.body().string(), 200, r.code());
        }
        await(() -> shown(messenger).contains("admin: Thank you, we will talk to Sam. See https://lincoln.example/help"));
        host.settle();
        // Settling binds the new row before the fifth item (position 4, the reply) is looked up.
        TextView reply = ((RecyclerView) messenger.findViewById(R.id.messenger_recycler_view))
                .findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.chat_message_text);
        // Exactly one URLSpan is expected, and it points at the posted link.
        URLSpan[] links = ((Spanned) reply.getText()).getSpans(0, reply.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals("https://lincoln.example/help", links[0].getURL());

        // After leaving and reopening, the history must reload as five messages with a second room
        // join, and the last two are the sent text and the reply.
        host.back();
        Activity reopened = open(100101);
        await(() -> shown(reopened).size() == 5 && roomsJoined.get() == 2);
        assertEquals(List.of("It was Sam from 9B.", "admin: Thank you, we will talk to Sam. See https://lincoln.example/help"), shown(reopened).subList(3, 5));
    }

    @Test
    public void onlyATextWithMoreThanSpacesCanBeSent() throws Exception {
        Activity messenger = open(100101);
        await(() -> roomsJoined.get() == 1);
        ((EditText) messenger.findViewById(R.id.messenger_edt)).setText("   ");
        // Spaces alone keep the send button INVISIBLE, while text padded with spaces makes it
        // VISIBLE.
        assertEquals(View.INVISIBLE, messenger.findViewById(R.id.messenger_send_btn).getVisibility());
        ((EditText) messenger.findViewById(R.id.messenger_edt)).setText(" ok ");
        assertEquals(View.VISIBLE, messenger.findViewById(R.id.messenger_send_btn).getVisibility());
    }

    @Test
    public void closedIncidentShowsTheClosedMessageWithoutInput() {
        // Incident 100102 is closed, so the screen shows the closed message and hides the whole
        // send container.
        Activity messenger = open(100102);
        assertEquals(MessengerActivity.class, messenger.getClass());
        assertTrue(host.describe(), host.describe().contains(messenger.getString(R.string.joining_room_closed_message)));
        assertEquals(View.GONE, messenger.findViewById(R.id.messenger_send_container).getVisibility());
        host.back();
        // Once the screen is left, no receiver remains registered for the not-sent broadcast.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("stopitcyberbully.outcomingmessagenotsent")));
    }

    @Test
    public void reportRetrievedByPasswordChatsWithItsOwnAccount() throws Exception {
        Activity main = host.launch();
        DBHelper.clear(Messenger.class); // this device keeps no chat account
        ((ViewPager) main.findViewById(R.id.main_view_pager)).setCurrentItem(1);
        host.settle();
        ((MainActivity) main).getToolbarRigntBtn().performClick();
        ((EditText) main.findViewById(R.id.incident_id_edt)).setText("100201");
        ((EditText) main.findViewById(R.id.incident_password_edt)).setText("R8D3NV");
        // Searching by id and password opens the incident's details, and its messenger button
        // opens the chat.
        host.tap(main.findViewById(R.id.incident_search_ripple));
        Activity messenger = host.tap(host.current().findViewById(R.id.incident_details_messenger_ripple));
        assertEquals(MessengerActivity.class, messenger.getClass());
        // A room join with no stored chat account shows that the retrieved report's chat still
        // connects.
        await(() -> roomsJoined.get() == 1);
    }

    /** Taps the incident's Messenger button in the Reports list. */
    private Activity open(long incidentId) {
        // Reuses the activity in front, so a reopen after back does not launch the app again.
        Activity main = host.current() == null ? host.launch() : host.current();
        ((ViewPager) main.findViewById(R.id.main_view_pager)).setCurrentItem(1);
        host.settle();
        return host.tap(find(main.getWindow().getDecorView(), incidentId));
    }

    private static RippleView find(View v, long incidentId) {
        // Both the id and a tag equal to the boxed Long must match; an Integer tag of the same
        // number would not be equal.
        if (v.getId() == R.id.incident_messenger_ripple && Long.valueOf(incidentId).equals(v.getTag()))
            return (RippleView) v;
        // The instanceof test in the loop condition ends the loop at once for a leaf; when nothing
        // matches, null is returned and handed to host.tap.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            RippleView found = find(((ViewGroup) v).getChildAt(i), incidentId);
            if (found != null) return found;
        }
        return null;
    }

    /** The messages in the chat list, those in the admin's row layout marked. */
    private static List<String> shown(Activity messenger) {
        MessengerAdapter adapter = (MessengerAdapter) ((RecyclerView) messenger.findViewById(R.id.messenger_recycler_view)).getAdapter();
        List<String> texts = new ArrayList<>();
        // Rows of the admin message view type get the "admin: " prefix, so assertions can tell who
        // sent each message.
        for (int i = 0; i < adapter.getItemCount(); i++) texts.add((adapter.getItemViewType(i) == Constants.MESSAGE_TYPE_ADMIN_MESSAGE ? "admin: " : "") + adapter.getItem(i).getMessage());
        return texts;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 1000 rounds of 20 ms of looper time plus 20 ms of sleep (about 20 s of real
        // time), then asserts the condition one last time so a timeout fails the test.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
