/*
 * Gives every tab fragment the same lifecycle: the view is inflated from the layout id returned by
 * getContentView, and once it exists initUI and then setUI run in that order. This lets subclasses
 * look up child views before filling them. Each fragment is registered with the default EventBus
 * while attached and unregistered on detach, so subclasses only add @Subscribe methods for the
 * events they need.
 */
package com.pelrano.fragment.tabs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseFragment extends Fragment implements View.OnClickListener{
    protected abstract int getContentView();
    protected abstract void initUI();
    protected abstract void setUI(Bundle savedInstanceState);

    //region OVERRIDE FRAGMENT METHODS
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getContentView(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI();
        // setUI runs after initUI so the view references it uses are already set;
        // savedInstanceState is null on a first creation.
        setUI(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        EventBus eventBus = EventBus.getDefault();
        // The isRegistered check keeps a repeated attach from registering the same instance twice.
        if(!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus eventBus = EventBus.getDefault();
        if(eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }
    //endregion

    //region IMPLEMENT EVENTBUS SUBSCRIBER
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Object object){
        // placeholder subscriber so the base fragment can be registered on the event bus
    }
    //endregion

    //region IMPLEMENT ONCLICK LISTENER
    @Override
    public void onClick(View v) {
        // default no-op click handler
    }
    //endregion
}
