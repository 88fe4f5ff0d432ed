package com.wellenor.office.docs.view.mind;

import android.view.View;

import com.wellenor.office.docs.view.mind.model.NodeModel;

/**
 * Lays a tree out growing to the right: the root at the left, each node's children in a column
 * dx to its right, dy apart, the node centred on them.
 */
public class RightTreeLayoutManager {

    private final int dx;
    private final int dy;

    public RightTreeLayoutManager(int dx, int dy) {
        this.dx = dx;
        this.dy = dy;
    }

    void layout(TreeView treeView) {
        layout(treeView, treeView.getTreeModel().getRootNode(), dx, dy);
    }

    private void layout(TreeView treeView, NodeModel<String> node, int left, int top) {
        View view = treeView.findNodeView(node);
        int height = blockHeight(treeView, node);
        int y = top + (height - view.getMeasuredHeight()) / 2;
        view.layout(left, y, left + view.getMeasuredWidth(), y + view.getMeasuredHeight());
        int childTop = top + (height - childrenHeight(treeView, node)) / 2;
        for (NodeModel<String> child : node.getChildNodes()) {
            layout(treeView, child, view.getRight() + dx, childTop);
            childTop += blockHeight(treeView, child) + dy;
        }
    }

    /** Height of a node with its subtree. */
    private int blockHeight(TreeView treeView, NodeModel<String> node) {
        return Math.max(treeView.findNodeView(node).getMeasuredHeight(), childrenHeight(treeView, node));
    }

    private int childrenHeight(TreeView treeView, NodeModel<String> node) {
        int height = -dy;
        for (NodeModel<String> child : node.getChildNodes()) {
            height += blockHeight(treeView, child) + dy;
        }
        return Math.max(height, 0);
    }
}
