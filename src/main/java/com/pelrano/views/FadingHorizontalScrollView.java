/*
 * Horizontal scroll view whose fading edges blend into a gray color loaded once at construction,
 * with the top fading edge forced off. All three constructors run the same init. It also holds an
 * optional scroll callback supplied by the caller.
 */
package com.pelrano.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.pelrano.R;

public class FadingHorizontalScrollView extends HorizontalScrollView {

	public interface OnScrollChangedCallback{
		void animateScrollShadow();
	}
	private int fadingEdgeColor;
	private OnScrollChangedCallback callback;

	public FadingHorizontalScrollView(Context context) {
		super(context);
		init(context);
	}
	
	public FadingHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public FadingHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		fadingEdgeColor = context.getResources().getColor(R.color.delimiter_gray);
	}	

	@Override
	protected float getTopFadingEdgeStrength() {
		// Zero strength suppresses the fade on the top edge.
		return 0.0f;
	}

	@Override
	public int getSolidColor() {
		// Returning a nonzero solid color lets the view system draw the fading edges as a gradient
		// of this color.
		return fadingEdgeColor;
	}

	public void setOnScrollChangedCallback(OnScrollChangedCallback callback){
		this.callback = callback;
	}
}
