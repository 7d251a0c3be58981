/*
 * Keeps one organization list that refreshOrganizationsData rebuilds from DBHelper and each
 * dropdown adapter reads. setTitleActive stores the listener, makes the view its own click handler
 * and loads the list; before that call, taps do nothing. Each tap either closes an open dropdown,
 * or notifies the listener and builds a new popup with a new adapter over the same list.
 */
package com.pelrano.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.pelrano.R;
import com.pelrano.activity.OrgTitleClickListener;
import com.pelrano.adapter.OrganizationsSelectorListAdapter;
import com.pelrano.db.DBHelper;
import com.pelrano.models.Organization;

import java.util.ArrayList;
import java.util.List;

/**
 * Toolbar title showing the current organization. Once activated, a tap drops down the other
 * stored organizations under an "add an organization" entry (id 0) and hands the pick's id to
 * the listener.
 */
public class StopitOrgSelector extends StopitTextView implements View.OnClickListener {

    private OrgTitleClickListener listener;
    /**
     * The same list object is kept for the view's life and is cleared and refilled in place, so an
     * existing adapter sees the change after notifyDataSetChanged.
     */
    private final List<Organization> organizations = new ArrayList<>();
    private OrganizationsSelectorListAdapter adapter;
    private PopupWindow popupWindow;

    public StopitOrgSelector(Context context) {
        super(context);
    }

    public StopitOrgSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StopitOrgSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTitleActive(OrgTitleClickListener listener) {
        this.listener = listener;
        setOnClickListener(this);
        refreshOrganizationsData();
    }

    /**
     * Reloads the title and the list from the stored organizations.
     */
    public void refreshOrganizationsData() {
        Organization current = DBHelper.getCurrentOrganization();
        // The title is empty when no current organization is stored.
        setText(current != null ? current.getName() : "");

        Organization addOrganization = new Organization();
        addOrganization.setId(0);
        addOrganization.setName(getContext().getString(R.string.org_selector_add_org));
        organizations.clear();
        organizations.add(addOrganization);
        // Position 0 is always the add entry; the organizations from DBHelper follow from position
        // 1.
        organizations.addAll(DBHelper.getHistoryList(DBHelper.getCurrentOrganizationId()));
        if (adapter != null) {
            // The adapter stays null until the first dropdown is shown.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // A tap while the list is open only closes it and does not notify the listener.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return;
        }
        if (listener != null) {
            listener.onTitleClicked();
        }
        showOrganizationsList();
    }

    private void showOrganizationsList() {
        RecyclerView listView = new RecyclerView(getContext());
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        // A new adapter replaces the field each time, so later refreshes notify only the newest
        // one.
        adapter = new OrganizationsSelectorListAdapter(organizations);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                // The id is read before the popup closes; the add entry yields 0, which reaches
                // the listener like any other id.
                long orgId = organizations.get(position).getId();
                popupWindow.dismiss();
                if (listener != null) {
                    listener.changeOrganization(orgId);
                }
            }
        });
        listView.setAdapter(adapter);

        popupWindow = new PopupWindow(listView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
        // A background lets a tap outside or the back key close the list.
        popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
        popupWindow.showAsDropDown(this);
    }
}
