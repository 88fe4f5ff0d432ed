package com.wellenor.office.docs.view.mind;

import android.view.View;

/**
 * Called when a node of the tree is long-pressed; the view is its NodeView.
 */
public interface TreeViewItemLongClick {
    void onLongClick(View view);
}
