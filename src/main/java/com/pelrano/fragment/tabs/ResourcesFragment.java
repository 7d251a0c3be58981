/*
 * Shows the information resources stored in the local Realm database in a RecyclerView, with an
 * empty-state label when there are none. setUI loads the live RealmResults, gives that same object
 * to the adapter and sets visibility. A change listener on the results then refreshes the adapter
 * and the visibility whenever the stored data changes, until onDestroyView removes it. Tapping a
 * row opens that resource's web URL through the hosting MainActivity.
 */
package com.pelrano.fragment.tabs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrano.R;
import com.pelrano.activity.MainActivity;
import com.pelrano.adapter.ResourcesListAdapter;
import com.pelrano.db.DBHelper;
import com.pelrano.models.InformationResource;
import com.pelrano.views.StopitTextView;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

public class ResourcesFragment extends BaseFragment {

    /**
     * These are live query results shared with the adapter. Realm updates them in place, which is
     * why notifyDataSetChanged is enough in the listener.
     */
    private RealmResults<InformationResource> resources;

    private RecyclerView mRecyclerView;
    private ResourcesListAdapter mAdapter;
    private StopitTextView emptyTxt;


    @Override
    protected void initUI() {

        View view = getView();
        if(view == null) {
            return;
        }
        mRecyclerView = (RecyclerView) view.findViewById(R.id.resources_recycler_view);
        emptyTxt = (StopitTextView) view.findViewById(R.id.resources_empty_view);
    }

    @Override
    protected void setUI(Bundle savedInstanceState) {

        // This must run before the adapter is built, because the adapter receives the resources
        // field.
        populateInformationResources();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new ResourcesListAdapter<>(getActivity(), resources, resourceClickedListener);
        mAdapter.bindToRecyclerView(mRecyclerView);

        manageListVisibility();
    }

    private void populateInformationResources() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }

        resources = DBHelper.getResourcesList();
        resources.addChangeListener(new RealmChangeListener<RealmResults<InformationResource>>() {
            @Override
            public void onChange(RealmResults<InformationResource> element) {
                // The listener can fire after the fragment lost its activity, or before setUI has
                // assigned mAdapter; both cases are skipped.
                if(getActivity()==null || mAdapter == null) {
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
        if (resources != null)
            resources.removeAllChangeListeners();
        super.onDestroyView();
    }

    private View.OnClickListener resourceClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            MainActivity activity = (MainActivity) getActivity();
            // The row view's tag must be an InformationResource. Rows with no tag or an empty web
            // URL do nothing, as do taps while the activity is gone or finishing.
            InformationResource resource = (InformationResource) view.getTag();
            if(activity == null || activity.isFinishing() || resource == null || TextUtils.isEmpty(resource.getWebUrl())) {
                return;
            }

            activity.startResDetailsActivity(resource.getWebUrl());
        }
    };

    private void manageListVisibility() {

        // Exactly one of the list and the empty label is visible at any time.
        if (resources.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            emptyTxt.setVisibility(View.VISIBLE);
        }
        else {
            mRecyclerView.setVisibility(View.VISIBLE);
            emptyTxt.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_resources;
    }

    @Override
    public void onClick(View view) {
        // Nothing to do.
    }
}
