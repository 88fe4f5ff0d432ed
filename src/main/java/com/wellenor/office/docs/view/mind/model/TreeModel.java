package com.wellenor.office.docs.view.mind.model;

import java.io.Serializable;

/**
 * A mind map tree, reached from its root node.
 */
public class TreeModel<T> implements Serializable {

    private final NodeModel<T> rootNode;

    public TreeModel(NodeModel<T> rootNode) {
        this.rootNode = rootNode;
    }

    public NodeModel<T> getRootNode() {
        return rootNode;
    }
}
