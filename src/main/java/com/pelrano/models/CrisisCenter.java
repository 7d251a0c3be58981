/*
 * Describes a crisis center contact: name, phones, email, web address, priority flag and sort
 * order. It is stored in Realm without a primary key and filled from JSON through Gson. The url
 * field serves two purposes: getValidEmail reads it as an email, bare or with a mailto: prefix,
 * and getCrisisCenterWebUrl reads it as a web address. getIconRes combines these checks with the
 * two phone fields to pick one drawable, with a black variant for priority contacts.
 */
package com.pelrano.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.pelrano.R;
import com.pelrano.utils.EmailHelper;

import io.realm.RealmModel;
import io.realm.annotations.Ignore;
import io.realm.annotations.RealmClass;

/**
 * model class for storing saved crisis center
 */
@RealmClass
public class CrisisCenter implements RealmModel {
    @SerializedName("name")
    private String name;
    @SerializedName("phone")
    private String phoneNumber;
    @SerializedName("mobile_phone")
    private String mobilePhoneNumber;
    @SerializedName("email")
    private String email;
    @SerializedName("website_address")
    private String url;
    @SerializedName("is_priority_contact")
    private boolean isPriorityContact;

    @SerializedName("sort_order")
    private int sortOrder;

    @Ignore
    private int optionsCount;

    public CrisisCenter() {
        optionsCount = -1;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getMobilePhoneNumber() {
        return mobilePhoneNumber;
    }

    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        this.mobilePhoneNumber = mobilePhoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCrisisCenterWebUrl() {
        return !TextUtils.isEmpty(url) && (!url.contains("https://") && !url.contains("http") &&
                !url.contains("https") && !url.contains("http://")) ? "http://" + url : url;
    }

    public boolean isValidEmail() {
        return !TextUtils.isEmpty(getValidEmail());
    }

    public boolean isValidURL() {
        return !TextUtils.isEmpty(getCrisisCenterWebUrl());
    }

    public String getValidEmail() {
        if (EmailHelper.isValidEmail(url)) {
            return url;
        }

        if (!TextUtils.isEmpty(url) && url.contains("mailto:")) {
            String email = url.replace("mailto:", "");
            if (EmailHelper.isValidEmail(email)) {
                return email;
            }
        }

        return null;
    }

    public boolean isEmailOrUrl() {
        return isValidEmail() || isValidURL();
    }

    /**
     * Each channel that is present overwrites iconId in the order email or web, phone, sms. Web
     * counts only when there is no valid email. Two or more channels switch to the more-options
     * icon. Example: email plus phone counts 2 and returns ic_more_options_blue, or
     * ic_more_options_black for a priority contact. With no channel, ic_phone is returned.
     */
    public int getIconRes() {
        int optionsCount = 0;

        int iconId = R.drawable.ic_phone;

        if (isValidEmail()) {
            iconId = isPriorityContact ? R.drawable.ic_mail_black : R.drawable.ic_mail;
            optionsCount++;
        }

        if (!isValidEmail() && isValidURL()) {
            iconId = isPriorityContact ? R.drawable.ic_www_black : R.drawable.ic_www;
            optionsCount++;
        }

        if (!TextUtils.isEmpty(phoneNumber)) {
            iconId = isPriorityContact ? R.drawable.ic_phone_black : R.drawable.ic_phone;
            optionsCount++;
        }

        if (!TextUtils.isEmpty(mobilePhoneNumber)) {
            iconId = isPriorityContact ? R.drawable.ic_sms_black : R.drawable.ic_sms;
            optionsCount++;
        }

        //more than one option available
        if (optionsCount > 1) {
            iconId = isPriorityContact ? R.drawable.ic_more_options_black : R.drawable.ic_more_options_blue;
        }
        return iconId;
    }

    public boolean isPriorityContact() {
        return isPriorityContact;
    }

    public void setPriorityContact(boolean priorityContact) {
        isPriorityContact = priorityContact;
    }
}
