/*
 * Holds one informational resource as Gson reads it from JSON: a title, a category, body text, an
 * image path, a hyperlink with its target, and a theme. Realm stores it, and it implements
 * Serializable so Java serialization can write it. There is no primary key, so Realm does not look
 * up stored copies by id. Several JSON keys differ from the field names, so code that sends or
 * reads the JSON must use the annotated keys.
 */
package com.pelrano.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import io.realm.RealmModel;
import io.realm.annotations.RealmClass;

@RealmClass
public class InformationResource implements Serializable, RealmModel {
    /**
     * The id has no SerializedName and no PrimaryKey annotation, so Realm does not enforce that
     * ids are unique.
     */
    private long id;
    @SerializedName("title")
    private String title;
    @SerializedName("category")
    private ResourceCategory category;
    /**
     * The JSON key "body" fills description.
     */
    @SerializedName("body")
    private String description;
    /**
     * The JSON key "image_path" fills imageUrl, and "hyperlink_address" fills webUrl below.
     */
    @SerializedName("image_path")
    private String imageUrl;
    @SerializedName("hyperlink_address")
    private String webUrl;
    @SerializedName("link_target")
    private String linkTarget;
    @SerializedName("theme")
    private String theme;

    public InformationResource() {

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ResourceCategory getCategory() {
        return category;
    }

    public void setCategory(ResourceCategory category) {
        this.category = category;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public String getLinkTarget() {
        return linkTarget;
    }

    public void setLinkTarget(String linkTarget) {
        this.linkTarget = linkTarget;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }
}
