/*
 * Linear layout whose background drawable is recolored through
 * BrandingHelper.setBackgroundDrawableColor when branding colors are on. Otherwise it keeps the
 * background from its attributes.
 */
package com.pelrano.views.brandable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.pelrano.utils.BrandingHelper;

public class BrandableLinearLayout extends LinearLayout {

    public BrandableLinearLayout(Context context) {
        super(context);
        applyBranding();
    }

    public BrandableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBranding();
    }

    public BrandableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyBranding();
    }

    private void applyBranding(){
        if(!BrandingHelper.isBrandingColor()){
            return;
        }

        BrandingHelper.setBackgroundDrawableColor(this);
    }
}
