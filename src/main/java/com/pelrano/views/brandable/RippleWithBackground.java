/*
 * Ripple view whose background drawable is recolored when branding colors are on, and whose
 * background alpha and ripple duration change with the enabled state.
 */
package com.pelrano.views.brandable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.andexert.library.RippleView;
import com.pelrano.utils.BrandingHelper;

public class RippleWithBackground extends RippleView {

    public RippleWithBackground(Context context) {
        super(context);
        doBranding(context);
    }

    public RippleWithBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        doBranding(context);
    }

    public RippleWithBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        doBranding(context);
    }

    private void doBranding(Context context){
        if(!BrandingHelper.isBrandingColor()){
            return;
        }

        BrandingHelper.setBackgroundDrawableColor(this);
    }

    /**
     * Enabled gives background alpha 255 and ripple duration 150. Disabled gives alpha 150, about
     * 59% opacity, and duration 0. A missing background only skips the alpha step, and the
     * duration is still set.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        Drawable backgroundDrawable = getBackground();
        if(backgroundDrawable != null){
            int alpha = enabled ? 255 : 150;
            backgroundDrawable.setAlpha(alpha);
        }

        int duration = enabled ? 150 : 0;
        setRippleDuration(duration);
    }
}
