/*
 * Launches the app through the test host against a freshly started backend and checks where splash
 * routing ends up. With no stored user it ends on the start screen. After a seeded user joins it
 * ends on the main screen. When the backend's version record demands a newer app, it stays on the
 * splash.
 */
package com.pelrano.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrano.SeededUser;
import com.pelrano.api.ApiManager;
import com.pelrano.stubs.AndroidHost;
import com.pelrano.stubs.BackendServer;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app started from its launcher against the backend stand-in: Splash routes by the stored user
 * and by the version file.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private BackendServer server;
    private final AndroidHost host = new AndroidHost();

    @Before
    public void setUp() throws Exception {
        server = AndroidHost.startBackend();
        // Reset once the backend is up, so API state left by an earlier test does not reach this
        // one.
        ApiManager.reset();
    }

    @After
    public void tearDown() {
        host.close();
        server.stop();
    }

    @Test
    public void newUserReachesTheStartScreen() {
        assertEquals(BeginActivity.class, host.launch().getClass());
    }

    @Test
    public void storedUserWithAcceptedTermsReachesMain() throws Exception {
        SeededUser.join(SeededUser.LINCOLN);
        assertEquals(MainActivity.class, host.launch().getClass());
    }

    @Test
    public void unsupportedAppVersionShowsTheUpdateDialog() throws Exception {
        // Stores a version record whose minimum app version, 999, is higher than the running
        // build. Launch must then halt on the splash with the unsupported-version text. The
        // response is closed at once because only the stored record matters.
        new OkHttpClient().newCall(new Request.Builder().url(server.getUrl() + "/stub/version")
                .post(RequestBody.create(MediaType.parse("application/json"),
                        "{\"android\": {\"min_os_version\": 21, \"min_app_version\": 999}}")).build()).execute().close();

        assertEquals(SplashActivity.class, host.launch().getClass());
        assertTrue(host.describe(), host.describe().contains("no longer supported"));
    }
}
