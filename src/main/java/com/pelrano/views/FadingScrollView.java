/*
 * Vertical scroll view that fades only its bottom edge, into white loaded at construction, because
 * the top edge strength is pinned to zero. Every constructor calls init, so the color is set
 * before the first draw.
 */
package com.pelrano.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.pelrano.R;

public class FadingScrollView extends ScrollView {

	public interface OnScrollChangedCallback{
		void animateScrollShadow();
	}
	private int fadingEdgeColor;
	private OnScrollChangedCallback callback;

	public FadingScrollView(Context context) {
		super(context);
		init(context);
	}
	
	public FadingScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public FadingScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		fadingEdgeColor = context.getResources().getColor(R.color.white);
	}	

	@Override
	protected float getTopFadingEdgeStrength() {
		// With zero strength, content scrolled under the top edge is cut off without a fade.
		return 0.0f;
	}

	@Override
	public int getSolidColor() {
		// The fade is painted in this color, so the edge blends in only where the background
		// behind the view is also white.
		return fadingEdgeColor;
	}

	public void setOnScrollChangedCallback(OnScrollChangedCallback callback){
		this.callback = callback;
	}
}
