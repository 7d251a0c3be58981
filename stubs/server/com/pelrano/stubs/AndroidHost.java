// The host's part of running the app under Robolectric, which stands in for Android: it starts the
// manifest's launcher activity, starts every activity the app asks for, delivers results, and ends
// finished activities, as the system would; it also starts the stand-in backend for the app.
package com.pelrano.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.io.IOException;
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

    /** Starts the backend stand-in on a free port and points the app's fixed hosts at it. */
    public static BackendServer startBackend() throws IOException {
        BackendServer server = new BackendServer(0);
        System.setProperty("pelrano.backend", server.getUrl());
        return server;
    }

    /** Starts the app as the launcher does, and lets it run until the screen settles. */
    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null, -1);
        return settle();
    }

    /** Runs the main thread, with time passing, until no activity is started or finished for a second. */
    public Activity settle() {
        long deadline = System.currentTimeMillis() + 30000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (startRequested() | endFinished()) {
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

    /** The activity in front, or null when the app has none left. */
    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Ends every activity, as when the app's process goes. */
    public void close() {
        while (!stack.isEmpty()) {
            end(stack.get(stack.size() - 1));
        }
    }

    /** Presses back on the activity in front. */
    public Activity back() {
        current().onBackPressed();
        return settle();
    }

    private boolean startRequested() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return false;
        }
        Activity caller = null;
        int requestCode = -1;
        for (Task task : stack) {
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
            return;
        }
        boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        for (int i = stack.size() - 1; i >= 0 && (clearTask || clearTop); i--) {
            Task task = stack.get(i);
            boolean same = task.controller.get().getClass() == activityClass;
            end(task);
            if (clearTop && same) {
                break;
            }
        }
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
