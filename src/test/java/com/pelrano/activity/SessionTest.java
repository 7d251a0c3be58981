/*
 * Tests a session with two joined organizations, 101 and 102, where 102 is current after setUp. It
 * covers switching through the toolbar's selector popup, logging out from More one organization at
 * a time, and the account-state check run when the app returns to the foreground. The foreground
 * state is set through the backend's /stub/account_state endpoint before background and foreground
 * are called on the host. Screen changes that wait on downloads use settleUntilReplaced, which
 * returns whatever is in front: the same activity, a new one, or null once none remains.
 */
package com.pelrano.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrano.R;
import com.pelrano.SeededUser;
import com.pelrano.api.ApiManager;
import com.pelrano.db.DBHelper;
import com.pelrano.stubs.AndroidHost;
import com.pelrano.stubs.BackendServer;
import com.pelrano.utils.SharedPrefsHelper;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A user joined to Lincoln (101) and then Riverside (102, current): switching through the toolbar's
 * organization selector, logout from More, and the silent check-in on return to the foreground.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private BackendServer server;
    private final AndroidHost host = new AndroidHost();

    @Before
    public void setUp() throws Exception {
        server = AndroidHost.startBackend();
        ApiManager.reset();
        SeededUser.join(SeededUser.LINCOLN);
        SeededUser.join(SeededUser.RIVERSIDE);
    }

    @After
    public void tearDown() {
        host.close();
        server.stop();
    }

    /** Settles until another activity is in front (a switch first downloads the new branding). */
    private Activity settleUntilReplaced(Activity before) {
        // Settles at most ten times and returns even if nothing changed, so the caller's assertion
        // reports the failure.
        for (int i = 0; i < 10 && host.current() == before; i++) {
            host.settle();
        }
        return host.current();
    }

    private RecyclerView openSelector() {
        host.current().findViewById(R.id.stopit_organization_selector).performClick();
        host.settle();
        // The popup's content view is the list itself.
        return (RecyclerView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static String title(RecyclerView list, int position) {
        // Child 0 is the add entry, so the joined organizations start at position 1.
        return ((TextView) list.getChildAt(position).findViewById(R.id.org_selector_title)).getText().toString();
    }

    private Activity pressPositive() {
        Activity before = host.current();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return settleUntilReplaced(before);
    }

    private Activity logout() {
        host.tap(host.current().findViewById(R.id.more_logout_ripple));
        // The confirmation names the current organization, which is the one being logged out.
        assertTrue(host.describe(), host.describe().contains("Do you want to log out of "
                + DBHelper.getCurrentOrganization().getName() + "?"));
        return pressPositive();
    }

    private void setState(String stateJson) throws Exception {
        // The response is closed at once and its status is not checked.
        new OkHttpClient().newCall(new Request.Builder().url(server.getUrl() + "/stub/account_state")
                .post(RequestBody.create(MediaType.parse("application/json"), stateJson)).build()).execute().close();
    }

    private void foregroundWith(String stateJson) throws Exception {
        setState(stateJson);
        host.background();
        host.foreground();
    }

    @Test
    public void selectorSwitchesToTheOtherOrganizationAndItsTopEntryOpensTheStartScreen() {
        Activity first = host.launch();
        RecyclerView list = openSelector();
        // With 102 current, the list holds the add entry and 101 only.
        assertEquals("the add entry and the joined organizations but the current", 2, list.getChildCount());
        assertEquals("Lincoln High School", title(list, 1));

        list.getChildAt(1).performClick();
        Activity main = settleUntilReplaced(first);
        assertEquals(MainActivity.class, main.getClass());
        assertEquals(101L, DBHelper.getCurrentOrganizationId());
        assertEquals("Lincoln High School", ((TextView) main.findViewById(R.id.stopit_organization_selector)).getText());
        assertTrue(host.describe(), host.describe().contains("See something? Say something."));
        // The switch downloads the new branding, so Home's logo must be a BitmapDrawable.
        assertTrue("Home draws the downloaded logo", ((ImageView) main.findViewById(R.id.home_big_logo)).getDrawable() instanceof BitmapDrawable);
        assertEquals("Riverside Middle School", title(openSelector(), 1));

        // The top entry opens the begin screen without changing the current organization.
        openSelector().getChildAt(0).performClick();
        assertEquals(BeginActivity.class, host.settle().getClass());
        assertEquals("the current organization stays until another is joined", 101L, DBHelper.getCurrentOrganizationId());
    }

    @Test
    public void logoutMovesToTheOtherOrganizationAndFromTheLastToTheStartScreen() throws Exception {
        host.launch();
        assertEquals(MainActivity.class, logout().getClass());
        // The first logout removes 102 and its terms flag, and 101 becomes current.
        assertEquals(101L, DBHelper.getCurrentOrganizationId());
        assertNull(DBHelper.getOrganizationById(102L));
        assertFalse(SharedPrefsHelper.isTermsOfUseAccepted(RuntimeEnvironment.getApplication(), 102L));

        // Logging out of the last organization leads to the begin screen and empties the stored
        // list.
        assertEquals(BeginActivity.class, logout().getClass());
        assertTrue(DBHelper.getAllOrganizationsList().isEmpty());
        // The backend refuses a rejoin with the logged-out code, so the join's own assertion fails
        // with the server's message.
        AssertionError checkIn = assertThrows(AssertionError.class, () -> SeededUser.join(SeededUser.LINCOLN));
        assertEquals("the backend took the logout", "Invalid intellicode", checkIn.getMessage());
    }

    @Test
    public void returnToTheForegroundHandlesMaintenanceAndDeactivatedUsers() throws Exception {
        host.launch();
        // A maintenance state for 102 shows a dialog, and its OK leaves Main and the current
        // organization as they were.
        foregroundWith("{\"org_id\": 102, \"state\": \"maintenance\"}");
        assertTrue(host.describe(), host.describe().contains("The service is under maintenance."));
        assertEquals("maintenance changes nothing stored", MainActivity.class, pressPositive().getClass());
        assertEquals(102L, DBHelper.getCurrentOrganizationId());

        // Resets 102 to active first, so the next check reports only the deactivation.
        setState("{\"org_id\": 102, \"state\": \"active\"}");
        foregroundWith("{\"intellicode\": \"" + SeededUser.RIVERSIDE + "\", \"state\": \"deactivated\"}");
        assertTrue(host.describe(), host.describe().contains("Your account has been deactivated."));
        Activity main = pressPositive();
        assertEquals("logged out of Riverside only", MainActivity.class, main.getClass());
        assertEquals(101L, DBHelper.getCurrentOrganizationId());
        assertNull(DBHelper.getOrganizationById(102L));

        // Deactivating the last organization leaves no activity in front, so pressPositive returns
        // null; the deactivated flag is saved and the list is empty.
        foregroundWith("{\"intellicode\": \"" + SeededUser.LINCOLN + "\", \"state\": \"deactivated_v2\"}");
        assertNull("the last organization gone, the app closes", pressPositive());
        assertTrue(SharedPrefsHelper.isDeactivatedUser(RuntimeEnvironment.getApplication()));
        assertTrue(DBHelper.getAllOrganizationsList().isEmpty());
    }
}
