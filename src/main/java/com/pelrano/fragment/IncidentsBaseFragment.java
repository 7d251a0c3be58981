package com.pelrano.fragment;

import com.pelrano.fragment.tabs.BaseFragment;

/**
 * Base for the pages of the Activity tab; the tab fragments' base does all the work.
 */
public abstract class IncidentsBaseFragment extends BaseFragment {
}
