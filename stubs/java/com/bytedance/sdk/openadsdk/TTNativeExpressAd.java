// Plain stand-in for the Pangle ad SDK (not served on Maven Central; not rebuilt): a banner (express) ad.
package com.bytedance.sdk.openadsdk;

import android.view.View;

public interface TTNativeExpressAd {

    View getExpressAdView();

    void render();
}
