/*
 * Persists mind maps with LitePal. addDefaultDocuments builds three sample maps. For each, it
 * saves every branch item, then that branch's children linked by the branch's id, and finally the
 * map holding the branches.
 */
package com.wellenor.office.docs.entity;

import android.graphics.BitmapFactory;

import com.wellenor.office.docs.App;
import com.wellenor.office.docs.R;
import com.wellenor.office.docs.util.ImageUtils;

import org.litepal.crud.LitePalSupport;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * A saved mind map: its title, root text (mainTheme), picture as Base64 (img), save time, flag
 * (0 sample, read-only; 1 the user's) and the root's children (mindMapItems).
 */
public class MindMapModel extends LitePalSupport implements Serializable {

    private long id;
    private String title;
    private String mainTheme;
    private String img;
    private String time;
    private int flag;
    /**
     * Starts empty rather than null, so addDefaultDocument can add to it directly.
     */
    private ArrayList<MindMapItemModel> mindMapItems = new ArrayList<>();

    /**
     * Saves the sample maps (flag 0): title, root text, then each branch's text followed by its
     * children's. Their picture, which sharing needs, is the bundled example picture.
     */
    public static void addDefaultDocuments() {
        addDefaultDocument("读书笔记", "《时间管理》", new String[][]{
                {"核心观点", "要事优先", "专注当下"}, {"方法", "番茄工作法", "四象限法则"}, {"行动", "每日计划"}});
        addDefaultDocument("周工作计划", "本周工作", new String[][]{
                {"周一", "需求评审"}, {"周三", "开发联调", "问题修复"}, {"周五", "周报总结"}});
        addDefaultDocument("旅行准备", "出游清单", new String[][]{
                {"证件", "身份证"}, {"衣物", "外套", "鞋子"}, {"电子产品", "手机", "充电宝"}});
    }

    private static void addDefaultDocument(String title, String mainTheme, String[][] branches) {
        MindMapModel model = new MindMapModel();
        model.title = title;
        model.mainTheme = mainTheme;
        // Every sample map stores the same bundled picture, encoded by ImageUtils into the img
        // string.
        model.img = ImageUtils.encodeBitmap(BitmapFactory.decodeResource(App.getContext().getResources(), R.mipmap.ic_mind_examples));
        // Save time to the minute, in year/month/day hour:minute form.
        model.time = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date());
        // Each row is one branch: its first string is the branch text and the rest are its
        // children. A row of three strings gives one branch with two children, and a row of one
        // string gives a branch without children.
        for (String[] branch : branches) {
            MindMapItemModel item = new MindMapItemModel();
            item.setSecondaryTheme(branch[0]);
            // The branch is saved before its children, so it has an id for them to point at
            // through mindMapItemId.
            item.save();
            for (int i = 1; i < branch.length; i++) {
                MindMapItemModel child = new MindMapItemModel();
                child.setSecondaryTheme(branch[i]);
                child.setMindMapItemId(item.getId());
                child.save();
            }
            // Only the branch goes into mindMapItems; its children are reached through their
            // mindMapItemId.
            model.mindMapItems.add(item);
        }
        // The map is saved last, after all its branch items exist.
        model.save();
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMainTheme() {
        return mainTheme;
    }

    public void setMainTheme(String mainTheme) {
        this.mainTheme = mainTheme;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public ArrayList<MindMapItemModel> getMindMapItems() {
        return mindMapItems;
    }
}
