/*
 * Builds the settings tab from row views. initUI looks them up once, and setUI relies on those
 * lookups to attach this fragment as the shared ripple listener and to fill in the version labels.
 * onComplete then sends each finished ripple to a handler by comparing view references. The
 * privacy and about rows become visible and clickable only when the stored configuration has a
 * non-empty URL for them, and those URLs are kept in fields for the later click. Handlers fetch
 * the hosting MainActivity and pass logout, language change and navigation to it or to started
 * activities.
 */
package com.pelrano.fragment.tabs;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.andexert.library.RippleView;
import com.pelrano.R;
import com.pelrano.activity.MainActivity;
import com.pelrano.activity.PrivacyPolicyActivity;
import com.pelrano.activity.SecureCodeSettingsActivity;
import com.pelrano.activity.TermsOfUseDetailsActivity;
import com.pelrano.db.DBHelper;
import com.pelrano.models.Configuration;
import com.pelrano.models.Organization;
import com.pelrano.utils.EmailHelper;
import com.pelrano.utils.LocaleHelper;
import com.pelrano.views.LanguageOptionsPopup;
import com.pelrano.views.StopitTextView;

import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 */
public class MoreFragment extends BaseFragment implements RippleView.OnRippleCompleteListener,
                                                          LanguageOptionsPopup.OnSelectLanguageListener {

    /**
     * Each ripple is matched by reference in onComplete, so it must stay the instance assigned in
     * initUI.
     */
    private RippleView aboutRipple;
    private RippleView privacyRipple;
    private RippleView logoutRipple;
    private RippleView termsRipple;
    private RippleView feedbackRipple;
    private RippleView securityRipple;
    private RippleView languageRipple;
    private StopitTextView versionTxt;
    private StopitTextView buildTxt;
    private View privacyContainer;
    private View aboutContainer;
    /**
     * Set in setUI from the current configuration. The privacy row is clickable only after this
     * was checked to be non-empty, so a click always finds a value here.
     */
    private String privacyUrl;
    private String aboutUrl;


    @Override
    protected void initUI() {

        // getView() is null before the layout exists or after it is torn down; returning here
        // leaves every view field null.
        View view = getView();
        if(view == null) {
            return;
        }
        logoutRipple = (RippleView) view.findViewById(R.id.more_logout_ripple);
        termsRipple = (RippleView) view.findViewById(R.id.more_terms_ripple);
        feedbackRipple = (RippleView) view.findViewById(R.id.more_feedback_ripple);
        securityRipple = (RippleView) view.findViewById(R.id.more_security_code_ripple);
        languageRipple = (RippleView) view.findViewById(R.id.more_language_ripple);
        privacyContainer = view.findViewById(R.id.more_privacy_policy_container);
        // The privacy and about ripples are found inside their containers, and setUI shows each
        // container and its ripple together.
        privacyRipple = (RippleView) privacyContainer.findViewById(R.id.more_privacy_policy_ripple);
        aboutContainer = view.findViewById(R.id.more_about_container);
        aboutRipple = (RippleView) aboutContainer.findViewById(R.id.more_about_ripple);
        versionTxt = (StopitTextView) view.findViewById(R.id.more_about_version_value_txt);
        buildTxt = (StopitTextView) view.findViewById(R.id.more_about_build_value_txt);
    }

    @Override
    protected void setUI(Bundle savedInstanceState) {
        
        logoutRipple.setOnRippleCompleteListener(this);
        termsRipple.setOnRippleCompleteListener(this);
        feedbackRipple.setOnRippleCompleteListener(this);
        securityRipple.setOnRippleCompleteListener(this);
        languageRipple.setOnRippleCompleteListener(this);

        // With no configuration, or an empty URL, the container keeps its layout visibility and
        // its ripple never gets a listener, so it can never reach onComplete.
        Configuration configuration = DBHelper.getCurrentConfiguration();
        if(configuration != null) {
            privacyUrl = configuration.getPrivacyPolicyUrl();
            aboutUrl = configuration.getAboutUrl();

            if(!TextUtils.isEmpty(privacyUrl)) {
                privacyContainer.setVisibility(View.VISIBLE);
                privacyRipple.setOnRippleCompleteListener(this);
            }
            if(!TextUtils.isEmpty(aboutUrl)) {
                aboutContainer.setVisibility(View.VISIBLE);
                aboutRipple.setOnRippleCompleteListener(this);
            }
        }

        setAppInfo();
    }

    private void setAppInfo() {

        // The host is cast to MainActivity, and nothing is shown while it is missing or finishing.
        MainActivity activity = (MainActivity)getActivity();
        if(activity != null && !activity.isFinishing()) {
            PackageInfo pInfo;
            try {
                // Flags 0 ask only for basic package info. versionName fills the version label,
                // and the integer versionCode is shown as text, so 42 becomes "42".
                pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                if(pInfo != null) {
                    versionTxt.setText(pInfo.versionName);
                    buildTxt.setText(String.valueOf(pInfo.versionCode));
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private void changeLanguage() {
        
        MainActivity activity = (MainActivity)getActivity();
        if(activity != null) {
            activity.startChangeLangActivity();
        }
    }

    private void sendFeedback() {

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            String feedbackEmail = "feedback@company.example";
            String emailSubject = getString(R.string.feedback_subject);
            // EmailHelper gets the recipient, a localized subject and two localized messages, all
            // taken from resources at the time of the tap.
            EmailHelper.sendEmail(activity, feedbackEmail, emailSubject,
                    getString(R.string.email_helper_security_exc), getString(R.string.email_helper_no_app_exc));
        }
    }

    private void showTermsOfUse() {

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            Intent termsIntent = new Intent(activity, TermsOfUseDetailsActivity.class);
            // Opens the terms screen with a readOnly extra set to true.
            termsIntent.putExtra("readOnly", true);
            startActivity(termsIntent);
        }
    }

    private void showLogoutDialog() {

        final MainActivity parent = (MainActivity) getActivity();
        if (parent != null && !parent.isFinishing()) {
            // Starts empty so that the formatted question still fills its placeholder when there
            // is no current organization or it has no name.
            String tgtOrgName = "";
            Organization curOrg = DBHelper.getCurrentOrganization();
            if (curOrg != null && !TextUtils.isEmpty(curOrg.getName())) {
                tgtOrgName = curOrg.getName();
            }

            // Only one click listener is passed, and it calls parent.logout(). parent is final so
            // that the anonymous listener can capture it.
            parent.showTwoBtnsAlertDialog(getString(R.string.logout_alert_title),
                    getString(R.string.logout_alert_question, tgtOrgName),
                    R.string.logout_alert_pos_label, R.string.button_dialog_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            parent.logout();
                        }
                    });
        }
    }

    private void manageSecureCode() {
        startActivity(new Intent(getActivity(), SecureCodeSettingsActivity.class));
    }

    @Override
    public void onComplete(RippleView rippleView) {

        // Each ripple is compared by identity against the stored fields, and a ripple that matches
        // none of them is ignored.
        if (rippleView == logoutRipple) {
            showLogoutDialog();

        } else if (rippleView == termsRipple) {
            showTermsOfUse();

        } else if (rippleView == feedbackRipple) {
            sendFeedback();

        } else if (rippleView == securityRipple) {
            manageSecureCode();

        } else if (rippleView == languageRipple) {
            changeLanguage();

        } else if (rippleView == privacyRipple) {
            if(privacyUrl.contains("http://")) {
                privacyUrl = privacyUrl.replace("http://", "https://");
            }
            browseURL(privacyUrl);

        } else if(rippleView == aboutRipple){
            // The same upgrade applies to the about URL.
            if(aboutUrl.contains("http://")) {
                aboutUrl = aboutUrl.replace("http://", "https://");
            }
            browseURL(aboutUrl);
        }
    }

    private void browseURL(String url) {
        // Privacy and about pages both open in PrivacyPolicyActivity under the privacyPolicyUrl
        // extra.
        Intent intent = new Intent(getActivity(), PrivacyPolicyActivity.class);
        intent.putExtra("privacyPolicyUrl", url);
        startActivity(intent);
    }

    @Override
    public void handleSelectLanguageCancel() {
        // Nothing
    }

    @Override
    public void handleSelectLanguageChoice(Locale selectedLocale) {

        // A null choice is ignored; any other locale is saved through LocaleHelper, with the host
        // activity as context.
        if (selectedLocale == null) {
            return;
        }
        LocaleHelper.saveSelectedLocale(getActivity(), selectedLocale);
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_more;
    }
}
