/*
 * Static help screen for directory search: it inflates its layout, wires the toolbar back button,
 * and loads no data and sets no analytics properties.
 */
package com.pelrano.activity;

import android.os.Bundle;

import com.pelrano.R;
import com.pelrano.views.StopitToolbar;

/**
 *
 * Activity for search help summary
 *
 */
public class CloudsearchHelpActivity extends StopitActivity {

    /** The toolbar. */
    private StopitToolbar toolBar;

    @Override
    void initUI() {
        toolBar = initToolbar();
    }

    @Override
    void setUI(Bundle savedInstanceState) {
        toolBar.setBackButton(this);
    }

    @Override
    void initData() {
        // Do nothing
    }

    @Override
    void setAnalyticsProperties() {
        // Do nothing
    }

    @Override
    int getContentView() {
        return R.layout.activity_cloudsearch_help;
    }

    @Override
    String getScreenName() {
        return "Directory_Search_Help";
    }
}
