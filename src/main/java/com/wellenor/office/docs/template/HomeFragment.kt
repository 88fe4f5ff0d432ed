/*
 * Shows the scanned document images found in the app's scan folder as a list, newest first, and
 * lets the user start a new scan or share, view or delete an entry. initData wires the three scan
 * buttons, each of which records a scan type and then goes through a permission request before
 * opening ScanActivity, and sets up HomeAdapter with an empty-state image. loadData fills the list
 * once at start. After initViews calls registerEventBus, new scans arrive as RefreshScanDocEvent
 * messages and are inserted at the top, while deletions remove the entry from the adapter
 * directly.
 */
package com.wellenor.office.docs.template

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.wellenor.office.docs.App
import com.wellenor.office.docs.R
import com.wellenor.office.docs.activity.DocDetailsActivity
import com.wellenor.office.docs.activity.ScanActivity
import com.wellenor.office.docs.base.BaseFragment
import com.wellenor.office.docs.entity.RefreshScanDocEvent
import com.wellenor.office.docs.util.FileShareHelper
import com.wellenor.office.docs.util.PermissionHelper
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import f.d.a.j_2
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_home.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeFragment : BaseFragment() {

    /**
     * Created in initData; because it is lateinit, any access before initData runs throws.
     */
    private lateinit var mAdapter: HomeAdapter
    private var scanType = 1 // 记录最后一次打开的scanType

    override fun getLayoutId(): Int {
        return R.layout.fragment_home
    }

    override fun initViews() {
        registerEventBus()
    }

    override fun initData() {

        // Shared by the three scan buttons: qib_cs maps to 2, qib_xlj to 3, and qib_home or any
        // other view to 1.
        val onClickListener = View.OnClickListener { view ->
            scanType = when (view) {
                qib_cs -> 2
                qib_xlj -> 3
                else -> 1
            }
            // scanType is set before startScan, since the permission callback launches
            // ScanActivity with whatever value the field holds at that moment.
            startScan()
        }

        qib_home.setOnClickListener(onClickListener)
        qib_cs.setOnClickListener(onClickListener)
        qib_xlj.setOnClickListener(onClickListener)

        mAdapter = HomeAdapter()
        // The empty view is attached before any data, so the image shows whenever the list has no
        // items, including when loadData returns early.
        addEmptyView()
        mAdapter.addChildClickViewIds(R.id.qib_item)
        // A click on the row's qib_item button opens the action menu, while a click anywhere else
        // on the row opens the details screen.
        mAdapter.setOnItemChildClickListener { _, _, position ->
            // 展示弹窗选择操作
            showMenu(mAdapter.getItem(position))
        }
        mAdapter.setOnItemClickListener { _, _, position ->
            DocDetailsActivity.start(context, mAdapter.getItem(position))
        }

        recycler_home.layoutManager = LinearLayoutManager(context)
        // The cast throws if the RecyclerView's animator is not a SimpleItemAnimator; with change
        // animations off, an item updated in place is redrawn without a cross-fade.
        var itemAnimator = recycler_home.itemAnimator as SimpleItemAnimator
        itemAnimator.supportsChangeAnimations = false
        recycler_home.adapter = mAdapter

        loadData()
    }

    /// 展示操作弹窗
    private fun showMenu(item: File) {
        QMUIDialog.MenuDialogBuilder(context)
            .addItems(arrayOf("分享", "查看", "删除")) { dialog, which ->
                dialog.dismiss()
                // which is the index into the items array: 0 shares, 1 opens details, 2 asks
                // before deleting.
                when (which) {
                    0 -> { // 分享文件
                        FileShareHelper.shareFile(context, item.absolutePath)
                    }
                    1 -> { // 查看文件
                        DocDetailsActivity.start(context, item)
                    }
                    2 -> { // 删除文件
                        var name = item.name
                        var index = name.indexOf(".")
                        // The name shown is the file name up to its first dot, so "a.b.jpg" is
                        // shown as "a"; a name without a dot is shown whole.
                        if (index >= 0) name = name.substring(0, index)
                        QMUIDialog.MessageDialogBuilder(context)
                            .setMessage("确定删除$name？")
                            .addAction("取消", HomeDismissAction)
                            .addAction("确定", QMUIDialogAction.ActionListener { dialog, _ ->
                                dialog.dismiss()
                                // delete file in here
                                f.b.a.a.h.a.b(context, item.absolutePath)
                                // File equality compares paths, so the entry with this file's path
                                // is the one taken out of the list.
                                mAdapter.remove(item)
                            }).show()
                    }
                }
            }.show()
    }

    private fun startScan() {
        PermissionHelper.requestPermission(activity, PermissionHelper.PermissionCallback {
            ScanActivity.companion.start(context, scanType)
        }, Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    }

    /// 首页加载展示扫描的文档
    private fun loadData() {
        // If this check fails, the adapter keeps no data and the empty view stays.
        if (!j_2.d(context, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
            return
        }
        val path = App.getContext().getImgScanPath()
        // listFiles returns null when the path is not a readable directory, so both null and an
        // empty folder leave the list as it was.
        val files = File(path).listFiles()
        if (files.isNullOrEmpty()) {
            return
        }
        val data = files.toMutableList()
        // Newest first: files modified at 100 ms and 300 ms end up ordered [300, 100].
        if (data.size > 1) {
            data.sortWith(FileDateComparator())
        }
        mAdapter.setList(data)
    }

    private fun addEmptyView() {
        val emptyView = ImageView(context)
        emptyView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, QMUIDisplayHelper.dp2px(context, 280))
        emptyView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        emptyView.setImageResource(R.mipmap.ic_home_empty)
        mAdapter.setEmptyView(emptyView)
    }

    // 当扫描保存，自动刷新列表
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun doMessageEvent(event: RefreshScanDocEvent) {
        // Inserting at index 0 keeps the newest-first order without re-sorting, and scrolling to 0
        // brings the new scan into view.
        mAdapter.addData(0, event.file)
        recycler_home.scrollToPosition(0)
    }

    private class HomeAdapter : BaseQuickAdapter<File, BaseViewHolder>(R.layout.item_home) {

        /**
         * Renders as year/month/day then 24-hour hour:minute; SimpleDateFormat is not thread-safe,
         * and here it is used only from convert on the main thread.
         */
        private val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())

        override fun convert(holder: BaseViewHolder, item: File) {
            // Glide decodes the file itself as the thumbnail image.
            Glide.with(context).load(item).into(holder.getView<ImageView>(R.id.qiv2_item))
            var name = item.name
            var index = name.indexOf(".")
            // Same first-dot trimming as the delete prompt, so "scan.jpg" is shown as "scan".
            if (index >= 0) name = name.substring(0, index)
            holder.setText(R.id.tv_item1, name)
            val time = dateFormat.format(Date(item.lastModified()))
            holder.setText(R.id.tv_item2, time)
        }

    }

}
