/*
 * Loads images into image views with Glide, picking a file or a URL as the source, and downloads
 * branding images on a background thread. A download goes through a Retrofit service built on
 * first use. On success, save deletes any earlier image of each known type at every target path,
 * writes the body once to the first path plus a suffix chosen from the content type or URL, and
 * copies that file to the other paths. Whatever the outcome, the callback is posted to the main
 * thread once per download, so it may touch views.
 */
package com.pelrano.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.pelrano.R;
import com.pelrano.activity.OnDownloadFinishedCallback;
import com.pelrano.api.adapters.StopitApiAdapter;
import com.pelrano.api.services.BrandingApiService;
import com.pelrano.app.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Image loading through Glide, and the branding image downloads. Downloaded files get the
 * extension of their image type appended to the given path.
 */
public class Imager {

    /**
     * All the types a saved image can have; save deletes each of these first so a path holds only
     * the newest image.
     */
    private static final String[] IMAGE_SUFFIXES = {Constants.BRANDING_IMG_PNG_FILE_SUFIX,
            Constants.BRANDING_IMG_JPG_FILE_SUFIX, Constants.BRANDING_IMG_GIF_FILE_SUFIX};
    /**
     * Built by getBrandingService on first use and shared by all downloads.
     */
    private static BrandingApiService sBrandingService;

    public static void downloadImage(Context context, String url, String filePath,
                                     OnDownloadFinishedCallback callback) {
        download(url, new String[]{filePath}, callback);
    }

    /**
     * One download, saved under both logo paths; the callback is called once.
     */
    public static void downloadLogoImage(Context context, String url, String mediumPath, String smallPath,
                                         OnDownloadFinishedCallback callback) {
        download(url, new String[]{mediumPath, smallPath}, callback);
    }

    /**
     * Takes a local file path or a remote URL.
     */
    public static void loadImageFromFile(Context context, String path, ImageView imageView) {
        File file = new File(path);
        if (file.exists()) {
            // Using the modification time as the signature makes Glide treat a rewritten file at
            // the same path as a new image instead of serving its cached copy.
            Glide.with(context).load(file).signature(new ObjectKey(file.lastModified())).into(imageView);
        } else {
            // A path with no file behind it is handed to Glide as a URL string.
            Glide.with(context).load(path).into(imageView);
        }
    }

    public static void loadSmallLogoImageFromUrl(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    public static void loadNewsIcon(Context context, String url, ImageView imageView) {
        loadIcon(context, url, imageView);
    }

    public static void loadResourceIcon(Context context, String url, ImageView imageView) {
        loadIcon(context, url, imageView);
    }

    public static void setLogo(ImageView imageView, int drawableRes) {
        imageView.setImageResource(drawableRes);
    }

    private static void loadIcon(Context context, String url, ImageView imageView) {
        // An empty URL becomes null so Glide shows the fallback drawable without a request; the
        // same small placeholder covers loading, error and missing URL.
        Glide.with(context).load(TextUtils.isEmpty(url) ? null : url)
                .placeholder(R.drawable.ic_placeholder_small)
                .error(R.drawable.ic_placeholder_small)
                .fallback(R.drawable.ic_placeholder_small)
                .into(imageView);
    }

    /**
     * Synchronized because download threads call it concurrently; without the lock two threads
     * could each build a service.
     */
    private static synchronized BrandingApiService getBrandingService() {
        if (sBrandingService == null) {
            // Every call passes an absolute @Url, so the base URL is never requested.
            sBrandingService = new Retrofit.Builder()
                    .baseUrl("http://localhost/")
                    .build()
                    .create(BrandingApiService.class);
        }
        return sBrandingService;
    }

    private static void download(final String url, final String[] paths, final OnDownloadFinishedCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // execute() blocks until the response arrives, which is why download runs it
                    // on its own thread.
                    Response<ResponseBody> response = getBrandingService().imageDownload(url).execute();
                    ResponseBody body = response.body();
                    // A non-success code or a missing body writes nothing, so the files already on
                    // disk stay as they were.
                    if (response.isSuccessful() && body != null) {
                        save(body, url, paths);
                    } else {
                        Log.e("Imager", "download failed " + response.code() + " " + url);
                    }
                } catch (Exception e) {
                    Log.e("Imager", "download failed " + url, e);
                } finally {
                    // Posting from finally runs the callback on the main thread after a success,
                    // an error response or an exception alike.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onDownloadFinished();
                        }
                    });
                }
            }
        }).start();
    }

    private static void save(ResponseBody body, String url, String[] paths) throws IOException {
        // The suffix is chosen once, so the first file and all its copies share one extension.
        String suffix = getSuffix(body.contentType(), url);
        for (String path : paths) {
            // An older image of another type would otherwise be found first.
            for (String oldSuffix : IMAGE_SUFFIXES) {
                // Deleting a file that does not exist just returns false, so a first download
                // passes through.
                new File(path + oldSuffix).delete();
            }
            // Missing directories are created for every target before anything is written.
            File parent = new File(path).getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
        }
        // BaseApiAdapter is package-private; its public writeResponseBody is reached through StopitApiAdapter.
        if (!StopitApiAdapter.writeResponseBody(body, paths[0] + suffix)) {
            // The false result becomes an exception so that download's catch logs it; the callback
            // still fires.
            throw new IOException("writing " + paths[0] + suffix + " failed");
        }
        // Copies start at index 1; with the single path from downloadImage the loop does not run.
        for (int i = 1; i < paths.length; i++) {
            copy(new File(paths[0] + suffix), new File(paths[i] + suffix));
        }
    }

    /**
     * From the image content type, else from the URL's extension; PNG when neither tells.
     */
    private static String getSuffix(MediaType contentType, String url) {
        String kind;
        if (contentType != null && "image".equalsIgnoreCase(contentType.type())) {
            kind = contentType.subtype();
        } else {
            String path = url.split("\\?")[0];
            kind = path.substring(path.lastIndexOf('.') + 1);
        }
        // Locale.US keeps the lowercasing independent of the device language.
        kind = kind.toLowerCase(Locale.US);
        if (kind.equals("gif")) {
            return Constants.BRANDING_IMG_GIF_FILE_SUFIX;
        }
        if (kind.equals("jpeg") || kind.equals("jpg")) {
            return Constants.BRANDING_IMG_JPG_FILE_SUFIX;
        }
        return Constants.BRANDING_IMG_PNG_FILE_SUFIX;
    }

    private static void copy(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                // Copies in 4096-byte chunks; the nested finally blocks close the output and then
                // the input even when a read or write throws.
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
