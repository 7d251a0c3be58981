/*
 * Binds broadcast messages into list rows. Each row's ripple carries its message as a tag and gets
 * the one shared listener, so that listener can tell which message was tapped. Read messages show
 * in a medium gray title with no status icon, and unread ones in a semi-bold black title with the
 * icon. setMode switches every row between the arrow and the checkbox container.
 */
package com.pelrano.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.andexert.library.RippleView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pelrano.R;
import com.pelrano.app.Constants;
import com.pelrano.models.BroadcastMessage;
import com.pelrano.utils.FontHelper;
import com.pelrano.views.StopitTextView;

import java.util.List;

public class BroadcastsListAdapter<T extends BroadcastMessage> extends BaseQuickAdapter<T, BaseViewHolder> {

    // 0 - normal list, 1 - selection mode
    private int mode;
    /**
     * Resolved once in the constructor so convert does not look the colors up again for each bound
     * row.
     */
    private int colorBlack, colorGray;
    private RippleView.OnRippleCompleteListener listener;
    private Context context;

    public BroadcastsListAdapter(Context context, List<T> data, RippleView.OnRippleCompleteListener listener) {
        super(R.layout.item_notifications_list, data);
        this.context = context;
        this.listener = listener;
        Resources resources = context.getResources();

        colorBlack = resources.getColor(R.color.stopit_black);
        colorGray = resources.getColor(R.color.list_item_date_gray);
        mode = Constants.BROADCAST_MODE_DEFAULT;
    }

    @Override
    protected void convert(BaseViewHolder helper, BroadcastMessage item) {
        RippleView rippleView = helper.getView(R.id.notifications_ripple_view);
        // The tag is the only link from the shared listener back to this row's message.
        rippleView.setTag(item);
        rippleView.setOnRippleCompleteListener(listener);
        StopitTextView titleTextView = helper.getView((R.id.notification_label_txt));

        String fontPath;
        int color;

        // Both branches set the font and the color, so a recycled row never keeps the styling of
        // the message it showed before.
        if (item.isRead()) {
            fontPath = "fonts/Montserrat-Medium.ttf";
            color = colorGray;
        } else {
            fontPath = "fonts/Montserrat-SemiBold.ttf";
            color = colorBlack;
        }

        FontHelper.setCustomFont(titleTextView, fontPath, titleTextView.getContext());
        titleTextView.setTextColor(color);
        helper.getView(R.id.notification_status_icon).setVisibility(item.isRead() ? View.GONE : View.VISIBLE);
        helper.setText(R.id.notification_label_txt, item.getTitle());
        helper.setText(R.id.notification_time_txt, item.getDateFormatted());
        // The arrow and the checkbox container are tested against different constants, so a mode
        // that matches neither hides both.
        helper.setVisible(R.id.notification_arrow, mode == Constants.BROADCAST_MODE_DEFAULT);
        helper.getView(R.id.notification_chk_container).setVisibility(mode == Constants.BROADCAST_MODE_EDIT ? View.VISIBLE : View.GONE);
        helper.setChecked(R.id.notification_chk, item.isSelected());

    }


    /**
     * convert reads mode only when a row is bound, so notifyDataSetChanged is needed to redraw
     * rows already on screen in the new mode.
     */
    public void setMode(int mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }
}
