/*
 * Searches a remote organization directory as the user types and lets them pick a result to log in
 * through. The search URL must arrive in the launching intent and is kept across state save and
 * restore. Each change to the search text queries the directory once the trimmed text reaches a
 * minimum length, and the results replace the shared list behind the adapter; shorter input just
 * empties it. Picking a result either switches to a matching organization stored on the device or
 * logs in directly, and a failed switch falls back to logging in.
 */
package com.pelrano.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrano.R;
import com.pelrano.adapter.SearchResultAdapter;
import com.pelrano.api.ApiManager;
import com.pelrano.api.IApiCallBackError;
import com.pelrano.api.IApiCallBackSuccess;
import com.pelrano.api.adapters.ApiError;
import com.pelrano.app.Constants;
import com.pelrano.db.DBHelper;
import com.pelrano.models.Organization;
import com.pelrano.models.cloudsearch.OrganizationResult;
import com.pelrano.models.cloudsearch.SearchHits;
import com.pelrano.models.cloudsearch.SearchResult;
import com.pelrano.views.StopitToolbar;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

/**
 *
 * Clouds search activity to search organization
 *
 */

public class CloudsearchActivity extends StopitActivity {

    /** The organizations list. */
    private List<OrganizationResult> organizationsList = new ArrayList<>();

    /** The toolbar. */
    private StopitToolbar toolBar;

    /** The organization search field. */
    private EditText orgSearchEdt;

    /** The view for help button. */
    private View helpTxt;

    /** The recyclerview which will display the search results. */
    private RecyclerView mRecyclerView;

    /** The adapter for recyclerview. */
    private SearchResultAdapter mAdapter;

    /** The empty view for recyclerview. */
    private TextView emptyView;

    /** The cloudsearch url to search. */
    private String searchUrl;

    /** The textview for hint/warning top to the search field. */
    private TextView searchTopHint;

    /** Holds id of selected oranzation/unit. */
    private long selectedOrgId;

    /**
     * Accepts the launch only when the intent carries a non-null cloudsearchUrl extra, since every
     * query needs that endpoint.
     */
    @Override
    protected boolean isIntentTransactionSuccessful(Intent activityIntent) {
        if (activityIntent != null && activityIntent.hasExtra("cloudsearchUrl")) {
            searchUrl = activityIntent.getStringExtra("cloudsearchUrl");
            if (searchUrl != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Saved under the same key the intent uses so onRestoreInstanceState can read it back
        // after the activity is recreated.
        savedInstanceState.putString("cloudsearchUrl", searchUrl);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        searchUrl = savedInstanceState.getString("cloudsearchUrl");
    }

    @Override
    void initUI() {
        toolBar = initToolbar();
        orgSearchEdt = findViewById(R.id.search_org_edt);
        helpTxt = findViewById(R.id.search_help_view);
        mRecyclerView = findViewById(R.id.search_headered_list);
        emptyView = findViewById(R.id.search_empty_view);
        searchTopHint = findViewById(R.id.cloudsearch_hint);
    }

    @Override
    void setUI(Bundle savedInstanceStated) {
        toolBar.setBackButton(this);
        // A TextView marquee only scrolls while the view is selected, so selection is set along
        // with the ellipsize mode and single-line layout.
        searchTopHint.setSelected(true);
        searchTopHint.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        searchTopHint.setSingleLine(true);
        // Each edit ends up in afterTextChanged below, which decides whether to search.
        orgSearchEdt.addTextChangedListener(this);
        helpTxt.setOnClickListener((v) ->
                startActivity(new Intent(this, CloudsearchHelpActivity.class)));
        // The adapter keeps this same list instance. Results are cleared and refilled in place and
        // followed by notifyDataSetChanged, so the field must never be given a new list.
        mAdapter = new SearchResultAdapter(this, organizationsList, onOrganizationSelected);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    void initData() {
        // Do nothing
    }

    @Override
    void setAnalyticsProperties() {
        // Do nothing
    }

    @Override
    int getContentView() {
        return R.layout.activity_cloudsearch;
    }

    @Override
    String getScreenName() {
        return "Directory_Search_List";
    }

    /**
     * The listener that will notify the organization selection form search results list.
     */
    protected View.OnClickListener onOrganizationSelected = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object obj = v.getTag();
            // The instanceof test already rejects null; rows without an OrganizationResult tag are
            // ignored.
            if (obj != null && obj instanceof OrganizationResult) {
                OrganizationResult org = (OrganizationResult) obj;
                // Prepare address on one line.
                String address = null;
                // Builds the address piece by piece, skipping empty parts. For example "1 Main
                // St", "Springfield", "IL" and "62701" give "1 Main St\nSpringfield, IL 62701";
                // with no city this becomes "1 Main St\nIL 62701", and if all four are empty the
                // address stays null.
                StringBuilder buf = new StringBuilder();
                if (!TextUtils.isEmpty(org.getAddress())) {
                    buf.append(org.getAddress()).append("\n");
                }
                if (!TextUtils.isEmpty(org.getCity())) {
                    buf.append(org.getCity()).append(", ");
                }
                if (!TextUtils.isEmpty(org.getState())) {
                    buf.append(org.getState()).append(" ");
                }
                if (!TextUtils.isEmpty(org.getPostalCode())) {
                    buf.append(org.getPostalCode());
                }
                if (buf.length() > 0) {
                    address = buf.toString();
                }

                // Now prepare to login via this selected organization.
                prepareToLogIn(org.getOrgId(), address);
            }
        }
    };

    /**
     * Logins the current user to system with organization matches the provided orgId.
     * @param orgId         The organization id
     * @param address       The address of the organization
     */
    private void prepareToLogIn(long orgId, String address) {
        // Looks the organization up in the local database to see whether the device already knows
        // it.
        Organization organization = DBHelper.getOrganizationById(orgId);
        // Check the organization availability on device. If it's not available then log in with the selected organization.
        if (organization != null && !TextUtils.isEmpty(organization.getIntellicode())) {
            // Remembered so onOrganizationChangeFailure can still log in with this id; it stays 0
            // when the direct login path was taken.
            selectedOrgId = orgId;
            requestOrganizationChange(organization.getIntellicode());
        } else {
            performLogin(orgId, address);
        }
    }

    @Override
    void onOrganizationChangeFailure(String message) {
        // After a failed switch, logs in with the remembered id, this time without the address.
        // With no remembered id it shows a generic error instead.
        if (selectedOrgId != 0) {
            performLogin(selectedOrgId);
        } else {
            showAlertDialog(R.string.unknown_err_msg);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String input = orgSearchEdt.getText().toString();
        // Below the minimum trimmed length, results are cleared instead of queried. For example,
        // if the minimum were 3, " ab " trims to 2 characters and only clears the list.
        if (TextUtils.isEmpty(input) || input.trim().length() < Constants.ORG_SEARCH_KEY_MIN_LENGTH) {
            organizationsList.clear();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        } else {
            // Sends the untrimmed text so the callback can compare it exactly with the field's
            // current contents.
            search(input);
        }
    }

    /** Gets called when by default network action is started. Start the default transaction progress view. */
    @Override
    public void showApiInProgressView() {
        // Adds the progress view before making it visible, so the view exists when its visibility
        // is set.
        addApiInProgressView();
        apiInProgressView.setVisibility(View.VISIBLE);
    }

    private void search (String query) {
        ApiManager.getCloudsearchApiAdapter().search(new IApiCallBackSuccess<SearchResult>() {
            @Override
            public void onApiSuccess(SearchResult response) {
                // A late answer for other text than the field holds now is dropped.
                if (!TextUtils.equals(query, orgSearchEdt.getText().toString()))
                    return;
                // Cleared before the hits are checked, so an empty response also empties the
                // visible list.
                organizationsList.clear();
                SearchHits hits = response.getHits();
                if (hits == null || hits.getOrganizations() == null || hits.getOrganizations().isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText(R.string.cloudsearch_no_results_label);
                } else {
                    emptyView.setVisibility(View.GONE);
                    // Read again through response.getHits(), the same object that was just checked
                    // for null and emptiness.
                    organizationsList.addAll(response.getHits().getOrganizations());
                }
                mAdapter.notifyDataSetChanged();
            }
        }, new IApiCallBackError() {
            @Override
            public boolean needToHandle() {
                return false;
            }

            @Override
            public void showApiInProgressView() {
                CloudsearchActivity.this.showApiInProgressView();
            }

            @Override
            public void hideApiInProgressView() {
                CloudsearchActivity.this.hideApiInProgressView();
            }

            @Override
            public void onError(Call call, ApiError error) {
                // The progress view is hidden before the error is reported, so the indicator does
                // not stay over the error handling.
                CloudsearchActivity.this.hideApiInProgressView();
                CloudsearchActivity.this.onError(call, error);
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                CloudsearchActivity.this.hideApiInProgressView();
                // A transport failure carries no ApiError, so the throwable's message is shown
                // directly.
                CloudsearchActivity.this.showAlertDialog(t.getMessage());
            }
        }, searchUrl, query);
    }
}
