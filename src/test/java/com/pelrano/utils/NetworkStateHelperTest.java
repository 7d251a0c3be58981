/*
 * Runs under Robolectric, which supplies a real Context and a shadowed ConnectivityManager. It
 * then shows NetworkStateHelper.isNetworkAvailable turning false once the shadow's active network
 * is cleared.
 */
package com.pelrano.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkStateHelperTest {

    @Test
    public void noActiveNetworkCountsAsOffline() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric's default connectivity shadow reports an active, connected network, so this
        // holds before anything is changed.
        assertTrue(NetworkStateHelper.isNetworkAvailable(context));

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NetworkStateHelper.isNetworkAvailable(context));
    }
}
