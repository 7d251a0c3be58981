/*
 * Shows chat messages using two row layouts chosen by each item's type: one for the user's
 * messages and one for admin messages. Both branches make web URLs in the message text tappable,
 * then set the text and the formatted time. convert sends every type other than admin to the user
 * branch and reads that layout's view ids, so only the two registered types fit.
 */
package com.pelrano.adapter;

import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pelrano.R;
import com.pelrano.app.Constants;
import com.pelrano.models.messenger.ChatMessage;
import com.pelrano.views.StopitTextView;

import java.util.List;

public class MessengerAdapter extends BaseMultiItemQuickAdapter<ChatMessage, BaseViewHolder> {
    public MessengerAdapter(List<ChatMessage> data) {
        super(data);
        // 0 - user message, 1 - admin message
        addItemType(Constants.MESSAGE_TYPE_USER_MESSAGE, R.layout.item_chat_user_text_message);
        addItemType(Constants.MESSAGE_TYPE_ADMIN_MESSAGE, R.layout.item_chat_admin_message);
    }

    @Override
    protected void convert(BaseViewHolder helper, ChatMessage item) {
        // Any type other than admin falls here and reads the user layout's view ids.
        if (item.getItemType() != Constants.MESSAGE_TYPE_ADMIN_MESSAGE) {
            StopitTextView textView = helper.getView(R.id.chat_user_message_text);
            // The row's autoLink links web addresses when the text is set (Linkify here sees the
            // previous text), and the movement method makes the linked URLs tappable.
            Linkify.addLinks(textView, Linkify.WEB_URLS);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(item.getMessage());
            // The time is set through the helper by view id, while the message goes straight to
            // the text view so the link steps apply to it.
            helper.setText(R.id.chat_user_time_text, item.getMessageDateFormatted());
        } else {
            // This is the same linking sequence as the user branch, but on the admin layout's view
            // ids.
            StopitTextView textView = helper.getView(R.id.chat_message_text);
            Linkify.addLinks(textView, Linkify.WEB_URLS);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(item.getMessage());
            helper.setText(R.id.chat_time_text, item.getMessageDateFormatted());
        }
    }
}
