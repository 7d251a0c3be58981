/*
 * Edit text that takes the brand text and border colors when branding colors are on, and swaps its
 * hint color whenever focus changes.
 */
package com.pelrano.views.brandable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.pelrano.R;
import com.pelrano.utils.BrandingHelper;
import com.pelrano.views.StopitEditText;

public class BorderedEditText extends StopitEditText{

    public BorderedEditText(Context context) {
        super(context);
        applyBranding(context);
        setFocuseListener();
    }

    public BorderedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBranding(context);
        setFocuseListener();
    }

    public BorderedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyBranding(context);
        setFocuseListener();
    }

    private void applyBranding(Context context){
        if(!BrandingHelper.isBrandingColor()){
            return;
        }

        BrandingHelper.setTextColor(this);
        BrandingHelper.setBorderColor(this);

    }

    /**
     * Installed by every constructor, it replaces any earlier focus listener, and a caller that
     * later sets its own listener removes this hint behaviour. Focused fields use the
     * color_primary_opacity_40 hint and unfocused ones colorPrimary, whether or not branding is
     * on.
     */
    private void setFocuseListener(){
        this.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    setHintTextColor(getResources().getColor(R.color.color_primary_opacity_40));
                } else {
                    setHintTextColor(getResources().getColor(R.color.colorPrimary));
                }
            }
        });
    }


}
