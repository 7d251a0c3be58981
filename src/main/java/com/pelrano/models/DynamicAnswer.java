package com.pelrano.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One choice of a dynamic question; the selected flag is local state set by the user.
 */
public class DynamicAnswer implements Serializable {
    @SerializedName("id")
    private long id;
    @SerializedName("label")
    private String label;
    /**
     * Set by the user's choice; DynamicQuestion reads it to build its selection string.
     */
    private boolean selected;

    public long getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
