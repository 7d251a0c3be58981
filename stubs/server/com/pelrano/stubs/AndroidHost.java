// The host's part of running the app under Robolectric, which stands in for Android: it starts the
// manifest's launcher activity, starts every activity the app asks for, delivers results, and ends
// finished activities, as the system would; it also starts the stand-in backend for the app.
package com.pelrano.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Provider;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class AndroidHost {

    private static class Task {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final int requestCode;
        boolean stopped;

        Task(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    private final List<Task> stack = new ArrayList<>();
    private final List<Intent> otherApps = new ArrayList<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private final List<ServiceController<? extends Service>> started = new ArrayList<>();
    private final List<Intent.FilterComparison> bindable = new ArrayList<>();
    private int startId;

    static {
        // Android's key store, which Robolectric lacks, as a JVM key store
        if (Security.getProvider("AndroidKeyStore") == null) {
            Provider p = new Provider("AndroidKeyStore", "1.0", "JVM stand-in for Android's key store") {};
            p.put("KeyStore.AndroidKeyStore", "sun.security.pkcs12.PKCS12KeyStore");
            Security.addProvider(p);
        }
    }

    /** Starts the backend stand-in on a free port and points the app's fixed hosts at it. */
    public static BackendServer startBackend() throws IOException {
        BackendServer server = new BackendServer(0);
        System.setProperty("pelrano.backend", server.getUrl());
        System.setProperty("pelrano.s3", server.getUrl());
        return server;
    }

    /** Starts the app as the launcher does, and lets it run until the screen settles. */
    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        createServices(app);
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null, -1);
        return settle();
    }

    /** Creates the services of the manifest, so that binding one hands out its own binder. */
    private void createServices(Application app) {
        try {
            // Android creates a service only when it is first bound or started; here every service
            // of the manifest is made at launch and asked for its binder once.
            for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_SERVICES).services) {
                Intent intent = new Intent().setClassName(app, info.name);
                ServiceController<? extends Service> service = Robolectric.buildService(
                        Class.forName(info.name).asSubclass(Service.class), intent).create();
                services.add(service);
                IBinder binder = service.get().onBind(intent);
                if (binder != null) {
                    bindable.add(new Intent.FilterComparison(intent));
                }
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main thread, with time passing, until no activity is started or finished and no started service runs for a second. */
    public Activity settle() {
        long deadline = System.currentTimeMillis() + 30000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawFrame();
            if (startRequested() | endFinished() | serviceStarted() | networkBusy()) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 1000) {
                break;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return current();
    }

    /**
     * Runs the services the app starts (startService), as the system does: one instance per service until
     * it stops itself, when it is destroyed. True while one runs, so that settle waits for its work.
     */
    private boolean serviceStarted() {
        boolean running = false;
        for (ServiceController<? extends Service> service : new ArrayList<>(started)) {
            if (shadowOf(service.get()).isStoppedBySelf()) {
                started.remove(service);
                service.destroy();
            } else {
                running = true;
            }
        }
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric lists the intent of a bindService among the started ones too: a bind, not a start
        if (intent == null || intent.getComponent() == null || bindable.contains(new Intent.FilterComparison(intent))) {
            return running;
        }
        ServiceController<? extends Service> service = null;
        for (ServiceController<? extends Service> other : started) {
            if (other.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                service = other;
            }
        }
        try {
            if (service == null) {
                // Android keeps one instance per service for binds and starts alike; a started one
                // here is a new instance, apart from the one made for binding.
                service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class), intent).create();
                started.add(service);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The start id counts over all services here; Android counts it per service.
        service.withIntent(intent).startCommand(0, ++startId);
        return true;
    }

    /** Whether a call of the app is on the network: OkHttp names its thread after the URL while it runs one. */
    private static boolean networkBusy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("OkHttp http")) {
                return true;
            }
        }
        return false;
    }

    /** Draws the screen in front, as the system does every frame; view animations (RippleView) advance per frame. */
    private void drawFrame() {
        View root = current() == null ? null : current().getWindow().getDecorView();
        if (root != null && root.getWidth() > 0 && root.getHeight() > 0) {
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /**
     * Touches the middle of a view and lets go, as a finger does (a RippleView reacts to touches, not to
     * performClick), shows the touch feedback for 600 ms of frames, then settles.
     */
    public Activity tap(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            drawFrame();
        }
        return settle();
    }

    /** The intents the app sent to other apps (dialer, browser, mail) so far, oldest first; none is started. */
    public List<Intent> otherApps() {
        return otherApps;
    }

    /** The activity in front, or null when the app has none left. */
    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Ends every activity, as when the app's process goes. */
    public void close() {
        while (!stack.isEmpty()) {
            end(stack.get(stack.size() - 1));
        }
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        services.clear();
        for (ServiceController<? extends Service> service : started) {
            service.destroy();
        }
        started.clear();
    }

    /** Presses back on the activity in front. */
    public Activity back() {
        current().onBackPressed();
        return settle();
    }

    /** Recreates the activity in front, as the system does on a configuration change (a rotation), then settles. */
    public Activity recreate() {
        stack.get(stack.size() - 1).controller.recreate();
        return settle();
    }

    /** Sends the app to the background, as the home key does: the activity in front is paused and stopped. */
    public void background() {
        Task top = stack.get(stack.size() - 1);
        top.controller.pause().stop();
        top.stopped = true;
    }

    /** Brings the app back from the background: the activity in front is restarted and resumed, then settles. */
    public Activity foreground() {
        Task top = stack.get(stack.size() - 1);
        top.controller.restart().resume();
        top.stopped = false;
        return settle();
    }

    private boolean startRequested() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return false;
        }
        Activity caller = null;
        int requestCode = -1;
        // Robolectric keeps one list of started-for-result intents, not one per activity: the front one asked
        for (int i = stack.size() - 1; i >= 0 && caller == null; i--) {
            Task task = stack.get(i);
            ShadowActivity.IntentForResult forResult = shadowOf(task.controller.get()).peekNextStartedActivityForResult();
            if (forResult != null && forResult.intent.filterEquals(intent)) {
                shadowOf(task.controller.get()).getNextStartedActivityForResult();
                caller = task.controller.get();
                requestCode = forResult.requestCode;
            }
        }
        start(intent, caller, requestCode);
        return true;
    }

    private void start(Intent intent, Activity caller, int requestCode) {
        Class<? extends Activity> activityClass;
        try {
            activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException | NullPointerException e) {
            // Another app's screen (dialer, browser, mail): the host's, not started here
            otherApps.add(intent);
            return;
        }
        // CLEAR_TASK works on its own here; Android honours it only together with
        // FLAG_ACTIVITY_NEW_TASK.
        boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        boolean clearTop = false;
        for (Task task : stack) {
            // CLEAR_TOP clears only down to a running instance; without one it starts like any other
            clearTop |= (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && task.controller.get().getClass() == activityClass;
        }
        for (int i = stack.size() - 1; i >= 0 && (clearTask || clearTop); i--) {
            Task task = stack.get(i);
            boolean same = task.controller.get().getClass() == activityClass;
            end(task);
            if (clearTop && same) {
                break;
            }
        }
        // Launch modes and FLAG_ACTIVITY_SINGLE_TOP are not looked at, so a new instance always
        // starts, where Android may pass the intent to onNewIntent instead.
        Task previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (previous != null && !previous.stopped) {
            previous.controller.pause();
        }
        stack.add(new Task(Robolectric.buildActivity(activityClass, intent).setup(), caller, requestCode));
        if (previous != null && !previous.stopped) {
            previous.controller.stop();
            previous.stopped = true;
        }
    }

    private boolean endFinished() {
        boolean ended = false;
        for (Task task : new ArrayList<>(stack)) {
            if (task.controller.get().isFinishing()) {
                boolean wasTop = task == stack.get(stack.size() - 1);
                // Android pauses a finishing activity, resumes the one below, then stops and
                // destroys it, calling onActivityResult just before that onResume; here it is
                // destroyed first and the result reaches a caller that is still stopped.
                end(task);
                ended = true;
                if (task.caller != null && task.requestCode >= 0) {
                    ShadowActivity shadow = shadowOf(task.controller.get());
                    ReflectionHelpers.callInstanceMethod(Activity.class, task.caller, "onActivityResult",
                            ClassParameter.from(int.class, task.requestCode),
                            ClassParameter.from(int.class, shadow.getResultCode()),
                            ClassParameter.from(Intent.class, shadow.getResultIntent()));
                }
                if (wasTop && !stack.isEmpty()) {
                    Task top = stack.get(stack.size() - 1);
                    top.controller.restart().resume();
                    top.stopped = false;
                }
            }
        }
        return ended;
    }

    private void end(Task task) {
        stack.remove(task);
        if (!task.stopped) {
            task.controller.pause().stop();
        }
        task.controller.destroy();
    }

    /** The name of the activity in front and the texts it shows, with those of a dialog over it. */
    public String describe() {
        Activity activity = current();
        StringBuilder out = new StringBuilder(activity == null ? "(no activity)" : activity.getClass().getSimpleName());
        if (activity != null) {
            collectTexts(activity.getWindow().getDecorView(), out);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("\n[dialog]");
            collectTexts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    /** Saves what the activity in front draws as a PNG (needs Robolectric's native graphics). */
    public void screenshot(String path) throws IOException {
        View root = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
