/*
 * Switch from the SwitchButton library whose colors are set through BrandingHelper.setSwitchColor,
 * using the constructor's context, once construction is done and only when branding colors are on.
 */
package com.pelrano.views.brandable;

import android.content.Context;
import android.util.AttributeSet;

import com.kyleduo.switchbutton.SwitchButton;
import com.pelrano.utils.BrandingHelper;

public class BrandableSwitch extends SwitchButton {

    public BrandableSwitch(Context context) {
        super(context);
        applyBranding(context);
    }

    public BrandableSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBranding(context);
    }

    public BrandableSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyBranding(context);
    }

    private void applyBranding(Context context){
        if(!BrandingHelper.isBrandingColor()){
            return;
        }

        BrandingHelper.setSwitchColor(context, this);
    }
}
