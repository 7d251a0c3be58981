/*
 * Shows dynamic answers as checkable rows, each with the answer's label and a check that mirrors
 * its selected flag. Which constructor is called picks the multi-choice or the single-choice row
 * layout.
 */
package com.pelrano.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pelrano.R;
import com.pelrano.models.DynamicAnswer;

import java.util.List;

/**
 * Adapter for dynamic answers
 */

public class DynamicAnswersListAdapter<T extends DynamicAnswer> extends BaseQuickAdapter<T, BaseViewHolder> {

    public DynamicAnswersListAdapter(List<T> data) {
        super(R.layout.item_dynamic_multi_choice_list, data);
    }

    /**
     * Only choosing this overload matters: the boolean's value is never read, so passing false
     * still gives the single-choice layout.
     */
    public DynamicAnswersListAdapter(List<T> data, boolean isSingleChoice) {
        super(R.layout.item_dynamic_single_choice_list, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, DynamicAnswer item) {
        helper.setText(R.id.item_answer_txt, item.getLabel());
        helper.setChecked(R.id.item_answer_chk, item.isSelected());
    }
}
