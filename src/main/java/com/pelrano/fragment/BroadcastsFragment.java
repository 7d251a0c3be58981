/*
 * Lists the stored broadcast messages from a Realm query and keeps the list, empty view and edit
 * bar in step through a change listener. A mode field decides whether a tap opens a message or
 * flips its selected flag, which is stored on the message through DBHelper; getSelectedMessages
 * rebuilds the selection by scanning the query. Toolbar right-button events come over the event
 * bus and act only when their "isIncidentsMode" extra is false. Unread and Delete pass the
 * selection to MainActivity and then return to default mode. initUI must run before setUI, which
 * binds to the recycler view and uses the view fields.
 */
package com.pelrano.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.andexert.library.RippleView;
import com.pelrano.R;
import com.pelrano.activity.BroadcastDetailsActivity;
import com.pelrano.activity.MainActivity;
import com.pelrano.adapter.BroadcastsListAdapter;
import com.pelrano.app.Constants;
import com.pelrano.db.DBHelper;
import com.pelrano.event.RightButtonClickEvent;
import com.pelrano.event.RightButtonInterceptEvent;
import com.pelrano.models.BroadcastMessage;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

/**
 * The broadcast inbox, page 1 of the Activity tab. The toolbar right button toggles an edit mode in
 * which rows are checked and then marked unread or deleted.
 */
public class BroadcastsFragment extends IncidentsBaseFragment implements RippleView.OnRippleCompleteListener {
    /**
     * Starts in default mode; only setMode changes it.
     */
    private int mode = Constants.BROADCAST_MODE_DEFAULT;

    private RecyclerView mRecyclerView;
    private View emptyView;
    private View editContainer;

    /**
     * Realm results update in place, so the listener below only has to notify the adapter and
     * recheck visibility.
     */
    private RealmResults<BroadcastMessage> messages;
    private BroadcastsListAdapter<BroadcastMessage> mAdapter;

    @Override
    protected int getContentView() {
        return R.layout.fragment_broadcasts;
    }

    @Override
    protected void initUI() {
        View root = getView();
        // Without a view the view fields stay unset.
        if (root == null) {
            return;
        }
        mRecyclerView = (RecyclerView) root.findViewById(R.id.broadcasts_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        emptyView = root.findViewById(R.id.broadcasts_empty_view);
        editContainer = root.findViewById(R.id.broadcasts_edit_container);
        root.findViewById(R.id.broadcasts_unread_btn).setOnClickListener(this);
        root.findViewById(R.id.broadcasts_delete_btn).setOnClickListener(this);
    }

    @Override
    protected void setUI(Bundle savedInstanceState) {
        messages = DBHelper.getBroadcastMessagesList();
        mAdapter = new BroadcastsListAdapter<>(getActivity(), messages, this);
        mAdapter.bindToRecyclerView(mRecyclerView);
        messages.addChangeListener(new RealmChangeListener<RealmResults<BroadcastMessage>>() {
            @Override
            public void onChange(RealmResults<BroadcastMessage> results) {
                // Changes can arrive when the fragment has no activity or adapter; those are
                // skipped.
                if (getActivity() == null || mAdapter == null) {
                    return;
                }
                mAdapter.notifyDataSetChanged();
                manageListVisibility();
            }
        });
        // Sets the first state, since the listener fires only on later changes.
        manageListVisibility();
    }

    private void manageListVisibility() {
        emptyView.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
        // Data changes and mode changes both come here, so empty view and edit bar are always
        // recomputed together.
        editContainer.setVisibility(mode == Constants.BROADCAST_MODE_EDIT ? View.VISIBLE : View.GONE);
    }

    private void setMode(int newMode) {
        // Leaving edit mode clears every selected flag, so the next edit session starts with
        // nothing checked; entering edit mode keeps the flags as they are.
        if (newMode == Constants.BROADCAST_MODE_DEFAULT) {
            for (BroadcastMessage message : getSelectedMessages()) {
                DBHelper.setBroadcastMessageSelected(message, false);
            }
        }
        mode = newMode;
        mAdapter.setMode(mode);
        setRightButtonLabel();
        manageListVisibility();
    }

    private void setRightButtonLabel() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.getToolbarRigntBtn().setText(mode == Constants.BROADCAST_MODE_EDIT
                    ? R.string.button_dialog_cancel : R.string.edit_btn_label);
        }
    }

    /**
     * The selection lives on the messages, not the adapter; with nothing checked the list is
     * empty.
     */
    private List<BroadcastMessage> getSelectedMessages() {
        List<BroadcastMessage> selected = new ArrayList<>();
        for (BroadcastMessage message : messages) {
            if (message.isSelected()) {
                selected.add(message);
            }
        }
        return selected;
    }

    @Override
    public void onComplete(RippleView rippleView) {
        // The row's tag carries its message; a tap with no tag or no activity is ignored.
        BroadcastMessage message = (BroadcastMessage) rippleView.getTag();
        if (message == null || getActivity() == null) {
            return;
        }
        if (mode == Constants.BROADCAST_MODE_EDIT) {
            // In edit mode a tap only flips the flag and returns, so no details screen opens: a
            // checked message becomes unchecked and the other way round.
            DBHelper.setBroadcastMessageSelected(message, !message.isSelected());
            return;
        }
        Intent intent = new Intent(getActivity(), BroadcastDetailsActivity.class);
        // Only the id is passed; the details screen gets the message by that key.
        intent.putExtra(Constants.ST_EXTRAS_KEY_BROADCAST_MESSAGE_ID, message.getId());
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        List<BroadcastMessage> selected = getSelectedMessages();
        // With nothing checked neither action runs and edit mode stays on.
        if (activity == null || selected.isEmpty()) {
            return;
        }
        if (v.getId() == R.id.broadcasts_unread_btn) {
            activity.markBroadcastMessagesUnread(selected);
        } else if (v.getId() == R.id.broadcasts_delete_btn) {
            activity.deleteBroadcastMessages(selected);
        }
        // After either action the mode goes back to default, which clears the flags of any
        // messages still selected.
        setMode(Constants.BROADCAST_MODE_DEFAULT);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RightButtonClickEvent event) {
        // getBoolean defaults to true, so a missing key counts as incidents mode and only an
        // explicit false toggles. Example: in default mode an event with false switches to edit;
        // the next one switches back and clears selections.
        if (getActivity() == null || event == null || event.extras == null
                || event.extras.getBoolean("isIncidentsMode", true)) {
            return;
        }
        setMode(mode == Constants.BROADCAST_MODE_EDIT ? Constants.BROADCAST_MODE_DEFAULT : Constants.BROADCAST_MODE_EDIT);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RightButtonInterceptEvent event) {
        if (getActivity() == null || event == null || event.extras == null
                || event.extras.getBoolean("isIncidentsMode", true)) {
            return;
        }
        // Only relabels the button; the mode is kept, so the label shown on return to this page
        // matches it.
        setRightButtonLabel();
    }
}
