/*
 * Radio button that, when built from XML attributes, passes them to FontHelper so the declared
 * custom font is applied once the base view exists.
 */
package com.pelrano.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.pelrano.utils.FontHelper;

public class StopitRadioButton extends AppCompatRadioButton {


    /**
     * No attributes are available here, so no custom font is applied.
     */
    public StopitRadioButton(Context context) {
        super(context);

    }

    public StopitRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontHelper.setCustomFont(this, context, attrs);
    }

    public StopitRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        FontHelper.setCustomFont(this, context, attrs);
    }



}
