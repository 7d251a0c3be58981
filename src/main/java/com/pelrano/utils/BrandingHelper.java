/*
 * Keeps the current Branding in a static field, loaded from DBHelper by init or lazily by
 * getBranding, and dropped by clearBranding. It maps organization ids to image paths under the
 * app's private files folder. It also paints brandable views with getMainColor. isBranding and
 * isBrandingLogo read whatever is cached at the time of the call, so init must run after a new
 * branding is saved, or the old one stays in use.
 */
package com.pelrano.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import com.kyleduo.switchbutton.SwitchButton;
import com.pelrano.R;
import com.pelrano.app.Constants;
import com.pelrano.app.StopitApp;
import com.pelrano.db.DBHelper;
import com.pelrano.models.Branding;

import java.io.File;

/**
 * The current organization's branding: its texts, its downloaded logo and background, and the
 * colours the brandable views use. Branding carries no colour of its own, so the main colour is
 * the app's primary colour and the colour branding stays off.
 */
public class BrandingHelper {

    private static final String BRANDING_DIR = "branding";
    /**
     * Null means not loaded yet or nothing saved. While it stays null, each getBranding call asks
     * DBHelper again.
     */
    private static Branding sBranding;

    /**
     * Reads the branding just saved.
     */
    public static void init() {
        sBranding = DBHelper.getBranding();
    }

    public static Branding getBranding() {
        if (sBranding == null) {
            sBranding = DBHelper.getBranding();
        }
        return sBranding;
    }

    /**
     * Forgets the cached branding; with removeAssets the downloaded images go as well.
     */
    public static void clearBranding(boolean removeAssets) {
        // Dropping the cache alone makes the next getBranding reload from DBHelper.
        sBranding = null;
        if (!removeAssets) {
            return;
        }
        // listFiles gives null when the folder is missing or unreadable, hence the check. Each
        // file's delete result is not checked, and only direct entries of the folder are touched.
        File[] files = getBrandingDir().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public static boolean isBranding() {
        return getBranding() != null;
    }

    public static boolean isBrandingColor() {
        return false;
    }

    /**
     * True when the current organization's logo has been downloaded.
     */
    public static boolean isBrandingLogo() {
        if (!isBranding()) {
            return false;
        }
        // Only the small logo counts, tried with each of the three suffix constants in turn. For
        // organization 42 it checks branding/logo_small_42 plus each suffix and returns true at
        // the first readable file.
        String path = getPathForSmallLogo(DBHelper.getCurrentOrganizationId());
        for (String suffix : new String[]{Constants.BRANDING_IMG_PNG_FILE_SUFIX,
                Constants.BRANDING_IMG_JPG_FILE_SUFIX, Constants.BRANDING_IMG_GIF_FILE_SUFIX}) {
            if (new File(path + suffix).canRead()) {
                return true;
            }
        }
        return false;
    }

    public static int getMainColor(Context context) {
        return ContextCompat.getColor(context, R.color.colorPrimary);
    }

    public static String getHomeScreenMessage() {
        Branding branding = getBranding();
        return branding == null ? null : branding.getHomeMessage();
    }

    /**
     * Paths without extension; the downloaded file adds one.
     */
    public static String getPathForBackground(long orgId) {
        // For example, orgId 7 gives <files dir>/branding/background_7, with no extension yet.
        return new File(getBrandingDir(), "background_" + orgId).getPath();
    }

    public static String getPathForLogo(long orgId) {
        return new File(getBrandingDir(), "logo_" + orgId).getPath();
    }

    public static String getPathForSmallLogo(long orgId) {
        return new File(getBrandingDir(), "logo_small_" + orgId).getPath();
    }

    /**
     * Selected text in the main colour, otherwise the given colour.
     */
    public static ColorStateList getTextStatesColors(Context context, int defaultColorRes) {
        // A ColorStateList picks the first matching state set, so the selected entry must come
        // before the empty catch-all.
        return new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
                new int[]{getMainColor(context), ContextCompat.getColor(context, defaultColorRes)});
    }

    public static StateListDrawable getTabDrawableStateList(Context context, int inactiveRes, int activeRes) {
        // isBrandingColor returns false, so active is always the plain activeRes drawable here.
        // changeIconColor can also return null, which the fallback below handles.
        Drawable active = isBrandingColor() ? changeIconColor(context, activeRes, getMainColor(context)) : null;
        if (active == null) {
            active = ContextCompat.getDrawable(context, activeRes);
        }
        StateListDrawable drawable = new StateListDrawable();
        // The selected state is added first, for the same first-match reason as in
        // getTextStatesColors.
        drawable.addState(new int[]{android.R.attr.state_selected}, active);
        drawable.addState(new int[]{}, ContextCompat.getDrawable(context, inactiveRes));
        return drawable;
    }

    /**
     * Null when the drawable can't be loaded.
     */
    public static Drawable changeIconColor(Context context, int drawableRes, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable == null) {
            return null;
        }
        // mutate() stops the tint from reaching other views that share the same drawable resource.
        // wrap() lets DrawableCompat tint it on every API level.
        drawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    public static void setTextColor(TextView textView) {
        textView.setTextColor(getMainColor(textView.getContext()));
    }

    public static void setBorderColor(View view) {
        Drawable background = view.getBackground();
        if (background instanceof GradientDrawable) {
            // Converts 1dp to pixels for the screen density, truncating to an int; a density of
            // 3.0 gives a 3 px stroke. Backgrounds that are not a GradientDrawable keep their
            // look.
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                    view.getResources().getDisplayMetrics());
            ((GradientDrawable) background.mutate()).setStroke(width, getMainColor(view.getContext()));
        }
    }

    public static void setBackgroundDrawableColor(View view) {
        int color = getMainColor(view.getContext());
        Drawable background = view.getBackground();
        // A shape background gets a fill colour and any other drawable gets a tint. A view with no
        // background gets a plain colour background.
        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background.mutate()).setColor(color);
        } else if (background != null) {
            // The wrapped drawable may be a new object, so it is set back on the view. The
            // GradientDrawable branch changes the mutated instance the view already holds.
            background = DrawableCompat.wrap(background.mutate());
            DrawableCompat.setTint(background, color);
            ViewCompat.setBackground(view, background);
        } else {
            view.setBackgroundColor(color);
        }
    }

    public static void setBackground(View view) {
        view.setBackgroundColor(getMainColor(view.getContext()));
    }

    public static void setIconColor(ImageView imageView) {
        imageView.setColorFilter(getMainColor(imageView.getContext()), PorterDuff.Mode.SRC_IN);
    }

    public static void setEditTextColor(EditText editText) {
        int color = getMainColor(editText.getContext());
        editText.setTextColor(color);
        // Tints the field's background, such as its underline, separately from the text colour set
        // just above.
        ViewCompat.setBackgroundTintList(editText, ColorStateList.valueOf(color));
    }

    public static void setSwitchColor(Context context, SwitchButton switchButton) {
        switchButton.setTintColor(getMainColor(context));
    }

    private static File getBrandingDir() {
        // getFilesDir is the app's private internal storage. The folder is not created here, so
        // writers must create it themselves.
        return new File(StopitApp.getAppContext().getFilesDir(), BRANDING_DIR);
    }
}
