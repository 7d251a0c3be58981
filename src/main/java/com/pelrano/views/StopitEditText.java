/*
 * Edit text whose two XML-inflation constructors pass their attributes to FontHelper; the
 * code-only constructor has none, so it keeps the default typeface.
 */
package com.pelrano.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.pelrano.utils.FontHelper;

/**
 * Edit text that applies the custom font from XML attributes.
 */
public class StopitEditText extends AppCompatEditText {

    public StopitEditText(Context context) {
        super(context);
    }

    public StopitEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontHelper.setCustomFont(this, context, attrs);
    }

    public StopitEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        FontHelper.setCustomFont(this, context, attrs);
    }
}
