/*
 * Feedback screen whose submit button only shows a thank-you toast and closes the screen. The
 * shown code reads and sends nothing from the form.
 */
package com.wellenor.office.docs.activity;

import android.view.View;
import android.widget.Toast;

import com.wellenor.office.docs.R;
import com.wellenor.office.docs.ViewIds;
import com.wellenor.office.docs.base.BaseActivity;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import java.util.HashMap;

public final class FeedbackActivity extends BaseActivity {
    private HashMap viewCache;

    /**
     * Same lazy id-to-view cache as the about screen. The first call builds the map, and a null
     * result is stored but looked up again on the next call.
     */
    public View findCachedView(int id) {
        if (viewCache == null)
            viewCache = new HashMap();

        View v = (View) viewCache.get(id);
        if (v == null) {
            v = findViewById(id);
            viewCache.put(id, v);
        }

        return v;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feedback;
    }

    @Override
    protected void initViews() {
        ((QMUITopBarLayout)findCachedView(ViewIds.topBar)).setTitle("给点建议");
       ((QMUITopBarLayout)findCachedView(ViewIds.topBar)).addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
           @Override
           public final void onClick(View v) {
               // Unlike the about screen, the back button here calls finish directly rather than
               // going through onBackPressed.
               finish();
           }
       });
       findCachedView(ViewIds.tvSubmit).setOnClickListener(new View.OnClickListener() {
           @Override
           public final void onClick(View v) {
               Toast.makeText(FeedbackActivity.this, "谢谢您的宝贵建议~", Toast.LENGTH_LONG).show();
               finish();
           }
       });
    }
}
