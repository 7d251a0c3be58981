package com.pelrano.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import com.pelrano.app.Constants;

public class EmailHelper {

    public static boolean isValidEmail(String email) {
        // Null or empty is invalid; otherwise the whole text must match Android's address pattern.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Opens the user's mail app with the addressee and subject filled in; the given messages are
     * shown when the intent is refused or no mail app is installed.
     */
    public static void sendEmail(Activity activity, String addressee, String subject,
                                 String securityExcMsg, String noAppMsg) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // SENDTO only resolves to apps that handle this URI scheme, which keeps the choice to mail
        // apps.
        intent.setData(Uri.parse(Constants.MAILTO_PREFIX + addressee));
        // The addressee also goes in EXTRA_EMAIL for apps that read it instead of the URI.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{addressee});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        try {
            activity.startActivity(intent);
        } catch (SecurityException e) {
            Toast.makeText(activity, securityExcMsg, Toast.LENGTH_LONG).show();
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, noAppMsg, Toast.LENGTH_LONG).show();
        }
    }
}
