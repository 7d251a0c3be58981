package com.pelrano.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The language chosen in the app is kept in SharedPrefsHelper; without a choice the device
 * language applies.
 */
public class LocaleHelper {

    private static final String DEFAULT_LANGUAGE = "en";

    /**
     * Never null: the value is sent as the Accept-Language header.
     */
    public static String getSavedLanguage(Context context) {
        String language = SharedPrefsHelper.getSelectedAppLanguage(context);
        if (TextUtils.isEmpty(language)) {
            language = Locale.getDefault().getLanguage();
        }
        // The order is the saved choice, then the JVM default language, then "en" if both are
        // empty.
        return TextUtils.isEmpty(language) ? DEFAULT_LANGUAGE : language;
    }

    /**
     * Updates the given context's resources in place and returns a context built with the locale,
     * for attachBaseContext.
     */
    public static Context setLocale(Context context, Locale locale) {
        // This also changes the JVM default, which every Locale.getDefault() caller then sees,
        // getSavedLanguage included.
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        // Updating in place serves code that keeps the passed context and not the returned one.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return context.createConfigurationContext(configuration);
    }

    public static void saveSelectedLocale(Context context, Locale locale) {
        SharedPrefsHelper.saveSelectedAppLanguage(context, locale.getLanguage());
        applyToApp(context, locale);
    }

    /**
     * Drops the chosen language so the system locale, when known, applies again.
     */
    public static void clearLanguageSelection(Context context, Locale systemLocale) {
        SharedPrefsHelper.removeSelectedAppLanguage(context);
        // With a null locale only the saved choice is dropped, and the loaded resources keep the
        // old language.
        if (systemLocale != null) {
            applyToApp(context, systemLocale);
        }
    }

    private static void applyToApp(Context context, Locale locale) {
        // The application context is used so resources read outside any Activity follow the
        // language too.
        setLocale(context.getApplicationContext(), locale);
    }
}
