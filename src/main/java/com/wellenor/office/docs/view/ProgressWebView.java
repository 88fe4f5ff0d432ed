/*
 * Pairs a WebView with a child ProgressBar. The chrome client feeds each load percentage into the
 * bar and hides it at 100. The view client hides it again and notifies the optional listener
 * whenever a page finishes.
 */
package com.wellenor.office.docs.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * A WebView with a thin horizontal progress bar along its top edge, hidden once a page is loaded,
 * and a listener told each time a page finishes.
 */
public class ProgressWebView extends WebView {

    public interface OnPageFinishedListener {
        void onPageFinished();
    }

    private final ProgressBar progressBar;
    private OnPageFinishedListener onPageFinishedListener;

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // 3 dp in pixels; for example, density 2.0 gives a 6-pixel-high bar.
        int height = (int) (3 * context.getResources().getDisplayMetrics().density);
        // WebView's own LayoutParams take an x and y position, so the full-width bar is pinned at
        // 0, 0 over the top of the page.
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, height, 0, 0));
        getSettings().setJavaScriptEnabled(true);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // Any value below 100 keeps the bar shown, so a new load makes it reappear after
                // an earlier page hid it.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the bar even if the last progress report stayed below 100.
                progressBar.setVisibility(View.GONE);
                // The listener is optional; until one is set, a finished page only hides the bar.
                if (onPageFinishedListener != null) {
                    onPageFinishedListener.onPageFinished();
                }
            }
        });
    }

    public void setOnPageFinishedListener(OnPageFinishedListener listener) {
        onPageFinishedListener = listener;
    }
}
