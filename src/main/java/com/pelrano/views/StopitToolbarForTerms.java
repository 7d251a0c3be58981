/*
 * Toolbar variant that inflates the stopit_tool_bar_for_terms layout and keeps its logo as a plain
 * ImageView. The base constructors call the overridden inflateLayout, so the parent's layout is
 * never inflated for this class. The shared fields are filled from the terms layout instead, and
 * the parent's logoIcon and defaultLogoIcon are not assigned. Background branding is repeated here
 * because the parent's applyBranding is private.
 */
package com.pelrano.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.andexert.library.RippleView;
import com.pelrano.R;
import com.pelrano.utils.BrandingHelper;

public class StopitToolbarForTerms extends StopitToolbar {

    /**
     * Assigned during the super constructor through inflateLayout. Because it has no initializer,
     * it keeps that value once this class's own initialization runs.
     */
    private ImageView logoView;

    public StopitToolbarForTerms(Context context) {
        super(context);
    }

    public StopitToolbarForTerms(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StopitToolbarForTerms(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    void inflateLayout(Context context){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater != null ? inflater.inflate(R.layout.stopit_tool_bar_for_terms, this) : null;
        if (view == null) return;

        mToolbar = view.findViewById(R.id.toolbar);
        mRightBtn = (StopitTextView) mToolbar.findViewById(R.id.right_btn);
        backBtnRipple = (RippleView) mToolbar.findViewById(R.id.button_back_ripple);
        rightBtnRipple = (RippleView) mToolbar.findViewById(R.id.right_btn_ripple);
        logoView = (ImageView) mToolbar.findViewById(R.id.logo_icon);
        applyBranding();
    }


    /**
     * Being private, this does not override the parent's method; it repeats the same background
     * tinting for the terms layout.
     */
    private void applyBranding(){
        if(!BrandingHelper.isBrandingColor()){
            return;
        }

        BrandingHelper.setBackground(mToolbar);
    }

    /**
     * Same behaviour as the parent: it shows an INVISIBLE back wrapper and binds a listener that
     * calls onBackPressed, ignoring anything that call throws.
     */
    @Override
    public void setBackButton(final Activity activity) {

        if (backBtnRipple.getVisibility() == INVISIBLE) {
            backBtnRipple.setVisibility(VISIBLE);
        }

        backBtnRipple.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    activity.onBackPressed();
                } catch (Throwable e) {
                    // do nothing

                }
            }
        });
    }

    /**
     * Returns the terms layout's logo view rather than the parent's logoIcon.
     */
    public ImageView getLogoView (){
        return this.logoView;
    }
}
