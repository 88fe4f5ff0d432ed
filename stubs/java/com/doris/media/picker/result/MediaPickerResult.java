// Replaces the media picker's com.doris.media.picker.result.MediaPickerResult (not served on Maven
// Central): the file paths picked, none when the pick was cancelled.
package com.doris.media.picker.result;

import java.util.ArrayList;

public class MediaPickerResult {

    private final ArrayList<String> pathData;

    public MediaPickerResult(ArrayList<String> pathData) {
        this.pathData = pathData;
    }

    public boolean isPicker() {
        return !pathData.isEmpty();
    }

    public String getFirstPath() {
        return pathData.isEmpty() ? null : pathData.get(0);
    }

    public ArrayList<String> getPathData() {
        return pathData;
    }
}
