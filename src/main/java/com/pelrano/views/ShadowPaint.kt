/*
 * Fill paint, black by default, for the layout's custom shadow shapes.
 */
package com.pelrano.views

import android.graphics.Color
import android.graphics.Paint

internal class ShadowPaint(flags: Int) : Paint(flags) {
    init {
        style = Style.FILL
        color = Color.BLACK
    }
}
