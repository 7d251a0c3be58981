package com.pelrano.api.chat;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bound by MessengerActivity: runs one SmackConnection with the xmpp_ settings the activity stores.
 * Connecting and disconnecting block on the network, so they run one after another on a worker thread.
 */
public class SmackService extends Service {

    private static final String TAG = "SmackService";

    // Written by SmackConnection's listener callbacks; null until the first connection.
    static volatile SmackConnection.ConnectionState sConnectionState;

    private final IBinder mBinder = new LocalBinder();
    /**
     * One thread, so restarts and stops run in the order they were called and never overlap.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    // Only touched on the worker thread.
    private SmackConnection mConnection;

    /**
     * Before the first connection this reads DISCONNECTED rather than null.
     */
    public static SmackConnection.ConnectionState getState() {
        SmackConnection.ConnectionState state = sConnectionState;
        return state != null ? state : SmackConnection.ConnectionState.DISCONNECTED;
    }

    public class LocalBinder extends Binder {
        public SmackService getService() {
            return SmackService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Drops any old connection, then connects again with the settings stored now.
     */
    public void restart() {
        Log.i(TAG, "restart()");
        // Set at once on the caller's thread, so readers see CONNECTING before the worker starts.
        sConnectionState = SmackConnection.ConnectionState.CONNECTING;
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                if (mConnection != null)
                    mConnection.disconnect();
                // Set after the old connection's close callback, so the join does not see DISCONNECTED.
                sConnectionState = SmackConnection.ConnectionState.CONNECTING;
                mConnection = new SmackConnection(SmackService.this);
                try {
                    mConnection.connect();
                    // connect() can return without an exception and still not be connected; that
                    // counts as disconnected.
                    if (!mConnection.passConnection().isConnected())
                        sConnectionState = SmackConnection.ConnectionState.DISCONNECTED;
                } catch (Exception e) {
                    e.printStackTrace();
                    // The failed connection stays in mConnection, so the next restart or stop
                    // still disconnects it.
                    sConnectionState = SmackConnection.ConnectionState.DISCONNECTED;
                }
            }
        });
    }

    public void stop() {
        Log.i(TAG, "stop()");
        // Set at once, so that a restart() right after it connects again.
        sConnectionState = SmackConnection.ConnectionState.DISCONNECTED;
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                if (mConnection != null) {
                    mConnection.disconnect();
                    mConnection = null;
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // The disconnect is queued before shutdown, and shutdown still runs queued tasks; it only
        // refuses new ones.
        stop();
        mWorker.shutdown();
        super.onDestroy();
    }
}
