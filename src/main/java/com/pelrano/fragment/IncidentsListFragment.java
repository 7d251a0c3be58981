/*
 * Shows the stored incidents as a live list, a form to retrieve one incident by id and password,
 * and a prompt for the current secure code, with only one of these visible at a time. Which one is
 * shown depends on the mode field, on two SecureCodeHelper checks, and on toolbar right-button and
 * secure-code events from the event bus. The list comes from DBHelper as live Realm results, and a
 * change listener keeps the adapter and the empty view in step with them. Taps on list rows reach
 * MainActivity through three ripple listeners that read the incident id from the tapped view's
 * tag. onResume checks again whether the code prompt is needed, unless the user just left for an
 * incident's details or messenger screen.
 */
package com.pelrano.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.andexert.library.RippleView;
import com.andexert.library.RippleView.OnRippleCompleteListener;
import com.pelrano.R;
import com.pelrano.activity.MainActivity;
import com.pelrano.adapter.IncidentsListAdapter;
import com.pelrano.app.Constants;
import com.pelrano.db.DBHelper;
import com.pelrano.event.RightButtonClickEvent;
import com.pelrano.event.RightButtonInterceptEvent;
import com.pelrano.event.SecureCodeEvent;
import com.pelrano.models.Incident;
import com.pelrano.models.Organization;
import com.pelrano.utils.SecureCodeHelper;
import com.pelrano.views.StopitEditText;
import com.pelrano.views.StopitTextView;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IncidentsListFragment extends IncidentsBaseFragment implements RippleView.OnRippleCompleteListener{
    private static final String ST_JAPANESE_LANGUAGE = "ja";
    // 2 shows the incidents list, 3 shows the incident retrieval form
    private int mode = Constants.INCIDENTS_MODE_DEFAULT;
    /**
     * Set just before opening an incident's details or messenger screen, and cleared by the next
     * onResume, so returning from that screen skips the secure code check once.
     */
    private boolean isNoSecureCodeNeeded = false;

    private RelativeLayout listContainer;
    private RecyclerView mRecyclerView;
    private RealmResults<Incident> incidentsList;
    private IncidentsListAdapter<Incident> mAdapter;
    private LinearLayout searchContainer;
    private StopitTextView emptyView;
    private StopitEditText incidentIdEdt;
    private StopitEditText passwordEdt;
    private View viewBtn;
    private RippleView searchIncidentRipple;
    // secure current code views
    private View secureCodeContainer;
    private StopitEditText secureCodeEdt;
    private StopitTextView secureSaveBtn;
    private RippleView saveCodeRipple;

    public IncidentsListFragment(){

    }

    /**
     * Acts only when the tapped view's tag is a Long incident id and the fragment still has its
     * activity; otherwise the tap does nothing.
     */
    private OnRippleCompleteListener viewIncidentListener = new RippleView.OnRippleCompleteListener() {
        @Override
        public void onComplete(RippleView view) {
            Object tag = view.getTag();
            MainActivity activity = (MainActivity) getActivity();
            if (tag != null && tag instanceof Long && activity != null){
                isNoSecureCodeNeeded = true;
                activity.startIncidentDetailsActivity((Long)tag);
            }
        }
    };

    private OnRippleCompleteListener messengerBtnListener = new RippleView.OnRippleCompleteListener() {
        @Override
        public void onComplete(RippleView view) {
            Object tag = view.getTag();
            final MainActivity activity = (MainActivity) getActivity();
            if (tag != null && tag instanceof Long && activity != null){
                isNoSecureCodeNeeded = true;
                activity.startMessengerActivity((Long) tag);
            }
        }
    };

    /**
     * The tap needs a Long id in the tag, an attached activity and a current organization. When
     * the organization allows reporting, the id is stored on the activity before the options popup
     * opens, so the chosen option applies to that incident. Otherwise the activity shows its
     * out-of-session alert.
     */
    private OnRippleCompleteListener addMediaListener = new RippleView.OnRippleCompleteListener() {
        @Override
        public void onComplete(RippleView view) {
            Object tag = view.getTag();
            if (tag == null || !(tag instanceof Long)){
                return;
            }

            final MainActivity activity = (MainActivity) getActivity();
            if (activity == null) {
                return;
            }

            Organization org = DBHelper.getCurrentOrganization();
            if (org == null) {
                activity.showAlertDialog(R.string.unknown_err_msg);
                return;
            }

            if (org.isReportingEnabled()) {
                activity.setIncidentToUpdateId((Long)tag);
                activity.showOptionsPopup(null);
            }else{
                activity.showOutOfSessionAlert();
            }
        }
    };

    /**
     * Both search fields share this watcher, so an edit to either one checks the pair again and
     * turns the retrieve button on or off.
     */
    private TextWatcher incidentDetailsWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            manageViewIncidentBtn();
        }
    };

    private TextWatcher secureCodeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            manageSecureViewBtn();
        }
    };

    /**
     * Does nothing before the view exists, because the window token comes from the root view.
     */
    public void hideKeyboard() {
        View root = getView();
        if (root == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) root.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }

        imm.hideSoftInputFromWindow(root.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_incidents_list;
    }

    @Override
    protected void initUI() {
        View root = getView();
        if (root == null) {
            return;
        }

        listContainer = (RelativeLayout) root.findViewById(R.id.incidents_list_container);
        // The search views below are looked up inside searchContainer and the recycler view inside
        // listContainer, so the layout must nest them that way or these lookups return null.
        mRecyclerView = (RecyclerView)listContainer.findViewById(R.id.incidents_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // search views
        searchContainer = (LinearLayout)root.findViewById(R.id.incidents_search_container);
        incidentIdEdt = (StopitEditText) searchContainer.findViewById(R.id.incident_id_edt);
        passwordEdt = (StopitEditText) searchContainer.findViewById(R.id.incident_password_edt);
        viewBtn = searchContainer.findViewById(R.id.incident_search_btn);
        searchIncidentRipple = (RippleView)searchContainer.findViewById(R.id.incident_search_ripple);

        emptyView = (StopitTextView)root.findViewById(R.id.incidents_empty_view);

        // secure code views
        secureCodeContainer = root.findViewById(R.id.incidents_secure_code_container);
        secureCodeEdt = (StopitEditText) root.findViewById(R.id.incidents_secure_current_code_edt);
        secureSaveBtn = (StopitTextView) root.findViewById(R.id.incidents_secure_code_save_btn);
        saveCodeRipple = (RippleView) root.findViewById(R.id.incidents_secure_code_save_ripple);
    }

    @Override
    protected void setUI(Bundle savedInstanceState) {
        // Runs only while the activity is alive; if it returns early, the adapter and listeners
        // are never set up.
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Has to run before the adapter is built and before manageListVisibility, because both
        // read incidentsList.
        populateIncidentsList(activity);
        Organization organization = DBHelper.getCurrentOrganization();
        boolean isTestingEnabled = organization != null && organization.isTestingEnabled();

        mAdapter = new IncidentsListAdapter<>(incidentsList, viewIncidentListener, addMediaListener, messengerBtnListener, true, isTestingEnabled);
        mAdapter.bindToRecyclerView(mRecyclerView);

        manageListVisibility();

        incidentIdEdt.addTextChangedListener(incidentDetailsWatcher);
        passwordEdt.addTextChangedListener(incidentDetailsWatcher);
        secureCodeEdt.addTextChangedListener(secureCodeWatcher);
        saveCodeRipple.setOnRippleCompleteListener(this);
        // The retrieve button starts out disabled; only incidentDetailsWatcher turns it on, once
        // both fields pass isIncidentDetailsValid.
        manageViewIncidentBtn(false);
        manageContainersVisibility();
    }

    /**
     * Three cases. If the secure-code invitation has not been shown, all three containers are
     * hidden. In search mode only the form shows, and the code prompt is hidden and cleared. In
     * default mode, an enabled code shows only the prompt; otherwise only the list shows.
     */
    private void manageContainersVisibility() {
        MainActivity activity = (MainActivity) getActivity();
        if (!SecureCodeHelper.isSecureCodeInvitationShown(activity)) {
            listContainer.setVisibility(View.GONE);
            secureCodeContainer.setVisibility(View.GONE);
            searchContainer.setVisibility(View.GONE);
        }else if (mode == Constants.INCIDENTS_MODE_SEARCH){
            listContainer.setVisibility(View.GONE);
            manageSecureContainer(false);
            searchContainer.setVisibility(View.VISIBLE);
        }else {
            searchContainer.setVisibility(View.GONE);
            if (SecureCodeHelper.isCodeEnabled(getActivity())) {
                listContainer.setVisibility(View.GONE);
                manageSecureContainer(true);
            }else {
                manageSecureContainer(false);
                listContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    private void populateIncidentsList(MainActivity activity) {
        incidentsList = DBHelper.getIncidentsList();
        // The listener can fire after the fragment has left its activity, or before setUI has
        // built the adapter; both cases are ignored.
        incidentsList.addChangeListener(new RealmChangeListener<RealmResults<Incident>>() {
            @Override
            public void onChange(RealmResults<Incident> results) {
                if (getActivity() == null || mAdapter == null) {
                    return;
                }

                mAdapter.notifyDataSetChanged();
                manageListVisibility();
            }
        });
    }

    @Override
    public void onDestroyView() {
        // The live results outlive the view, so their change listener goes with it.
        if (incidentsList != null)
            incidentsList.removeAllChangeListeners();
        super.onDestroyView();
    }

    /**
     * Expects incidentsList to be loaded already; the empty-state text replaces the recycler view
     * when there are no incidents.
     */
    private void manageListVisibility() {
        if (incidentsList.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }else{
            mRecyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RightButtonClickEvent event){
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null || activity.isFinishing() || event == null || event.extras == null) {
            return;
        }

        hideKeyboard();
        Boolean isIncidentsMode = (Boolean) event.extras.get("isIncidentsMode");
        if (isIncidentsMode == null || !isIncidentsMode) {
            return;
        }

        // Switches between the two modes, and any other value becomes default. For example,
        // default becomes search and search becomes default.
        mode = mode == Constants.INCIDENTS_MODE_DEFAULT ? Constants.INCIDENTS_MODE_SEARCH : Constants.INCIDENTS_MODE_DEFAULT;

        StopitTextView rightBtnView = ((MainActivity) getActivity()).getToolbarRigntBtn();
        // The button label names the screen the next tap leads to: in search mode it reads as the
        // list label, and in default mode as the retrieve label.
        if (mode == Constants.INCIDENTS_MODE_SEARCH) {
            rightBtnView.setText(R.string.list_btn_label);
            activity.logScreenChangeEvent("Incident_Retrieve");
        }else {
            rightBtnView.setText(R.string.retrieve_btn_label);
            activity.logScreenChangeEvent("Incidents_List");
        }

        manageContainersVisibility();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RightButtonInterceptEvent event){
        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null || activity.isFinishing() || event == null || event.extras == null) {
            return;
        }

        hideKeyboard();
        Boolean isIncidentsMode = (Boolean) event.extras.get("isIncidentsMode");
        if (isIncidentsMode == null || !isIncidentsMode) {
            return;
        }

        StopitTextView rightBtnView = ((MainActivity) getActivity()).getToolbarRigntBtn();
        if (mode == Constants.INCIDENTS_MODE_SEARCH) {
            rightBtnView.setText(R.string.list_btn_label);
            activity.logScreenChangeEvent("Incident_Retrieve");
        }else {
            rightBtnView.setText(R.string.retrieve_btn_label);
            activity.logScreenChangeEvent("Incidents_List");
            manageContainersVisibility();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SecureCodeEvent event){
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null || activity.isFinishing() || event == null || event.extras == null) {
            return;
        }

        hideKeyboard();
        // In search mode the form stays as it is; any other mode checks again whether the list or
        // the code prompt should show.
        if (mode == Constants.INCIDENTS_MODE_SEARCH) {
            return;
        }

        manageContainersVisibility();
    }

    private boolean isIncidentDetailsValid(){
        String incidentId = incidentIdEdt.getText().toString().trim();
        String password = passwordEdt.getText().toString().trim();

        // Both values are trimmed first: the id needs at least 6 characters and the password at
        // least 4. For example, "123456" with "abcd" passes, while "12345" with any password
        // fails.
        return !TextUtils.isEmpty(incidentId) && incidentId.length() > 5 && !TextUtils.isEmpty(password) && password.length() > 3;
    }

    private void manageViewIncidentBtn(){
        manageViewIncidentBtn(isIncidentDetailsValid());
    }

    /**
     * The ripple's listener is removed while the button is disabled, so a tap then never reaches
     * onComplete.
     */
    private void manageViewIncidentBtn(boolean isEnabled){
        viewBtn.setEnabled(isEnabled);
        searchIncidentRipple.setEnabled(isEnabled);
        searchIncidentRipple.setOnRippleCompleteListener(isEnabled ? this : null);
    }

    /**
     * Clearing the code field in manageSecureContainer also runs through here through
     * secureCodeWatcher, so the save button is checked again against the empty text.
     */
    private void manageSecureViewBtn(){
        boolean isEnabled = SecureCodeHelper.isCodeValid(secureCodeEdt.getText().toString().trim());
        secureSaveBtn.setEnabled(isEnabled);
        saveCodeRipple.setEnabled(isEnabled);
        saveCodeRipple.setOnRippleCompleteListener(isEnabled ? this : null);
    }

    @Override
    public void onComplete(RippleView rippleView) {
        if (rippleView == searchIncidentRipple) {
            retrieveIncidentById();
        } else if (rippleView == saveCodeRipple) {
            // A wrong code leaves the prompt open after the alert. A right one clears and hides
            // the prompt and reveals the list.
            if (!validateSecureCodeAndInform()) {
                return;
            }

            manageSecureContainer(false);
            hideKeyboard();
            listContainer.setVisibility(View.VISIBLE);
        }
    }

    private void retrieveIncidentById() {
        hideKeyboard();

        final MainActivity activity = (MainActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        try {
            // The length check does not make sure the id is numeric, so input like "12ab56" passes
            // it and then fails here. So does a number too large for a long, and both lead to the
            // invalid-id alert.
            Long id = Long.valueOf(incidentIdEdt.getText().toString().trim());
            String password = passwordEdt.getText().toString().trim();
            activity.getIncidentByIdAndCode(id, password);
        }catch (NumberFormatException nfe){
            activity.showAlertDialog(R.string.invalid_incident_id_err);
        }
    }

    /**
     * The field is emptied on every call, whether the prompt is being shown or hidden, so no
     * earlier input carries over.
     */
    private void manageSecureContainer(boolean visible){
        // clean text field for the secure container
        secureCodeEdt.setText("");
        secureCodeContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private boolean validateSecureCodeAndInform(){
        MainActivity activity = (MainActivity) getActivity();
        // Without a live activity the code counts as invalid and no alert is shown.
        if (activity == null || activity.isFinishing()) {
            return false;
        }

        String enteredCode = secureCodeEdt.getText().toString().trim();
        if (!SecureCodeHelper.isCurrentCodeValid(activity, enteredCode)) {
            activity.showAlertDialog(R.string.current_code_err);
            return false;
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Consumes the one-time skip set by the row listeners, so only the first resume after that
        // navigation skips the container check.
        if (isNoSecureCodeNeeded) {
            isNoSecureCodeNeeded = false;
            return;
        }

        manageContainersVisibility();
    }
}
