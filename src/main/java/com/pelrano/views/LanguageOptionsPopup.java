/*
 * Shows a full-screen language picker over the activity, reusing the help popup layouts: a gray
 * backdrop, an optional title, a list of language names and a cancel button. Tapping a row passes
 * that option's Locale to handleSelectLanguageChoice; cancel or a backdrop tap calls
 * handleSelectLanguageCancel; both then run dismissPopup. dismissPopup clears isVisible and plays
 * the hide animation, whose end posts the window's dismiss. onDismiss keeps the flag in step when
 * the window closes by other means, and show is ignored while a window is still showing.
 */
package com.pelrano.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pelrano.R;
import com.pelrano.models.LanguageOption;
import com.pelrano.utils.FontHelper;

import java.util.List;
import java.util.Locale;

public class LanguageOptionsPopup implements PopupWindow.OnDismissListener {
	/**
	 * Caller-owned marker kept on the popup; the choice callback carries only the Locale, not the
	 * popup.
	 */
	private Object tag;
	
	LayoutInflater inflater;
	View view;	
	
	private PopupWindow popupWindow;
	private View rootView;
	private View cancelBtn;
	private RelativeLayout contentLayout;
	private final Animation animShowPopup;
	private final Animation animHidePopup;

	private boolean isVisible;
	Context context;
	
	private OnSelectLanguageListener listener;
	
	public interface OnSelectLanguageListener {
		void handleSelectLanguageChoice(Locale locale);
		void handleSelectLanguageCancel();
	}
	
	public LanguageOptionsPopup(Activity context) {
		this.context = context;
		// Anchor for showAtLocation: the first child of the activity's content frame, so the
		// activity's layout must already be set.
		rootView = ((ViewGroup) context.findViewById(android.R.id.content)).getChildAt(0);
		inflater = context.getLayoutInflater();
		
		animShowPopup  = AnimationUtils.loadAnimation(context, R.anim.show_popup);
		animHidePopup  = AnimationUtils.loadAnimation(context, R.anim.hide_popup);
		animHidePopup.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			    // Posting defers the window dismissal past the animation callback; the Handler
			    // uses the UI thread's looper, where the callback runs.
			    Handler handler = new Handler();
                handler.post(new Runnable() {
                    public void run() {
			        popupWindow.dismiss();
                    }
                });
			}
		});
	}
	
	public boolean isVisible() {
		return isVisible;
	}
	
	public void dismissPopup() {
	        // Repeated taps do nothing. Because the flag is cleared before the animation, a tap
	        // during the hide animation stops here.
	        if (!isVisible) {
	            return;
	        }
			isVisible = false;
	        contentLayout.startAnimation(animHidePopup);
	}
	
	public void show(String title, List<LanguageOption> options) {
		// A still-showing window blocks a new one; after dismissal, everything is rebuilt.
		if(popupWindow != null){
			if(popupWindow.isShowing()){
				return;
			}
		}
		contentLayout = new RelativeLayout(context);
		contentLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		contentLayout.setGravity(Gravity.CENTER);// Center the popup content
		contentLayout.setBackgroundColor(context.getResources().getColor(R.color.popup_gray_bg));
		// The clickable backdrop routes taps outside the card to the cancel listener, and
		// silently, since sound effects are off.
		contentLayout.setClickable(true);
		contentLayout.setOnClickListener(contentLayoutListener);
		contentLayout.setSoundEffectsEnabled(false);
		
		// Reuses the help popup layout and its view ids, so a change to that layout affects both
		// popups.
		view = inflater.inflate(R.layout.help_popup_view, contentLayout, false);
		contentLayout.addView(view);
		
		//set popup title
		if(!TextUtils.isEmpty(title)){
			StopitTextView tv = (StopitTextView) view.findViewById(R.id.hepl_option_title_view);
			tv.setText(title);
		}
		
		//Init popup dialog
		popupWindow = new PopupWindow(contentLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		// The background drawable lets the focusable window close on the back key or an outside
		// touch. That path reaches only onDismiss, with no animation and no cancel callback.
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setOnDismissListener(this);
		popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
		
		//Init options list
		RecyclerView listView = (RecyclerView) view.findViewById(R.id.help_options_list_view);
		listView.setLayoutManager(new LinearLayoutManager(context));
		BaseQuickAdapter<LanguageOption, BaseViewHolder> adapter = new ListAdapter<>(options);
		listView.setAdapter(adapter);

		//Set cancel button listener
		cancelBtn = view.findViewById(R.id.help_option_cancel_button);
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.handleSelectLanguageCancel();
				}
				dismissPopup();
			}
		});

		//Show popup
        popupWindow.setFocusable(true);
	    // Set last, so dismissPopup before setup finishes is a no-op.
	    isVisible = true;
        contentLayout.startAnimation(animShowPopup);
	}
	
	/**
	 * Passes the chosen locale to the listener and dismisses the popup.
	 */
	private void processPopupChoice(Locale locale) {
		if(listener != null){
			listener.handleSelectLanguageChoice(locale);
		}
		dismissPopup();
	}

	@Override
	public void onDismiss() {
		// Clears the flag for closes that bypass dismissPopup, so a later show works.
		if (!isVisible) {
            return;
        }
		isVisible = false;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}
	
	private View.OnClickListener optionClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The row's LanguageOption tag comes from convert; an untagged view is ignored.
			Object tag = v.getTag();
			if(tag == null){
				return;
			}
            LanguageOption option = (LanguageOption)tag;
			processPopupChoice(option.getLocale());
		}
	};
	
	public void setOnSelectLanguageListener(OnSelectLanguageListener listener){
		this.listener = listener;
	}
	
	private class ListAdapter<T extends LanguageOption> extends BaseQuickAdapter<T, BaseViewHolder> {

		public ListAdapter(List<T> data) {
			super(R.layout.item_help_option, data);
		}

		@Override
		protected void convert(BaseViewHolder helper, LanguageOption item) {
			helper.itemView.setTag(item);
			helper.itemView.setOnClickListener(optionClickListener);
			TextView txtView = helper.getView(R.id.help_option_txt);
			FontHelper.setCustomFont(txtView, "fonts/Montserrat-Medium.ttf", context);
			txtView.setText(item.getLanguageName());
		}

	}
	
	/**
	 * Background click cancels the popup
	 */
	private final OnClickListener contentLayoutListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(listener != null){
				listener.handleSelectLanguageCancel();
			}
			dismissPopup();
		}
	};

	@Override
    protected void finalize() throws Throwable {
	    listener = null;
	    popupWindow = null;
	    context = null;
	    rootView = null;
	    inflater = null;
        super.finalize();
    }
}
