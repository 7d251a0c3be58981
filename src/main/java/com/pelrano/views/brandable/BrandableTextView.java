/*
 * StopitTextView that also takes the brand text color when branding colors are on. The color is
 * set after the parent constructor has read the XML attributes, so it replaces any textColor given
 * there.
 */
package com.pelrano.views.brandable;

import android.content.Context;
import android.util.AttributeSet;

import com.pelrano.utils.BrandingHelper;
import com.pelrano.views.StopitTextView;

public class BrandableTextView extends StopitTextView {

    public BrandableTextView(Context context) {
        super(context);
        applyBranding();
    }

    public BrandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBranding();
    }

    public BrandableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyBranding();
    }

    private void applyBranding(){
        if(!BrandingHelper.isBrandingColor()){
            return;
        }

        BrandingHelper.setTextColor(this);
    }
}
