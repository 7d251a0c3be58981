/*
 * Image view that, on construction, swaps in the current organization's small logo from local
 * storage when branding is on. Each constructor runs the same lookup. It reads the current
 * organization id and asks BrandingHelper for a base path. It then probes that path with .png,
 * .jpg and .gif suffixes, in that order. The first file that exists and is readable goes to
 * Imager; if none match, the view keeps whatever image its attributes gave it.
 */
package com.pelrano.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.pelrano.db.DBHelper;
import com.pelrano.utils.BrandingHelper;
import com.pelrano.utils.Imager;

import java.io.File;

public class StopitSmallLogo extends AppCompatImageView {

    public StopitSmallLogo(Context context) {
        super(context);
        applyBranding(context);
    }

    public StopitSmallLogo(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBranding(context);
    }

    public StopitSmallLogo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyBranding(context);
    }

    private void applyBranding(Context context){
        if (!BrandingHelper.isBranding()){
            return;
        }

        // An id of 0 counts as no current organization, so no file is probed.
        long organizationId = DBHelper.getCurrentOrganizationId();
        if(organizationId == 0){
            return;
        }

        // The base path carries no extension: for a base P the candidates are P.png, then P.jpg,
        // then P.gif, and the first usable one returns early.
        String logoPath = getLogoPath(organizationId);
        String pngLogoPath = logoPath + ".png";
        String jpgLogoPath = logoPath + ".jpg";
        String gifLogoPath = logoPath + ".gif";

        File pngLogoFile = new File(pngLogoPath);
        if(pngLogoFile.exists() && pngLogoFile.canRead()){
            Imager.loadImageFromFile(context, pngLogoPath, this);
            return;
        }

        File jpgLogoFile = new File(jpgLogoPath);
        if(jpgLogoFile.exists() && jpgLogoFile.canRead()){
            Imager.loadImageFromFile(context, jpgLogoPath, this);
            return;
        }

        File gifLogoFile = new File(gifLogoPath);
        if(gifLogoFile.exists() && gifLogoFile.canRead()){
            Imager.loadImageFromFile(context, gifLogoPath, this);
        }
    }

    /**
     * Package-private and overridable, so a subclass in this package can change the base path that
     * applyBranding probes.
     */
    String getLogoPath(long organizationId) {
        return BrandingHelper.getPathForSmallLogo(organizationId);
    }

}
