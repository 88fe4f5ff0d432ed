package com.wellenor.office.docs.entity;

import org.litepal.LitePal;
import org.litepal.crud.LitePalSupport;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A saved mind map node. The root's children belong to their MindMapModel (mindMapItems); deeper
 * items point at their parent item through mindMapItemId (0 for the root's children).
 */
public class MindMapItemModel extends LitePalSupport implements Serializable {

    private long id;
    private String secondaryTheme;
    private long mindMapItemId;

    public long getId() {
        return id;
    }

    public String getSecondaryTheme() {
        return secondaryTheme;
    }

    public void setSecondaryTheme(String secondaryTheme) {
        this.secondaryTheme = secondaryTheme;
    }

    public long getMindMapItemId() {
        return mindMapItemId;
    }

    public void setMindMapItemId(long mindMapItemId) {
        this.mindMapItemId = mindMapItemId;
    }

    /** The children of the item with the given id, in the order they were saved. */
    public ArrayList<MindMapItemModel> getMindMapItems(String id) {
        return new ArrayList<>(LitePal.where("mindMapItemId = ?", id).find(MindMapItemModel.class));
    }
}
