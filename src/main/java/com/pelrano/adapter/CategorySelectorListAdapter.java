/*
 * Shows each resource category as a single title row, reusing the organization selector row
 * layout; it sets no click handling and keeps no state of its own.
 */
package com.pelrano.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pelrano.R;
import com.pelrano.models.ResourceCategory;

import java.util.List;

public class CategorySelectorListAdapter extends BaseQuickAdapter<ResourceCategory, BaseViewHolder> {


    public CategorySelectorListAdapter(List<ResourceCategory> categories) {
        super(R.layout.item_organization_selector, categories);
    }

    @Override
    protected void convert(BaseViewHolder helper, ResourceCategory item) {
        helper.setText(R.id.org_selector_title, item.getName());
    }
}
