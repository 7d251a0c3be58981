/*
 * Applies typefaces loaded from asset paths to text views, either from a path read out of a view's
 * XML attributes or from a path passed in directly. Both routes end in the synchronized cache
 * lookup, which creates each typeface on first request and reuses it after that. A path that fails
 * to load is logged, is not cached, and leaves the view's typeface unchanged.
 */
package com.pelrano.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.pelrano.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Sets fonts from the assets folder by path, e.g. "fonts/Montserrat-Medium.ttf"; each typeface is
 * created once.
 */
public class FontHelper {

    /**
     * Keyed by asset path and touched only inside the synchronized getTypeface, so concurrent
     * callers never create the same typeface twice.
     */
    private static final Map<String, Typeface> sTypefaces = new HashMap<>();

    /**
     * Reads app:customFont from the view's XML attributes; without it the view keeps its typeface.
     */
    public static void setCustomFont(TextView textView, Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StopitFont);
        String fontPath = a.getString(R.styleable.StopitFont_customFont);
        // The TypedArray is recycled as soon as the string is read, before the slower typeface
        // load.
        a.recycle();
        if (!TextUtils.isEmpty(fontPath)) {
            setCustomFont(textView, fontPath, context);
        }
    }

    public static void setCustomFont(TextView textView, String fontPath, Context context) {
        Typeface typeface = getTypeface(context, fontPath);
        if (typeface != null) {
            textView.setTypeface(typeface);
        }
    }

    private static synchronized Typeface getTypeface(Context context, String fontPath) {
        Typeface typeface = sTypefaces.get(fontPath);
        // A failed load leaves typeface null and stores nothing, so the next request for the same
        // path tries the asset again and logs again.
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
                sTypefaces.put(fontPath, typeface);
            } catch (RuntimeException e) {
                Log.e("FontHelper", "Font asset not found: " + fontPath);
            }
        }
        return typeface;
    }
}
