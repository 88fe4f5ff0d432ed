package com.wellenor.office.docs.ads;

import com.wellenor.office.docs.base.BaseFragment;

/**
 * A page with a full-screen ad before guarded actions; the action runs in `onAdFinished`.
 */
public abstract class AdFragment extends BaseFragment {

    public void guardAction() {
        AdActivity.showFullScreen(activity, AdConfig.getFullScreenCodeId(), this::onAdFinished);
    }

    protected void onAdFinished() {
    }
}
