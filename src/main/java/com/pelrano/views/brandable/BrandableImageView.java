/*
 * Image view that tints its image through BrandingHelper.setIconColor once construction is done.
 * It is gated on isBrandingColor, whereas BrandableImageButton makes the same call gated on
 * isBranding.
 */
package com.pelrano.views.brandable;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.pelrano.utils.BrandingHelper;

public class BrandableImageView extends AppCompatImageView {

    public BrandableImageView(Context context) {
        super(context);
        applyBranding();
    }

    public BrandableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBranding();
    }

    public BrandableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyBranding();
    }

    private void applyBranding(){
        if(!BrandingHelper.isBrandingColor()){
            return;
        }

        BrandingHelper.setIconColor(this);
    }
}
