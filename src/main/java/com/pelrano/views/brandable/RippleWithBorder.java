/*
 * A ripple-effect view that applies a branding border color at construction when branding colors
 * are on, and dims its background and stops the ripple animation while disabled. Each of the three
 * constructors runs the same branding step after the parent constructor.
 */
package com.pelrano.views.brandable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.andexert.library.RippleView;
import com.pelrano.utils.BrandingHelper;

public class RippleWithBorder extends RippleView {
    public RippleWithBorder(Context context) {
        super(context);
        doBranding(context);
    }

    public RippleWithBorder(Context context, AttributeSet attrs) {
        super(context, attrs);
        doBranding(context);
    }

    public RippleWithBorder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        doBranding(context);
    }

    private void doBranding(Context context) {
        // Skips the border color entirely when branding colors are off.
        if (!BrandingHelper.isBrandingColor()) return;

        BrandingHelper.setBorderColor(this);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        Drawable background = getBackground();

        if (background != null) {
            // 255 is fully opaque; 150 leaves the disabled background about 59% opaque (150 /
            // 255).
            background.setAlpha(enabled ? 255 : 150);
        }

        // A zero duration removes the ripple animation while disabled; re-enabling restores 150
        // ms.
        setRippleDuration(enabled ? 150 : 0);
    }
}
