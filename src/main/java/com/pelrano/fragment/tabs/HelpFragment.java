/*
 * Lists crisis centres from the database and turns a tap on one into a call, SMS, email or web
 * action. setUI loads the live results and attaches a change listener that refreshes the adapter.
 * It then binds the adapter with itemSelected as the row callback, and onDestroyView removes that
 * listener. A tap builds the centre's contact options and acts at once when there is exactly one;
 * otherwise it shows a reused HelpOptionsPopup, whose choice comes back through
 * handleHelpOptionsChoice. Every path ends in handleOptionSelection, which dispatches on the
 * option type.
 */
package com.pelrano.fragment.tabs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.andexert.library.RippleView;
import com.pelrano.R;
import com.pelrano.activity.MainActivity;
import com.pelrano.adapter.GetHelpListAdapter;
import com.pelrano.app.Constants;
import com.pelrano.db.DBHelper;
import com.pelrano.models.CrisisCenter;
import com.pelrano.models.HelpOption;
import com.pelrano.utils.EmailHelper;
import com.pelrano.views.HelpOptionsPopup;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

public class HelpFragment extends BaseFragment implements HelpOptionsPopup.OnHelpOptionChoiceListener{
    private RecyclerView mRecyclerView;
    private GetHelpListAdapter mAdapter;
    private RealmResults<CrisisCenter> helpContactsList;
    private HelpOptionsPopup popup;

    @Override
    protected void initUI() {
        View v = getView();
        if(v == null) {
            return;
        }
        // setUI relies on this being set, so initUI must run with the view present.
        mRecyclerView = (RecyclerView) v.findViewById(R.id.help_centers_recycler_view);
    }

    @Override
    protected void setUI(Bundle savedInstanceState) {
        // The list is loaded before the adapter is built because the adapter is given
        // helpContactsList as its data.
        populateContactsList();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new GetHelpListAdapter(getActivity(), helpContactsList, itemSelected);
        mAdapter.bindToRecyclerView(mRecyclerView);
    }

    //region BUILDERS
    //SPECIFIC METHOD FOR HELP MODULE
    private void populateContactsList() {
        helpContactsList = DBHelper.getHelpContactsList();
        // Realm calls this when the query results change; the adapter holds the same live results,
        // so notifying it is enough to redraw, and the activity check skips this while the screen
        // is gone or closing.
        helpContactsList.addChangeListener(new RealmChangeListener<RealmResults<CrisisCenter>>() {
            @Override
            public void onChange(@ParametersAreNonnullByDefault RealmResults<CrisisCenter> element) {
                if(getActivity() != null && !getActivity().isFinishing()){
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }
    //endregion

    @Override
    public void onDestroyView() {
        // The live results outlive the view, so their change listener goes with it.
        if (helpContactsList != null)
            helpContactsList.removeAllChangeListeners();
        super.onDestroyView();
    }

    //region ITEMSELECT LISTENER & HELPERS

    /**
     * item select listener
     * It detects crisis center item and decides whether need to open options popup
     * If the centre has only one contact option, it is used directly without showing the popup
     */
    private RippleView.OnRippleCompleteListener itemSelected = new RippleView.OnRippleCompleteListener() {
        @Override
        public void onComplete(RippleView rippleView) {
            // Each row's RippleView carries its CrisisCenter as the tag; taps on anything else are
            // ignored.
            Object obj = rippleView.getTag();
            if(obj == null || !(obj instanceof CrisisCenter)){
                return;
            }
            CrisisCenter centre = (CrisisCenter) obj;
            List<HelpOption> options = getOptionsList(centre);
            int size = options.size();
            if(size == 0){
                return;
            }
            // Example: a centre with only a phone number yields one option, so the dialer opens
            // directly and no popup is shown.
            if(size == 1){
                HelpOption option = options.get(0);
                handleOptionSelection(option.getType(), option.getValue());
                return;
            }
            if(getActivity() == null) {
                return;
            }
            // The popup is created on first need and reused for later taps, with this fragment as
            // its choice listener.
            if(popup == null){
                popup = new HelpOptionsPopup(getActivity());
                popup.setOnHelpOptionChoiceListener(HelpFragment.this);
            }
            popup.show(centre.getName(), options);
        }
    };

    // option types: 1 - call, 2 - sms, 3 - email, 4 - website
    private List<HelpOption> getOptionsList(CrisisCenter center){
        // Options are added in a fixed order: call, SMS, then either email or website.
        List<HelpOption> result = new ArrayList<>();
        if(!TextUtils.isEmpty(center.getPhoneNumber())){
            result.add(new HelpOption(Constants.HELP_OPTION_MAKE_A_CALL, center.getPhoneNumber()));
        }

        if(!TextUtils.isEmpty(center.getMobilePhoneNumber())){
            result.add(new HelpOption(Constants.HELP_OPTION_SEND_SMS, center.getMobilePhoneNumber()));
        }

        if(center.isValidEmail()) {
            result.add(new HelpOption(Constants.HELP_OPTION_SEND_AN_EMAIL, center.getValidEmail()));
        }

        // Website is offered only when there is no valid email, so a centre lists at most three
        // options; e.g. phone, mobile and a valid email give call, SMS, email, while the same
        // centre with a valid URL and no valid email gives call, SMS, website.
        if(!center.isValidEmail() && center.isValidURL()){
            result.add(new HelpOption(Constants.HELP_OPTION_URL, center.getCrisisCenterWebUrl()));
        }
        return result;
    }

    @Override
    public void handleHelpOptionsChoice(HelpOptionsPopup optionsPopup, int type, String value) {
        handleOptionSelection(type, value);
    }

    @Override
    public void handleHelpOptionsCancel() {
    }

    /**
     * A type matching none of the four constants does nothing.
     */
    private void handleOptionSelection(int type, String value){
        switch(type){
            case Constants.HELP_OPTION_MAKE_A_CALL:
                makeACall(value);
                break;
            case Constants.HELP_OPTION_SEND_SMS:
                sendSMS(value);
                break;
            case Constants.HELP_OPTION_SEND_AN_EMAIL:
                sendEmail(value);
                break;
            case Constants.HELP_OPTION_URL:
                openUrl(value);
                break;
        }
    }

    private void sendEmail(String addressee) {
        // EmailHelper needs the activity as its context, so without one the tap is dropped.
        if (getActivity() == null) {
            return;
        }
        EmailHelper.sendEmail(getActivity(), addressee,
                "",
                getString(R.string.email_helper_security_exc),
                getString(R.string.email_helper_no_app_exc));
    }

    private void sendSMS(String number) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // ACTION_VIEW on an sms: URI opens the messaging app at that number without sending
            // anything; if no app handles it, startActivity throws and an alert is shown instead.
            intent.setData(Uri.parse("sms:" + number));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            showFailureAlert(R.string.not_available_sms);
        }
    }

    private void openUrl(String url) {
        try {
            // An empty URL is skipped silently; a missing browser is reported through an alert.
            if (!TextUtils.isEmpty(url)) {
                Uri webpage = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(intent);
            }
        } catch (android.content.ActivityNotFoundException e) {
            e.printStackTrace();
            showFailureAlert(R.string.not_available_browser);
        }
    }

    private void makeACall(String number) {
        try {
            Uri uri = Uri.parse("tel:" + number);
            // ACTION_DIAL only fills the dialer with the number, so the user still presses call
            // and no call permission is needed.
            Intent i = new Intent(Intent.ACTION_DIAL, uri);
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            showFailureAlert(R.string.not_available_tel);
        }
    }
    //endregion

    /**
     * Show alert dialog with error message by resId. Resource should be simple string, generally from strings.xml
     * @param resId dialog content
     */
    private void showFailureAlert(int resId) {
        // The host is cast to MainActivity, and the finishing check avoids showing a dialog on an
        // activity that is closing.
        MainActivity ma = (MainActivity) getActivity();
        if(ma != null && !ma.isFinishing()) {
            ma.showAlertDialog(resId);
        }
    }

    //region FRAGMENT BASE METHODS
    @Override
    protected int getContentView() {
        return R.layout.fragment_get_help;
    }
    //endregion
}
