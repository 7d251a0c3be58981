/*
 * Check box that, when branding colors are on, draws its checked state with the big checkbox icon
 * tinted in the brand's main color, and its other states with the inactive icon.
 */
package com.pelrano.views.brandable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.pelrano.R;
import com.pelrano.utils.BrandingHelper;

public class BrandableBigCheckBox extends AppCompatCheckBox {

    public BrandableBigCheckBox(Context context) {
        super(context);
        doBranding(context);
    }

    public BrandableBigCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        doBranding(context);
    }

    public BrandableBigCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        doBranding(context);
    }

    private void doBranding(Context context){
        if(!BrandingHelper.isBrandingColor()){
            return;
        }

        int mainColor = BrandingHelper.getMainColor(context);
        Drawable drawable = BrandingHelper.changeIconColor(context, R.drawable.ic_checkbox_big, mainColor);
        // If tinting yields no drawable, the theme's button drawable stays in place.
        if(drawable == null){
            return;
        }

        // StateListDrawable picks the first state set that matches, and the empty set matches
        // every state. The checked entry must therefore be added first, or the inactive icon would
        // show even when checked.
        StateListDrawable src = new StateListDrawable();
        src.addState( new int[] {android.R.attr.state_checked}, drawable );
        src.addState(new int[] {}, context.getResources().getDrawable(R.drawable.ic_checkbox_big_inactive));
        this.setButtonDrawable(src);
    }
}
