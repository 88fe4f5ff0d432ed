/*
 * Wraps a NodeModel in a padded, centred text view. setTreeNode copies the model's value into the
 * text, and setFocus replaces the whole background to switch between the filled and outlined
 * styles.
 */
package com.wellenor.office.docs.view.mind;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.wellenor.office.docs.view.mind.model.NodeModel;

/**
 * A node of the tree: shows its value in a rounded box, green when it has the focus.
 */
public class NodeView extends AppCompatTextView {

    private NodeModel<String> treeNode;

    public NodeView(Context context) {
        super(context);
        // 10 dp in pixels; the horizontal padding is twice the vertical.
        int padding = (int) (10 * getResources().getDisplayMetrics().density);
        setPadding(padding * 2, padding, padding * 2, padding);
        setGravity(Gravity.CENTER);
        // With one argument, the text size is in scaled pixels.
        setTextSize(15);
        // Every node starts in the white, unfocused style.
        setFocus(false);
    }

    public NodeModel<String> getTreeNode() {
        return treeNode;
    }

    public void setTreeNode(NodeModel<String> treeNode) {
        this.treeNode = treeNode;
        setText(treeNode.getValue());
    }

    void setFocus(boolean focus) {
        GradientDrawable background = new GradientDrawable();
        // The corner radius equals the top padding, 10 dp in pixels.
        background.setCornerRadius(getPaddingTop());
        background.setColor(focus ? Color.parseColor("#3FA87E") : Color.WHITE);
        // A 3-pixel outline, kept in both states.
        background.setStroke(3, Color.parseColor("#3FA87E"));
        setBackground(background);
        setTextColor(focus ? Color.WHITE : Color.parseColor("#333333"));
    }
}
