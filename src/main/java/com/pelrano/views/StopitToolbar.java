/*
 * Custom toolbar that inflates its own layout into itself and exposes a back button, a text right
 * button and two alternative logo views. Every constructor calls inflateLayout, which finds the
 * child views by id, stores them in fields, and then tints the toolbar background if branding
 * colors are on. All other methods work through those fields, so they depend on inflation having
 * succeeded. A button is shown by making its RippleView wrapper visible and wiring its click
 * listener. It is hidden by making the wrapper invisible and dropping the listener.
 */
package com.pelrano.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.andexert.library.RippleView;
import com.pelrano.R;
import com.pelrano.utils.BrandingHelper;

public class StopitToolbar extends RelativeLayout {

    /**
     * Package-private so a subclass in this package can fill them from its own layout.
     */
    View mToolbar;
    StopitTextView mRightBtn;
    RippleView backBtnRipple, rightBtnRipple;

    private StopitSmallLogo logoIcon;
    private View defaultLogoIcon;


    public StopitToolbar(Context context) {
        super(context);
        inflateLayout(context);

    }

    public StopitToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public StopitToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    /**
     * Runs from every constructor, so an override in a subclass runs before that subclass's field
     * initializers. Inflating with this as root attaches the layout's children to the toolbar
     * itself and returns the toolbar.
     */
    void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater != null ? inflater.inflate(R.layout.stopit_tool_bar, this) : null;
        // Without an inflater nothing is inflated and every field stays null.
        if (view == null) return;

        mToolbar = view.findViewById(R.id.toolbar);
        mRightBtn = (StopitTextView) mToolbar.findViewById(R.id.right_btn);
        backBtnRipple = (RippleView) mToolbar.findViewById(R.id.button_back_ripple);
        rightBtnRipple = (RippleView) mToolbar.findViewById(R.id.right_btn_ripple);
        logoIcon = (StopitSmallLogo) mToolbar.findViewById(R.id.logo_icon);
        defaultLogoIcon = mToolbar.findViewById(R.id.default_logo_icon);
        applyBranding();
    }


    private void applyBranding(){
        if(!BrandingHelper.isBrandingColor()){
            return;
        }

        BrandingHelper.setBackground(mToolbar);
    }


    /**
     * Only an INVISIBLE wrapper is made visible; a GONE one stays gone. Each call replaces the
     * previous click listener.
     */
    public void setBackButton(final Activity activity) {

        if (backBtnRipple.getVisibility() == INVISIBLE) {
            backBtnRipple.setVisibility(VISIBLE);
        }

        backBtnRipple.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Anything the activity throws while handling back is caught and ignored.
                try {
                    activity.onBackPressed();
                } catch (Throwable e) {
                    // do nothing

                }
            }
        });
    }

    /**
     * stringRes is a string resource id for the label. As with the back button, only an INVISIBLE
     * wrapper is shown, so a GONE right button also needs showRightButton.
     */
    public void setRightButton(int stringRes, OnClickListener onClickListener) {

        if (rightBtnRipple.getVisibility() == INVISIBLE) {
            rightBtnRipple.setVisibility(VISIBLE);
        }

        rightBtnRipple.setOnClickListener(onClickListener);

        mRightBtn.setText(stringRes);
    }

    /**
     * Unlike setRightButton, this also brings back a GONE wrapper. It leaves the listener and
     * label as they are.
     */
    public void showRightButton() {

        if (rightBtnRipple.getVisibility() == INVISIBLE ||
                rightBtnRipple.getVisibility() == GONE) {
            rightBtnRipple.setVisibility(VISIBLE);
        }

    }

    public StopitTextView getRightBtn(){
        return this.mRightBtn;
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the layout, and the listener is
     * dropped along with it.
     */
    public void hideBackButton() {
        if (backBtnRipple.getVisibility() == VISIBLE) {
            backBtnRipple.setVisibility(INVISIBLE);
            backBtnRipple.setOnClickListener(null);

        }
    }

    /**
     * Also clears the label text. Nothing happens if the wrapper is already INVISIBLE or GONE.
     */
    public void hideRightButton() {
        if (rightBtnRipple.getVisibility() == VISIBLE) {
            rightBtnRipple.setVisibility(INVISIBLE);
            rightBtnRipple.setOnClickListener(null);

            mRightBtn.setText("");

        }
    }


    public ImageView getLogoView (){
        return this.logoIcon;
    }

    /**
     * Shows exactly one of the two logo views. True shows the default icon and hides the branded
     * StopitSmallLogo, and false does the reverse; GONE frees the hidden view's space.
     */
    public void changeLogoIcon(boolean defaultIcon){
        if(defaultIcon){
            this.defaultLogoIcon.setVisibility(VISIBLE);
            this.logoIcon.setVisibility(GONE);
        } else {
            this.defaultLogoIcon.setVisibility(GONE);
            this.logoIcon.setVisibility(VISIBLE);
        }
    }


}
