package com.pelrano.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's camera and gallery under Robolectric: both apps resolve, the gallery's MediaStore
 * answers for the files added to it, and a request is answered as the app would answer it.
 */
public final class HostMedia {
    private static final List<File> files = new ArrayList<>();
    private static final List<String> types = new ArrayList<>();

    private HostMedia() {
    }

    /** The media store of the gallery: content://media/external/files/N for each added file. */
    public static class Store extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Ids are positions in the added-file list. An id past that list throws here, where
            // Android's MediaStore gives an empty cursor. Selection and sort are ignored.
            int i = Integer.parseInt(uri.getLastPathSegment());
            String[] columns = projection != null ? projection : new String[]{MediaStore.MediaColumns.DATA};
            Object[] row = new Object[columns.length];
            for (int c = 0; c < columns.length; c++) {
                row[c] = columns[c].equals(MediaStore.MediaColumns.DATA) ? files.get(i).getAbsolutePath()
                        : columns[c].equals(MediaStore.MediaColumns.MIME_TYPE) ? types.get(i)
                        : columns[c].equals(MediaStore.MediaColumns.DISPLAY_NAME) ? files.get(i).getName() : null;
            }
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(row);
            return cursor;
        }

        public String getType(Uri uri) {
            return types.get(Integer.parseInt(uri.getLastPathSegment()));
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The file always opens read-only whatever the mode, unlike MediaStore, which opens
            // for writing on "w".
            return ParcelFileDescriptor.open(files.get(Integer.parseInt(uri.getLastPathSegment())),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        public Uri insert(Uri uri, ContentValues values) {
            // This stub throws, where Android's MediaStore inserts a row and returns its URI.
            throw new UnsupportedOperationException();
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Mounts the storage, adds a camera and installs the camera and gallery apps and the gallery's media store. */
    public static void install() {
        files.clear();
        types.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Robolectric.setupContentProvider(Store.class, MediaStore.AUTHORITY);
        addApp("com.android.camera", MediaStore.ACTION_IMAGE_CAPTURE, null);
        addApp("com.android.camera", MediaStore.ACTION_VIDEO_CAPTURE, null);
        addApp("com.android.gallery", Intent.ACTION_PICK, "image/*");
        addApp("com.android.gallery", Intent.ACTION_PICK, "video/*");
    }

    private static void addApp(String pkg, String action, String type) {
        ComponentName app = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            if (type != null) filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalArgumentException(e);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** Adds the file to the gallery; its content URI. */
    private static Uri addToGallery(File file, String mimeType) {
        files.add(file);
        types.add(mimeType);
        return Uri.parse("content://" + MediaStore.AUTHORITY + "/external/files/" + (files.size() - 1));
    }

    /**
     * Answers the camera or gallery request the activity made last with the file, as that app
     * would: the camera writes the photo to the request's output URI, a recorded or picked file
     * comes back as its gallery URI.
     */
    public static void answer(Activity activity, File file, String mimeType) throws IOException {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Intent result = null;
        if (output != null) {
            try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
                out.write(Files.readAllBytes(file.toPath()));
            }
        } else {
            result = new Intent().setData(addToGallery(file, mimeType));
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
    }
}
