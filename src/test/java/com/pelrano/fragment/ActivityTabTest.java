/*
 * Exercises the second page of the main screen for a user joined to the seeded Lincoln org, with a
 * fresh backend per test. One test declines the first-visit secure-code invitation, then opens a
 * listed report. One turns the code off and retrieves a report by id and password through the
 * toolbar toggle. One stores a code and checks that the gate over the list opens only for that
 * code.
 */
package com.pelrano.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pelrano.R;
import com.pelrano.SeededUser;
import com.pelrano.activity.MainActivity;
import com.pelrano.activity.ReportDetailsActivity;
import com.pelrano.api.ApiManager;
import com.pelrano.stubs.AndroidHost;
import com.pelrano.stubs.BackendServer;
import com.pelrano.utils.SecureCodeHelper;
import com.pelrano.utils.SharedPrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Activity tab of a joined Lincoln user: the reports list from the backend stand-in, retrieving
 * a report by id and password, and the secure-code gate over the list.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityTabTest {
    private BackendServer server;
    private final AndroidHost host = new AndroidHost();
    /**
     * Used to resolve expected strings and to write preferences before any activity is launched.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = AndroidHost.startBackend();
        ApiManager.reset();
        SeededUser.join(SeededUser.LINCOLN);
    }

    @After
    public void tearDown() {
        host.close();
        server.stop();
    }

    /**
     * Checks that the joined user lands on MainActivity, then moves the pager to index 1. Settling
     * lets that page's fragment finish loading before any assertions.
     */
    private void openActivityTab() {
        main = host.launch();
        assertEquals(MainActivity.class, main.getClass());
        ((ViewPager) main.findViewById(R.id.main_view_pager)).setCurrentItem(1);
        host.settle();
    }

    private String dialogText() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Returns an empty string when no dialog has been shown or the latest one is dismissed. A
        // comparison against an expected message then fails instead of throwing.
        return d != null && d.isShowing() ? ((TextView) d.findViewById(android.R.id.message)).getText().toString() : "";
    }

    @Test
    public void firstVisitListsTheReportsAndViewOpensTheAnswers() {
        openActivityTab();
        // With no code stored, the first visit shows the invitation. Its negative button skips
        // setting a code and leaves the list visible.
        assertEquals(context.getString(R.string.secure_code_first_visit_msg), dialogText());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();

        RecyclerView list = main.findViewById(R.id.incidents_recycler_view);
        assertTrue(list.isShown());
        // The backend returns two reports for this user. They are shown in this order, each id
        // prefixed with '#'.
        assertEquals(2, list.getChildCount());
        assertEquals("#100101", ((TextView) list.getChildAt(0).findViewById(R.id.incident_id)).getText().toString());
        assertEquals("#100102", ((TextView) list.getChildAt(1).findViewById(R.id.incident_id)).getText().toString());

        host.tap(list.getChildAt(0).findViewById(R.id.incident_details_ripple));
        assertEquals(ReportDetailsActivity.class, host.current().getClass());
        String details = host.describe();
        assertTrue(details, details.contains("#100101") && details.contains("Where did it happen?\n  Online")
                && details.contains("Someone keeps posting mean comments"));
    }

    @Test
    public void retrieveByIdAndPasswordOpensTheReportReadOnly() {
        // Turned off first, so no code prompt covers the page when the toolbar button is used.
        SharedPrefsHelper.saveSecureCodeEnabled(context, false);
        openActivityTab();
        TextView rightBtn = ((MainActivity) main).getToolbarRigntBtn();
        assertEquals(context.getString(R.string.retrieve_btn_label), rightBtn.getText().toString());
        // The right button switches between the retrieve form and the list, and its label names
        // the view it will switch to.
        rightBtn.performClick();
        host.settle();
        assertEquals(context.getString(R.string.list_btn_label), rightBtn.getText().toString());
        assertFalse(main.findViewById(R.id.incidents_recycler_view).isShown());

        EditText id = main.findViewById(R.id.incident_id_edt);
        EditText password = main.findViewById(R.id.incident_password_edt);
        id.setText("10020");
        password.setText("R8D3NV");
        // The search button stays disabled until the id has six digits. "10020" has only five.
        assertFalse("an id of five digits is too short", main.findViewById(R.id.incident_search_ripple).isEnabled());

        id.setText("100201");
        password.setText("WRONG1");
        host.tap(main.findViewById(R.id.incident_search_ripple));
        // A wrong password keeps the user on the main screen and shows the lookup error.
        assertEquals(main, host.current());
        assertEquals(context.getString(R.string.incident_by_id_and_code_err), dialogText());
        ShadowDialog.getLatestDialog().dismiss();

        password.setText("R8D3NV");
        host.tap(main.findViewById(R.id.incident_search_ripple));
        assertEquals(ReportDetailsActivity.class, host.current().getClass());
        String details = host.describe();
        assertTrue(details, details.contains("#100201") && details.contains("Riverside Middle School")
                && details.contains("Older students take our lunch money."));

        // Back returns to main, and pressing the toggle again brings the list back.
        host.back();
        rightBtn.performClick();
        host.settle();
        assertTrue(main.findViewById(R.id.incidents_recycler_view).isShown());
    }

    @Test
    public void secureCodeGateOpensOnlyForTheRightCode() {
        // With a stored code, the page opens on the code container instead of the list.
        SecureCodeHelper.saveSecureCode(context, "1234");
        openActivityTab();
        assertTrue(main.findViewById(R.id.incidents_secure_code_container).isShown());
        assertFalse(main.findViewById(R.id.incidents_list_container).isShown());

        EditText code = main.findViewById(R.id.incidents_secure_current_code_edt);
        code.setText("1111");
        host.tap(main.findViewById(R.id.incidents_secure_code_save_ripple));
        assertEquals(context.getString(R.string.current_code_err), dialogText());
        assertFalse(main.findViewById(R.id.incidents_list_container).isShown());
        ShadowDialog.getLatestDialog().dismiss();

        // After the failed attempt, the matching code swaps the two containers.
        code.setText("1234");
        host.tap(main.findViewById(R.id.incidents_secure_code_save_ripple));
        assertTrue(main.findViewById(R.id.incidents_list_container).isShown());
        assertFalse(main.findViewById(R.id.incidents_secure_code_container).isShown());
    }
}
