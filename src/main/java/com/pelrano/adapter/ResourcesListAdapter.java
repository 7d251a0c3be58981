/*
 * Binds information resources into rows, each with an icon loaded through Imager from the
 * resource's image URL, a title and a description. The read-more button works only when the
 * resource has a web URL. Its tag is then the resource, so the shared click listener can open it.
 */
package com.pelrano.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pelrano.R;
import com.pelrano.models.InformationResource;
import com.pelrano.utils.Imager;

import java.util.List;

public class ResourcesListAdapter<T extends InformationResource> extends BaseQuickAdapter<T, BaseViewHolder> {

    private View.OnClickListener itemClickListener;
    private Context context;

    public ResourcesListAdapter(final Context context, List<T> data, View.OnClickListener itemClickListener) {
        super(R.layout.item_info_resource_list, data);

        this.itemClickListener = itemClickListener;
        this.context = context;

    }

    @Override
    protected void convert(BaseViewHolder helper, InformationResource item) {
        ImageView imageView = helper.getView(R.id.info_resource_image_view);
        Imager.loadResourceIcon(context, item.getImageUrl(), imageView);

        helper.setText(R.id.info_resource_title_txt, item.getTitle());
        helper.setText(R.id.info_resource_description_txt, item.getDescription());

        View readMoreBtn = helper.getView(R.id.info_resource_more_btn);
        // Both branches set the tag and the listener, because a recycled row could otherwise keep
        // the previous resource's click handling.
        if (!TextUtils.isEmpty(item.getWebUrl())) {
            readMoreBtn.setTag(item);
            readMoreBtn.setOnClickListener(itemClickListener);
        } else {
            readMoreBtn.setTag(null);
            readMoreBtn.setOnClickListener(null);
        }
    }
}
