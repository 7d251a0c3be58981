/*
 * Covers the broadcast inbox on the second inner page of the reports tab, and push data handed to
 * the Firebase messaging service. setUp launches the main screen once per test. openInbox declines
 * the secure-code invitation and switches the inner pager. row forces a tall layout and finds a
 * row by the title of the message in its tag. push builds a data bundle, delivers it, then
 * settles.
 */
package com.pelrano.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelrano.R;
import com.pelrano.SeededUser;
import com.pelrano.activity.BroadcastDetailsActivity;
import com.pelrano.activity.MainActivity;
import com.pelrano.activity.MessengerActivity;
import com.pelrano.api.ApiManager;
import com.pelrano.models.BroadcastMessage;
import com.pelrano.stubs.AndroidHost;
import com.pelrano.stubs.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

/** The broadcast inbox against the backend stand-in, and pushes handed to the app by the Firebase stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    private BackendServer server;
    private final AndroidHost host = new AndroidHost();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = AndroidHost.startBackend();
        ApiManager.reset();
        SeededUser.join(SeededUser.LINCOLN);
        main = (MainActivity) host.launch();
    }

    @After
    public void tearDown() {
        host.close();
        server.stop();
    }

    private void tapButton(View button) {
        button.performClick();
        host.settle();
    }

    private ViewPager openInbox() {
        ((ViewPager) main.findViewById(R.id.main_view_pager)).setCurrentItem(1, false);
        // The first visit shows the secure-code invitation, which has to be dismissed before the
        // inner pager is used.
        host.settle();
        dialogButton(DialogInterface.BUTTON_NEGATIVE); // security code invitation: Not now
        ViewPager pages = main.findViewById(R.id.incidents_view_pager);
        pages.setCurrentItem(1, false);
        host.settle();
        return pages;
    }

    /** The row of the message with this title; the list is laid out tall enough to hold every row. */
    private View row(String title) {
        RecyclerView list = main.findViewById(R.id.broadcasts_recycler_view);
        // A RecyclerView has child views only for the rows it has laid out. An exact 2000-pixel
        // height makes rows below the visible area findable. A null result means the title is not
        // in the list.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getTop() + 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((BroadcastMessage) list.getChildAt(i).getTag()).getTitle())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private void dialogButton(int which) {
        tapButton(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which));
    }

    private void push(String incidentId, String title) {
        Bundle data = new Bundle();
        data.putString("google.message_id", "0:" + System.nanoTime());
        data.putString("org_id", "101");
        data.putString("incident_id", incidentId);
        data.putString("title", title);
        data.putString("body", "Open the app to read it.");
        FirebaseMessagingService.deliver(RuntimeEnvironment.getApplication(), new RemoteMessage(data));
        host.settle();
    }

    @Test
    public void inboxListsTheStandInsBroadcastsAndOpensOne() {
        ViewPager pages = openInbox();
        TabLayout tabs = ((View) pages.getParent()).findViewById(R.id.incidents_tab_layout);
        // Before anything is opened, the inbox tab's counter and a known row's read flag already
        // reflect the backend's data.
        assertEquals("3", ((TextView) tabs.getTabAt(1).getCustomView().findViewById(R.id.tab_counter_txt)).getText());
        assertTrue(((BroadcastMessage) row("Welcome back").getTag()).isRead());

        host.tap(row("Safety week poster"));
        assertEquals(BroadcastDetailsActivity.class, host.current().getClass());
        TextView text = host.current().findViewById(R.id.broadcast_details_message_txt);
        assertEquals("This year's poster is out. See https://lincoln.example/safety", text.getText().toString());
        // The link in the body becomes a URL span on the text view.
        assertEquals("https://lincoln.example/safety", text.getUrls()[0].getURL());
        // Opening the message sets its backend state to 2. The edit test later sees 1 after
        // marking a message unread.
        assertEquals(2, (int) server.inboxOf(SeededUser.LINCOLN).get("b-1001"));
        host.back();
        assertTrue(((BroadcastMessage) row("Safety week poster").getTag()).isRead());
    }

    @Test
    public void editModeMarksUnreadAndDeletesOnTheStandIn() {
        openInbox();
        // The toolbar's right button enters edit mode, where tapping a row selects it instead of
        // opening it.
        tapButton(main.getToolbarRigntBtn());
        host.tap(row("Welcome back"));
        host.tap(row("Assembly recording"));
        tapButton(main.findViewById(R.id.broadcasts_unread_btn));
        // Marking the selection unread updates both the backend entry and the row's flag. The
        // dialog shown afterwards is then accepted.
        assertEquals(1, (int) server.inboxOf(SeededUser.LINCOLN).get("b-1004"));
        assertFalse(((BroadcastMessage) row("Welcome back").getTag()).isRead());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        tapButton(main.getToolbarRigntBtn());
        host.tap(row("Assembly recording"));
        tapButton(main.findViewById(R.id.broadcasts_delete_btn));
        // Delete removes the entry from the backend inbox and its row from the list.
        assertFalse(server.inboxOf(SeededUser.LINCOLN).containsKey("b-1002"));
        assertNull(row("Assembly recording"));
        tapButton(main.getToolbarRigntBtn());
        host.tap(row("Workshops"));
        tapButton(main.findViewById(R.id.broadcasts_unread_btn)); // nothing read: no request, no progress left
        View progress = main.findViewById(R.id.apiInProgress);
        // The progress view may not exist in this layout, so either null or hidden passes.
        assertTrue(progress == null || !progress.isShown());
    }

    @Test
    public void pushShowsTheInAppDialogInFrontAndANotificationInBackground() {
        // In the foreground, a push carrying an incident id shows an in-app dialog. Accepting it
        // opens that incident's chat.
        push("100101", "New message");
        assertTrue(host.describe(), host.describe().contains("[dialog]\n  New message\n  Open the app to read it."));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MessengerActivity.class, host.current().getClass());
        assertEquals(100101L, host.current().getIntent().getLongExtra("incidentId", 0));
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Pushed again with an empty title while that chat is open, no new dialog is shown.
        push("100101", "");
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // In the background, pushes become system notifications in the app's channel. Incident id
        // 0 opens MainActivity with the broadcast action.
        host.background();
        push("0", "School news");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("stopit_notification"));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("School news", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("actionNewBroadcast", open.getAction());
        // Both chat pushes leave notifications that open their own incidents, alongside the one
        // for the broadcast.
        push("100101", "New message");
        push("100102", "New message");
        Set<Long> opens = new HashSet<>();
        for (Notification shown : shadowOf(manager).getAllNotifications()) {
            opens.add(shadowOf(shown.contentIntent).getSavedIntent().getLongExtra("incidentId", 0));
        }
        assertEquals(Set.of(0L, 100101L, 100102L), opens);
    }
}
