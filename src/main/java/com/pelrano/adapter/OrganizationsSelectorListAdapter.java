/*
 * Shows each organization as a single title row using the organization selector layout; it sets no
 * click handling and keeps no state beyond the list given to it.
 */
package com.pelrano.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pelrano.R;
import com.pelrano.models.Organization;

import java.util.List;

public class OrganizationsSelectorListAdapter extends BaseQuickAdapter<Organization, BaseViewHolder> {

    public OrganizationsSelectorListAdapter(List<Organization> organizations) {
        super(R.layout.item_organization_selector, organizations);
    }

    @Override
    protected void convert(BaseViewHolder helper, Organization item) {
        helper.setText(R.id.org_selector_title, item.getName());
    }
}
