/*
 * Persists one mobile number, read from the mobile_phone JSON key, and a code in Realm, keyed by
 * id. The id has no getter or setter here, so this class's methods only touch the number and the
 * code.
 */
package com.pelrano.models;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmModel;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

/**
 * model class for storing info about CTL
 */
@RealmClass
public class CTLInfo implements RealmModel {
    @PrimaryKey
    private long id;
    @SerializedName("mobile_phone")
    private String mobile;
    private String code;

    public CTLInfo() {
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
