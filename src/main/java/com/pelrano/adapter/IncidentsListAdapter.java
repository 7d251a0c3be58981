/*
 * Binds incidents into rows showing the formatted id, the creation date, the media count, the
 * message count and a status badge. The add-media, details and messenger ripples are each tagged
 * with the incident id, so the three shared listeners know which incident was tapped. Two flags
 * fixed at construction apply to every row. One says whether the details button works, and the
 * other turns on testing mode, which shows the test view and tints the header.
 */
package com.pelrano.adapter;

import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.andexert.library.RippleView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pelrano.R;
import com.pelrano.models.Incident;
import com.pelrano.views.StopitTextView;

import java.util.List;

/**
 * Adapter for the list of incidents
 */

public class IncidentsListAdapter<T extends Incident> extends BaseQuickAdapter<T, BaseViewHolder> {

    /**
     * These listeners are shared by all rows and read the incident id from the tapped view's tag,
     * never from the row position.
     */
    private RippleView.OnRippleCompleteListener viewIncidentListener, messengerListener, mediaClickListener;
    //Keep the flag to show the button
    private boolean isViewBtnAvailable;
    /**
     * There is no setter for this flag, so every row takes the same testing or normal branch for
     * the adapter's whole life.
     */
    private boolean isTestingEnabled;

    public IncidentsListAdapter(List<T> data, RippleView.OnRippleCompleteListener viewIncidentListener,
                                RippleView.OnRippleCompleteListener mediaClickListener,
                                RippleView.OnRippleCompleteListener messengerListener,
                                boolean isViewBtnAvailable, boolean isTestingEnabled) {

        super(R.layout.item_incidents_list, data);
        this.viewIncidentListener = viewIncidentListener;
        this.mediaClickListener = mediaClickListener;
        this.messengerListener = messengerListener;
        this.isViewBtnAvailable = isViewBtnAvailable;
        this.isTestingEnabled = isTestingEnabled;
    }

    @Override
    protected void convert(BaseViewHolder helper, Incident item) {
        helper.setText(R.id.incident_id, item.getIdFormatted());
        helper.setText(R.id.incident_date, item.getDateFormatted(item.getCreationDate()));
        helper.setText(R.id.incident_media_counter, mContext.getString(R.string.media_counter_format, item.getAttachmentsCount()));

        //Messages count
        int messagesCount = item.getMessagesCount();
        // Zero uses a separate string that takes no count argument. For example, 0 messages
        // selects messenger_btn_format_zero, while 3 fills messenger_btn_format with 3.
        if (messagesCount == 0) {
            helper.setText(R.id.incident_messenger_btn, mContext.getString(R.string.messenger_btn_format_zero));
        } else {
            helper.setText(R.id.incident_messenger_btn, mContext.getString(R.string.messenger_btn_format, messagesCount));
        }

        //Add media
        Long incidentId = item.getId();
        RippleView rippleView = helper.getView(R.id.incident_add_media_ripple);

        // INVISIBLE keeps the ripple's space, so closed and open rows line up. The tag and
        // listener are cleared so a recycled row cannot open media for the incident it showed
        // before.
        if (item.isClosed()) {
            rippleView.setVisibility(View.INVISIBLE);
            rippleView.setTag(null);
            rippleView.setOnRippleCompleteListener(null);
        } else {
            rippleView.setVisibility(View.VISIBLE);
            rippleView.setOnRippleCompleteListener(mediaClickListener);
            rippleView.setTag(incidentId);
        }

        //Display status
        StopitTextView statusBtn = helper.getView(R.id.incident_status_txt);
        final String status = helper.itemView.getContext().getString(item.getStatusTxtResource());
        // A status resource that resolves to an empty string hides the badge entirely rather than
        // showing an empty one.
        if (TextUtils.isEmpty(status)) {
            statusBtn.setVisibility(View.GONE);
        } else {
            statusBtn.setVisibility(View.VISIBLE);
            statusBtn.setBackgroundResource(item.getStatusBackground());
            statusBtn.setText(status);
        }


        RippleView viewBtn = helper.getView(R.id.incident_details_ripple);
        // isViewBtnAvailable is fixed per adapter, so all rows take the same branch and none needs
        // its visibility restored here.
        if (isViewBtnAvailable) {
            viewBtn.setTag(incidentId);
            viewBtn.setOnRippleCompleteListener(viewIncidentListener);
        } else {
            viewBtn.setTag(null);
            viewBtn.setOnRippleCompleteListener(null);
            viewBtn.setVisibility(View.INVISIBLE);
        }

        // The messenger ripple stays active for every incident, closed or not.
        RippleView messengerRipple = helper.getView(R.id.incident_messenger_ripple);
        messengerRipple.setTag(incidentId);
        messengerRipple.setOnRippleCompleteListener(messengerListener);

        View testingView = helper.getView(R.id.incident_test_view);
        View headerView = helper.getView(R.id.incident_header);
        // The header color is looked up from the row's own context on each bind.
        if (isTestingEnabled) {
            testingView.setVisibility(View.VISIBLE);
            headerView.setBackgroundColor(ContextCompat.getColor(helper.itemView.getContext(), R.color.test_banner_bg));
        } else {
            testingView.setVisibility(View.GONE);
            headerView.setBackgroundColor(ContextCompat.getColor(helper.itemView.getContext(), R.color.white));
        }
    }

}
