/*
 * Radio button that, when branding colors are on, draws its checked state with the radio icon
 * tinted in the brand's main color, and its other states with the gray icon.
 */
package com.pelrano.views.brandable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.pelrano.R;
import com.pelrano.utils.BrandingHelper;

public class BrandableRadioButton extends AppCompatRadioButton {

    public BrandableRadioButton(Context context) {
        super(context);
        doBranding(context);
    }

    public BrandableRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        doBranding(context);
    }

    public BrandableRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        doBranding(context);
    }

    private void doBranding(Context context){
        if(!BrandingHelper.isBrandingColor()){
            return;
        }

        int mainColor = BrandingHelper.getMainColor(context);
        Drawable drawable = BrandingHelper.changeIconColor(context, R.drawable.ic_radiobutton, mainColor);
        // If tinting yields no drawable, the theme's button drawable stays in place.
        if(drawable == null){
            return;
        }

        // The first matching state set wins, and the empty set matches everything. The checked
        // entry is added first so that a checked button shows the tinted icon rather than the gray
        // one.
        StateListDrawable src = new StateListDrawable();
        src.addState( new int[] {android.R.attr.state_checked}, drawable );
        src.addState(new int[] {}, context.getResources().getDrawable(R.drawable.ic_radiobutton_gray));
        this.setButtonDrawable(src);
    }
}
