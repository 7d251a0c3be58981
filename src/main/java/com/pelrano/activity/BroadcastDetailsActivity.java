/*
 * Shows one broadcast message chosen by the "broadcastMessageId" extra, and lets the user open its
 * attachment or delete it. initData fetches the message. On success it fills in title, date and
 * text, then fetches the attachment URL. A URL reveals a media button whose label depends on the
 * kind of attachment; tapping it opens MediaViewerActivity. The toolbar delete button asks for
 * confirmation, deletes on the server and then in the local database. Failing to load the message,
 * or a successful delete, ends in a dialog that finishes the screen.
 */
package com.pelrano.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;

import com.andexert.library.RippleView;
import com.pelrano.R;
import com.pelrano.db.DBHelper;
import com.pelrano.models.BroadcastMessage;
import com.pelrano.models.data_wrappers.BroadcastAttachmentWrapper;
import com.pelrano.views.StopitTextView;
import com.pelrano.views.StopitToolbar;
import com.pelrano.views.brandable.RippleWithBackground;

public class BroadcastDetailsActivity extends StopitActivity implements RippleView.OnRippleCompleteListener {

    private StopitToolbar toolbar;
    private StopitTextView titleTxt;
    private StopitTextView dateTxt;
    private StopitTextView messageTxt;
    private ImageView mediaPreview;
    private StopitTextView mediaBtn;
    private RippleWithBackground mediaRipple;

    /**
     * Required id from the intent; also saved and restored under the same "broadcastMessageId"
     * key.
     */
    private String messageId;
    /**
     * Loaded message: null until onRetrieveBroadcastMessageSuccess sets it, then read by
     * populateMessageDetails and by the read-state update.
     */
    private BroadcastMessage message;
    /**
     * Set only when a non-empty attachment URL arrives, before the media ripple gets its listener.
     */
    private BroadcastAttachmentWrapper attachment;

    @Override
    protected boolean isIntentTransactionSuccessful(Intent intent) {
        boolean success;

        // Fails for a missing extra, and also for a present but null or empty id.
        if (intent != null && intent.hasExtra("broadcastMessageId")) {
            messageId = intent.getStringExtra("broadcastMessageId");
            success = !TextUtils.isEmpty(messageId);
        } else {
            success = false;
        }

        return success;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("broadcastMessageId", messageId);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the id under the same key used in onSaveInstanceState.
        messageId = savedInstanceState.getString("broadcastMessageId");
    }

    @Override
    void initUI() {
        toolbar = initToolbar();
        initOrgSelectorView();
        titleTxt = (StopitTextView) findViewById(R.id.broadcast_details_title_txt);
        dateTxt = (StopitTextView) findViewById(R.id.broadcast_details_date_txt);
        messageTxt = (StopitTextView) findViewById(R.id.broadcast_details_message_txt);
        mediaPreview = (ImageView) findViewById(R.id.broadcast_details_thumbnail);
        mediaBtn = (StopitTextView) findViewById(R.id.broadcast_details_media_btn);
        mediaRipple = (RippleWithBackground) findViewById(R.id.broadcast_details_media_ripple);
    }

    @Override
    void initData() {
        // Starts the load chain; the media URL is requested only after this succeeds.
        requestBroadcastMessageById(messageId);
    }

    @Override
    void setUI(Bundle savedInstanceState) {
        orgSelector.setTitleActive(this);
        toolbar.setBackButton(this);
        // deleteBtnListener is a field initialised at construction, so it is already non-null when
        // passed here.
        toolbar.setRightButton(R.string.delete_msg_label, deleteBtnListener);

        // Linkify runs before any text is set; the message's web links are linked by the view's
        // autoLink when populateMessageDetails sets the text.
        Linkify.addLinks(messageTxt, Linkify.WEB_URLS);
        messageTxt.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Requires message to be non-null, which the retrieve-success path ensures before calling it.
     */
    private void populateMessageDetails() {
        titleTxt.setText(message.getTitle());
        dateTxt.setText(message.getDateFormatted());
        messageTxt.setText(message.getMessage());
    }

    @Override
    void onRetrieveBroadcastMessageSuccess(BroadcastMessage result) {
        // A null result is handled like a failed request: a dialog that closes the screen.
        if (result == null) {
            showRequestMessageFailureDialog(getString(R.string.get_inbox_msg_err));
        } else {
            this.message = result;
            populateMessageDetails();
            // The media URL request is chained here, so it uses the same id after the message
            // itself has loaded.
            retrieveBroadcastMessageMediaUrl(messageId);
        }
    }

    @Override
    void onRetrieveMessageURLSuccess(BroadcastAttachmentWrapper result) {
        // Without a URL, the media ripple keeps its layout visibility and gets no listener.
        if (result != null && !TextUtils.isEmpty(result.getUrl())) {
            this.attachment = result;

            mediaRipple.setVisibility(View.VISIBLE);
            mediaRipple.setOnRippleCompleteListener(this);

            int btnLabel;
            // Image is checked first, then video; any other attachment type gets the generic
            // open-URL label.
            if (result.isImage()) {
                btnLabel = R.string.show_image_btn_label;
            } else if (result.isVideo()) {
                btnLabel = R.string.show_video_btn_label;
            } else {
                btnLabel = R.string.open_url_btn_label;
            }

            mediaBtn.setText(btnLabel);
        }
    }

    /**
     * A failed attachment lookup leaves the media button hidden and the message still readable.
     */
    @Override
    void onRetrieveMessageURLFailure(String message) {
        //do nothing
    }

    @Override
    void onRetrieveBroadcastMessageFailure(String error) {
        showRequestMessageFailureDialog(error);
    }

    private void showRequestMessageFailureDialog(String message) {
        // The dialog's button finishes the activity, since without the message there is nothing to
        // show.
        showAlertDialog("", message, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
    }

    @Override
    void onUpdateBroadcastMessageSuccess(String messageId) {
        // Uses the message loaded earlier, then redraws the details.
        DBHelper.updateBroadcastMessageReadState(message, true);

        populateMessageDetails();
    }

    @Override
    void onUpdateBroadcastMessageFailure() {
        //do nothing
    }

    /**
     * The confirmation's delete button sends the server delete for the current id; the local row
     * is removed only in onDeleteBroadcastMessageSuccess.
     */
    private View.OnClickListener deleteBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showTwoBtnsAlertDialog("", getString(R.string.delete_msg_warning),
                    R.string.delete_msg_btn_label, R.string.button_dialog_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            deleteBroadcastMessageById(messageId);
                        }
                    });
        }
    };

    @Override
    void onDeleteBroadcastMessageSuccess(String messageId) {
        // The local row is removed only after the server confirmed the delete; the dialog that
        // follows then closes the screen.
        DBHelper.deleteBroadcastMessage(messageId);

        showAlertDialog("",
                getString(R.string.delete_msg_success_label),
                false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
    }

    @Override
    void onDeleteBroadcastMessageFailure() {
        // On failure the screen stays open and the message remains in the local database.
        showAlertDialog(R.string.delete_msg_err_label);
    }

    @Override
    public void onComplete(RippleView rippleView) {
        // attachment is non-null here, because it is assigned before mediaRipple gets this
        // listener.
        if (rippleView == mediaRipple) {
            Intent intent = new Intent(BroadcastDetailsActivity.this, MediaViewerActivity.class);
            intent.putExtra("attachmentType", attachment.getMimeTypeString());
            intent.putExtra("attachmentURL", attachment.getUrl());
            startActivity(intent);
        }
    }

    @Override
    int getContentView() {
        return R.layout.activity_broadcast_details;
    }

    //for analytics
    @Override
    String getScreenName() {
        return "Broadcast_Detail";
    }
}
