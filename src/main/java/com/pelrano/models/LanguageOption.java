/*
 * Pairs a Locale with its display name. The name is computed once, in the constructor, using the
 * default display locale at that moment.
 */
package com.pelrano.models;

import java.util.Locale;

public class LanguageOption {
    final String languageName;
    final Locale locale;

    public LanguageOption(Locale locale) {
        this.locale = locale;
        // A null locale throws NullPointerException here, and the name does not change if the
        // default locale changes later.
        this.languageName = locale.getDisplayName();
    }

    public String getLanguageName() {
        return languageName;
    }

    public Locale getLocale() {
        return locale;
    }
}
