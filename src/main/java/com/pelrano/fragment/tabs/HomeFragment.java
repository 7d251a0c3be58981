/*
 * Builds the home screen by applying branding to the logo and message. It then wires two buttons
 * from the current organization and the crisis text line info, both read from the database. The
 * crisis button shows only when the organization has it enabled and a mobile number exists. It
 * logs the event on MainActivity and opens the messaging app prefilled with the info's code. The
 * report button, depending on the organization, asks MainActivity to start a report or show an
 * out-of-session alert.
 */
package com.pelrano.fragment.tabs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.pelrano.R;
import com.pelrano.activity.MainActivity;
import com.pelrano.db.DBHelper;
import com.pelrano.models.CTLInfo;
import com.pelrano.models.Organization;
import com.pelrano.utils.BrandingHelper;
import com.pelrano.utils.Imager;
import com.pelrano.views.StopitTextView;

public class HomeFragment extends BaseFragment{
    private StopitTextView homeTxt;
    private View crisisBtn;
    private View reportBtn;
    private View bigLogoContainer;
    private ImageView topLogoView;
    private View crisisLabel;

    @Override
    protected void initUI() {
        View v = getView();
        if(v == null) {
            return;
        }
        homeTxt = (StopitTextView) v.findViewById(R.id.home_emergency_txt_view);
        reportBtn = v.findViewById(R.id.home_report_btn);
        bigLogoContainer = v.findViewById(R.id.home_big_logo_container);
        topLogoView = (ImageView) v.findViewById(R.id.home_big_logo);
        crisisBtn = v.findViewById(R.id.home_crisis_btn);
        crisisLabel = v.findViewById(R.id.crisis_text_line_label);

    }

    @Override
    protected void setUI(Bundle savedInstanceState) {
        // Without a branding logo the default drawable is set; otherwise this view is left as it
        // is.
        if (!BrandingHelper.isBrandingLogo()) {
            Imager.setLogo(topLogoView, R.drawable.ic_logobug);
        }
        String hsMessage = BrandingHelper.getHomeScreenMessage();
        // An empty branding message keeps the text from the layout.
        if (!TextUtils.isEmpty(hsMessage)) {
            homeTxt.setText(hsMessage);
        }

        final Organization organization = DBHelper.getCurrentOrganization();
        final CTLInfo info = DBHelper.getCTLInfo();
        // All four conditions must hold to show the button; e.g. an enabled organization whose
        // info has an empty mobile hides both the button and its label.
        if(organization != null && organization.isCtlEnabled() && info != null && !TextUtils.isEmpty(info.getMobile())) {
            crisisBtn.setVisibility(View.VISIBLE);
            crisisBtn.setOnClickListener(v -> {
                String mobile = info.getMobile();
                String message = info.getCode();
                // The event is logged only when both number and code are present, while the SMS
                // below is still attempted with an empty code, just without a prefilled body.
                if (!TextUtils.isEmpty(mobile) && !TextUtils.isEmpty(message)) {
                    ((MainActivity)getActivity()).logCTLEvent(mobile, message);
                }

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("sms:" + info.getMobile()));
                    if (!TextUtils.isEmpty(info.getCode())) {
                        // sms_body prefills the message text; the user still sends it.
                        intent.putExtra("sms_body", info.getCode());
                    }
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    showFailureAlert(R.string.not_available_sms);
                }
            });
        }else{
            crisisBtn.setVisibility(View.GONE);
            // The listener is removed as well, so the hidden button carries no action.
            crisisBtn.setOnClickListener(null);
            crisisLabel.setVisibility(View.GONE);
        }

        reportBtn.setOnClickListener(v->{
            MainActivity ma = (MainActivity) getActivity();
            if(ma == null || ma.isFinishing()) {
                return;
            }
            // organization is captured when setUI runs, so null here means there was no current
            // organization at that time.
            if (organization == null) {
                ma.showAlertDialog(R.string.unknown_err_msg);
                return;
            }

            if(organization.isReportingEnabled()) {
                ma.prepareToReport();
            } else {
                ma.showOutOfSessionAlert();
            }
        });

    }

    private void showFailureAlert(int resId) {
        MainActivity ma = (MainActivity) getActivity();
        if(ma != null && !ma.isFinishing()) {
            ma.showAlertDialog(resId);
        }
     }

    @Override
    protected int getContentView() {
        return R.layout.fragment_home;
    }
}
