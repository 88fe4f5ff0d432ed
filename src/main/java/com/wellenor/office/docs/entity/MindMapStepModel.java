package com.wellenor.office.docs.entity;

import com.wellenor.office.docs.view.mind.model.NodeModel;

/**
 * One editor step for undo and redo: the node it touched, the value before an edit, flag1 the
 * button that added the node (1 sibling, 2 child, 0 none) and flag2 the kind of step
 * (0 added, 1 value changed, 2 deleted).
 */
public class MindMapStepModel {

    private final NodeModel<String> models;
    private String updateValue;
    private final int flag1;
    private final int flag2;

    public MindMapStepModel(NodeModel<String> models, int flag1, int flag2) {
        this.models = models;
        this.flag1 = flag1;
        this.flag2 = flag2;
    }

    public MindMapStepModel(NodeModel<String> models, String updateValue, int flag1, int flag2) {
        this(models, flag1, flag2);
        this.updateValue = updateValue;
    }

    public NodeModel<String> getModels() {
        return models;
    }

    public String getUpdateValue() {
        return updateValue;
    }

    public int getFlag1() {
        return flag1;
    }

    public int getFlag2() {
        return flag2;
    }
}
