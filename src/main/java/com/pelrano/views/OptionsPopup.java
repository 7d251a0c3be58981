/*
 * Shows a full-screen popup window over the activity's root view with an animated options panel,
 * and turns each option button into a choice code for the listener. show builds a fresh layout and
 * window each time unless one is already showing. dismissPopup only starts the hide animation; the
 * window itself closes when that animation ends, through a posted runnable. isVisible stops the
 * hide animation from starting twice, and the window's dismiss callback clears it too when the
 * window closes another way, such as the back key.
 */
package com.pelrano.views;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.pelrano.R;
import com.pelrano.app.Constants;

/**
 * Full-screen popup offering take photo, record video, pick photo and pick video; it reports the
 * chosen Constants.OPTIONS_POPUP_ACTION_* value, and the backdrop or cancel button report a cancel.
 */
public class OptionsPopup implements PopupWindow.OnDismissListener {
    private Object tag;

    private PopupWindow popupWindow;
    /**
     * The content view's first child, taken once in the constructor as the anchor that
     * showAtLocation needs.
     */
    private View rootView;
    private RelativeLayout contentLayout;
    /**
     * Both animations are loaded once and reused for every show and hide.
     */
    private final Animation animShowPopup;
    private final Animation animHidePopup;

    /**
     * True from show until dismissPopup starts hiding or the window reports it closed.
     */
    private boolean isVisible;
    private Activity context;

    private OnOptionsPopupChoiceListener listener;

    public interface OnOptionsPopupChoiceListener {
        void handleOptionsPopupChoice(OptionsPopup optionsPopup, int choice);
        void handleOptionsPopupCancel();
    }

    public OptionsPopup(Activity context) {
        this.context = context;
        rootView = ((ViewGroup) context.findViewById(android.R.id.content)).getChildAt(0);

        animShowPopup = AnimationUtils.loadAnimation(context, R.anim.show_popup);
        animHidePopup = AnimationUtils.loadAnimation(context, R.anim.hide_popup);
        animHidePopup.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The dismiss is posted, so the window goes away after the animation callback has
                // returned.
                new Handler().post(new Runnable() {
                    public void run() {
                        popupWindow.dismiss();
                    }
                });
            }
        });
    }

    public void dismissPopup() {
        // A second call while the hide animation runs returns here, so the animation is not
        // restarted.
        if (!isVisible) {
            return;
        }
        isVisible = false;
        contentLayout.startAnimation(animHidePopup);
    }

    public void show() {
        // Calling show while the window is open does nothing; otherwise a new layout and window
        // replace the old ones.
        if (popupWindow != null && popupWindow.isShowing()) {
            return;
        }
        contentLayout = new RelativeLayout(context);
        contentLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        contentLayout.setGravity(Gravity.CENTER);
        contentLayout.setBackgroundColor(context.getResources().getColor(R.color.popup_gray_bg));
        // Taps on the gray backdrop around the panel go to cancelListener and do not play a click
        // sound.
        contentLayout.setClickable(true);
        contentLayout.setOnClickListener(cancelListener);
        contentLayout.setSoundEffectsEnabled(false);

        // Inflated with contentLayout as the parent but not attached, so the layout's own params
        // apply; it is added on the next line.
        View view = context.getLayoutInflater().inflate(R.layout.options_popup_view, contentLayout, false);
        contentLayout.addView(view);
        view.findViewById(R.id.options_popup_take_photo).setOnClickListener(optionClickListener);
        view.findViewById(R.id.options_popup_take_video).setOnClickListener(optionClickListener);
        view.findViewById(R.id.options_popup_pick_photo).setOnClickListener(optionClickListener);
        view.findViewById(R.id.options_popup_pick_video).setOnClickListener(optionClickListener);
        view.findViewById(R.id.options_popup_cancel_button).setOnClickListener(cancelListener);

        // Focusable, so the popup takes key events such as back; with the transparent background
        // the window can close itself, while the gray comes from contentLayout.
        popupWindow = new PopupWindow(contentLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOnDismissListener(this);
        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);

        isVisible = true;
        // isVisible is set before the show animation starts, so a cancel during it still runs the
        // hide.
        contentLayout.startAnimation(animShowPopup);
    }

    /**
     * The listener gets the choice before hiding starts, and the popup closes even when no
     * listener is set.
     */
    private void processPopupChoice(int choice) {
        if (listener != null) {
            listener.handleOptionsPopupChoice(this, choice);
        }
        dismissPopup();
    }

    @Override
    public void onDismiss() {
        // Keeps the flag correct when the window closes by itself, so a later dismissPopup does
        // nothing.
        isVisible = false;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setOnOptionsPopupChoiceListener(OnOptionsPopupChoiceListener listener) {
        this.listener = listener;
    }

    private final OnClickListener optionClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any other view id matches no case, so it reports no choice and does not dismiss.
            switch (v.getId()) {
                case R.id.options_popup_take_photo:
                    processPopupChoice(Constants.OPTIONS_POPUP_ACTION_TAKE_PHOTO);
                    break;
                case R.id.options_popup_take_video:
                    processPopupChoice(Constants.OPTIONS_POPUP_ACTION_TAKE_VIDEO);
                    break;
                case R.id.options_popup_pick_photo:
                    processPopupChoice(Constants.OPTIONS_POPUP_ACTION_PICK_PHOTO);
                    break;
                case R.id.options_popup_pick_video:
                    processPopupChoice(Constants.OPTIONS_POPUP_ACTION_PICK_VIDEO);
                    break;
            }
        }
    };

    /**
     * The backdrop and the cancel button both cancel the popup.
     */
    private final OnClickListener cancelListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener is told before the hide animation starts.
            if (listener != null) {
                listener.handleOptionsPopupCancel();
            }
            dismissPopup();
        }
    };
}
