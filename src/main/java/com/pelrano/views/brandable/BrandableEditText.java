/*
 * Edit text that passes itself to BrandingHelper.setEditTextColor after construction. It is gated
 * on isBranding, not on the isBrandingColor check that most views in this package use.
 */
package com.pelrano.views.brandable;

import android.content.Context;
import android.util.AttributeSet;

import com.pelrano.utils.BrandingHelper;
import com.pelrano.views.StopitEditText;

public class BrandableEditText extends StopitEditText {

    public BrandableEditText(Context context) {
        super(context);
        applyBranding();
    }

    public BrandableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBranding();
    }

    public BrandableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyBranding();
    }

    private void applyBranding(){
        if(!BrandingHelper.isBranding()){
            return;
        }

        BrandingHelper.setEditTextColor(this);
    }
}
