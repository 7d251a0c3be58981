/*
 * Stores an organization's branding texts and its logo and background image paths in Realm, keyed
 * by id, and Gson fills them from JSON keys. getURLsToDownload builds the list of image paths that
 * actually hold text. isUrlsToDownload and getUrlsToDownloadCount rebuild that list on every call
 * and reduce it to a flag or a count, so they always reflect the current logoUrl and bgImageUrl
 * without any cached state.
 */
package com.pelrano.models;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmModel;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import java.util.ArrayList;
import java.util.List;

/**
 * model class for storing organization branding
 */
@RealmClass
public class Branding implements RealmModel {

    @SerializedName("auto_response_message")
    private String autoResponseText;
    @SerializedName("out_of_office_messenger_message")
    private String closedMessengerText;
    @SerializedName("out_of_office_message")
    private String closedText;
    @SerializedName("disclaimer_text")
    private String disclaimerText;
    @SerializedName("home_screen_message")
    private String homeMessage;
    @SerializedName("sensitive_attachment_message")
    private String sensitiveMessage;
    @SerializedName("background_image_path")
    private String bgImageUrl;
    @SerializedName("logo_path")
    private String logoUrl;

    private long organizationId;
    @PrimaryKey
    private long id;

    public Branding() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getBgImageUrl() {
        return bgImageUrl;
    }

    public void setBgImageUrl(String bgImageUrl) {
        this.bgImageUrl = bgImageUrl;
    }

    public String getHomeMessage() {
        return homeMessage;
    }

    public void setHomeMessage(String homeMessage) {
        this.homeMessage = homeMessage;
    }

    public String getDisclaimerText() {
        return disclaimerText;
    }

    public void setDisclaimerText(String disclaimerText) {
        this.disclaimerText = disclaimerText;
    }

    public String getClosedText() {
        return closedText;
    }

    public void setClosedText(String closedText) {
        this.closedText = closedText;
    }

    public String getClosedMessengerText() {
        return closedMessengerText;
    }

    public void setClosedMessengerText(String closedMessengerText) {
        this.closedMessengerText = closedMessengerText;
    }

    public String getAutoResponseText() {
        return autoResponseText;
    }

    public void setAutoResponseText(String autoResponseText) {
        this.autoResponseText = autoResponseText;
    }

    public long getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(long organizationId) {
        this.organizationId = organizationId;
    }

    public String getSensitiveMessage() {
        return sensitiveMessage;
    }

    public void setSensitiveMessage(String sensitiveMessage) {
        this.sensitiveMessage = sensitiveMessage;
    }

    /**
     * Checks the logo first and then the background, so the list has zero, one or two entries in
     * that order. A path is skipped, with a debug log, when it is null, empty or only whitespace:
     * TextUtils.isEmpty catches null and "", and trim() catches values like "  ". Example: logoUrl
     * "a.png" with bgImageUrl "  " gives ["a.png"].
     */
    public List<String> getURLsToDownload() {
        List<String> urls = new ArrayList<>();

        if (!TextUtils.isEmpty(logoUrl) && logoUrl.trim().length() > 0) {
            urls.add(logoUrl);
        } else {
            Log.d("StopitActivity", "isNeedToDownloadBranding branding LOGO url is null");
        }

        if (!TextUtils.isEmpty(bgImageUrl) && bgImageUrl.trim().length() > 0) {
            urls.add(bgImageUrl);
        } else {
            Log.d("StopitActivity", "isNeedToDownloadBranding branding BG url is null");
        }

        return urls;
    }

    /**
     * True when at least one image path would be returned. It builds the whole list, so a blank
     * path is logged again on every call.
     */
    public boolean isUrlsToDownload() {
        return getUrlsToDownloadCount() > 0;
    }

    /**
     * Size of a freshly built list, from 0 to 2. Nothing is cached, so each call repeats both
     * checks and their debug logs.
     */
    public int getUrlsToDownloadCount() {
        return getURLsToDownload().size();
    }
}
