package com.pelrano.views;

import android.content.Context;
import android.util.AttributeSet;

import com.pelrano.utils.BrandingHelper;

/**
 * The current organization's medium logo (Home's big logo), shown as StopitSmallLogo shows the
 * small one.
 */
public class StopitLogo extends StopitSmallLogo {

    public StopitLogo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only the file path differs; loading and display come from StopitSmallLogo.
     */
    @Override
    String getLogoPath(long organizationId) {
        return BrandingHelper.getPathForLogo(organizationId);
    }
}
