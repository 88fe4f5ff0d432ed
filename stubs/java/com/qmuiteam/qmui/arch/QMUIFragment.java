// Replaces QMUI's arch module QMUIFragment (not served on Maven Central): a fragment whose view comes
// from onCreateView() once and is kept for the fragment's life: when the view is made again (a pager
// dropped it), the same root comes back, taken off its old parent. onViewCreated(View) is called for
// a new root only.
package com.qmuiteam.qmui.arch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public abstract class QMUIFragment extends Fragment {

    private View rootView;
    private boolean newRoot;

    protected abstract View onCreateView();

    protected void onViewCreated(View view) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        newRoot = rootView == null;
        if (newRoot) {
            rootView = onCreateView();
        } else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (newRoot) {
            onViewCreated(view);
        }
    }
}
