/*
 * Image button that tints its icon through BrandingHelper.setIconColor once construction is done.
 * It is gated on isBranding, whereas BrandableImageView makes the same call gated on
 * isBrandingColor.
 */
package com.pelrano.views.brandable;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.pelrano.utils.BrandingHelper;

public class BrandableImageButton extends AppCompatImageButton {

    public BrandableImageButton(Context context) {
        super(context);
        applyBranding();
    }

    public BrandableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBranding();
    }

    public BrandableImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyBranding();
    }

    private void applyBranding(){
        if(!BrandingHelper.isBranding()){
            return;
        }

        BrandingHelper.setIconColor(this);
    }
}
