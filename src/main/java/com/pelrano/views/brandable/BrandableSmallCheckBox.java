/*
 * Check box that, when branding colors are on, draws its checked state with the active checkbox
 * shape tinted in the brand's main color, and its other states with the small inactive icon.
 */
package com.pelrano.views.brandable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.pelrano.R;
import com.pelrano.utils.BrandingHelper;

public class BrandableSmallCheckBox extends AppCompatCheckBox {

    public BrandableSmallCheckBox(Context context) {
        super(context);
        doBranding(context);
    }

    public BrandableSmallCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        doBranding(context);
    }

    public BrandableSmallCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        doBranding(context);
    }

    private void doBranding(Context context){
        if(!BrandingHelper.isBrandingColor()){
            return;
        }

        int mainColor = BrandingHelper.getMainColor(context);
        Drawable drawable = BrandingHelper.changeIconColor(context, R.drawable.ic_checkbox_active_shape, mainColor);
        // If tinting yields no drawable, the theme's button drawable stays in place.
        if(drawable == null){
            return;
        }

        // StateListDrawable uses the first matching entry, and the empty state set matches every
        // state. The checked entry has to come first, or the small inactive icon would cover the
        // checked state too.
        StateListDrawable src = new StateListDrawable();
        src.addState( new int[] {android.R.attr.state_checked}, drawable );
        src.addState(new int[] {}, context.getResources().getDrawable(R.drawable.ic_checkbox_small_inactive));
        this.setButtonDrawable(src);
    }
}
