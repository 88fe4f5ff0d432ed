// Replaces the media picker's com.doris.media.picker.model.MediaModel (not served on Maven Central):
// one picture of the media store, by its file path.
package com.doris.media.picker.model;

public class MediaModel {

    private final String path;

    public MediaModel(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
