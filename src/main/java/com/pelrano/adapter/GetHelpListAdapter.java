/*
 * Binds crisis centers into rows with an icon and a name. Each row's ripple carries its center as
 * a tag and gets the shared selection listener, so that listener can recover the tapped center.
 * Priority contacts get a red container background and a bold title, and the others get a
 * transparent background and a medium title. All three colors are resolved once in the constructor
 * and reused for every row.
 */
package com.pelrano.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.andexert.library.RippleView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pelrano.R;
import com.pelrano.models.CrisisCenter;
import com.pelrano.utils.BrandingHelper;
import com.pelrano.utils.FontHelper;
import com.pelrano.views.StopitTextView;

import java.util.List;

public class GetHelpListAdapter<T extends CrisisCenter> extends BaseQuickAdapter<T, BaseViewHolder> {

    private int highlighterColor, transparentColor, iconTint;
    private RippleView.OnRippleCompleteListener itemSelectedListener;

    public GetHelpListAdapter(Context context, List<T> data, RippleView.OnRippleCompleteListener itemSelectedListener) {
        super(R.layout.item_get_help_list, data);
        this.itemSelectedListener = itemSelectedListener;

        highlighterColor = ContextCompat.getColor(context, R.color.help_background_red);
        transparentColor = ContextCompat.getColor(context, R.color.transparent);
        iconTint = ContextCompat.getColor(context, R.color.colorPrimary);
    }


    @Override
    protected void convert(BaseViewHolder helper, CrisisCenter item) {
        // A null item returns before any view is touched, so the recycled row keeps whatever it
        // showed last.
        if (item == null){
            return;
        }

        AppCompatImageView iconView = helper.getView(R.id.get_help_contact_icon);
        iconView.setImageResource(item.getIconRes());

        if (BrandingHelper.isBrandingColor()) {
            BrandingHelper.setIconColor(iconView);
        }
        helper.setImageResource(R.id.get_help_contact_icon, item.getIconRes());

        helper.setText(R.id.get_help_contact_title, item.getName());
        // This tint list is the last one applied in this method, so the icon always ends up with
        // the colorPrimary tint list, whatever ran before it.
        ImageViewCompat.setImageTintList((ImageView) helper.getView(R.id.get_help_contact_icon), ColorStateList.valueOf(iconTint));

        // This cast requires the row layout's root view to be a RippleView; any other root throws
        // ClassCastException here.
        RippleView itemView = (RippleView) helper.itemView;
        itemView.setTag(item);
        itemView.setOnRippleCompleteListener(itemSelectedListener);

        StopitTextView stopitTextView = helper.getView(R.id.get_help_contact_title);
        stopitTextView.setText(item.getName());

        // Highlight priority contacts
        View container = helper.getView(R.id.help_components_container);
        int color;
        String fontPath;
        // Both branches set the background and the font, because a recycled row may still carry a
        // priority contact's highlight.
        if (item.isPriorityContact()) {
            color = highlighterColor;
            fontPath = "fonts/Montserrat-Bold.ttf";
        } else {
            color = transparentColor;
            fontPath = "fonts/Montserrat-Medium.ttf";
        }
        container.setBackgroundColor(color);
        FontHelper.setCustomFont(stopitTextView, fontPath, helper.itemView.getContext());
    }
}
