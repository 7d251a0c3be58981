package com.pelrano.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.ColorStateList;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.pelrano.R;
import com.pelrano.db.DBHelper;
import com.pelrano.models.data_wrappers.UserData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HelpersTest {

    private Application app;
    private Locale locale;
    private TimeZone timeZone;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locale = Locale.getDefault();
        timeZone = TimeZone.getDefault();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        TimeZone.setDefault(timeZone);
    }

    @Test
    public void savedLanguageAndItsFallback() {
        Locale.setDefault(Locale.FRANCE);
        assertNull(SharedPrefsHelper.getSelectedAppLanguage(app));
        assertEquals("fr", LocaleHelper.getSavedLanguage(app));

        LocaleHelper.saveSelectedLocale(app, new Locale("ja"));
        assertEquals("ja", SharedPrefsHelper.getSelectedAppLanguage(app));
        assertEquals("ja", LocaleHelper.getSavedLanguage(app));
        assertEquals("ja", app.getResources().getConfiguration().locale.getLanguage());
        assertEquals("es", LocaleHelper.setLocale(app, new Locale("es"))
                .getResources().getConfiguration().locale.getLanguage());

        LocaleHelper.clearLanguageSelection(app, Locale.US);
        assertNull(SharedPrefsHelper.getSelectedAppLanguage(app));
        assertEquals("en", LocaleHelper.getSavedLanguage(app));
        LocaleHelper.clearLanguageSelection(app, null);
        assertEquals("en", LocaleHelper.getSavedLanguage(app));
    }

    @Test
    public void dateFormatsShownInLists() {
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));

        long millis = DateUtils.getBroadcastsDateMillis("2024-03-05 14:22:10");
        assertEquals(1709648530000L, millis);
        assertEquals(millis, DateUtils.getChatMessageDateMillis("2024-03-05T14:22:10.000Z"));
        assertEquals(0, DateUtils.getBroadcastsDateMillis("yesterday"));

        assertEquals("Mar 05, 2024 09:22 AM", DateUtils.getDateFormatted(millis));
        assertEquals("", DateUtils.getDateFormatted(0));
        assertEquals("March 05, 2024", DateUtils.getIncidentDateFormatted("2024-03-05 14:22:10"));
        assertEquals("05/03/2024", DateUtils.getIncidentDateFormatted("05/03/2024"));
        assertEquals("", DateUtils.getIncidentDateFormatted(null));
        assertEquals("20240305_092210", DateUtils.getMediaFilePrefixFormatted(millis));
    }

    @Test
    public void brandingFallsBackToAppColours() {
        DBHelper.init(app);
        DBHelper.onLogout();
        BrandingHelper.clearBranding(false);

        int primary = ContextCompat.getColor(app, R.color.colorPrimary);
        int gray = ContextCompat.getColor(app, R.color.tab_text_gray);
        assertFalse(BrandingHelper.isBranding());
        assertFalse(BrandingHelper.isBrandingColor());
        assertFalse(BrandingHelper.isBrandingLogo());
        assertNull(BrandingHelper.getHomeScreenMessage());
        assertEquals(primary, BrandingHelper.getMainColor(app));
        ColorStateList states = BrandingHelper.getTextStatesColors(app, R.color.tab_text_gray);
        assertEquals(primary, states.getColorForState(new int[]{android.R.attr.state_selected}, 0));
        assertEquals(gray, states.getDefaultColor());

        DBHelper.saveAllUserData(new Gson().fromJson("{\"user\":{\"user_id\":7,\"intellicode\":\"IC-7\"},"
                + "\"organization\":{\"org_id\":42},\"branding\":{\"home_screen_message\":\"Welcome\"}}",
                UserData.class));
        assertTrue(BrandingHelper.isBranding());
        assertEquals("Welcome", BrandingHelper.getHomeScreenMessage());
        assertEquals(primary, BrandingHelper.getMainColor(app));

        DBHelper.onLogout();
        BrandingHelper.clearBranding(false);
        assertFalse(BrandingHelper.isBranding());
    }

    @Test
    public void topicNamesForUserAndOrganization() {
        assertEquals("USER_IC-7", FirebaseHelper.getUserChannel("IC-7"));
        assertEquals("ORG_ID_42", FirebaseHelper.getOrgChannel(42));
    }
}
