/*
 * Shows a list of language choices and acts when a row's ripple animation completes. A language
 * row saves that language as the app locale, and the default row clears the choice back to the
 * system locale; either way the screen then closes. initUI looks up the five rows, setUI makes
 * this activity their completion listener, and onComplete maps the tapped row's id to a language.
 * If the chosen locale already matches the one in effect, an alert is shown and the screen stays
 * open.
 */
package com.pelrano.activity;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.os.ConfigurationCompat;

import com.andexert.library.RippleView;
import com.pelrano.R;
import com.pelrano.utils.LocaleHelper;
import com.pelrano.utils.SharedPrefsHelper;
import com.pelrano.views.StopitToolbar;

import java.util.Locale;

/**
 * A class representation of Change Language Activity.
 *
 */

public class ChangeLanguageActivity extends StopitActivity implements RippleView.OnRippleCompleteListener {

    /** The ripple view of default language. */
    private RippleView defaultLangRipple;

    /** The ripple view of english language. */
    private RippleView enLangRipple;

    /** The ripple view of french language. */
    private RippleView frLangRipple;

    /** The ripple view of spanish language. */
    private RippleView spLangRipple;

    /** The ripple view of japanese language. */
    private RippleView jaLangRipple;

    /** The toolbar. */
    private StopitToolbar toolbar;

    private Locale savedLocale;

    @Override
    void initUI() {
        toolbar = initToolbar();
        initOrgSelectorView();

        defaultLangRipple = findViewById(R.id.language_default_ripple);
        enLangRipple = findViewById(R.id.language_eng_ripple);
        spLangRipple = findViewById(R.id.language_sp_ripple);
        frLangRipple = findViewById(R.id.language_fr_ripple);
        jaLangRipple = findViewById(R.id.language_ja_ripple);
    }

    @Override
    void setUI(Bundle savedInstanceState) {
        orgSelector.setTitleActive(this);
        toolbar.setBackButton(this);

        defaultLangRipple.setOnRippleCompleteListener(this);
        enLangRipple.setOnRippleCompleteListener(this);
        spLangRipple.setOnRippleCompleteListener(this);
        frLangRipple.setOnRippleCompleteListener(this);
        jaLangRipple.setOnRippleCompleteListener(this);
    }

    @Override
    void initData() {
        // do nothing
    }

    @Override
    int getContentView() {
        return R.layout.activity_change_language;
    }

    @Override
    String getScreenName() {
        return "Change_Language";
    }

    @Override
    public void onComplete(RippleView rippleView) {
        String languageCode;
        // Maps each row id to a language code. An unknown id falls back to English, and the
        // default row returns early without going through setLanguage.
        switch (rippleView.getId()) {
            case R.id.language_eng_ripple:
                languageCode = "en";
                break;
            case R.id.language_sp_ripple:
                languageCode = "es";
                break;
            case R.id.language_fr_ripple:
                languageCode = "fr";
                break;
            case R.id.language_ja_ripple:
                languageCode = "ja";
                break;
            case R.id.language_default_ripple:
                clearLanguageSelection();
                return;
            default:
                languageCode = "en";
                break;
        }
        setLanguage(languageCode);
    }

    private void setLanguage(String langCode) {
        // The saved app language only decides whether the same-language alert can appear: if none
        // is saved yet, picking the current language still saves it and closes the screen.
        String appLanguageForReference = SharedPrefsHelper.getSelectedAppLanguage(this);
        // Locale.equals compares language, country and variant. A language-only locale such as
        // "fr" therefore equals the current one only when that has no country; against fr_FR the
        // save path runs.
        Locale selectedLocale = new Locale(langCode);
        // Takes the first locale of this activity's resource configuration, read through
        // ConfigurationCompat so it works on every API level.
        Locale currentLocale = ConfigurationCompat.getLocales(this.getResources().getConfiguration()).get(0);
        if (!TextUtils.isEmpty(appLanguageForReference) && selectedLocale.equals(currentLocale)) {
            showAlertDialog(R.string.change_lang_alert);
        } else {
            LocaleHelper.saveSelectedLocale(this, selectedLocale);
            finish();
        }
    }

    private void clearLanguageSelection() {
        Locale selectedLocale;
        // From API 24 (N) the configuration holds a locale list, so the first entry is used; older
        // versions expose a single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            selectedLocale = Resources.getSystem().getConfiguration().getLocales().get(0);
        } else {
            selectedLocale = Resources.getSystem().getConfiguration().locale;
        }

        // The system's preferred locale is compared with the process default locale rather than
        // with the activity's resources.
        Locale currentLocale = Locale.getDefault();

        if (selectedLocale != null && selectedLocale.equals(currentLocale)) {
            showAlertDialog(R.string.change_lang_alert);
        } else {
            // Hands the system locale to the helper, which reverts the app to following the device
            // language.
            LocaleHelper.clearLanguageSelection(this, selectedLocale);
            finish();
        }
    }
}
