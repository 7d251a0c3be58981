/*
 * Application object that, at startup, initializes Firebase, asynchronously fetches and stores the
 * messaging instance token, initializes the database, device and resource helpers, and clears
 * Glide's disk cache on a worker thread. It registers itself for activity lifecycle callbacks,
 * counting started activities to keep a static foreground flag and posting an AppOnForegroundEvent
 * on each move to the foreground. Static flags also record whether a MessengerActivity or
 * ReportActivity is the resumed screen. A language saved in shared preferences is applied to the
 * base context at attach time and reapplied on configuration changes.
 */
package com.pelrano.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.pelrano.activity.MessengerActivity;
import com.pelrano.activity.ReportActivity;
import com.pelrano.db.DBHelper;
import com.pelrano.event.AppOnForegroundEvent;
import com.pelrano.utils.DeviceInfo;
import com.pelrano.utils.LocaleHelper;
import com.pelrano.utils.ResHelper;
import com.pelrano.utils.SharedPrefsHelper;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class StopitApp extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {
    public static boolean isProd = true;
    public static boolean isIncidentCreationRunning = false;
    public static boolean isMessengerRunning = false;
    public static long visibleChatId = 0;


    /**
     * Null until the first activity starts, so callers of the getter must handle null as well as
     * true and false.
     */
    private static Boolean isAppOnForeground;
    public static Boolean getAppForegraundState() {
        return isAppOnForeground;
    }

    private static Context sAppContext;
    public static Context getAppContext() {
        return sAppContext;
    }

    @Override
    public void onCreate() {
        Log.i(StopitApp.class.getSimpleName(), "onCreate()");
        super.onCreate();
        FirebaseApp.initializeApp(this);
        // Must be set before saveFirebaseToken and initHelpers, since the token listener and every
        // helper init read sAppContext.
        sAppContext = this.getApplicationContext();
        saveFirebaseToken();
        initHelpers();
        registerActivityLifecycleCallbacks(this);

        clearGlideCash();
    }

    /**
     * The request is asynchronous, so onCreate continues without waiting; the token is stored
     * later, from the listener.
     */
    private void saveFirebaseToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("FirebaseOnCompleteList", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = null;
                        InstanceIdResult instanceIdResult = task.getResult();
                        if (instanceIdResult != null) {
                            token = instanceIdResult.getToken();
                        }
                        // A null result or an empty token is logged but not saved to preferences.
                        if (!TextUtils.isEmpty(token)) {
                            SharedPrefsHelper.saveFirebaseToken(sAppContext, token);
                        }

                        Log.d("FirebaseOnCompleteList", "FirebaseOnCompleteListener token: " + token);
                    }
                });
    }

    private void initHelpers() {
        DBHelper.init(sAppContext);
        DeviceInfo.init(sAppContext);
        ResHelper.init(sAppContext);
    }

    /**
     * Runs on a new thread because Glide's clearDiskCache must not be called on the main thread.
     */
    private void clearGlideCash(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(StopitApp.getAppContext()).clearDiskCache();
            }
        }).start();
    }

    /**
     * Counts activities between onStart and onStop. When moving from activity A to B, B starts
     * (count 2) before A stops (count 1), so the count never reaches zero and no background state
     * is reported.
     */
    private int numStarted = 0;
    @Override
    public void onActivityStarted(Activity activity) {
        if (numStarted == 0) {
            // app went to foreground
            setAppIsOnForeground(true);
        }
        numStarted++;
    }
    @Override
    public void onActivityResumed(Activity activity) {
        // Every resume overwrites both flags, so at most one is true, and resuming any other
        // activity clears both.
        isMessengerRunning = (activity instanceof MessengerActivity);
        isIncidentCreationRunning = (activity instanceof ReportActivity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        numStarted--;
        if (numStarted == 0) {
            // app went to background
            setAppIsOnForeground(false);
        }
        // Only the flag matching the stopped activity's type is cleared, and the flags are cleared
        // regardless of the foreground count.
        if(activity instanceof MessengerActivity){
            isMessengerRunning = false;
        }
        else if (activity instanceof ReportActivity){
            isIncidentCreationRunning = false;
        }
    }
    
    /**
     * Only a switch to the foreground posts an event; going to the background just updates the
     * stored state.
     */
    void setAppIsOnForeground(boolean isOnForeground) {
        isAppOnForeground = isOnForeground;
        if(isAppOnForeground){
            EventBus.getDefault().post(new AppOnForegroundEvent());
        }
    }

    private Locale locale ;
    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, so sAppContext is not yet set and preferences are read from base;
        // with no saved language, the system locale is kept.
        String appLanguage = SharedPrefsHelper.getSelectedAppLanguage(base);
        if(!TextUtils.isEmpty(appLanguage)) {
            Locale locale = new Locale(appLanguage);
            super.attachBaseContext(LocaleHelper.setLocale(base, locale));
        } else {
            super.attachBaseContext(base);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the saved language to the application context; unlike attachBaseContext, the
        // context that setLocale returns is not used here.
        String appLanguage = SharedPrefsHelper.getSelectedAppLanguage(sAppContext);
        if(!TextUtils.isEmpty(appLanguage)) {
            Locale locale = new Locale(appLanguage);
            LocaleHelper.setLocale(sAppContext, locale);
        }
    }

    /**
     * Runs pending finalizers, then requests garbage collection twice; both are hints the runtime
     * may ignore.
     */
    public static void cleanUpMemory(){
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    // Other lifecycle stuff we're not using
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override
    public void onActivityPaused(Activity activity) {}
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override
    public void onActivityDestroyed(Activity activity) {}
}
