package com.wellenor.office.docs.view.mind;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.wellenor.office.docs.view.mind.model.NodeModel;
import com.wellenor.office.docs.view.mind.model.TreeModel;

/**
 * Shows a mind map as NodeViews joined by curves. A tapped node takes the focus (the root at
 * first); dragging the empty area moves the map.
 */
public class TreeView extends ViewGroup {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private RightTreeLayoutManager treeLayoutManager;
    private TreeModel<String> treeModel;
    private NodeModel<String> currentFocusNode;
    private TreeViewItemLongClick treeViewItemLongClick;
    private float lastX, lastY;

    public TreeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.parseColor("#3FA87E"));
        // Nodes draw wherever the map was dragged; the parent still clips the view on screen
        setClipToPadding(false);
    }

    public void setTreeLayoutManager(RightTreeLayoutManager treeLayoutManager) {
        this.treeLayoutManager = treeLayoutManager;
        requestLayout();
    }

    public TreeModel<String> getTreeModel() {
        return treeModel;
    }

    public void setTreeModel(TreeModel<String> treeModel) {
        this.treeModel = treeModel;
        removeAllViews();
        addNodeViews(treeModel.getRootNode());
        setFocusNode(treeModel.getRootNode());
    }

    public NodeModel<String> getCurrentFocusNode() {
        return currentFocusNode;
    }

    public void setTreeViewItemLongClick(TreeViewItemLongClick treeViewItemLongClick) {
        this.treeViewItemLongClick = treeViewItemLongClick;
    }

    /** Adds a sibling of the focused node, last under its parent. */
    public NodeModel<String> addNode(String value) {
        NodeModel<String> node = new NodeModel<>(value);
        node.setParentNode(currentFocusNode.getParentNode());
        addNode(node);
        return node;
    }

    /** Adds a child of the focused node, last under it. */
    public NodeModel<String> addSubNode(String value) {
        NodeModel<String> node = new NodeModel<>(value);
        node.setParentNode(currentFocusNode);
        addNode(node);
        return node;
    }

    /** Puts the node, with any children it holds, last under its parentNode. */
    public void addNode(NodeModel<String> node) {
        node.getParentNode().getChildNodes().add(node);
        addNodeViews(node);
    }

    /** Takes the node and its subtree out; the node keeps its parentNode and children. */
    public void deleteNode(NodeModel<String> node) {
        node.getParentNode().getChildNodes().remove(node);
        removeNodeViews(node);
        for (NodeModel<String> n = currentFocusNode; n != null; n = n.getParentNode()) {
            if (n == node) {
                setFocusNode(node.getParentNode());
                break;
            }
        }
    }

    public NodeModel<String> changeNodeValue(NodeModel<String> node, String value) {
        node.setValue(value);
        findNodeView(node).setTreeNode(node);
        return node;
    }

    /** Scrolls the focused node to the middle of the view once it is laid out. */
    public void focusMidLocation() {
        post(() -> {
            View view = findNodeView(currentFocusNode);
            scrollTo((view.getLeft() + view.getRight() - getWidth()) / 2,
                    (view.getTop() + view.getBottom() - getHeight()) / 2);
        });
    }

    /**
     * The area that holds every node with a small margin, in this view's coordinates, whatever
     * part of it is on screen or where it was dragged.
     */
    public Rect getMapBounds() {
        Rect box = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            box.union(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
        }
        int margin = (int) (16 * getResources().getDisplayMetrics().density);
        box.inset(-margin, -margin);
        return box;
    }

    NodeView findNodeView(NodeModel<String> node) {
        for (int i = 0; i < getChildCount(); i++) {
            NodeView view = (NodeView) getChildAt(i);
            if (view.getTreeNode() == node) {
                return view;
            }
        }
        return null;
    }

    private void setFocusNode(NodeModel<String> node) {
        currentFocusNode = node;
        for (int i = 0; i < getChildCount(); i++) {
            NodeView view = (NodeView) getChildAt(i);
            view.setFocus(view.getTreeNode() == node);
        }
    }

    private void addNodeViews(NodeModel<String> node) {
        NodeView view = new NodeView(getContext());
        view.setTreeNode(node);
        view.setOnClickListener(v -> setFocusNode(node));
        view.setOnLongClickListener(v -> {
            if (treeViewItemLongClick == null) {
                return false;
            }
            // The pressed node takes the focus, so the menu acts on the focused node
            setFocusNode(node);
            treeViewItemLongClick.onLongClick(v);
            return true;
        });
        addView(view);
        for (NodeModel<String> child : node.getChildNodes()) {
            addNodeViews(child);
        }
    }

    private void removeNodeViews(NodeModel<String> node) {
        removeView(findNodeView(node));
        for (NodeModel<String> child : node.getChildNodes()) {
            removeNodeViews(child);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (treeLayoutManager != null && treeModel != null) {
            treeLayoutManager.layout(this);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        for (int i = 0; i < getChildCount(); i++) {
            NodeView child = (NodeView) getChildAt(i);
            NodeModel<String> parentNode = child.getTreeNode().getParentNode();
            if (parentNode != null) {
                NodeView parent = findNodeView(parentNode);
                float startX = parent.getRight(), startY = (parent.getTop() + parent.getBottom()) / 2f;
                float endX = child.getLeft(), endY = (child.getTop() + child.getBottom()) / 2f;
                path.reset();
                path.moveTo(startX, startY);
                path.cubicTo((startX + endX) / 2, startY, (startX + endX) / 2, endY, endX, endY);
                canvas.drawPath(path, paint);
            }
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            scrollBy((int) (lastX - event.getX()), (int) (lastY - event.getY()));
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
