/*
 * Opens a mind map for viewing or editing as a tree in a TreeView. It starts from a MindMapModel
 * passed in the intent, or from a fresh root node when none is passed. Sibling adds, child adds,
 * value edits and deletes are each recorded as a MindMapStepModel in an undo/redo history. The
 * undo and redo buttons move opIndex through that history. Saving runs on a worker thread: it
 * removes the map's old LitePal rows, writes the whole tree back with a bitmap of the view, and
 * finishes with RESULT_OK. Sharing exports the tree bitmap as a JPG once an ad has finished.
 */
package com.wellenor.office.docs.activity

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import com.wellenor.office.docs.R
import com.wellenor.office.docs.ViewIds
import com.wellenor.office.docs.ads.AdActivity
import com.wellenor.office.docs.entity.MindMapItemModel
import com.wellenor.office.docs.entity.MindMapModel
import com.wellenor.office.docs.entity.MindMapStepModel
import com.wellenor.office.docs.util.FileShareHelper
import com.wellenor.office.docs.util.ImageUtils
import com.wellenor.office.docs.util.PermissionHelper
import com.wellenor.office.docs.view.mind.NodeView
import com.wellenor.office.docs.view.mind.RightTreeLayoutManager
import com.wellenor.office.docs.view.mind.TreeView
import com.wellenor.office.docs.view.mind.TreeViewItemLongClick
import com.wellenor.office.docs.view.mind.model.NodeModel
import com.wellenor.office.docs.view.mind.model.TreeModel
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import org.litepal.LitePal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.LinkedList
import java.util.Locale
import kotlin.concurrent.thread

/**
 * 思维导图编辑界面
 */
class MindMapNotifyActivity : AdActivity() {
    companion object {
        /**
         * The "Model" extra must match the key read in initMindMap. Passing no model opens a new map.
         */
        fun createIntent(
            context: Context, model: MindMapModel? = null,
        ): Intent {
            val intent = Intent(context, MindMapNotifyActivity::class.java)
            if (null != model) {
                // The model travels as a Serializable extra, because initMindMap reads it back
                // with getSerializableExtra.
                intent.putExtra("Model", model)
            }
            return intent
        }
    }

    /**
     * True when no model came in. It makes save skip deleting old rows and makes exit always ask
     * for confirmation.
     */
    private var isNewMap = false
    private lateinit var treeModel: TreeModel<String>
    private var mindMap = MindMapModel()
    /**
     * The history of edit steps. Entries up to opIndex are applied. Entries after it have been
     * undone and are also held in undoneOperations until redone or discarded by pushStep.
     */
    private val operations = ArrayList<MindMapStepModel>()
    private val undoneOperations = ArrayList<MindMapStepModel>()
    /**
     * Index of the last applied step in operations. -1 means there is nothing to undo.
     */
    private var opIndex = -1

    override fun getLayoutId() = R.layout.activity_mind_map_notify

    override fun initViews() {
        findViewById<QMUITopBarLayout>(ViewIds.TOP_BAR).apply {
            addLeftBackImageButton().setOnClickListener { onBackPressed() }
            addRightImageButton(R.mipmap.ic_share, R.id.top_bar_right_image).setOnClickListener {
                guardAction()
            }
        }
        // Both history buttons start disabled because the history is empty.
        findViewById<QMUIAlphaImageButton>(ViewIds.QIB_BACK).isEnabled = false
        findViewById<QMUIAlphaImageButton>(ViewIds.QIB_REBACK).isEnabled = false

        initMindMap()

        showBanner(findViewById<FrameLayout>(ViewIds.AD_CONTAINER))
    }

    private fun initMindMap() {
        // 40dp of spacing is handed to the right-growing layout manager for both of its spacing
        // arguments.
        val padding = QMUIDisplayHelper.dp2px(applicationContext, 40)
        findViewById<TreeView>(ViewIds.TREE_VIEW).apply {
            setTreeLayoutManager(
                RightTreeLayoutManager(
                    padding,
                    padding
                )
            )
        }
        // Anything that is not a MindMapModel, including a missing extra, falls to the new-map
        // branch.
        val intentModel = intent.getSerializableExtra("Model")
        if (intentModel is MindMapModel) {
            isNewMap = false
            mindMap = intentModel
            val mainNode = NodeModel(mindMap.mainTheme)
            treeModel = TreeModel<String>(mainNode)
            // The tree model is attached before the stored items are restored, because
            // restoreMindMapItems adds each node through this TreeView.
            findViewById<TreeView>(ViewIds.TREE_VIEW).setTreeModel(treeModel)
            restoreMindMapItems(mainNode, mindMap.mindMapItems)
        } else {
            isNewMap = true
            // flag 1 makes the new map editable. The check below treats flag 0 as read-only: no
            // add buttons, no save button and no long-click menu.
            mindMap.flag = 1
            val mainNode = NodeModel("主题内容")
            treeModel = TreeModel<String>(mainNode)
            findViewById<TreeView>(ViewIds.TREE_VIEW).setTreeModel(treeModel)
        }

        if (mindMap.flag == 0) {
            findViewById<QMUIAlphaImageButton>(ViewIds.QIB_ADD).isEnabled = false
            findViewById<QMUIAlphaImageButton>(ViewIds.QIB_ADD_CHILD).isEnabled = false
        } else {
            findViewById<QMUITopBarLayout>(ViewIds.TOP_BAR).addRightImageButton(
                R.mipmap.ic_save,
                R.id.top_bar_right_image1
            ).setOnClickListener {
                checkTitleAndSave()
            }
            findViewById<TreeView>(ViewIds.TREE_VIEW).setTreeViewItemLongClick(
                object :
                    TreeViewItemLongClick {
                    override fun onLongClick(view: View) {
                        // Long-clicks are expected only on NodeView items, whose treeNode is the
                        // node the menu acts on.
                        view as NodeView
                        showNodeMenu(view.treeNode)
                    }
                }
            )
        }
        findViewById<TreeView>(ViewIds.TREE_VIEW).focusMidLocation()
    }

    private fun restoreMindMapItems(
        parentNode: NodeModel<String>,
        list: ArrayList<MindMapItemModel>,
    ) {
        // Depth first: each node gets its parent set and is added before its own children are
        // looked up by the item's id as a string.
        list.forEach { itemModel ->
            val node = NodeModel(itemModel.secondaryTheme)
            node.parentNode = parentNode
            findViewById<TreeView>(ViewIds.TREE_VIEW).addNode(node)
            restoreMindMapItems(
                node,
                itemModel.getMindMapItems(itemModel.id.toString())
            )
        }
    }

    /**
     * Dispatches by comparing the clicked view with each button's instance. Clicks from other
     * views do nothing.
     */
    fun onMindMapBtnClick(v: View) {
        when (v) {
            findViewById<QMUIAlphaImageButton>(ViewIds.QIB_BACK) -> {
                undoOperation()
            }
            findViewById<QMUIAlphaImageButton>(ViewIds.QIB_REBACK) -> {
                redoOperation()
            }
            findViewById<QMUIAlphaImageButton>(ViewIds.QIB_ADD) -> {
                // Only the root has no parent, so a sibling of the root is refused.
                if (findViewById<TreeView>(ViewIds.TREE_VIEW).currentFocusNode.parentNode == null) {
                    showWarningToast(
                        findViewById(ViewIds.TOP_BAR),
                        "该级不支持此操作"
                    )
                    return
                }
                showInputDialog("同级内容", "") {
                    val n =
                        findViewById<TreeView>(ViewIds.TREE_VIEW).addNode(it)
                    // A sibling add is recorded as flag1 1 and flag2 0. A child add below is
                    // recorded as flag1 2. Redo re-adds a node only for these two flag1 values.
                    pushStep(
                        MindMapStepModel(
                            n,
                            1,
                            0
                        )
                    )
                }
            }
            findViewById<QMUIAlphaImageButton>(ViewIds.QIB_ADD_CHILD) -> {
                showInputDialog("子级内容", "") {
                    val n =
                        findViewById<TreeView>(ViewIds.TREE_VIEW).addSubNode(it)
                    pushStep(
                        MindMapStepModel(
                            n,
                            2,
                            0
                        )
                    )
                }
            }
        }
    }

    override fun confirmExit() {
        // A read-only map has nothing to lose, so it exits without asking.
        if (mindMap.flag == 0) {
            super.confirmExit()
            return
        }

        // For an existing map, both history buttons disabled means no step has been recorded, so
        // it exits directly. After any step, even one that is later undone, one button stays
        // enabled and the dialog is shown.
        if (!isNewMap && !(findViewById<QMUIAlphaImageButton>(ViewIds.QIB_BACK).isEnabled ||
                    findViewById<QMUIAlphaImageButton>(ViewIds.QIB_REBACK).isEnabled)
        ) {
            super.confirmExit()
            return
        }

        // A new map always reaches this dialog, whether or not anything was added.
        QMUIDialog.MessageDialogBuilder(this).apply {
            setMessage("思维导图还未保存确定要退出吗？")
            addAction("取消") { dialog, index -> dialog.dismiss() }
            addAction("确定") { dialog, index ->
                dialog.dismiss()
                super@MindMapNotifyActivity.confirmExit()
            }
        }.show()
    }

    private fun checkTitleAndSave() {
        // Without a stored title the user is asked for one first. Saving only continues once a
        // non-empty name is confirmed.
        if (mindMap.title.isNullOrEmpty()) {
            showInputDialog("命个名吧~", "") {
                saveMindMap(it)
            }
        } else {
            saveMindMap(mindMap.title)
        }
    }

    /**
     * The hint labels the field and content prefills it. The callback runs only with non-empty
     * text, after the dialog is dismissed.
     */
    private fun showInputDialog(hint: String, content: String, callback: (value: String) -> Unit) {
        val dialog = Dialog(context, R.style.CustomDialog)
        dialog.setContentView(R.layout.dialog_input)
        dialog.findViewById<EditText>(ViewIds.ET_CONTENT).hint = hint
        dialog.findViewById<EditText>(ViewIds.ET_CONTENT).setText(content)
        dialog.findViewById<TextView>(ViewIds.TV_CONFIRM).setOnClickListener {
            val text: String =
                dialog.findViewById<EditText>(ViewIds.ET_CONTENT).text.toString()
            // Empty input keeps the dialog open, so the callback never receives an empty string.
            if (text.isEmpty()) {
                Toast.makeText(this@MindMapNotifyActivity, "请输入内容！", Toast.LENGTH_SHORT).show()
            } else {
                dialog.dismiss()
                callback.invoke(text)
            }
        }
        dialog.show()
    }

    private fun showNodeMenu(node: NodeModel<String>) {
        QMUIDialog.MenuDialogBuilder(this).apply {
            setTitle(node.value)
            addItems(arrayOf("编辑", "删除")) { dialog, which ->
                when (which) {
                    0 -> editNodeValue(node)
                    1 -> {
                        // The root check reads the TreeView's current focus node, not the node
                        // passed to this menu.
                        if (findViewById<TreeView>(ViewIds.TREE_VIEW).currentFocusNode.parentNode == null) {
                            showWarningToast(
                                findViewById(ViewIds.TOP_BAR),
                                "该级不支持此操作"
                            )
                        } else {
                            findViewById<TreeView>(ViewIds.TREE_VIEW).deleteNode(node)
                            // Recorded as flag2 2. The node keeps its parent and children, which
                            // undo uses to re-attach the whole subtree.
                            pushStep(MindMapStepModel(node, 0, 2))
                        }
                    }
                }
                dialog.dismiss()
            }
        }.create().show()
    }

    private fun editNodeValue(node: NodeModel<String>) {
        val oldValue = node.value
        showInputDialog(oldValue, oldValue) {
            // Confirming unchanged text records no step. A real change stores the old value so
            // undo can put it back.
            if (it != oldValue) {
                val n =
                    findViewById<TreeView>(ViewIds.TREE_VIEW).changeNodeValue(node, it)
                pushStep(MindMapStepModel(n, oldValue, 0, 1))
            }
        }
    }

    /**
     * Starting a new step discards the redo branch. Example: operations [A,B,C] with C undone, so
     * opIndex is 1 and undone is [C]. Pushing D removes C, giving [A,B,D] with opIndex 2, undo
     * enabled and redo disabled.
     */
    private fun pushStep(mindMapStep: MindMapStepModel) {
        operations.removeAll(undoneOperations)
        undoneOperations.clear()
        operations.add(mindMapStep)
        opIndex = operations.size - 1
        findViewById<QMUIAlphaImageButton>(ViewIds.QIB_BACK).isEnabled = true
        findViewById<QMUIAlphaImageButton>(ViewIds.QIB_REBACK).isEnabled = false
    }

    /**
     * Needs opIndex >= 0. This holds because the undo button is disabled whenever opIndex drops
     * below 0.
     */
    private fun undoOperation() {
        val op = operations[opIndex]
        // flag2: 0 = node added, 1 = value changed, 2 = node deleted
        when (op.flag2) {
            1 -> {
                // The value shown right now. It goes into the replacement step so that redo can
                // swap it back in.
                val value = op.models.value as String
                val n =
                    findViewById<TreeView>(ViewIds.TREE_VIEW).changeNodeValue(
                        op.models as NodeModel<String>,
                        op.updateValue
                    )
                val newOp = MindMapStepModel(n, value, 0, 1)
                // The same new step object is put in both lists, so pushStep's removeAll and
                // redo's remove can still find it.
                operations[opIndex] = newOp
                undoneOperations.add(newOp)
                retreatOpIndex()
            }
            2 -> {
                // The children are copied and then cleared so the node is re-added alone. Its
                // subtree is then put back from the copy, the same NodeModel objects that earlier
                // steps hold.
                val childNodes = LinkedList<NodeModel<String>>()
                childNodes.addAll(op.models.childNodes)
                op.models.childNodes.clear()
                // Re-added through its kept parentNode while childless. restoreChildNodes then
                // re-attaches the original child objects one level at a time.
                findViewById<TreeView>(ViewIds.TREE_VIEW).addNode(op.models)
                restoreChildNodes(op.models as NodeModel<String>, childNodes)
                undoneOperations.add(op)
                retreatOpIndex()
            }
            // Undoing an add removes the node from the view. The step stays in operations for
            // redo.
            0 -> {
                findViewById<TreeView>(ViewIds.TREE_VIEW).deleteNode(
                    op.models
                )
                undoneOperations.add(op)
                retreatOpIndex()
            }
        }
        // After undoing the first step, opIndex is -1 and there is nothing left to undo.
        if (opIndex < 0) {
            findViewById<QMUIAlphaImageButton>(ViewIds.QIB_BACK).isEnabled = false
        }
    }

    /**
     * Puts each child back under its parent, depth first. A null or empty list ends that
     * branch.
     */
    private fun restoreChildNodes(
        parentNode: NodeModel<String>,
        childNodes: LinkedList<NodeModel<String>>?,
    ) {
        if (childNodes.isNullOrEmpty()) return
        childNodes.forEach {
            // The grandchildren are copied before clearing, so each child is added alone and its
            // subtree then follows from the copy.
            val grandChildNodes = LinkedList(it.childNodes)
            it.childNodes.clear()
            it.parentNode = parentNode
            findViewById<TreeView>(ViewIds.TREE_VIEW).addNode(it)
            restoreChildNodes(it, grandChildNodes)
        }
    }

    /**
     * Any undo leaves at least one step to redo.
     */
    private fun retreatOpIndex() {
        opIndex--
        findViewById<QMUIAlphaImageButton>(ViewIds.QIB_REBACK).isEnabled = true
    }

    /**
     * Any redo leaves at least one step to undo.
     */
    private fun advanceOpIndex() {
        opIndex++
        findViewById<QMUIAlphaImageButton>(ViewIds.QIB_BACK).isEnabled = true
    }

    /**
     * Moves forward first, so the step read is the one just after the last applied one. The redo
     * button is disabled once opIndex reaches the end, so the index stays in range.
     */
    private fun redoOperation() {
        advanceOpIndex()
        val op = operations[opIndex]
        undoneOperations.remove(op)
        when (op.flag2) {
            1 -> {
                val value = op.models.value as String
                val n =
                    findViewById<TreeView>(ViewIds.TREE_VIEW).changeNodeValue(
                        op.models as NodeModel<String>,
                        op.updateValue
                    )
                // Like undo, this records the value just replaced, so a later undo swaps it back
                // again.
                val newOp = MindMapStepModel(n, value, 0, 1)
                operations[opIndex] = newOp
            }
            2 -> {
                findViewById<TreeView>(ViewIds.TREE_VIEW).deleteNode(
                    op.models
                )
            }
            0 -> {
                if (op.flag1 == 2 || op.flag1 == 1) {
                    findViewById<TreeView>(ViewIds.TREE_VIEW).addNode(op.models)
                }
            }
        }

        // With the last step reapplied, nothing remains to redo.
        if (opIndex >= operations.size - 1) {
            findViewById<QMUIAlphaImageButton>(ViewIds.QIB_REBACK).isEnabled = false
        }
    }

    /**
     * Only editable maps reach this, through the save button. The loading dialog blocks input
     * until the worker thread finishes.
     */
    private fun saveMindMap(title: String) {
        showNonCancelableLoading("")
        thread {
            val treeView = findViewById<TreeView>(ViewIds.TREE_VIEW)
            treeModel = treeView.treeModel
            val mainNode = treeModel.rootNode
            // An existing map is rewritten from scratch: all of its item rows, nested ones
            // included, and then the map row itself are deleted before everything is saved again.
            if (!isNewMap) {
                if (mindMap.mindMapItems.size > 0) {
                    deleteItemsRecursively(mindMap.mindMapItems)
                    mindMap.mindMapItems.clear()
                }
                LitePal.delete(mindMap::class.java, mindMap.id.toLong())
            }
            mindMap.title = title
            mindMap.mainTheme = mainNode.value
            // A bitmap of the whole tree view is stored encoded in the model as its preview image.
            mindMap.img = ImageUtils.encodeBitmap(
                ImageUtils.getViewBitmap(
                    findViewById<TreeView>(ViewIds.TREE_VIEW)
                )
            )
            val format = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
            val cal = Calendar.getInstance()
            mindMap.time = format.format(cal.time)
            // Only the root's direct children become top-level items. They are linked to the map
            // through mindMapItems, while deeper items point to their parent item by id.
            mainNode.childNodes.forEach {
                val item = MindMapItemModel()
                item.secondaryTheme = it.value
                // Saving before recursing gives the item its row id, which saveChildItems writes
                // into each child's mindMapItemId.
                item.save()
                saveChildItems(item, it)
                mindMap.mindMapItems.add(item)
            }
            mindMap.save()
            runOnUiThread {
                dismissBlockingDialog()
                Toast.makeText(this, "保存成功！", Toast.LENGTH_SHORT).show()
                // RESULT_OK tells the caller the map was saved before the screen closes.
                setResult(RESULT_OK)
                finish()
            }
        }
    }

    /**
     * Post-order: each item's children, found by its id as a string, are deleted before the item
     * itself.
     */
    private fun deleteItemsRecursively(
        items: ArrayList<MindMapItemModel>,
    ) {
        items.forEach { item ->
            deleteItemsRecursively(item.getMindMapItems(item.id.toString()))
            LitePal.delete(MindMapItemModel::class.java, item.id.toLong())
        }
    }

    /**
     * Walks the node tree depth first and writes one row per node, each pointing at its parent
     * item's id.
     */
    private fun saveChildItems(parentItem: MindMapItemModel, parentNode: NodeModel<String>) {
        parentNode.childNodes.forEach {
            val item = MindMapItemModel()
            item.secondaryTheme = it.value
            item.mindMapItemId = parentItem.id
            item.save()
            saveChildItems(item, it)
        }
    }

    /**
     * Runs only after the permission callback reports it granted. The bitmap is written on a
     * worker thread, and the share sheet is opened back on the UI thread.
     */
    private fun exportImageWithPermission() {
        PermissionHelper.requestPermission(
            activity,
            object : PermissionHelper.PermissionCallback {
                override fun onGranted() {
                    showNonCancelableLoading("")
                    thread {
                        // Scans the previous export, if any, before imagePath is replaced with the
                        // new file.
                        scanSavedImage()
                        imagePath =
                            ImageUtils.saveBitmapJPG(
                                context,
                                ImageUtils.getViewBitmap(findViewById<TreeView>(ViewIds.TREE_VIEW))
                            )
                        runOnUiThread {
                            dismissBlockingDialog()
                            FileShareHelper.shareFile(
                                context,
                                imagePath
                            )
                        }
                    }
                }
            },
            Manifest.permission.MANAGE_EXTERNAL_STORAGE
        )
    }

    /**
     * Empty until the first export, so nothing is scanned before then.
     */
    private fun scanSavedImage() {
        if (imagePath.isNotEmpty()) {
            MediaScannerConnection.scanFile(context, arrayOf(imagePath), null, null)
        }
    }

    /**
     * The path of the latest exported JPG. Both the next export and onDestroy hand it to the media
     * scanner.
     */
    private var imagePath = ""

    override fun onAdFinished() {
        super.onAdFinished()
        // Posting to the top bar defers the export until the view's current UI work has run.
        findViewById<QMUITopBarLayout>(ViewIds.TOP_BAR).post {
            exportImageWithPermission()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Scans the last exported image so the media store sees it even if no later export
        // happened.
        scanSavedImage()
    }
}
