/*
 * Material tab layout whose selected-tab indicator takes the brand's main color when branding
 * colors are on. This class sets no other tab colors, so tab text and background keep whatever
 * their attributes give them.
 */
package com.pelrano.views.brandable;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.tabs.TabLayout;
import com.pelrano.utils.BrandingHelper;

public class BrandableTabLayout extends TabLayout{


    public BrandableTabLayout(Context context) {
        super(context);
        applyBranding(context);
    }

    public BrandableTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBranding(context);
    }

    public BrandableTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyBranding(context);
    }

    private void applyBranding(Context context){
        if(!BrandingHelper.isBrandingColor()){
            return;
        }

        int color = BrandingHelper.getMainColor(context);
        setSelectedTabIndicatorColor(color);
    }
}
