/*
 * Drives the main screen's tabs for a joined Lincoln user. Helpers switch tabs and settle, read
 * the latest dialog's message, press a dialog button, and find the contact-options popup among the
 * window manager's root views. Tests cover the help contacts and dialing, and a language choice
 * reaching request headers and surviving a new host. They also cover setting and removing a secure
 * code, and the code check in front of a chat opened by a broadcast.
 */
package com.pelrano.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pelrano.R;
import com.pelrano.SeededUser;
import com.pelrano.activity.ChangeLanguageActivity;
import com.pelrano.activity.MainActivity;
import com.pelrano.activity.MessengerActivity;
import com.pelrano.activity.SecureCodeCheckActivity;
import com.pelrano.api.ApiManager;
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
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The Get Help and More tabs of a joined Lincoln user, started from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndMoreTest {
    private BackendServer server;
    /**
     * Not final because the language test closes this host and replaces it. tearDown then closes
     * the replacement.
     */
    private AndroidHost host = new AndroidHost();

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
     * As the tests use them, index 1 is the reports page, 2 the help contacts and 3 the more menu.
     * Returns the activity that is current once the host settles.
     */
    private Activity tab(int index) {
        ((ViewPager) host.current().findViewById(R.id.main_view_pager)).setCurrentItem(index);
        return host.settle();
    }

    private String message() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Returns null when no dialog has been shown or the latest one is dismissed.
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.settle();
    }

    /**
     * The popup is its own window outside the activity's view tree. So the window manager's
     * private root-view list is read by reflection, and the first shown root holding the options
     * list wins. Returns null when none is open.
     */
    private RecyclerView popupOptions() {
        for (View window : ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews")) {
            if (window.isShown() && window.findViewById(R.id.help_options_list_view) != null) {
                return window.findViewById(R.id.help_options_list_view);
            }
        }
        return null;
    }

    @Test
    public void contactWithTwoOptionsOpensThePopupAndPhoneOnlyDials() {
        host.launch();
        RecyclerView contacts = tab(2).findViewById(R.id.help_centers_recycler_view);
        // The first contact opens a popup with two options. Picking the first sends out an sms
        // intent that the host records.
        host.tap(contacts.getChildAt(0));
        RecyclerView options = popupOptions();
        assertEquals(2, options.getChildCount());
        options.getChildAt(0).performClick();
        host.settle();
        assertEquals("sms:741741", host.otherApps().get(0).getDataString());
        // The second contact has only a phone number, so tapping it dials directly with no popup.
        host.tap(contacts.getChildAt(1));
        Intent dial = host.otherApps().get(1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+12175550100", dial.getDataString());
        assertNull(popupOptions());
        // With activity checking on, the dial intent has nothing to handle it, so the next tap
        // shows the not-available message instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        host.tap(contacts.getChildAt(1));
        assertEquals(host.current().getString(R.string.not_available_tel), message());
    }

    @Test
    public void spanishChosenReachesTheRequestHeaderAndOutlivesARestart() {
        host.launch();
        // The language header the backend recorded for that path. It is English before any choice
        // is made.
        assertEquals("en", server.language("/v5/intellicodes/check_in"));
        host.tap(tab(3).findViewById(R.id.more_language_ripple));
        host.tap(host.current().findViewById(R.id.language_sp_ripple));
        assertEquals(MainActivity.class, host.current().getClass());
        assertEquals("es", SharedPrefsHelper.getSelectedAppLanguage(host.current()));
        // Choosing Spanish returns to main, saves the choice and sends it on the reports request
        // that follows.
        assertEquals("es", server.language("/v5/intellicodes/incidents/list"));
        // A new host stands for a restart. Its launch takes both the locale and the check-in
        // header from the saved choice.
        host.close();
        host = new AndroidHost();
        Activity main = host.launch();
        assertEquals("es", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("es", server.language("/v5/intellicodes/check_in"));
        host.tap(tab(3).findViewById(R.id.more_language_ripple));
        // Choosing the language already in use stays on the language screen and shows an alert.
        host.tap(host.current().findViewById(R.id.language_sp_ripple));
        assertEquals(ChangeLanguageActivity.class, host.current().getClass());
        assertEquals(host.current().getString(R.string.change_lang_alert), message());
    }

    @Test
    public void firstActivityVisitSetsACodeAndWrongCodesAreRefused() {
        host.launch();
        tab(1);
        assertEquals(host.current().getString(R.string.secure_code_first_visit_msg), message());
        press(DialogInterface.BUTTON_POSITIVE);
        Activity manager = host.current();
        ((EditText) manager.findViewById(R.id.secure_code_manager_new_code_edt)).setText("1234");
        ((EditText) manager.findViewById(R.id.secure_code_manager_confirm_code_edt)).setText("1243");
        host.tap(manager.findViewById(R.id.secure_code_manager_save_ripple));
        assertEquals(host.current().getString(R.string.code_confirmation_err), message());
        press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) manager.findViewById(R.id.secure_code_manager_confirm_code_edt)).setText("1234");
        host.tap(manager.findViewById(R.id.secure_code_manager_save_ripple));
        press(DialogInterface.BUTTON_POSITIVE);
        // After the dialog shown on saving is accepted, main is back and the code is stored and
        // enabled.
        assertEquals(MainActivity.class, host.current().getClass());
        assertEquals("1234", SharedPrefsHelper.getSecureCode(manager));
        assertTrue(SharedPrefsHelper.isSecureCodeEnabled(manager));
        host.tap(tab(3).findViewById(R.id.more_security_code_ripple));
        host.tap(host.current().findViewById(R.id.secure_code_menu_remove_ripple));
        manager = host.current();
        ((EditText) manager.findViewById(R.id.secure_code_manager_current_code_edt)).setText("4321");
        host.tap(manager.findViewById(R.id.secure_code_manager_save_ripple));
        assertEquals(host.current().getString(R.string.current_code_err), message());
        assertEquals("1234", SharedPrefsHelper.getSecureCode(manager));
    }

    @Test
    public void chatOpenedFromAPushAsksForTheCode() {
        // With a code stored, a new-message broadcast must pass the code check before the chat
        // opens.
        SharedPrefsHelper.saveSecureCode(RuntimeEnvironment.getApplication(), "1234");
        host.launch();
        Intent push = new Intent("actionNewMessengerMessage").putExtra("notificationTitle", "Lincoln High School")
                .putExtra("notificationBody", "New message").putExtra("notificationSenderId", 101L)
                .putExtra("incidentId", 100101L);
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        host.settle();
        // The broadcast shows a dialog, and accepting it leads to the check screen.
        press(DialogInterface.BUTTON_POSITIVE);
        Activity check = host.current();
        assertEquals(SecureCodeCheckActivity.class, check.getClass());
        ((EditText) check.findViewById(R.id.notifications_secure_current_code_edt)).setText("4321");
        host.tap(check.findViewById(R.id.notifications_secure_code_save_ripple));
        assertEquals(host.current().getString(R.string.current_code_err), message());
        press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) check.findViewById(R.id.notifications_secure_current_code_edt)).setText("1234");
        host.tap(check.findViewById(R.id.notifications_secure_code_save_ripple));
        assertEquals(MessengerActivity.class, host.current().getClass());
        // The incident id from the broadcast extras is carried through the check screen to the
        // chat.
        assertEquals(100101L, host.current().getIntent().getLongExtra("incidentId", 0));
    }
}
