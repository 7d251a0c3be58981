package com.pelrano.activity;

/**
 * Callbacks from the organization title selector.
 */

public interface OrgTitleClickListener {
    void onTitleClicked();

    /**
     * Switches to the organization with the given id.
     */
    void changeOrganization(long orgId);
}
