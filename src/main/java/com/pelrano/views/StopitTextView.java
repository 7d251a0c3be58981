/*
 * Text view that applies FontHelper's custom font when built from XML attributes, and dims itself
 * while disabled.
 */
package com.pelrano.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.pelrano.utils.FontHelper;

public class StopitTextView extends AppCompatTextView {


    /**
     * No attributes here, so the custom font step is skipped.
     */
    public StopitTextView(Context context) {
        super(context);

    }

    public StopitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontHelper.setCustomFont(this, context, attrs);

    }

    public StopitTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        FontHelper.setCustomFont(this, context, attrs);

    }

    /**
     * Keeps the look in step with the enabled state. Enabled draws fully opaque (alpha 1) and
     * disabled draws at alpha 0.8, which dims the whole view.
     */
    public void setEnabled(boolean enabled){
        super.setEnabled(enabled);

        float alpa = enabled ? 1 : 0.8f;
        setAlpha(alpa);
    }
}
