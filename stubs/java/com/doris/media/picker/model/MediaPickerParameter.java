// Replaces the media picker's com.doris.media.picker.model.MediaPickerParameter (not served on Maven
// Central): how many pictures may be picked (default 1) and the caller's request code.
package com.doris.media.picker.model;

public class MediaPickerParameter {

    int max = 1;
    int requestCode;

    public MediaPickerParameter max(int max) {
        this.max = max;
        return this;
    }

    public MediaPickerParameter requestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public int getMax() {
        return max;
    }
}
