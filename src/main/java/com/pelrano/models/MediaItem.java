package com.pelrano.models;

import java.io.Serializable;

/**
 * A file attached to a report. shouldBeDeleted marks a file the app captured itself, removed
 * when the report screen closes.
 */
public class MediaItem implements Serializable {
    private final String path;
    private final boolean shouldBeDeleted;
    /**
     * Not set by the constructor; starts false and can be changed later.
     */
    private boolean sensitive;

    /**
     * The path and the delete flag are final and never change after this.
     */
    public MediaItem(String path, boolean shouldBeDeleted) {
        this.path = path;
        this.shouldBeDeleted = shouldBeDeleted;
    }

    public String getPath() {
        return path;
    }

    public boolean isShouldBeDeleted() {
        return shouldBeDeleted;
    }

    public boolean isSensitive() {
        return sensitive;
    }

    public void setSensitive(boolean sensitive) {
        this.sensitive = sensitive;
    }
}
