/*
 * Tests joining an organization from the launcher under Robolectric against a backend started for
 * each test. The three paths are an access code that leads to the terms of use and then to main, a
 * parent's code that opens a list of its sub-organizations, and the code checks made before any
 * request. submitCode taps from the begin screen to the access-code screen and submits, and
 * dialogMessage reads the message of the latest dialog after asserting that it is showing. The
 * organization is stored only once the terms are accepted; declining returns to the begin screen
 * with no current organization.
 */
package com.pelrano.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pelrano.R;
import com.pelrano.api.ApiManager;
import com.pelrano.db.DBHelper;
import com.pelrano.stubs.AndroidHost;
import com.pelrano.stubs.BackendServer;
import com.pelrano.utils.SharedPrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Joining an organization from the launcher: an access code on the alternative start screen, the
 * sub-organization list of a parent's code, and the terms of use, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinOrganizationTest {
    private BackendServer server;
    private final AndroidHost host = new AndroidHost();
    /**
     * The application context, used for string resources and the SharedPrefsHelper checks.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = AndroidHost.startBackend();
        ApiManager.reset();
    }

    @After
    public void tearDown() {
        host.close();
        server.stop();
    }

    /** Opens the access-code screen from the start screen and submits the code. */
    private Activity submitCode(String code) {
        // host.tap returns the activity in front after the tap has settled, which is why the class
        // check can follow at once.
        Activity start = host.tap(host.launch().findViewById(R.id.begin_alternative_ripple));
        assertEquals(AlternativeStartActivity.class, start.getClass());
        ((EditText) start.findViewById(R.id.start_access_code_edt)).setText(code);
        return host.tap(start.findViewById(R.id.start_login_btn_ripple));
    }

    private String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        // android.R.id.message is the platform's message view inside an AlertDialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The parent list and the nested list both use this id, so one lookup serves both screens.
     */
    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.search_headered_list);
    }

    @Test
    public void accessCodeJoinsThroughTheTermsToMain() {
        Activity terms = submitCode("LINCOLN");
        assertEquals(host.describe(), TermsOfUseActivity.class, terms.getClass());
        assertEquals("Lincoln High School", ((TextView) terms.findViewById(R.id.terms_org_name)).getText().toString());
        assertNull("nothing is stored before the terms are accepted", DBHelper.getCurrentOrganization());

        terms.findViewById(R.id.terms_accept_btn).performClick();

        MainActivity main = (MainActivity) host.settle();
        // Accepting makes organization 101 current, records its terms acceptance and remembers the
        // code against that id.
        assertEquals(101L, DBHelper.getCurrentOrganizationId());
        assertTrue(SharedPrefsHelper.isTermsOfUseAccepted(context, 101L));
        assertEquals(101L, SharedPrefsHelper.getOrgIdByAccessCode(context, "LINCOLN"));

        // the new user has no reports: the Activity tab says so in list mode only
        SharedPrefsHelper.saveSecureCodeEnabled(context, false);
        ((ViewPager) main.findViewById(R.id.main_view_pager)).setCurrentItem(1);
        // Settling lets the pager show the Activity tab before the empty view is checked.
        host.settle();
        View empty = main.findViewById(R.id.incidents_empty_view);
        assertTrue(empty.isShown());
        // The toolbar's right button switches the tab to retrieve mode, which hides the empty
        // view.
        main.getToolbarRigntBtn().performClick();
        host.settle();
        assertFalse("not in retrieve mode", empty.isShown());
    }

    @Test
    public void parentCodeListsItsChildrenAndAPickRegisters() {
        Activity search = submitCode("SPRINGFIELD");
        assertEquals(host.describe(), SearchOrganizationActivity.class, search.getClass());
        assertTrue(host.describe(), host.describe().contains("Springfield Public Schools"));
        RecyclerView top = list(search);
        // The adapter holds only the three direct children of organization 200, not their
        // descendants.
        assertEquals("the direct children of 200 only", 3, top.getAdapter().getItemCount());

        // The third row opens a nested list with a single entry, and picking that entry opens the
        // terms for it.
        top.getChildAt(2).performClick();
        Activity nested = host.settle();
        assertTrue(host.describe(), nested != search && host.describe().contains("Springfield Arts Campus"));
        assertEquals(1, list(nested).getAdapter().getItemCount());

        list(nested).getChildAt(0).performClick();
        Activity terms = host.settle();
        assertEquals(host.describe(), TermsOfUseActivity.class, terms.getClass());
        assertEquals("Arts Campus Junior Academy",
                ((TextView) terms.findViewById(R.id.terms_org_name)).getText().toString());

        // Declining returns to the begin screen with no organization stored.
        terms.findViewById(R.id.terms_decline_btn).performClick();
        assertEquals(BeginActivity.class, host.settle().getClass());
        assertNull(DBHelper.getCurrentOrganization());
    }

    @Test
    public void codeLengthIsCheckedBeforeTheServerIsAsked() {
        // Two letters are refused locally with invalid_access_code, and an empty field gives
        // empty_access_code.
        Activity start = submitCode("ab");
        assertEquals(context.getString(R.string.invalid_access_code), dialogMessage());

        EditText code = start.findViewById(R.id.start_access_code_edt);
        code.setText("");
        // The IME Go action submits the same way as the login button.
        code.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(context.getString(R.string.empty_access_code), dialogMessage());

        // The padded code passes the local check, so the dialog that follows carries the server's
        // rejection text instead of a local resource.
        code.setText(" abc ");
        code.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(AlternativeStartActivity.class, host.settle().getClass());
        assertEquals("three letters reach the server, which knows no such code",
                "The access code is not valid.", dialogMessage());
    }
}
