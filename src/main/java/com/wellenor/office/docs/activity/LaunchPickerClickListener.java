/*
 * Adapts a media-picker result launcher into a click listener; each click launches the picker with
 * a newly built default parameter, and the result goes to the callback that registered the
 * launcher.
 */
package com.wellenor.office.docs.activity;

import android.view.View;

import androidx.activity.result.ActivityResultLauncher;

import com.doris.media.picker.model.MediaPickerParameter;

final class LaunchPickerClickListener implements View.OnClickListener {
    final ActivityResultLauncher<MediaPickerParameter> launcher;

    LaunchPickerClickListener(ActivityResultLauncher<MediaPickerParameter> launcher) {
        this.launcher = launcher;
    }

    @Override
    public final void onClick(View view) {
        this.launcher.launch(new MediaPickerParameter());
    }
}
