/*
 * Lists the organizations under a parent organization, read from the local database, and filters
 * them as the user types a name. Tapping a row that has children opens the same screen again for
 * that row. Tapping any other row either switches to an organization that already has a stored
 * intellicode or starts a login. The selected id is kept across recreation so that a failed
 * organization change can fall back to a login.
 */
package com.pelrano.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrano.R;
import com.pelrano.adapter.OrganizationsBaseAdapter;
import com.pelrano.db.DBHelper;
import com.pelrano.models.Organization;
import com.pelrano.models.OrgsTreeEntity;
import com.pelrano.utils.BrandingHelper;
import com.pelrano.views.StopitTextView;
import com.pelrano.views.StopitToolbar;

import java.util.List;

public class SearchOrganizationActivity extends StopitActivity {

    private long parentOrgId;
    private String parentOrgName;
    private long selectedOrgId;

    private StopitTextView headquartersTitleTxt;
    private OrganizationsBaseAdapter mAdapter;
    private EditText orgSearchEdt;
    private List<OrgsTreeEntity> organizationsList;
    private RecyclerView mRecyclerView;
    private StopitToolbar toolBar;

    /**
     * Row views carry their OrgsTreeEntity as a tag. A parent row opens a nested search, and any
     * other row goes to prepareToLogIn.
     */
    protected View.OnClickListener onOrganizationSelected = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object object = v.getTag();
            if (object != null && object instanceof OrgsTreeEntity) {
                OrgsTreeEntity orgsTreeEntity = (OrgsTreeEntity) object;
                if (orgsTreeEntity.isParent()) {
                    startOrganizationSearchActivity(orgsTreeEntity.getId());
                } else {
                    prepareToLogIn(orgsTreeEntity.getId());
                }
            }
        }
    };


    @Override
    protected boolean isIntentTransactionSuccessful(Intent intent) {
        if (intent == null || !intent.hasExtra("organizationId")) return false;

        parentOrgId = intent.getLongExtra("organizationId", 0L);
        // An id of 0 rejects the screen before any name lookup.
        if (parentOrgId == 0L) return false;

        boolean isTopOrg = intent.getBooleanExtra("isTopOrg", false);
        // The top organization's name has to come from the intent. Nested levels look the name up
        // in the local tree by id.
        if (isTopOrg) {
            parentOrgName = intent.getStringExtra("organizationName");
        } else {
            parentOrgName = DBHelper.getOrgsTreeEntityNameById(parentOrgId);
        }

        return parentOrgId != 0L;
    }


    /**
     * Keeps the parent, its name and the chosen organization, so a restored screen lists the same
     * level and can still fall back to login for the chosen id.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("parentOrgId", parentOrgId);
        outState.putString("parentOrgName", parentOrgName);
        outState.putLong("selectedOrgId", selectedOrgId);
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        parentOrgId = savedInstanceState.getLong("parentOrgId");
        parentOrgName = savedInstanceState.getString("parentOrgName");
        selectedOrgId = savedInstanceState.getLong("selectedOrgId");
    }


    @Override
    void initUI() {
        toolBar = initToolbar();
        headquartersTitleTxt = (StopitTextView) findViewById(R.id.search_headquarters_title);
        orgSearchEdt = (EditText) findViewById(R.id.search_org_edt);
        mRecyclerView = (RecyclerView) findViewById(R.id.search_headered_list);
    }


    @Override
    void initData() {
        organizationsList = DBHelper.getOrgsTreeByParentId(parentOrgId);
    }


    @Override
    void setUI(Bundle savedInstanceState) {
        toolBar.setBackButton(this);

        String productId = getString(R.string.productId);
        // When the productId resource equals "2", a fixed title is shown instead of the parent
        // name. Otherwise the parent name is used only if it is non-empty.
        if ("2".equals(productId)) {
            headquartersTitleTxt.setText(R.string.select_your_location);
            headquartersTitleTxt.setGravity(Gravity.LEFT | Gravity.TOP);
        } else if (!TextUtils.isEmpty(parentOrgName)) {
            headquartersTitleTxt.setText(parentOrgName);
        }

        // The adapter shares organizationsList, so afterTextChanged can refill that same list and
        // then notify the adapter.
        mAdapter = new OrganizationsBaseAdapter(this, organizationsList, onOrganizationSelected);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);

        // The activity itself is the text watcher, and the filtering happens in afterTextChanged.
        orgSearchEdt.addTextChangedListener(this);

        applyBranding();
    }


    private void applyBranding() {
        if (!BrandingHelper.isBrandingColor()) return;

        BrandingHelper.setTextColor(headquartersTitleTxt);
    }


    @Override
    public void afterTextChanged(Editable s) {

        String searchKeyWord = orgSearchEdt.getText().toString();

        // Clears and refills the list in place. A non-empty query searches by name, and clearing
        // the field brings back the children of this parent.
        organizationsList.clear();

        if (!TextUtils.isEmpty(searchKeyWord)) {
            organizationsList.addAll(DBHelper.getOrgsTreeByNameKey(searchKeyWord));
        } else {
            organizationsList.addAll(DBHelper.getOrgsTreeByParentId(parentOrgId));
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }


    private void prepareToLogIn(long organizationId) {

        Organization organization = DBHelper.getOrganizationById(organizationId);
        // An organization with no local record or an empty intellicode needs a full login.
        // Otherwise an organization change is requested, and the id is kept for the failure
        // fallback.
        if (organization == null || TextUtils.isEmpty(organization.getIntellicode())) {
            performLogin(organizationId);
        } else {
            selectedOrgId = organizationId;
            requestOrganizationChange(organization.getIntellicode());
        }
    }


    @Override
    void onOrganizationChangeFailure(String message) {
        // If the change fails after an organization was selected, the screen falls back to a login
        // for that id. With no selection it shows a generic error.
        if (selectedOrgId != 0L) {
            performLogin(selectedOrgId);
        } else {
            showAlertDialog(R.string.unknown_err_msg);
        }
    }


    @Override
    int getContentView() {
        return R.layout.activity_search_organization;
    }


    @Override
    String getScreenName() {
        return "Search_Org";
    }


    @Override
    void setAnalyticsProperties() {
    }
}
